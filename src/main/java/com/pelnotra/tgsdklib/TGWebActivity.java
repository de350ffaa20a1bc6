/*
 * Full-screen activity that shows an ad's companion web page and reports load, click and close
 * events through TGADSDK. onCreate stacks a WebView, an optional transparent touch overlay, and
 * close and replay buttons decoded from assets in one FrameLayout. It then loads either the
 * companion's HTMLResource URL or its StaticResource markup. All ad data comes from the shared
 * TGADConfig.currentCompanion, which is read at creation and again inside callbacks, so later
 * changes to that field affect click handling and load tracking. Closing goes through
 * TGADSDK.onWebClosed, either from the close button or, when the close image failed to load, from
 * the back key.
 */
package com.pelnotra.tgsdklib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.pelnotra.tgsdklib.request.TrackingEvent;
import com.pelnotra.tgsdklib.utils.TGADUtil;
import com.pelnotra.tgsdklib.utils.DimenUtils;
import com.pelnotra.tgsdklib.utils.ScreenHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class TGWebActivity extends Activity {

    private JSONArray clickTrackingArray;
    private Button playAgainButton = null;
    private Button closeButton = null;

    /**
     * Left empty without calling super, so no view state, including the WebView's, is saved for
     * recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    /**
     * Back closes only when the close button could not be built; otherwise it does nothing, and
     * since super is not called, the activity never finishes on back by itself.
     */
    @Override
    public void onBackPressed() {
        if (closeButton == null) {
            TGADSDK.sharedInstance().onWebClosed(TGWebActivity.this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AssetManager assetManager = getAssets();

        FrameLayout frameLayout = new FrameLayout(this);

        final WebView webView = new WebView(this);


        ScreenHelper screen = new ScreenHelper(this);

        // Snapshot taken before any views are built; it may be null and is retried near the end of
        // onCreate.
        JSONObject currentCompanion=TGADConfig.sharedInstance().currentCompanion;
        webView.setWebViewClient( new WebViewClient(){
            // Per-page flag set by main-frame errors, so that onPageFinished, which still fires
            // after a failed load, does not also report success.
            private boolean loadFailed = false;

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if(TGADConfig.sharedInstance().currentCompanion!=null && !loadFailed) {
                    TGADSDK.sharedInstance().sendTracking(TrackingEvent.WEBLOADSUCCESS);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Subresource errors are ignored. This overload is only invoked on API 23 and
                // later, so older devices do not report failures through it.
                if (request.isForMainFrame()) {
                    loadFailed = true;
                    TGADSDK.sharedInstance().sendTracking(TrackingEvent.WEBLOADFAIL);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                if (request.isForMainFrame()) {
                    loadFailed = true;
                    TGADSDK.sharedInstance().sendTracking(TrackingEvent.WEBLOADFAIL);
                }
            }
        });

        // 添加 WebView 控件
        frameLayout.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));


        // Transparent overlay above the WebView that takes taps for click tracking; it is added
        // only when a companion existed at creation.
        final View touchView = new View(this);

        if (currentCompanion!=null)
        {
            FrameLayout.LayoutParams touchLayout;
            // touchArea "3" limits the overlay to the bottom third, e.g. 640 px high on a 1920 px
            // screen. Any other value covers the whole page.
            if("3".equals(currentCompanion.optString("touchArea")))
            {
               touchLayout= new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        screen.getScreenHeight() / 3);
                touchLayout.gravity = Gravity.BOTTOM;
            }
            else{
                touchLayout= new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            }

            frameLayout.addView(touchView, touchLayout);


        }




        // A 31 dp square 10 dp in from the top-left corner. If the asset is missing or anything
        // fails, closeButton becomes null, which makes the back key close instead. The image is
        // applied only on API 16 and later.
        try {
            closeButton = new Button(this);
            InputStream resourceAsStream = assetManager.open("tg_close.png");

            Bitmap bitmap = BitmapFactory.decodeStream(resourceAsStream);
            resourceAsStream.close();
            BitmapDrawable closeButtonDrawable = new BitmapDrawable(getResources(), bitmap);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                closeButton.setBackground(closeButtonDrawable);
            }

            FrameLayout.LayoutParams closeLayout = new FrameLayout.LayoutParams(
                    DimenUtils.dpToPx(this, 31.0F) ,
                    DimenUtils.dpToPx(this, 31.0F));
            closeLayout.leftMargin = DimenUtils.dpToPx(this, 10.0F);
            closeLayout.topMargin = DimenUtils.dpToPx(this, 10.0F);
            frameLayout.addView(closeButton, closeLayout);

        } catch (IOException e) {
            closeButton =null;

        } catch (Exception e2) {
            closeButton =null;
        }

        // Same size, anchored top-right via Gravity.END. On failure it is null and gets no
        // listener.
        try {
            playAgainButton = new Button(this);

            InputStream playAgainStream = assetManager.open("tg_play_again.png");
            Bitmap playAgainBitmap = BitmapFactory.decodeStream(playAgainStream);
            playAgainStream.close();
            BitmapDrawable playAgainDrawable = new BitmapDrawable(getResources(), playAgainBitmap );


            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                playAgainButton.setBackground(playAgainDrawable);
            }

            FrameLayout.LayoutParams playAgainLayout = new FrameLayout.LayoutParams(
                    DimenUtils.dpToPx(this, 31.0F),
                    DimenUtils.dpToPx(this, 31.0F));
            playAgainLayout.gravity = Gravity.END;
            playAgainLayout.rightMargin = DimenUtils.dpToPx(this, 10.0F);
            playAgainLayout.topMargin = DimenUtils.dpToPx(this, 10.0F);
            frameLayout.addView(playAgainButton, playAgainLayout);

        }  catch (IOException e) {
            playAgainButton = null;

        } catch (Exception e2) {
            playAgainButton =null;
        }


        // 保持屏幕常亮
        final Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(frameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 获取 WebSettings 对象用于配置 WebView
        try {
            // All settings share one try, so an exception from any setter silently skips the rest.
            // LOAD_CACHE_ELSE_NETWORK serves cached copies even when stale.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webView.getSettings().setMixedContentMode(
                        WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
            // 设置支持 Javascript
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.getSettings().setUseWideViewPort(true);
            String appCachePath = getFilesDir().getAbsolutePath()+"/cache/";
            webView.getSettings().setAppCachePath(appCachePath);
            webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 20);
            webView.getSettings().setAppCacheEnabled(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);  // 先查缓存，后查网络
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setBlockNetworkImage(false);
            webView.getSettings().setDomStorageEnabled(true);
        } catch (Exception e) {
        }

        // With a full-screen overlay present, taps land on touchView instead of the page.
        webView.setClickable(false);
        webView.setFocusable(false);


        // 监听下载事件
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // Downloads are handed to an external ACTION_VIEW handler instead of being fetched
                // here.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        if(currentCompanion!=null)
        {
            clickTrackingArray = TGADConfig.sharedInstance().currentCompanion.optJSONArray("clickTracking");
        }


        touchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TGADSDK.sharedInstance().notifyWebClick();

                if(TGADConfig.sharedInstance().currentCompanion!=null) {
                    try {
                        String appurlString = TGADConfig.sharedInstance().currentCompanion.optString("appStoreClickThrough");


                        if(TGADConfig.sharedInstance().playedAppInstalled && !TextUtils.isEmpty(appurlString)){
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appurlString));
                            startActivity(intent);

                            TGADSDK.sharedInstance().sendTracking(TrackingEvent.WEBCLICK);    //发送webClick事件的track


                            return;
                        }
                    }catch (Exception e)
                    {

                    }
                    try {

                        // optString yields "" for a missing key, which the empty check below then
                        // skips.
                        String urlString = URLDecoder.decode(TGADConfig.sharedInstance().currentCompanion.optString("clickThrough"), "UTF-8");
                        if (!TextUtils.isEmpty(urlString)) {
                            if(urlString.contains("http")) {
                                Uri uri = Uri.parse(urlString);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);

                                TGADSDK.sharedInstance().sendTracking(TrackingEvent.WEBCLICK);    //发送webClick事件的track
                            }


                        }
                    } catch (UnsupportedEncodingException e) {

                    } catch (Exception e) {

                    }


                }
            }
        });

        if (closeButton != null)
        {
            // WEBCLOSE is tracked before closing; the back-key path closes without sending it.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TGADSDK.sharedInstance().sendTracking(TrackingEvent.WEBCLOSE);    //发送close的track
                    TGADSDK.sharedInstance().onWebClosed(TGWebActivity.this);
                }
            });
        }

        if (playAgainButton != null)
        {
            playAgainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hands control back to the video activity for a replay.
                    TGVideoActivity.startReplay(TGWebActivity.this);
                }
            });
        }

        try{
            //加载web 特殊的数据结构

            if(currentCompanion==null){
                // If the snapshot was null, the config is checked again. If it is still null, the
                // page closes at once with no tracking, and no touch overlay was added.
                if (TGADConfig.sharedInstance().currentCompanion!=null) {
                    currentCompanion = TGADConfig.sharedInstance().currentCompanion;

                } else {

                    TGADSDK.sharedInstance().onWebClosed(TGWebActivity.this);

                    return ;
                }
            }

            // Both events are sent before loading starts, so they precede any success or failure
            // report.
            TGADSDK.sharedInstance().sendTracking(TrackingEvent.WEBLOADBEGIN);    //发送加载begin 事件的track
            TGADSDK.sharedInstance().sendTracking(TrackingEvent.WEBSTART);    //发送webStart的track

            String htmlurlString = currentCompanion.optString("HTMLResource");
            String staticResource = currentCompanion.optString("StaticResource");
            // HTMLResource wins and is URL-decoded before loading; a literal "null" string counts
            // as absent. StaticResource is loaded as inline HTML with no base URL. With neither, a
            // data error and WEBLOADFAIL are reported.
            if (!TextUtils.isEmpty(htmlurlString) && !"null".equals(htmlurlString) ) {
                webView.loadUrl(URLDecoder.decode(htmlurlString,"UTF-8"));
            } else if (!TextUtils.isEmpty(staticResource))
            {

                webView.loadDataWithBaseURL(null,staticResource,"text/html","utf-8",null);

            }
            else
            {
                TGADSDK.sharedInstance().notifyDataError("data error");
                TGADSDK.sharedInstance().sendTracking(TrackingEvent.WEBLOADFAIL);

            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            TGADSDK.sharedInstance().notifyDataError("" + e.getLocalizedMessage());
            TGADUtil.warning(e.getLocalizedMessage());

            TGADSDK.sharedInstance().sendTracking(TrackingEvent.WEBLOADFAIL);

        } catch (NullPointerException e) {
            e.printStackTrace();
            TGADSDK.sharedInstance().notifyDataError("数据错误" + e.getLocalizedMessage());
            TGADUtil.warning(e.getLocalizedMessage());

            TGADSDK.sharedInstance().sendTracking(TrackingEvent.WEBLOADFAIL);

        } catch (Exception e) {
            TGADUtil.warning(e.getLocalizedMessage());
        }

    }
}

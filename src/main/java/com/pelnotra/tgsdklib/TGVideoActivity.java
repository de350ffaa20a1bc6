/*
 * Plays one ad video full screen in an activity whose whole layout is built in code. onCreate
 * creates a companion WebView, a VideoPlayer, a DanmuView overlay, a thin progress bar and close,
 * call-to-action, danmu and mute controls, then calls setupButtonsAndPlay. That method takes the
 * video path from shared TGADConfig state, locks orientation from the video's size, starts
 * loading, and wires danmu, audio and companion content. Playback events come back through
 * playerListener, which reports to TGADSDK, sends tracking events and reveals controls at the end.
 * The isReplay flag comes from the launching intent; in replay, closing, completion and errors
 * just finish without SDK callbacks or tracking.
 */
package com.pelnotra.tgsdklib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.pelnotra.tgsdklib.player.VideoPlayer;
import com.pelnotra.tgsdklib.player.VideoPlayerListener;
import com.pelnotra.tgsdklib.request.TrackingEvent;
import com.pelnotra.tgsdklib.utils.DimenUtils;
import com.pelnotra.tgsdklib.utils.ViewUtils;
import com.pelnotra.tgsdklib.widget.DanmuView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 视频播放界面
 *
 */
public class TGVideoActivity extends Activity {

    /**
     * Null when its image asset fails to load in onCreate. It is hidden until completion unless
     * replaying, and while it is showing it also blocks the back key.
     */
    private Button closeButton;

    /**
     * Configured in onCreate and filled by loadCompanion from the current companion data.
     */
    private WebView companionWebView;

    private VideoPlayer videoPlayer;

    /**
     * Filled by onProgress as a fraction of its max.
     */
    private ProgressBar progressBar;

    /**
     * Null when its image asset fails to load. It stays GONE until completion with no companion
     * and a non-empty clickThrough.
     */
    private Button ctaButton;

    /**
     * Made visible by setupDanmu only when danmaku is enabled and resource data exists.
     */
    private Button danmuButton;

    /**
     * Nulled by updateMuteIcon when an icon asset cannot be read, after which icon updates stop.
     */
    private ImageView muteButton;

    /**
     * Assigned in initAudioControls; until then updateMuteIcon returns early.
     */
    private AudioManager audioManager;

    /**
     * Shown while the music stream volume is 0; decoded from assets on first use and then reused.
     */
    private Bitmap muteOffBitmap = null;

    /**
     * Shown while the music stream volume is above 0; decoded once and then reused.
     */
    private Bitmap muteOnBitmap = null;

    /**
     * True when the launching intent carries any non-empty replay extra, as startReplay adds.
     */
    private boolean isReplay = false;

    /**
     * Mirrors whether the music stream volume was 0 at the last icon update.
     */
    private boolean isMuted = false;

    private VolumeReceiver volumeReceiver;

    /**
     * Position taken in onPause, restored from the bundle key seek in onCreate, and passed to
     * resumePlayback in onResume.
     */
    private int seekPosition = 0;

    private DanmuView danmuView;

    /**
     * Created on the first onResume and bound to the main looper.
     */
    private Handler handler;

    /**
     * Set by onComplete; outside replay, onBackPressed calls onVideoClosed only once this is true.
     */
    private boolean isCompleted = false;

    /**
     * Launches this activity in replay mode by adding a replay extra. A null context is ignored,
     * and a failure to start is only printed.
     */
    public static void startReplay(Context context) {
        if (context == null) {
            return;
        }
        try {
            Intent intent = new Intent(context, TGVideoActivity.class);
            intent.putExtra("replay", "yes");
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the current companion into the WebView. A URL-encoded HTMLResource is decoded and
     * loaded as a URL; otherwise StaticResource is loaded as inline HTML. optString gives an empty
     * string for a missing key and the text null for a JSON null, hence the extra check. With no
     * companion nothing loads, and any failure leaves the view as it was.
     */
    @SuppressWarnings("deprecation")
    private void loadCompanion(WebView companionWebView) {
        if (TGADConfig.sharedInstance().currentCompanion == null) {
            return;
        }
        // Setting a WebViewClient keeps link loads inside this WebView instead of handing them to
        // another app; onPageFinished adds nothing to the default.
        companionWebView.setWebViewClient(new WebViewClient() {

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });

        try {
            if (TGADConfig.sharedInstance().currentCompanion == null) {
                return;
            }
            String htmlResource = TGADConfig.sharedInstance().currentCompanion.optString("HTMLResource");
            String staticResource = TGADConfig.sharedInstance().currentCompanion.optString("StaticResource");
            if (!TextUtils.isEmpty(htmlResource) && !"null".equals(htmlResource)) {
                // Decoding turns escapes such as %2F into / and a plus sign into a space before
                // the URL is loaded.
                companionWebView.loadUrl(URLDecoder.decode(htmlResource, "UTF-8"));
            } else if (!TextUtils.isEmpty(staticResource)) {
                companionWebView.loadDataWithBaseURL(null, staticResource, "text/html", "utf-8", null);
            }
        } catch (UnsupportedEncodingException e) {
        } catch (NullPointerException e) {
        } catch (Exception e) {
        }
    }

    /**
     * Shows the danmu button and feeds the DanmuView only when currentLinear has danmakuEnable
     * equal to "1" and a danmakuResource array; otherwise the button is hidden. A tap opens the
     * add-danmu input only while the overlay is visible. Entries the user adds are appended to
     * danmakuResource in the shared config, so later reads of that key see them.
     */
    private void setupDanmu(final Button button) {
        try {
            if (button == null || TGADConfig.sharedInstance().currentLinear == null) {
                return;
            }
            final String enable = TGADConfig.sharedInstance().currentLinear.optString("danmakuEnable");
            // A plain string comparison, so a missing key or any value other than "1", such as
            // "true", disables danmaku.
            if (!"1".equals(enable) || TGADConfig.sharedInstance().currentLinear.optJSONArray("danmakuResource") == null) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != danmuView && View.VISIBLE == danmuView.getVisibility()) {
                        try {
                            danmuView.showAddDanmu(button);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e1) {
        }

        JSONArray jarray;
        try {
            // getJSONArray throws when the key is missing or not an array, which the catches below
            // take.
            jarray = TGADConfig.sharedInstance().currentLinear.getJSONArray("danmakuResource");
            danmuView.setData(jarray);
            danmuView.setOnDanmuAddListener(new DanmuView.OnDanmuAddListener() {
                @Override
                public void onDanmuAdd(String danmu) {
                    try {
                        JSONArray jsonArray = TGADConfig.sharedInstance().currentLinear.optJSONArray("danmakuResource");
                        if (jsonArray != null) {
                            // Appends by editing text: dropping the closing bracket and adding a
                            // comma, the entry and a new bracket. The entry must itself be JSON
                            // text or the parse throws. Example: ["a"] with danmu given as "b" in
                            // quotes becomes ["a","b"].
                            String str = jsonArray.toString().substring(0, jsonArray.toString().length() - 1)
                                    + "," + danmu + "]";
                            // put replaces the stored array with the grown one.
                            TGADConfig.sharedInstance().currentLinear.put("danmakuResource", new JSONArray(str));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wires the close and call-to-action clicks, then starts playback of the chosen ad path. With
     * no path it reports an error through videoError and finishes.
     */
    private void setupButtonsAndPlay(Button closeButton, Button ctaButton) {
        if (closeButton != null) {
            closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // In replay, close just finishes. Otherwise it calls onVideoClosed and
                        // tracks CANCEL, and this method does not call finish itself.
                        if (isReplay) {
                            finish();
                        } else {
                            TGADSDK.sharedInstance().onVideoClosed(TGVideoActivity.this);
                            TGADSDK.sharedInstance().sendTracking(TrackingEvent.CANCEL);
                        }
                    } catch (Exception e) {
                    }
                }
            });

        }

        if (ctaButton != null) {
            ctaButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The click is reported before any link is chosen, so it is counted even when
                    // nothing opens.
                    TGADSDK.sharedInstance().notifyVideoClick();

                    if (TGADConfig.sharedInstance().currentLinear == null) {
                        TGADSDK.sharedInstance().videoError("Data is null");
                    } else {

                        try {
                            String appStoreUrl = TGADConfig.sharedInstance().currentLinear.optString
                                    ("appStoreClickThrough");
                            // The app-store link is used only when playedAppInstalled is set; on
                            // success the click is tracked and clickThrough is skipped. A failure
                            // here, such as no activity able to handle the URI, falls through to
                            // clickThrough.
                            if (TGADConfig.sharedInstance().playedAppInstalled && !TextUtils.isEmpty(appStoreUrl)) {
                                Uri appUri = Uri.parse(appStoreUrl);
                                Intent intent = new Intent(Intent.ACTION_VIEW, appUri);
                                startActivity(intent);
                                TGADSDK.sharedInstance().sendTracking(TrackingEvent.WEBCLICK);
                                return;
                            }
                        } catch (Exception e) {
                        }

                        try {
                            String clickThrough = TGADConfig.sharedInstance().currentLinear.optString
                                    ("clickThrough");
                            if (!TextUtils.isEmpty(clickThrough)) {
                                // clickThrough is URL-decoded before parsing, while
                                // appStoreClickThrough is parsed as given.
                                Uri uri = Uri.parse(URLDecoder.decode(clickThrough, "UTF-8"));
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                                TGADSDK.sharedInstance().sendTracking(TrackingEvent.WEBCLICK);
                            }
                        } catch (UnsupportedEncodingException e) {
                        } catch (Exception e) {
                        }

                    }
                }
            });
        }

        try {
            if (TextUtils.isEmpty(TGADConfig.sharedInstance().playedADPath)) {
                TGADSDK.sharedInstance().videoError("empty resource");
                finish();
            } else {
                String path;
                // playedADPath holds comma-separated paths, and playedAdTag indexes into them.
                // Example: "a.mp4,b.mp4" with playedAdTag 1 picks b.mp4. An index past the end
                // throws and lands in the outer catch, which only prints it.
                String adPaths[] = TGADConfig.sharedInstance().playedADPath.split(",");
                path = adPaths[TGADConfig.sharedInstance().playedAdTag];

                if (!TextUtils.isEmpty(path)) {

                    String width;
                    String height;
                    // Reads the video's size before playback to choose an orientation. A read
                    // failure goes to playerListener.onError, which tracks FAIL outside replay and
                    // finishes, and the retriever is released either way.
                    MediaMetadataRetriever retr = new MediaMetadataRetriever();
                    try {
                        retr.setDataSource(this, Uri.parse(path));
                        width = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                        height = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    } catch (Exception e) {
                        e.printStackTrace();
                        playerListener.onError(e.toString());
                        return;
                    } finally {
                        try {
                            retr.release();
                        } catch (Exception e) {
                        }
                    }

                    // extractMetadata returns null when a key is absent, as for a file with no
                    // video track; orientation is then left unchanged.
                    if (!TextUtils.isEmpty(width) && !TextUtils.isEmpty(height)) {
                        if (Integer.parseInt(width) < Integer.parseInt(height)) {
                            // The requested orientation is compared first so it is not set a
                            // second time; setting it can recreate the activity. Videos narrower
                            // than tall lock to portrait, others lock to landscape, and a square
                            // video counts as landscape.
                            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                            }
                        } else {
                            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                            }
                        }
                    }

                    // Danmu, audio controls and the companion are set up only after loading
                    // starts, and only for a non-empty path.
                    videoPlayer.setVideoPlayerListener(playerListener);
                    videoPlayer.load(path);
                    setupDanmu(danmuButton);

                    initAudioControls();
                    loadCompanion(companionWebView);
                } else {
                    TGADSDK.sharedInstance().videoError("Ad resource is empty");
                    finish();
                }

                // START is tracked only for a path that is played, and never during a replay.
                if (!isReplay && !TextUtils.isEmpty(path)) {
                    TGADSDK.sharedInstance().sendTracking(TrackingEvent.START);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the AudioManager, shows the icon for the current volume and listens for volume changes
     * so the icon also follows the hardware keys. Each tap flips the music stream between silent
     * and audible, then redraws the icon. Nothing is wired when muteButton is null.
     */
    private void initAudioControls() {
        if (muteButton != null) {
            try {
                audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
                updateMuteIcon();
                registerVolumeReceiver();

                // set click listener
                muteButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleMute(true);
                        updateMuteIcon();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mutes by setting the music stream to 0 and unmutes by setting it to 1, the lowest audible
     * step, so the earlier level is not restored. Example: volume 7, tap gives 0, tap again gives
     * 1. Flag 0 shows no system volume UI. On fixed-volume devices, API 21 and up, it does
     * nothing.
     */
    private void toggleMute(boolean performClick) {
        try {
            int currentVolume;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && audioManager.isVolumeFixed()) {
                // device is FIXED Volume
                return;
            }

            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (currentVolume == 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
            } else {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Chooses the icon from the music stream volume: at 0 it sets isMuted and shows
     * tg_mute_off.png, otherwise tg_mute_on.png. Each bitmap is decoded from assets once and
     * cached. When an asset cannot be opened, muteButton is nulled, so every later call returns at
     * once.
     */
    private void updateMuteIcon() {
        try {
            if (muteButton == null) {
                return;
            }

            if (audioManager == null) {
                return;
            }

            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            AssetManager am = getAssets();
            if (currentVolume == 0) {
                isMuted = true;
                try {
                    if (muteOffBitmap == null) {
                        InputStream in = am.open("tg_mute_off.png");
                        muteOffBitmap = BitmapFactory.decodeStream(in);
                        in.close();
                    }
                    muteButton.setImageBitmap(muteOffBitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                    muteButton = null;
                }
            } else {
                isMuted = false;
                try {
                    if (muteOnBitmap == null) {
                        InputStream in = am.open("tg_mute_on.png");
                        muteOnBitmap = BitmapFactory.decodeStream(in);
                        in.close();
                    }
                    muteButton.setImageBitmap(muteOnBitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                    muteButton = null;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The volume-change action is given as a plain string and matched again in VolumeReceiver.
     * onDestroy unregisters the receiver.
     */
    private void registerVolumeReceiver() {
        try {
            volumeReceiver = new VolumeReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.media.VOLUME_CHANGED_ACTION");
            registerReceiver(volumeReceiver, filter);
        } catch (Exception e) {
        }
    }

    /**
     * Inner class so it can call updateMuteIcon on this activity; only this activity creates it.
     */
    class VolumeReceiver extends BroadcastReceiver {

        private VolumeReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Checked again even though the filter has one action, so any other intent is ignored.
            if ("android.media.VOLUME_CHANGED_ACTION".equals(intent.getAction())) {
                updateMuteIcon();
            }
        }
    }

    /**
     * Builds a flat two-colour bar. Layer 0 is the main colour at full level as the background.
     * Layers 1 and 2 are the same ClipDrawable instance in the second colour, tagged as secondary
     * and primary progress. ProgressBar finds each layer by these ids and sets its level from
     * progress.
     */
    public void styleProgressBar(ProgressBar progressBar, int main, int second) {
        // A ClipDrawable shows a share of its content set by its level, from 0 to 10000, clipped
        // from the start edge.
        ClipDrawable mProgressDrawableMain = new ClipDrawable(new ColorDrawable(main), Gravity.START, ClipDrawable.HORIZONTAL);
        mProgressDrawableMain.setLevel(10000); // a drawable's highest level
        ClipDrawable mProgressDrawableSecond = new ClipDrawable(new ColorDrawable(second), Gravity.START, ClipDrawable.HORIZONTAL);
        Drawable progressDrawable[] = {mProgressDrawableMain, mProgressDrawableSecond, mProgressDrawableSecond};
        LayerDrawable mProgressLayerDrawable = new LayerDrawable(progressDrawable);
        mProgressLayerDrawable.setId(0, android.R.id.background);
        mProgressLayerDrawable.setId(1, android.R.id.secondaryProgress);
        mProgressLayerDrawable.setId(2, android.R.id.progress);
        progressBar.setProgressDrawable(mProgressLayerDrawable);
        progressBar.setMinimumHeight(1);
    }

    private final VideoPlayerListener playerListener = new VideoPlayerListener() {

        // isCompleted is set first so back can close afterwards. Outside replay, completion is
        // reported and tracked. When there is no companion, the overlay controls are hidden, close
        // appears, and call-to-action appears if clickThrough is set. With a companion the
        // controls are left as they are. In replay it just finishes.
        @Override
        public void onComplete() {
            try {
                isCompleted = true;
                if (!isReplay) {
                    TGADSDK.sharedInstance().onVideoCompleted(TGVideoActivity.this);
                    TGADSDK.sharedInstance().sendTracking(TrackingEvent.COMPLETE);
                    if (TGADConfig.sharedInstance().currentCompanion == null) {
                        if (closeButton != null) {
                            closeButton.setVisibility(View.VISIBLE);
                        }
                        if (danmuView != null) {
                            danmuView.setVisibility(View.GONE);
                        }
                        if (danmuButton != null) {
                            danmuButton.setVisibility(View.GONE);
                        }
                        if (muteButton != null) {
                            muteButton.setVisibility(View.GONE);
                        }
                        if (!TextUtils.isEmpty(TGADConfig.sharedInstance().currentLinear.optString
                                ("clickThrough"))) {
                            if (ctaButton != null) {
                                ctaButton.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } else {
                    finish();
                }
            } catch (Exception e) {
            }

        }

        @Override
        public void onProgress(final int currentTime, final int duration) {
            // The update is posted through runAtUIThread because views must be changed on the UI
            // thread.
            TGADSDK.sharedInstance().runAtUIThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        if (progressBar != null) {
                            // A duration of 0 throws ArithmeticException, which the catch
                            // swallows, so the bar keeps its last value. Example: 15000 ms of
                            // 30000 with a max of 100 gives 50.
                            progressBar.setProgress(currentTime * progressBar.getMax() / duration);
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }

        // Outside replay the failure is tracked as FAIL and passed to videoError before finishing;
        // in replay it only finishes.
        @Override
        public void onError(String error) {
            try {
                if (!isReplay) {
                    TGADSDK.sharedInstance().sendTracking(TrackingEvent.FAIL);

                    TGADSDK.sharedInstance().videoError(error);
                    finish();
                } else {
                    finish();
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Back is ignored while the close button is showing. Otherwise, in replay it finishes; outside
     * replay it calls onVideoClosed only after completion. super is not called, so the default
     * back action does not run. Example: after completion with a companion, close stays hidden and
     * back calls onVideoClosed; without one, close shows and back does nothing.
     */
    @Override
    public void onBackPressed() {
        if (closeButton != null && closeButton.getVisibility() != View.GONE) {
            return;
        }
        try {
            if (isReplay) {
                finish();
            } else {
                if (isCompleted) {
                    TGADSDK.sharedInstance().onVideoClosed(TGVideoActivity.this);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    /**
     * Builds the view tree in code. In a FrameLayout, later children draw on top, so the order is:
     * player, danmu overlay, progress bar at the bottom, close at top start, call-to-action at top
     * end, then danmu and mute at bottom end.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation, such as one caused by setRequestedOrientation, the saved position is
        // read back so onResume continues from it.
        if (null != savedInstanceState) {
            try {
                seekPosition = savedInstanceState.getInt("seek", 0);
            } catch (Exception ex) {
            }
        }

        final AssetManager am = getAssets();
        final String replayIntent = getIntent().getStringExtra("replay");
        // Any non-empty value counts as replay.
        if (!TextUtils.isEmpty(replayIntent)) {
            isReplay = true;
        }
        companionWebView = new WebView(this);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Lets pages loaded over HTTPS also load HTTP content.
                companionWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }
            String cacheDirPath;
            // The app cache sits in a cache folder under the app's private files directory, capped
            // at 20 MB, which is 1024 * 1024 * 20 = 20971520 bytes.
            cacheDirPath = getFilesDir().getAbsolutePath() + "/cache/";
            companionWebView.getSettings().setAppCachePath(cacheDirPath);
            companionWebView.getSettings().setAppCacheMaxSize(1024 * 1024 * 20);
            companionWebView.getSettings().setAppCacheEnabled(true);

            companionWebView.getSettings().setLoadWithOverviewMode(true);
            companionWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            companionWebView.getSettings().setAllowFileAccess(true);
            companionWebView.getSettings().setBlockNetworkImage(false);
            companionWebView.getSettings().setDomStorageEnabled(true);
        } catch (Exception e) {
        }

        FrameLayout containerLayout = new FrameLayout(this);
        videoPlayer = new VideoPlayer(this);
        containerLayout.addView(videoPlayer, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams
                .MATCH_PARENT));

        danmuView = new DanmuView(this);
        containerLayout.addView(danmuView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams
                .MATCH_PARENT));
        progressBar = new ProgressBar(this);
        ViewUtils.fixProgressBar(progressBar);
        // Determinate mode, so the value from setProgress drives the fill.
        progressBar.setIndeterminate(false);

        styleProgressBar(progressBar, Color.parseColor("#000000"), Color.parseColor("#0F75BD"));
        progressBar.setIndeterminateDrawable(getResources().getDrawable(android.R.drawable.progress_indeterminate_horizontal));
        // A bar 2 dp high along the bottom edge.
        containerLayout.addView(progressBar, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                DimenUtils.dpToPx(this, 2), Gravity.BOTTOM));

        // When tg_close.png cannot be read, closeButton becomes null before it is added.
        // setupButtonsAndPlay, onBackPressed and onComplete all check for null.
        try {
            closeButton = new Button(this);
            InputStream closeStream = am.open("tg_close.png");
            Bitmap closeBitmap = BitmapFactory.decodeStream(closeStream);
            closeStream.close();
            BitmapDrawable closeDrawable = new BitmapDrawable(getResources(), closeBitmap);
            // setBackground needs API 16; on older devices the button keeps its default
            // background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                closeButton.setBackground(closeDrawable);
            }
            FrameLayout.LayoutParams closeButtonParams = new FrameLayout.LayoutParams(DimenUtils.dpToPx(this, 31), DimenUtils
                    .dpToPx(this, 31));
            closeButtonParams.leftMargin = DimenUtils.dpToPx(this, 10);
            closeButtonParams.topMargin = DimenUtils.dpToPx(this, 10);
            // In replay, close shows from the start; otherwise it appears on completion.
            if (!isReplay) {
                closeButton.setVisibility(View.GONE);
            }
            containerLayout.addView(closeButton, closeButtonParams);
        } catch (IOException e) {
            closeButton = null;
        } catch (Exception e) {
            closeButton = null;
        }

        try {
            ctaButton = new Button(this);
            InputStream ctaStream = am.open("tg_cta.png");
            Bitmap ctaBitmap = BitmapFactory.decodeStream(ctaStream);
            ctaStream.close();
            BitmapDrawable ctaDrawable = new BitmapDrawable(getResources(), ctaBitmap);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ctaButton.setBackground(ctaDrawable);
            }
            FrameLayout.LayoutParams ctaButtonParams = new FrameLayout.LayoutParams(DimenUtils.dpToPx(this, 31), DimenUtils
                    .dpToPx(this, 31));
            // END places the button at the right in left-to-right layouts.
            ctaButtonParams.gravity = Gravity.END;
            ctaButtonParams.rightMargin = DimenUtils.dpToPx(this, 10);
            ctaButtonParams.topMargin = DimenUtils.dpToPx(this, 10);
            ctaButton.setVisibility(View.GONE);
            containerLayout.addView(ctaButton, ctaButtonParams);
        } catch (IOException e) {
            ctaButton = null;
        } catch (Exception e) {
            ctaButton = null;
        }

        danmuButton = new Button(this);
        FrameLayout.LayoutParams danmuButtonParams = new FrameLayout.LayoutParams(DimenUtils.dpToPx(this, 34), DimenUtils
                .dpToPx(this, 34));
        danmuButtonParams.gravity = Gravity.BOTTOM | Gravity.END;
        danmuButtonParams.rightMargin = DimenUtils.dpToPx(this, 60);
        danmuButtonParams.bottomMargin = DimenUtils.dpToPx(this, 15);
        GradientDrawable borderShape = new GradientDrawable();
        // The radius is in pixels, not dp.
        borderShape.setCornerRadius(10);
        borderShape.setColor(Color.parseColor("#bfbdbd"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            danmuButton.setBackground(borderShape);
        }
        danmuButton.setText("弹");
        danmuButton.setTextColor(Color.parseColor("#5f5f5f"));
        danmuButton.setTextSize(18);
        danmuButton.setGravity(Gravity.CENTER);
        // Negative top padding nudges the single character upward.
        danmuButton.setPadding(0, -8, 0, 0);
        danmuButton.setVisibility(View.GONE);
        containerLayout.addView(danmuButton, danmuButtonParams);

        // Has no image until initAudioControls calls updateMuteIcon.
        muteButton = new ImageView(this);
        FrameLayout.LayoutParams muteButtonParams = new FrameLayout.LayoutParams(DimenUtils.dpToPx(this, 34), DimenUtils
                .dpToPx(this, 34));
        muteButtonParams.gravity = Gravity.BOTTOM | Gravity.END;
        muteButtonParams.rightMargin = DimenUtils.dpToPx(this, 10);
        muteButtonParams.bottomMargin = DimenUtils.dpToPx(this, 15);
        muteButton.setScaleType(ImageView.ScaleType.FIT_XY);
        containerLayout.addView(muteButton, muteButtonParams);

        // Keeps the screen on while this window is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams
                .FLAG_KEEP_SCREEN_ON);
        setContentView(containerLayout, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams
                .MATCH_PARENT));
        // Runs last because it reads the view fields assigned above, and it may finish the
        // activity.
        setupButtonsAndPlay(closeButton, ctaButton);
    }

    @Override
    protected void onDestroy() {
        try {
            // unregisterReceiver throws when the receiver was never registered, as after an early
            // finish; the catch covers that.
            unregisterReceiver(volumeReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * Hides danmu and stores the position before pausing, so onResume and onSaveInstanceState can
     * use it.
     */
    @Override
    protected void onPause() {
        try {
            danmuView.hide();
            seekPosition = videoPlayer.getCurrentPosition();
            videoPlayer.pausePlayback();
        } catch (Exception e) {
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        // Posting defers the work until this resume pass has returned. It also runs on first
        // start, resuming from 0 or from the restored position.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    danmuView.show();
                    videoPlayer.resumePlayback(seekPosition);
                } catch (Exception e) {
                }
            }
        }, 1);
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored only once the player exists; onCreate reads it back with a default of 0.
        try {
            // onPause has already paused the player and kept its position in seekPosition.
            if (videoPlayer != null) {
                outState.putInt("seek", seekPosition);
            }
        } catch (Exception ex) {
        }
        super.onSaveInstanceState(outState);
    }

}

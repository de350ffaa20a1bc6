/*
 * Hosts a Cocos2d-x game inside an Android activity and connects it to in-app purchases through
 * IabHelper and to rewarded ads through TGSDK. onCreate starts the ad SDK, Billing and AdMobing,
 * picks a language code from the device locale, and begins billing setup. onActivityResult passes
 * results from other activities to TGSDK first and then to the billing helper. The public methods
 * take small integer ids, map them to ad placement strings, and start a purchase or an ad.
 * Outcomes are not returned directly: listener callbacks write them into mIsIAPOK and
 * watchCompleted, which callers poll through inAppBillingResult and getWatchCompleted.
 */
package com.pelnotra.jumjum;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.zaltarix.jjfge.AdMobing;
import com.zaltarix.jjfge.Billing;
import com.soulgame.sgsdk.tgsdklib.TGSDK;
import com.soulgame.sgsdk.tgsdklib.ad.ITGADListener;
import com.soulgame.sgsdk.tgsdklib.ad.ITGPreloadListener;
import com.soulgame.sgsdk.tgsdklib.ad.ITGRewardVideoADListener;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.pelnotra.jumjum.util.IabHelper;
import com.pelnotra.jumjum.util.IabResult;
import com.pelnotra.jumjum.util.Purchase;
import com.pelnotra.jumjum.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class JumpJumpFlyGE extends Cocos2dxActivity implements ActivityCompat.OnRequestPermissionsResultCallback, IUnityAdsListener, ITGPreloadListener, ITGRewardVideoADListener, ITGADListener {
	static {
        // Runs once when the class loads, before onCreate, so the native game library is ready
        // when the Cocos2d-x activity starts.
        System.loadLibrary("cocos2dcpp");
    }
	//IAP*******************************
	IabHelper mHelper;
	static final String TAG = "JumjumFlyGE";

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10101;
	/**
	 * A finished purchase's SKU is compared with this id to decide whether the purchase is
	 * consumed.
	 */
	static final String SKU_CRYSTAL = "jjfre.1000_rubies";
	//*********************************

	//PelnoTra Reward ID------------------------------
		static final String PELNOTRA_REWARD_VERSION = "Egato5dnbMzIwU8TkVG";
		/**
		 * These are the placement ids given to TGSDK. checkIsReady, showAdScene and
		 * reportAdRejected map pID 1 to ADSHOP, 2 to TOPLAY and 3 to REVIVAL; only showAdScene
		 * maps 100, to VERSION.
		 */
		static final String PELNOTRA_REWARD_REVIVAL = "LzJHSACQVDIfb40g9vI";
		static final String PELNOTRA_REWARD_ADSHOP = "cjErAIDxaOJGHAus8Kx";
		static final String PELNOTRA_REWARD_TOPLAY = "S0SgYphXmeg8MWdTUz4";
	//---------------------------------------------

	private int watchCompleted;

    /**
     * inAppBilling resets this to 0. The purchase listener writes 1 on every failure path and
     * writes 2 only after both the result check and the payload check pass.
     */
    int mIsIAPOK = 0;			//0:Proc Start, 1: Proc End, 2: Success
    List<SkuDetails> sku_details = new ArrayList<SkuDetails>();
    List<String> sku_list;
	/**
	 * onCreate overwrites this from the device locale.
	 */
	public String language = "ENG";

	//IAP Functions----------------------------------------------------------------------------
		void complain(String message) {
			Log.e(TAG, "**** TrivialDrive Error: " + message);
			alert("INFO: " + message);
		}

		/**
		 * A null listener on the neutral button means OK only dismisses the dialog.
		 */
		void alert(String message) {
			AlertDialog.Builder bld = new AlertDialog.Builder(this);
			bld.setMessage(message);
			bld.setNeutralButton("OK", null);
			Log.d(TAG, "Showing alert dialog: " + message);
			bld.create().show();
		}

		/**
		 * Only logs the text; no dialog is shown.
		 */
		public void showDialog(String s) {
			Log.d(TAG, "INFO: " + s);
		}

		/**
		 * Runs when consumeAsync ends. The outcome is only logged here, because mIsIAPOK was
		 * already set to 2 before consumption began.
		 */
		IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
			@Override
			public void onConsumeFinished(Purchase purchase, IabResult result) {
				Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

				// if we were disposed of in the meantime, quit.
				if (mHelper == null) return;

				if (result.isSuccess()) {
					Log.d(TAG, "Consumption successful. Provisioning.");
				}
				else {
					Log.d(TAG, "Error while consuming: " + result);
				}
				Log.d(TAG, "End consumption flow.");
			}
		};

		/**
		 * Receives the outcome of the flow started in inAppBilling, after onActivityResult has
		 * handed the result to the helper.
		 */
		IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

				// With no helper the purchase cannot be consumed, but 1 is still written so a
				// caller polling inAppBillingResult stops waiting on 0.
				if (mHelper == null) {
					mIsIAPOK = 1;
					return;
				}
				
				if (result.isFailure()) {
					Log.d(TAG, "Error purchasing: " + result);
					mIsIAPOK = 1;
					return;
				}
				if (!verifyDeveloperPayload(purchase)) {
					Log.d(TAG, "Error purchasing. Authenticity verification failed.");
					mIsIAPOK = 1;
					return;
				}

				Log.d(TAG, "Purchase successful.");
				// Success is published before consumption starts, so inAppBillingResult reports 2
				// even if the later consumeAsync fails.
				mIsIAPOK = 2;

				// Only SKU_CRYSTAL is consumed; consuming a Google Play item lets the same product
				// be bought again. Purchases of any other SKU are left unconsumed.
				if (purchase.getSku().equals(SKU_CRYSTAL)) {
					Log.d(TAG, "Purchase is gas. Starting gas consumption.");
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				}
			}
		};
	//************************************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);

		// TGSDK is initialized and asked to preload first. This activity is then registered as its
		// reward-video and ad listener, so the award and show callbacks below can update
		// watchCompleted.
		TGSDK.initialize(this, "YOUR_TGSDK_APP_ID", null);
		TGSDK.preloadAd(this);
		TGSDK.setRewardVideoADListener(this);
		TGSDK.setADListener(this);

		//Init IAP Ent--------------------------------------------------------------------------------------------
			Billing.init(this);
		//--------------------------------------------------------------------------------------------------------

    	AdMobing.init(this);

		Resources r = getContext().getResources();
		Configuration config = r.getConfiguration();
		Log.d(TAG, "config.locale = " + config.locale);

		// Locale.equals compares language, country and variant exactly. zh_CN or bare zh therefore
		// give CHN, and zh_TW gives CHT. Any other locale, for example zh_HK or en_US, gives ENG.
		if (config.locale.equals(Locale.CHINA) || config.locale.equals(Locale.CHINESE) || config.locale.equals(Locale.SIMPLIFIED_CHINESE)) {
			language = "CHN";
		}else {
			if(config.locale.equals(Locale.TAIWAN) || config.locale.equals(Locale.TRADITIONAL_CHINESE)) {
				language = "CHT";
			}
			else {
				language = "ENG";
			}
		}

		//***********************************************************************************
		//InAppPayment
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		Log.d(TAG, "Creating IAB helper.");

		// The helper is assigned before startSetup, because the setup listener and later purchase
		// callbacks read mHelper. Setup runs asynchronously, and its listener only logs the
		// outcome without recording any state.
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(false);

		Log.d(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.d(TAG, "Problem setting up in-app billing: " + result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null) return;
			}
		});
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
    	// TGSDK sees every activity result, including those of billing requests, before the
    	// billing helper is consulted.
    	TGSDK.onActivityResult(this, requestCode,resultCode,data);
		//***********************************************************************************
		//IAP Result
		//***********************************************************************************
		Log.d(TAG, "onActivityResult("+requestCode+","+resultCode+","+data);
		// With no helper, billing handling is skipped entirely.
		if (mHelper == null) return;

		// Pass on the activity result to the helper for handling
		if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// True when the helper accepts the result as the outcome of its purchase flow, which
			// then reaches mPurchaseFinishedListener.
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	boolean verifyDeveloperPayload(Purchase p) {
		p.getDeveloperPayload();

	
		return true;
}
	
	//IAP Functions -------------------------------------------------------------------------------------------IAP Functions Start
		public void inAppBilling(String pID) {
			// mIsIAPOK is reset to 0 before launching, so polling sees 0 until the purchase
			// listener writes 1 or 2. The flow is tagged with RC_REQUEST and an empty payload.
			Log.d(TAG, "Launching purchase flow.");
			String payload = "";
			mIsIAPOK = 0;
			mHelper.launchPurchaseFlow(this, pID, RC_REQUEST,
					mPurchaseFinishedListener, payload);
		}

	public String inAppRestore(int pid) {
		return "";
    }

    public int getRestoreCount() {
        return 0;
    }

    public int  inAppBillingResult() {
       return mIsIAPOK;
    }

    public int getProductCount() {
        return 0;
    }

    public String getPriceInfoBy(String pID) {
        return "----";
    }

	//Ads Functions-----------------------------------------------------------------------------------------

		public boolean checkIsReady(int pID){
			// Any pID other than 1, 2 or 3 returns false without asking TGSDK.
			boolean returnValue = false;

			if(pID == 1)
			{
				returnValue = TGSDK.couldShowAd(PELNOTRA_REWARD_ADSHOP);
			} else
			if(pID == 2)
			{
				returnValue = TGSDK.couldShowAd(PELNOTRA_REWARD_TOPLAY);
			} else
			if(pID == 3)
			{
				returnValue = TGSDK.couldShowAd(PELNOTRA_REWARD_REVIVAL);
			}
			return returnValue;
		}
    
		/**
		 * Uses the same ids as checkIsReady, plus 100; other ids do nothing. This method never
		 * changes watchCompleted.
		 */
		public void showAdScene(int pID){

			if(pID == 1)
			{
				TGSDK.showAdScene(PELNOTRA_REWARD_ADSHOP);
			}
			else if(pID == 2)
			{
				TGSDK.showAdScene(PELNOTRA_REWARD_TOPLAY);
			}
			else if(pID == 3)
			{
				TGSDK.showAdScene(PELNOTRA_REWARD_REVIVAL);
			}
			else if(pID == 100)
			{
				TGSDK.showAdScene(PELNOTRA_REWARD_VERSION);
			}
    	}
    
		/**
		 * Only ids 1 to 3 are reported; 100 and any other id report nothing.
		 */
		public void reportAdRejected(int pID){

			if(pID == 1)
			{
				TGSDK.reportAdRejected(PELNOTRA_REWARD_ADSHOP);
			}
			else if(pID == 2)
			{
				TGSDK.reportAdRejected(PELNOTRA_REWARD_TOPLAY);
			}
			else if(pID == 3)
			{
				TGSDK.reportAdRejected(PELNOTRA_REWARD_REVIVAL);
			}
    	}

    	/**
    	 * watchCompleted is 0 while an ad is pending, 1 after a reward or a finished Unity ad, and
    	 * 2 when no ad could be shown or it failed. It is set to 0 before showAd because the
    	 * callbacks write 1 or 2 later. If no ad is ready, the result becomes 2 at once and no
    	 * callback follows.
    	 */
    	public void showInterstitialAd()
    	{
    		if (TGSDK.couldShowAd(PELNOTRA_REWARD_ADSHOP)) {
				watchCompleted = 0;
				TGSDK.showAd(this, PELNOTRA_REWARD_ADSHOP);

    		}else {
    			watchCompleted = 2;
			}
    	}

    /**
     * Same protocol as showInterstitialAd, but for the TOPLAY placement.
     */
    public void showInterstitialAd2()
	{
		if (TGSDK.couldShowAd(PELNOTRA_REWARD_TOPLAY)) {
			watchCompleted = 0;
			TGSDK.showAd(this, PELNOTRA_REWARD_TOPLAY);

		}else {
			watchCompleted = 2;
		}
	}
    
    	/**
    	 * Same protocol for the REVIVAL placement. The final value comes from onADAwardSuccess,
    	 * onADAwardFailed or onShowFailed.
    	 */
    	public void showRewardedVideoAd()
    	{
			if (TGSDK.couldShowAd(PELNOTRA_REWARD_REVIVAL)) {
				watchCompleted = 0;
				TGSDK.showAd(this, PELNOTRA_REWARD_REVIVAL);

			}else {
				watchCompleted = 2;
			}
    	}

		



		/**
		 * Callers poll this after one of the show methods until it leaves 0.
		 */
		public int getWatchCompleted()
		{
			return watchCompleted;
		}

		@Override
		protected void onStart() {
			super.onStart();
			// Each lifecycle override calls super first and then forwards the same event to TGSDK.
			TGSDK.onStart(this);
		}

		@Override
		protected void onStop() {
			super.onStop();
			TGSDK.onStop(this);
		}

		@Override
		protected void onPause() {
			super.onPause();
			TGSDK.onPause(this);
		}

		@Override
		protected void onResume() {
			super.onResume();
			TGSDK.onResume(this);
		}

	@Override
	public void onDestroy() {
		super.onDestroy();
		TGSDK.onDestroy(this);
	}

	@Override
		public Cocos2dxGLSurfaceView onCreateView()
		{
			Cocos2dxGLSurfaceView view = new Cocos2dxGLSurfaceView(this);
			// Requests an RGB565 surface with no alpha, a 16-bit depth buffer and an 8-bit stencil
			// buffer.
			view.setEGLConfigChooser(5,6,5,0,16,8);
			return view;
    	}


	//USE UNITY ADS------------------------------------

	@Override
	public void onUnityAdsError(UnityAds.UnityAdsError error, String message)
	{
		Log.d("Unity-Debug","onUnityAdsError()");
		// Unity ad callbacks write the same watchCompleted field that the TGSDK callbacks use.
		watchCompleted = 2;
	}

	@Override
	public void onUnityAdsFinish(String placementId, UnityAds.FinishState state)
	{
		Log.d("Unity-Debug","onUnityAdsFinish()");
		// Any finish state other than ERROR counts as done, so both a skipped and a completed
		// Unity ad give 1.
		if(state != UnityAds.FinishState.ERROR)
			watchCompleted = 1;
		else {
			Log.d("Unity-Debug","onUnityAdsFinish(FinishState.ERROR)");
			watchCompleted = 2;
		}
	}

	@Override
	public void onUnityAdsReady(String placementId)
	{
		Log.d("Unity-Debug","onUnityAdsReady()");
	}

	@Override
	public void onUnityAdsStart(String placementId)
	{
		Log.d("Unity-Debug","onUnityAdsStart()");
	}
	//*****************************************************************************
	@Override
	public void onCPADLoaded(String placementId) {
		// CPAD is ready to show.
		Log.d("TGSDK-Debug", "onCPADLoaded(): " + placementId);
	}

	@Override
	public void onPreloadFailed(String placementId, String errorMsg) {
		// The placement has no fill.
		Log.d("TGSDK-Debug", "onPreloadFailed(): " + placementId + ", " + errorMsg);
	}

	@Override
	public void onPreloadSuccess(String placementId) {
		// Advance preloading success
		Log.d("TGSDK-Debug", "onPreloadSuccess(): " + placementId);
	}

	@Override
	public void onVideoADLoaded(String placementId) {
		// A video ad has been cached.
		Log.d("TGSDK-Debug", "onVideoADLoaded(): " + placementId);
	}

	@Override
	public void onADAwardFailed(String placementId, String errorMsg) {
		// ad failed to obtain reward.
		Log.d("TGSDK-Debug", "onADAwardFailed(): " + placementId + ", " + errorMsg);

		// Failing to award and failing to show both end at 2.
		watchCompleted = 2;
	}

	@Override
	public void onADAwardSuccess(String placementId) {
		// ad callback to the user reward.
		Log.d("TGSDK-Debug", "onADAwardSuccess(): " + placementId);

		// Only this callback and onUnityAdsFinish write 1. onADClose and onADComplete leave
		// watchCompleted unchanged.
		watchCompleted = 1;
	}

	@Override
	public void onADClick(String placementId) {
		// ad clicked
		Log.d("TGSDK-Debug", "onADClick(): " + placementId);
	}

	@Override
	public void onADClose(String placementId) {
		// ad closed
		Log.d("TGSDK-Debug", "onADClose(): " + placementId);
	}

	@Override
	public void onADComplete(String placementId) {
		// ad playback completed
		Log.d("TGSDK-Debug", "onADComplete(): " + placementId);
	}

	@Override
	public void onShowFailed(String placementId, String errorMsg) {
		// ad display failed
		Log.d("TGSDK-Debug", "onShowFailed(): " + placementId + ", " + errorMsg);

		watchCompleted = 2;
	}

	@Override
	public void onShowSuccess(String placementId) {
		// ad display successful
		Log.d("TGSDK-Debug", "onShowSuccess(): " + placementId);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResult) {
		Log.d("TGSDK-Debug", "onRequestPermissionsResult(): " + requestCode + ", " + permission + ", " + grantResult);
		// Permission results are forwarded to TGSDK.
		TGSDK.onRequestPermissionsResult(this, requestCode, permission, grantResult);
	}
}

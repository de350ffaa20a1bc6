/*
 * Static bridge that forwards ad calls to a single JumpJumpFlyGE activity. init must run before
 * any other method, because each call dereferences gameActivity and would throw a
 * NullPointerException while it is still null.
 */
package com.zaltarix.jjfge;

import com.pelnotra.jumjum.JumpJumpFlyGE;

public class AdMobing
{
	/**
	 * Holds the only instance that receives the calls; a later init replaces it.
	 */
	public static JumpJumpFlyGE gameActivity=null;
	public static void init( JumpJumpFlyGE activity ){
		gameActivity= activity;
	}

	static public boolean checkIsReady(int type ){
		return gameActivity.checkIsReady(type);
	}

	static public void showInterstitialAd (){
		gameActivity.showInterstitialAd();
	}
	static public void showInterstitialAd2 (){
		gameActivity.showInterstitialAd2();
	}
	static public void showRewardedVideoAd(){
		gameActivity.showRewardedVideoAd();
	}

	static public int getWatchCompleted() {
		return  gameActivity.getWatchCompleted();
	}

	public static void  showAdScene(int type){
		gameActivity.showAdScene(type);
	}
	public static void  reportAdRejected(int type){
		gameActivity.reportAdRejected(type);
	}

}

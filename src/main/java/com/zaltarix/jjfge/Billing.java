/*
 * Static bridge that forwards purchase, restore, pricing and dialog calls to the JumpJumpFlyGE
 * activity registered by init. Every method dereferences gameActivity, so init must come first.
 */
package com.zaltarix.jjfge;

import com.pelnotra.jumjum.JumpJumpFlyGE;

public class Billing {
    public static JumpJumpFlyGE gameActivity;

    public static void init(JumpJumpFlyGE activity) {
        gameActivity = activity;
    }
    public static void inAppBilling(String _product_id){

        gameActivity.inAppBilling(_product_id);
    }
    public static int inAppBillingResult(){ return gameActivity.inAppBillingResult(); }
    public static String inAppRestore(int _id) { return gameActivity.inAppRestore(_id); }
    public static int getRestoreCount() { return gameActivity.getRestoreCount(); }

    public static void showDialog(String _message) { gameActivity.showDialog(_message); }
    public static int getProductCount() { return gameActivity.getProductCount(); }
    public static String getPriceInfoBy(String _pid) { return gameActivity.getPriceInfoBy(_pid); }
    /**
     * Reads the activity's public language field directly instead of calling a method on it.
     */
    public static String getLanguage() { return gameActivity.language; }
}

/*
 * Keeps ad configuration and playback state in one lazily created, process-wide object whose
 * fields callers read and write directly.
 */
package com.pelnotra.tgsdklib;

import org.json.JSONArray;
import org.json.JSONObject;

public class TGADConfig {
    /**
     * Volatile so the double-checked lock below hands other threads a fully built object.
     */
    private static volatile TGADConfig instance = null;
    String adTitle;
    public JSONArray creatives = new JSONArray();
    JSONObject currentCompanion;
    public int currentAdTag = 0;
    public String currentADPath = "";
    JSONObject currentLinear;
    String expirationTime;
    public String bestSite = "";
    public String appId = "";
    String tgid = "0";
    String playedADPath = "";
    public String id = "";
    public String userAgent = "";
    public boolean json = true;
    int playedAdTag = 0;
    boolean playedAppInstalled = false;
    public static final String ADTYPE_REWARD = "1";
    static final String ADTYPE_CP = "2";

    public static TGADConfig sharedInstance() {
        if (instance == null) {
            synchronized (TGADConfig.class) {
                // Rechecked under the lock so two threads that both saw null create only one
                // instance.
                if (instance == null) {
                    instance = new TGADConfig();
                }
            }
        }
        return instance;
    }
}

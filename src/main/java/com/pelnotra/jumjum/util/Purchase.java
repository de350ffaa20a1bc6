package com.pelnotra.jumjum.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as Play reports it: the item type, the purchase JSON and Play's signature over it. */
public class Purchase {
    private final String itemType;
    private final String json;
    private final String signature;
    private final String sku;
    private final String developerPayload;
    private final String token;

    public Purchase(String itemType, String json, String signature) throws JSONException {
        // Parsed first, so malformed JSON throws before any field is set.
        JSONObject o = new JSONObject(json);
        this.itemType = itemType;
        // Kept unchanged, since Play's signature covers these exact bytes.
        this.json = json;
        this.signature = signature;
        // optString gives "" for a missing key, so these getters never return null for an absent
        // field.
        sku = o.optString("productId");
        developerPayload = o.optString("developerPayload");
        token = o.optString("purchaseToken");
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    /** The purchase token, which consuming the purchase gives back to Play. */
    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "Purchase(type:" + itemType + "): " + json + " signature " + signature;
    }
}

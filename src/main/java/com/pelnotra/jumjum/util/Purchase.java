package com.pelnotra.jumjum.util;

// SKELETON: to be written for real (issue 6)
public class Purchase {
    public String getSku() {
        return "";
    }

    public String getDeveloperPayload() {
        return "";
    }
}

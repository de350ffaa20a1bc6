package com.pelnotra.tgsdklib.utils;

import android.content.Context;

// SKELETON: to be written for real (issue 3)
public class DeviceInfoProvider {
    public static DeviceInfoProvider getInstance(Context context) {
        return new DeviceInfoProvider();
    }

    public String getAdvertisingId() throws Exception {
        throw new Exception("not written yet");
    }
}

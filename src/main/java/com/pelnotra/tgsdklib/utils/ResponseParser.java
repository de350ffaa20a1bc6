package com.pelnotra.tgsdklib.utils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

// SKELETON: to be written for real (issue 3)
public class ResponseParser {
    public static String readStream(InputStream in) throws IOException {
        return "";
    }

    public static JSONObject parseXml(String xml) {
        return new JSONObject();
    }
}

package com.pelnotra.jumjum.util;

// SKELETON: to be written for real (issue 6)
public class IabResult {
    public boolean isSuccess() {
        return false;
    }

    public boolean isFailure() {
        return true;
    }
}

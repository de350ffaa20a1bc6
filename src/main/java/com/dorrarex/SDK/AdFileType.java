package com.dorrarex.SDK;

/** Kinds of ad file the download library fetches; DownloadTaskFactory picks a task class by it. */
public enum AdFileType {
    /**
     * Adding a kind means DownloadTaskFactory needs a task class for it.
     */
    FILE_AD_VIDEO_TYPE,
    FILE_AD_ENDCARD_TYPE,
    FILE_AD_SPLASHIMG_TYPE
}

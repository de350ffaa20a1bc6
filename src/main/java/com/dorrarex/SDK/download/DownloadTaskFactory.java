/*
 * Maps an AdFileType to the matching DownloadTask subclass. Each of the three supported types gets
 * its own class, and each takes its retry count from SdkConfig.
 */
package com.dorrarex.SDK.download;

import android.content.Context;

import com.dorrarex.SDK.AdFileType;

public class DownloadTaskFactory {  

    public static DownloadTask create(AdFileType type, Context context, DownloadRequest request, DownloadListener callback,boolean overwrite){
        DownloadTask task = null;  
        switch (type) {
        case FILE_AD_VIDEO_TYPE:
            task = new VideoDownloadTask(context, request, callback, overwrite);
            break;
        case FILE_AD_ENDCARD_TYPE:
            task = new EndCardDownloadTask(context, request, callback, overwrite);
            break;
        case FILE_AD_SPLASHIMG_TYPE:
            task = new SplashImageDownloadTask(context, request, callback, overwrite);
            break;
        // Any other type falls through and returns null, so a caller has to check the result
        // before submitting it.
        default:
            break;
        }  
          return task;  
    }  
}

/*
 * Runs one file download as a Callable, writing into a .temp file beside the target and renaming
 * it on success. call goes through executeDownload, which either reuses an existing target whose
 * checksum matches or runs doDownload. doDownload opens a plain or ranged GET, streams the body,
 * checks the length and checksum, and hands the outcome to handleSuccess or handleFailure.
 * retryCount is the state that carries across attempts: subclasses set it from configuration, each
 * failure lowers it, and an interrupt, timeout or cancel sets it to zero. The listener hears of a
 * failure only once the count is zero or below.
 */
package com.dorrarex.SDK.download;

import android.content.Context;
import android.os.Build;

import com.dorrarex.SDK.ErrorCode;
import com.dorrarex.SDK.EventReporter;
import com.dorrarex.SDK.FileChecksum;
import com.dorrarex.SDK.SdkLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

public abstract class DownloadTask implements Callable {

    private DownloadRequest request;
    /**
     * Wraps the caller's listener together with the context and the request; every start, success
     * and failure notice goes out through it.
     */
    private DownloadNotifier callback;
    /**
     * Holds the attempts left; subclasses set it through setRetryCount and read it in canRetry.
     */
    private int retryCount;
    /**
     * When true, an existing target is deleted and fetched again, with no checksum check.
     */
    private boolean overwrite = false;
    public DownloadTask(Context context, DownloadRequest downloadRequest, DownloadListener callback, boolean overwrite)
    {
        this.request = downloadRequest;
        this.callback = new DownloadNotifier(context, request, callback);
        this.overwrite = overwrite;
        // System properties are process-wide, so on releases before FROYO this turns keep-alive
        // off for every HttpURLConnection in the app, not just this task.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * Builds the GET connection for a fresh download, or returns null if the tagged URL cannot
     * become a URI; a malformed URL throws instead, and doDownload catches it.
     */
    private HttpURLConnection openConnection(String urlDownload, String requestId) throws IOException {
        String query = new URL(urlDownload).getQuery();
        URL downloadURL = null;
        // Example: a URL already ending in ?v=1 gets &requestID=abc appended, while one with no
        // query gets ?requestID=abc, so the id is always the last parameter.
        if ((query != null) && (query.length() > 0))
        {
            downloadURL = new URL(urlDownload + "&requestID=" + requestId);
        }
        else {
            downloadURL = new URL(urlDownload + "?requestID=" + requestId);
        }
        SdkLog.debug("Dorrarex_Download", "download :" + urlDownload);
        URI uri = null;
        try {
            uri = downloadURL.toURI();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        if (uri == null) {
            return null;
        }
        final HttpURLConnection conn;
        // Any scheme other than http, compared ignoring case, is opened as an HttpsURLConnection.
        if (uri.getScheme().equalsIgnoreCase("http"))
        {
            conn = (HttpURLConnection) downloadURL.openConnection();
        }
        else
        {
            conn = (HttpsURLConnection) downloadURL.openConnection();
        }

        conn.setRequestProperty("Connection", "Keep-Alive");
        // A connect or read stall of 30 seconds surfaces in doDownload as an
        // InterruptedIOException, which ends all retries.
        conn.setConnectTimeout(30 * 1000);
        conn.setReadTimeout(30 * 1000);
        conn.setUseCaches(false);
        conn.setDoInput(true);
        conn.setRequestMethod("GET");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        } else {
            System.setProperty("http.keepAlive", "true");
        }
        conn.setDoOutput(false);

        return conn;
    }


    /**
     * Same as openConnection, but adds a Range header so the server can continue from byte start;
     * for example, with 1000 bytes already in the temp file the header reads bytes=1000-.
     */
    private HttpURLConnection openResumeConnection(String urlDownload, String requestId,long start) throws IOException {
        String query = new URL(urlDownload).getQuery();
        URL downloadURL = null;
        if ((query != null) && (query.length() > 0))
        {
            downloadURL = new URL(urlDownload + "&requestID=" + requestId);
        }
        else {
            downloadURL = new URL(urlDownload + "?requestID=" + requestId);
        }
        SdkLog.debug("Dorrarex_Download", "download :" + urlDownload);
        URI uri = null;
        try {
            uri = downloadURL.toURI();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        if (uri == null) {
            return null;
        }
        final HttpURLConnection conn;
        if (uri.getScheme().equalsIgnoreCase("http"))
        {
            conn = (HttpURLConnection) downloadURL.openConnection();
        }
        else
        {
            conn = (HttpsURLConnection) downloadURL.openConnection();
        }

        conn.setRequestProperty("Connection", "Keep-Alive");
        // Ask only for the bytes not yet stored in the temp file
        conn.setRequestProperty("Range", "bytes=" + String.valueOf(start) + "-");
        conn.setConnectTimeout(30 * 1000);
        conn.setReadTimeout(30 * 1000);
        conn.setUseCaches(false);
        conn.setDoInput(true);
        conn.setRequestMethod("GET");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        } else {
            System.setProperty("http.keepAlive", "true");
        }
        conn.setDoOutput(false);

        return conn;
    }

    private void notifyStarted() {
        callback.notifyStart();
    }

    /**
     * Downloads into a .temp file beside the target; any path that does not set downloaded ends in
     * handleFailure.
     */
    private void doDownload(DownloadRequest downloadRequest, File file) {
        InputStream inputStream = null;
        BufferedInputStream downloadStream = null;
        BufferedOutputStream fileStream = null;
        RandomAccessFile randomFile = null;
        // Set only once the file has been fully downloaded; otherwise a failure is reported
        boolean downloaded = false;
        HttpURLConnection ucon = null;
        try {
            Thread.currentThread().setName("request.download()");
            notifyStarted();
            int totalWriteLength = 0;
            // Counts the bytes already in the temp file; only a 206 reply keeps it above zero and
            // selects the append path.
            long cacheLength = 0;

            String tempPath = downloadRequest.getFile().getAbsolutePath() + ".temp";
            File tempFile = new File(tempPath);
            // Any existing temp file, even an empty one, leads to a ranged request; with zero
            // bytes the header is bytes=0- and the body goes through the plain stream path below.
            if (tempFile.exists()) {
                cacheLength = tempFile.length();
                ucon = openResumeConnection(downloadRequest.getUrl(),downloadRequest.getRequestId(), cacheLength);
            } else {
                if (!tempFile.getParentFile().exists()) {
                    tempFile.getParentFile().mkdirs();
                }
                try {
                    // A failure here is only logged; FileOutputStream later creates the file
                    // itself or throws.
                    tempFile.createNewFile();
                } catch (Exception e) {
                    SdkLog.error("Dorrarex", ErrorCode.FILE_ERROR_CREATE.toString(), tempFile);
                }
                ucon = openConnection(downloadRequest.getUrl(),downloadRequest.getRequestId());
            }
            // Returning here still runs the finally block, so handleFailure lowers retryCount
            // again on top of this decrement.
            if (ucon == null) {
                SdkLog.warn("Dorrarex_Download", " conn create fail ");
                retryCount--;
                return;
            }
            int httpStatusCode = ucon.getResponseCode();
            // Codes from 200 to 399 are read as a body. Any other code reads the error stream only
            // to log and report it, and because downloaded stays false, the finally block counts
            // it as a failure.
            if (httpStatusCode < 200 || httpStatusCode >= 400) {
                inputStream = ucon.getErrorStream();
                downloadStream = new BufferedInputStream(inputStream);
                ByteArrayOutputStream errorBaos = new ByteArrayOutputStream(256);
                int read = -1;

                while ((read = downloadStream.read()) != -1) {
                    // After an interrupt the remaining bytes are still drained but dropped, and
                    // retryCount goes to zero so this failure is final.
                    if (!Thread.currentThread().isInterrupted()) {
                        errorBaos.write(read);
                    } else {
                        retryCount = 0;
                    }
                }
                SdkLog.error("Dorrarex", ErrorCode.DOWNLOAD_ERROR_REQUEST_FAILED.toString(), downloadRequest.getUrl(), httpStatusCode, errorBaos.toString("UTF-8"));
                errorBaos.close();

                Map<String, Object> map = new HashMap<String, Object>();
                map.put("downloadurl", downloadRequest.getUrl());
                map.put("error", "request [" + downloadRequest.getUrl() + "] failed statusCode:" +
                        httpStatusCode + "response:" + errorBaos.toString("UTF-8"));
                EventReporter.report("Dorrarex", map, 14);
            } else {
                inputStream = ucon.getInputStream();
                byte[] buffer = new byte[8192];
                int bytesCopied = 0;
                // A server that ignores the range answers 200 with the whole body, so the temp
                // file is rewritten from scratch.
                if (httpStatusCode != 206) {
                    cacheLength = 0;
                }
                if (cacheLength > 0) {
                    // Append to the partial file left by an earlier attempt
                    randomFile = new RandomAccessFile(tempPath, "rws");
                    // Seeking to cacheLength puts the new bytes directly after the stored ones.
                    randomFile.seek(cacheLength);
                    while ((bytesCopied = inputStream.read(buffer, 0, 8192)) != -1) {
                        if (!Thread.currentThread().isInterrupted()) {
                            totalWriteLength += bytesCopied;
                            randomFile.write(buffer, 0, bytesCopied);
                        } else {
                            retryCount = 0;
                        }
                    }
                    randomFile.close();
                } else {

                    downloadStream = new BufferedInputStream(inputStream);
                    // FileOutputStream truncates the file, so a 200 reply to a ranged request
                    // replaces the old partial data.
                    fileStream = new BufferedOutputStream(new FileOutputStream(tempFile));
                    while ((bytesCopied = downloadStream.read(buffer)) != -1) {
                        if (!Thread.currentThread().isInterrupted()) {
                            totalWriteLength += bytesCopied;
                            fileStream.write(buffer, 0, bytesCopied);
                        } else {
                            retryCount = 0;
                        }
                    }
                    fileStream.flush();
                    fileStream.close();
                    fileStream = null;
                }
                // totalWriteLength counts only the bytes written in this attempt, so a resumed 206
                // is compared with the length of the remaining part. Example: 1000 bytes stored,
                // Content-Length 500, 500 written, and the check passes. The checksum then covers
                // the whole temp file.
                if (totalWriteLength == ucon.getContentLength()
                        && !matchesChecksum(tempFile, downloadRequest.getChecksum())) {
                    SdkLog.warn("Dorrarex_Download", "checksum mismatch for [" + downloadRequest.getUrl() + "] at path: [" + tempFile + "]");
                    // Deleting the temp file makes the next attempt start from scratch instead of
                    // resuming from bad data.
                    tempFile.delete();
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("downloadurl", downloadRequest.getUrl());
                    map.put("error", "checksum of downloaded file does not match " + downloadRequest.getChecksum());
                    EventReporter.report("Dorrarex", map, 14);
                } else if (totalWriteLength == ucon.getContentLength()) {
                    SdkLog.info("Dorrarex", "downloaded success [" + downloadRequest.getUrl() + "] to path: [" + tempFile + "]");
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("downloadurl", downloadRequest.getUrl().toString());
                    map.put("contentlength", ucon.getContentLength());
                    EventReporter.report("Dorrarex", map, 13);
                    // Moves the completed temp file onto the target path before success is
                    // reported.
                    tempFile.renameTo(file);
                    downloaded = true;
                    handleSuccess();
                } else {
                    // A short or overlong body keeps the temp file, so the next attempt resumes
                    // from its current length.
                    SdkLog.error("Dorrarex", ErrorCode.DOWNLOAD_ERROR_FAIL_BY_LENGTH_NOT_EQUAL.toString(), downloadRequest.getUrl(), tempFile, totalWriteLength, ucon.getContentLength());
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("downloadurl", downloadRequest.getUrl());
                    map.put("error", "totalWriteLength="+totalWriteLength+"is not equals to CntentLength" +ucon.getContentLength());
                    EventReporter.report("Dorrarex", map, 14);
                }
            }
            SdkLog.info("Dorrarex", "task %s success." + downloadRequest.getUrl());
        } catch (InterruptedIOException e) {
            // InterruptedIOException also covers socket timeouts, so a timeout ends retries at
            // once rather than using up one attempt.
            retryCount = 0;
            SdkLog.error("Dorrarex", ErrorCode.API_ERROR_WHILE_SUBMIT_EXCEPTION.toString(), e.getMessage());
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("downloadurl", downloadRequest.getUrl());
            map.put("error", "Got exception while trying to submit event data: " + e.getMessage());
            EventReporter.report("Dorrarex", map, 14);
        } catch (Exception e) {
            // Any other exception leaves retryCount for handleFailure to lower, so another attempt
            // may follow.
            SdkLog.error("Dorrarex", ErrorCode.API_ERROR_WHILE_SUBMIT_EXCEPTION.toString(), e.getMessage());
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("downloadurl", downloadRequest.getUrl());
            map.put("error", "Got exception while trying to submit event data: " + e.getMessage());
            EventReporter.report("Dorrarex", map, 14);
        } finally {
            if (downloadStream != null) {
                try {
                    downloadStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (randomFile != null) {
                try {
                    randomFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (ucon != null) {
                ucon.disconnect();
            }
            // Every path that did not reach the success branch ends here, including the early
            // return and both exceptions.
            if (!downloaded) {
                handleFailure();
            }
        }
    }

    /**
     * An absent or empty expected checksum accepts any file; otherwise the value computed by
     * FileChecksum must equal it exactly, case included.
     */
    private static boolean matchesChecksum(File file, String checksum) {
        if (checksum == null || checksum.length() == 0) {
            return true;
        }
        return checksum.equals(FileChecksum.compute(file));
    }

    /**
     * Example: with three attempts left, a failure leaves two and stays silent; the listener is
     * told only when the count reaches zero or below. An interrupted thread goes straight to zero.
     */
    private void handleFailure() {
        if (!Thread.currentThread().isInterrupted()) {
            retryCount--;
        } else {
            retryCount = 0;
        }
        SdkLog.info("Dorrarex_Download", "downloadFileFaile, reTryCount:%d downloadFileItem_:%s", retryCount, request.getUrl());
        if (retryCount <= 0) {
            callback.notifyFailure();
        }
    }

    private void handleSuccess() {
        // Zeroing the count makes canRetry return false, so a finished task is not queued again.
        retryCount = 0;
        callback.notifySuccess();
    }

    /**
     * Each subclass constructor calls this with the retry count from SdkConfig.
     */
    protected void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    /**
     * Runs the whole download on the calling thread and returns the target path, whether or not
     * the download succeeded.
     */
    @Override
    public Object call() {
        return executeDownload();
    }

    public void cancel() {
        SdkLog.info("Dorrarex_Download", "cancel download %s", request.getUrl());
        // Zeroing first means handleFailure always ends at zero or below and notifies failure,
        // however many attempts were left.
        retryCount = 0;
        handleFailure();
    }

    public String executeDownload() {
        File file = request.getFile();
        // The nested conditions reduce to this: download when the target is missing or overwrite
        // is set, and delete first only when an existing file is being overwritten.
        if (!file.exists() || overwrite) {
            if (overwrite || !file.exists()) {
                if ((overwrite) && (file.exists())) {
                    file.delete();
                }
                doDownload(request, file);
            }
        } else {
            // Reuse an existing file only if its checksum still matches
            SdkLog.info("Dorrarex", "request [%s] did downloaded:");
            // Unlike matchesChecksum, a null expected checksum never matches here, so an existing
            // file without one is deleted and fetched again.
            String checkSum = FileChecksum.compute(file);
            if (checkSum.equals(request.getChecksum())) {
                handleSuccess();
            } else {
                file.delete();
                doDownload(request, file);
            }
        }
        // The path is returned on every outcome; success or failure is signalled only through the
        // listener.
        return request.getFile().getAbsolutePath();
    }

}

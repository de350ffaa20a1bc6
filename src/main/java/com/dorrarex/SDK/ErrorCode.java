package com.dorrarex.SDK;

/** SDK errors; toString() is the message format for the arguments logged with the code. */
public enum ErrorCode {
    /** Args: the file. */
    FILE_ERROR_CREATE("can not create file [%s]"),
    /** Args: url, HTTP status, response body. */
    DOWNLOAD_ERROR_REQUEST_FAILED("request [%s] failed, statusCode: %d, response: %s"),
    /** Args: url, file, bytes written, content length. */
    DOWNLOAD_ERROR_FAIL_BY_LENGTH_NOT_EQUAL("download [%s] to [%s] failed: wrote %d bytes, content length %d"),
    /** Args: exception message. */
    API_ERROR_WHILE_SUBMIT_EXCEPTION("Got exception while trying to submit event data: %s");

    /**
     * A java.util.Formatter pattern: args must come in the order and types noted on each constant,
     * and %d needs an integer.
     */
    private final String format;

    ErrorCode(String format) {
        this.format = format;
    }

    /**
     * Returns the raw pattern with its placeholders unfilled.
     */
    @Override
    public String toString() {
        return format;
    }
}

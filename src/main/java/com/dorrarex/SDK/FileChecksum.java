package com.dorrarex.SDK;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** File checksums as the ad server gives them. */
public final class FileChecksum {
    private FileChecksum() {
    }

    /** Lowercase hex MD5 of the file; "" when it cannot be read. */
    public static String compute(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // Reads in 8 KB chunks, so large video files need not fit in memory.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                md5.update(buffer, 0, read);
            }
            // BigInteger drops leading zero bytes, and %032x pads them back: a digest starting
            // 0x0a still prints as "0a…", always 32 digits.
            return String.format("%032x", new BigInteger(1, md5.digest()));
        } catch (IOException | NoSuchAlgorithmException e) {
            // A caller comparing this with a server checksum then sees a mismatch, not an
            // exception.
            return "";
        }
    }
}

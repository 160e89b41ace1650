package com.baidu.crabsdk.common;

import java.security.MessageDigest;

/**
 * Digest of a string: the lowercase hex MD5 of its UTF-8 bytes, or null when MD5 is unavailable.
 */
public final class Digest {

    public static String digest(String src) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(src.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // %02x keeps leading zeros, so the 16 hash bytes always give 32 characters; a
                // negative byte prints unsigned, e.g. -1 as ff.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // A null src also lands here, so it yields null as well.
            e.printStackTrace();
            return null;
        }
    }
}

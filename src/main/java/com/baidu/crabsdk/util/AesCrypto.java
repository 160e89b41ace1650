package com.baidu.crabsdk.util;

import android.annotation.SuppressLint;
import android.util.Base64;

import com.baidu.crabsdk.common.Digest;

import java.security.Key;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption helpers. Input is zero-filled to a whole AES block before CBC encryption,
 * so ciphertext length is always a multiple of 16 bytes.
 */
@SuppressLint("NewApi")
public final class AesCrypto {
	/**
	 * The key uses the string's default-charset bytes, so its length must come out at 16, 24 or 32
	 * bytes. Any exception is printed, then rethrown.
	 */
	private static Key toKey(String key) {
		try {
			return new SecretKeySpec(key.getBytes(), "AES");
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Uses the built key and the fixed IV from getIv. Output is Base64 with default flags. decrypt
	 * reverses this.
	 */
	public static String encrypt(String src) {
		byte[] encryptData = null;
		try {
			Key key = toKey(buildKey());
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			int blockSize = cipher.getBlockSize();
			byte[] srcBytes = src.getBytes();
			int plaintextLength = srcBytes.length;
			// Pads with zero bytes up to the next block: 20 bytes become 32, 16 stay 16, and empty
			// input encrypts to nothing.
			if (plaintextLength % blockSize != 0) {
				plaintextLength = plaintextLength + (blockSize - (plaintextLength % blockSize));
			}
			byte[] plaintext = new byte[plaintextLength];
			System.arraycopy(srcBytes, 0, plaintext, 0, srcBytes.length);
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(getIv().getBytes()));
			encryptData = cipher.doFinal(plaintext);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new String(Base64.encodeToString(encryptData, 0));
	}

	private static String buildKey() {
		StringBuffer sb = new StringBuffer();
		Random random = new Random();
		sb.append(hexEncode("W", false));
		sb.append(hexEncode("9", true));
		// nextInt(1) always returns 0, so this always appends the digit 1 and the key is the same
		// on every call.
		sb.append(random.nextInt(1) + 1);
		sb.append(hexEncode("Y", true));
		sb.append("abe");
		sb.append(hexEncode("y", true));
		sb.append("1a88");
		return sb.toString();
	}

	/**
	 * Writes each char code in lowercase hex with no zero padding, so "ab" gives "6162". With
	 * reverse set, the whole hex string is reversed ("2616").
	 */
	private static String hexEncode(String content, boolean reverse) {
		char[] low = content.toCharArray();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < low.length; ++i) {
			int a;
			a = low[i];
			sb.append(Integer.toHexString(a));
		}

		if (reverse)
			return sb.reverse().toString();
		else
			return sb.toString();
	}

	/**
	 * The key string needs at least 16 chars. The first 16 become the AES key and the last 16 the
	 * IV, which are disjoint for a 32-char key. Returns null on any failure.
	 */
	public static byte[] encryptBytes(byte[] data, String key) {
		byte[] encryptData = null;
		try {
			String k = key.substring(0, 16);
			String iv = key.substring(key.length() - 16, key.length());

			Key secretKey = toKey(k);
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			int blockSize = cipher.getBlockSize();

			int plaintextLength = data.length;
			if (plaintextLength % blockSize != 0) {
				plaintextLength = plaintextLength + (blockSize - (plaintextLength % blockSize));
			}
			byte[] plaintext = new byte[plaintextLength];
			System.arraycopy(data, 0, plaintext, 0, data.length);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv.getBytes()));

			encryptData = cipher.doFinal(plaintext);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return encryptData;
	}

	private static byte[] encryptRaw(String src, String key) {
		byte[] encryptData = null;
		try {
			String k = key.substring(0, 16);
			String iv = key.substring(key.length() - 16, key.length());
			Key secretKey = toKey(k);
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			int blockSize = cipher.getBlockSize();

			byte[] dataBytes = src.getBytes();
			int plaintextLength = dataBytes.length;
			if (plaintextLength % blockSize != 0) {
				plaintextLength = plaintextLength + (blockSize - (plaintextLength % blockSize));
			}

			byte[] plaintext = new byte[plaintextLength];
			System.arraycopy(dataBytes, 0, plaintext, 0, dataBytes.length);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv.getBytes()));

			encryptData = cipher.doFinal(plaintext);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return encryptData;
	}

	/**
	 * Base64 (default flags) of encryptRaw, also handed to Reporter before it is returned.
	 */
	public static String encryptWithKey(String src, String key) {
		byte[] encryptData = encryptRaw(src, key);
		String dst = Base64.encodeToString(encryptData, 0);
		Reporter.report(dst);
		return dst;
	}

	/**
	 * Appends "12345678" to itself, giving the 16-char IV "1234567812345678", one AES block.
	 */
	private static String getIv() {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < 9; i++) {
			sb.append(String.valueOf(i));
		}
		sb.append(sb);
		return sb.toString();
	}

	public static String hash(String src, String leftHash) {
		String finalStr = src + leftHash;
		return Digest.digest(finalStr);
	}

	/**
	 * Returns null if decoding or decryption fails.
	 */
	public static String decrypt(String dst) {
		byte[] data_bytes;
		try {
			Key key = toKey(buildKey());
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(getIv().getBytes()));
			data_bytes = Base64.decode(dst, 0);
			data_bytes = cipher.doFinal(data_bytes);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		// trim() strips the zero padding added by encrypt, and also any leading or trailing
		// whitespace of the original text.
		return new String(data_bytes).trim();
	}
}

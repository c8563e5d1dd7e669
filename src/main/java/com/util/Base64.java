/*
 * Wraps java.util.Base64; decode throws IllegalArgumentException on text that isn't valid Base64.
 */
package com.util;

/**
 * Base64 text of binary data (standard alphabet, padded).
 */
public class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String text) {
		return java.util.Base64.getDecoder().decode(text);
	}
}

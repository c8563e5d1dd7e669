/*
 * Each Encrypt draws a fresh IV, so the same text gives a different result every time, and Decrypt
 * splits the IV back off. Both sides must build the encrypter from the same two strings in the
 * same order.
 */
package com.util.crypto;

import com.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption keyed by two strings: AES of "expiry|text" with a random IV, as Base64.
 * Decrypt gives null for a text it can't read, or, when asked to check the time, for one past its expiry.
 */
public class TimeEncrypter {

	/** Seconds an Encrypt(s) text stays valid when the encrypter is timed. */
	public static final int DEFAULT_VALIDITY = 3600;

	private final SecretKeySpec mKey;
	private final boolean mTimed;

	public TimeEncrypter(String key1, String key2, boolean timed) {
		try {
			// key1 and key2 are joined with a newline and hashed, so swapping them gives a
			// different key.
			byte[] hash = MessageDigest.getInstance("SHA-256").digest((key1 + "\n" + key2).getBytes(StandardCharsets.UTF_8));
			// The first 16 bytes of the hash make an AES-128 key.
			mKey = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		mTimed = timed;
	}

	public String Encrypt(String text) {
		return Encrypt(text, mTimed ? DEFAULT_VALIDITY : Integer.MAX_VALUE);
	}

	/** validity: seconds from now; Integer.MAX_VALUE never expires. */
	public String Encrypt(String text, int validity) {
		// E.g. validity 3600 at time T ms gives T + 3,600,000. The long multiply keeps large
		// validities from overflowing int.
		long expiry = validity == Integer.MAX_VALUE ? Long.MAX_VALUE : System.currentTimeMillis() + validity * 1000L;
		try {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
			byte[] enc = c.doFinal((expiry + "|" + text).getBytes(StandardCharsets.UTF_8));
			// Layout: 16 IV bytes followed by the ciphertext.
			byte[] all = Arrays.copyOf(iv, iv.length + enc.length);
			System.arraycopy(enc, 0, all, iv.length, enc.length);
			return Base64.encode(all);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public String Decrypt(String text, boolean checkTime) {
		try {
			byte[] all = Base64.decode(text);
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The first 16 bytes are the IV, as Encrypt lays them out.
			c.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(all, 0, 16));
			String plain = new String(c.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
			// The expiry holds no '|', so the first one ends it and the text itself may contain
			// '|'.
			int bar = plain.indexOf('|');
			// Texts made with Integer.MAX_VALUE carry Long.MAX_VALUE and never fail this check.
			if (checkTime && Long.parseLong(plain.substring(0, bar)) < System.currentTimeMillis()) {
				return null;
			}
			// Without checkTime, a text lacking '|' comes back whole, since indexOf gives -1.
			return plain.substring(bar + 1);
		} catch (Exception e) {
			// Bad Base64, a wrong key, bad padding or an unparseable expiry all give null.
			return null;
		}
	}
}

package com.talrinor.rediscluster.util;

import com.talrinor.rediscluster.client.encrypt.AESEncryptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptUtil {
	private static final Logger log = LoggerFactory.getLogger(EncryptUtil.class);
	/**
	 * encryption
	 *
	 * @param secret secret
	 * @return the encrypted secret, or an empty string if encryption fails
	 */
	public static String encrypt(String secret) {
		try {
			// A new encryptor per call, so no instance is shared between threads.
			AESEncryptor aes = new AESEncryptor();
			return aes.encode(secret);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Decryption
	 *
	 * @param secret secret
	 * @return the decrypted secret, or the input unchanged if it cannot be decrypted
	 */
	public static String decrypt(String secret) {
		// Any failure is treated as plain text and the input is returned unchanged, so both
		// encrypted and plain secrets are accepted.
		try {
			AESEncryptor aes = new AESEncryptor();
			String decode = aes.decode(secret);
			log.info("Decryption success");

			return decode;
		} catch (Exception e) {
			log.info("No decryption is required");
			return secret;
		}

	}
}

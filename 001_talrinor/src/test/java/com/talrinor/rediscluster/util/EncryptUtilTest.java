package com.talrinor.rediscluster.util;

import static org.testng.Assert.assertEquals;

import java.util.Arrays;

import org.testng.annotations.Test;

public class EncryptUtilTest {

	@Test
	public void plainPasswordsPassDecryptUnchanged() {
		// Even Base64-looking ones of block length are not taken for ciphertext.
		for (String plain : Arrays.asList("r2mpass", "", "0123456789abcdef0123456789abcdef")) {
			assertEquals(EncryptUtil.decrypt(plain), plain);
		}
	}
}

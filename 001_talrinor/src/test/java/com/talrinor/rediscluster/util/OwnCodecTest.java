package com.talrinor.rediscluster.util;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNotEquals;

import com.talrinor.rediscluster.serializer.DefaultJimDbObjectSerializer;

import java.util.ArrayList;
import java.util.Arrays;

import org.testng.annotations.Test;

public class OwnCodecTest {

	@Test
	public void passwordsDecryptWhetherEncryptedOrPlain() {
		String encrypted = EncryptUtil.encrypt("r2mpass");
		assertNotEquals(encrypted, "r2mpass");
		assertEquals(EncryptUtil.decrypt(encrypted), "r2mpass");
		// Plain passwords, even Base64-looking ones of block length, come back unchanged.
		for (String plain : Arrays.asList("r2mpass", "", "0123456789abcdef0123456789abcdef")) {
			assertEquals(EncryptUtil.decrypt(plain), plain);
		}
	}

	@Test
	public void objectSerializerRoundTripsBelowAndAboveThreshold() {
		DefaultJimDbObjectSerializer serializer = new DefaultJimDbObjectSerializer(200);
		ArrayList<Object> small = new ArrayList<Object>(Arrays.<Object>asList("a", 1));
		char[] chars = new char[5000];
		Arrays.fill(chars, 'x');
		String big = new String(chars);
		byte[] smallBytes = serializer.serialize(small);
		byte[] bigBytes = serializer.serialize(big);
		assertEquals(serializer.deserialize(smallBytes), small);
		assertEquals(serializer.deserialize(bigBytes), big);
		// the large value is stored compressed
		assertEquals(bigBytes[0], 1);
		assertEquals(smallBytes[0], 0);
	}
}

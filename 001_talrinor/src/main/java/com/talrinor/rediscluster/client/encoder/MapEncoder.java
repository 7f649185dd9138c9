/*
 * Flattens a map into one array of byte parts, entry by entry in the map's iteration order, for
 * commands that take keys and values in sequence. Each key and value is encoded with its
 * configured encoder, falling back to SafeEncoder when that encoder is null. An encoder that is a
 * MultiValueEncoder contributes all its parts instead of one. An empty map yields an empty array.
 */
package com.talrinor.rediscluster.client.encoder;

import com.talrinor.r2m.client.util.SafeEncoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * MapEncoder
 */
public class MapEncoder<K, V> implements MultiValueEncoder<Map<K, V>> {

	private ValueEncoder<K> keyEncoder;
	private ValueEncoder<V> valueEncoder;
	private boolean valueFirst;
	
	public MapEncoder(final ValueEncoder<K> keyEncoder, final ValueEncoder<V> valueEncoder, boolean valueFirst) {
		this.keyEncoder = keyEncoder;
		this.valueEncoder = valueEncoder;
		this.valueFirst = valueFirst;
	}

	public MapEncoder(final ValueEncoder<K> keyEncoder, final ValueEncoder<V> valueEncoder) {
		this.keyEncoder = keyEncoder;
		this.valueEncoder = valueEncoder;
	}

	public MapEncoder() {
	}

	@Override
	public byte[] encode(Map<K, V> value) {
		throw new UnsupportedOperationException("Not supported.");
	}

	@Override
	public byte[][] encodeMulti(Map<K, V> map) {
		// each entry may expand to several parts, so the result size is only known afterwards
		List<byte[]> encoded = new ArrayList<byte[]>();
		for (Map.Entry<K, V> entry: map.entrySet()) {
			byte[] encodedKey = null;
			List<byte[]> multiEncodedKey = null;
			K key = entry.getKey();
			// A null keyEncoder fails this instanceof test, so it reaches the SafeEncoder fallback
			// below; the same holds for a null valueEncoder.
			if (keyEncoder instanceof MultiValueEncoder) {
				multiEncodedKey = doEncodeMulti(keyEncoder, key);
			} else {
				encodedKey = keyEncoder != null ? keyEncoder.encode(key) : SafeEncoder.encode(key);
			}

			byte[] encodedValue = null;
			List<byte[]> multiEncodedValue = null;
			V value = entry.getValue();
			if (valueEncoder instanceof MultiValueEncoder) {
				multiEncodedValue = doEncodeMulti(valueEncoder, value);
			} else {
				encodedValue = valueEncoder != null ? valueEncoder.encode(value) : SafeEncoder.encode(value);
			}

			// With valueFirst true and a GeoCoordinateEncoder for values, entry "a" at longitude
			// 1, latitude 2 becomes [1, 2, "a"]. The two-argument constructor leaves valueFirst
			// false, giving [key, value].
			if (valueFirst) {
				collect(multiEncodedValue, encodedValue, encoded);
				collect(multiEncodedKey, encodedKey, encoded);
			} else {
				collect(multiEncodedKey, encodedKey, encoded);
				collect(multiEncodedValue, encodedValue, encoded);
			}
		}
		return encoded.toArray(new byte[encoded.size()][]);
	}

	private <T> List<byte[]> doEncodeMulti(ValueEncoder<T> encoder, T keyOrValue) {
		return new ArrayList<byte[]>(Arrays.asList(encoder.encodeMulti(keyOrValue)));
	}

	private void collect(List<byte[]> encodedList, byte[] encodedSingle, List<byte[]> result) {
		if (encodedList != null) {
			for (byte[] b: encodedList) {
				result.add(b);
			}
		} else {
			result.add(encodedSingle);
		}
	}
}

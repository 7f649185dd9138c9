/*
 * Turns objects into bytes for storage and back: Java serialization with one leading flag byte
 * that says whether the rest is gzipped. serialize picks the form by comparing the serialized size
 * with compressionThreshold. deserialize reads the flag to choose its stream, and both methods
 * rethrow any failure as SerializationException.
 */
package com.talrinor.rediscluster.serializer;

import com.talrinor.rediscluster.exeption.SerializationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Object serializer: Java serialization behind one flag byte, 0 for the plain form and 1 when the
 * serialized form was longer than compressionThreshold bytes and is stored gzipped. Values must be
 * Serializable.
 */
public class RedisValueSerializer<T> implements Serializer<T> {

	private static final int DEFAULT_COMPRESSION_THRESHOLD = 1024;

	private static final byte PLAIN = 0;
	private static final byte COMPRESSED = 1;

	private final int compressionThreshold;

	public RedisValueSerializer() {
		this(DEFAULT_COMPRESSION_THRESHOLD);
	}

	public RedisValueSerializer(int compressionThreshold) {
		this.compressionThreshold = compressionThreshold;
	}

	@Override
	public byte[] serialize(T value) throws SerializationException {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(raw);
			oos.writeObject(value);
			oos.close();

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Strictly greater: with the default 1024, a 1024-byte form stays plain and a
			// 1025-byte one is compressed.
			if (raw.size() > compressionThreshold) {
				out.write(COMPRESSED);
				GZIPOutputStream gzip = new GZIPOutputStream(out);
				raw.writeTo(gzip);
				// Closing the gzip stream writes its trailer into out; without that the stored
				// bytes could not be decompressed.
				gzip.close();
			} else {
				out.write(PLAIN);
				raw.writeTo(out);
			}
			return out.toByteArray();
		} catch (Exception e) {
			throw new SerializationException("Cannot serialize", e);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public T deserialize(byte[] bytes) throws SerializationException {
		try {
			// Reads from offset 1, past the flag byte; a null or empty array throws here or at
			// bytes[0] and is rethrown as SerializationException.
			InputStream in = new ByteArrayInputStream(bytes, 1, bytes.length - 1);
			if (bytes[0] == COMPRESSED) {
				in = new GZIPInputStream(in);
			}
			ObjectInputStream ois = new ObjectInputStream(in);
			try {
				return (T) ois.readObject();
			} finally {
				ois.close();
			}
		} catch (Exception e) {
			throw new SerializationException("Cannot deserialize", e);
		}
	}
}

/*
 * Applies the wrapped value serializer element by element. It turns a collection of values into a
 * list of byte arrays, and back again, keeping iteration order.
 */
package com.talrinor.rediscluster.serializer;

import com.talrinor.rediscluster.exeption.SerializationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Quick list serializer
 *
 */
public class QuickListSerializer<T> extends QuickSerializer<T> {

	public QuickListSerializer(Serializer<T> valueSerializer) {
		super(valueSerializer);
	}

	public List<byte[]> serializeList(Collection<? extends T> collection) throws SerializationException{
		List<byte[]> res = new ArrayList<byte[]>(); 
		// A null collection yields an empty, mutable list rather than null.
		if(collection == null)
			return res;
		
		for(T t : collection){
			// Elements go straight to valueSerializer, so a null element reaches it instead of
			// being short-circuited by QuickSerializer.serialize.
			res.add(this.valueSerializer.serialize(t));
		}
		return res;
	}
	
	public Collection<T> deserializeList(Collection<byte[]> byteList) throws SerializationException{
		List<T> res = new ArrayList<T>();
		if(byteList == null)
			return res;
		
		for(byte[] b : byteList){
			res.add(this.valueSerializer.deserialize(b));
		}
		return res;
	}
	
}

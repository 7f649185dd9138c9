/*
 * Names the two sharding schemes by integer code; getShardType looks the code up in a static map
 * and falls back to PARTION_HASH for any unknown code.
 */
package com.talrinor.rediscluster.client.shard;

import java.util.HashMap;
import java.util.Map;

public enum ShardType{
	CONSISTENT_HASH(1),//redis原始一致性Hash 
	PARTION_HASH(2),//分区hash CRC,按区域分 
	;
	private int text;
	private static Map<Integer,ShardType> routeMap = new HashMap<Integer,ShardType>();
	static{
		routeMap.put(CONSISTENT_HASH.getText(), CONSISTENT_HASH);
		routeMap.put(PARTION_HASH.getText(), PARTION_HASH);
	}
	
	ShardType(int text){
		this.text=text;
	}
	
	public int getText() {
		return text;
	}

	/**
	 * Returns the code as a decimal string, e.g. "1" for CONSISTENT_HASH, not the constant name.
	 */
	public String toString(){
		return this.text+"";
	}
	
	public static ShardType getShardType(int i){
		if(routeMap.containsKey(i)){
			return routeMap.get(i);
		}
		return PARTION_HASH;
	}
}

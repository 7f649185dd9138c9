/*
 * Read/write routing policies, each with an integer code, looked up either by that code or by the
 * constant's exact name.
 */
package com.talrinor.rediscluster.util;

public enum RWPolicy {
	MASTER_READ(0),
	SLAVE_READ(1),
	MIXED_READ(2),
	SLAVE_ONLY(3),
	DC_SLAVE_ONLY(4),
	DC_SLAVE_FIRST(5); 
	
	private int policy;
	private RWPolicy(int policy){
		this.policy = policy;
	}
	
	public static RWPolicy valueOf(int value){
		// Any unlisted code, including 0 and negatives, maps to MASTER_READ; e.g. 7 returns
		// MASTER_READ.
		switch(value){
		case 1:
			return SLAVE_READ;
		case 2:
			return MIXED_READ;			
		case 3:
			return SLAVE_ONLY;
		case 4:
			return DC_SLAVE_ONLY;
		case 5:
			return DC_SLAVE_FIRST;
		default:
			return MASTER_READ;
		}
	}
	
	public static RWPolicy valueOfString(String value){
		// Matching is case-sensitive and unknown names fall back to MASTER_READ, while a null
		// string throws NullPointerException from the switch.
		switch(value){
		case "MASTER_READ":
			return MASTER_READ;
		case "SLAVE_READ":
			return SLAVE_READ;			
		case "MIXED_READ":
			return MIXED_READ;
		case "SLAVE_ONLY":
			return SLAVE_ONLY;
		case "DC_SLAVE_ONLY":
			return DC_SLAVE_ONLY;
		case "DC_SLAVE_FIRST":
			return DC_SLAVE_FIRST;
		default:
			return MASTER_READ;
		}
	}
	
	public int value(){
		return policy;
	}
}

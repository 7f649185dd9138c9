package com.talrinor.rediscluster.common.util;

import com.talrinor.rediscluster.common.migrate.MigrateType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DigitalUtil {
	
	/**
	 * Base-32 digits; caculateArrayToHex uses only the first 16 as hex digits.
	 */
	private static char[] maps = new char[]{
			'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
			'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u','v'};

	
	/**
	 * 1024 will divided to 2 digit;
	 * @param value
	 * @return
	 */
	public static String formatDigto32Str(int value){
		// Valid for 0 to 1023 only: 100 gives "34" and 1023 gives "vv". Larger or negative values
		// index outside maps.
		return maps[value/maps.length] + "" + maps[value%maps.length];
	}
	
	/**
	 * format the value to a one-char base-32 string (low digit only).
	 * 
	 * @param value
	 * @return
	 */
	public static String formatDigto32Str2(int value){
		// For example, 33 gives "1"; negative values throw.
		return maps[value%maps.length] + "";
	}
	
	
	/**
	 * the reverse of formatDigto32Str: base-32 digits to the value, "34" gives 100.
	 * @param num
	 * @return
	 */
	public static int formatStrto32Dig(String num){
		return Integer.parseInt(num, maps.length);
	}
	
	/**
	 *  calculate the ff to set. all which are set to List, the true bits value?
	 *  if ff's number is bit, should consider the length, it should be all considered.
	 *  at least 1024?
	 * @param ff
	 * @return
	 */
	public static List<Integer> caculateHexToList(String ff){
		
		List<Integer> result = new ArrayList<Integer>(SlotUtil.slotNum);
		if (ff == null)
			return result;
		
		int length = ff.length();
		int index = 0;
		// The last character holds bits 0 to 3, so "12" yields [1, 4] in ascending order. A
		// non-hex character throws NumberFormatException.
		for(int i = length - 1; i > -1; i-- ){
			
			String word = ff.charAt(i) + "";
			int temp = Integer.parseInt(word, 16);
			for(int j = 0; j < 4; j++){
				if((temp & (1 <<j)) != 0) result.add(index);
				index++;
			}
		}
		
		return result;
	}
	
	/**
	 * get the boolean[] value from the hex string value.
	 * @param ff
	 * @return
	 */
	public static boolean[] caculateHexToArray(String ff){
		
		// At least 1024 entries even for short input; ff must not be null.
		boolean[] result = new boolean[ff.length()*4 > SlotUtil.slotNum ? ff.length()*4 : SlotUtil.slotNum];  
		Arrays.fill(result, false);
		
		int length = ff.length();
		int index = 0;
		for(int i = length - 1; i > -1; i-- ){
			
			String word = ff.charAt(i) + "";
			int temp = Integer.parseInt(word, 16);
			for(int j = 0; j < 4; j++){
				if((temp & (1 <<j)) != 0) {
					result[index] = true;
				}else{
					result[index]=false;
				}
				index++;
			}
		}
		return result;		
	}
	
	
	/**
	 * the param list is sorted. so that parse like this.
	 * @param list
	 * @return
	 */
	public static String caculateListToHex(List<Integer> list){
		
		if( list == null || list.isEmpty())
			return null;
		
		Integer[] sorts = list.toArray(new Integer[0]);
		// Takes the last element as the maximum, so the list must be sorted ascending.
		int big = sorts[sorts.length - 1]; // find the biggest one.
		// At least 1024 entries, so the result has at least 256 hex characters; [1, 4] ends in
		// "12".
		boolean[] temp = new boolean[big + 1 > SlotUtil.slotNum ? big + 1 : SlotUtil.slotNum]; // length
		Arrays.fill(temp, false);
		
		for(Integer i : list){
			temp[i] = true;
		}
		return caculateArrayToHex(temp);
	}
	
	
	/**
	 * boolean array to hex string.
	 * 
	 * @param value
	 * @return
	 */
	public static String caculateArrayToHex(boolean[] value) {

		if (value == null || value.length == 0)
			return null;

		int length = value.length / 4 + (value.length % 4 == 0 ? 0 : 1);

		StringBuilder sb = new StringBuilder(length);

		// every 4 bits make one hex char.
		for (int i = 0; i < value.length; i = i + 4) {

			int temp = 0;
			for (int j = 0; j < 4; j++) {
				// A tail shorter than 4 entries is padded with zero bits.
				if (i + j < value.length && value[i + j]) {
					temp |= (1 << j);  // set the bit
				}
			}

			sb.append(maps[temp]);
		}
		// Reversed so that entry 0 lands in the last character, the inverse of caculateHexToArray:
		// {T, F, F, F, T} gives "11".
		return sb.reverse().toString();
	}
	
	
	/**
	 * 比较几种位图结果。result.
	 * 
	 * 
	 * @param aa : 未迁移位图
	 * @param ff : 正在迁移位图
	 * @param cc : 已经迁移结束位图。
	 * @return
	 */
	public static MigrateType[] getMigrate(String aa,String ff,String cc){
		
		// Later lists override earlier ones: cc beats ff, which beats aa. Slots in none of them
		// stay MIGRATED. Every set bit must be below 1024.
		MigrateType[] results = new MigrateType[SlotUtil.slotNum];
		Arrays.fill(results, MigrateType.MIGRATED);
		List<Integer> list = caculateHexToList(aa);
		for(Integer integer: list){
			results[integer] = MigrateType.UNMIGRATE;
		}
		list = caculateHexToList(ff);
		for(Integer integer: list){
			results[integer] = MigrateType.MIGRATING;
		}
		list = caculateHexToList(cc);
		for(Integer integer: list){
			results[integer] = MigrateType.MIGRATED;
		}
		return results;
	}
}

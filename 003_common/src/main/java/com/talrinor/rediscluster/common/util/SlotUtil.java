/*
 * Maps each of slotNum (1024) slots to a data node name and works out the slot moves needed to
 * change that mapping. bits2Slots turns per-node hex bitmaps into a list indexed by slot number.
 * compareVersion lines such lists up slot by slot and reports where later versions differ from the
 * first. generateMap, balanceSlots, removeDataNodes and addDataNodes build or reshape an
 * assignment, marking moves with setFromDataNodeName and setMigraging. compareVersion,
 * removeDataNodes and addDataNodes edit the Slot objects they are given in place.
 */
package com.talrinor.rediscluster.common.util;

import com.talrinor.rediscluster.common.BitCalculate;
import com.talrinor.rediscluster.common.meta.Slot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static Slot handler utils.
 *
 */
public final class SlotUtil {

	/**
	 * the total slot numbers.
	 */
	public static final int slotNum = 1024;
	
	/**
	 * hex to bits string, and build the slots with the given version.
	 * 
	 * @param version the version set on each slot
	 * @return
	 */
	public static List<Slot> bits2Slots(Map<String, String> newVersion, int version) {
		List<Slot> slots = new ArrayList<Slot>(slotNum);
		Slot[] slotArr = new Slot[slotNum];
		// set the no data node name list.
		for (Map.Entry<String, String> entry : newVersion.entrySet()) {
			String dataNodeName = entry.getKey();
			String hex = entry.getValue();
			String bits = BitCalculate.hex2Bits(hex);
			char[] bitArray = bits.toCharArray();
			for (int i = 0; i < bitArray.length; i++) {
				if (bitArray[i] == '1') {
					// Bits are read right to left, so the last character is slot 0: for bits 0101,
					// i = 1 gives slot 2 and i = 3 gives slot 0. Every position must be below
					// slotNum or the array store throws, and a later map entry overwrites an
					// earlier one for the same slot.
					int pos = bitArray.length - i - 1;
					Slot slot = new Slot(pos, dataNodeName);
					slot.setVersion(version);
					slotArr[pos] = slot;
				}
			}
		}
		// The result always has slotNum entries; a slot that no node's bitmap sets stays null.
		for (Slot slot : slotArr) {
			slots.add(slot);
		}

		return slots;
	}

	/**
	 * compare the dataNodes in each version.
	 * 
	 * @param appVersions
	 * @return
	 */
	public static List<Slot> compareVersion(List<List<Slot>> appVersions) {
		List<Slot> migrateList = new ArrayList<Slot>();
		// Rows are slots and columns are versions. Each inner list is taken as indexed by slot
		// number, as bits2Slots returns it. A list longer than slotNum overflows the row array.
		Slot[][] slotVersions = new Slot[SlotUtil.slotNum][appVersions.size()];
		for (int i = 0; i < appVersions.size(); i++) {
			List<Slot> innerList = appVersions.get(i);
			for (int j = 0; j < innerList.size(); j++) {
				slotVersions[j][i] = innerList.get(j);
			}
		}

		for (int i = 0; i < slotVersions.length; i++) {
			migrateList.addAll(comparedSlots(slotVersions[i]));
		}
		// sort by version to migrate
		Collections.sort(migrateList, new Comparator<Slot>() {
			@Override
			public int compare(Slot o1, Slot o2) {
				return o1.getVersion() - o2.getVersion();
			}
		});
		return migrateList;
	}

	/**
	 * from top to bottom compare the slot lines, make each differ points into
	 * migrate slot.
	 * 
	 * @param columnSlots
	 * @return
	 */
	public static List<Slot> comparedSlots(Slot[] columnSlots) {
		List<Slot> varySlot = new ArrayList<Slot>();
		if (columnSlots.length < 2) {// only one node. no compare
			return varySlot;
		}
		Slot firstSlot = null;
		Set<String> composedDataNames = new HashSet<String>();
		for (Slot slot : columnSlots) {
			if (firstSlot == null) {
				firstSlot = slot;
			} else {
				// compare
				if (!firstSlot.getDataNodeName().equals(slot.getDataNodeName())) {
					// Each later version is compared with the first, not its neighbour, and a
					// differing slot is rewritten in place to move from its node to the first
					// one's. Example: column [A, B, B, C] yields the second slot (B to A) and the
					// fourth (C to A). The third is dropped because key BA was already used.
					String composedDataName = slot.getDataNodeName() + firstSlot.getDataNodeName();
					if (!composedDataNames.contains(composedDataName)) {
						composedDataNames.add(composedDataName);
						// sets the from dispatcher data node name.
						slot.setFromDataNodeName(slot.getDataNodeName());
						// base dispatcher to be the current which should be moved to.
						slot.setDataNodeName(firstSlot.getDataNodeName());
						varySlot.add(slot);
					}
				}
			}
		}
		return varySlot;
	}
	
	/**
	 * 
	 * 
	 * when this is empty cluster, init the slots map.
	 * 
	 * @param dataNodeNameSet
	 */
	public static List<Slot> generateMap(Set<String> dataNodeNameSet) {
		List<String> dataNodeNames = new ArrayList<String>();
		for(String dataNodeName : dataNodeNameSet){
			dataNodeNames.add(dataNodeName);
		}
		Collections.sort(dataNodeNames);
		List<Slot> slots = new ArrayList<Slot>();
		for(int i=0;i<slotNum;i++){
			Slot slot = new Slot(i);
			// Round-robin over the names in sorted order: with {b, a}, slot 0 goes to a, slot 1 to
			// b, slot 2 to a, giving 512 each. An empty set makes the modulo divide by zero and
			// throw ArithmeticException.
			String dataNodeName = dataNodeNames.get(i%dataNodeNames.size());
			slot.setDataNodeName(dataNodeName);
			slots.add(slot);
		}
		return slots;
	}
	
	
	/**
	 * make each data node name slots sizes closer
	 * 
	 * @param slots
	 */
	public static void balanceSlots(List<Slot> slots) {
		// Only a full slotNum list is balanced, since the results are written back by slot number.
		if(slots.size() != slotNum){
			return;
		}
		Map<String, DataNode> nodeMapSlots = new HashMap<String, DataNode>();
		for(Slot slot : slots){
			if(!nodeMapSlots.containsKey(slot.getDataNodeName())){
				DataNode dataNode = new DataNode();
				dataNode.setDataNodeName(slot.getDataNodeName());
				dataNode.addSlot(slot);
				nodeMapSlots.put(slot.getDataNodeName(), dataNode);
			}else{
				nodeMapSlots.get(slot.getDataNodeName()).addSlot(slot);
			}
		}
		List<DataNode> dataNodes = new ArrayList<DataNode>();
		for(Map.Entry<String, DataNode> entry : nodeMapSlots.entrySet()){
			dataNodes.add(entry.getValue());
		}
		if(dataNodes.size()<2){
			return;
		}
		int lastPos = dataNodes.size()-1;
		sortDataNodes(dataNodes);
		while(true){

			DataNode firstNode = dataNodes.get(0);
			DataNode lastNode = dataNodes.get(lastPos);
			// Stops once the largest and smallest counts differ by less than 2. Example: A with
			// 600 slots and B with 424 takes 88 moves to reach 512 each.
			if((lastNode.getSlots().size() - firstNode.getSlots().size())<2){
				break;
			}
			// move one slot from the biggest node to the smallest node
			Slot moveSlot = lastNode.getSlots().remove(0);
			Slot insertSlot = new Slot(moveSlot.getValue());
			// A slot that is already migrating keeps its original source, so a slot moved twice
			// still names the node that held its data.
			if (moveSlot.isMigraging()) {
				insertSlot.setFromDataNodeName(moveSlot.getFromDataNodeName());
			} else {
				insertSlot.setFromDataNodeName(moveSlot.getDataNodeName());
			}
			insertSlot.setDataNodeName(firstNode.getDataNodeName());
			insertSlot.setMigraging(true);
			firstNode.addSlot(insertSlot);
			sortDataNodes(dataNodes);
		}
		//fill slots
		for(DataNode dataNode : dataNodes){
			for(Slot slot : dataNode.getSlots()){
				// Puts every node's slots back at index getValue(), which replaces each moved
				// slot's entry with its new Slot object.
				slots.set(slot.getValue(), slot);
			}
		}


	}
	
	private static void sortDataNodes(List<DataNode> dataNodes){
		Collections.sort(dataNodes, new Comparator<DataNode>() {//sort all
			@Override
			public int compare(DataNode o1, DataNode o2) {
				return o1.getSlots().size() - o2.getSlots().size();
			}
		});
	}
	
	/**
	 * head and tail sort.
	 */
	@Deprecated
	private static void headTailSort(List<DataNode> dataNodes){
		//head maybe move to bottom.
		if (dataNodes.size() < 2) {
			return;
		}
		DataNode firstNode = dataNodes.get(0);
		DataNode lastNode = dataNodes.get(dataNodes.size() - 1);
		int firstMovePos = 0;
		for (int i = 1, j = dataNodes.size() - 2; i < j; i++) {
			DataNode nextNode = dataNodes.get(i);
			if (firstNode.getSlots().size() > nextNode.getSlots().size()) {
				firstMovePos = i;
			} else {
				break;
			}
		}
		if (firstMovePos != 0) {
			DataNode tmpNode = dataNodes.get(firstMovePos);
			dataNodes.set(0, tmpNode);
			dataNodes.set(firstMovePos, firstNode);
		}
		int lastMovePos = dataNodes.size() - 1;
		for (int i = dataNodes.size() - 2, j = firstMovePos + 1; i < j; i++) {
			DataNode nextNode = dataNodes.get(i);
			if (nextNode.getSlots().size() > lastNode.getSlots().size()) {
				lastMovePos = i;
			} else {
				break;
			}
		}
		if (lastMovePos != dataNodes.size() - 1) {
			DataNode tmpNode = dataNodes.get(lastMovePos);
			dataNodes.set(dataNodes.size() - 1, tmpNode);
			dataNodes.set(lastMovePos, lastNode);
		}
	}

	/**
	 * remove dataNodes, moving their slots to the remaining data nodes.
	 * 
	 * @param oldNodeNameSlots
	 * @param removeSet
	 */
	public static void removeDataNodes(Map<String, List<Slot>> oldNodeNameSlots, Set<String> removeSet) {
		Set<String> reserveDataNodes = new HashSet<String>();
		for (String dataNode : oldNodeNameSlots.keySet()) {
			if (!removeSet.contains(dataNode)) {
				reserveDataNodes.add(dataNode);
			}
		}
		List<Slot> moveSlots = new ArrayList<Slot>();
		for (String removeDataNode : removeSet) {
			// Every name in removeSet must be a key of the map; each of its slots is marked as
			// migrating from the node it leaves.
			List<Slot> removeSlots = oldNodeNameSlots.get(removeDataNode);
			for (Slot slot : removeSlots) {
				slot.setFromDataNodeName(slot.getDataNodeName());
				slot.setMigraging(true);
				moveSlots.add(slot);
			}
		}
		String[] reserveDataNodeArr = new String[reserveDataNodes.size()];
		int i = 0;
		for (String reserveDataNode : reserveDataNodes) {
			reserveDataNodeArr[i] = reserveDataNode;
			i++;
		}

		int movePos = 0;
		for (Slot moveSlot : moveSlots) {
			// Deals the moved slots round-robin over the kept nodes in HashSet order; e.g. three
			// slots over [X, Y] go to X, Y, X. If slots must move and no node remains, the modulo
			// divides by zero.
			String reserveDataNode = reserveDataNodeArr[movePos % reserveDataNodeArr.length];
			moveSlot.setDataNodeName(reserveDataNode);
			oldNodeNameSlots.get(reserveDataNode).add(moveSlot);
			movePos++;
		}
		// remove the remove dataNode name
		for (String removeDataNode : removeSet) {
			oldNodeNameSlots.remove(removeDataNode);
		}
	}

	
	/**
	 * add dataNodes.
	 * 
	 * @param oldNodeNameSlots
	 * @param addSet
	 */
	public static void addDataNodes(Map<String, List<Slot>> oldNodeNameSlots, Set<String> addSet) {
		// Indexes every slot by its number so that slots 0, 1, 2 and so on can be picked below.
		Slot[] allSlots = new Slot[slotNum];
		for(Map.Entry<String, List<Slot>> entry : oldNodeNameSlots.entrySet()){
			List<Slot> slots = entry.getValue();
			for(Slot slot : slots){
				allSlots[slot.getValue()] = slot;
			}
		}
		int i=0;
		for (String addDataNode : addSet) {
			// set the from data node
			Slot slot = allSlots[i];
			slot.setFromDataNodeName(slot.getDataNodeName());
			slot.setDataNodeName(addDataNode);
			slot.setMigraging(true);
			i++;
		}
		
	}
	
	
	
	/**
	 * Holds one node's slots for balanceSlots; getSlots returns the live list, which the balancing
	 * loop edits directly.
	 */
	static class DataNode {
		public String getDataNodeName() {
			return dataNodeName;
		}
		public void setDataNodeName(String dataNodeName) {
			this.dataNodeName = dataNodeName;
		}
		public void addSlot(Slot slot) {
			this.slots.add(slot);
		}
		public List<Slot> getSlots() {
			return slots;
		}
		private List<Slot> slots = new ArrayList<Slot>();
		private String dataNodeName;
	}

}

package com.talrinor.rediscluster.common.util;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;

import com.talrinor.rediscluster.common.BitCalculate;
import com.talrinor.rediscluster.common.meta.Slot;
import com.talrinor.rediscluster.common.migrate.MigrateType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.testng.annotations.Test;

public class BitmapAndSlotTest {

	@Test
	public void hexBitmapsConvertBothWays() {
		assertEquals(DigitalUtil.caculateHexToList("12"), Arrays.asList(1, 4));
		String hex = DigitalUtil.caculateListToHex(Arrays.asList(1, 4));
		assertEquals(hex.length(), 256);
		assertTrue(hex.endsWith("012"));
		assertEquals(DigitalUtil.caculateHexToList(hex), Arrays.asList(1, 4));
		boolean[] bits = DigitalUtil.caculateHexToArray("11");
		assertEquals(bits.length, 1024);
		assertTrue(bits[0] && bits[4] && !bits[1]);
		assertEquals(DigitalUtil.caculateArrayToHex(new boolean[] { true, false, false, false, true }), "11");
		assertEquals(DigitalUtil.formatDigto32Str(100), "34");
		assertEquals(DigitalUtil.formatDigto32Str(1023), BitCalculate.dec2Duo(1023));
		assertEquals(DigitalUtil.formatDigto32Str2(33), "1");
		assertEquals(DigitalUtil.formatStrto32Dig("34"), 100);
		assertEquals(DigitalUtil.formatStrto32Dig("vv"), 1023);

		MigrateType[] states = DigitalUtil.getMigrate("7", "6", "4");
		assertEquals(states[0], MigrateType.UNMIGRATE);
		assertEquals(states[1], MigrateType.MIGRATING);
		assertEquals(states[2], MigrateType.MIGRATED);
		assertEquals(states[3], MigrateType.MIGRATED);

		assertEquals(BitCalculate.int2Bits(4), "1000");
		assertEquals(BitCalculate.addBits("100", "1"), "101");
		assertEquals(BitCalculate.bits2Hex("1000000000"), "200");
		assertEquals(BitCalculate.hex2Bits("200"), "1000000000");
		List<Slot> slots = BitCalculate.hex2Slots("n1", "5");
		assertEquals(slots.size(), 2);
		assertEquals(slots.get(1).getValue(), 2);
	}

	@Test
	public void slotPlansMoveSlotsBetweenVersionsAndNodes() {
		List<Slot> plan = SlotUtil.generateMap(new HashSet<String>(Arrays.asList("c", "a", "b")));
		assertEquals(plan.get(0).getDataNodeName(), "a");
		assertEquals(plan.get(3).getDataNodeName(), "a");
		assertEquals(plan.get(1023).getDataNodeName(), "a");

		// version 1: a owns slots 0-1, b slot 2; version 2: a owns 0, b owns 1-2
		Map<String, String> v1 = new HashMap<String, String>();
		v1.put("a", "3");
		v1.put("b", "4");
		Map<String, String> v2 = new HashMap<String, String>();
		v2.put("a", "1");
		v2.put("b", "6");
		List<Slot> s1 = SlotUtil.bits2Slots(v1, 1);
		assertNull(s1.get(3));
		List<List<Slot>> versions = new ArrayList<List<Slot>>();
		versions.add(SlotUtil.bits2Slots(v2, 2));
		versions.add(s1);
		List<Slot> moves = SlotUtil.compareVersion(versions);
		assertEquals(moves.size(), 1);
		assertEquals(moves.get(0).getValue(), 1);
		assertEquals(moves.get(0).getFromDataNodeName(), "a");
		assertEquals(moves.get(0).getDataNodeName(), "b");

		// 600 slots on x, 424 on y: balanced to 512/512 with moves marked as migrating
		List<Slot> all = new ArrayList<Slot>();
		for (int i = 0; i < SlotUtil.slotNum; i++) {
			all.add(new Slot(i, i < 600 ? "x" : "y"));
		}
		SlotUtil.balanceSlots(all);
		int onY = 0;
		for (Slot slot : all) {
			if (slot.getDataNodeName().equals("y")) {
				onY++;
				assertTrue(slot.getValue() >= 600 || (slot.isMigraging() && "x".equals(slot.getFromDataNodeName())));
			}
		}
		assertEquals(onY, 512);

		Map<String, List<Slot>> owners = new HashMap<String, List<Slot>>();
		owners.put("p", new ArrayList<Slot>(Arrays.asList(new Slot(0, "p"), new Slot(1, "p"))));
		owners.put("q", new ArrayList<Slot>(Arrays.asList(new Slot(2, "q"))));
		SlotUtil.addDataNodes(owners, new HashSet<String>(Arrays.asList("r")));
		assertEquals(owners.get("p").get(0).getDataNodeName(), "r");
		SlotUtil.removeDataNodes(owners, new HashSet<String>(Arrays.asList("q")));
		assertEquals(owners.keySet(), new HashSet<String>(Arrays.asList("p")));
		assertEquals(owners.get("p").size(), 3);
		assertEquals(owners.get("p").get(2).getFromDataNodeName(), "q");
	}
}

/*
 * Caches a Redis cluster's layout: one connection pool per master and per slave address, a map
 * from slot to its master's pool, and per-slot lists of slave pools, which can also be grouped by
 * data center id. discover rebuilds the slot maps from a CLUSTER SLOTS reply, creates pools for
 * new addresses and closes pools of addresses no longer reported. Writers hold the write lock and
 * the pool-picking getters hold the read lock. checkClusterNeedUpdate returns a fresh reply only
 * when the node sets differ, so a caller can pass it to discoverClusterSlots(List, boolean).
 */
package com.talrinor.r2m.client.jedis;

import com.talrinor.r2m.client.util.SafeEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.HostAndPort;

public class JedisClusterInfoCache {
    private static Logger LOGGER = LoggerFactory.getLogger(JedisClusterInfoCache.class);

    /**
     * Keyed by getNodeKey's "host:port" form; discover parses these keys back into addresses when
     * it drops nodes, so the two must stay in step.
     */
    private Map<String, JedisPool> masterNodes = new HashMap<String, JedisPool>();
    private Map<String, JedisPool> slaveNodes = new HashMap<String, JedisPool>();
    /**
     * Slot number to the pool of the master serving it; rebuilt on each discover.
     */
    private Map<Integer, JedisPool> slots = new HashMap<Integer, JedisPool>();
    /**
     * Every slot of one reply entry points at the same list instance, so a slave appended to that
     * list shows up for the whole range.
     */
    private Map<Integer, List<JedisPool>> slaveSlots = new HashMap<Integer, List<JedisPool>>();
    /**
     * Emptied with the slave slot map in discover. An entry is bound when assignSlotsToSlaveNode
     * binds a slot that has no slave list yet.
     */
    private Map<Integer, Map<Integer, List<JedisPool>>> slaveSlotsWithDcId = new ConcurrentHashMap();

    /**
     * Reentrant, so setMasterNodeIfNotExist and the other locking methods can be called from
     * discover while the write lock is already held.
     */
    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    private final Lock r = rwl.readLock();
    private final Lock w = rwl.writeLock();
    private GenericObjectPoolConfig poolConfig;
    /**
     * Read before taking the lock so callers can return false at once while a rebuild runs,
     * instead of queueing for the write lock.
     */
    private volatile boolean rediscovering;

    private int connectionTimeout;
    private int soTimeout;

    private Random random = new Random();

    /**
     * A CLUSTER SLOTS entry is [start, end, master, replica...]; index 2 holds the master's host
     * info and later indexes hold replicas.
     */
    private static final int MASTER_NODE_INDEX = 2;
    private String clientName;
    private String clusterName;
    private String password;

    public JedisClusterInfoCache(final GenericObjectPoolConfig poolConfig, final int connectionTimeout,
                                 final int soTimeout, final String password) {
        // Client name and cluster name are left null.
        this(poolConfig, connectionTimeout, soTimeout, password, null, null);
    }

    public JedisClusterInfoCache(final GenericObjectPoolConfig poolConfig, final int connectionTimeout,
                                 final int soTimeout, final String password, final String clientName, final String clusterName) {
        this.poolConfig = poolConfig;

        this.connectionTimeout = connectionTimeout;
        this.soTimeout = soTimeout;

        this.clientName = clientName;
        this.clusterName = clusterName;
        this.password = password;
    }

    /**
     * 检查集群节点角色是否有变化，是否要重新发现集群
     *
     * @return 如果需要更新集群配置，返回SLOT信息，如果不需要更新，返回null
     */
    public List<Object> checkClusterNeedUpdate(Jedis jedis) {
        // The CLUSTER SLOTS call is made while the read lock is held, so writers wait for the
        // round trip.
        r.lock();
        try {
            Set<String> oldMasterSet = new HashSet();
            Set<String> newMasterSet = new HashSet();
            oldMasterSet.addAll(masterNodes.keySet());
            Set<String> oldSlaveSet = new HashSet();
            Set<String> newSlaveSet = new HashSet();
            oldSlaveSet.addAll(slaveNodes.keySet());


            HostAndPort targetNode;
            List<Object> hostInfos;
            List<Object> slots = jedis.clusterSlots();
            for (Object slotInfoObj : slots) {
                List<Object> slotInfo = (List<Object>) slotInfoObj;

                // Entries with no master part, or an empty one, are skipped in the same way as in
                // discover, so both build the same node sets.
                if (slotInfo.size() <= MASTER_NODE_INDEX) {
                    continue;
                }

                hostInfos = (List<Object>) slotInfo.get(MASTER_NODE_INDEX);
                if (hostInfos.isEmpty()) {
                    continue;
                }

                targetNode = generateHostAndPort(hostInfos);
                newMasterSet.add(targetNode.toString());
                if (slotInfo.size() > MASTER_NODE_INDEX + 1) {
                    for (int i = MASTER_NODE_INDEX + 1; i < slotInfo.size(); i++) {
                        hostInfos = (List<Object>) slotInfo.get(i);
                        targetNode = generateHostAndPort(hostInfos);
                        newSlaveSet.add(targetNode.toString());
                    }
                }
            }

            // Four set differences are checked in turn: masters gone, masters added, slaves gone,
            // slaves added. For example, old masters {a:1, b:2} and new {a:1, c:3} give {b:2} on
            // the first check, so the reply is returned. Only addresses are compared, so slot
            // ranges moving between the same masters return null.
            Set<String> result = new HashSet();
            result.clear();
            result.addAll(oldMasterSet);
            result.removeAll(newMasterSet);
            if (result.size() > 0) {
                return slots;
            }

            result.clear();
            result.addAll(newMasterSet);
            result.removeAll(oldMasterSet);
            if (result.size() > 0) {
                return slots;
            }

            result.clear();
            result.addAll(oldSlaveSet);
            result.removeAll(newSlaveSet);
            if (result.size() > 0) {
                return slots;
            }

            result.clear();
            result.addAll(newSlaveSet);
            result.removeAll(oldSlaveSet);
            if (result.size() > 0) {
                return slots;
            }
        } finally {
            r.unlock();
        }
        // null means both node sets match the cache.
        return null;
    }


    /**
     * Full rebuild. The node pools are closed and the maps emptied first, so every node in the
     * reply gets a new pool and the removal pass in discover finds nothing left to drop.
     */
    public void discoverClusterNodesAndSlots(Jedis jedis, boolean getDc) {
        w.lock();

        try {
            // Pools are closed before the maps are cleared so their connections are released.
            for (JedisPool pool : masterNodes.values()) {
                pool.close();
            }
            for (JedisPool pool : slaveNodes.values()) {
                pool.close();
            }
            masterNodes.clear();
            slaveNodes.clear();
            slots.clear();
            slaveSlots.clear();

            discover(jedis, getDc);
        } finally {
            w.unlock();
        }
    }

    /**
     * Double-checked guard: a thread that waited for the write lock while another thread rebuilt
     * sees rediscovering and returns false without fetching again. Returns true only when this
     * call ran discover. The finally clears the flag even if discover throws, and the exception
     * still reaches the caller.
     */
    public boolean discoverClusterSlots(Jedis jedis) {
        if (!rediscovering) {
            try {
                w.lock();

                if (rediscovering) {
                    return false;
                }

                rediscovering = true;

                try {
                    discover(jedis, false);
                    return true;
                } finally {
                    rediscovering = false;
                }
            } finally {
                w.unlock();
            }
        }

        return false;
    }

    /**
     * Same guard as discoverClusterSlots(Jedis), but it uses a reply that was already fetched. No
     * connection is passed, so with getDc true getDcId opens a new connection to every slave.
     */
    public boolean discoverClusterSlots(List<Object> slots, boolean getDc) {
        if (!rediscovering) {
            try {
                w.lock();

                if (rediscovering) {
                    return false;
                }

                rediscovering = true;

                try {
                    discover(slots, null, getDc);
                    return true;
                } finally {
                    rediscovering = false;
                }
            } finally {
                w.unlock();
            }
        }

        return false;

    }

    private void discover(Jedis jedis, boolean getDc) {
        discover(jedis.clusterSlots(), jedis, getDc);
    }

    /**
     * Callers must hold the write lock. Only the slot maps are cleared: the node pools stay, so
     * addresses that are still present keep their pools, and the set methods create pools only for
     * new ones.
     */
    private void discover(List<Object> slots, Jedis jedis, boolean getDc) throws RuntimeException {
        HostAndPort targetNode;
        List<Integer> slotNums;
        List<Object> hostInfos;

        this.slots.clear();
        this.slaveSlots.clear();
        this.slaveSlotsWithDcId.clear();

        Set<String> foundNodes = new HashSet<String>();
        for (Object slotInfoObj : slots) {
            List<Object> slotInfo = (List<Object>) slotInfoObj;

            if (slotInfo.size() <= MASTER_NODE_INDEX) {
                continue;
            }

            // Expanded before the host check, so a skipped entry still costs the expansion.
            slotNums = getAssignedSlotArray(slotInfo);

            hostInfos = (List<Object>) slotInfo.get(MASTER_NODE_INDEX);

            if (hostInfos.isEmpty()) {
                continue;
            }

            targetNode = generateHostAndPort(hostInfos);
            // Also drops any slave pool at the same address, which moves a promoted replica into
            // the master map.
            setMasterNodeIfNotExist(targetNode);
            assignSlotsToMasterNode(slotNums, targetNode);
            foundNodes.add(targetNode.toString());

            if (slotInfo.size() > MASTER_NODE_INDEX + 1) {
                // New per reply entry and shared by all slots in its range; each replica below is
                // appended to them by assignSlotsToSlaveNode.
                Map<Integer, List<JedisPool>> dcPool = new HashMap<Integer, List<JedisPool>>();
                List<JedisPool> pools = new ArrayList<JedisPool>();
                for (int i = MASTER_NODE_INDEX + 1; i < slotInfo.size(); i++) {
                    hostInfos = (List<Object>) slotInfo.get(i);
                    targetNode = generateHostAndPort(hostInfos);
                    setSlaveNodeIfNotExist(targetNode);


                    // 只有getDc为true时才会查询数据中心id，否则为null
                    Integer slaveDcId = getDcId(getDc, jedis, targetNode);

                    assignSlotsToSlaveNode(slotNums, targetNode, slaveDcId, dcPool, pools);
                    foundNodes.add(targetNode.toString());

                }
            }
        }

        // Remove master/slave addresses that have no slots assigned(i.e. they are in the
        // current cache but were not returned by redis)
        Set<String> currentNodes = new HashSet<String>();
        // Any cached address that did not appear in the reply loses its pool, whether it was a
        // master or a slave.
        currentNodes.addAll(masterNodes.keySet());
        currentNodes.addAll(slaveNodes.keySet());
        currentNodes.removeAll(foundNodes);
        for (String currentNode : currentNodes) {
            String addr = currentNode.trim();
            // The last colon splits the key, so a host that contains colons still parses. A key
            // with no colon is left in place, and a non-numeric port throws NumberFormatException.
            int pos = addr.lastIndexOf(":");
            if (-1 == pos) {
                continue;
            }
            int port = Integer.valueOf(addr.substring(pos + 1));
            String ip = addr.substring(0, pos);
            HostAndPort toBeRemoved = new HostAndPort(ip, port);
            removeMasterNodeIfExist(toBeRemoved);
            removeSlaveNodeIfExist(toBeRemoved);
        }
    }

    /**
     * CONFIG GET returns a flat name/value list, so index 3 is the value of the second parameter
     * matching "data*". The node behind thisJedis is queried on its own connection. Any other node
     * gets a short-lived connection using the cache password, closed by try-with-resources. Any
     * failure is logged and yields null, so that slave is not grouped by data center. With getDc
     * false, nothing is contacted.
     */
    private Integer getDcId(boolean getDc, Jedis thisJedis, HostAndPort targetNode) {
        Integer dcId = null;
        if (getDc && thisJedis != null && targetNode.equals(thisJedis.getHostAndPort())) {
            try {
                dcId = Integer.parseInt(thisJedis.configGet("data*").get(3));
            } catch (Exception e) {
                LOGGER.warn("Failed to get data center id when RW policy is DC_SLAVE. All read will reduce to " +
                        "MASTER_READ.");
            }
        } else if (getDc && (thisJedis == null || !targetNode.equals(thisJedis.getHostAndPort()))) {
            try (Jedis targetJedis = new Jedis(targetNode, password)) {
                dcId = Integer.parseInt(targetJedis.configGet("data*").get(3));
            } catch (Exception e) {
                LOGGER.warn("Failed to get data center id when RW policy is DC_SLAVE. All read will reduce to " +
                        "MASTER_READ.");
            }
        }

        return dcId;
    }

    private HostAndPort generateHostAndPort(List<Object> hostInfos) {
        // Host info is [host bytes, port as Long, ...]; the host bytes are decoded to a String.
        return new HostAndPort(SafeEncoder.encode((byte[]) hostInfos.get(0)),
                ((Long) hostInfos.get(1)).intValue());
    }

    public void setMasterNodeIfNotExist(HostAndPort node) {
        w.lock();

        try {
            String nodeKey = getNodeKey(node);
            if (masterNodes.containsKey(nodeKey)) {
                return;
            }

            JedisPool nodePool = new JedisPool(poolConfig, node.getHost(), node.getPort(),
                    connectionTimeout, soTimeout, password, 0, clientName);
            nodePool.setRole("master");

            masterNodes.put(nodeKey, nodePool);
        } finally {
            // Runs in finally, so it also runs on the early return when the master already exists.
            // Any slave pool at this address is closed every time.
            removeSlaveNodeIfExist(node);

            w.unlock();
        }
    }

    public void setSlaveNodeIfNotExist(HostAndPort node) {
        w.lock();

        try {
            String nodeKey = getNodeKey(node);
            if (slaveNodes.containsKey(nodeKey)) {
                return;
            }

            JedisPool nodePool = new JedisPool(poolConfig, node.getHost(), node.getPort(),
                    connectionTimeout, soTimeout, password, 0, clientName);
            nodePool.setRole("slave");

            slaveNodes.put(nodeKey, nodePool);
        } finally {
            // Mirror of setMasterNodeIfNotExist: the address ends up only in the slave map.
            removeMasterNodeIfExist(node);

            w.unlock();
        }
    }

    public void removeMasterNodeIfExist(HostAndPort node) {
        w.lock();

        try {
            String nodeKey = getNodeKey(node);
            if (masterNodes.containsKey(nodeKey)) {
                JedisPool jedisPool = masterNodes.get(nodeKey);
                // The pool is closed before removal, so callers still holding it get a closed
                // pool.
                jedisPool.close();

                masterNodes.remove(nodeKey);
            }
        } finally {
            w.unlock();
        }
    }

    public void removeSlaveNodeIfExist(HostAndPort node) {
        w.lock();

        try {
            String nodeKey = getNodeKey(node);
            if (slaveNodes.containsKey(nodeKey)) {
                JedisPool jedisPool = slaveNodes.get(nodeKey);
                jedisPool.close();

                slaveNodes.remove(nodeKey);
            }
        } finally {
            w.unlock();
        }
    }

    public void assignSlotsToMasterNode(List<Integer> targetSlots, HostAndPort targetNode) {
        w.lock();

        try {
            // 节点不存在时先创建，再获取
            JedisPool targetPool = masterNodes.get(getNodeKey(targetNode));
            if (targetPool == null) {
                // Re-entering the write lock here is allowed because it is reentrant.
                setMasterNodeIfNotExist(targetNode);
                targetPool = masterNodes.get(getNodeKey(targetNode));
            }

            // 给节点指派新槽
            for (Integer slot : targetSlots) {
                // Overwrites any earlier owner, so for overlapping ranges the later reply entry
                // wins.
                slots.put(slot, targetPool);
            }
        } finally {
            w.unlock();
        }
    }

    public void assignSlotsToSlaveNode(List<Integer> targetSlots, HostAndPort targetNode, Integer dcId, Map<Integer,
            List<JedisPool>> dcPool, List<JedisPool> pools) {
        w.lock();

        try {
            // 节点不存在时先创建，再获取
            JedisPool targetPool = slaveNodes.get(getNodeKey(targetNode));
            if (targetPool == null) {
                setSlaveNodeIfNotExist(targetNode);
                targetPool = slaveNodes.get(getNodeKey(targetNode));
            }

            // 给节点指派新槽
            // 有数据中心id时按数据中心分组
            if (dcId != null) {
                // With a null dcId the slave is not grouped, but it is still added to the plain
                // list below.
                dcPool.computeIfAbsent(dcId, k -> new ArrayList<>());
                dcPool.get(dcId).add(targetPool);
            }
            pools.add(targetPool);
            for (Integer slot : targetSlots) {
                // Only the first replica of an entry binds the slots. Example: entry [0, 99, M,
                // S1, S2]: S1 binds slots 0–99 to pools=[S1]; S2 is appended to the same list,
                // giving [S1, S2], and the null check skips rebinding. dcPool is bound at the same
                // moment, even while it is still empty.
                if (slaveSlots.get(slot) == null) {
                    slaveSlots.put(slot, pools);
                    slaveSlotsWithDcId.put(slot, dcPool);
                }
            }
        } finally {
            w.unlock();
        }
    }

    /**
     * @param nodeKey "ip:port"
     */
    public JedisPool getMasterNode(String nodeKey) {
        r.lock();
        try {
            return masterNodes.get(nodeKey);
        } finally {
            r.unlock();
        }
    }

    public JedisPool getMixedSlaveSlotPool(int slot) {
        r.lock();

        try {
            List<JedisPool> al = slaveSlots.get(slot);

            // 当因为任何原因没slave时，使用master
            if (al == null || al.size() == 0) {
                return slots.get(slot);
            }

            // 在slave和master中随机选择一个
            int index = random.nextInt(al.size() + 1);
            if (index < al.size()) {
                return al.get(index);
            } else {
                return slots.get(slot);
            }
        } finally {
            r.unlock();
        }
    }

    public JedisPool getSlaveSlotPool(int slot) {
        r.lock();

        try {
            List<JedisPool> al = slaveSlots.get(slot);

            if (al == null || al.size() == 0) {
                // null means no slave is known; the caller must fall back itself.
                return null;
            }

            return al.get(random.nextInt(al.size()));
        } finally {
            r.unlock();
        }
    }

    /**
     * @return 如果返回null标志无从节点
     */
    public JedisPool getSlaveOfSlotFromDc(int slot, int dcId) {
        r.lock();

        try {
            // No map means no slave was ever bound to this slot; a slot whose replicas all had
            // null dcIds has an empty map and returns null at the next check.
            if (slaveSlotsWithDcId.get(slot) == null) {
                return null;
            }
            List<JedisPool> pools =
                    slaveSlotsWithDcId.get(slot).get(dcId);
            if (pools == null) {
                return null;
            }
            if (pools.size() == 1) {
                return pools.get(0);
            }
            // After the size-1 case, this only catches an empty list.
            if (pools.size() <= 1) {
                return null;
            }
            return (pools.get(ThreadLocalRandom.current().nextInt(pools.size())));
        } finally {
            r.unlock();
        }
    }

    /**
     * @return 如果返回null标志无从节点
     */
    public JedisPool getAnotherSlaveOrMaster(int slot, int dcId) {
        r.lock();
        try {
            if (slaveSlotsWithDcId.get(slot) == null) {
                return null;
            }
            int slaveDcCount = slaveSlotsWithDcId.get(slot).size();
            if (slaveDcCount >= 1) {
                // Picks a group position at random and walks the map in iteration order. If that
                // position holds dcId's own group, random is bumped so the next group is taken
                // instead. Example: groups {1:[A], 2:[B]} with dcId 1 and random 0: group 1 bumps
                // random to 1, and group 2 at i=1 returns B.
                int random = ThreadLocalRandom.current().nextInt(slaveDcCount);
                List<List<JedisPool>> candidates = new ArrayList<List<JedisPool>>();
                int i = 0;
                for (Map.Entry<Integer, List<JedisPool>> entry :
                        slaveSlotsWithDcId.get(slot).entrySet()) {
                    if (entry.getKey() != dcId && random == i) {
                        List<JedisPool> pools = entry.getValue();
                        return (pools.get(ThreadLocalRandom.current().nextInt(pools.size())));
                    } else if (random != i) {
                        candidates.add(entry.getValue());
                    }
                    if (entry.getKey() == dcId && random == i) {
                        random = random + 1;
                    }
                    i++;

                }
                // Candidates are used only when dcId's group sat at the chosen position and was
                // last. Candidates then holds every earlier group, none of them dcId's. If dcId's
                // group is the only one, candidates is empty and the master is returned.
                if (!candidates.isEmpty()) {
                    List<JedisPool> candidatePool =
                            candidates.get(ThreadLocalRandom.current().nextInt(candidates.size()));
                    return (candidatePool.get(ThreadLocalRandom.current().nextInt(candidatePool.size())));
                } else {
                    return slots.get(slot);
                }
            } else {
                return slots.get(slot);
            }
        } finally {
            r.unlock();
        }
    }

    public JedisPool getSlotPool(int slot) {
        r.lock();

        try {
            return slots.get(slot);
        } finally {
            r.unlock();
        }
    }

    public Map<String, JedisPool> getAllNodes() {
        r.lock();

        try {
            // Slave entries are added after masters, so a key in both maps would show the slave
            // pool. The set methods keep an address out of both maps.
            HashMap<String, JedisPool> allNodes = new HashMap<>(masterNodes);
            allNodes.putAll(slaveNodes);
            return allNodes;
        } finally {
            r.unlock();
        }
    }

    /**
     * @return 一个Map的拷贝
     */
    public Map<String, JedisPool> getMasterNodes() {
        r.lock();

        try {
            return new HashMap<String, JedisPool>(masterNodes);
        } finally {
            r.unlock();
        }
    }

    /**
     * @return 一个Map的拷贝
     */
    public Map<String, JedisPool> getSlaveNodes() {
        r.lock();

        try {
            return new HashMap<String, JedisPool>(slaveNodes);
        } finally {
            r.unlock();
        }
    }

    /**
     * @param hnp <host:port>
     */
    public String getNodeRole(String hnp) {
        // hnp must match getNodeKey's "host:port" form, or the node is reported unknown.
        String nodeRole = "[unknown node]";
        r.lock();

        try {

            if (masterNodes.containsKey(hnp)) {
                nodeRole = "[master node]";
            } else if (slaveNodes.containsKey(hnp)) {
                nodeRole = "[slave node]";
            }
        } finally {
            r.unlock();
        }
        return nodeRole;
    }

    public static String getNodeKey(HostAndPort hnp) {
        // This key format is the key of both node maps and is parsed back in discover.
        return hnp.getHost() + ":" + hnp.getPort();
    }

    public static String getNodeKey(Client client) {
        return client.getHost() + ":" + client.getPort();
    }

    public static String getNodeKey(Jedis jedis) {
        return getNodeKey(jedis.getClient());
    }

    private List<Integer> getAssignedSlotArray(List<Object> slotInfo) {
        List<Integer> slotNums = new ArrayList<Integer>();
        // Inclusive range: [0, 5460] yields 5461 slots, and a start above the end yields an empty
        // list.
        for (int slot = ((Long) slotInfo.get(0)).intValue(); slot <= ((Long) slotInfo.get(1)).intValue(); slot++) {
            slotNums.add(slot);
        }
        return slotNums;
    }

    public String getClusterName() {
        return clusterName;
    }

    public String getPassword() {
        return password;
    }
}

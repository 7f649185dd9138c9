/*
 * Exposes a Redis list as a java.util.concurrent.BlockingQueue on a cluster client. The list key
 * is "{queueKey}que1", stored in bListKey inherited from R2mQueue. take and the timed poll use
 * BLPOP and unpack the two-element reply through the inherited value serializer. The drainTo
 * methods run Lua scripts that read and trim the list in one step. Capacity is reported as
 * unlimited, and put and the timed offer hand straight to offer(e).
 */
package com.talrinor.rediscluster.experimental.data;

import com.talrinor.r2m.client.util.SafeEncoder;
import com.talrinor.rediscluster.client.CacheClusterClient;
import com.talrinor.rediscluster.serializer.Serializer;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class R2mBlockingQueue<E> extends R2mQueue<E> implements BlockingQueue<E>, Serializable {

    public static String que1 = "que1";
    private String queueKey;

    public R2mBlockingQueue(CacheClusterClient cacheClusterClient, String queueKey) {
        super(cacheClusterClient, queueKey);
        bListKey = SafeEncoder.encode(getQue1Key(queueKey));
        this.queueKey = queueKey;
    }


    public R2mBlockingQueue(CacheClusterClient cacheClusterClient, String queueKey,
            Serializer<Object> serializer) {
        super(cacheClusterClient, queueKey, serializer);
        bListKey = SafeEncoder.encode(getQue1Key(queueKey));
        this.queueKey = queueKey;
    }

    public String getQue1Key(String queueKey) {
        // The braces form a cluster hash tag, so only queueKey decides the slot; for queueKey
        // "orders" the key is "{orders}que1".
        return "{" + queueKey + "}" + que1;
    }

    @Override
    public void put(E e) throws InterruptedException {
        offer(e);
    }

    @Override
    public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
        return offer(e);
    }


    @Override
    public E take() throws InterruptedException {
        List<byte[]> popRes = cacheClusterClient.blpop(0, bListKey);// 0表示阻塞没有超时时间
        return getFromList(popRes);
    }

    @Override
    public E poll(long timeout, TimeUnit unit) throws InterruptedException {
        // BLPOP 0 waits forever: a timeout of 0 or less answers at once, a part second counts as
        // a whole one, so 500 ms becomes 1 second.
        if (timeout <= 0) {
            return poll();
        }
        // For 1500 ms, toSeconds gives 1, and 1 s in nanoseconds is below 1.5 s, so second becomes
        // 2 and the wait rounds up.
        int second = (int) unit.toSeconds(timeout);
        if (TimeUnit.SECONDS.toNanos(second) < unit.toNanos(timeout)) {
            second++;
        }
        List<byte[]> popRes = cacheClusterClient.blpop(second, bListKey);
        return getFromList(popRes);
    }

    /**
     * 
     * @描述: 处理popResList
     * @param popRes
     * @return
     */
    private E getFromList(List<byte[]> popRes) {
        // A null or empty reply means the pop timed out with nothing to return.
        if (popRes == null || popRes.size() == 0) {
            return null;
        }

        if (popRes.size() == 2) {// 结果为 key 与 elem
            return valueSerializer.deserialize(popRes.get(1));
        } else {
            throw new RuntimeException("blpop error");
        }


    }

    @Override
    public int remainingCapacity() {
        return Integer.MAX_VALUE;
    }

    @Override
    public int drainTo(Collection<? super E> c) {
        if (c == null)
            throw new NullPointerException();

        List<byte[]> bVals = valueSerializer.serializeList((Collection<? extends E>) c);
        String scriptDrainTo =
                "local vals = redis.call('lrange', KEYS[1], 0, -1); redis.call('ltrim', KEYS[1], -1, 0); return vals";
        // A Lua script runs atomically in Redis, so no push can land between the read and the
        // trim; LTRIM with start -1 past stop 0 empties the list.
        List<byte[]> res = (List<byte[]>) cacheClusterClient.eval(SafeEncoder.encode(scriptDrainTo), bListKey, bVals);
        c.addAll(valueSerializer.deserializeList(res));
        return res.size();
    }

    @Override
    public int drainTo(Collection<? super E> c, int maxElements) {
        if (c == null)
            throw new NullPointerException();

        List<byte[]> bVals = valueSerializer.serializeList((Collection<? extends E>) c);
        // lrange key start stop ： 0 1 表示[0,1] 如果最大值超过最大数字，此处会返回实际最大数，
        // ltrim key start stop ：表示[start,stop] 区间中有序，其他元素被丢弃如果start对应下标大于列表，那么列表被清空
        String scriptDrainTo =
                "local elemNum = math.min(ARGV[1], redis.call('llen', KEYS[1])) - 1;"
                        + "local vals = redis.call('lrange', KEYS[1], 0, elemNum); "
                        + "redis.call('ltrim', KEYS[1], elemNum + 1, -1); " + "return vals";
        // maxElements goes in front of bVals so the script reads it as ARGV[1]. For a list of 5
        // and maxElements 3, elemNum is 2, LRANGE 0..2 returns three elements and LTRIM 3 -1 keeps
        // the last two.
        bVals.add(0, SafeEncoder.encode("" + maxElements));

        List<byte[]> res = (List<byte[]>) cacheClusterClient.eval(SafeEncoder.encode(scriptDrainTo), bListKey, bVals);
        c.addAll(valueSerializer.deserializeList(res));
        return res.size();
    }


}

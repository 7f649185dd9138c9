package com.talrinor.rediscluster.experimental.data;

import com.talrinor.r2m.client.util.SafeEncoder;
import com.talrinor.rediscluster.client.CacheClusterClient;
import com.talrinor.rediscluster.serializer.QuickListSerializer;
import com.talrinor.rediscluster.serializer.Serializer;

import java.io.Serializable;
import java.util.AbstractQueue;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Queue backed by a redis list: elements go in at the tail (RPUSH) and leave at the head (LPOP),
 * the end R2mBlockingQueue blocks on. size, contains and iterator read the list at the moment of
 * the call; the iterator works on that snapshot and cannot remove.
 *
 * @param <E> the type of elements held in this queue
 */
public class R2mQueue<E> extends AbstractQueue<E> implements Serializable {

    private static final long serialVersionUID = 1L;

    protected final CacheClusterClient cacheClusterClient;

    protected byte[] bListKey;

    protected QuickListSerializer<E> valueSerializer;

    /**
     * Values are written with the client's object serializer.
     */
    public R2mQueue(CacheClusterClient cacheClusterClient, String queueKey) {
        this(cacheClusterClient, queueKey, cacheClusterClient.getObjSerializer());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public R2mQueue(CacheClusterClient cacheClusterClient, String queueKey, Serializer<Object> serializer) {
        this.cacheClusterClient = cacheClusterClient;
        this.bListKey = SafeEncoder.encode(queueKey);
        this.valueSerializer = new QuickListSerializer<E>((Serializer) serializer);
    }

    /** {@inheritDoc} **/
    public boolean offer(E e) {
        cacheClusterClient.rpush(bListKey, valueSerializer.serialize(e));
        return true;
    }

    /** {@inheritDoc} **/
    public E poll() {
        return valueSerializer.deserialize(cacheClusterClient.lpop(bListKey));
    }

    /** {@inheritDoc} **/
    public E peek() {
        return valueSerializer.deserialize(cacheClusterClient.lindex(bListKey, 0));
    }

    /** {@inheritDoc} **/
    public int size() {
        return cacheClusterClient.llen(bListKey).intValue();
    }

    /** {@inheritDoc} **/
    @SuppressWarnings("unchecked")
    public boolean remove(Object o) {
        // Removes the first element whose serialized bytes equal those of o.
        return cacheClusterClient.lrem(bListKey, 1, valueSerializer.serialize((E) o)) > 0;
    }

    /** {@inheritDoc} **/
    public Iterator<E> iterator() {
        List<byte[]> bVals = cacheClusterClient.lrange(bListKey, 0, -1);
        return Collections.unmodifiableCollection(valueSerializer.deserializeList(bVals)).iterator();
    }
}

/*
 * Wraps a Redis SCAN-family call in a Java iterator. Subclasses supply one server round trip
 * through getScanData and the element conversion in next. This class keeps the cursor, a local
 * queue of fetched items and an end-of-scan flag. hasNext and getNext both drain the queue first
 * and call loadNext only when it is empty, so the server is contacted lazily. Each element handed
 * out is kept in currentItem for the subclasses' remove. iterator() returns this object, so it can
 * be walked only once.
 */
package com.talrinor.rediscluster.iterator;

import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;

/**
 * Jedis scan api的迭代器
 */
public abstract class AbstractJedisIterator<E, T> implements Iterator<T>, Iterable<T> {

    // 游标的位置
    protected byte[] cursor = ScanParams.SCAN_POINTER_START_BINARY;
    // scan的参数
    protected ScanParams scanParams;
    // 当前的值
    protected E currentItem;
    // 是否到了scan的结束位置
    private boolean jedisScanEnd = false;
    // 缓存的结果
    private Queue<E> queue = new LinkedList<E>();

    public AbstractJedisIterator(ScanParams scanParams) {
        this.scanParams = scanParams;
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#hasNext()
     */
    @Override
    public boolean hasNext() {
        // An empty queue triggers a fetch; false comes back only after the scan has finished with
        // nothing left queued.
        E head = queue.peek();
        if (head == null) {
            loadNext();
            head = queue.peek();
            return head != null;
        }
        return true;
    }

    /**
     * <p>
     * 取出下一个元素并记为当前值，缓存为空时继续scan。
     * </p>
     * 
     * @return 下一个元素
     */
    public E getNext() {
        // If the queue is still empty after a fetch, the scan is exhausted, and
        // NoSuchElementException is thrown.
        E result = queue.poll();
        if (result == null) {
            loadNext();
            result = queue.poll();
            if (result == null) {
                throw new NoSuchElementException();
            }
        }
        currentItem = result;
        return result;
    }

    private void loadNext() {
        if (jedisScanEnd) {
            return;
        }
        // 直到有符合模式的结果被取到，或者jedis全部scan完
        boolean success = tryLoadNext();
        // SCAN can return an empty batch with a non-zero cursor, for example when a MATCH pattern
        // filters out every key. The loop keeps fetching until a batch has items or the cursor
        // comes back to the start.
        while (!success) {
            success = tryLoadNext();
        }

    }

    /**
     * 
     * <p>
     * 取所有符合模式的值。
     * </p>
     * 
     * @return 取到结果或scan结束时为true
     */
    private boolean tryLoadNext() {
        ScanResult<E> result = getScanData();
        // getScanData sends this saved cursor on the next call; without it the scan would restart
        // from the beginning.
        cursor = result.getCursorAsBytes();
        queue.addAll(result.getResult());
        // Redis marks the end of a full iteration by returning cursor "0". The flag then stops any
        // further server calls.
        if (ScanParams.SCAN_POINTER_START.equals(result.getCursor())) {
            jedisScanEnd = true;
            return true;
        } else {
            return result.getResult().size() > 0;
        }
    }

    /**
     * 
     * <p>
     * 获取jedis scan api的返回数据。
     * </p>
     * 
     * @return scan的返回数据
     */
    public abstract ScanResult<E> getScanData();

    @Override
    public abstract void remove();

    @Override
    public abstract T next();

    /* (non-Javadoc)
     * @see java.lang.Iterable#iterator()
     */
    @Override
    public Iterator<T> iterator() {
        return this;
    }

}

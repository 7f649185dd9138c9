package com.talrinor.rediscluster.iterator;

import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;

/**
 * Jedis scan apiçš„è¿­ä»£å™¨
 */
public abstract class AbstractJedisIterator<E, T> implements Iterator<T>, Iterable<T> {

    // æ¸¸æ ‡çš„ä½ç½®
    protected byte[] cursor = ScanParams.SCAN_POINTER_START_BINARY;
    // scan的参数
    protected ScanParams scanParams;
    // å½“å‰çš„å€¼
    protected E currentItem;
    // æ˜¯å¦åˆ°äº†scançš„ç»“æŸä½ç½®
    private boolean jedisScanEnd = false;
    // ç¼“å­˜çš„ç»“æžœ
    private Queue<E> queue = new LinkedList<E>();

    public AbstractJedisIterator(ScanParams scanParams) {
        this.scanParams = scanParams;
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#hasNext()
     */
    @Override
    public boolean hasNext() {
        // Only peeks. A new page is fetched only when the queue is empty. False means the scan has
        // come back to the start cursor with nothing queued.
        E gt = queue.peek();
        if (gt == null) {
            loadNext();
            gt = queue.peek();
            return gt != null;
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
        // Takes from the local queue first and scans again only when it is empty. It throws
        // NoSuchElementException instead of returning null once the scan is done.
        E result = queue.poll();
        if (result == null) {
            loadNext();
            result = queue.poll();
            if (result == null) {
                throw new NoSuchElementException();
            }
        }
        // Subclasses' remove() deletes currentItem, so it is set only after an element was
        // actually taken.
        currentItem = result;
        return result;
    }

    private void loadNext() {
        if (jedisScanEnd) {
            return;
        }
        // ç›´åˆ°æœ‰ç¬¦åˆæ¨¡å¼çš„ç»“æžœè¢«å–åˆ°ï¼Œæˆ–è€…jediså…¨éƒ¨scanå®Œ
        boolean success = tryLoadNext();
        // A round can return an empty page while the cursor is still nonzero, for example when
        // MATCH filters out every key. Keep scanning until something is queued or the scan ends.
        while (!success) {
            success = tryLoadNext();
        }

    }

    /**
     * 
     * <p>
     * å–æ‰€æœ‰ç¬¦åˆæ¨¡å¼çš„å€¼ã€‚
     * </p>
     * 
     * @return 取到结果或scan结束时为true
     */
    private boolean tryLoadNext() {
        ScanResult<E> result = getScanData();
        // The cursor is saved before anything else so the next getScanData call resumes where this
        // one stopped.
        cursor = result.getCursorAsBytes();
        queue.addAll(result.getResult());
        // A returned start cursor means the full pass is done. That last page's items were already
        // queued above, so they are still returned.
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
     * èŽ·å–jedis scan apiçš„è¿”å›žæ•°æ®ã€‚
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

/*
 * Runs a MULTI/EXEC transaction on the cluster node that owns a given key. exec hashes the key to
 * its CRC16 slot, borrows a connection for that slot and opens MULTI, and the subclass then queues
 * commands in handle. After that exec calls EXEC and casts the replies to List<T>. Failures go to
 * handleException with the node address, and the connection is released in every case.
 */
package com.talrinor.rediscluster.experimental;

import com.talrinor.r2m.client.jedis.Jedis;
import com.talrinor.r2m.client.jedis.JedisClusterConnectionHandler;
import com.talrinor.r2m.client.jedis.Transaction;
import com.talrinor.r2m.client.util.JedisClusterCRC16;
import com.talrinor.r2m.client.util.SafeEncoder;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @描述:事务操作类
 */
public abstract class TransactionHelper<T> {

    private List<T> res = new ArrayList<T>();
    private JedisClusterConnectionHandler connectionHandler;

    public TransactionHelper(JedisClusterConnectionHandler connectionHandler) {
        this.connectionHandler = connectionHandler;

    }

    /**
     * 
     * @描述: 子类需要实现的实现
     * @param tx
     * @param targetKey 传入的key
     */
    public abstract void handle(Transaction tx, byte[] targetKey);

    /**
     * 处理连接过程中的异常
     * 
     * @param hnp nodeAddress
     * @param e
     */
    public abstract void handleException(String hnp, Exception e);


    /**
     * 
     * @描述: 根据目标key，获取链接执行事务
     * @param targetKey
     * @return
     */
    public List<T> exec(byte[] targetKey) {
        boolean exceptionCaught = false;
        Jedis client = null;
        Transaction tx = null;

        try {
            // Every command queued in handle goes to the node chosen from targetKey alone, so
            // other keys used there must hash to the same slot.
            client = connectionHandler.getConnectionFromSlot(JedisClusterCRC16.getSlot(targetKey));
            tx = client.multi();
            // 业务代码
            handle(tx, targetKey);
            if (null != tx && tx.isInTransaction()) {
                // 只有在watch监控的key值没有改变的情况下才返回res
                res = (List<T>) tx.exec();
            }

        } catch (Exception e) {
            exceptionCaught = true;
            String hnp = "unknown node";
            if (null != client) {
                hnp = client.getClient().getHost() + "：" + client.getClient().getPort();
            }

            handleException(hnp, e);
        } finally {
            if (null != client) {
                if (exceptionCaught) {
                    // After a failure the connection is flagged broken before its state is reset
                    // and it is closed back to the pool.
                    client.getClient().broken();
                }
                client.resetState();
                client.close();
            }

        }

        // res is an instance field that is only assigned when EXEC runs, so a skipped or failed
        // call returns the list from the last successful exec, or the initial empty list.
        return res;
    }

    public List<T> exec(String targetKey) {
        return exec(SafeEncoder.encode(targetKey));
    }
}

/*
 * Runs one command on each Redis node in parallel and gathers the per-node results. A subclass
 * chooses the nodes, either through the map constructor or through setNodes. It also supplies
 * handle, which runs on a borrowed connection, and handleException, which reports a node's
 * failure. run submits one task per pool to an executor with one thread per node, then shuts it
 * down and waits. It returns a map from "host:port" to result that holds only the nodes whose
 * handle finished without an exception.
 */
package com.talrinor.rediscluster.experimental;

import com.talrinor.r2m.client.jedis.Jedis;
import com.talrinor.r2m.client.jedis.JedisClusterConnectionHandler;
import com.talrinor.r2m.client.jedis.JedisPool;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 
 * @描述: 远程执行命令的帮助类
 */
public abstract class NodesHelper<T> {


    private ExecutorService service;
    private Map<String, T> resMap;
    private Map<String, JedisPool> nodes;

    public NodesHelper(Map<String, JedisPool> nodes) {
        // An empty map gives nodes.size() of zero, which makes newFixedThreadPool throw
        // IllegalArgumentException, so at least one node is required.
        this.nodes = nodes;
        // 创建一个可重用固定线程数的线程池
        service = Executors.newFixedThreadPool(nodes.size());
        // A concurrent map is needed because each node's task writes its result from its own
        // worker thread.
        resMap = new ConcurrentHashMap<String, T>(nodes.size());
    }

    public NodesHelper(JedisClusterConnectionHandler connectionHandler) {
        // setNodes is called from this constructor before the subclass's own fields are
        // initialized, so it can rely only on connectionHandler.
        this.nodes = setNodes(connectionHandler);
        // 创建一个可重用固定线程数的线程池
        service = Executors.newFixedThreadPool(nodes.size());
        resMap = new ConcurrentHashMap<String, T>(nodes.size());
    }

    /**
     * 设置需要远程操作的node
     * 
     * @param connectionHandler
     */
    public abstract Map<String, JedisPool> setNodes(JedisClusterConnectionHandler connectionHandler);

    /**
     * 在node上执行的命令
     * 
     * @return 返回set/get/ttl...结果
     */
    public abstract T handle(Jedis client);

    /**
     * 处理链接过程中的异常
     * 
     * @param hnp nodeAddress
     * @param e 异常
     */
    public abstract void handleException(String hnp, Exception e);

    /**
     * run shuts the executor down, so a NodesHelper serves a single run; tasks submitted by a
     * second call are rejected.
     */
    public Map<String, T> run(long timeout_sec) throws InterruptedException {

        for (final JedisPool pool : nodes.values()) {
            final String hnp = pool.getHostAndPort().toString();
            Thread t = new Thread(new Runnable() {
                // 每个任务开始时会调用run， exec
                @Override
                public void run() {
                    boolean exceptionCaught = false;
                    Jedis client = null;
                    try {
                        client = pool.getResource();
                        // 业务代码
                        T res = handle(client);
                        // A null result from handle makes ConcurrentHashMap.put throw
                        // NullPointerException, which is then passed to handleException.
                        resMap.put(hnp, res);
                    } catch (Exception e) {
                        exceptionCaught = true;
                        handleException(hnp, e);
                    } finally {
                        if (null != client) {
                            if (exceptionCaught) {
                                client.getClient().broken();
                            }
                            client.resetState();
                            client.close();
                        }
                    }
                }
            });
            service.execute(t);

        }

        try {
            service.shutdown();
            // On timeout, shutdownNow interrupts tasks still running; the returned map holds only
            // nodes that had finished, and late tasks can still add entries to it.
            if (!service.awaitTermination(timeout_sec, TimeUnit.SECONDS)) {
                service.shutdownNow();
            }
        } catch (InterruptedException e) {
            service.shutdownNow();
            throw e;
        }

        return resMap;
    }

    public Map<String, T> run() throws InterruptedException {
        // 阻塞直到超过了Long.MAX_VALUE，或者所有任务完成 极低的可能性中间结束。
        return run(Long.MAX_VALUE);
    }

}

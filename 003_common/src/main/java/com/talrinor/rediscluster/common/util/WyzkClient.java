/*
 * Extends the ZooKeeper client so that listeners on a path still hear of changes whose watch
 * events never arrived. Each subscribed path gets a cached Stat. A queue-fed stat thread refreshes
 * that cache whenever a native change event or a new subscription names the path. A scan thread
 * re-reads every subscribed path once per interval, compares it with the cache, and on a
 * difference pushes a synthetic NodeCreated event through process so the base client dispatches it
 * as a change. The listener maps, the cache and the subscribe methods share the client's monitor.
 */
package com.talrinor.rediscluster.common.util;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.I0Itec.zkclient.IZkChildListener;
import org.I0Itec.zkclient.IZkDataListener;
import org.I0Itec.zkclient.ZkClient;
import org.I0Itec.zkclient.exception.ZkInterruptedException;
import org.I0Itec.zkclient.serialize.ZkSerializer;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.data.Stat;
import org.apache.zookeeper.proto.WatcherEvent;

public class WyzkClient extends ZkClient {

    // 扫描间隔（毫秒），默认在8到12分钟之间随机
    private long interval;

    /**
     * nextInt(240) yields 0 to 239, so the value lies between 480000 and 719000 ms; being static,
     * it is drawn once per class load and shared by every instance built without an explicit
     * interval.
     */
    private static final long INTERVAL = ((480 + (new Random()).nextInt(240)) * 1000);

    /**
     * Time after which the next scan may run; starting at 0 makes the first pass run as soon as
     * the scan thread starts. Only the scan thread reads or writes it.
     */
    private long lastScan = 0;

    private WyzkstatThread statThread;

    /**
     * Listener sets per path, kept alongside the base client's own registrations so the scan knows
     * which paths to check; the inner HashSets are changed only under the client's monitor.
     */
    private final Map<String, Set<IZkChildListener>> _wychildListener = new ConcurrentHashMap<String, Set<IZkChildListener>>();
    private final Map<String, Set<IZkDataListener>> _wydataListener = new ConcurrentHashMap<String, Set<IZkDataListener>>();
    /**
     * Last Stat read per subscribed path; a path is absent when it has not been read yet or its
     * node was gone at the last read.
     */
    private final Map<String, Stat> _stat = new ConcurrentHashMap<String, Stat>();

    /**
     * Constructors without an interval argument pass the shared INTERVAL.
     */
    public WyzkClient(final String serverstring) {
        this(serverstring, INTERVAL);
    }

    public WyzkClient(final String serverstring, long interval) {
        super(serverstring);
        this.interval = interval;
        // interval must be assigned before init, because the scan thread started there reads it on
        // its first pass.
        init();
    }

    public WyzkClient(final String zkServers, final int sessionTimeout) {
        this(zkServers, sessionTimeout, INTERVAL);
    }

    public WyzkClient(final String zkServers, final int connectionTimeout, long interval) {
        super(zkServers, connectionTimeout);
        this.interval = interval;
        init();
    }

    public WyzkClient(final String zkServers, final int sessionTimeout,
                      final int connectionTimeout) {
        this(zkServers, sessionTimeout, connectionTimeout, INTERVAL);
    }

    public WyzkClient(final String zkServers, final int sessionTimeout,
                      final int connectionTimeout, long interval) {
        super(zkServers, sessionTimeout, connectionTimeout);
        this.interval = interval;
        init();
    }

    public WyzkClient(final String zkServers, final int sessionTimeout,
                      final int connectionTimeout, final ZkSerializer zkSerializer) {
        this(zkServers, sessionTimeout, connectionTimeout, zkSerializer, INTERVAL);
    }

    public WyzkClient(final String zkServers, final int sessionTimeout,
                      final int connectionTimeout, final ZkSerializer zkSerializer, long interval) {
        super(zkServers, sessionTimeout, connectionTimeout, zkSerializer);
        this.interval = interval;
        init();
    }

    private void init() {
        statThread = new WyzkstatThread();
        statThread.start();
        Thread thread = new Thread(new Runnable() {
            public void run() {
                while (!getShutdownTrigger()) {
                    try {
                        // Example: with an interval of 600000 ms, a pass at time T sets lastScan
                        // to T+600000; each 10 s wake before then sleeps again, so passes are
                        // about ten minutes apart, give or take one nap.
                        if (System.currentTimeMillis() > lastScan) {
                            lastScan = System.currentTimeMillis() + interval;
                            // 这里至少要copy一下，不然看到的还是原来的父亲
                            Set<String> paths = new HashSet<String>();
                            paths.addAll(_wydataListener.keySet());
                            paths.addAll(_wychildListener.keySet());
                            for (String path : paths) {
                                try {
                                    // Only a Stat differing from the cache fires an event; native
                                    // events already refresh the cache through the stat thread, so
                                    // a change normally fires here only when its watch event was
                                    // never delivered.
                                    if (updateStat(path)) {
                                        // The event carries no keeper state and is a
                                        // WyWatchedEvent, so process does not re-queue it, since
                                        // the cache is already current, and passes it to the base
                                        // dispatch as a node change on path.
                                        WyWatchedEvent event = new WyWatchedEvent(Watcher.Event.EventType.NodeCreated, null, path);
                                        process(event);
                                    }
                                } catch (Exception e) {
                                    // A path that fails to read is left to the next scan; the
                                    // rest of this pass still runs.
                                }
                            }
                        } else {
                            Thread.sleep(10 * 1000L);
                        }
                    } catch (Exception e) {

                    }
                }
            }
        });
        // Daemon, so this loop does not keep the JVM alive; it ends once the client is closed.
        thread.setDaemon(true);
        thread.setName("WyzkclientScanThread");
        thread.start();
    }

    /**
     * true 表示stat发生了变化，false 表示没有变化
     */
    private boolean updateStat(String path) {
        // exists and readData are separate calls, so a node deleted between them makes readData
        // throw; the callers swallow that and the cache keeps the old Stat until the next read.
        Stat stat = null;
        if (exists(path)) {
            stat = new Stat();
            readData(path, stat);
        } else {
            stat = null;
        }
        // return is stat changed
        return updateStat(path, stat);
    }

    /**
     * true 表示stat发生了变化，false 表示没有变化
     */
    private boolean updateStat(String path, Stat stat) {
        if (path == null) {
            return false;
        }
        // Returns true in three cases: first Stat for the path, a Stat unequal to the cached one,
        // or a cached path whose node is now gone. Both-null and equal Stats return false. Locking
        // the client keeps a refresh from interleaving with subscribe or unsubscribe on the same
        // path.
        synchronized (this) {
            Stat oldStat = _stat.get(path);
            if (oldStat == null) {
                if (stat != null) {
                    _stat.put(path, stat);
                    return true;
                }
            } else {
                if (stat != null) {
                    // stat发生了变化
                    if (!oldStat.equals(stat)) {
                        _stat.put(path, stat);
                        return true;
                    }
                } else {
                    _stat.remove(path);
                    return true;
                }
            }
        }

        return false;
    }

    private void removeStat(String path) {
        _stat.remove(path);
    }

    @Override
    public void process(WatchedEvent event) {
        // A null path marks a connection-state event rather than a node event.
        boolean stateChanged = event.getPath() == null;
        // These node event types can alter the path's Stat, so they trigger a cache refresh.
        boolean dataChanged =
                           event.getType() == Watcher.Event.EventType.NodeDataChanged
                                   || event.getType() == Watcher.Event.EventType.NodeDeleted
                                   || event.getType() == Watcher.Event.EventType.NodeCreated
                                   || event.getType() == Watcher.Event.EventType.NodeChildrenChanged;
        try {
            // 把原生的事件更新到statthread里，由statthread单独处理，便于
            // 同步事件处理机制。对于自己的SendEvent则忽略
            if (!(event instanceof WyWatchedEvent)) {
                if (dataChanged) {
                    statThread.send(event.getPath());
                }
            }
            // 原生分发父亲事件
            super.process(event);
        } finally {
            // Runs in finally so the expiry hand-off happens even when the base dispatch throws.
            if (stateChanged) {
                if (event.getState() == Watcher.Event.KeeperState.Expired) {
                    statThread.send(event.getPath());
                }
            }
        }
    }

    /**
     * Also ends the stat thread; the scan thread ends at its next 10-second check.
     */
    @Override
    public void close() throws ZkInterruptedException {
        super.close();
        // The interrupt wakes the stat thread from take(); it swallows the exception and its loop
        // then sees the trigger set by super.close, so super.close must come first.
        statThread.interrupt();
    }

    /**
     * 支持同一个sever path上多个LISTENER
     * 但只要ADD一个WYZKEVENT就可以遍历出所有LISTENER去分别发事件了
     */
    @Override
    public List<String> subscribeChildChanges(String path, IZkChildListener listener) {
        // Recording the listener, queueing the path and registering with the base client happen
        // under one monitor, so an unsubscribe cannot slip between them. A listener added twice is
        // kept once in the set.
        synchronized (this) {
            Set<IZkChildListener> listeners = _wychildListener.get(path);
            if (listeners == null) {
                listeners = new HashSet<IZkChildListener>();
                _wychildListener.put(path, listeners);
            }
            listeners.add(listener);
            // Queueing the path lets the stat thread cache the current Stat, so once it has run,
            // the first scan compares against that baseline instead of reporting the node as new.
            statThread.send(path);
            return super.subscribeChildChanges(path, listener);
        }
    }

    @Override
    public void unsubscribeChildChanges(String path, IZkChildListener childListener) {
        synchronized (this) {
            Set<IZkChildListener> listeners = _wychildListener.get(path);
            if (listeners != null) {
                listeners.remove(childListener);
                // The cached Stat is dropped only when neither listener kind remains, because
                // either kind keeps the path in the scan.
                if (listeners.isEmpty()) {
                    _wychildListener.remove(path);
                    // 如果data监听都自己删除了，要把stat也删除
                    if (_wydataListener.get(path) == null || _wydataListener.get(path).isEmpty()) {
                        removeStat(path);
                    }
                }
            }
            super.unsubscribeChildChanges(path, childListener);
        }
    }

    @Override
    public void subscribeDataChanges(String path, IZkDataListener listener) {
        synchronized (this) {
            Set<IZkDataListener> listeners = _wydataListener.get(path);
            if (listeners == null) {
                listeners = new HashSet<IZkDataListener>();
                _wydataListener.put(path, listeners);
            }
            listeners.add(listener);
            statThread.send(path);
            super.subscribeDataChanges(path, listener);
        }
    }

    @Override
    public void unsubscribeDataChanges(String path, IZkDataListener dataListener) {
        synchronized (this) {
            Set<IZkDataListener> listeners = _wydataListener.get(path);
            if (listeners != null) {
                listeners.remove(dataListener);
                // Example: a path with one data and one child listener keeps its Stat after the
                // data listener goes and loses it once the child listener is removed too.
                if (listeners.isEmpty()) {
                    _wydataListener.remove(path);
                    // 如果child监听都自己删除了，要把stat也删除
                    if (_wychildListener.get(path) == null || _wychildListener.get(path).isEmpty()) {
                        removeStat(path);
                    }
                }
            }
            super.unsubscribeDataChanges(path, dataListener);
        }
    }

    @Override
    public void unsubscribeAll() {
        // Empties both maps and the cache together, so the next scan finds no paths and later
        // subscriptions start from a fresh Stat.
        synchronized (this) {
            _wychildListener.clear();
            _wydataListener.clear();
            _stat.clear();
            super.unsubscribeAll();
        }
    }

    /**
     * Marks events made by the scan thread, letting process tell them apart from events the
     * ZooKeeper server delivered.
     */
    class WyWatchedEvent extends WatchedEvent {

        public WyWatchedEvent(Watcher.Event.EventType eventType, Watcher.Event.KeeperState keeperState, String path) {
            super(eventType, keeperState, path);
        }

        public WyWatchedEvent(WatcherEvent eventMessage) {
            super(eventMessage);
        }

        @Override
        public String toString() {
            return "WyWatchedEvent state:" + super.getState() + " type:" + super.getType()
                   + " path:" + super.getPath();
        }

        /**
         * Rebuilds the protocol form from the state, type and path, with state and type as integer
         * codes.
         */
        public org.apache.zookeeper.proto.WatcherEvent getWrapper() {
            return new org.apache.zookeeper.proto.WatcherEvent(super.getState().getIntValue(),
                super.getType().getIntValue(), super.getPath());
        }
    }

    /**
     * Single consumer that serialises Stat refreshes, keeping the ZooKeeper reads out of process.
     */
    class WyzkstatThread extends Thread {

        /**
         * Unbounded, so send never blocks its caller; a path queued several times is read several
         * times, and the later reads find the Stat unchanged.
         */
        private BlockingQueue<String> pathsBlockingQueue = new LinkedBlockingQueue<String>();

        WyzkstatThread() {
            super();
            setDaemon(true);
            setName("WyzkstatThread");
        }

        @Override
        public void run() {
            // Exceptions from take or the read are swallowed so one failed path or an interrupt
            // does not end the thread; it stops only once the shutdown trigger is set.
            while (!getShutdownTrigger()) {
                try {
                    // 如果没有需要更新的PATH的话，就lock在这里
                    String path = pathsBlockingQueue.take();
                    if (path != null) {
                        // The result is ignored: this thread only keeps the cache current, and
                        // only the scan thread turns differences into events.
                        updateStat(path);
                    }
                } catch (Exception e) {

                }
            }
        }

        public void send(String path) {
            // Connection-state events such as Expired carry a null path, which the queue refuses.
            if (path != null) {
                pathsBlockingQueue.add(path);
            }
        }
    }

}

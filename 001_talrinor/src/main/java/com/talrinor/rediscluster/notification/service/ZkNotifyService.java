/*
 * Keeps a ZooKeeper connection that registers this client as an ephemeral node and listens for
 * command data written to a node named after fullName. init starts one background thread that
 * calls initZkClient in a loop until the status becomes CONNECTED or CLOSED, and each failed
 * attempt discards the half-built client and sleeps one second. Once connected, the client node is
 * created under the clients path, and the state listener creates it again on reconnect or on a new
 * session. The command listener parses JSON into a command, waits a random delay, then hands the
 * cache client to the matching handler, which can read config JSON back through the same ZkClient.
 * The status field, guarded by lock_status, is shared by the init thread, initZkClient and close.
 */
package com.talrinor.rediscluster.notification.service;

import com.google.gson.Gson;
import com.talrinor.rediscluster.client.ReloadableCacheClient;
import com.talrinor.rediscluster.exeption.DefaultNotifyServiceExceptionProcess;
import com.talrinor.rediscluster.exeption.NotifyServiceExceptionHandle;
import com.talrinor.rediscluster.notification.CommandHandler;
import com.talrinor.rediscluster.notification.NotifyDataProvider;
import com.talrinor.rediscluster.notification.NotifyService;
import com.talrinor.rediscluster.notification.command.CommandProcessors;
import com.talrinor.rediscluster.notification.command.R2mCommand;
import com.talrinor.rediscluster.provider.ZkProvider;
import com.talrinor.rediscluster.serializer.ZkStringSerializer;
import com.talrinor.rediscluster.util.ClientIdentity;

import java.io.Closeable;
import java.io.IOException;
import java.util.Random;

import org.I0Itec.zkclient.IZkDataListener;
import org.I0Itec.zkclient.IZkStateListener;
import org.I0Itec.zkclient.ZkClient;
import org.I0Itec.zkclient.exception.ZkInterruptedException;
import org.apache.zookeeper.Watcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ZookeeperNotifyService
 */
public class ZkNotifyService implements NotifyService, Closeable {

    private static Logger log = LoggerFactory.getLogger(ZkNotifyService.class);
    private ClientIdentity clientIdentity;
    /**
     * Lifecycle state: STAND_BY from construction, INIT_ING during each connection attempt, then
     * CONNECTED or CLOSED. Apart from the constructor, it is read and written only under
     * lock_status.
     */
    private Status status;
    private final Object lock_status = new Object();
    /**
     * Null until an attempt builds a client, and null again after a failed attempt or close.
     * initZkClient treats a non-null value as already started and returns at once.
     */
    private ZkClient serviceClient = null;
    private String fullName;
    private String zkConnectionStr;
    private int zkTimeout;
    private int zkSessionTimeout;

    private NotifyServiceExceptionHandle exceptionHandle;

    private ReloadableCacheClient cacheClient;


    private Thread initWorkingThread;

    /**
     * Calls initZkClient back to back. The pause between failed attempts is the one-second sleep
     * inside initZkClient, and the thread ends on the first status check that sees CONNECTED or
     * CLOSED.
     */
    private class ZkInitThread extends Thread {

        @Override
        public void run() {
            while (true) {
                synchronized (lock_status) {
                    if (status == Status.CONNECTED || status == Status.CLOSED) {
                        return;
                    }
                }
                initZkClient();
            }
        }
    }

    /**
     * Takes the name, connection string and both timeouts from the provider and uses the default
     * exception handler.
     */
    public ZkNotifyService(ZkProvider zkProvider) {
        this(zkProvider.getClientIdentity().getFullName(),
                zkProvider.getZkConnectionStr(),
                zkProvider.getZkSessionTimeout(),
                zkProvider.getZkTimeout(),
                new DefaultNotifyServiceExceptionProcess());
    }

    /**
     * Same as the provider constructor, but failures go to the supplied exception handler.
     */
    public ZkNotifyService(ZkProvider zkProvider, NotifyServiceExceptionHandle exceptionHandle) {
        this(zkProvider.getClientIdentity().getFullName(),
                zkProvider.getZkConnectionStr(),
                zkProvider.getZkSessionTimeout(),
                zkProvider.getZkTimeout(),
                exceptionHandle);
    }

    @Deprecated
    public ZkNotifyService(String fullName, String zkConnectionStr, int zkSessionTimeout, int zkTimeout) {
        this(fullName, zkConnectionStr, zkSessionTimeout, zkTimeout, new DefaultNotifyServiceExceptionProcess());
    }

    private ZkNotifyService(String fullName, String zkConnectionStr,
                            int zkSessionTimeout, int zkTimeout, NotifyServiceExceptionHandle exceptionHandle) {
        this.fullName = fullName;
        this.zkConnectionStr = zkConnectionStr;
        this.zkSessionTimeout = zkSessionTimeout;
        this.zkTimeout = zkTimeout;
        this.status = Status.STAND_BY;
        this.exceptionHandle = exceptionHandle;
        // A Thread can be started only once, so this single instance is why init may start it only
        // while the status is still STAND_BY and the thread is new.
        this.initWorkingThread = new ZkInitThread();
    }

    /**
     * Stores the cache client and identity, then starts the init thread at most once. A second
     * call, or a call after close, does nothing because the status is no longer STAND_BY or the
     * thread is no longer NEW. The fields are assigned before the null check, so a null identity
     * still overwrites them.
     */
    public void init(ReloadableCacheClient reloadableCacheClient, ClientIdentity clientIdentity) {
        this.cacheClient = reloadableCacheClient;
        this.clientIdentity = clientIdentity;
        // A null identity stops start-up here because registerClient and the state listener both
        // dereference it.
        if (clientIdentity == null){
            log.error("[Notify Service] clientIdentity is null !! skip start !!!");
            return;
        }
        log.info("[Notify Service] start with CID {} ", clientIdentity.toString());

        //只允许启动一次
        synchronized (lock_status) {
            if (this.status != Status.STAND_BY || initWorkingThread.getState() != Thread.State.NEW) {
                return;
            }
            initWorkingThread.start();
        }

    }

    /**
     * Makes one connection attempt. It is synchronized on this, so it cannot overlap close,
     * registerClient or updateClientInfo. It marks INIT_ING, builds the ZkClient with a string
     * serializer, subscribes to the command node and to session state, registers the client node,
     * and finally marks CONNECTED.
     */
    private synchronized void initZkClient() {
        if (this.serviceClient == null) {
            synchronized (lock_status) {
                if (status == Status.CLOSED) {
                    log.warn("[Notify Service] had closed ! ");
                    return;
                }
                this.status = Status.INIT_ING;
                log.debug("[Notify Service] is loading ! ");
            }
        } else {
            return;
        }

        try {
            serviceClient = new ZkClient(zkConnectionStr, zkSessionTimeout,
                    zkTimeout, new ZkStringSerializer());
            serviceClient.subscribeDataChanges("/wy-redis/command/" + fullName, new ZkRemoteCommandListener());
            serviceClient.subscribeStateChanges(new ZkStateCommandListener());
        } catch (Exception e) {
            // serviceClient is still null if the ZkClient constructor itself threw, so only a
            // client that was actually built is unsubscribed and closed.
            if (serviceClient != null) {
                serviceClient.unsubscribeAll();
                serviceClient.close();;
                serviceClient = null;
            }
            try {
                // An interrupt during this pause is swallowed. The init thread's next status check
                // decides whether to retry.
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
            }

            return;
        }

        //注册
        registerClient();
        // Reached even when registration failed, because registerClient hands its errors to the
        // exception handler instead of throwing.
        synchronized (lock_status) {
            this.status = Status.CONNECTED;
        }
        log.info("[Notify Service] serviceClient started , Connected to {} !", zkConnectionStr);
    }

    /**
     * 更新client存活节点信息
     */
    private synchronized void updateClientInfo(String content) {
        // Writes content into this client's node if it exists. Otherwise it creates the node as
        // ephemeral, so the node disappears when the session ends. The persistent parent node is
        // ensured first.
        String fullName = clientIdentity.getFullName();
        String appClientPath = "/wy-redis/clients" + "/" + fullName;
        initAppClientPath(appClientPath);
        try {
            String clientPath = appClientPath + "/" + clientIdentity.toString();
            if (serviceClient.exists(clientPath)) {
                serviceClient.writeData(clientPath, content);
            } else {
                log.info("[Notify Service] recreating client ephemeral path {}", clientPath);
                serviceClient.createEphemeral(clientPath, content);
            }
        } catch (Exception e) {
            exceptionHandle.handleRegisterClientException(e);
        }
    }

    /**
     * 为client创建存活节点
     */
    private synchronized void registerClient() {
        // Deletes any existing node for this client before creating a fresh ephemeral one, so the
        // node is created by the current session. The node's data is cacheClient.toString().
        String fullName = clientIdentity.getFullName();
        String appClientPath = "/wy-redis/clients" + "/" + fullName;
        initAppClientPath(appClientPath);
        try {
            // Example: for full name app1 and identity string cid, the node is
            // /wy-redis/clients/app1/cid.
            String clientPath = appClientPath + "/" + clientIdentity.toString();
            if (serviceClient.exists(clientPath)) {
                log.info("[Notify Service] Remove existed client path {}" , clientPath);
                serviceClient.delete(clientPath);
            }
            serviceClient.createEphemeral(clientPath, cacheClient.toString());
            log.info("[Notify Service] start client ephemeral path {}", clientPath);
        } catch (Exception e) {
            exceptionHandle.handleRegisterClientException(e);
        }
    }

    /**
     * 启动client存活节点的时，创建对应应用client存在的永久节点
     */
    private void initAppClientPath(String appClientPath) {
        // createPersistent with true also creates missing parents, so /wy-redis/clients need not
        // exist beforehand. An interrupt is ignored and other errors are only passed to the
        // handler's log, so callers go on to create the child node regardless.
        try {
            if (!serviceClient.exists(appClientPath)) {
                log.info("[Notify Service] first client ! start app-client dir");
                serviceClient.createPersistent(appClientPath, true);
            }
        /* handle sub thread interrupt*/ } catch (ZkInterruptedException e) {
        } catch (Exception e) {
            exceptionHandle.log(e);
        }
    }

    @Override
    public synchronized void close() throws IOException {
        log.warn("[Notify Service] close ZkNotifyService");
        // Synchronized like initZkClient and registerClient, so a start-up in progress finishes
        // first. CLOSED is set next so the init thread and initZkClient stop before the client is
        // torn down.
        synchronized (lock_status) {
            this.status = Status.CLOSED;
        }
        // The interrupt ends the thread only if it is blocked; otherwise its loop ends on the
        // CLOSED check.
        if (!initWorkingThread.isInterrupted()) {
            try {
                initWorkingThread.interrupt();
            } catch (Exception e){
            }
        }

        if (this.serviceClient != null) {
            try {
                serviceClient.unsubscribeAll();
                serviceClient.close();
            } catch (Exception e) {
            } finally {
                // serviceClient is cleared even if unsubscribe or close threw.
                serviceClient = null;
            }
        }

    }


    /**
     * Registers the client node again on SyncConnected and on a new session, because an ephemeral
     * node does not survive its session. Session establishment errors are only logged.
     */
    public class ZkStateCommandListener implements IZkStateListener {

        public void handleStateChanged(Watcher.Event.KeeperState state) throws Exception {
            if (state.equals(Watcher.Event.KeeperState.SyncConnected)) {
                log.info("[Notify Service] Session reconnected register {} " , clientIdentity.toString());
                registerClient();
            }
        }

        public void handleNewSession() throws Exception {
            log.info("[Notify Service] New Session register {} " , clientIdentity.toString());
            registerClient();
        }

        public void handleSessionEstablishmentError(Throwable error) throws Exception {
            log.error("[Notify Service] Session Establishment Error", error);
        }
    }

    /**
     * Handles data changes on the command node. It is also passed to command handlers as their
     * data provider, reading config JSON through the shared serviceClient.
     */
    public class ZkRemoteCommandListener implements IZkDataListener, NotifyDataProvider {

        /**
         * Null data is ignored. Otherwise the string is parsed as an R2mCommand and a handler is
         * looked up. After a pause from nextInt(3000), i.e. 0 to 2999 ms, the handler applies the
         * changes to cacheClient. Locking this listener runs commands one at a time, and any
         * exception is logged and rethrown to ZkClient.
         */
        public void handleDataChange(String dataPath, Object data) throws Exception {
            log.info("[Notify Config] changed path:{},changed value:{}", dataPath, data);
            if (data == null) {
                return;
            }
            synchronized (this) {
                try {
                    R2mCommand r2mCommand = new Gson().fromJson((String) data, R2mCommand.class);
                    CommandHandler handler = CommandProcessors.getCommandHandler(r2mCommand);
                    if (handler != null) {
                        int sleep = new Random().nextInt(3000);
                        log.info("[Notify Config] random sleep {}ms ", sleep);
                        Thread.sleep(sleep);
                        //执行
                        handler.processChanges(cacheClient, this, fullName);
                    }
                } catch (Exception e) {
                    log.error("", e);
                    throw e;
                }
            }
        }

        public void handleDataDeleted(String dataPath) throws Exception {
            log.info("[Notify Config] config deleted,changed path:{} ", dataPath);
        }

        @Override
        public String getRwConfigJson(String appName) {
            // The path comes from ZkProvider for the given appName, and serviceClient must be open
            // when this is called.
            return serviceClient.readData(ZkProvider.getRwConfigPath(appName));
        }

        @Override
        public String getNodeConfigJson(String appName) {
            return serviceClient.readData(ZkProvider.getNodeConfigPath(appName));
        }

    }

}

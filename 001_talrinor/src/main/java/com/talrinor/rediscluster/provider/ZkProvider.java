/*
 * Supplies a Redis cluster client with its node list, data-center id, and pool and read-write
 * settings, reading each from ZooKeeper paths keyed by the client's full name. getClusterNodes
 * runs init, which connects once, reads the node text and parses it. It then runs localProc, which
 * either saves those nodes to a static local store or, when none were loaded, refills the set from
 * that store, so a ZooKeeper outage can still yield the last saved nodes. Every other read goes
 * through getDataByPath, which opens and closes its own connection on each call. The node set and
 * dcId are instance state shared by these steps.
 */
package com.talrinor.rediscluster.provider;

import com.google.gson.Gson;
import redis.clients.jedis.HostAndPort;
import com.talrinor.rediscluster.cc.ApiTopo;
import com.talrinor.rediscluster.config.v1.ZkNodesConfig;
import com.talrinor.rediscluster.config.v2.NodesConfig;
import com.talrinor.rediscluster.config.v2.ReadWriteConfig;
import com.talrinor.rediscluster.exeption.NoNodesException;
import com.talrinor.rediscluster.exeption.ZkConnectionException;
import com.talrinor.rediscluster.notification.LocalService;
import com.talrinor.rediscluster.notification.NotifyService;
import com.talrinor.rediscluster.notification.service.ZkNotifyService;
import com.talrinor.rediscluster.serializer.ZkStringSerializer;
import com.talrinor.rediscluster.util.ClientIdentity;
import com.talrinor.rediscluster.util.EncryptUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.I0Itec.zkclient.ZkClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZkProvider implements IProvider {
	private static Logger log = LoggerFactory.getLogger(ZkProvider.class);

	/**
	 * In milliseconds; the shorter constructors use it for the connection timeout, the session
	 * timeout, or both, whichever is not given.
	 */
	protected static final int DEFAULT_SESSION_TIMEOUT = 60000;
	protected static final String DEFAULT_PASSWORD = "";
	/**
	 * Starts empty; init replaces it with the parsed set, localProc may add stored nodes into it,
	 * and getClusterNodes returns this same instance.
	 */
	private Set<HostAndPort> jedisClusterNodes = new HashSet<HostAndPort>();

	public static final String PATH_APP_CONFIG = "/wy-redis/app_config";
	public static final String PATH_WR_CONFIG = "/wy-redis/rw_config";
	public static final String PATH_COMMAND = "/wy-redis/command";
	public static final String PATH_APP_CLIENT = "/wy-redis/clients";

	public static final String R2M_APP_PATH_PREFIX = "/wy-redis/app/";
	public static final String DC_MAPPING = "/wy-redis/dc";
    public static final String JDOS_DATACENTER = "JDOS_DATACENTER";


    /**
     * Static, so all providers in the process share one store, with entries keyed by full name.
     */
    private static final LocalService localService = new LocalService();

	private final ClientIdentity clientIdentity;
	private String token;
	private String appName;
	private String zkConnectionStr;
	private int zkTimeout;
	private int zkSessionTimeout;
	private String password;
    private String tenantName;
    private String tenantApp;
    private String groupName;
    /**
     * Stays null until localProc restores it from the local store; the topology entries written to
     * the store carry this value.
     */
    private Integer dcId = null;
    /**
     * Set only after a read that yields at least one node.
     */
    private boolean loadedFromZk = false;

	/**
	 * The shorter constructors delegate with an empty token and empty password where none is
	 * given, and 60000 ms for each missing timeout.
	 */
	public ZkProvider(String appName, String zkConnectionStr) {
		this(appName, zkConnectionStr, "", DEFAULT_SESSION_TIMEOUT, DEFAULT_SESSION_TIMEOUT, "");
	}

	@Deprecated
	public ZkProvider(String appName, String zkConnectionStr, int zkTimeout) {
		this(appName, zkConnectionStr, "", zkTimeout, DEFAULT_SESSION_TIMEOUT, "");
	}

	public ZkProvider(String appName, String zkConnectionStr, int zkTimeout, int zkSessionTimeout) {
		this(appName, zkConnectionStr, "", zkTimeout, zkSessionTimeout, "");
	}

	@Deprecated
	public ZkProvider(String appName, String zkConnectionStr, String token, int zkTimeout) {
		this(appName, zkConnectionStr, token, zkTimeout, DEFAULT_SESSION_TIMEOUT, "");
	}

	public ZkProvider(String appName, String zkConnectionStr, String token, int zkTimeout, int zkSessionTimeout) {
		this(appName, zkConnectionStr, token, zkTimeout, zkSessionTimeout, "");
	}

	public ZkProvider(String appName, String zkConnectionStr, String password) {
		this(appName, zkConnectionStr, "", DEFAULT_SESSION_TIMEOUT, DEFAULT_SESSION_TIMEOUT, password);
	}

	public ZkProvider(String appName, String zkConnectionStr, int zkTimeout, int zkSessionTimeout, String password) {
		this(appName, zkConnectionStr, "", zkTimeout, zkSessionTimeout, password);
	}

	/**
	 * Without tenant parameters, ClientIdentity is built from appName alone and the tenant fields
	 * stay null. The password is kept as returned by EncryptUtil.decrypt, and that form is what
	 * getPassword and getConfig hand out.
	 */
	public ZkProvider(String appName, String zkConnectionStr, String token, int zkTimeout, int zkSessionTimeout, String password) {
        this.appName = appName;
        this.zkConnectionStr = zkConnectionStr;
		this.token = token;
        this.zkTimeout = zkTimeout;
		this.zkSessionTimeout = zkSessionTimeout;
		this.clientIdentity = new ClientIdentity(appName);
		this.password = EncryptUtil.decrypt(password);
    }

    @Deprecated
	public ZkProvider(String appName, String zkConnectionStr, int zkTimeout, String password) {
		this(appName, zkConnectionStr, "", zkTimeout, DEFAULT_SESSION_TIMEOUT, password);
	}

    @Deprecated
    public ZkProvider(String appName, String zkConnectionStr, String token, int zkTimeout, String password) {
        this(appName, zkConnectionStr, token, zkTimeout, DEFAULT_SESSION_TIMEOUT, password);
    }

	public ZkProvider(String tenantName, String tenantApp, String groupName, String appName, String zkConnectionStr) {
		this(tenantName, tenantApp, groupName, appName, zkConnectionStr, "", DEFAULT_SESSION_TIMEOUT, DEFAULT_SESSION_TIMEOUT, "");
	}

	@Deprecated
	public ZkProvider(String tenantName, String tenantApp, String groupName, String appName, String zkConnectionStr,
			int zkTimeout) {
		this(tenantName, tenantApp, groupName, appName, zkConnectionStr, "", zkTimeout, DEFAULT_SESSION_TIMEOUT, "");
	}

	public ZkProvider(String tenantName, String tenantApp, String groupName, String appName, String zkConnectionStr,
			int zkTimeout, int zkSessionTimeout) {
		this(tenantName, tenantApp, groupName, appName, zkConnectionStr, "", zkTimeout, zkSessionTimeout, "");
	}

	public ZkProvider(String tenantName, String tenantApp, String groupName, String appName, String zkConnectionStr,
			String token, int zkTimeout, int zkSessionTimeout) {
		this(tenantName, tenantApp, groupName, appName, zkConnectionStr, token, zkTimeout, zkSessionTimeout, "");
	}

	public ZkProvider(String tenantName, String tenantApp, String groupName, String appName, String zkConnectionStr,
			String token, int zkTimeout, int zkSessionTimeout, String password) {
		this.tenantName = tenantName;
		this.tenantApp = tenantApp;
		this.groupName = groupName;
		this.appName = appName;
		this.zkConnectionStr = zkConnectionStr;
		this.token = token;
		this.zkTimeout = zkTimeout;
		this.zkSessionTimeout = zkSessionTimeout;
		// Tenant, tenant app, group and app all feed ClientIdentity, whose full name selects every
		// ZooKeeper path this provider reads.
		this.clientIdentity = new ClientIdentity(tenantName, tenantApp, groupName, appName);
		this.password = EncryptUtil.decrypt(password);
	}

    /**
     * Loads the node set from ZooKeeper at most once: after a successful load later calls return
     * without connecting. A failure, or nodes taken from the local store, leave it unloaded, so
     * the next call tries again.
     */
    private void init() {
        if (loadedFromZk)
            return;

        log.info("[ZkProvider] Init cluster with zk :" + zkConnectionStr + "/" + getFullName());
        ZkClient zk = null;
        try {
            // Arguments are the session timeout and then the connection timeout; the string
            // serializer makes readData return text.
            zk = new ZkClient(zkConnectionStr, zkSessionTimeout, zkTimeout, new ZkStringSerializer());
			// An empty token means no auth; otherwise the digest credential is the full name and
			// the token joined by a colon.
			if (!token.isEmpty()) {
				log.info("[ZkProvider] Connect to R2M app: {} with token", getFullName());
				zk.addAuthInfo("digest", (getFullName() + ":" + token).getBytes());
			}
            String nodeInfoString = zk.<String> readData(R2M_APP_PATH_PREFIX + getFullName());
            log.info("[ZkProvider] Got cluster nodes info :\n" + nodeInfoString);
            // If parsing throws, the previous set is kept; an empty parse still replaces it, which
            // later sends localProc to the local store.
            this.jedisClusterNodes = new ZkNodesConfig(nodeInfoString).getClusterNodes();
        } catch (Exception e) {
            log.error("[ZkProvider] failed to get redis server info " + this.toString(), e);
            // Every failure in the block becomes ZkConnectionException, and the finally block
            // still closes the client.
            throw new ZkConnectionException("connect to zk failed " + e.getMessage() + this.toString(), e);
        } finally {
            if (zk != null) {
                try {
                    zk.close();
                } catch (Exception e) {
                    log.error("[ZkProvider] failed to get redis server info", e);
                }
            }
        }

        // Checked after the client is closed; the empty set stays assigned and loadedFromZk stays
        // false, so the next call retries.
        if (jedisClusterNodes.size() == 0) {
            throw new NoNodesException("nodes is empty at " + this.zkConnectionStr + " " + R2M_APP_PATH_PREFIX + getFullName());
        }
        loadedFromZk = true;
	}

	public synchronized Set<HostAndPort> getClusterNodes() {
		try {
			// Errors from init are only logged, so a failed read falls through to localProc with
			// whatever set is held.
			init();
		} catch (Exception e) {
			log.warn(e.toString());
		}
        // Runs on every call, even after a successful load, so each call rewrites the local store
        // entry.
        localProc();
		return this.jedisClusterNodes;
	}

    @Override
    public Integer getDcId() {
        // The key is a JVM system property; if it is unset or absent from the mapping the result
        // is null. Each call reads ZooKeeper again.
        return getDcMappings().get(System.getProperty(JDOS_DATACENTER));
    }

    private Map<String/*machine-room*/, Integer/*dcId*/> getDcMappings() {
        Map<String, Integer> dcInfo = new HashMap<String, Integer>();
        try {
            String dcString = getDataByPath(DC_MAPPING);
            if (dcString != null) {
                // Expects one room:id pair per line; the id follows the last colon, so "a:b:7"
                // maps "a:b" to 7.
                String[] dcMappings = dcString.trim().split("\n");
                for (String dc : dcMappings) {
                    dc = dc.trim();
                    int index = dc.lastIndexOf(":");
                    // Lines without a colon are skipped.
                    if (index != -1) {
                        dcInfo.put(dc.substring(0, index), Integer.parseInt(dc.substring(index + 1)));
                    }
                }
            }
        } catch (Exception e) {
            // A non-numeric id stops parsing and keeps the entries read so far; a connection
            // failure gives an empty map, so getDcId then returns null.
            log.error("Failed to get dc info. Exception: " + e.getMessage());
        }

        return dcInfo;
    }

    private String getDataByPath(String path) {
        ZkClient zk = null;
        try {
            zk = new ZkClient(zkConnectionStr, zkSessionTimeout, zkTimeout, new ZkStringSerializer());
			if (!token.isEmpty()) {
				log.info("[ZkProvider] Connect to R2M app: {} with token", getFullName());
				zk.addAuthInfo("digest", (getFullName() + ":" + token).getBytes());
			}
            // A missing node returns null rather than throwing, which the config readers treat as
            // nothing to reload.
            if (zk.exists(path)) {
				return zk.<String> readData(path);
            } else {
				log.info("[ZkProvider] Config path : " + path + " is empty on " + zkConnectionStr);
                return null;
            }
		} catch (Exception e) {
			log.error("failed to get info", e);
			// All callers catch this: getConfig falls back to the object it was given and
			// getDcMappings to an empty map.
			throw new ZkConnectionException("connect to zk failed " + e.getMessage(), e);
		} finally {
			if (zk != null) {
				try {
					zk.close();
				} catch (Exception e) {
					log.error("[ZkProvider] failed to get data", e);
				}
			}
		}
	}

	public NodesConfig getConfig(NodesConfig nodesConfig) {
		log.info("[ZkProvider] reloading JedisPoolConfig on startup");
		// Set before the read so the fallback object also carries the decrypted password.
		nodesConfig.setPassword(password);
		try {
			String configJson = getDataByPath(getNodeConfigPath(getFullName()));
			if(configJson == null){
				log.info("[ZkProvider] skip reloading JedisPoolConfig");
				return nodesConfig;
			}
			NodesConfig config =  new Gson().fromJson(configJson, NodesConfig.class);
			// Any password in the JSON is replaced with the constructor's value.
			config.setPassword(password);
			return config;
		} catch (Exception e) {
			log.error("[ZkProvider] reload JedisPoolConfig err ", e);
			return nodesConfig;
		}
	}

	public ReadWriteConfig getConfig(ReadWriteConfig readWriteConfig) {
		log.info("[ZkProvider] reloading ReadWriteConfig on startup");
		try {
			String configJson = getDataByPath(getRwConfigPath(getFullName()));
			if(configJson == null){
				log.info("[ZkProvider] skip reloading ReadWriteConfig");
				return readWriteConfig;
			}
			// The parameter is reassigned only after parsing succeeds, so a parse error returns
			// the caller's original object.
			readWriteConfig = new Gson().fromJson(configJson, ReadWriteConfig.class);
			return readWriteConfig;
		} catch (Exception e) {
			log.error("[ZkProvider] reload ReadWriteConfig err ", e);
			return readWriteConfig;
		}
	}

	public NotifyService getNotifyService() {
        // Builds a new service on each call with the same connection string and timeouts.
        return new ZkNotifyService(getFullName(), zkConnectionStr, zkSessionTimeout, zkTimeout);
	}

	@Override
	public String toString() {
		// Leaves out the token and password.
		return "ZkProvider{" +
                "appName='" + appName + '\'' +
                ", jedisClusterNodes=" + jedisClusterNodes +
				", zkConnectionStr='" + zkConnectionStr + '\'' +
                ", zkTimeout=" + zkTimeout +
				", zkSessionTimeout=" + zkSessionTimeout +
                '}';
    }

	public ClientIdentity getClientIdentity() {
		return clientIdentity;
	}

	public String getZkConnectionStr() {
        return this.zkConnectionStr;
    }

    public int getZkSessionTimeout() {
        return this.zkSessionTimeout;
    }

    public int getZkTimeout() {
        return this.zkTimeout;
    }

	/**
	 * For example, "demo" gives "/wy-redis/rw_config/demo"; getConfig passes the full name here,
	 * as it does to getNodeConfigPath.
	 */
	public static String getRwConfigPath(String appName) {
		return PATH_WR_CONFIG + "/" + appName;
	}

	public static String getNodeConfigPath(String appName) {
		return PATH_APP_CONFIG + "/" + appName;
	}

	/**
	 * Taken from the client identity rather than the appName field.
	 */
	public String getAppName() {
		return this.clientIdentity.getAppName();
	}

	public String getFullName() {
		return this.clientIdentity.getFullName();
	}

	public String getPassword() {
		return password;
	}

    private void localProc() {
        // Nodes in hand are saved with the id from getDcId, which costs another ZooKeeper read,
        // while each topology entry carries the dcId field instead.
        if (jedisClusterNodes.size() > 0) {
            List<ApiTopo> topo = new LinkedList<ApiTopo>();
            for (HostAndPort item : jedisClusterNodes) {
                ApiTopo data = new ApiTopo();
                data.setIp(item.getHost());
                data.setPort(item.getPort());
                data.setDcId(dcId);
                topo.add(data);
            }
            LocalService.LocalData localData = new LocalService.LocalData(getDcId(), topo);
            localService.config2Local(getFullName(), localData);
        } else {
            // With no nodes, the saved entry for this full name refills the set and restores dcId;
            // a missing entry leaves the set empty.
            LocalService.LocalData localData = localService.configFromLocal(getFullName());
            if (localData == null) {
                return;
            }
            this.dcId = localData.getDcId();
            for (ApiTopo item : localData.getTopo()) {
                jedisClusterNodes.add(new HostAndPort(item.getIp(), item.getPort()));
            }
        }
    }
}

/*
 * Keeps a cache client in step with a remote configuration server over HTTP. Construction picks a
 * random server from a comma-separated list and registers; if that fails, it falls back to the
 * locally saved dcId and topology. init then saves that state, applies any held config and starts
 * a single-thread timer. The timer sends keepalives and, on every sixtieth tick, re-registers and
 * re-saves. Each successful response may update dcId, interval, topo and config. A config with a
 * newer commitId is split into commands for the handlers, which read their JSON back through this
 * class as the data provider.
 */
package com.talrinor.rediscluster.notification.service;

import com.google.gson.Gson;
import redis.clients.jedis.HostAndPort;
import com.talrinor.rediscluster.cc.ApiConfig;
import com.talrinor.rediscluster.cc.ApiResult;
import com.talrinor.rediscluster.cc.ApiTopo;
import com.talrinor.rediscluster.cc.KeepAliveApiReport;
import com.talrinor.rediscluster.cc.RegisterApiReport;
import com.talrinor.rediscluster.cc.base.BaseApiReport;
import com.talrinor.rediscluster.client.ReloadableCacheClient;
import com.talrinor.rediscluster.notification.CommandHandler;
import com.talrinor.rediscluster.notification.LocalService;
import com.talrinor.rediscluster.notification.NotifyDataProvider;
import com.talrinor.rediscluster.notification.NotifyService;
import com.talrinor.rediscluster.notification.command.CommandProcessors;
import com.talrinor.rediscluster.notification.command.R2mCommand;
import com.talrinor.rediscluster.util.ClientIdentity;
import com.talrinor.rediscluster.util.HttpUtil;

import java.io.Closeable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CCNotifyService implements NotifyService, NotifyDataProvider, Closeable {
    private static final Logger log = LoggerFactory.getLogger(CCNotifyService.class);

    private static final String URL_REGISTER    = "/api/register";
    private static final String URL_KEEPALIVE   = "/api/keepalive";

    private static final String DATA_CENTER_KEY = "JDOS_DATACENTER";
    private static final int SERIAL_NO = 0;
    /**
     * Ticks per cycle: ticks 1 to 59 send keepalive, and the 60th re-registers.
     */
    private static final int REFRESH_TIME = 60;
    /**
     * Minimum number of attempts per api call. A longer address list raises it to one attempt per
     * server.
     */
    private static final int RETRY_TIMES = 3;
    /**
     * Milliseconds slept before retrying when rotation lands on the same server.
     */
    private static final int RETRY_INTERVAL = 200;

    private static final String REGISTER = "register";
    private static final String KEEPALIVE = "keepalive";

    private final String token;
    private final String dcName;
    private final long startTime;

    private final ClientIdentity clientIdentity;

    /**
     * Holds the non-empty pieces of the constructor's comma-separated argument. The address field
     * is one of them unless the list is empty.
     */
    private final List<String> addressList = new ArrayList<String>();
    private String address;

    /**
     * Null until a server response or the local file supplies it. Keepalive reports carry it.
     */
    private Integer dcId = null;
    /**
     * Seconds between timer ticks. A response can change it, and the next scheduled wait picks up
     * the new value.
     */
    private Integer interval = 120;
    /**
     * Replaced as a whole by responses or the local file. getTopo copies it into a set.
     */
    private List<ApiTopo> topo = new LinkedList<ApiTopo>();
    private ApiConfig config = null;
    private int commitId = 0;

    /**
     * Null until init, so config received during construction is held and applied at init instead.
     */
    private ReloadableCacheClient cacheClient = null;

    private final static LocalService localService = new LocalService();
    /**
     * The local service is static; each instance keeps its own tick count and timer thread, and
     * closing it shuts only its own pool.
     */
    private final AtomicInteger count = new AtomicInteger(0);
    private final static Random rand = new Random();

    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(1);

    private static final String DC_SWITCH_IP = "__IP_ROUTER__";

    public CCNotifyService(String address, String token, ClientIdentity clientIdentity) {
        this.address = setAddress(address);
        this.token = token;
        this.clientIdentity = clientIdentity;
        this.startTime = convertStartTime(clientIdentity.getStartTime());
        this.dcName = getDcName();
        log.info("[CCNotifyService] dcName = {} clientIdentity = {}", dcName, clientIdentity);
        // Runs last because register builds its report from addressList, address, token, startTime
        // and dcName, all set just above.
        postConstructor();
    }

    @Override
    public void init(ReloadableCacheClient reloadableCacheClient, ClientIdentity clientIdentity) {
        this.cacheClient = reloadableCacheClient;
        // Saves whatever register or the local fallback produced before any handlers run.
        config2Local();
        // Applies the config held since construction; earlier calls returned early while
        // cacheClient was null.
        handleConfig();
        startPing();
    }

    @Override
    public void close() {
        if (!pool.isShutdown()) {
            pool.shutdown();
        }
    }

    public Integer getDcId() {
        return dcId;
    }

    public Set<HostAndPort> getTopo() {
        // Builds a fresh set on each call, so equal host-and-port pairs collapse and callers
        // cannot reach topo.
        Set<HostAndPort> set = new HashSet<HostAndPort>();
        for (ApiTopo item : topo) {
            set.add(new HostAndPort(item.getIp(), item.getPort()));
        }
        return set;
    }

    private void postConstructor() {
        // Tries the server first and the saved file second. If both fail, dcId stays null and topo
        // stays empty.
        if (register()) {
            log.info("[Topo] regoister success !");
        } else {
            log.warn("[Topo] regoister failed !");
            if (configFromLocal()) {
                log.info("[Topo] configFromLocal success !");
            } else {
                log.error("[Topo] configFromLocal failed too !");
            }
        }
    }

    private void startPing() {
        class IntervalTask implements Runnable {
            @Override
            public void run() {
                // apiProc and LocalService catch their own exceptions, so a failed call returns
                // instead of ending the chain of ticks.
                if (count.incrementAndGet() >= REFRESH_TIME) {
                    count.set(0);
                    register();
                    config2Local();
                } else {
                    keepalive();
                }
                // The next tick is scheduled after the work, so ticks never overlap and a slow
                // call pushes the next one back.
                pool.schedule(new IntervalTask(), interval, TimeUnit.SECONDS);
            }
        }
        pool.schedule(new IntervalTask(), interval, TimeUnit.SECONDS);
    }

    private long convertStartTime(String dateTime) {
        // Parses the dotted form in the default time zone. Any failure, including null input,
        // leaves the current time.
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd'T'HH.mm.ss");
        long start = System.currentTimeMillis();
        try {
            start = format.parse(dateTime).getTime();
        } catch (Exception e) { }
        return start;
    }

    private boolean register() {
        return api(REGISTER);
    }

    private boolean keepalive() {
        log.debug("[api] keepalive success !");
        return api(KEEPALIVE);
    }

    private boolean api(String type) {
        String url, param;
        if (REGISTER.equals(type)) {
            url = URL_REGISTER;
            param = buildRegisterParam();
        } else {
            url = URL_KEEPALIVE;
            param = buildKeepAliveParam();
        }
        boolean success = false;
        // For example, two servers allow 3 attempts (A, B, A), while five servers allow 5, one per
        // server.
        int retryNum = Math.max(RETRY_TIMES, addressList.size());
        for (int i = 0; i < retryNum; i++) {
            // address persists across calls. On success the loop breaks before rotating, so the
            // next call starts at the server that answered.
            if (apiProc("http://" + address + url, param)) {
                success = true;
                break;
            } else {
                log.warn("[api] access {} failed !", address + url);
            }
            // Rotation moves on from the current address, so every server is tried in turn. The
            // pause is taken only when the next try hits the same server.
            if (flushAddress(i)) {
                try {
                    Thread.sleep(RETRY_INTERVAL);
                } catch(Exception e) {}
            }
        }
        return success;
    }

    /**
     * Returns true only for a non-error status. The body is parsed and update applied before ret
     * is set, so an exception there, including one from a config handler, is logged and counts as
     * a failure.
     */
    private boolean apiProc(String url, String param) {
        boolean ret = false;
        try {
            long start = System.currentTimeMillis();
            HttpUtil.HttpResult result = HttpUtil.sendPost(param, url);
            log.info("[apiProc][cost] {}ms", System.currentTimeMillis() - start);
            ApiResult apiResult = new Gson().fromJson(result.getData(), ApiResult.class);
            log.info("[apiProc][{}] {}", result.getStatus().value(), apiResult.getInfo() != null ? apiResult.getInfo() : "");
            if (!result.getStatus().isError()) {
            	update(apiResult);
                ret = true;
            }
        } catch (Exception e) {
            log.error("[apiProc] {}", e.getMessage());
        }
        return ret;
    }

    private void update(ApiResult apiResult) {
        // dcId, interval, topo and config are replaced only when the response carries them.
        if (apiResult.getDcId() != null) {
            dcId = apiResult.getDcId();
            log.info("[update][dcId] -> {}", dcId);
        }
        if (apiResult.getInterval() != null && !interval.equals(apiResult.getInterval())) {
            interval = apiResult.getInterval();
            log.info("[update][interval] -> {}s", interval);
        }
        if (apiResult.getTopo() != null) {
            topo = apiResult.getTopo();
        }
        if (apiResult.getConfig() != null) {
            config = apiResult.getConfig();
            // Runs on every response that carries config; handleConfig itself decides by commitId
            // whether anything is applied.
            handleConfig();
        }
    }

    /**
     * Register sends the data-center name, while keepalive sends the dcId assigned by the server
     * instead.
     */
    private String buildRegisterParam() {
        RegisterApiReport register = new RegisterApiReport();
        buildApiReport(register);
        register.setDc(dcName);
        return new Gson().toJson(register);
    }

    private String buildKeepAliveParam() {
        KeepAliveApiReport keepAlive = new KeepAliveApiReport();
        buildApiReport(keepAlive);
        keepAlive.setDcId(dcId);
        return new Gson().toJson(keepAlive);
    }

    private void buildApiReport(BaseApiReport base) {
        base.setAppName(clientIdentity.getAppName());
        base.setTenancyApp(clientIdentity.getTenantApp());
        base.setTenancyName(clientIdentity.getTenantName());
        base.setGroupName(clientIdentity.getGroupName());
        base.setIp(clientIdentity.getIp());
        base.setPid(clientIdentity.getPid());
        base.setVersion(clientIdentity.getVersion());
        base.setUuid(clientIdentity.getUuid());
        base.setStartTime(startTime);
        base.setCommitId(commitId);
        base.setToken(token);
        base.setSerialNo(SERIAL_NO);
    }

    @Override
    public String getRwConfigJson(String name) {
        return getConfigJson(name, CommandProcessors.ReloadRwConfig);
    }

    @Override
    public String getNodeConfigJson(String name) {
        return getConfigJson(name, CommandProcessors.ReloadNodes);
    }

    /**
     * Only the client's own full name gets an answer. The same key that selected the handler in
     * handleConfig holds that handler's JSON payload. Returns null when there is no config or for
     * any other name.
     */
    private String getConfigJson(String name, String key) {
        if (name.equals(clientIdentity.getFullName())
                && config != null && config.getConfig() != null) {
            return config.getConfig().get(key);
        }
        return null;
    }

    private void handleConfig() {
        // Before init there is no client to change. commitId stays put, so the pending config is
        // applied later.
        if (null == cacheClient) {
            return;
        }
        // commitId表示上一次的变更版本号，比该值大才需要做新的参数变更
        if (null == config || null == config.getConfig() || config.getCommitId() <= commitId) {
            log.info("[handleConfig] without newConfig !");
            return;
        }
        // Recorded before the handlers run, so if one throws and apiProc retries on another
        // server, this commit is not applied twice.
        commitId = config.getCommitId();
        log.info("[handleConfig] {} -> [{}] ", commitId, config.getConfig());
        // Every key is treated as a command type. An unknown key, which getCommandHandler throws
        // for, is logged and skipped.
        for (Map.Entry<String, String> item : config.getConfig().entrySet()) {
            R2mCommand r2mCommand = new R2mCommand();
            r2mCommand.setType(item.getKey());
            CommandHandler handler;
            try {
                handler = CommandProcessors.getCommandHandler(r2mCommand);
            } catch (RuntimeException e) {
                log.error("[handleConfig] {}", e.getMessage());
                continue;
            }
            if (handler != null) {
                // Each handler gets this service as its data provider, plus the full name that
                // getConfigJson matches against.
                handler.processChanges(cacheClient, this, clientIdentity.getFullName());
            }
        }
    }

    private String setAddress(String addressText) {
        // For example, "h1:80,,h2:80" gives two entries, because empty pieces are dropped.
        for (String address : addressText.split(",")) {
            if (address != null && !address.isEmpty()) {
                addressList.add(address);
            }
        }
        if (addressList.size() < 1) {
            log.error("[CCProvider] invalid address !");
            return "";
        }
        // A random start spreads first requests over the servers. With no servers, an empty
        // address is returned.
        int index = rand.nextInt(addressList.size());
        String address = addressList.get(index);
        log.info("[CCProvider] setAddress {} -> {}", index, address);
        return address;
    }

    /**
     * Moves to the address after the current one and returns true when that is the current one
     * again, as with a single address. With no addresses there is nothing to move to.
     */
    private boolean flushAddress(int tryNum) {
        String current = address;
        if (addressList.isEmpty()) {
            return false;
        }
        // For example, with three servers and the current one at index 2, (2 + 1) % 3 = 0 wraps to
        // the first.
        int index = (addressList.indexOf(current) + 1) % addressList.size();
        address = addressList.get(index);
        return address.equals(current);
    }

    private void config2Local() {
        // Snapshots the current dcId and topo. A failed write is only logged by LocalService.
        LocalService.LocalData localData = new LocalService.LocalData(dcId, topo);
        localService.config2Local(clientIdentity.getFullName(), localData);
    }

    private boolean configFromLocal() {
        boolean loaded = false;
        LocalService.LocalData data = localService.configFromLocal(clientIdentity.getFullName());
        if (null != data) {
            topo = data.getTopo();
            dcId = data.getDcId();
            loaded = true;
        }
        return loaded;
    }

    private String getDcName() {
        return System.getProperty(DATA_CENTER_KEY);
    }
}

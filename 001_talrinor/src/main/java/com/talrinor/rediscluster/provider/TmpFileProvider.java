/*
 * Deprecated file-backed provider that reads and writes a node list in "r2m_cluster_nodes.tmp"
 * inside a caller-given directory. getClusterNodes loads the file through init, at most once per
 * instance, into jedisClusterNodes. saveClusterNodes overwrites that file in place with one node
 * per line. The config overloads return their argument, and the notification service and
 * data-center id are null.
 */
package com.talrinor.rediscluster.provider;

import redis.clients.jedis.HostAndPort;
import com.talrinor.rediscluster.config.v1.ZkNodesConfig;
import com.talrinor.rediscluster.config.v2.NodesConfig;
import com.talrinor.rediscluster.config.v2.ReadWriteConfig;
import com.talrinor.rediscluster.exeption.ConfigErrorException;
import com.talrinor.rediscluster.exeption.NoNodesException;
import com.talrinor.rediscluster.notification.NotifyService;
import com.talrinor.rediscluster.util.ClientIdentity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class TmpFileProvider implements IProvider, IRecorder {
    private Logger log = LoggerFactory.getLogger(getClass());
    public static final String R2M_TEMP_FILENAME = "r2m_cluster_nodes.tmp";

    /**
     * While this set is non-empty, init skips the file, so later saves are not re-read into this
     * instance.
     */
    private Set<HostAndPort> jedisClusterNodes = new HashSet<HostAndPort>();

    private final ClientIdentity clientIdentity;
    private String path;
    private String filePath;
    /**
     * Identity name used by the deprecated single-argument constructor, which never replaces it.
     */
    private String appName = "ua-TmpFileProvider";

    public TmpFileProvider(String appName, String path) {
        // Adds a trailing slash so the filename joins cleanly. "/var/cache/app" becomes
        // "/var/cache/app/", giving filePath "/var/cache/app/r2m_cluster_nodes.tmp". An empty path
        // leaves filePath as the bare filename, relative to the working directory.
        if (path != null && !path.isEmpty() && !path.endsWith("/")) {
            path = path.concat("/");
        }
        this.path = path;
        this.filePath = path + R2M_TEMP_FILENAME;
        this.appName = appName;
        this.clientIdentity = new ClientIdentity(appName);
    }

    @Deprecated
    public TmpFileProvider(String path) {
        if (path != null && !path.isEmpty() && !path.endsWith("/")) {
            path = path.concat("/");
        }
        this.path = path;
        this.filePath = path + R2M_TEMP_FILENAME;
        this.clientIdentity = new ClientIdentity(appName);
    }

    /**
     * Returns early while nodes are cached or when the file is absent, leaving the set empty in
     * that case. Otherwise it joins all lines with "\n" and takes the set ZkNodesConfig returns
     * for that text. Read or parse exceptions become ConfigErrorException.
     */
    public void init() {
        if (jedisClusterNodes.size() > 0) {
            return;
        }
        File file = new File(filePath);
        if (!file.exists()) {
            return;
        }

        StringBuilder nodesList = new StringBuilder();
        InputStreamReader reader = null;
        BufferedReader br = null;
        try {
            reader = new InputStreamReader(new FileInputStream(file));
            br = new BufferedReader(reader);
            String line = "";
            while (line != null) {
                line = br.readLine();
                if (line != null) {
                    log.info(line);
                    nodesList.append(line);
                    nodesList.append("\n");
                }
            }
            jedisClusterNodes = new ZkNodesConfig(nodesList.toString()).getClusterNodes();
        } catch (Exception e) {
            log.error("Got Exception when get nodes from file", e);
            throw new ConfigErrorException("Got Exception when get nodes from file", e);
        } finally {
            // Closing the BufferedReader closes the wrapped reader as well. Close errors are
            // logged and swallowed.
            try {
                if (br != null) {
                    br.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                log.error("", e);
            }
        }
        // An existing file that yields no nodes throws NoNodesException instead of returning an
        // empty set.
        if (jedisClusterNodes.size() == 0) {
            throw new NoNodesException("ClusterNodes is empty using " + path + R2M_TEMP_FILENAME);
        }
    }

    @Override
    public synchronized Set<HostAndPort> getClusterNodes() {
        init();
        return this.jedisClusterNodes;
    }

    @Override
    public ClientIdentity getClientIdentity() {
        return this.clientIdentity;
    }

    @Override
    public boolean saveClusterNodes(Set<HostAndPort> nodes) {
        // Resolved to an absolute file, so an empty path refers to the working directory, which
        // already exists.
        File dir = new File(path).getAbsoluteFile();
        if (!dir.exists()) {
            if (dir.mkdirs()) {
                log.info("dst {} is created.", dir.getAbsolutePath());
            } else {
                log.error("failed to create tmp dir for saving config.");
                throw new ConfigErrorException("failed to create tmp dir for saving config.");
            }
        } else {
            log.info("dst {} is existed.", dir.getAbsolutePath());
        }

        // One node per line, in HostAndPort's text form.
        StringBuilder nodesList = new StringBuilder();
        for (HostAndPort node : nodes) {
            nodesList.append(node.toString());
            nodesList.append("\n");
        }

        File file = new File(filePath);
        BufferedWriter out = null;
        try {
            // FileWriter truncates filePath and writes into it directly, using the platform
            // default charset. There is no temp file or rename step.
            out = new BufferedWriter(new FileWriter(file));
            out.write(nodesList.toString());
            out.flush();
            out.close();
            // Returns true once the content is written and closed. The finally block's second
            // close has no further effect.
            return true;

        } catch (IOException e) {
            log.error("Got Exception when save nodes to file", e);
            throw new ConfigErrorException("save ClusterNodes tmp config file failed at "+ file.getAbsolutePath(), e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                log.error("", e);
            }
        }
    }

    @Override
    public NodesConfig getConfig(NodesConfig nodesConfig) {
        return nodesConfig;
    }

    @Override
    public ReadWriteConfig getConfig(ReadWriteConfig readWriteConfig) {
        return readWriteConfig;
    }

    @Override
    public NotifyService getNotifyService() {
        // No notification service here; callers receive null.
        return null;
    }

    @Override
    public Integer getDcId() {
        // No data-center id here; callers receive null.
        return null;
    }

    @Override
    public String toString() {
        return "TmpFileProvider{" +
                "path='" + path + '\'' +
                ", filePath='" + filePath + '\'' +
                '}';
    }

    @Override
    public String getAppName() {
        return clientIdentity.getAppName();
    }
}

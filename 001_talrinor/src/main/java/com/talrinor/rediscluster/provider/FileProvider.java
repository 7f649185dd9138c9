/*
 * Caches Redis cluster node addresses in a file under the user's home directory, in a folder named
 * after the application, and serves them back as a provider. getClusterNodes loads the file
 * through init, at most once per instance, into jedisClusterNodes. saveClusterNodes writes a new
 * list to a randomly named sibling file and then renames it over the cached file. The config
 * overloads return their argument, and the notification service and data-center id are null.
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
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileProvider implements IProvider, IRecorder {
    private Logger log = LoggerFactory.getLogger(getClass());
    public static final String R2M_TEMP_FILENAME = "r2m_cluster_nodes.tmp";

    /**
     * Filled by init. While this set is non-empty, init returns at once, so a later
     * saveClusterNodes call is not re-read into this instance.
     */
    private Set<HostAndPort> jedisClusterNodes = new HashSet<HostAndPort>();

    private final ClientIdentity clientIdentity;
    private String path;
    private String filePath;

    public FileProvider(String appName) {
        // Example: appName "orders" with home "/home/u" gives path "/home/u/.r2m/orders/" and
        // filePath "/home/u/.r2m/orders/r2m_cluster_nodes.tmp".
        this.path = System.getProperty("user.home").concat("/.r2m/").concat(appName).concat("/");
        this.filePath = path + R2M_TEMP_FILENAME;
        this.clientIdentity = new ClientIdentity(appName);
    }

    /**
     * Returns without loading when nodes are already cached or the file is absent, so a missing
     * file leaves the set empty instead of throwing. Otherwise it joins every line with "\n" and
     * replaces the set with the one ZkNodesConfig returns for that text. Any read or parse
     * exception is logged and rethrown as ConfigErrorException.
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
            // Closing the BufferedReader also closes the reader it wraps. Close failures are only
            // logged, never rethrown.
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
        // Reached only after the file was read, so an existing file whose content yields no nodes
        // fails here rather than returning an empty set.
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
        // Creates the whole directory chain when it is absent. If that fails, the method throws
        // before any write is tried.
        File dir = new File(path);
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

        // The list is written to a UUID-suffixed file first, and the final file is replaced only
        // by the rename after that write has completed.
        String tmpFileName = filePath + "." + UUID.randomUUID().toString();
        File tmpFile = new File(tmpFileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(tmpFile);
            out.write(nodesList.toString().getBytes());
            out.flush();
            // Forces the written bytes to the storage device before the rename.
            out.getFD().sync();
            // Closed before the rename. The repeat close in finally then has no further effect.
            out.close();
            File file = new File(filePath);
            // A failed rename removes the temp file and fails the save.
            if(tmpFile.renameTo(file)){
                log.info("save nodes to tmp file {}  success", file.getAbsoluteFile());
            } else {
                tmpFile.delete();
                throw new ConfigErrorException("save ClusterNodes tmp config file failed at " + file.getAbsolutePath());
            }
        } catch (IOException e) {
            log.error("Got Exception when save nodes to file", e);
            throw new ConfigErrorException("save ClusterNodes tmp config file failed at " + tmpFile.getAbsolutePath(), e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                log.error("", e);
            }
        }

        // Returns true on every normal path. Every failure surfaces as ConfigErrorException, never
        // as false.
        return true;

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
        return "FileProvider{" +
                "path='" + path + '\'' +
                ", filePath='" + filePath + '\'' +
                '}';
    }

    @Override
    public String getAppName() {
        return clientIdentity.getAppName();
    }
}

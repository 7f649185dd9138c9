package com.talrinor.rediscluster.common.meta;

import java.util.Objects;

/**
 * The master of a data node, as in the "master" object of /cacheCluster/dataNodes/{name}. A node is
 * used only while its master is available; virtualNodeCount gives its points on the hash ring and
 * its pool weight. Value equality, so an unchanged node keeps its pools.
 */
public class Master {

    private String  host;

    private int     port;

    private boolean available;

    private int     virtualNodeCount;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public int getVirtualNodeCount() {
        return virtualNodeCount;
    }

    public void setVirtualNodeCount(int virtualNodeCount) {
        this.virtualNodeCount = virtualNodeCount;
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, port, available, virtualNodeCount);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        Master other = (Master) obj;
        return port == other.port && available == other.available && virtualNodeCount == other.virtualNodeCount
                && Objects.equals(host, other.host);
    }
}

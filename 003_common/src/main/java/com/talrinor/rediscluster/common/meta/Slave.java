package com.talrinor.rediscluster.common.meta;

import java.util.Objects;

/**
 * A slave of a data node, as in the "slaves" list of /cacheCluster/dataNodes/{name}. Unavailable
 * slaves are dropped by the shards. Value equality, so an unchanged node keeps its pools.
 */
public class Slave {

    private String  host;

    private int     port;

    private boolean available;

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

    @Override
    public int hashCode() {
        return Objects.hash(host, port, available);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        Slave other = (Slave) obj;
        return port == other.port && available == other.available && Objects.equals(host, other.host);
    }
}

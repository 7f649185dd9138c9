package com.talrinor.rediscluster.common.meta;

/**
 * The master of a data node, as in the "master" object of /cacheCluster/dataNodes/{name}: host, port
 * and availability as a slave has them, plus virtualNodeCount. A node is used only while its master
 * is available; virtualNodeCount gives its points on the hash ring and its pool weight. Value
 * equality, so an unchanged node keeps its pools.
 */
public class Master extends Slave {

    private int     virtualNodeCount;

    public int getVirtualNodeCount() {
        return virtualNodeCount;
    }

    public void setVirtualNodeCount(int virtualNodeCount) {
        this.virtualNodeCount = virtualNodeCount;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + virtualNodeCount;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && virtualNodeCount == ((Master) obj).virtualNodeCount;
    }
}

package com.talrinor.rediscluster.common.meta;

import java.util.List;
import java.util.Objects;

/**
 * The JSON of /cacheCluster/dataNodes/{name}: {"master":{...},"slaves":[...]}. The name comes from
 * the path. The slave list stays mutable, since the shards remove unavailable slaves from it.
 * Value equality, so an unchanged node keeps its pools.
 */
public class DataNode {

    private Master      master;

    private List<Slave> slaves;

    public Master getMaster() {
        return master;
    }

    public void setMaster(Master master) {
        this.master = master;
    }

    public List<Slave> getSlaves() {
        return slaves;
    }

    public void setSlaves(List<Slave> slaves) {
        this.slaves = slaves;
    }

    @Override
    public int hashCode() {
        return Objects.hash(master, slaves);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        DataNode other = (DataNode) obj;
        return Objects.equals(master, other.master) && Objects.equals(slaves, other.slaves);
    }
}

package com.talrinor.rediscluster.common.meta;

/**
 * The JSON of /cacheCluster/application_v2/{app}, e.g.
 * {"id":"P1","version":1,"mversion":2,"writeParallel":2,"readParallel":2}. id prefixes every key,
 * mversion picks the sharding (1 consistent hash, else partitions), version is the routing version.
 */
public class AppConfig {

    private String id;

    private int    version;

    private int    mversion;

    private int    writeParallel;

    private int    readParallel;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getMversion() {
        return mversion;
    }

    public void setMversion(int mversion) {
        this.mversion = mversion;
    }

    public int getWriteParallel() {
        return writeParallel;
    }

    public void setWriteParallel(int writeParallel) {
        this.writeParallel = writeParallel;
    }

    public int getReadParallel() {
        return readParallel;
    }

    public void setReadParallel(int readParallel) {
        this.readParallel = readParallel;
    }
}

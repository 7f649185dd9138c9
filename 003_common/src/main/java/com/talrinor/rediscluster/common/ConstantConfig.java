/*
 * Shared constants for the cluster: path strings under "/cacheCluster", the charset, a default
 * cache duration of 30 * 60, hash-ring and concurrency limits, the two-level partition counts and
 * two configuration version numbers.
 */
package com.talrinor.rediscluster.common;

public interface ConstantConfig {

    /**数据节点路径**/
    public final static String DATA_NODES_PATH      = "/cacheCluster/dataNodes";

    /**应用节点路径**/
    public final static String APPLICATION_PATH     = "/cacheCluster/application";
    
    public final static String APPLICATION_PATH_V2  = "/cacheCluster/application_v2";

    
    /**字符集**/
    public final static String CHAR_SET            = "UTF-8";
    
    /**默认缓存时长**/
    public final static int     TTL_TIME            = 30 * 60;
    
    /*********      hash环上虚拟节点数      ************/
    public final static int     VIRTUAL_NODE_COUNT  = 50;
    
    /********* 单个应用写redis最大的并发数   ***********/
    public final static int     MAX_WPARALLEL  = 12;
    
    /********* 单个应用读redis最大的并发数   ***********/
    public final static int     MAX_RPARALLEL  = 12;
    
    
    
    /*********      单机间权重的增量倍数     ************/
    public final static int     MAX_WEIGHT          = 2;
    
    public final static String  MAX_APP_ID         = "/cacheCluster/maxappid";
    
    /********      分隔路径的符号   ************/
    public final static String PATH_SPIT           = "/";
    
    /******   在线监控器地址     **********/
    public final static String MONITOR_CLUSTER_PATH = "/cacheCluster/monitorcluster/monitors";
    /**
     * Same as MONITOR_CLUSTER_PATH with "/monitor" appended.
     */
    public final static String MONITOR_PATH         = "/cacheCluster/monitorcluster/monitors/monitor";
    
    /******   2层分区    **********/
    public final static long PARTION_NUM           = 1024;
    
    /**
     * PARTION_NUM above gives partitions 0 to 1023, each of which PartionRouter.validateRoute
     * requires to have an owner; this is the count at the second level.
     */
    public final static long SECOND_SLOT_NUM       = 16;
    
    
    public final static String MONITRO_SERVERS = "/cacheCluster/monitorcluster/servers";
    
    public final static int CONFIG_VERSINO_FIRST = 1;
    public final static int CONFIG_VERSION_SECOND = 2;
}

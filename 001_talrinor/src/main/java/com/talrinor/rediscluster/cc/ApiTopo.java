package com.talrinor.rediscluster.cc;

/**
 * One node of the topology, as the config center and the local cache file list it.
 */
public class ApiTopo {

    private String ip;
    private int port;
    private Integer dcId;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setDcId(Integer dcId) {
        this.dcId = dcId;
    }
}

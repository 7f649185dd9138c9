/*
 * Holds the values one report sends, filled in through setters only. No getter exists, so nothing
 * in this class reads them back.
 */
package com.talrinor.rediscluster.cc.base;

/**
 * Fields shared by the register and keep-alive reports; the field names are the JSON keys.
 */
public class BaseApiReport {
    /**
     * The String fields stay null until set and the numeric ones stay zero, so a report sent
     * before every setter is called carries those defaults.
     */
    private String appName;
    private String tenancyApp;
    private String tenancyName;
    private String groupName;
    private String ip;
    private String pid;
    private String version;
    private String uuid;
    private long startTime;
    /**
     * Same int type as ApiConfig.getCommitId, so the commit id of the config in use can be
     * reported exactly as it was received.
     */
    private int commitId;
    private String token;
    private int serialNo;

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setTenancyApp(String tenancyApp) {
        this.tenancyApp = tenancyApp;
    }

    public void setTenancyName(String tenancyName) {
        this.tenancyName = tenancyName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setCommitId(int commitId) {
        this.commitId = commitId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setSerialNo(int serialNo) {
        this.serialNo = serialNo;
    }
}

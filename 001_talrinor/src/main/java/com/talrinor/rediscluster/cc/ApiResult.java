/*
 * Holds one API response: an info string, a list of ApiTopo entries, an ApiConfig, a dcId and an
 * interval. Values are gathered by the chained Builder and handed to the private constructor by
 * build(), and the public setters can change any field afterwards. Nothing is checked, so any
 * field may be null.
 */
package com.talrinor.rediscluster.cc;

import java.util.List;

public class ApiResult {

    private String info;
    private List<ApiTopo> topo;
    private ApiConfig config;
    private Integer dcId;
    private Integer interval;

    /**
     * Leaves every field null; being private, it can be called only from inside this class or
     * through reflection.
     */
    private ApiResult() {

    }

    public void setDcId(Integer dcId) {
        this.dcId = dcId;
    }

    public Integer getDcId() {
        return this.dcId;
    }

    public void setInterval(Integer interval) {
        this.interval = interval;
    }

    public Integer getInterval() {
        return this.interval;
    }

    /**
     * Copies each builder field by reference, so the topo list is shared with the caller, while
     * later builder calls do not change this instance.
     */
    private ApiResult(Builder builder) {
        this.info = builder.info;
        this.config = builder.config;
        this.topo = builder.topo;
        this.dcId = builder.dcId;
        this.interval = builder.interval;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public List<ApiTopo> getTopo() {
        return topo;
    }

    public void setTopo(List<ApiTopo> topo) {
        this.topo = topo;
    }

    public ApiConfig getConfig() {
        return config;
    }

    public void setConfig(ApiConfig config) {
        this.config = config;
    }

    /**
     * Each setter returns the same builder so calls chain, and an unset value stays null; every
     * build() call makes a new ApiResult from the current values.
     */
    public static class Builder {
        private String info;
        private ApiConfig config;
        private List<ApiTopo> topo;
        private Integer dcId;
        private Integer interval;

        public Builder() {

        }

        public Builder info(String info) {
            this.info = info;
            return this;
        }

        public Builder config(ApiConfig config) {
            this.config = config;
            return this;
        }

        public Builder topo(List<ApiTopo> topo) {
            this.topo = topo;
            return this;
        }

        public Builder dcId(Integer dcId) {
            this.dcId = dcId;
            return this;
        }

        public Builder interval(Integer interval) {
            this.interval = interval;
            return this;
        }

        public ApiResult build() {
            return new ApiResult(this);
        }

    }

}

package com.talrinor.rediscluster.cc;

import java.util.Map;

/**
 * Config pushed by the config center: keys of config are command type names, values their JSON
 * payload. commitId rises with every change.
 */
public class ApiConfig {

    private int commitId;
    private Map<String, String> config;

    public int getCommitId() {
        return commitId;
    }

    public Map<String, String> getConfig() {
        return config;
    }
}

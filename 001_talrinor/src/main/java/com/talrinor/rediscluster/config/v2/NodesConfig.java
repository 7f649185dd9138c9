package com.talrinor.rediscluster.config.v2;

import com.talrinor.r2m.client.jedis.JedisPoolConfig;

import java.util.Set;

import redis.clients.jedis.HostAndPort;

/**
 * Per-client connection settings. Gson builds it through the no-arg constructor, so the field
 * initialisers are the defaults for anything the JSON leaves out: 2000 ms timeouts and a default
 * pool.
 */
public class NodesConfig {
  // use version to mark if config data change
  private int version = -1;

  // connect timeout
  private int redisTimeOut = 2000;

  // read timeout
  private int socketTimeout = 2000;

  private String password;

  private JedisPoolConfig poolConfig = new JedisPoolConfig();

  private Set<HostAndPort> nodes;

  public int getVersion() {
    return this.version;
  }

  public void setVersion(final int version) {
    this.version = version;
  }

  public int getRedisTimeOut() {
    return this.redisTimeOut;
  }

  public void setRedisTimeOut(final int redisTimeOut) {
    this.redisTimeOut = redisTimeOut;
  }

  public int getSocketTimeout() {
    return this.socketTimeout;
  }

  public String getPassword() {
    return this.password;
  }

  public void setPassword(final String password) {
    this.password = password;
  }

  public JedisPoolConfig getPoolConfig() {
    return this.poolConfig;
  }

  public void setPoolConfig(final JedisPoolConfig poolConfig) {
    this.poolConfig = poolConfig;
  }

  public Set<HostAndPort> getNodes() {
    return this.nodes;
  }

  public void setNodes(final Set<HostAndPort> nodes) {
    this.nodes = nodes;
  }

  // the password is left out of the log text
  @Override
  public String toString() {
    return "NodesConfig{version=" + version + ", redisTimeOut=" + redisTimeOut + ", socketTimeout="
        + socketTimeout + ", poolConfig=" + poolConfig + ", nodes=" + nodes + "}";
  }
}

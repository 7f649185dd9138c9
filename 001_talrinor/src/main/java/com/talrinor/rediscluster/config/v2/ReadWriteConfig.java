/*
 * Holds mutable client read/write settings with defaults: redirection limit, read and write drop
 * rates, read-write policy, sync acknowledgement count and timeout, per-key pipeline timeout,
 * monitoring flag and an optional client data-center id. Every field has a plain getter and
 * setter. clone gives a field-by-field copy, so a caller can change primitive settings on one copy
 * without touching another.
 */
package com.talrinor.rediscluster.config.v2;

import com.talrinor.rediscluster.util.RWPolicy;

public class ReadWriteConfig implements Cloneable {
  // use version to mark if config data change
  private int version = -1;

  private int maxRedirections = 5;

  // write drop rate
  private int writeDropRate = 0;

  // read drop rate
  private int readDropRate = 0;

  // how client read and write data
  private RWPolicy readWritePolicy = RWPolicy.MASTER_READ;

  // need redis to ack sync
  private int syncNum = 0;

  // sync timeout
  private int syncTimeout = 500;

  // pipeline timeout
  private int pipelineTimeoutPerKey = 200;

  private boolean monitorEnable = true;

  /**
   * Null means no data-center id has been set, which the boxed type allows.
   */
  private Integer clientDcId = null;

  // read drop rate
  public int getReadDropRate() {
    return this.readDropRate;
  }

  // read drop rate
  public void setReadDropRate(final int readDropRate) {
    this.readDropRate = readDropRate;
  }

  // write drop rate
  public int getWriteDropRate() {
    return this.writeDropRate;
  }

  // write drop rate
  public void setWriteDropRate(final int writeDropRate) {
    this.writeDropRate = writeDropRate;
  }

  // read write policy
  public RWPolicy getReadWritePolicy() {
    return this.readWritePolicy;
  }

  // read write policy
  public void setReadWritePolicy(final RWPolicy readWritePolicy) {
    this.readWritePolicy = readWritePolicy;
  }

  /**
   * Looks the policy up by name through RWPolicy.valueOfString, so the result for an unknown name
   * is whatever that method returns or throws.
   */
  public void setReadWritePolicy(final String readWritePolicy) {
    this.readWritePolicy = RWPolicy.valueOfString(readWritePolicy);
  }

  public int getMaxRedirections() {
    return this.maxRedirections;
  }

  public void setMaxRedirections(final int maxRedirections) {
    this.maxRedirections = maxRedirections;
  }

  public int getVersion() {
    return this.version;
  }

  public void setVersion(final int version) {
    this.version = version;
  }

  public int getSyncNum() {
    return this.syncNum;
  }

  public void setSyncNum(final int syncNum) {
    this.syncNum = syncNum;
  }

  public int getSyncTimeout() {
    return this.syncTimeout;
  }

  public void setSyncTimeout(final int syncTimeout) {
    this.syncTimeout = syncTimeout;
  }

  public int getPipelineTimeoutPerKey() {
    return pipelineTimeoutPerKey;
  }

  public void setPipelineTimeoutPerKey(final int pipelineTimeoutPerKey) {
    this.pipelineTimeoutPerKey = pipelineTimeoutPerKey;
  }

  public boolean isMonitorEnable() {
    return monitorEnable;
  }

  public void setMonitorEnable(final boolean monitorEnable) {
    this.monitorEnable = monitorEnable;
  }

  public Integer getClientDcId() {
    return clientDcId;
  }

  public void setClientDcId(final Integer clientDcId) {
    this.clientDcId = clientDcId;
  }

  /**
   * Uses Object.clone, so primitives are copied but the RWPolicy and Integer references are
   * shared. Because the class implements Cloneable, super.clone does not throw here despite the
   * declared exception.
   */
  @Override
  public ReadWriteConfig clone() throws CloneNotSupportedException {
    return (ReadWriteConfig) super.clone();
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append(" maxRedirections:" + this.maxRedirections);
    builder.append(" ,version:" + this.version);
    builder.append(" ,readWritePolicy:" + this.readWritePolicy);
    return builder.toString();
  }
}

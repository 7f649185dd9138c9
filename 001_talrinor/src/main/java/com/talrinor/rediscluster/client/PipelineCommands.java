/*
 * Factory methods for pipelines on this client. pipelined returns the slot-routed
 * PipelinedCacheClusterClient. The getPipeline overloads return a ConcurrentPipeline and take an
 * optional timeout in milliseconds, ReadWriteConfig and ExecutorService.
 */
package com.talrinor.rediscluster.client;

import com.talrinor.rediscluster.config.v2.ReadWriteConfig;

import java.util.concurrent.ExecutorService;

public interface PipelineCommands {

    public PipelinedCacheClusterClient pipelined(int timeout_ms);

    public PipelinedCacheClusterClient pipelined();

    public ConcurrentPipeline getPipeline();

    public ConcurrentPipeline getPipeline(int timeoutInMs);

    public ConcurrentPipeline getPipeline(ReadWriteConfig readWriteConfig);

    public ConcurrentPipeline getPipeline(int timeoutInMs, ReadWriteConfig readWriteConfig);

    public ConcurrentPipeline getPipeline(ReadWriteConfig readWriteConfig, ExecutorService executorService);

    public ConcurrentPipeline getPipeline(int timeoutInMs, ExecutorService executorService);

    public ConcurrentPipeline getPipeline(int timeoutInMs, ReadWriteConfig readWriteConfig, ExecutorService executorService);

}

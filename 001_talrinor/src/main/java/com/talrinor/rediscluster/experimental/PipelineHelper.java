/*
 * Runs a caller-supplied batch of commands on a pipelined cluster client and flushes it. handle
 * queues the commands, then sync or syncAndReturnAll sends them. The client is closed in a finally
 * block either way, so each PipelineHelper is good for one call.
 */
package com.talrinor.rediscluster.experimental;

import com.talrinor.rediscluster.client.PipelinedCacheClusterClient;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @描述: redis的管道操作类
 */
public class PipelineHelper {

    private List<Object> res = new ArrayList<Object>();
    PipelinedCacheClusterClient pipelined = null;
    private PipelineHandler pipelineHandler;

    public PipelineHelper(PipelinedCacheClusterClient pipelined, PipelineHandler pipelineHandler) {
        this.pipelined = pipelined;
        this.pipelineHandler = pipelineHandler;

    }

    public List<Object> syncAndReturnAll() {
        try {
            pipelineHandler.handle(pipelined);
            res = pipelined.syncAndReturnAll();
        } finally {
            if (null != pipelined) {
                pipelined.close();
            }
        }
        return res;
    }

    public void sync() {
        try {
            pipelineHandler.handle(pipelined);
            // sync sends the batch without collecting replies; syncAndReturnAll is the variant
            // that returns them.
            pipelined.sync();
        } finally {
            if (null != pipelined) {
                pipelined.close();
            }
        }
    }


    public static abstract class PipelineHandler {

        /**
         * 
         * @描述: 管道执行的逻辑
         * @param pipelinedClient
         */
        public abstract void handle(PipelinedCacheClusterClient pipelinedClient);
    }

}

/*
 * Queues pipelined commands by the connection each key routes to, then sends and reads each
 * connection's batch in parallel on an executor. It returns one reply per queued command, in the
 * order the commands were added. addCommand fills two shared structures: keys records each
 * command's key and connection in add order, and clientCommands holds one PipelineCommandGroup per
 * connection. execute starts one future per group that writes the group's commands and then reads
 * their replies. complete joins those futures and rebuilds the ordered result from the
 * per-connection, per-key reply queues.
 */
package com.talrinor.rediscluster.client;

import com.talrinor.r2m.client.jedis.Builder;
import com.talrinor.r2m.client.jedis.Client;
import com.talrinor.r2m.client.jedis.JedisClusterConnectionHandler;
import redis.clients.jedis.Protocol;
import com.talrinor.rediscluster.client.encoder.ValueAndEncoder;
import com.talrinor.rediscluster.config.v2.ReadWriteConfig;
import com.talrinor.rediscluster.exeption.PipelineOpException;
import com.talrinor.rediscluster.util.RWPolicy;
import com.talrinor.rediscluster.util.RWTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

public class ConcurrentPipeline extends AbstractPipeline {

    /**
     * One entry per added command, in add order. complete walks this list to put replies back in
     * that order, and the same key may appear several times.
     */
    private final List<KeyAndClient> keys = new ArrayList<>();

    /**
     * Commands routed to the same Client object share one group, so each connection gets a single
     * batch.
     */
    private final Map<Client, PipelineCommandGroup> clientCommands = new HashMap<>();

    /**
     * Reads go to masters by default; only the constructors that take a ReadWriteConfig replace
     * this policy.
     */
    private RWPolicy rwPolicy = RWPolicy.MASTER_READ;

    private ExecutorService pipelineExecutor;

    protected ConcurrentPipeline(JedisClusterConnectionHandler connectionHandler, final int timeoutInMs, final ExecutorService pipelineExecutor) {
        super(connectionHandler, timeoutInMs);
        this.pipelineExecutor = pipelineExecutor;
    }

    protected ConcurrentPipeline(JedisClusterConnectionHandler connectionHandler, final ReadWriteConfig readWriteConfig, final ExecutorService executorService) {
        // The timeout passed up is 2000 times the configured per-key pipeline timeout, so a
        // configured value of 3 gives 6000.
        super(connectionHandler, 2000 * readWriteConfig.getPipelineTimeoutPerKey());
        this.pipelineExecutor = executorService;
        this.rwPolicy = readWriteConfig.getReadWritePolicy();
    }

    protected ConcurrentPipeline(JedisClusterConnectionHandler connectionHandler, int timeoutInMs, final ReadWriteConfig readWriteConfig, final ExecutorService executorService) {
        super(connectionHandler, timeoutInMs);
        this.pipelineExecutor = executorService;
        this.rwPolicy = readWriteConfig.getReadWritePolicy();
    }

    @Override
    protected <K, R> void addCommand(final Protocol.Command commandName, final int rw, final Builder<R> builder, final K key, final ValueAndEncoder... values) {
        // A replica is asked for only when the command is tagged as a read and the policy is
        // SLAVE_READ; every other command uses the non-replica lookup.
        Client c = getPipelinedClient(key, rw == RWTag.R && rwPolicy == RWPolicy.SLAVE_READ);
        keys.add(new KeyAndClient(key, c));
        // The group for a connection is created the first time a command routes to it.
        PipelineCommandGroup commandGroup = clientCommands.get(c);
        if (commandGroup == null) {
            commandGroup = new PipelineCommandGroup(c);
            clientCommands.put(c, commandGroup);
        }
        commandGroup.addCommand(new PipelineCommand<K>(key, values, commandName), builder);
    }

    @Override
    public List<Object> execute() {
        // There is one future per group. With no commands added the array is empty, and complete
        // returns an empty list.
        CompletableFuture<Map<Client, Map<Object, Queue<Object>>>>[] cfs = new CompletableFuture[clientCommands.size()];
        int i = 0;
        for (Map.Entry<Client, PipelineCommandGroup> entry : clientCommands.entrySet()) {
            PipelineCommandGroup group = entry.getValue();
            // handleAsync runs whether or not the write failed, so a failed write surfaces through
            // doExecute as a PipelineOpException. Both stages run on pipelineExecutor, so groups
            // for different connections proceed in parallel.
            CompletableFuture<Map<Client, Map<Object, Queue<Object>>>> cf = CompletableFuture.runAsync(() -> doWrite(group), pipelineExecutor).handleAsync((r, e) -> doExecute(group, e), pipelineExecutor);
            cfs[i++] = cf;
        }
        return complete(cfs);
    }

    private void doWrite(PipelineCommandGroup group) {
        group.write();
    }

    /**
     * A failed write reaches this method wrapped by the future chain, so its cause is the
     * exception the write threw. On success e is null and the group's replies are read.
     */
    private Map<Client, Map<Object, Queue<Object>>> doExecute(PipelineCommandGroup group, Throwable e) {
        if (e != null) {
            throw new PipelineOpException(e.getCause());
        }
        return group.execute();
    }

    /**
     * Waits on every group in turn. After all have ended, the first failed group's
     * PipelineOpException is rethrown as is, and the pipeline's connections go back to their
     * pools, as a failed group's connection may still hold unread replies. On interrupt, the flag is restored and a
     * PipelineOpException is thrown. Either way the queued keys and groups are dropped, so the
     * next execute sends only the commands added after it.
     */
    private List<Object> complete(CompletableFuture<Map<Client, Map<Object, Queue<Object>>>>[] cfs) throws PipelineOpException {
        Map<Client, Map<Object, Queue<Object>>> all = new HashMap<>();
        PipelineOpException failure = null;
        for (int i = 0; i < cfs.length; i++) {
            try {
                // Each group's map is keyed by its own Client, so putAll never overwrites another
                // group's replies. Waiting continues after a failure, so every group has finished
                // before connections are released.
                all.putAll(cfs[i].get());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                keys.clear();
                clientCommands.clear();
                throw new PipelineOpException(e);
            } catch (ExecutionException e) {
                // Only the first failure is kept. A PipelineOpException thrown in doExecute
                // arrives as the cause and is rethrown unchanged.
                if (failure == null)
                    failure = e.getCause() instanceof PipelineOpException ? (PipelineOpException) e.getCause() : new PipelineOpException(e.getCause());
            }
        }
        if (failure != null) {
            keys.clear();
            clientCommands.clear();
            close();
            throw failure;
        }
        List<Object> finalResult = new ArrayList<>();
        for (KeyAndClient<?> keyAndClient : keys) {
            // Each key's queue holds its replies in send order, so polling picks the right reply
            // for a repeated key. For example, get a, set a, get a on one connection put three
            // replies in a's queue, and the three polls return them in that order.
            finalResult.add(all.get(keyAndClient.getClient()).get(keyAndClient.getKey()).poll());
        }
        // Only keys are cleared here; the groups stay in clientCommands, already emptied by their
        // own execute.
        keys.clear();
        return finalResult;
    }

}

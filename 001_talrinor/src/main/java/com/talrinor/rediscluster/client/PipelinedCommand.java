/*
 * Collects the keys of one Redis command for pipelined execution, grouped by the cluster client
 * that owns each key. It then writes each client's batch in parallel on the shared executor and
 * reads the replies back per client. Finally it reassembles the results in the order the keys were
 * added. Callers must call addKeyValue for every key, then write, then execute. Write failures
 * reach execute through the writeException field, which pool threads set from reportException.
 */
package com.talrinor.rediscluster.client;

import com.talrinor.r2m.client.jedis.Builder;
import com.talrinor.r2m.client.jedis.Client;
import redis.clients.jedis.Protocol;
import com.talrinor.r2m.client.jedis.Response;
import redis.clients.jedis.exceptions.JedisException;
import com.talrinor.rediscluster.client.encoder.ValueAndEncoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

public class PipelinedCommand {
    private Protocol.Command command;
    /**
     * Every added key in call order, duplicates included; complete walks this list to order the
     * returned values, so a key added twice gets two slots holding the same value.
     */
    private List<?> keys = new ArrayList<>();
    /**
     * Per-client LinkedHashMap, so doExecute reads replies in the same key order the batch was
     * handed to writePipeline; a key repeated for one client replaces its value list but keeps its
     * first position, so only one reply is read for it.
     */
    private Map<Client, Map<?, List<ValueAndEncoder>>> clientToKeyValue = new HashMap<>();
    private boolean written;
    private Builder<?> builder;
    private CompletableFuture<?>[] writeFutures;
    private Class<?> keyType;
    private JedisException writeException;
    private final ExecutorService pipelineExecutor;

    PipelinedCommand(Protocol.Command command, Builder<?> builder, ExecutorService pipelineExecutor) {
        this.command = command;
        this.builder = builder;
        this.pipelineExecutor = pipelineExecutor;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    protected void write() {
        // One future per distinct client, so the array length equals the number of client groups.
        writeFutures = new CompletableFuture[clientToKeyValue.size()];
        Iterator i = clientToKeyValue.entrySet().iterator();
        int idx = 0;
        while(i.hasNext()) {
            Map.Entry entry = (Map.Entry)i.next();
            // run client write in thread pool so that different clients can write in parallel
            CompletableFuture f = CompletableFuture.runAsync(()-> doWrite((Client)entry.getKey(), (Map) entry.getValue()),
                        pipelineExecutor).whenCompleteAsync(this::reportException, pipelineExecutor);
            writeFutures[idx++] = f;
        }
        // Set once the tasks are submitted, not when they finish; execute does the waiting.
        written = true;
    }
    
    private <K> void doWrite(Client c, Map<K, List<ValueAndEncoder>> keyValue) {
        c.writePipeline(command, keyValue);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    protected <K, R> List<R> execute() {
        // Filled in by reportException on a pool thread after a write task failed.
        if (writeException != null) {
            throw writeException;
        }
        
        // Reached when execute is called before write.
        if (writeFutures == null) {
            throw new JedisException("Commands were not properly written.");
        }
        // Waits for all writes before any reply is read; join rethrows a failed write as a
        // CompletionException.
        CompletableFuture.allOf(writeFutures).join();

        CompletableFuture<Map<K, R>>[] cfs = new CompletableFuture[clientToKeyValue.size()];
        Iterator i = clientToKeyValue.entrySet().iterator();
        int idx = 0;
        while(i.hasNext()) {
            Map.Entry entry = (Map.Entry)i.next();
            CompletableFuture<Map<K, R>> f = CompletableFuture.supplyAsync(() -> doExecute((Client)entry.getKey(), (Map) entry.getValue()), pipelineExecutor);
            cfs[idx++] = f;
        }
        return complete(cfs);
    }

    /**
     * Reads one pipelined reply per key in map order and decodes it through the shared builder; a
     * null result is skipped, so the key is absent here and complete yields null for it, e.g. keys
     * {a,b} with replies "1" and nil give {a=1}.
     */
    private <K, R> Map<K, R> doExecute(Client c, Map<K, ?> keyValue) {
        Map<K, R> r = new HashMap<>();
        Response<R> response = new Response<>(builder);
        for (K key : keyValue.keySet()) {
            response.set(c.getOneInPipeline());
            R res = response.get();
            if (res == null) {
                continue;
            }
            r.put(key, res);
        }
        // Runs only after every reply for this client has been read.
        c.resetFlushed();
        return r;
    }
    
    private <T> void reportException(T result, Throwable e) {
        if (e != null) {
            // The throwable passed here is the CompletionException wrapping the task's exception,
            // so its cause is what gets wrapped.
            writeException = new JedisException(e.getCause());
        }
    }
    
    private <K, R> List<R> complete(CompletableFuture<Map<K, R>>[] cfs) {
        // Throws if any read task failed, before the per-future get calls run.
        CompletableFuture.allOf(cfs).join();
        Map<K, R> results = new HashMap<>();
        for (CompletableFuture<Map<K, R>> f : cfs) {
            try {
                results.putAll(f.get());
            } catch (InterruptedException e) {
                // recover the broken interrupt
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                throw new JedisException(e.getCause());
            }
        }
        List<R> r = new ArrayList<>();
        // Maps back through the ordered key list, e.g. keys [a,b,a] with results {a=1} give [1,
        // null, 1].
        for (Object key : keys) {
            r.add(results.get(key));
        }
        return r;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    protected <K> void addKeyValue(Client c, K key, ValueAndEncoder... values) {
        // Only the first key's class is recorded.
        if(keyType == null) {
            keyType = key.getClass();
        }
        ((List) keys).add(key);
        clientToKeyValue.computeIfAbsent(c, k-> new LinkedHashMap<>());
        // A null varargs array stores a null value list for the key instead of an empty one.
        if (values != null) {
            ((Map) clientToKeyValue.get(c)).put(key, Arrays.asList(values));
        } else {
            ((Map) clientToKeyValue.get(c)).put(key, null);
        }
    }

    public Protocol.Command getCommand() {
        return command;
    }

    public Class<?> keyType() {
        return keyType;
    }
    
    public Class<?> builderType() {
        return builder.getClass();
    }

    public boolean isWritten() {
        return written;
    }

}

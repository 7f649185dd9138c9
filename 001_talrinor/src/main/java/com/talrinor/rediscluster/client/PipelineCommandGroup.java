/*
 * Batches the pipelined commands bound for one connection. addCommand records each command and the
 * reply type its builder expects, and write sends them all without reading. execute then reads
 * exactly one reply per command, in the same order. execute must follow write, since it reads the
 * replies that write produced.
 */
package com.talrinor.rediscluster.client;

import com.talrinor.r2m.client.jedis.Builder;
import com.talrinor.r2m.client.jedis.Client;
import com.talrinor.r2m.client.jedis.Response;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * 同一个 Client 上的管道命令分组
 * <p>
 * 维护以下信息: <br/>
 * 1. 命令的发送顺序及各命令对应的 key 的顺序; <br/>
 * 2. 每个 key 依次对应的响应类型; <br/>
 * 3. 按响应类型共用的 Response 解析器;<br/>
 * <p>
 * 执行时按 key 的顺序读取响应, 根据该 key 的下一个响应类型选择 Response 解析.
 */
public class PipelineCommandGroup {

    private final Client client;

    private final List<Object> keys = new ArrayList<>();

    private final List<PipelineCommand> commands = new ArrayList<>();

    /**
     * For each key, the reply types of its commands in add order. execute polls one type per
     * reply, so a key used several times has each reply parsed by its own command's builder.
     */
    private final Map<Object, Queue<String>> keyToResponse = new HashMap<>();

    /**
     * One Response per builder type string, shared by every command with that type. Builders
     * reporting the same type reuse the Response made from the first such builder. Sharing works
     * because each reply is set and read before the next one.
     */
    private final Map<String, Response> responses = new HashMap<>();

    public PipelineCommandGroup(final Client client) {
        this.client = client;
    }

    public <K, R> void addCommand(final PipelineCommand<K> command, final Builder<R> builder) {
        String resType = builder.type();
        Response<R> response = responses.get(resType);
        if (response == null) {
            response = new Response<>(builder);
            responses.put(resType, response);
        }

        K key = command.getKey();
        keyToResponse.computeIfAbsent(key, k -> new ArrayDeque<>());
        keyToResponse.get(key).add(resType);
        keys.add(key);

        commands.add(command);
    }

    public void write() {
        for (PipelineCommand<?> pc : commands) {
            client.sendCommand(pc.getCommand(), pc.writeArgs());
        }
    }

    public Map<Client, Map<Object, Queue<Object>>> execute() {
        Map<Object, Queue<Object>> r = new HashMap<>();
        // keys is in send order, which matches the order replies arrive on the connection.
        for (Object key : keys) {
            Response<?> response = responses.get(keyToResponse.get(key).poll());
            response.set(client.getOneInPipeline());
            r.computeIfAbsent(key, k -> new LinkedList<>());
            try {
                r.get(key).add(response.get());
            } catch (RuntimeException e) {
                // The replies after this one stay unread, so the pool must drop the connection.
                client.broken();
                throw e;
            }
        }
        Map<Client, Map<Object, Queue<Object>>> result = new HashMap<>();
        result.put(client, r);
        // On success the connection is reset and the batch emptied, so a later write sends only
        // newly added commands.
        client.resetFlushed();
        keys.clear();
        commands.clear();
        return result;
    }
}

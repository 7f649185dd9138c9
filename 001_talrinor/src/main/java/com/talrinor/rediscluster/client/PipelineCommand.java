/*
 * Holds one pipelined command: its key, its value arguments with their encoders, and the protocol
 * command. It turns them into the byte arguments that are sent, with the key first.
 */
package com.talrinor.rediscluster.client;

import redis.clients.jedis.Protocol;
import com.talrinor.r2m.client.util.SafeEncoder;
import com.talrinor.rediscluster.client.encoder.MultiValueEncoder;
import com.talrinor.rediscluster.client.encoder.ValueAndEncoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 将参数封装为 PipelineCommand 对象
 *
 * @param <K> key 的类型
 */
public class PipelineCommand<K> {

    private final K key;

    private final ValueAndEncoder[] values;

    private final Protocol.Command command;

    public PipelineCommand(final K key, final ValueAndEncoder[] values, final Protocol.Command command) {
        this.key = key;
        this.values = values;
        this.command = command;
    }

    public K getKey() {
        return key;
    }

    public Protocol.Command getCommand() {
        return command;
    }

    /**
     * Multi-value encoders expand into several arguments and other encoders give one. For example,
     * key k with a single value v and a multi value holding m1 and m2 yields [k, v, m1, m2].
     */
    public byte[][] writeArgs() {
        List<byte[]> args = new ArrayList<>();
        args.add(SafeEncoder.encode(key));
        for (int i = 0; i < values.length; i++) {
            if (values[i].getEncoder() instanceof MultiValueEncoder) {
                args.addAll(Arrays.asList(values[i].multiValue()));
            } else {
                args.add(values[i].value());
            }
        }
        return args.toArray(new byte[0][]);
    }
}

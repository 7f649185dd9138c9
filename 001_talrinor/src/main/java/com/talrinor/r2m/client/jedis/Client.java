package com.talrinor.r2m.client.jedis;

import com.talrinor.r2m.client.jedis.exceptions.JedisSocketTimeoutException;
import com.talrinor.r2m.client.util.SafeEncoder;
import com.talrinor.rediscluster.client.encoder.MultiValueEncoder;
import com.talrinor.rediscluster.client.encoder.ValueAndEncoder;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import redis.clients.jedis.Protocol;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisDataException;

/**
 * Jedis Client with what the cluster pipelines need: a socket timeout that can be changed for a
 * while and rolled back, a way to mark the connection broken so its pool drops it, and reads of
 * pipelined replies that flush once per batch.
 */
public class Client extends redis.clients.jedis.Client {

    private volatile boolean broken;
    private volatile boolean flushed;

    public Client(final String host, final int port) {
        super(host, port);
    }

    /**
     * Sets the live socket's timeout only. The configured soTimeout stays, so rollbackTimeout
     * restores it.
     */
    public void updateSoTimeout(int soTimeout) {
        try {
            if (!isConnected()) {
                connect();
            }
            getSocket().setSoTimeout(soTimeout);
        } catch (SocketException ex) {
            broken();
            throw new JedisConnectionException(ex);
        }
    }

    /**
     * Marks the connection broken: Jedis.close() then hands it back as broken and the pool
     * destroys it.
     */
    public void broken() {
        broken = true;
    }

    @Override
    public boolean isBroken() {
        return broken || super.isBroken();
    }

    /**
     * A read that times out is reported as JedisSocketTimeoutException, still a
     * JedisConnectionException.
     */
    @Override
    protected Object readProtocolWithCheckingBroken() {
        try {
            return super.readProtocolWithCheckingBroken();
        } catch (JedisConnectionException e) {
            if (e.getCause() instanceof SocketTimeoutException) {
                throw new JedisSocketTimeoutException(e.getCause());
            }
            throw e;
        }
    }

    /**
     * The next reply of a pipelined batch. The output is flushed before the first read of the
     * batch only. An error reply is returned, not thrown, so the other replies can still be read.
     */
    public Object getOneInPipeline() {
        if (!flushed) {
            flush();
            flushed = true;
        }
        try {
            return readProtocolWithCheckingBroken();
        } catch (JedisDataException e) {
            return e;
        }
    }

    public void resetFlushed() {
        flushed = false;
    }

    /**
     * Writes one command per key: the key, then its values, a multi-part value expanding into
     * several arguments. No reply is read.
     */
    public <K> void writePipeline(Protocol.Command command, Map<K, List<ValueAndEncoder>> keyValue) {
        for (Map.Entry<K, List<ValueAndEncoder>> entry : keyValue.entrySet()) {
            List<byte[]> args = new ArrayList<byte[]>();
            args.add(SafeEncoder.encode(entry.getKey()));
            if (entry.getValue() != null) {
                for (ValueAndEncoder value : entry.getValue()) {
                    if (value.getEncoder() instanceof MultiValueEncoder) {
                        args.addAll(Arrays.asList(value.multiValue()));
                    } else {
                        args.add(value.value());
                    }
                }
            }
            sendCommand(command, args.toArray(new byte[0][]));
        }
    }
}

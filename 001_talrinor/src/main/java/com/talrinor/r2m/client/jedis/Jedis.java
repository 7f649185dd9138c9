package com.talrinor.r2m.client.jedis;

import com.talrinor.r2m.client.util.SafeEncoder;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.ListPosition;
import redis.clients.jedis.Protocol;

/**
 * Jedis over the fork Client, with a flag recording that READONLY was sent on this connection and
 * a few command forms of older Jedis.
 */
public class Jedis extends redis.clients.jedis.Jedis {

    /**
     * Lives as long as the connection, so a pooled replica connection sends READONLY once.
     */
    private boolean readonlyStat;

    public Jedis(final String host, final int port, final int connectionTimeout, final int soTimeout) {
        super(host, port, connectionTimeout, soTimeout);
        client = new Client(host, port);
        client.setConnectionTimeout(connectionTimeout);
        client.setSoTimeout(soTimeout);
    }

    /**
     * A connection to one node that sends AUTH on connect when a password is given (not empty).
     */
    public Jedis(final HostAndPort hostAndPort, final String password) {
        super(hostAndPort);
        client = new Client(hostAndPort.getHost(), hostAndPort.getPort());
        if (password != null && !password.isEmpty()) {
            client.setPassword(password);
        }
    }

    @Override
    public Client getClient() {
        return (Client) client;
    }

    public boolean getReadonlyStat() {
        return readonlyStat;
    }

    public void setReadonlyStat(boolean readonlyStat) {
        this.readonlyStat = readonlyStat;
    }

    public HostAndPort getHostAndPort() {
        return new HostAndPort(client.getHost(), client.getPort());
    }

    /**
     * RESTORE with the option word replace ("REPLACE"); none when it is null or empty.
     */
    public String restore(final String key, final int ttl, final byte[] serializedValue, final String replace) {
        if (replace == null || replace.isEmpty()) {
            return restore(key, ttl, serializedValue);
        }
        checkIsInMultiOrPipeline();
        client.sendCommand(Protocol.Command.RESTORE, SafeEncoder.encode(key), Protocol.toByteArray(ttl),
                serializedValue, SafeEncoder.encode(replace));
        return client.getStatusCodeReply();
    }

    @Override
    public Transaction multi() {
        client.multi();
        client.getOne(); // expected OK
        transaction = new Transaction(getClient());
        return (Transaction) transaction;
    }

    public Long linsert(final String key, final BinaryClient.LIST_POSITION where, final String pivot,
            final String value) {
        return linsert(key, ListPosition.valueOf(where.name()), pivot, value);
    }

    public Long linsert(final byte[] key, final BinaryClient.LIST_POSITION where, final byte[] pivot,
            final byte[] value) {
        return linsert(key, ListPosition.valueOf(where.name()), pivot, value);
    }

    /**
     * SET key value NX|XX EX|PX time, the words passed as given.
     */
    public String set(final String key, final String value, final String nxxx, final String expx, final long time) {
        return set(SafeEncoder.encode(key), SafeEncoder.encode(value), SafeEncoder.encode(nxxx),
                SafeEncoder.encode(expx), time);
    }

    public String set(final byte[] key, final byte[] value, final byte[] nxxx, final byte[] expx, final long time) {
        checkIsInMultiOrPipeline();
        client.sendCommand(Protocol.Command.SET, key, value, nxxx, expx, Protocol.toByteArray(time));
        return client.getStatusCodeReply();
    }
}

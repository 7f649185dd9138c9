/*
 * Pairs one queued command's key with the connection it was sent on, so its reply can be found by
 * connection and key.
 */
package com.talrinor.rediscluster.client;

import com.talrinor.r2m.client.jedis.Client;

public class KeyAndClient<K> {

    private final K key;

    private final Client client;

    public KeyAndClient(K key, Client client) {
        this.key = key;
        this.client = client;
    }

    public K getKey() {
        return key;
    }

    public Client getClient() {
        return client;
    }
}

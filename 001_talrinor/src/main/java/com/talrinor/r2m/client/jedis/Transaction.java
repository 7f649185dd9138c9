package com.talrinor.r2m.client.jedis;

/**
 * Jedis Transaction that tells whether MULTI is still open (neither EXEC nor DISCARD sent).
 */
public class Transaction extends redis.clients.jedis.Transaction {

    public Transaction(final Client client) {
        super(client);
    }

    public boolean isInTransaction() {
        return inTransaction;
    }
}

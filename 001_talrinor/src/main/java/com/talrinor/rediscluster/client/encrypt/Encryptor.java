/*
 * Converts strings to ciphertext and back; both directions may throw checked exceptions.
 */
package com.talrinor.rediscluster.client.encrypt;

public interface Encryptor {
    public String encode(String plaintext) throws Exception;
    public String decode(String ciphertext) throws Exception;
}

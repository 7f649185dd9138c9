/*
 * Turns a byte array into a protobuf message through a fluent chain: getDeserializer, then
 * forMessage to set the bytes, then either ofType followed by deserialize() or deserialize(Class)
 * directly. Both paths find the message class's static methods by reflection and wrap each failure
 * in ProtoBufDeserializationException.
 */
package com.talrinor.rediscluster.protobuf;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;
import com.talrinor.rediscluster.exeption.ProtoBufDeserializationException;

public class ProtoBufDeserializer {

    private byte[] message;
    private Parser parser;

    public static ProtoBufDeserializer getDeserializer() {
        return new ProtoBufDeserializer();
    }

    public ProtoBufDeserializer forMessage(byte[] message) {
        this.message = message;

        return this;
    }

    /**
     * Calls the class's static parser() method, so a class without that method fails here rather
     * than in deserialize.
     */
    public ProtoBufDeserializer ofType(Class<?> clazz) {
        try {
            this.parser = (Parser) clazz.getMethod("parser").invoke(null);
        } catch (Exception e) {
            throw new ProtoBufDeserializationException("Error getting parser: ", e);
        }

        return this;
    }

    /**
     * Needs both forMessage and ofType to have been called first. The result is an unchecked cast,
     * so a mismatched T fails where the caller assigns it.
     */
    public <T> T deserialize() {
        if (message == null || parser == null)
            throw new ProtoBufDeserializationException(
                    "Fatal ERROR: null message or parser.");

        try {
            return (T)parser.parseFrom(message);
        } catch (InvalidProtocolBufferException e) {
            throw new ProtoBufDeserializationException(
                    "Invalid protocol buffer: ", e);
        }
    }

    /**
     * Ignores any stored parser and invokes the class's static parseFrom(byte[]) directly, so
     * ofType is not needed on this path.
     */
    public <T> T deserialize(Class<?> clazz) {
        if (message == null) {
            throw new ProtoBufDeserializationException(
                    "Fatal ERROR: null message.");
        }

        try {
            return (T)clazz.getMethod("parseFrom", byte[].class)
                    .invoke(null, message);
        } catch (Exception e) {
            throw new ProtoBufDeserializationException(e);
        }
    }

}

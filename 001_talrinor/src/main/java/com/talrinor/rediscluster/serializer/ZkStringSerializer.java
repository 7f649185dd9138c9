/*
 * Reuses the string serializer's methods to satisfy ZkClient's ZkSerializer interface.
 */
package com.talrinor.rediscluster.serializer;

import org.I0Itec.zkclient.serialize.ZkSerializer;

public class ZkStringSerializer extends RedisStringSerializer<Object> implements ZkSerializer{

}

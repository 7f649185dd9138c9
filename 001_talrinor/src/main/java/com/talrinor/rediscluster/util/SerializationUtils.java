/*
 * Static helpers that turn values into byte arrays and back, for two families of types: values
 * handled by a supplied Serializer, and protobuf Message values. Arrays, lists, sets and maps are
 * converted one element at a time through the single-value methods. The result keeps the source's
 * iteration order, and a null container always yields null. Collection deserialization goes
 * through the two deserializeValues helpers, which build either an ArrayList or a LinkedHashSet
 * depending on the requested collection type.
 */
package com.talrinor.rediscluster.util;

import com.google.protobuf.Message;
import com.talrinor.rediscluster.protobuf.ProtoBufDeserializer;
import com.talrinor.rediscluster.serializer.Serializer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * 序列化/反序列化工具类封装
 */
public class SerializationUtils {
    /**
     * The private constructor keeps the class from being instantiated, since every member is
     * static.
     */
    private SerializationUtils() {
    }

    /**
     * 使用指定的序列化器序列化给定的单个值
     *
     * @param object 序列化的对象
     * @param serializer 序列化器
     * @return 序列化后的结果值，或者<code>null</code>
     */
    public static <T> byte[] serialize(T object, Serializer<T> serializer) {
        if (object == null) {
            return null;
        }

        // A value that is already a byte array is returned as is, without calling the serializer,
        // so raw bytes pass through unchanged.
        if (object instanceof byte[]) {
            return (byte[]) object;
        }

        return serializer.serialize(object);
    }

    /**
     * 使用指定的序列化器序列化给定的键数组
     *
     * @param objects 序列化的多个值
     * @param serializer 序列化
     * @return 序列化后的多个二进制值的二维字节数组
     */
    public static <T> byte[][] serialize(T[] objects, Serializer<T> serializer) {
        if (objects == null) {
            return null;
        }

        // The output has one slot per input element in the same order, and a null element leaves a
        // null slot because the single-value serialize returns null for it.
        byte[][] rawValues = new byte[objects.length][];
        int i = 0;
        for (T object : objects) {
            rawValues[i++] = serialize(object, serializer);
        }

        return rawValues;
    }

    /**
     * 使用指定的序列化器序列化给定的值集合
     *
     * @param values 指定的值集合
     * @param keySerializer 序列化key
     * @param valSerializer 序列化val
     * @return 序列化后的字节数组的Map
     */
    public static <T> Map<byte[], byte[]> serialize(Map<T, T> values, Serializer<T> keySerializer, Serializer<T> valSerializer) {
        if (values == null) {
            return null;
        }

        // LinkedHashMap keeps the source map's entry order. Byte array keys use identity equality,
        // so two entries whose keys serialize to equal bytes still stay separate entries.
        Map<byte[], byte[]> retVal = new LinkedHashMap<byte[], byte[]>(values.size());
        for (Entry<T, T> entry : values.entrySet()) {
            // A null key or value becomes a null array in the result rather than being skipped.
            retVal.put(serialize(entry.getKey(), keySerializer), serialize(entry.getValue(), valSerializer));
        }
        return retVal;
    }

    /**
     * 使用指定的ProtoBuf序列化单个值为字节数组
     *
     * @param object 序列化的对象
     * @return 字节数组
     */
    public static <T extends Message> byte[] serialize(T object) {
        if (object == null) {
            return null;
        }
        return object.toByteArray();
    }

    /**
     * 使用指定的ProtoBuf序列化多个值为二维的字节数组
     *
     * @param objects 给定的键数组
     * @return 两位字节数组
     */
    public static <T extends Message> byte[][] serialize(T[] objects) {
        if (objects == null) {
            return null;
        }

        byte[][] rawValues = new byte[objects.length][];
        int i = 0;
        for (T object : objects) {
            rawValues[i++] = serialize(object);
        }

        return rawValues;
    }

    /**
     * 使用指定的ProtoBuf序列化List值为字节数组的列表
     *
     * @param objects 指定的值的集合或列表
     * @return 字节数组的列表
     */
    public static List<byte[]> serialize(List<? extends Message> objects) {
        if (objects == null) {
            return null;
        }

        // Each element keeps its position, and null elements are stored as null entries.
        List<byte[]> rawValues = new ArrayList<byte[]>();
        for (Message object : objects) {
            rawValues.add(serialize(object));
        }
        return rawValues;
    }

    /**
     * 使用指定的ProtoBuf序列化给定的map值
     *
     * @param values 指定的值集合
     * @return 序列化后的字节数组的Map
     */
    public static <K extends Message, V extends Message> Map<byte[], byte[]> serialize(Map<K, V> values) {
        if (values == null) {
            return null;
        }

        Map<byte[], byte[]> retVal = new LinkedHashMap<byte[], byte[]>(values.size());
        for (Entry<K, V> entry : values.entrySet()) {
            // Keys and values are serialized independently with toByteArray through the
            // single-Message overload.
            retVal.put(serialize(entry.getKey()), serialize(entry.getValue()));
        }
        return retVal;
    }

    /**
     * 使用指定的反序列化器将给定的字节数组反序列化为原始对象
     *
     * @param rawValue 给定的字节数组
     * @param serializer 反序列化器
     * @return 反序列化后的值，或者空
     */
    public static <T> T deserialize(byte[] rawValue, Serializer<T> serializer) {
        if (rawValue == null) {
            return null;
        }

        // The serializer is only reached for non-null input, so it never has to handle null
        // itself.
        return serializer.deserialize(rawValue);
    }

    /**
     * 使用指定的ProtoBuf反序列化器将给定的字节数组反序列化为原始对象
     *
     * @param rawValue 给定的字节数组
     * @param clazz ProtoBuf类类型
     * @return 反序列化后的对象
     */
    public static <T extends Message> T deserialize(byte[] rawValue, Class<T> clazz) {
        if (rawValue == null) {
            return null;
        }
        // Gets the shared ProtoBufDeserializer, binds the raw bytes with forMessage, and passes
        // the target class to deserialize.
        return ProtoBufDeserializer.getDeserializer().forMessage(rawValue).deserialize(clazz);
    }

    /**
     * 使用指定的ProtoBuf反序列化器将给定的字节数组反序列化为原始对象
     *
     * @param rawValue 给定的字节数组
     * @param clazz ProtoBuf类类型
     * @return 反序列化后的对象
     */
    public static <T extends Message> T deserializeWithParser(byte[] rawValue, Class<T> clazz) {
        if (rawValue == null) {
            return null;
        }
        // Unlike the method above, the target class is bound with ofType before calling the
        // no-argument deserialize.
        return ProtoBufDeserializer.getDeserializer().forMessage(rawValue).ofType(clazz).deserialize();
    }

    /**
     * 使用指定的反序列化器将字节数组的集合反序列化为一个Set
     *
     * @param rawValues 指定的字节数组集合
     * @return 反序列化后的值的集合，或者空
     */
    public static <T> Set<T> deserialize(Set<byte[]> rawValues, Serializer<T> serializer) {
        // Passing Set.class makes deserializeValues build a LinkedHashSet, so decoded values that
        // are equal collapse into one while first-seen order is kept.
        return deserializeValues(rawValues, Set.class, serializer);
    }

    /**
     * 使用指定的ProtoBuf反序列化器将字节数组的集合反序列化为一个Set
     *
     * @param rawValues 给定的字节数组集合
     * @param clazz ProtoBuf的类类型
     * @return 反序列化后的ProtBuf的集合
     */
    public static <T extends Collection<? extends Message>, V extends Message> T deserialize(Set<byte[]> rawValues, Class<V> clazz) {
        // T is inferred from the caller's target type, but the object built is always a
        // LinkedHashSet. Assigning the result to a List-typed variable therefore fails with
        // ClassCastException at the call site.
        return deserializeValues(rawValues, Set.class, clazz);
    }

    /**
     * 使用指定的反序列化器将字节数组的列表反序列化为一个List
     *
     * @param rawValues 指定的字节数组的列表
     * @return 反序列化后的值的列表，或者空
     */
    public static <T> List<T> deserialize(List<byte[]> rawValues, Serializer<T> serializer) {
        return deserializeValues(rawValues, List.class, serializer);
    }

    /**
     * 使用指定的ProtoBuf反序列化器将字节数组的列表反序列化为一个List
     *
     * @param rawValues 给定的字节数组的列表
     * @param clazz ProtoBuf的类类型
     * @return 反序列化后的ProtBuf的列表
     */
    public static <T extends Collection<? extends Message>, V extends Message> T deserialize(List<byte[]> rawValues, Class<V> clazz) {
        return deserializeValues(rawValues, List.class, clazz);
    }

    /**
     * 使用指定的反序列化器将字节数组的集合反序列化为一个Collection
     *
     * @param rawValues 指定的字节数组的列表
     * @return 反序列化后的值的列表，或者空
     */
    public static <T> Collection<T> deserialize(Collection<byte[]> rawValues, Serializer<T> serializer) {
        // A Collection argument always produces an ArrayList, so duplicates and order are kept.
        // Overload choice depends on the argument's static type: a value declared as Set calls the
        // Set overload, while the same object declared as Collection comes here.
        return deserializeValues(rawValues, List.class, serializer);
    }

    /**
     * 使用指定的ProtoBuf反序列化器将字节数组的集合反序列化为一个List
     *
     * @param rawValues 给定的字节数组的列表
     * @param clazz ProtoBuf的类类型
     * @return 反序列化后的ProtBuf的列表
     */
    public static <T extends Collection<? extends Message>, V extends Message> T deserialize(Collection<byte[]> rawValues, Class<V> clazz) {
        // Like the Serializer version above, this builds an ArrayList, so the caller's inferred T
        // must accept a List.
        return deserializeValues(rawValues, List.class, clazz);
    }

    /**
     * 使用指定的反序列化器将字节数组的Map反序列化为一个规则的Map
     *
     * @param rawValues 给定的字节数组的Map
     * @param serializer 反序列化器
     * @return 反序列化后规则的Map
     */
    public static <T> Map<T, T> deserialize(Map<byte[], byte[]> rawValues, Serializer<T> serializer) {
        if (rawValues == null) {
            return null;
        }

        // When two raw keys decode to equal objects, the later put overwrites the earlier value.
        // For example, raw entries (k1,v1) and (k2,v2) where k1 and k2 decode equal leave one
        // entry that maps to v2.
        Map<T, T> ret = new LinkedHashMap<T, T>(rawValues.size());
        for (Entry<byte[], byte[]> entry : rawValues.entrySet()) {
            ret.put(deserialize(entry.getKey(), serializer), deserialize(entry.getValue(), serializer));
        }
        return ret;
    }

    /**
     * 使用指定的ProtoBuf的反序列化器将字节数组的Map反序列化为一个规则的Map
     *
     * @param rawValues 指定的字节数组的Map
     * @param clazz 指定的反序列化的类类型
     * @return 反序列化后规则的Map
     */
    public static <T extends Message> Map<T, T> deserialize(Map<byte[], byte[]> rawValues, Class<T> clazz) {
        if (rawValues == null) {
            return null;
        }

        Map<T, T> ret = new LinkedHashMap<T, T>(rawValues.size());
        for (Entry<byte[], byte[]> entry : rawValues.entrySet()) {
            // Keys and values are both decoded with the same class, so this overload only suits
            // maps whose keys and values share one Message type.
            ret.put(deserialize(entry.getKey(), clazz), deserialize(entry.getValue(), clazz));
        }
        return ret;
    }

    /**
     * 使用指定的反序列化器将字节数组的Map反序列化为一个规则的Map
     *
     * @param rawValues      原始的待反序列化的字节数组的Map
     * @param hashKeySerializer Hash的key的反序列化器
     * @param hashValueSerializer Hash的value的反序列化器
     * @param <HK>        Hash的key的类型
     * @param <HV>        Hash的value的类型
     * @return 反序列化后规则的Map
     */
    @SuppressWarnings("unchecked")
    public static <HK, HV> Map<HK, HV> deserialize(Map<byte[], byte[]> rawValues, Serializer<HK> hashKeySerializer, Serializer<HV> hashValueSerializer) {
        if (rawValues == null) {
            return null;
        }

        Map<HK, HV> map = new LinkedHashMap<HK, HV>(rawValues.size());
        for (Entry<byte[], byte[]> entry : rawValues.entrySet()) {
            // A null serializer passes the raw byte array through with an unchecked cast, so HK or
            // HV must then really be byte[], or a later use of the value fails with
            // ClassCastException.
            HK key = (hashKeySerializer != null) ? hashKeySerializer.deserialize(entry.getKey()) : (HK) entry.getKey();
            HV value = (hashValueSerializer != null) ? hashValueSerializer.deserialize(entry.getValue()) : (HV) entry.getValue();
            map.put(key, value);
        }

        return map;
    }

    /**
     * 使用指定的ProtoBuf的反序列化器将字节数组的Map反序列化为一个规则的Map
     *
     * @param rawValues   原始的待反序列化的字节数组的Map
     * @param keyClass        Hash的key的ProtoBuf类类型
     * @param valueClass      Hash的value的ProtoBuf类类型
     * @param <K>        Hash的key的类型
     * @param <V>        Hash的value的类型
     * @return 反序列化后规则的Map
     */
    public static <K extends Message, V extends Message> Map<K, V> deserialize(Map<byte[], byte[]> rawValues, Class<K> keyClass, Class<V> valueClass) {
        if (rawValues == null) {
            return null;
        }
        Map<K, V> map = new LinkedHashMap<K, V>(rawValues.size());
        for (Entry<byte[], byte[]> entry : rawValues.entrySet()) {
            // Null keys or values in the raw map stay null, because the Class-based deserialize
            // returns null for null bytes.
            map.put(deserialize(entry.getKey(), keyClass), deserialize(entry.getValue(), valueClass));
        }
        return map;
    }

    /**
     * The type argument only chooses the container: any type assignable to List gets an ArrayList,
     * and every other type, such as Set.class or Collection.class, gets a LinkedHashSet.
     */
    @SuppressWarnings("unchecked")
    static <T extends Collection<V>, V> T deserializeValues(Collection<byte[]> rawValues, Class<T> type, Serializer<V> serializer) {
        if (rawValues == null) {
            return null;
        }
        // The container is presized to the input count. For example, three raw values with
        // List.class give an ArrayList of three, null entries included, while Set.class gives a
        // LinkedHashSet that may end up holding fewer.
        Collection<V> values = List.class.isAssignableFrom(type) ? new ArrayList<V>(rawValues.size()) : new LinkedHashSet<V>(rawValues.size());

        for (byte[] bs : rawValues) {
            values.add(deserialize(bs, serializer));
        }
        return (T) values;
    }

    /**
     * This is the protobuf counterpart of the helper above, decoding each element with the
     * Class-based deserialize. The same List-versus-Set choice and unchecked cast to the caller's
     * T apply.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Collection<? extends Message>, V extends Message> T deserializeValues(Collection<byte[]> rawValues, Class<?> type, Class<V> clazz) {
        if (rawValues == null) {
            return null;
        }
        Collection<V> values = List.class.isAssignableFrom(type) ? new ArrayList<V>(rawValues.size()) : new LinkedHashSet<V>(rawValues.size());
        for (byte[] rawValue : rawValues) {
            values.add(deserialize(rawValue, clazz));
        }
        return (T) values;
    }
}

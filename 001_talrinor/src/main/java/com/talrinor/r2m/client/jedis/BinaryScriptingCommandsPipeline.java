/*
 * Declares binary script calls, each returning a Response<Object> for its reply. eval sends a
 * script body and evalsha a SHA1 digest, and keys go either as a count before varargs or as
 * separate key and argument lists.
 */
package com.talrinor.r2m.client.jedis;

import java.util.List;

public interface BinaryScriptingCommandsPipeline {

    Response<Object> eval(final byte[] script, final byte[] keyCount, final byte[]... params);

    Response<Object> eval(final byte[] script, final int keyCount, final byte[]... params);

    Response<Object> eval(final byte[] script, final List<byte[]> keys, final List<byte[]> args);

    Response<Object> eval(final byte[] script);

    Response<Object> evalsha(final byte[] sha1);

    Response<Object> evalsha(final byte[] sha1, final List<byte[]> keys, final List<byte[]> args);

    Response<Object> evalsha(final byte[] sha1, final int keyCount, final byte[]... params);
}

/*
 * Declares pipelined forms of EVAL and EVALSHA, each returning a Response<Object>; keys and
 * arguments are passed either as two lists or as a key count followed by one flat params array.
 */
package com.talrinor.r2m.client.jedis;

import java.util.List;

public interface ScriptingCommandsPipeline {
  Response<Object> eval(String script, int keyCount, String... params);

  Response<Object> eval(String script, List<String> keys, List<String> args);

  Response<Object> eval(String script);

  Response<Object> evalsha(String sha1);

  Response<Object> evalsha(String sha1, List<String> keys, List<String> args);

  Response<Object> evalsha(String sha1, int keyCount, String... params);
}

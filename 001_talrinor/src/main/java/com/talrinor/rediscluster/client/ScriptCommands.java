/*
 * Declares script evaluation calls returning Object, each with text or byte-array forms and
 * parameters given as a list, varargs, or omitted.
 */
package com.talrinor.rediscluster.client;

import java.util.List;

public interface ScriptCommands
{

	Object eval(String script, String keyCount);

	Object eval(String script, String keyCount, List<String> params);

	Object eval(String script, String keyCount, String... params);

	Object eval(byte[] script, byte[] keyCount, List<byte[]> params);

	Object eval(byte[] script, byte[] keyCount, byte[]... params);

	Object eval(byte[] script, byte[] keyCount);
}

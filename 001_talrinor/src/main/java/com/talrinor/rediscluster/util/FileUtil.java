package com.talrinor.rediscluster.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Small text file helpers for the local cache under the user path.
 */
public class FileUtil {

	/**
	 * The user's home directory, or null when the JVM does not know it.
	 */
	public static String getUserPath() {
		return System.getProperty("user.home");
	}

	/**
	 * Creates dir if needed and replaces the file with content.
	 */
	public static void write2File(String dir, String fileName, String content) throws IOException {
		Files.write(Files.createDirectories(Paths.get(dir)).resolve(fileName), content.getBytes(StandardCharsets.UTF_8));
	}

	public static String readFromFile(String fullPath) throws IOException {
		return new String(Files.readAllBytes(Paths.get(fullPath)), StandardCharsets.UTF_8);
	}
}

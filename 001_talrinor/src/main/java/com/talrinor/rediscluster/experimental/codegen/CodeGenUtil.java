/*
 * Static file helpers for the code generator: parse a Java source file into a syntax tree, print a
 * line to standard output, and append UTF-8 text to a file.
 */
package com.talrinor.rediscluster.experimental.codegen;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ast.CompilationUnit;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * File helpers of the code generator.
 */
public class CodeGenUtil {

    public static CompilationUnit getCompilationUnit(String path) throws Exception {
        return JavaParser.parse(new File(path));
    }

    public static void print(String text) {
        System.out.println(text);
    }

    /**
     * Appends text to file, creating it if needed.
     */
    public static void append(String file, String text) throws Exception {
        // CREATE together with APPEND makes the first call create the file and later calls add to
        // its end, so existing content is never truncated.
        Files.write(Paths.get(file), text.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}

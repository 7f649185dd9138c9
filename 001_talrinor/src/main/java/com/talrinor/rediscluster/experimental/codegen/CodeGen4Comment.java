/*
 * Copies Javadoc-style comments from the methods of Jedis.java onto matching methods of
 * CacheCommands.java and writes the result as CacheCommands2.java. Both sources are parsed with
 * JavaParser. CommentCollector walks the Jedis unit and fills the static commentMap, and
 * CommentApplier then walks the commands unit and sets the stored comment on each method whose
 * signature key is present. The collector must run first, because the applier only reads the map.
 */
package com.talrinor.rediscluster.experimental.codegen;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.comments.Comment;
import com.github.javaparser.ast.visitor.VoidVisitorAdapter;

import java.io.File;
import java.util.HashMap;

/**
 * 
 * @描述: 提供Comment中的接口文档
 */
public class CodeGen4Comment {

    private static HashMap<String, Comment> commentMap = new HashMap<String, Comment>();

    public static void main(String[] args) throws Exception {
        // 基于jedis codeGen
        String jedisSourcePath = "src/main/java/com/talrinor/r2m/client/jedis/Jedis.java";
        String commandsSourcePath = "src/main/java/com/talrinor/rediscluster/client/CacheCommands.java";
        String outputName = "src/main/java/com/talrinor/rediscluster/client/CacheCommands2.java";

        // Any earlier output file is deleted before the new text is written to that path.
        File file = new File(outputName);
        if (file.exists()) {
            file.delete();
        }

        CompilationUnit jedisUnit = CodeGenUtil.getCompilationUnit(jedisSourcePath);
        CompilationUnit commandsUnit = CodeGenUtil.getCompilationUnit(commandsSourcePath);

        // 通过建立的语法树解析，了解独到每个类，都包含什么内容
        new CommentCollector().visit(jedisUnit, null);

        // 设置生成的方法内容
        CodeGenUtil.print("commentMap.size : " + commentMap.size());
        new CommentApplier().visit(commandsUnit, null);
        CodeGenUtil.print(commandsUnit.toString());
        CodeGenUtil.append(outputName, commandsUnit.toString());

    }



    private static class CommentCollector extends VoidVisitorAdapter {

        @Override
        public void visit(MethodDeclaration n, Object arg) {
            Comment comment = n.getComment();
            // The key holds return type, name and parameter types, with no modifiers, throws
            // clause or parameter names, and "final " removed, so "String get(String)" matches in
            // both files; a later duplicate signature overwrites an earlier one.
            String declaration = n.getDeclarationAsString(false, false, false).replace("final ", "");
            if (null != comment) {
                commentMap.put(declaration, comment);
            }

            super.visit(n, arg);
        }
    }

    private static class CommentApplier extends VoidVisitorAdapter {

        @Override
        public void visit(MethodDeclaration n, Object arg) {
            String declaration = n.getDeclarationAsString(false, false, false).replace("final ", "");
            if (commentMap.containsKey(declaration)) {
                n.setComment(commentMap.get(declaration));
            }

            super.visit(n, arg);
        }
    }


}

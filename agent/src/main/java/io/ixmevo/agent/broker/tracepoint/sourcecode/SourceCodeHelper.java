/*
 * Loads source files through a class loader as resources and answers three questions about them:
 * the text of a line range, a SHA-256 hash taken after line endings are normalized, and the method
 * that encloses a given line. For the last, getMethodMetadata picks an ANTLR grammar by file
 * extension. It parses the whole file with a listener that aborts on syntax errors, then walks the
 * tree with a finder that records the line span of the declaration covering the line. That span is
 * cut from the text, escaped and wrapped in a MethodMetadata. A missing file, an unsupported
 * extension or a line outside every method gives null, while a syntax error surfaces as an
 * IOException.
 */
package io.ixmevo.agent.broker.tracepoint.sourcecode;

import io.ixmevo.agent.broker.tracepoint.sourcecode.java8.Java8BaseListener;
import io.ixmevo.agent.broker.tracepoint.sourcecode.java8.Java8Lexer;
import io.ixmevo.agent.broker.tracepoint.sourcecode.java8.Java8Parser;
import io.ixmevo.agent.broker.tracepoint.sourcecode.kotlin.KotlinLexer;
import io.ixmevo.agent.broker.tracepoint.sourcecode.kotlin.KotlinParser;
import io.ixmevo.agent.broker.tracepoint.sourcecode.kotlin.KotlinParserBaseListener;
import io.ixmevo.agent.broker.tracepoint.sourcecode.scala.ScalaBaseListener;
import io.ixmevo.agent.broker.tracepoint.sourcecode.scala.ScalaLexer;
import io.ixmevo.agent.broker.tracepoint.sourcecode.scala.ScalaParser;
import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.util.ExceptionUtils;
import io.ixmevo.agent.core.util.IOUtils;
import io.ixmevo.agent.thirdparty.org.antlr.v4.runtime.BaseErrorListener;
import io.ixmevo.agent.thirdparty.org.antlr.v4.runtime.CharStreams;
import io.ixmevo.agent.thirdparty.org.antlr.v4.runtime.CommonTokenStream;
import io.ixmevo.agent.thirdparty.org.antlr.v4.runtime.RecognitionException;
import io.ixmevo.agent.thirdparty.org.antlr.v4.runtime.Recognizer;
import io.ixmevo.agent.thirdparty.org.antlr.v4.runtime.tree.ParseTree;
import io.ixmevo.agent.thirdparty.org.antlr.v4.runtime.tree.ParseTreeWalker;
import io.ixmevo.agent.thirdparty.org.apache.commons.text.StringEscapeUtils;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.security.MessageDigest;

public final class SourceCodeHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(SourceCodeHelper.class);

    private SourceCodeHelper() {
    }

    /**
     * Reads the whole resource and decodes it with the platform default charset; returns null only
     * when the loader finds no resource by that name.
     */
    public static String getSourceCode(ClassLoader classLoader, String sourceFileName) throws IOException {
        InputStream sourceFileStream = classLoader.getResourceAsStream(sourceFileName);
        if (sourceFileStream == null) {
            return null;
        }
        return new String(IOUtils.readAll(sourceFileStream));
    }

    public static String getSourceCodeBetween(ClassLoader classLoader,
                                              String sourceFileName,
                                              int startLine,
                                              int endLine) throws IOException {
        String sourceCode = getSourceCode(classLoader, sourceFileName);
        if (sourceCode == null) {
            return sourceCode;
        }
        String[] lines = sourceCode.split("\\r?\\n");
        StringBuilder linesBuilder = new StringBuilder();
        int start = Math.max(0, startLine - 1);
        int end = Math.min(lines.length - 1, endLine - 1);
        for (int i = start; i <= end; i++) {
            String line = lines[i];
            linesBuilder.append(line).append("\n");
        }
        return linesBuilder.toString();
    }

    /**
     * Adding 0x100 forces three hex digits, and substring(1) drops the leading 1, so each byte
     * always yields two lowercase digits: 0x0a becomes 0x10a, then "10a", then "0a".
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            result.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
        }
        return result.toString();
    }

    public static String getSourceCodeHash(ClassLoader classLoader, String sourceFileName) throws IOException {
        String sourceCode = getSourceCode(classLoader, sourceFileName);
        if (sourceCode == null) {
            return null;
        }
        // Normalize the new line characters
        sourceCode = sourceCode
                .replace("\r\n", "\n")
                .replace("\r\0\n\0", "\n\0")
                .replace("\r", "\n");
        // Hashing the normalized text as UTF-8 makes the same content saved with CRLF, CR or LF
        // endings produce one digest. Any failure here is logged and turned into null instead of
        // being thrown.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(sourceCode.getBytes("UTF-8"));
            return bytesToHex(hash);
        } catch (Exception e) {
            LOGGER.error("Unable to calculate hash of source code from file " + sourceFileName, e);
        }
        return null;
    }

    /**
     * Uses the class loader that loaded this helper.
     */
    public static String getSourceCodeHash(String sourceFileName) throws IOException {
        return getSourceCodeHash(SourceCodeHelper.class.getClassLoader(), sourceFileName);
    }

    public static MethodMetadata getMethodMetadata(ClassLoader classLoader,
                                                   String sourceFileName,
                                                   int lineNo) throws IOException {
        // The extension test is case-sensitive, so a name ending in ".JAVA" is rejected here with
        // a warning.
        if (!sourceFileName.endsWith(".java") &&
                !sourceFileName.endsWith(".kt") &&
                !sourceFileName.endsWith(".scala")) {
            LOGGER.warn("Only Java (.java), Kotlin (.kt) and Scala(.scala) source files are supported: {}", sourceFileName);
            return null;
        }
        String sourceCode = getSourceCode(classLoader, sourceFileName);
        if (sourceCode == null) {
            LOGGER.warn("Couldn't find source file {}", sourceFileName);
            return null;
        }

        // Each parser call throws IOException on the first syntax error the parser reports, so an
        // unparsable file propagates as an exception rather than becoming null.
        MethodLineInterval methodLineInterval = null;
        if (sourceFileName.endsWith(".java")) {
            methodLineInterval = getMethodMetadataJava8(sourceCode, lineNo);
        } else if (sourceFileName.endsWith(".kt")) {
            methodLineInterval = getMethodMetadataKotlin(sourceCode, lineNo);
        } else if (sourceFileName.endsWith(".scala")) {
            methodLineInterval = getMethodMetadataScala(sourceCode, lineNo);
        }

        if (methodLineInterval == null) {
            LOGGER.warn("Couldn't locate owner method for line {} in source file {}", lineNo, sourceFileName);
            return null;
        }

        // [Start, End]
        String[] sourceCodeLines = sourceCode.split("\n");
        // Cuts by splitting on "\n" only, so a CRLF file keeps a "\r" at the end of each copied
        // line. The interval is 1-based, hence i - 1: a span of 12..14 reads array entries 11, 12
        // and 13.
        StringBuilder methodSourceBuilder = new StringBuilder();
        for (int i = methodLineInterval.startLine; i <= methodLineInterval.endLine; i++) {
            methodSourceBuilder.append(sourceCodeLines[i - 1]).append("\n");
        }
        // escapeJava turns newlines, quotes, backslashes and characters outside printable ASCII
        // into Java escape sequences, so the stored body is a single line.
        String methodBody = StringEscapeUtils.escapeJava(methodSourceBuilder.toString());
        return new MethodMetadata(
                sourceFileName,
                methodLineInterval.startLine,
                methodLineInterval.endLine,
                methodBody);
    }

    /**
     * Uses the class loader that loaded this helper.
     */
    public static MethodMetadata getMethodMetadata(String sourceFileName, int lineNo) throws IOException {
        return getMethodMetadata(SourceCodeHelper.class.getClassLoader(), sourceFileName, lineNo);
    }

    /**
     * Carries the span found by a position finder back to getMethodMetadata.
     */
    private static class MethodLineInterval {

        // Inclusive, starting from 1
        private final int startLine;
        // Inclusive, starting from 1
        private final int endLine;

        private MethodLineInterval(int startLine, int endLine) {
            this.startLine = startLine;
            this.endLine = endLine;
        }

    }

    /**
     * The parser also keeps its default listeners, but this one ends the parse at the first
     * reported error. sneakyThrow raises a checked IOException from a method whose signature
     * declares none, and it reaches the caller of the parse rule.
     */
    private static class SyntaxErrorAwareErrorListener extends BaseErrorListener {
        @Override
        public void syntaxError(Recognizer<?, ?> recognizer,
                                Object offendingSymbol,
                                int line,
                                int charPositionInLine,
                                String msg,
                                RecognitionException e) {
            ExceptionUtils.sneakyThrow(new IOException("Invalid syntax: " + msg));
        }
    }

    /*
     * Java 8
     */

    private static MethodLineInterval getMethodMetadataJava8(String sourceCode,
                                                             int lineNo) throws IOException {
        Reader reader = new StringReader(sourceCode);
        Java8Lexer lexer = new Java8Lexer(CharStreams.fromReader(reader));
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        Java8Parser parser = new Java8Parser(tokens);
        parser.addErrorListener(new SyntaxErrorAwareErrorListener());
        // compilationUnit is the entry rule for a whole file. The walk then calls
        // enterMethodDeclaration in depth-first pre-order, so an enclosing declaration is entered
        // before any declaration nested inside it.
        ParseTree tree = parser.compilationUnit();
        ParseTreeWalker walker = new ParseTreeWalker();
        Java8MethodPositionFinder methodPositionFinder = new Java8MethodPositionFinder(lineNo);
        walker.walk(methodPositionFinder, tree);
        return methodPositionFinder.methodLineInterval;
    }

    /**
     * Collects, through one tree walk, the span of the method declaration covering the target
     * line; the span stays null if no declaration covers it.
     */
    private static class Java8MethodPositionFinder extends Java8BaseListener {

        private final int line;

        private MethodLineInterval methodLineInterval;

        private Java8MethodPositionFinder(int line) {
            this.line = line;
        }

        @Override
        public void enterMethodDeclaration(Java8Parser.MethodDeclarationContext ctx) {
            // ctx.start and ctx.stop are the first and last tokens of the declaration, with
            // ANTLR's 1-based line numbers.
            int startLine = ctx.start.getLine();
            int endLine = ctx.stop.getLine();
            if (line >= startLine && line <= endLine) {
                methodLineInterval = new MethodLineInterval(startLine, endLine);
            }
        }

    }

    /*
     * Kotlin
     */

    private static MethodLineInterval getMethodMetadataKotlin(String sourceCode,
                                                              int lineNo) throws IOException {
        Reader reader = new StringReader(sourceCode);
        KotlinLexer lexer = new KotlinLexer(CharStreams.fromReader(reader));
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        KotlinParser parser = new KotlinParser(tokens);
        parser.addErrorListener(new SyntaxErrorAwareErrorListener());
        // Same pipeline as the Java path, with kotlinFile as the entry rule and function
        // declarations as the matched nodes.
        ParseTree tree = parser.kotlinFile();
        ParseTreeWalker walker = new ParseTreeWalker();
        KotlinMethodPositionFinder methodPositionFinder = new KotlinMethodPositionFinder(lineNo);
        walker.walk(methodPositionFinder, tree);
        return methodPositionFinder.methodLineInterval;
    }

    /**
     * Records the span of the innermost Kotlin function declaration covering the target line, or
     * leaves it null.
     */
    private static class KotlinMethodPositionFinder extends KotlinParserBaseListener {

        private final int line;

        private MethodLineInterval methodLineInterval;

        private KotlinMethodPositionFinder(int line) {
            this.line = line;
        }

        @Override
        public void enterFunctionDeclaration(KotlinParser.FunctionDeclarationContext ctx) {
            int startLine = ctx.start.getLine();
            int endLine = ctx.stop.getLine();
            // Inclusive test; a nested function entered later replaces its enclosing function's
            // span.
            if (line >= startLine && line <= endLine) {
                methodLineInterval = new MethodLineInterval(startLine, endLine);
            }
        }

    }

    /*
     * Scala
     */

    private static MethodLineInterval getMethodMetadataScala(String sourceCode,
                                                             int lineNo) throws IOException {
        Reader reader = new StringReader(sourceCode);
        ScalaLexer lexer = new ScalaLexer(CharStreams.fromReader(reader));
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        ScalaParser parser = new ScalaParser(tokens);
        parser.addErrorListener(new SyntaxErrorAwareErrorListener());
        // Same pipeline as the Java path, with compilationUnit of the Scala grammar as the entry
        // rule and funDef nodes as the matched declarations.
        ParseTree tree = parser.compilationUnit();
        ParseTreeWalker walker = new ParseTreeWalker();
        ScalaMethodPositionFinder methodPositionFinder = new ScalaMethodPositionFinder(lineNo);
        walker.walk(methodPositionFinder, tree);
        return methodPositionFinder.methodLineInterval;
    }

    /**
     * Records the span of the innermost Scala function definition covering the target line, or
     * leaves it null.
     */
    private static class ScalaMethodPositionFinder extends ScalaBaseListener {

        private final int line;

        private MethodLineInterval methodLineInterval;

        private ScalaMethodPositionFinder(int line) {
            this.line = line;
        }

        @Override
        public void enterFunDef(ScalaParser.FunDefContext ctx) {
            int startLine = ctx.start.getLine();
            int endLine = ctx.stop.getLine();
            // Inclusive test; a nested definition entered later replaces its enclosing
            // definition's span.
            if (line >= startLine && line <= endLine) {
                methodLineInterval = new MethodLineInterval(startLine, endLine);
            }
        }

    }

}

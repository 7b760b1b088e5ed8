package io.ixmevo.agent.trace.instrument.sourcecode;

import io.ixmevo.agent.core.entity.Ordered;
import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.util.ExceptionUtils;
import io.ixmevo.agent.core.util.FileUtils;
import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.thirdparty.javassist.CtMethod;
import io.ixmevo.agent.thirdparty.javassist.bytecode.CodeAttribute;
import io.ixmevo.agent.thirdparty.javassist.bytecode.MethodInfo;
import io.ixmevo.agent.thirdparty.org.antlr.v4.runtime.BaseErrorListener;
import io.ixmevo.agent.thirdparty.org.antlr.v4.runtime.CharStreams;
import io.ixmevo.agent.thirdparty.org.antlr.v4.runtime.CommonTokenStream;
import io.ixmevo.agent.thirdparty.org.antlr.v4.runtime.RecognitionException;
import io.ixmevo.agent.thirdparty.org.antlr.v4.runtime.Recognizer;
import io.ixmevo.agent.thirdparty.org.antlr.v4.runtime.tree.ParseTree;
import io.ixmevo.agent.thirdparty.org.antlr.v4.runtime.tree.ParseTreeWalker;
import io.ixmevo.agent.thirdparty.org.apache.commons.text.StringEscapeUtils;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;
import io.ixmevo.agent.trace.instrument.sourcecode.java8.Java8BaseListener;
import io.ixmevo.agent.trace.instrument.sourcecode.java8.Java8Lexer;
import io.ixmevo.agent.trace.instrument.sourcecode.java8.Java8Parser;
import io.ixmevo.agent.trace.instrument.sourcecode.kotlin.KotlinLexer;
import io.ixmevo.agent.trace.instrument.sourcecode.kotlin.KotlinParser;
import io.ixmevo.agent.trace.instrument.sourcecode.kotlin.KotlinParserBaseListener;
import io.ixmevo.agent.trace.instrument.sourcecode.provider.ClassPathSourceCodeProvider;
import io.ixmevo.agent.trace.instrument.sourcecode.provider.RootPathSourceCodeProvider;
import io.ixmevo.agent.trace.instrument.sourcecode.provider.SourceCodeProvider;
import io.ixmevo.agent.trace.instrument.sourcecode.scala.ScalaBaseListener;
import io.ixmevo.agent.trace.instrument.sourcecode.scala.ScalaLexer;
import io.ixmevo.agent.trace.instrument.sourcecode.scala.ScalaParser;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Utilities for source code of the classes which will be/are instrumented
 * Instrumentation/Bytecode manipulation alone is not sufficient to retrieve/calculate all requested data;
 * concrete source code is needed for some data such as method name, lines and so on
 */
public final class SourceCodeSupport {

    private static final Logger LOGGER = LoggerFactory.getLogger(SourceCodeSupport.class);

    /**
     * Minimum memory threshold in bytes for method source code parsing
     */
    private static final long MIN_MEMORY_FOR_SOURCE_CODE_PARSING = 896 * 1000000L;

    /**
     * This is the number of extra lines added before and after the bytecode-derived range.
     */
    private static final int METHOD_SOURCE_LINE_PADDING = 1;

    // Source code parsing is disabled by default
    private static final boolean PARSE_SOURCE_CODE =
            PropertyUtils.getBooleanProperty("ixmevo.agent.trace.instrument.sourcecode.parse.enable",
                    false);

    // Local source code scanning is disabled by default
    private static final boolean SCAN_SOURCE_CODE =
            PropertyUtils.getBooleanProperty("ixmevo.agent.trace.instrument.sourcecode.scan.enable",
                    false);

    private static final List<SourceCodeProvider> sourceCodeProviders =
            new CopyOnWriteArrayList<SourceCodeProvider>();
    private static final Map<String, SourceCodeContent> sourceCodeContentCache =
            new WeakHashMap<String, SourceCodeContent>();

    static {
        // The class path provider is always present. The user directory provider is added only
        // when scanning is enabled.
        registerSourceCodeProvider(new ClassPathSourceCodeProvider());
        if (SCAN_SOURCE_CODE) {
            // Scans source files under the user directory
            registerSourceCodeProvider(new RootPathSourceCodeProvider(
                    FileUtils.getUserDirectoryPath()));
        }
    }

    private SourceCodeSupport() {
    }

    /**
     * Registers a source code provider; providers are kept sorted by their order
     *
     * @param sourceCodeProvider source code provider
     */
    public static void registerSourceCodeProvider(final SourceCodeProvider sourceCodeProvider) {
        sourceCodeProviders.add(sourceCodeProvider);
        // The list is sorted ascending by order after every add, so lower orders are asked first.
        // The sort is stable, so providers with equal order keep their registration order.
        Collections.sort(sourceCodeProviders, Comparator.comparing(Ordered::order));
    }

    /**
     * Deregisters a source code provider
     *
     * @param sourceCodeProvider source code provider
     */
    public static void deregisterSourceCodeProvider(final SourceCodeProvider sourceCodeProvider) {
        sourceCodeProviders.remove(sourceCodeProvider);
    }

    /**
     * List source code providers
     *
     * @return source code providers
     */
    public static Collection<SourceCodeProvider> listSourceCodeProviders() {
        // This is a read-only view of the live list, not a copy, so later registrations show
        // through it.
        return Collections.unmodifiableList(sourceCodeProviders);
    }

    /* Behave like a chain of responsibility */
    private static SourceCodeContent doGetSourceCodeContent(
            final ClassLoader classLoader,
            final String className,
            final SourceCodeType sourceCodeType) {
        // Iteration works on a copy-on-write snapshot, so providers registered or removed during a
        // lookup don't affect it.
        for (final SourceCodeProvider sourceCodeProvider : sourceCodeProviders) {
            final SourceCodeContent scc =
                    sourceCodeProvider.getSourceCodeContent(classLoader, className, sourceCodeType);
            // A provider that returns null or EMPTY passes the lookup on to the next one. The
            // first non-empty result wins, so the order of the providers decides which source is
            // used.
            if (scc != null && scc != SourceCodeContent.EMPTY) {
                return scc;
            }
        }

        return SourceCodeContent.EMPTY;
    }

    public static synchronized SourceCodeContent getSourceCodeContent(
            final ClassLoader classLoader,
            final String className,
            final SourceCodeType sourceCodeType) {
        // The cache key is the class name alone. Whatever was resolved first for a name, with the
        // loader and type used at that time, is what later callers get. This method is
        // synchronized because WeakHashMap is not thread-safe.
        SourceCodeContent sourceCodeContent = sourceCodeContentCache.get(className);
        if (sourceCodeContent == null) {
            sourceCodeContent = doGetSourceCodeContent(classLoader, className, sourceCodeType);
            // EMPTY is cached as well, so a class with no source is not looked up again through
            // every provider. Entries are weakly keyed, so one can disappear once its key string
            // is no longer referenced elsewhere, and it is then resolved again.
            sourceCodeContentCache.put(className, sourceCodeContent);
        }
        return sourceCodeContent;
    }

    /**
     * Gets source code from classloader by class name and source code type
     *
     * @param classLoader    class loader
     * @param className      class name
     * @param sourceCodeType source code type
     */
    public static String getSourceCode(
            final ClassLoader classLoader,
            final String className,
            final SourceCodeType sourceCodeType) {
        final SourceCodeContent sourceCodeContent =
                getSourceCodeContent(classLoader, className, sourceCodeType);

        if (sourceCodeContent == null) {
            return null;
        }

        return sourceCodeContent.getSource();
    }

    /**
     * Gets source code between given lines
     *
     * @param sourceCode source code
     * @param startLine  1-based start line number
     * @param endLine    1-based end line number
     * @return source code between start and end lines
     */
    public static String getSourceCodeBetween(final String sourceCode,
                                              final int startLine,
                                              final int endLine) throws IOException {
        // Splitting on an optional CR plus LF handles both line ending styles. Trailing empty
        // lines are dropped by split.
        final String[] lines = sourceCode.split("\\r?\\n");
        final StringBuilder linesBuilder = new StringBuilder();
        // The range is clamped to the available lines. A start below 1 begins at the first line,
        // and an end past the last line stops there. If start is after end, the result is an empty
        // string. For example, startLine 3 and endLine 5 read indexes 2 to 4.
        final int start = Math.max(0, startLine - 1);
        final int end = Math.min(lines.length - 1, endLine - 1);
        for (int i = start; i <= end; i++) {
            final String line = lines[i];
            // Every line, including the last one, ends with a single LF.
            linesBuilder.append(line).append("\n");
        }

        return linesBuilder.toString();
    }

    /**
     * Gets source code between given lines
     *
     * @param classLoader    class loader
     * @param className      class name
     * @param sourceCodeType source code type
     * @param startLine      1-based start line number
     * @param endLine        1-based end line number
     * @return source code between start and end lines
     */
    public static String getSourceCodeBetween(
            final ClassLoader classLoader,
            final String className,
            final SourceCodeType sourceCodeType,
            final int startLine,
            final int endLine) throws IOException {
        final String sourceCode = getSourceCode(classLoader, className, sourceCodeType);
        if (sourceCode == null) {
            // A class with no resolved source gives null here, not an empty string.
            return sourceCode;
        }

        return getSourceCodeBetween(sourceCode, startLine, endLine);
    }

    /**
     * This renders bytes as lowercase hex, with two characters per byte.
     */
    private static String bytesToHex(final byte[] bytes) {
        final StringBuilder result = new StringBuilder();
        for (final byte b : bytes) {
            // Adding 0x100 and then dropping the first digit always gives two hex digits per byte.
            // For example, 0x0a becomes "10a" and then "0a", and -1 becomes 0x1ff and then "ff".
            result.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
        }
        return result.toString();
    }

    /**
     * Gets SHA-256 hash of source code
     *
     * @param classLoader    class loader
     * @param sourceCodeType source code type
     * @param className      class name
     * @return SHA-256 hash of source code
     */
    public static String getSourceCodeHash(final ClassLoader classLoader,
                                           final String className,
                                           final SourceCodeType sourceCodeType) throws IOException {
        final SourceCodeContent sourceCodeContent =
                getSourceCodeContent(classLoader, className, sourceCodeType);
        // Only original content is hashed. Anything else gives null.
        if (sourceCodeContent == null || !sourceCodeContent.isOriginal()) {
            return null;
        }

        String sourceCode = sourceCodeContent.getSource();
        if (sourceCode == null) {
            return null;
        }
        // Normalizes line endings before hashing so the same text saved with CRLF, CR or LF line
        // endings gets the same hash. A CR followed by NUL, LF, NUL is collapsed to LF, NUL, and
        // any lone CR left over becomes LF.
        sourceCode = sourceCode.replace("\r\n", "\n").replace("\r\0\n\0", "\n\0").replace("\r", "\n");
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            final byte[] hash = digest.digest(sourceCode.getBytes("UTF-8"));
            return bytesToHex(hash);
        } catch (Exception e) {
            LOGGER.error("Unable to calculate hash of source code of class " + className, e);
            return null;
        }
    }

    /**
     * Gets SHA-256 hash of source code
     *
     * @param className      class name
     * @param sourceCodeType source code type
     * @return SHA-256 hash of source code
     */
    public static String getSourceCodeHash(final String className,
                                           final SourceCodeType sourceCodeType) throws IOException {
        // The system class loader is used, so classes from other loaders may not be found.
        return getSourceCodeHash(ClassLoader.getSystemClassLoader(), className, sourceCodeType);
    }

    /**
     * Gets method line interval of declaration method which has a line within one of the margins of the method
     * i.e. signature, opening curly brace, body, closing curly brace
     *
     * @param source         source code
     * @param sourceCodeType source code type
     * @param methodStartLine 1 based start line of method
     * @return method line interval of method if it is found, otherwise null
     */
    public static MethodLineInterval getMethodLineInterval(String source,
                                                           SourceCodeType sourceCodeType,
                                                           int methodStartLine) throws IOException {
        if (source == null) {
            return null;
        }

        // This is checked before any parse. A small heap gives null, with no fallback from this
        // overload.
        if (Runtime.getRuntime().maxMemory() <= MIN_MEMORY_FOR_SOURCE_CODE_PARSING) {
            return null;
        }

        switch (sourceCodeType) {
            case JAVA:
                return getMethodMetadataJava8(source, methodStartLine);
            case KOTLIN:
                return getMethodMetadataKotlin(source, methodStartLine);
            case SCALA:
                return getMethodMetadataScala(source, methodStartLine);
            // Source types other than Java, Kotlin and Scala give no interval.
            default:
                return null;
        }
    }

    /**
     * Gets method line interval of declaration method which has a line within one of the margins of the method
     * i.e. signature, opening curly brace, body, closing curly brace
     *
     * @param source         source code
     * @param sourceCodeType source code type
     * @param method         method
     * @return method line interval of method if it is found, otherwise null
     */
    public static MethodLineInterval getMethodLineInterval(final String source,
                                                           final SourceCodeType sourceCodeType,
                                                           final CtMethod method) throws IOException {
        if (source == null) {
            return null;
        }

        final MethodInfo methodInfo = method.getMethodInfo();
        // This is the source line of the first bytecode instruction.
        int methodStartLine = methodInfo.getLineNumber(0);
        // Compilers or bytecode manipulation frameworks may not put line numbers into the bytecode
        if (methodStartLine < 1) {
            return null;
        }

        // This is the bytecode fallback. It spans from the first instruction's line to the last
        // instruction's line, widened by the padding on each side. For example, lines 10 and 14
        // give the interval 9 to 15.
        if (Runtime.getRuntime().maxMemory() <= MIN_MEMORY_FOR_SOURCE_CODE_PARSING) {
            // Without enough memory for parsing, method line interval is calculated from bytecode
            final CodeAttribute codeAttr = methodInfo.getCodeAttribute();
            final int byteCodeLength = codeAttr.getCode().length;

            int startLine = methodStartLine - METHOD_SOURCE_LINE_PADDING;
            int endLine = methodInfo.getLineNumber(byteCodeLength - 1) + METHOD_SOURCE_LINE_PADDING;

            return new MethodLineInterval(startLine, endLine);
        }

        // This overload checks memory again and parses the source.
        return getMethodLineInterval(source, sourceCodeType, methodStartLine);

    }

    /**
     * Gets method metadata of declaration method which has a line within one of the margins of the method
     * i.e. signature, opening curly brace, body, closing curly brace
     *
     * @param classLoader     class loader
     * @param className       class name
     * @param sourceCodeType  source code type
     * @param methodStartLine 1 based start line of method to find
     * @return method metadata of method if it is found, otherwise null
     */
    public static MethodMetadata getMethodMetadata(ClassLoader classLoader,
                                                   String className,
                                                   SourceCodeType sourceCodeType,
                                                   int methodStartLine) throws IOException {
        SourceCodeContent sourceCodeContent =
                getSourceCodeContent(classLoader, className, sourceCodeType);
        if (sourceCodeContent == null || sourceCodeContent.getSource() == null) {
            LOGGER.warn("Couldn't find source file of class {}", className);
            return null;
        }
        SourceCode sourceCode = sourceCodeContent.getSourceCode();

        String source = sourceCodeContent.getSource();
        final MethodLineInterval methodLineInterval =
                getMethodLineInterval(source, sourceCodeType, methodStartLine);
        if (methodLineInterval == null) {
            LOGGER.warn("Couldn't locate owner method for line {} in source file for class {}",
                    methodStartLine, className);
            return null;
        }

        // This split is on LF only, so with CRLF sources each line keeps its trailing CR, and
        // escapeJava renders it as an escaped CR. The interval comes from parsing this same
        // source, so its 1-based lines fall inside the array.
        String[] sourceCodeLines = source.split("\n");
        final StringBuilder methodSourceBuilder = new StringBuilder();
        for (int i = methodLineInterval.getStartLine(); i <= methodLineInterval.getEndLine(); i++) {
            methodSourceBuilder.append(sourceCodeLines[i - 1]).append("\n");
        }
        String methodBody = methodSourceBuilder.toString();
        // Escaping turns the multi-line body into a single Java-escaped string, so line breaks
        // become literal backslash-n sequences.
        methodBody = StringEscapeUtils.escapeJava(methodBody);
        return new MethodMetadata(sourceCode,
                methodLineInterval.getStartLine(),
                methodLineInterval.getEndLine(),
                methodBody);
    }

    /**
     * Gets method metadata of declaration method which has a line within one of the margins of the method
     * i.e. signature, opening curly brace, body, closing curly brace
     *
     * @param className       class name
     * @param sourceCodeType  source code type
     * @param methodStartLine 1 based start line of method
     * @return method metadata of method if it is found, otherwise null
     */
    public static MethodMetadata getMethodMetadata(String className,
                                                   SourceCodeType sourceCodeType,
                                                   int methodStartLine) throws IOException {
        return getMethodMetadata(ClassLoader.getSystemClassLoader(),
                className, sourceCodeType, methodStartLine);
    }

    /**
     * Gets method metadata of given method; unless source code parsing is enabled,
     * method lines are calculated from the line numbers in the bytecode
     *
     * @param classLoader class loader
     * @param className   class name
     * @param sourceCodeType source code type
     * @param method method
     * @param codeAttr    code attr
     * @return method metadata of method if it is found, otherwise null
     */
    public static MethodMetadata getMethodMetadata(final ClassLoader classLoader,
                                                   final String className,
                                                   final SourceCodeType sourceCodeType,
                                                   final CtMethod method,
                                                   final CodeAttribute codeAttr) throws IOException {

        final MethodInfo methodInfo = method.getMethodInfo();
        // Some classes may not have line number table information
        int methodStartLine = methodInfo.getLineNumber(0);

        // With parsing enabled, everything goes through the parser path. That path returns null on
        // a small heap or when no declaration spans the line, and it has no bytecode fallback.
        if (PARSE_SOURCE_CODE) {
            return getMethodMetadata(classLoader, className, sourceCodeType, methodStartLine);
        }

        SourceCodeContent sourceCodeContent =
                getSourceCodeContent(classLoader, className, sourceCodeType);
        if (sourceCodeContent == null || sourceCodeContent.getSource() == null) {
            LOGGER.warn("Couldn't find source file of class {}", className);
            return null;
        }
        SourceCode sourceCode = sourceCodeContent.getSourceCode();
        String source = sourceCodeContent.getSource();

        final int byteCodeLength = codeAttr.getCode().length;
        // The padded start can be 0 or negative. getSourceCodeBetween clamps only the extracted
        // text, and the metadata keeps these unclamped numbers.
        int startLine = methodStartLine - METHOD_SOURCE_LINE_PADDING;
        int endLine = methodInfo.getLineNumber(byteCodeLength - 1) + METHOD_SOURCE_LINE_PADDING;

        // Unlike the parser path, this extraction clamps out-of-range lines.
        String methodBody = getSourceCodeBetween(source, startLine, endLine);
        methodBody = StringEscapeUtils.escapeJava(methodBody);
        return new MethodMetadata(sourceCode, startLine, endLine, methodBody);
    }

    /**
     * Gets method metadata of given method; unless source code parsing is enabled,
     * method lines are calculated from the line numbers in the bytecode
     *
     * @param className      class name
     * @param sourceCodeType source code type
     * @param method         method
     * @param codeAttr       code attr
     * @return method metadata of method if it is found, otherwise null
     */
    public static MethodMetadata getMethodMetadata(final String className,
                                                   final SourceCodeType sourceCodeType,
                                                   final CtMethod method,
                                                   final CodeAttribute codeAttr) throws IOException {
        return getMethodMetadata(ClassLoader.getSystemClassLoader(),
                className, sourceCodeType, method, codeAttr);
    }

    /**
     * This listener turns the first syntax error into an exception, so no partial or recovered
     * tree is walked.
     */
    private static class SyntaxErrorAwareErrorListener extends BaseErrorListener {
        @Override
        public void syntaxError(final Recognizer<?, ?> recognizer,
                                final Object offendingSymbol,
                                final int line,
                                final int charPositionInLine,
                                final String msg,
                                final RecognitionException e) {
            // sneakyThrow lets the checked IOException escape a callback that declares none. It
            // comes out of the parse call and propagates to callers as IOException. Only parsers
            // get this listener, so lexer errors go to the lexer's own listeners.
            ExceptionUtils.sneakyThrow(new IOException("Invalid syntax: " + msg));
        }
    }

    // For Java
    private static MethodLineInterval getMethodMetadataJava8(final String sourceCode,
                                                             final int lineNo) throws IOException {

        final Reader reader = new StringReader(sourceCode);
        final Java8Lexer lexer = new Java8Lexer(CharStreams.fromReader(reader));
        final CommonTokenStream tokens = new CommonTokenStream(lexer);
        final Java8Parser parser = new Java8Parser(tokens);
        final SyntaxErrorAwareErrorListener errorListener = new SyntaxErrorAwareErrorListener();
        parser.addErrorListener(errorListener);
        // This parse throws on the first syntax error, through the listener added above.
        final ParseTree tree = parser.compilationUnit();
        final ParseTreeWalker walker = new ParseTreeWalker();
        final Java8MethodPositionFinder methodPositionFinder = new Java8MethodPositionFinder(lineNo);
        walker.walk(methodPositionFinder, tree);

        // This is null when no method declaration spans the line.
        return methodPositionFinder.methodLineInterval;
    }

    // For Java
    private static class Java8MethodPositionFinder extends Java8BaseListener {

        private final int line;
        private MethodLineInterval methodLineInterval;

        private Java8MethodPositionFinder(int line) {
            this.line = line;
        }

        @Override
        public void enterMethodDeclaration(Java8Parser.MethodDeclarationContext ctx) {
            // Both lines come from the first and last tokens of the declaration, so the interval
            // covers whatever the grammar puts into the declaration rule.
            int startLine = ctx.start.getLine();
            int endLine = ctx.stop.getLine();
            // The walk is depth-first and enters outer declarations before inner ones. When
            // declarations are nested, the innermost one containing the line is kept. For example,
            // this is a method of a local or anonymous class inside the outer method.
            if (line >= startLine && line <= endLine) {
                methodLineInterval = new MethodLineInterval(startLine, endLine);
            }
        }

    }

    // For Kotlin
    private static MethodLineInterval getMethodMetadataKotlin(final String sourceCode,
                                                              final int lineNo) throws IOException {

        final Reader reader = new StringReader(sourceCode);
        final KotlinLexer lexer = new KotlinLexer(CharStreams.fromReader(reader));
        final CommonTokenStream tokens = new CommonTokenStream(lexer);
        final KotlinParser parser = new KotlinParser(tokens);
        final SyntaxErrorAwareErrorListener errorListener = new SyntaxErrorAwareErrorListener();
        parser.addErrorListener(errorListener);
        final ParseTree tree = parser.kotlinFile();
        final ParseTreeWalker walker = new ParseTreeWalker();
        final KotlinMethodPositionFinder methodPositionFinder = new KotlinMethodPositionFinder(lineNo);
        walker.walk(methodPositionFinder, tree);

        return methodPositionFinder.methodLineInterval;
    }

    // For Kotlin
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
            // This follows the same rule as the Java finder. Nested functions that contain the
            // line replace their enclosing function.
            if (line >= startLine && line <= endLine) {
                methodLineInterval = new MethodLineInterval(startLine, endLine);
            }
        }

    }

    // For Scala
    private static MethodLineInterval getMethodMetadataScala(final String sourceCode,
                                                                    final int lineNo) throws IOException {
        final Reader reader = new StringReader(sourceCode);
        final ScalaLexer lexer = new ScalaLexer(CharStreams.fromReader(reader));
        final CommonTokenStream tokens = new CommonTokenStream(lexer);
        final ScalaParser parser = new ScalaParser(tokens);
        final SyntaxErrorAwareErrorListener errorListener = new SyntaxErrorAwareErrorListener();
        parser.addErrorListener(errorListener);
        final ParseTree tree = parser.compilationUnit();
        final ParseTreeWalker walker = new ParseTreeWalker();
        final ScalaMethodPositionFinder methodPositionFinder = new ScalaMethodPositionFinder(lineNo);
        walker.walk(methodPositionFinder, tree);

        return methodPositionFinder.methodLineInterval;
    }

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
            // This follows the same rule as the Java finder. The last entered definition
            // containing the line, which is the innermost one, wins.
            if (line >= startLine && line <= endLine) {
                methodLineInterval = new MethodLineInterval(startLine, endLine);
            }
        }

    }

}

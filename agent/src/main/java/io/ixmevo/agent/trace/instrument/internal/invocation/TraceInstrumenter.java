/*
 * Decides which classes and methods receive tracing hooks, and rewrites their bytecode with the
 * bundled Javassist. Static initialisers gather trace configs from discovered providers and agent
 * properties, plus class-name lists from global metadata classes. An instance wraps an
 * Instrumentation. transform filters each loading class by name, then either rewrites it at once
 * or queues it for a background thread that later calls redefineClasses; instrumentLoadedClasses
 * and redefineClass handle classes that are already loaded. instrumentClass picks methods from
 * annotations and configs, then injects onBefore, onAfter, onLine and onError calls, either direct
 * or, for bootstrap-loaded classes, through a bridge class on the bootstrap path.
 */
package io.ixmevo.agent.trace.instrument.internal.invocation;

import io.ixmevo.agent.api.trace.annotations.NonTraced;
import io.ixmevo.agent.api.trace.annotations.Traced;
import io.ixmevo.agent.core.instance.InstanceDiscovery;
import io.ixmevo.agent.core.instance.InstanceScope;
import io.ixmevo.agent.core.logger.LoggerFactory;
import io.ixmevo.agent.core.util.ClassUtils;
import io.ixmevo.agent.core.util.ExceptionUtils;
import io.ixmevo.agent.core.util.PropertyUtils;
import io.ixmevo.agent.instrument.Installer;
import io.ixmevo.agent.instrument.InstrumentSupport;
import io.ixmevo.agent.thirdparty.javassist.ClassPool;
import io.ixmevo.agent.thirdparty.javassist.CtBehavior;
import io.ixmevo.agent.thirdparty.javassist.CtClass;
import io.ixmevo.agent.thirdparty.javassist.CtMethod;
import io.ixmevo.agent.thirdparty.javassist.Modifier;
import io.ixmevo.agent.thirdparty.javassist.NotFoundException;
import io.ixmevo.agent.thirdparty.javassist.bytecode.AccessFlag;
import io.ixmevo.agent.thirdparty.javassist.bytecode.AnnotationsAttribute;
import io.ixmevo.agent.thirdparty.javassist.bytecode.BadBytecode;
import io.ixmevo.agent.thirdparty.javassist.bytecode.ClassFile;
import io.ixmevo.agent.thirdparty.javassist.bytecode.CodeAttribute;
import io.ixmevo.agent.thirdparty.javassist.bytecode.ConstPool;
import io.ixmevo.agent.thirdparty.javassist.bytecode.Descriptor;
import io.ixmevo.agent.thirdparty.javassist.bytecode.LineNumberAttribute;
import io.ixmevo.agent.thirdparty.javassist.bytecode.LocalVariableAttribute;
import io.ixmevo.agent.thirdparty.javassist.bytecode.MethodInfo;
import io.ixmevo.agent.thirdparty.javassist.bytecode.annotation.Annotation;
import io.ixmevo.agent.thirdparty.org.apache.commons.text.StringEscapeUtils;
import io.ixmevo.agent.thirdparty.org.slf4j.Logger;
import io.ixmevo.agent.trace.instrument.CallContext;
import io.ixmevo.agent.trace.instrument.TraceInstrumentSupport;
import io.ixmevo.agent.trace.instrument.TraceableInterceptor;
import io.ixmevo.agent.trace.instrument.TraceableTransformer;
import io.ixmevo.agent.trace.instrument.action.TraceableAction;
import io.ixmevo.agent.trace.instrument.action.TraceableLongRunAction;
import io.ixmevo.agent.trace.instrument.config.NonTraceable;
import io.ixmevo.agent.trace.instrument.config.Traceable;
import io.ixmevo.agent.trace.instrument.config.TraceableConfig;
import io.ixmevo.agent.trace.instrument.config.TraceableConfigProvider;
import io.ixmevo.agent.trace.instrument.config.TraceableLineMode;
import io.ixmevo.agent.trace.instrument.internal.Transformed;
import io.ixmevo.agent.trace.instrument.internal.impl.TraceableInterceptorInternal;
import io.ixmevo.agent.trace.instrument.internal.util.CachedBootClassPath;
import io.ixmevo.agent.trace.instrument.internal.util.CachedLoaderClassPath;
import io.ixmevo.agent.trace.instrument.internal.util.WrappedMethodInfo;
import io.ixmevo.agent.trace.instrument.span.TraceableSpanFactory;
import io.ixmevo.agent.trace.instrument.value.TraceableValueProcessor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

/**
 * All configuration state is static and shared by every instance, while each instance owns its own
 * ClassPool and optional queue. Static initialisers run in textual order. The config lists must
 * therefore be created before TRACEABLE_PREFIXES is loaded, because loading the prefixes also
 * registers property-defined configs into those lists.
 */
public class TraceInstrumenter {

    private static final Logger LOGGER = LoggerFactory.getLogger(TraceableTransformer.class);

    /**
     * This class is loaded through the bootstrap loader. Code injected into classes that have no
     * class loader calls its static isAvailable and forward methods, and the constructor sets its
     * static observer field.
     */
    private static final String BRIDGE_CLASS_NAME = "io.ixmevo.agent.trace.instrument.TraceableInterceptorBridge";

    /**
     * These classes are copied into the temporary bridge jar. CallContext is included because
     * injected code in bootstrap-loaded classes declares and instantiates it, and such classes can
     * only resolve types on the bootstrap search path.
     */
    private static final List<String> BRIDGE_CLASS_NAMES =
            Arrays.asList(
                    BRIDGE_CLASS_NAME,
                    "io.ixmevo.agent.trace.instrument.CallContext");

    /**
     * Names starting with any of these prefixes are rejected first in isTraceableClassName, before
     * any config or prefix can accept them. This keeps the relocated Javassist that performs the
     * rewriting from being rewritten itself.
     */
    private static final List<String> IGNORED_PACKAGE_PREFIXES =
            Arrays.asList("io.ixmevo.agent.thirdparty.javassist",
                          "io.ixmevo.agent.thirdparty.javassist");

    /**
     * Adds one where numbering is shifted by one. Javassist's $1 is the first parameter, and slot
     * 0 holds this in instance methods.
     */
    private static final int CONSTANT_ONE = 1;

    /**
     * Stays false until appendBridgeJar succeeds. While it is false, transform and
     * shouldInstrument skip every class with a null loader, whatever instrumentJdkClasses says.
     */
    private static boolean bridgeJarAppended = false;

    /**
     * Configs consulted for classes seen at load time, meaning the synchronous transform path and
     * the async thread. Both call instrumentClass with onLoad set to true.
     */
    private static final List<TraceableConfig> onLoadConfigs = new ArrayList<TraceableConfig>();

    /**
     * Configs consulted for classes that are already loaded (shouldInstrument,
     * instrumentLoadedClasses and redefineClass), which pass onLoad as false.
     */
    private static final List<TraceableConfig> nonLoadConfigs = new ArrayList<TraceableConfig>();

    static {
        // Runs before the prefix, class-name and provider loading below, because static blocks and
        // field initialisers execute in the order they appear.
        InstrumentSupport.checkEnabled();
    }

    /**
     * Null when no traceableprefixes property exists. Computing it also parses every
     * traceableconfig property into the config lists as a side effect.
     */
    private static final String[] TRACEABLE_PREFIXES = loadPrefixesFromProperties();

    /**
     * Null when no global metadata class is found or none of them lists a name. Ignored whenever
     * TRACEABLE_PREFIXES is non-empty.
     */
    private static final String[] TRACEABLE_CLASSES = loadTraceableClassNames();

    static {
        // Only enabled providers contribute. Each config lands in exactly one of the two lists
        // according to isInstrumentOnLoad.
        List<TraceableConfigProvider> traceableConfigProviders =
                InstanceDiscovery.instancesOf(TraceableConfigProvider.class);
        for (TraceableConfigProvider traceableConfigProvider : traceableConfigProviders) {
            if (traceableConfigProvider.isEnabled()) {
                Collection<TraceableConfig> traceableConfigs = traceableConfigProvider.getTraceableConfigs();
                for (TraceableConfig traceableConfig : traceableConfigs) {
                    if (traceableConfig.isInstrumentOnLoad()) {
                        onLoadConfigs.add(traceableConfig);
                    }
                    else {
                        nonLoadConfigs.add(traceableConfig);
                    }
                }
            }
        }
        // sort(null) uses the configs' natural ordering, so TraceableConfig must be Comparable.
        // The sort also merges the property configs added while TRACEABLE_PREFIXES was computed.
        // The order matters because collectMatchingMethods stops at the first config that matches.
        onLoadConfigs.sort(null);
        nonLoadConfigs.sort(null);
    }

    static {
        LOGGER.debug("TRACEABLE PREFIXES: " + Arrays.toString(TRACEABLE_PREFIXES));
        LOGGER.debug("TRACEABLE CLASSES: " + Arrays.toString(TRACEABLE_CLASSES));
        LOGGER.debug("TRACE CONFIGS: " + onLoadConfigs);
        LOGGER.debug("TRACE CONFIGS NON-LOAD: " + nonLoadConfigs);
    }

    /**
     * A static, concurrent set, while the ClassPool belongs to each instance. registerClassLoader
     * appends a loader's class path only on the first time that loader is seen anywhere in the
     * process.
     */
    private static final Set<ClassLoader> attachedClassLoaders =
        Collections.newSetFromMap(new ConcurrentHashMap<ClassLoader, Boolean>());

    /**
     * Appends to the end of the chosen list without re-sorting, so a config added here is
     * consulted after every sorted config in collectMatchingMethods. It affects only classes
     * instrumented afterwards.
     */
    public static void addConfig(TraceableConfig traceableConfig) {
        if (traceableConfig.isInstrumentOnLoad()) {
            onLoadConfigs.add(traceableConfig);
        }
        else {
            nonLoadConfigs.add(traceableConfig);
        }
    }

    /**
     * Removal goes by equals. Methods that were already rewritten keep their injected hooks,
     * because nothing here redefines them again.
     */
    public static void removeConfig(TraceableConfig traceableConfig) {
        if (traceableConfig.isInstrumentOnLoad()) {
            onLoadConfigs.remove(traceableConfig);
        }
        else {
            nonLoadConfigs.remove(traceableConfig);
        }
    }

    /**
     * Parses the expression and also registers the result through addConfig. It uses no order
     * hint, so only an order written in the expression itself applies.
     */
    public static TraceableConfig parseConfig(String traceableConfigExpression) {
        return createConfig(traceableConfigExpression, null);
    }

    /**
     * Walks every agent property. Keys beginning with the traceableprefixes name, with any suffix,
     * contribute comma-separated prefixes. Keys beginning with the traceableconfig name become
     * configs, and a numeric key suffix serves as their order hint. Returns null rather than an
     * empty array when no prefix was found.
     */
    private static String[] loadPrefixesFromProperties() {
        List<String> traceablePrefixList = new ArrayList<String>();
        Set<Map.Entry<String, String>> propertyEntrySet = PropertyUtils.getProperties().entrySet();
        for (Map.Entry<String, String> propertyEntry : propertyEntrySet) {
            String propName = propertyEntry.getKey();
            if (propName.startsWith("ixmevo.agent.trace.instrument.traceableprefixes")) {
                // All whitespace is removed before splitting. For example, " com.acme , org.x "
                // yields ["com.acme", "org.x"]. An empty value yields a single empty prefix, which
                // every class name starts with.
                String traceablePrefixValue = propertyEntry.getValue().trim().replaceAll("\\s+", "");
                String[] traceablePrefixValueParts = traceablePrefixValue.split(",");
                for (String traceablePrefixValuePart : traceablePrefixValueParts) {
                    traceablePrefixList.add(traceablePrefixValuePart);
                }
            }
            else if (propName.startsWith("ixmevo.agent.trace.instrument.traceableconfig")) {
                // The key ixmevo.agent.trace.instrument.traceableconfig7 leaves tail "7" and hint
                // 7. A bare key or a non-numeric tail such as "A" leaves the hint null.
                String propNameTail = propName.substring("ixmevo.agent.trace.instrument.traceableconfig".length());
                Integer orderHint = null;
                try {
                    if (propNameTail.length() > 0) {
                        orderHint = Integer.parseInt(propNameTail);
                    }
                }
                catch (NumberFormatException e) {
                    // Ignore
                }
                String traceableDefValue = propertyEntry.getValue().trim();
                try {
                    // The returned config is not needed here, since createConfig already added it
                    // to a list. An invalid expression is logged and skipped while the remaining
                    // properties are still processed.
                    createConfig(traceableDefValue, orderHint);
                }
                catch (IllegalArgumentException e) {
                    LOGGER.error("Skipping invalid traceable config " + propName, e);
                }
            }
        }
        // Null and empty are treated alike by isTraceableClassName. Returning null only spares
        // callers an empty array.
        if (traceablePrefixList.isEmpty()) {
            return null;
        }
        else {
            return traceablePrefixList.toArray(new String[traceablePrefixList.size()]);
        }
    }

    /**
     * Scans only file-system directories found through the context class loader, or the agent's own
     * loader when the thread has none. A resource inside a jar maps to a path that is not an
     * existing directory and contributes nothing.
     */
    private static List<Class> findClassesInPackage(String packageName, String prefix) throws IOException {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        if (classLoader == null) {
            // The "Attach Listener" thread of agentmain has no context class loader
            classLoader = TraceInstrumenter.class.getClassLoader();
        }
        // getResources returns one URL for every class path entry that holds this package path, so
        // a package split over several directories is scanned in each of them.
        String path = packageName.replace('.', '/');
        Enumeration<URL> resources = classLoader.getResources(path);
        List<File> dirs = new ArrayList<File>();
        while (resources.hasMoreElements()) {
            URL resource = resources.nextElement();
            dirs.add(new File(resource.getFile()));
        }
        List<Class> classes = new ArrayList<Class>();
        for (File directory : dirs) {
            classes.addAll(collectClassesInDirectory(directory, packageName, prefix));
        }
        return classes;
    }

    /**
     * Recurses into subdirectories and extends the package name for each level. The prefix is
     * checked against the file name only, so a matching class in any subpackage is also collected.
     * Classes that fail to load are logged and left out.
     */
    private static List<Class> collectClassesInDirectory(File directory, String packageName, String prefix) {
        List<Class> classes = new ArrayList<Class>();
        if (!directory.exists()) {
            return classes;
        }
        File[] files = directory.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                classes.addAll(collectClassesInDirectory(file, packageName + "." + file.getName(), prefix));
            }
            else if (file.getName().endsWith(".class")) {
                if (prefix == null || file.getName().startsWith(prefix)) {
                    // Drops the six characters of ".class". For example, package a.b and file
                    // "Foo.class" give "a.b.Foo".
                    String className =
                        packageName + '.' + file.getName().substring(0, file.getName().length() - 6);
                    try {
                        Class clazz = ClassUtils.getClassWithException(className);
                        classes.add(clazz);
                    }
                    catch (ClassNotFoundException e) {
                        LOGGER.error("Unable to load class " + className, e);
                    }
                }
            }
        }
        return classes;
    }

    /**
     * Reads a public static String[] TRACEABLE_CLASSES from each class found under the agent's
     * instrument package whose file name starts with the global-metadata prefix, and concatenates
     * the arrays in scan order.
     */
    private static String[] loadTraceableClassNames() {
        List<String> traceableClassList = new ArrayList<String>();
        List<Class> globalMetadataClasses = null;
        try {
            globalMetadataClasses =
                findClassesInPackage("io.ixmevo.agent.trace.instrument",
                        "IxmevoTraceInstrumentGlobalMetadata");
        }
        catch (IOException e) {
            LOGGER.error("Unable to get global metadata classes", e);
        }
        // findClassesInPackage returns a list even when nothing is found, so this null case is
        // reached only after the IOException above.
        if (globalMetadataClasses == null) {
            return null;
        }
        for (Class globalMetadataClass : globalMetadataClasses) {
            try {
                // getField finds only public fields, including inherited ones. A class without the
                // field is logged and skipped, while the others still contribute.
                Field traceableClassesField =
                    globalMetadataClass.getField("TRACEABLE_CLASSES");
                traceableClassesField.setAccessible(true);
                String[] traceableClasses = (String[]) traceableClassesField.get(null);
                for (String traceableClass : traceableClasses) {
                    traceableClassList.add(traceableClass);
                }
            }
            catch (NoSuchFieldException | IllegalAccessException e) {
                LOGGER.error(
                    String.format("Error occurred while getting trace instrument global metadata from class '%s'",
                                  globalMetadataClass.getName()), e);
            }
        }
        if (traceableClassList.isEmpty()) {
            return null;
        }
        else {
            return traceableClassList.toArray(new String[traceableClassList.size()]);
        }
    }

    /**
     * An order written in the expression wins. The property-key hint fills in only when the
     * expression left the order unset. The config is registered before it is returned.
     */
    private static TraceableConfig createConfig(String traceableConfigExpression, Integer orderHint) {
        TraceableConfig traceableConfig = TraceableConfig.parseFrom(traceableConfigExpression);
        if (orderHint != null && traceableConfig.getOrder() == null) {
            traceableConfig.setOrder(orderHint);
        }
        addConfig(traceableConfig);
        return traceableConfig;
    }

    /**
     * The returned views are backed by the live lists, so later addConfig and removeConfig calls
     * show through them.
     */
    public static List<TraceableConfig> getOnLoadConfigs() {
        return Collections.unmodifiableList(onLoadConfigs);
    }

    public static List<TraceableConfig> getNonLoadConfigs() {
        return Collections.unmodifiableList(nonLoadConfigs);
    }

    /**
     * Returns a fixed-size view over the array, or null when no names were loaded. Callers must
     * handle null separately from an empty list.
     */
    public static List<String> getTraceableClassNames() {
        if (TRACEABLE_CLASSES == null) {
            return null;
        }
        return Arrays.asList(TRACEABLE_CLASSES);
    }

    /**
     * True only when the bundled CtClass exposes an isKotlin method. It decides whether
     * instrumentClass asks clazz.isKotlin() and passes the result to the three-argument
     * insertAfter.
     */
    private static final boolean kotlinSupported;

    static {
        boolean kotlinClsCheckEnabled = false;
        try {
            // Any Throwable from the reflective lookup leaves the flag false, so the two-argument
            // insertAfter is used.
            CtClass.class.getMethod("isKotlin");
            kotlinClsCheckEnabled = true;
        }
        catch (Throwable t) {
            // Ignore it
        }
        kotlinSupported = kotlinClsCheckEnabled;
    }

    private final Instrumentation instrumentation;

    /**
     * When set, transform returns the original bytes and the class is rewritten later by
     * AsyncTransformerThread through redefineClasses.
     */
    private final boolean useAsyncTransformer;

    /**
     * Only lets bootstrap-loaded classes be instrumented when the bridge jar was also appended.
     * Both conditions are checked in shouldInstrument and transform.
     */
    private final boolean instrumentJdkClasses;

    /**
     * Runs the scan of loaded classes either once at the end of construction, or at the start of
     * the async thread when the async mode is on.
     */
    private final boolean instrumentAlreadyLoadedClasses;

    /**
     * Created with no parent pool. Classes are found only through the CachedLoaderClassPath
     * entries added per registered loader and the CachedBootClassPath.
     */
    private final ClassPool classPool;

    /**
     * An unbounded queue, filled by transform and drained by AsyncTransformerThread. It is null
     * unless useAsyncTransformer is set.
     */
    private final BlockingQueue<PendingClass> transformQueue;

    public TraceInstrumenter(Instrumentation instrumentation, boolean useAsyncTransformer, int asyncTransformerDelay,
                             boolean instrumentJdkClasses, boolean instrumentAlreadyLoadedClasses,
                             boolean disableClassCaching) {
        this.instrumentation = instrumentation;
        this.useAsyncTransformer = useAsyncTransformer;
        this.instrumentJdkClasses = instrumentJdkClasses;
        this.instrumentAlreadyLoadedClasses =
                instrumentAlreadyLoadedClasses;
        // The flag is held false for the whole constructor and set back to true in the finally
        // block, even if setup throws. transform brackets each call the same way.
        TraceableInterceptorInternal.threadLocalAvailable.set(false);
        try {
            // This is a static field of ClassPool, so it is set before this pool is built and
            // affects every pool in the process.
            ClassPool.releaseUnmodifiedClassFile = disableClassCaching;
            this.classPool = new ClassPool(null);
            registerClassLoader(getClass().getClassLoader());
            registerClassLoader(ClassLoader.getSystemClassLoader());
            // The boot path is appended after the agent's own loader and the system loader, so
            // those two are searched first for a class name.
            this.classPool.appendClassPath(new CachedBootClassPath());
            // These imports let the injected source name TraceInstrumentSupport and
            // TraceableInterceptor by simple name, which is how buildInterceptorCall and the
            // availability checks write them.
            this.classPool.importPackage("io.ixmevo.agent.trace.instrument");
            this.classPool.importPackage("io.ixmevo.agent.trace.instrument.config");
            this.classPool.importPackage("io.ixmevo.agent.core.instance");
            // The async thread is started here and runs instrumentLoadedClasses itself after its
            // delay. That is why the synchronous scan below is limited to the non-async case.
            if (useAsyncTransformer) {
                this.transformQueue = new LinkedBlockingQueue<PendingClass>();
                AsyncTransformerThread transformerThread =
                    new AsyncTransformerThread(transformQueue, asyncTransformerDelay);
                transformerThread.start();
            } else {
                this.transformQueue = null;
            }
            if (instrumentJdkClasses) {
                // Append the bridge jar to the bootstrap class loader and initialize the bridge
                try {
                    appendBridgeJar(instrumentation);
                    Class<?> bridgeClass =
                        ClassUtils.getBootstrapClassWithException(BRIDGE_CLASS_NAME, true);
                    // The observer is set reflectively because the bridge class belongs to the
                    // bootstrap loader, not the agent's loader. Any failure is only logged, and
                    // bridgeJarAppended reflects whether the append itself went through.
                    Field observerField = bridgeClass.getDeclaredField("observer");
                    observerField.setAccessible(true);
                    observerField.set(null, new TraceableInterceptorInternal.TraceableInterceptorObserver());
                }
                catch (Throwable t) {
                    LOGGER.error("Error occurred while creating/attaching bridge jar and initializing it", t);
                }
            }
            // Runs last, after the bridge is ready. This lets bootstrap classes pass
            // shouldInstrument during the scan.
            if (!useAsyncTransformer && instrumentAlreadyLoadedClasses) {
                instrumentLoadedClasses();
            }
        }
        finally {
            TraceableInterceptorInternal.threadLocalAvailable.set(true);
        }
    }

    /**
     * Synchronised and guarded by the static flag, so the jar is built and appended at most once
     * per process even with several instances. If any listed class resource is missing, it returns
     * false without appending, and the flag stays false.
     */
    private static synchronized boolean appendBridgeJar(Instrumentation instrumentation) throws Exception {
        if (bridgeJarAppended) {
            return true;
        }
        // Each bridge class is copied as a resource from the agent's loader into a temporary jar,
        // in 1024-byte chunks, under its original resource path.
        File bridgeJarFile = File.createTempFile("ixmevo-trace-instrument-bridge", ".jar");
        JarOutputStream jos = new JarOutputStream(new FileOutputStream(bridgeJarFile));
        try {
            for (String bridgeClassName : BRIDGE_CLASS_NAMES) {
                String bridgeClassResourceName = bridgeClassName.replace('.', '/') + ".class";
                InputStream is = Installer.class.getClassLoader().getResourceAsStream(bridgeClassResourceName);
                try {
                    if (is == null) {
                        LOGGER.error("Couldn't find class to include in bridge jar: " + bridgeClassName);
                        return false;
                    }
                    jos.putNextEntry(new JarEntry(bridgeClassResourceName));
                    byte[] buffer = new byte[1024];
                    int index;
                    while ((index = is.read(buffer)) != -1) {
                        jos.write(buffer, 0, index);
                    }
                    jos.closeEntry();
                }
                finally {
                    if (is != null) {
                        is.close();
                    }
                }
            }
        }
        finally {
            jos.close();
        }
        JarFile bridgeJarJarFile = new JarFile(bridgeJarFile);
        // The flag is set only after the bootstrap search path has been extended. Returning early
        // before this point leaves bootstrap classes excluded.
        instrumentation.appendToBootstrapClassLoaderSearch(bridgeJarJarFile);
        bridgeJarAppended = true;
        return true;
    }

    /**
     * A unit of work for the async thread: the defining loader and the dot-separated class name
     * that transform received.
     */
    private static class PendingClass {

        private final ClassLoader loader;

        private final String className;

        private PendingClass(ClassLoader classLoader, String className) {
            this.loader = classLoader;
            this.className = className;
        }

    }

    /**
     * An inner class, so it reads the enclosing instance's pool, instrumentation and flags. It is
     * a daemon and does not keep the JVM alive. Work happens in this order: an optional delay, an
     * optional scan of loaded classes, then a loop that takes queued classes and redefines them.
     */
    private class AsyncTransformerThread extends Thread {

        private final BlockingQueue<PendingClass> queue;

        private final int delayMillis;

        private AsyncTransformerThread(BlockingQueue<PendingClass> classQueue, int delay) {
            this.queue = classQueue;
            this.delayMillis = delay;
            setName("Async Transformer");
            setDaemon(true);
        }

        @Override
        public void run() {
            // An interrupt during the initial sleep is swallowed, and the thread goes on to the
            // scan and the queue loop.
            if (delayMillis > 0) {
                try {
                    Thread.sleep(delayMillis);
                }
                catch (InterruptedException e) {
                    // Ignore
                }
            }
            if (instrumentAlreadyLoadedClasses) {
                instrumentLoadedClasses();
            }
            while (!Thread.interrupted()) {
                try {
                    PendingClass classToTransform = queue.take();
                    Class<?> cls;
                    try {
                        // The class is resolved through its own loader to obtain the Class object
                        // that redefineClasses needs. A name that cannot be loaded is dropped
                        // silently.
                        cls = classToTransform.loader.loadClass(classToTransform.className);
                    }
                    catch (ClassNotFoundException e) {
                        continue;
                    }
                    registerClassLoader(classToTransform.loader);
                    CtClass clazz = classPool.getCtClass(classToTransform.className);
                    // Passes onLoad as true, so the on-load configs that caused queuing are the
                    // ones applied, even though the class ends up being redefined rather than
                    // transformed.
                    byte[] transformedClassBytecode = instrumentClass(classToTransform.loader, clazz, true);
                    if (transformedClassBytecode != null) {
                        instrumentation.redefineClasses(new ClassDefinition(cls, transformedClassBytecode));
                    }
                    else {
                        // Removes the unmodified CtClass from the pool so it is not kept after no
                        // method was rewritten.
                        clazz.detach();
                    }
                }
                catch (Throwable t) {
                    LOGGER.error("Error occurred while async transformation", t);
                }
            }
        }

    }

    /**
     * Temporarily replaces a CtMethod's private methodInfo with a WrappedMethodInfo whose
     * stack-map rebuilding can be switched off. The required order is wrapMethodInfo, then the
     * edits, then enableStackMapRebuild, which rebuilds once, then restoreMethodInfo in a finally
     * block.
     */
    private static class MethodInfoAccessor {

        /**
         * Found reflectively once. If the lookup fails it is null, wrapMethodInfo does nothing,
         * and the other two helpers find no wrapper, so the edits run on the plain MethodInfo.
         */
        private static final Field METHOD_INFO_FIELD;

        static {
            Field mInfoField;
            try {
                mInfoField = CtBehavior.class.getDeclaredField("methodInfo");
                mInfoField.setAccessible(true);
            }
            catch (Throwable t) {
                mInfoField = null;
            }
            METHOD_INFO_FIELD = mInfoField;
        }

        /**
         * A method that is already wrapped is left alone, so a second call before
         * restoreMethodInfo does not nest wrappers.
         */
        private static void wrapMethodInfo(CtClass clazz, CtMethod method) {
            MethodInfo methodInfo = method.getMethodInfo();
            if (METHOD_INFO_FIELD != null && !(methodInfo instanceof WrappedMethodInfo)) {
                WrappedMethodInfo wrappedMethodInfo = new WrappedMethodInfo(method, methodInfo);
                // Prevent rebuilding stack map frames
                wrappedMethodInfo.setRebuildDisabled(true);
                try {
                    METHOD_INFO_FIELD.set(method, wrappedMethodInfo);
                }
                catch (IllegalAccessException e) {
                    ExceptionUtils.sneakyThrow(e);
                }
            }
        }

        private static void enableStackMapRebuild(CtClass clazz, CtMethod method) {
            MethodInfo methodInfo = method.getMethodInfo();
            if (methodInfo instanceof WrappedMethodInfo) {
                try {
                    // Allow rebuilding stack map frames
                    WrappedMethodInfo wrappedMethodInfo = (WrappedMethodInfo) methodInfo;
                    wrappedMethodInfo.setRebuildDisabled(false);
                    // The rebuild happens once, after all the insertions made while rebuilding was
                    // disabled. rebuildStackMapIf6 acts only for class files whose version
                    // requires stack map frames.
                    methodInfo.rebuildStackMapIf6(clazz.getClassPool(), clazz.getClassFile());
                }
                catch (BadBytecode e) {
                    ExceptionUtils.sneakyThrow(e);
                }
            }
        }

        /**
         * Puts the original MethodInfo back into the CtMethod. It only acts on a
         * WrappedMethodInfo, which exists only when METHOD_INFO_FIELD was found.
         */
        private static void restoreMethodInfo(CtClass clazz, CtMethod method) {
            MethodInfo methodInfo = method.getMethodInfo();
            if (methodInfo instanceof WrappedMethodInfo) {
                WrappedMethodInfo wrappedMethodInfo = (WrappedMethodInfo) methodInfo;
                try {
                    METHOD_INFO_FIELD.set(method, wrappedMethodInfo.getMethodInfo());
                }
                catch (IllegalAccessException e) {
                    ExceptionUtils.sneakyThrow(e);
                }
            }
        }

    }

    public Instrumentation getInstrumentation() {
        return this.instrumentation;
    }

    /**
     * Filters with shouldInstrument, so only the non-load configs apply, then redefines each class
     * whose bytecode came back changed. Failures are logged per class and do not stop the scan.
     */
    private void instrumentLoadedClasses() {
        for (Class<?> cls : instrumentation.getAllLoadedClasses()) {
            if (shouldInstrument(cls)) {
                try {
                    ClassLoader cl = cls.getClassLoader();
                    registerClassLoader(cl);
                    // The pool reads the class file through the registered loaders' resources, not
                    // from the loaded Class. Classes without a findable class file raise
                    // NotFoundException, which is ignored.
                    CtClass clazz = this.classPool.getCtClass(cls.getName());
                    byte[] transformedClassBytecode = instrumentClass(cl, clazz, false);
                    if (transformedClassBytecode != null) {
                        instrumentation.redefineClasses(new ClassDefinition(cls, transformedClassBytecode));
                    }
                    else {
                        clazz.detach();
                    }
                }
                catch (NotFoundException e) {
                    // Ignore
                }
                catch (Throwable t) {
                    LOGGER.error("Error occurred while instrumenting already loaded class " + cls.getName(), t);
                }
            }
        }
    }

    /**
     * A null loader means the bootstrap loader, which CachedBootClassPath already covers. Each new
     * loader goes to the end of the pool's search order.
     */
    private void registerClassLoader(ClassLoader classLoader) {
        if (classLoader != null) {
            if (attachedClassLoaders.add(classLoader)) {
                this.classPool.appendClassPath(new CachedLoaderClassPath(classLoader));
            }
        }
    }

    /**
     * Rules apply in this order. Ignored prefixes reject a name. A full regex match of any
     * config's class pattern in the chosen list accepts it. Without prefixes, an empty or missing
     * TRACEABLE_CLASSES accepts every name, otherwise only exact names are accepted. With
     * prefixes, TRACEABLE_CLASSES is not consulted.
     */
    private boolean isTraceableClassName(String className, boolean onLoad) {
        for (String ignoredClassNamePrefix : IGNORED_PACKAGE_PREFIXES) {
            if (className.startsWith(ignoredClassNamePrefix)) {
                return false;
            }
        }
        Collection<TraceableConfig> traceConfigsToCheck = onLoad ? onLoadConfigs : nonLoadConfigs;
        for (TraceableConfig traceableConfig : traceConfigsToCheck) {
            if (traceableConfig.getClassPattern().matcher(className).matches()) {
                return true;
            }
        }
        // For example, with no prefixes and TRACEABLE_CLASSES ["com.acme.Foo"], "com.acme.Foo"
        // passes and "com.acme.Bar" does not, unless a config pattern matched above.
        if (TRACEABLE_PREFIXES == null || TRACEABLE_PREFIXES.length == 0) {
            if (TRACEABLE_CLASSES == null || TRACEABLE_CLASSES.length == 0) {
                return true;
            }
            else {
                for (int i = 0; i < TRACEABLE_CLASSES.length; i++) {
                    String traceableClass = TRACEABLE_CLASSES[i];
                    if (className.equals(traceableClass)) {
                        return true;
                    }
                }
                return false;
            }
        }
        else {
            // This is a plain startsWith, so the prefix "com.acme" also accepts "com.acmex.Tool".
            // The loop stops at the first prefix that matches.
            boolean matched = false;
            for (int i = 0; i < TRACEABLE_PREFIXES.length; i++) {
                String traceablePrefix = TRACEABLE_PREFIXES[i];
                matched = matched || className.startsWith(traceablePrefix);
                if (matched) {
                    break;
                }
            }
            return matched;
        }
    }

    /**
     * The class-object counterpart of instrumentClass's early checks, used before an
     * already-loaded class is read into the pool. Name filtering here uses the non-load configs.
     */
    public boolean shouldInstrument(Class<?> clazz) {
        if (clazz.getClassLoader() == null) {
            if (!bridgeJarAppended || !instrumentJdkClasses) {
                return false;
            }
        }
        try {
            if (clazz.getAnnotation(Transformed.class) != null ||
                clazz.getAnnotation(NonTraceable.class) != null ||
                clazz.getAnnotation(NonTraced.class) != null) {
                return false;
            }
        }
        catch (NullPointerException e) {
            // A NullPointerException from annotation lookup is treated as "do not instrument".
            return false;
        }
        // Unlike instrumentClass, this also rejects dynamic proxy classes, which have only a Class
        // object to test.
        if (clazz.isInterface() || clazz.isEnum() || clazz.isPrimitive() ||
            clazz.isArray() || clazz.isAnnotation() || Proxy.isProxyClass(clazz)) {
            return false;
        }
        String className = clazz.getName();
        // Hidden classes have a '/' in their name, and lambda classes contain "$Lambda$". Both are
        // skipped, as are names with "$$".
        if (className.contains("/") || className.contains("$Lambda$")) {
            return false;
        }
        if (className.contains("$$")) {
            return false;
        }
        return isTraceableClassName(className, false);
    }

    /**
     * Always returns a byte array, never null. When the class is skipped or rewriting fails, the
     * original buffer comes back, so the class loads unchanged.
     */
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer)
            throws IllegalClassFormatException {
        TraceableInterceptorInternal.threadLocalAvailable.set(false);
        try {
            if (loader == null) {
                if (!bridgeJarAppended || !instrumentJdkClasses) {
                    return classfileBuffer;
                }
            }
            // The JVM passes internal names such as "com/acme/Foo", and all config patterns and
            // prefixes are matched against the dotted form "com.acme.Foo".
            className = className.replace("/", ".");
            if (!isTraceableClassName(className, true)) {
                return classfileBuffer;
            }
            if (useAsyncTransformer) {
                // On success, the class loads unmodified now and is redefined later by the async
                // thread. If offer were refused, the code falls through to rewriting
                // synchronously.
                if (transformQueue.offer(new PendingClass(loader, className))) {
                    return classfileBuffer;
                }
            }
            byte[] transformedByteCode = transformClassBytes(loader, className, classfileBuffer);
            if (transformedByteCode != null) {
                return transformedByteCode;
            }
            return classfileBuffer;
        }
        finally {
            TraceableInterceptorInternal.threadLocalAvailable.set(true);
        }
    }

    /**
     * Rewrites one loaded class on demand with the non-load configs. Returns true when
     * redefineClasses was called. Exceptions from redefinition reach the caller.
     */
    public boolean redefineClass(Class<?> cls)
            throws UnmodifiableClassException, ClassNotFoundException, NotFoundException {
        // Looks the class up through the loaders already registered with this pool.
        // instrumentClass registers the class's own loader only after this lookup.
        CtClass clazz = classPool.getCtClass(cls.getName());
        byte[] transformedClassBytecode = instrumentClass(cls.getClassLoader(), clazz, false);
        if (transformedClassBytecode != null) {
            instrumentation.redefineClasses(
                new ClassDefinition(cls, transformedClassBytecode)
            );
            return true;
        } else {
            try {
                clazz.detach();
            } catch (Exception e) {
                // Ignore
            }
            return false;
        }
    }

    /**
     * Builds the CtClass from the exact bytes being defined rather than from the class path. Any
     * failure is logged and becomes null, which transform turns into the original buffer.
     */
    private byte[] transformClassBytes(ClassLoader loader, String className, byte[] classfileBuffer) {
        try {
            CtClass clazz = this.classPool.makeClass(new ByteArrayInputStream(classfileBuffer));
            byte[] transformedByteCode = instrumentClass(loader, clazz, true);
            if (transformedByteCode == null) {
                try {
                    clazz.detach();
                }
                catch (Exception e) {
                    // Ignore
                }
            }
            return transformedByteCode;
        }
        catch (Throwable t) {
            LOGGER.error("Error occurred while transforming " + className, t);
            return null;
        }
    }

    /**
     * Returns rewritten bytecode, or null when nothing was instrumented or anything failed. There
     * are three passes: class-level annotations choose methods, then method annotations or configs
     * add or override entries, then each chosen method is rewritten. The CtClass is always
     * defrosted in the finally block.
     */
    private byte[] instrumentClass(ClassLoader loader, CtClass clazz, boolean onLoad) {
        long start = System.currentTimeMillis();
        try {
            // Transformed is added by markTransformed, so this check stops a class from receiving
            // a second set of hooks on a later pass.
            if (clazz.hasAnnotation(Transformed.class) ||
                clazz.hasAnnotation(NonTraceable.class) ||
                clazz.hasAnnotation(NonTraced.class)) {
                clazz.detach();
                return null;
            }
            // Interfaces, enums, primitives, arrays and annotation types are not rewritten.
            if (clazz.isInterface() || clazz.isEnum() || clazz.isPrimitive() ||
                clazz.isArray() || clazz.isAnnotation()) {
                return null;
            }
            String className = clazz.getName();
            if (className.contains("/") || className.contains("$Lambda$")) {
                return null;
            }
            if (className.contains("$$")) {
                // Skip classes whose generated names contain "$$"
                return null;
            }
            // The loader is registered before any method types are resolved, so the pool can find
            // classes referenced by this class's signatures.
            registerClassLoader(loader);
            boolean instrumented = false;
            AtomicBoolean needsAdvancedTracing = new AtomicBoolean(false);
            // Keyed by buildMethodDescriptor, which is unique per overload. A later put for the
            // same method replaces an earlier one, and that is how a method-level choice overrides
            // a class-level one.
            Map<String, MethodTraceConfig> methodsToBeInstrumented = new HashMap<String, MethodTraceConfig>();

            Traceable traceable = (Traceable) clazz.getAnnotation(Traceable.class);
            // The user annotations @Traced and @NonTraced count where @Traceable and @NonTraceable
            // do; @Traced applies @Traceable's defaults to the attributes it does not offer.
            Traced traced = traceable == null ? (Traced) clazz.getAnnotation(Traced.class) : null;
            if (traceable != null || traced != null) {
                // A justMarker annotation selects no methods at class level. Methods may still be
                // picked in the second pass by their own annotations or by configs.
                if (!(traceable != null ? traceable.justMarker() : traced.justMarker())) {
                    int[] traceableMethodModifiers =
                            traceable != null ? traceable.methodModifiers() : traced.methodModifiers();
                    for (CtMethod method : clazz.getDeclaredMethods()) {
                        int methodModifiers = method.getModifiers();
                        if (Modifier.isAbstract(methodModifiers) || Modifier.isNative(methodModifiers)) {
                            continue;
                        }
                        int accessFlags = method.getMethodInfo().getAccessFlags();
                        if ((AccessFlag.SYNTHETIC & accessFlags) != 0 ||
                                (AccessFlag.BRIDGE & accessFlags) != 0) {
                            continue;
                        }
                        if (method.hasAnnotation(NonTraceable.class) || method.hasAnnotation(NonTraced.class)) {
                            continue;
                        }
                        for (int traceableMethodModifier : traceableMethodModifiers) {
                            // A method qualifies when its modifiers contain all bits of any listed
                            // value. For example, {PUBLIC} picks public methods, {PUBLIC|STATIC}
                            // only public static ones, and a value of 0 picks every method.
                            if ((methodModifiers & traceableMethodModifier) == traceableMethodModifier) {
                                String methodDescriptor = buildMethodDescriptor(method);
                                methodsToBeInstrumented.put(methodDescriptor, traceable != null
                                        ? new MethodTraceConfig(method, traceable)
                                        : new MethodTraceConfig(method, traced));
                                break;
                            }
                        }
                    }
                }
            }

            boolean isKotlinClass = false;
            if (kotlinSupported) {
                isKotlinClass = clazz.isKotlin();
            }

            // Load-time callers use the on-load list, and already-loaded classes use the non-load
            // list.
            Collection<TraceableConfig> traceConfigsToCheck = onLoad ? onLoadConfigs : nonLoadConfigs;

            // In the second pass a method's own @Traceable (or @Traced) wins; otherwise the first
            // matching config applies. It runs for every class, as methods may be annotated in a
            // class that is not.
            CtMethod[] methods = clazz.getDeclaredMethods();
            for (CtMethod method : methods) {
                // Skip methods declared by Object and lambda methods
                if (Object.class.getName().equals(method.getDeclaringClass().getName())) {
                    continue;
                }
                if (method.getName().contains("lambda$")) {
                    continue;
                }

                // isMethod is false for constructors and static initialisers, which are never
                // instrumented here.
                MethodInfo methodInfo = method.getMethodInfo();
                if (!methodInfo.isMethod()) {
                    continue;
                }
                int methodModifiers = method.getModifiers();
                if (Modifier.isAbstract(methodModifiers) || Modifier.isNative(methodModifiers)) {
                    continue;
                }

                int accessFlags = methodInfo.getAccessFlags();
                if ((AccessFlag.SYNTHETIC & accessFlags) != 0 ||
                        (AccessFlag.BRIDGE & accessFlags) != 0) {
                    continue;
                }

                if (method.hasAnnotation(NonTraceable.class) || method.hasAnnotation(NonTraced.class)) {
                    continue;
                }

                traceable = (Traceable) method.getAnnotation(Traceable.class);
                traced = traceable == null ? (Traced) method.getAnnotation(Traced.class) : null;
                if (traceable != null) {
                    String methodDescriptor = buildMethodDescriptor(method);
                    methodsToBeInstrumented.put(methodDescriptor, new MethodTraceConfig(method, traceable));
                }
                else if (traced != null) {
                    String methodDescriptor = buildMethodDescriptor(method);
                    methodsToBeInstrumented.put(methodDescriptor, new MethodTraceConfig(method, traced));
                }
                else {
                    // For an unannotated method, a matching config also replaces any entry from
                    // the class-level annotation, since both use the same descriptor key.
                    collectMatchingMethods(methodsToBeInstrumented, method, traceConfigsToCheck);
                }
            }

            for (Map.Entry<String, MethodTraceConfig> entry : methodsToBeInstrumented.entrySet()) {
                String methodDescriptor = entry.getKey();
                MethodTraceConfig methodToBeInstrumented = entry.getValue();

                // An invalid method is skipped and logged, while other methods of the class are
                // still instrumented.
                try {
                    validateMethodConfig(methodToBeInstrumented);
                }
                catch (IllegalArgumentException e) {
                    LOGGER.error("Validation of method configuration to trace has failed. So skipping method " +
                                 methodToBeInstrumented.method.getName() + " ...", e);
                    continue;
                }

                // Neither null nor the base type itself counts as configured. In both cases a
                // literal null is passed to the interceptor, and the matching active flag is
                // false.
                boolean spanFactoryActive =
                        methodToBeInstrumented.spanFactory != null &&
                        methodToBeInstrumented.spanFactory != TraceableSpanFactory.class;

                boolean valueProcessorActive =
                        methodToBeInstrumented.valueProcessor != null &&
                        methodToBeInstrumented.valueProcessor != TraceableValueProcessor.class;

                boolean actionActive =
                        methodToBeInstrumented.action != null &&
                        methodToBeInstrumented.action != TraceableAction.class;

                boolean longRunActionActive =
                        methodToBeInstrumented.longRunAction != null &&
                        methodToBeInstrumented.longRunAction != TraceableLongRunAction.class;

                // Static methods have no $0, so the receiver argument of every hook becomes the
                // literal null.
                boolean isStatic = (Modifier.STATIC & methodToBeInstrumented.method.getModifiers()) != 0;

                // Transform/instrument the method
                CtMethod method = methodToBeInstrumented.method;

                MethodInfo methodInfo = method.getMethodInfo();
                // The line table and the local variable table are read before any insertion. A
                // method compiled without such debug tables gets null here, which disables line
                // and name details later.
                CodeAttribute codeAttr = methodInfo.getCodeAttribute();
                LineNumberAttribute lineNoAttr =
                    codeAttr != null ? (LineNumberAttribute) codeAttr.getAttribute(LineNumberAttribute.tag) : null;
                LocalVariableAttribute localVarAttr =
                    codeAttr != null ? (LocalVariableAttribute) codeAttr.getAttribute(LocalVariableAttribute.tag) : null;

                if (longRunActionActive || actionActive) {
                    needsAdvancedTracing.set(true);
                }

                LOGGER.debug("Instrumenting " + methodDescriptor + " to make it traceable ...");
                try {
                    // Prevent rebuilding stack map frames
                    MethodInfoAccessor.wrapMethodInfo(clazz, methodToBeInstrumented.method);

                    // These four locals hold the per-call state that the before, after and line
                    // hooks share. Their "___" prefix is what buildLocalVariablesExpr filters out,
                    // so they never appear as traced user variables.
                    method.addLocalVariable("___traceAvailable___",
                                            CtClass.booleanType);
                    method.addLocalVariable("___callCtx___",
                                            classPool.getCtClass(CallContext.class.getName()));
                    method.addLocalVariable("___args___",
                                            classPool.getCtClass(Object[].class.getName()));
                    method.addLocalVariable("___returnValue___",
                                                classPool.getCtClass(Object.class.getName()));

                    // Add entry point of trace instrument at the beginning of method
                    StringBuilder beforeExprBuilder = new StringBuilder();
                    // Bootstrap-loaded classes cannot resolve TraceableInterceptor. Their hooks go
                    // through the bridge class instead, with every primitive literal boxed by ($w)
                    // so it fits into the forwarded Object array.
                    boolean throughBridge = loader == null;
                    if (throughBridge) {
                        needsAdvancedTracing.set(true);
                    }
                    StringBuilder beforeArgsExprBuilder = new StringBuilder();
                    int argsLength = method.getParameterTypes().length;
                    Class metadataClass = null;
                    String[] sources = null;

                    // The metadata class is named after the instrumented class with
                    // "_IxmevoTraceInstrumentMetadata" appended. Its public static String[] LINES
                    // holds source line n at index n-1. Any failure only removes source text, and
                    // line tracing itself continues.
                    if (methodToBeInstrumented.lineByLine && methodToBeInstrumented.traceLinesWithSource) {
                        String metadataClassName = clazz.getName() +
                                                   "_IxmevoTraceInstrumentMetadata";
                        try {
                            metadataClass = loader.loadClass(metadataClassName);

                            Field linesField =
                                metadataClass.getField("LINES");
                            sources = (String[]) linesField.get(null);
                        }
                        catch (ClassNotFoundException e) {
                            LOGGER.error(String.format("Couldn't find metadata class '%s' for class '%s'. " +
                                                       "So line by line tracing won't be supported.",
                                                       metadataClassName,
                                                       clazz.getName()));
                        }
                        catch (Throwable t) {
                            LOGGER.error(String.format("Error occurred while getting metadata class '%s' for class '%s'. " +
                                                       "So source code won't be supported for line by line tracing.",
                                                       metadataClassName,
                                                       clazz.getName()), t);
                        }
                    }

                    boolean traceArguments = methodToBeInstrumented.traceArguments;
                    boolean traceArgumentNames = methodToBeInstrumented.traceArgumentNames;
                    boolean traceReturnValue = methodToBeInstrumented.traceReturnValue;

                    String methodSource = null;

                    LineInterval methodLineInterval = null;

                    // Line-by-line tracing turns on argument, argument-name and return-value
                    // tracing whatever the config says. The method source is extracted only when
                    // both the metadata and a line interval are available.
                    if (methodToBeInstrumented.lineByLine) {
                        traceArguments = true;
                        traceArgumentNames = true;
                        traceReturnValue = true;
                        needsAdvancedTracing.set(true);
                        if (methodToBeInstrumented.traceLinesWithSource) {
                            if (metadataClass != null && sources != null) {
                                methodLineInterval = computeLineInterval(clazz, methodInfo, codeAttr,
                                        metadataClass, sources);
                            }
                            if (methodLineInterval != null) {
                                methodSource = extractMethodSource(clazz, methodInfo, codeAttr, metadataClass, sources,
                                                                   methodLineInterval);
                            }
                        }
                    }

                    // These arguments are positional. Adding or reordering one requires the same
                    // change in the receiving onBefore signature, or in how the bridge reads the
                    // forwarded array. Class-valued settings become class literals or null, scopes
                    // and the line mode become ordinals, and the "l" suffix makes the limit a long
                    // literal.
                    beforeArgsExprBuilder
                            .append("___callCtx___")
                            .append(", ").append(isStatic ? "null" : "$0")
                            .append(", ").append("\"").append(buildQualifiedMethodName(method)).append("\"")
                            .append(", ").append("\"").append(methodToBeInstrumented.operationName).append("\"")
                            .append(", ").append("\"").append(methodToBeInstrumented.serviceName).append("\"")
                            .append(", ").append("\"").append(methodToBeInstrumented.className).append("\"")
                            .append(", ").append("\"").append(methodToBeInstrumented.domainName).append("\"")
                            .append(", ").append(throughBridge ? "($w) " : "").append(methodToBeInstrumented.entryPoint)
                            .append(", ").append(throughBridge ? "($w) " : "").append(traceArguments)
                            .append(", ").append(throughBridge ? "($w) " : "").append(methodToBeInstrumented.serializeArgumentsAsJson)
                            .append(", ").append(throughBridge ? "($w) " : "").append(methodToBeInstrumented.lineByLine)
                            .append(", ").append(throughBridge ? "($w) " : "").append(methodToBeInstrumented.traceLineMode.ordinal())
                            .append(", ").append(methodSource != null ? "\"" : "").append(methodSource != null ? methodSource : "null").append(methodSource != null ? "\"" : "")
                            .append(", ").append(throughBridge ? "($w) " : "").append(methodLineInterval != null ? methodLineInterval.startLine : -1)
                            .append(", ").append(spanFactoryActive ? (methodToBeInstrumented.spanFactory.getName() + ".class") : "null")
                            .append(", ").append(throughBridge ? "($w) " : "").append(methodToBeInstrumented.spanFactoryScope.ordinal())
                            .append(", ").append(valueProcessorActive ? (methodToBeInstrumented.valueProcessor.getName() + ".class") : "null")
                            .append(", ").append(throughBridge ? "($w) " : "").append(methodToBeInstrumented.valueProcessorScope.ordinal())
                            .append(", ").append(actionActive ? (methodToBeInstrumented.action.getName() + ".class") : "null")
                            .append(", ").append(throughBridge ? "($w) " : "").append(methodToBeInstrumented.actionScope.ordinal())
                            .append(", ").append(longRunActionActive ? (methodToBeInstrumented.longRunAction.getName() + ".class") : "null")
                            .append(", ").append(throughBridge ? "($w) " : "").append(methodToBeInstrumented.longRunActionScope.ordinal())
                            .append(", ").append(throughBridge ? "($w) " : "").append(methodToBeInstrumented.longRunLimit).append("l ")
                            .append(", ").append(buildArgumentNamesExpr(needsAdvancedTracing, method, localVarAttr, argsLength, traceArgumentNames))
                            .append(", ").append("$args");
                    StringBuilder argsUpdateBuilder = new StringBuilder();
                    // After onBefore, the possibly replaced arguments are read back from the call
                    // context and assigned over the parameters. For example, (String s, int n)
                    // gives "$1 = (java.lang.String) ___args___[0]; $2 = (int) ___args___[1];".
                    if (methodToBeInstrumented.updateArguments) {
                        argsUpdateBuilder.append("___args___").append(" = ").
                                append("___callCtx___").append(".getArgs();");
                        argsUpdateBuilder.append("if (___args___ != null) {");
                        CtClass[] paramTypes = method.getParameterTypes();
                        for (int i = 0; i < paramTypes.length; i ++) {
                            argsUpdateBuilder.append("$" + (i + CONSTANT_ONE) + " = (" + paramTypes[i].getName() + ") " +
                                                     "___args___" + "[" + i + "];");
                        }
                        argsUpdateBuilder.append("}");
                    }
                    // isTraceAvailable (the bridge's isAvailable for bootstrap classes) is evaluated
                    // once at entry and kept in ___traceAvailable___, so onAfter and onLine for the
                    // same call agree.
                    // ___callCtx___ is set to null first so it is defined on every path.
                    beforeExprBuilder.append("___callCtx___").append(" = null;")
                            .append("___traceAvailable___")
                                .append(" = ").append((throughBridge ? BRIDGE_CLASS_NAME :
                                        TraceInstrumentSupport.class.getSimpleName()))
                                .append(throughBridge ? ".isAvailable(" : ".isTraceAvailable(")
                                .append(methodToBeInstrumented.traceLevel).append(");")
                            .append("if (").append("___traceAvailable___").append(") {")
                            .append("___callCtx___").append(" = new ")
                                .append(CallContext.class.getName()).append("();")
                            .append(buildInterceptorCall(throughBridge, "onBefore", beforeArgsExprBuilder.toString()))
                            .append(argsUpdateBuilder.toString())
                            .append("}");
                    // Inserted first, so it runs ahead of the line hooks added later. It fills
                    // ___traceAvailable___ and ___callCtx___, which the after and line hooks read.
                    method.insertBefore(beforeExprBuilder.toString());

                    // Add call of exit point of trace instrument (@ the end of method)
                    StringBuilder afterExprBuilder = new StringBuilder();
                    StringBuilder afterArgsExprBuilder = new StringBuilder();
                    // "($w) $_" boxes the return value so a primitive fits the Object parameter.
                    // In a void method, Javassist gives $_ as null.
                    afterArgsExprBuilder.append("___callCtx___").append(", ")
                            .append(isStatic ? "null" : "$0")
                            .append(", ").append(throughBridge ? "($w) " : "").append(traceReturnValue)
                            .append(", ").append(throughBridge ? "($w) " : "").append(methodToBeInstrumented.serializeReturnValueAsJson)
                            .append(", ").append(throughBridge ? "($w) " : "").append(methodToBeInstrumented.lineByLine)
                            .append(", ").append(throughBridge ? "($w) " : "").append(valueProcessorActive)
                            .append(", ").append(throughBridge ? "($w) " : "").append(actionActive)
                            .append(", ").append(throughBridge ? "($w) " : "").append(longRunActionActive)
                            .append(", ").append("($w) $_");
                    StringBuilder returnValueUpdateBuilder = new StringBuilder();
                    CtClass returnType = methodToBeInstrumented.method.getReturnType();
                    // Only for non-void methods. The hook's replacement value is cast back to the
                    // declared return type and assigned to $_, which becomes the value actually
                    // returned.
                    if (methodToBeInstrumented.updateReturnValue && returnType != null && !CtClass.voidType.equals(returnType)) {
                        // Cast the return value to the method's return type
                        returnValueUpdateBuilder.append(
                                "$_ = (" + returnType.getName() + ") " + "___callCtx___" + ".getReturnValue();");
                    }
                    afterExprBuilder.append("if (").append("___traceAvailable___")
                            .append(") ").append("{")
                            .append(buildInterceptorCall(loader == null, "onAfter", afterArgsExprBuilder.toString()))
                            .append(returnValueUpdateBuilder.toString())
                            .append("}");
                    // The false argument attaches the code only to normal returns. Thrown
                    // exceptions are reported by the catch clause added below instead.
                    if (kotlinSupported) {
                        method.insertAfter(afterExprBuilder.toString(), false, isKotlinClass);
                    }
                    else {
                        method.insertAfter(afterExprBuilder.toString(), false);
                    }

                    // Inject codes to trace execution of each line
                    if (methodToBeInstrumented.lineByLine) {
                        needsAdvancedTracing.set(true);
                        int byteCodeLength = codeAttr == null ? 0 : codeAttr.getCode().length;
                        if (byteCodeLength > 0) {
                            List<Integer> lineNumbers = new ArrayList<Integer>();
                            Integer prevLine = methodInfo.getLineNumber(0);
                            lineNumbers.add(prevLine);
                            for (int i = 0; i < byteCodeLength; i++) {
                                int line = methodInfo.getLineNumber(i);
                                if (line > prevLine) {
                                    prevLine = line;
                                    lineNumbers.add(line);
                                }
                            }
                            for (int line : lineNumbers) {
                                String source = null;
                                if (sources != null) {
                                    // Source is looked up 1-based. A line past the end of LINES
                                    // gets a placeholder, and without metadata the literal text
                                    // null is embedded instead.
                                    if (line <= sources.length) {
                                        source = sources[line - 1];
                                    }
                                    else {
                                        source = "<no line found>";
                                    }
                                }
                                if (source != null) {
                                    source = StringEscapeUtils.escapeJava(source);
                                }
                                else {
                                    source = "null";
                                }
                                // A dry run with modify set to false only reports where Javassist
                                // would insert for this line. The hook is added only when that
                                // equals the requested line, so no line is reported under another
                                // line's number.
                                int targetLine =
                                    methodToBeInstrumented.method.insertAt(line, false, "");
                                if (targetLine == line) {
                                    StringBuilder onLineExprBuilder = new StringBuilder();
                                    StringBuilder onlineArgsExprBuilder = new StringBuilder();
                                    onlineArgsExprBuilder
                                            .append(isStatic ? "null" : "$0").append(", ")
                                            .append(line).append(", ").append("\"").append(source.trim()).append("\"").append(", ")
                                            .append(buildLocalVariablesExpr(
                                                needsAdvancedTracing, methodToBeInstrumented.method,
                                                methodToBeInstrumented.traceLocalVariables, codeAttr, lineNoAttr,
                                                localVarAttr, line))
                                            .append(", ").append(throughBridge ? "($w) " : "").append(methodToBeInstrumented.serializeLocalVariablesAsJson)
                                            .append(", ").append(throughBridge ? "($w) " : "").append(valueProcessorActive);
                                    onLineExprBuilder
                                            .append("if (").append("___traceAvailable___")
                                            .append(") ").append("{")
                                            .append(buildInterceptorCall(loader == null, "onLine", onlineArgsExprBuilder.toString()))
                                            .append("}");
                                    methodToBeInstrumented.method.insertAt(line, onLineExprBuilder.toString());
                                }
                            }
                        }
                    }

                    // Add catch block to trace thrown errors
                    StringBuilder errorExprBuilder = new StringBuilder();
                    StringBuilder errorArgsExprBuilder = new StringBuilder();
                    errorArgsExprBuilder
                            .append(isStatic ? "null" : "$0").append(", ")
                            .append(throughBridge ? "($w) " : "").append(methodToBeInstrumented.traceError)
                            .append(", ").append(throughBridge ? "($w) " : "").append(methodToBeInstrumented.lineByLine)
                            .append(", ").append(throughBridge ? "($w) " : "").append(actionActive)
                            .append(", ").append(throughBridge ? "($w) " : "").append(longRunActionActive)
                            .append(", ").append("$e");
                    // Unlike onAfter, the error path asks for availability again at throw time
                    // instead of using ___traceAvailable___. It rethrows the same Throwable, so
                    // callers see the original exception.
                    errorExprBuilder
                            .append("if (")
                                .append((throughBridge ? BRIDGE_CLASS_NAME :
                                        TraceInstrumentSupport.class.getSimpleName()))
                                .append(throughBridge ? ".isAvailable(" : ".isTraceAvailable(")
                                .append(methodToBeInstrumented.traceLevel).append(")")
                            .append(") ").append("{")
                            .append(buildInterceptorCall(loader == null, "onError", errorArgsExprBuilder.toString()))
                            .append(
                                    "}").append(
                            " throw $e;");
                    method.addCatch(errorExprBuilder.toString(), classPool.get(Throwable.class.getName()));

                    // Allow rebuilding stack map frames
                    MethodInfoAccessor.enableStackMapRebuild(clazz, methodToBeInstrumented.method);

                    // Set only after every insertion for this method succeeded, so any method
                    // completing its rewrite causes the class bytes to be emitted.
                    instrumented = true;
                }
                catch (Throwable t) {
                    // A failure in any one method abandons the whole class. Null is returned, so
                    // the caller keeps the original bytes, and no partially edited method is
                    // emitted.
                    LOGGER.error("Unable to instrument method " + method + " because of " + t.getMessage(), t);
                    return null;
                }
                finally {
                    // Runs even on failure, so the CtMethod never keeps the wrapper after this
                    // method's edits.
                    MethodInfoAccessor.restoreMethodInfo(clazz, methodToBeInstrumented.method);
                }
            }

            // needsAdvancedTracing is set when any method used actions, long-run actions, the
            // bridge, line-by-line tracing, argument names or local variables. The support check
            // then runs once per class.
            if (instrumented) {
                if (needsAdvancedTracing.get()) {
                    ensureAdvancedSupport();
                }
                // Adds the marker before serialising, so the emitted bytes carry it and later
                // passes skip the class.
                markTransformed(clazz);
                byte[] instrumentedBytecode = clazz.toBytecode();
                LOGGER.debug("Instrumented " + clazz.getName() + " in " + (System.currentTimeMillis() - start) +
                             " milliseconds to make it traceable");
                return instrumentedBytecode;
            }
            else {
                return null;
            }

        }
        catch (Throwable t) {
            LOGGER.error("Error occurred while transforming " + clazz.getName(), t);
            return null;
        }
        finally {
            if (clazz != null) {
                // toBytecode freezes the CtClass. Defrosting makes the pooled copy editable again
                // for a later pass such as redefineClass.
                clazz.defrost();
            }
        }
    }

    private void ensureAdvancedSupport() {
        TraceInstrumentSupport.checkTraceInstrumentAdvancedSupport();
    }

    /**
     * Direct calls look like "TraceableInterceptor.onAfter(args);". Bridge calls become "if
     * (Bridge.isAvailable()) Bridge.forward(new Object[] { ($w) 1, args });", with 0 to 3
     * identifying onBefore, onAfter, onError and onLine. Any other name throws
     * IllegalArgumentException.
     */
    private String buildInterceptorCall(boolean throughBridge,
                                        String methodName, String argsExpr) {
        if (throughBridge) {
            int methodId;
            if ("onBefore".equals(methodName)) {
                methodId = 0;
            } else if ("onAfter".equals(methodName)) {
                methodId = 1;
            } else if ("onError".equals(methodName)) {
                methodId = 2;
            } else if ("onLine".equals(methodName)) {
                methodId = 3;
            } else {
                throw new IllegalArgumentException("Unknown interceptor method name: " + methodName);
            }
            return "if (" + BRIDGE_CLASS_NAME + ".isAvailable())" +
                   BRIDGE_CLASS_NAME + ".forward(new Object[] { ($w) " + methodId + ", " + argsExpr + " });";
        } else {
            return TraceableInterceptor.class.getSimpleName() + "." + methodName + "(" + argsExpr + ");";
        }
    }

    /**
     * Holds 1-based, inclusive source line numbers. startLine is passed to onBefore, and both
     * bounds drive extractMethodSource.
     */
    private static class LineInterval {

        private final int startLine;

        private final int endLine;

        private LineInterval(int startLine, int endLine) {
            this.startLine = startLine;
            this.endLine = endLine;
        }

    }

    private LineInterval computeLineInterval(CtClass clazz, MethodInfo methodInfo, CodeAttribute codeAttr,
                                             Class metadataClass, String[] sources) {
        int byteCodeLength = codeAttr == null ? 0 : codeAttr.getCode().length;
        if (byteCodeLength > 0) {
            int[][] lineIntervals = (int[][]) null;
            if (metadataClass != null) {
                try {
                    Field lineIntervalsField = metadataClass.getField("LINE_INTERVALS");
                    lineIntervals = (int[][]) lineIntervalsField.get(null);
                }
                catch (Throwable t) {
                    LOGGER.error(String.format("Error occurred while finding source line intervals for class '%s'. " +
                                               "So line by line tracing with source code may not be fully accurate.",
                                               clazz.getName()), t);
                }
            }
            if (lineIntervals != null) {
                int start = methodInfo.getLineNumber(0);
                int end = methodInfo.getLineNumber(byteCodeLength - 1);
                int[] lineInterval = null;
                for (int[] li : lineIntervals) {
                    if (li[0] <= start && li[1] >= end) {
                        lineInterval = li;
                        break;
                    }
                }
                if (lineInterval != null) {
                    return new LineInterval(lineInterval[0], lineInterval[1]);
                }
            }
            int startLine = Math.max(methodInfo.getLineNumber(0) - 1, 1);
            int endLine = Math.min(methodInfo.getLineNumber(byteCodeLength - 1) + 1, sources.length);
            return new LineInterval(startLine, endLine);
        }
        return null;
    }

    /**
     * Joins the interval's lines with newline characters and escapes the result as Java string
     * content, because it is embedded between quotes in the injected onBefore call.
     */
    private String extractMethodSource(CtClass clazz, MethodInfo methodInfo, CodeAttribute codeAttr,
                                       Class metadataClass, String[] sources,
                                       LineInterval methodLineInterval) {
        int byteCodeLength = codeAttr == null ? 0 : codeAttr.getCode().length;
        if (byteCodeLength > 0) {
            StringBuilder methodSourceBuilder = new StringBuilder();
            for (int i = methodLineInterval.startLine; i <= methodLineInterval.endLine; i++) {
                methodSourceBuilder.append(sources[i - 1]).append("\n");
            }
            return StringEscapeUtils.escapeJava(methodSourceBuilder.toString());
        }
        return null;
    }

    /**
     * Returns Javassist source text. That is "null" when names are off or the LocalVariableTable
     * is absent, "new String[0]" for a method without parameters, and otherwise an array literal
     * of names. Any failure is logged and yields "null". The advanced flag is set whenever names
     * were requested.
     */
    private String buildArgumentNamesExpr(AtomicBoolean needsAdvancedTracing,
                                          CtMethod method, LocalVariableAttribute localVarAttr,
                                          int argCount, boolean traceArgumentNames) {
        if (traceArgumentNames) {
            needsAdvancedTracing.set(true);
        }
        if (traceArgumentNames && localVarAttr != null) {
            if (argCount == 0) {
                return "new String[0]";
            }
            try {
                int localVarTableLength = localVarAttr.tableLength();
                StringBuilder argNameBuilder = new StringBuilder("new String[] { ");
                boolean isStatic = Modifier.isStatic(method.getModifiers());
                Map<Integer, Integer> idxMap = new TreeMap<>();
                // Slot 0 holds this in instance methods, so parameters occupy the slots after it, a
                // long or double taking two. For instance method bar(String a, int b), slots 1 and 2
                // are kept and the result is { "a", "b" }. The TreeMap orders names by slot, and a
                // repeated slot keeps its last table entry.
                int paramSlots = Descriptor.paramSize(method.getSignature());
                int idxLimit = isStatic ? paramSlots : paramSlots + CONSTANT_ONE;
                for (int i = 0; i < localVarTableLength; i++) {
                    int idx = localVarAttr.index(i);
                    // Slots at or beyond idxLimit belong to ordinary locals, not parameters. Using
                    // paramSize counts a long or double as two slots, so the limit for (long a,
                    // int b) in an instance method is 4.
                    if ((idx == 0 && !isStatic) || idx >= idxLimit) {
                        continue;
                    }
                    idxMap.put(idx, i);
                }
                boolean appended = false;
                for (int i : idxMap.values()) {
                    if (appended) {
                        argNameBuilder.append(", ");
                    }
                    String argName = localVarAttr.variableName(i);
                    argNameBuilder.append("\"" + argName + "\"");
                    appended = true;
                }
                argNameBuilder.append(" }");
                return argNameBuilder.toString();
            }
            catch (Throwable t) {
                LOGGER.error("Error (" + t.getMessage() + ") occurred while generating argument name trace expression for method " +
                        method.getName() + " So skipping argument name tracing ...");
                return "null";
            }
        }
        return "null";
    }

    /**
     * Orders local variables by the bytecode offset where their scope starts, then by table
     * position. buildLocalVariablesExpr therefore lists names in the order their scopes open.
     */
    private static class LocalVarKey implements Comparable {

        private final int startPc;

        private final int index;

        private LocalVarKey(int startPc, int idx) {
            this.startPc = startPc;
            this.index = idx;
        }

        public int compareKey(LocalVarKey o) {
            int c1 = Integer.compare(startPc, o.startPc);
            if (c1 == 0) {
                return Integer.compare(index, o.index);
            }
            else {
                return c1;
            }
        }

        @Override
        public int compareTo(Object o) {
            return compareKey((LocalVarKey) o);
        }
    }

    /**
     * Returns two comma-separated source expressions that fill two positional onLine arguments: a
     * String[] of names and an Object[] of boxed values. They cover variables live at the line's
     * first bytecode offset. It returns "null, null" when disabled, without a table, or on error.
     */
    @SuppressWarnings("unchecked")
    private String buildLocalVariablesExpr(AtomicBoolean needsAdvancedTracing,
            CtMethod method, boolean traceLocalVariables, CodeAttribute codeAttr,
            LineNumberAttribute lineNoAttr, LocalVariableAttribute localVarAttr, int line) {
        if (traceLocalVariables) {
            needsAdvancedTracing.set(true);
        }
        if (traceLocalVariables && localVarAttr != null) {
            try {
                StringBuilder localVarNameBuilder = new StringBuilder("new String[] { ");
                StringBuilder localVarValueBuilder = new StringBuilder("new Object[] { ");
                boolean localVarTraced = false;
                // toStartPc gives the line's first bytecode offset, or -1 when the line has no
                // entry. The -1 case and offset 0 (the method's first line) both report no locals.
                int lineStartPc = lineNoAttr.toStartPc(line);
                Map<LocalVarKey, String> localVarMap = new TreeMap<>();
                if (lineStartPc <= 0) {
                    // No local variables are collected when the line has no positive start offset
                }
                else{
                    for (int i = 0; i < localVarAttr.tableLength(); i++) {
                        int localVarStartPc = localVarAttr.startPc(i);
                        int localVarEndPc = localVarStartPc + localVarAttr.codeLength(i);
                        // A variable counts when the offset falls in [start, start + length). With
                        // offset 12, a variable scoped 4 to 33 is included, and one starting at 15
                        // is not.
                        if (localVarStartPc <= lineStartPc && localVarEndPc > lineStartPc) {
                            String localVariableName = localVarAttr.variableName(i);
                            if (!"this".equals(localVariableName)) {
                                // Names with the "___" prefix are the hook's own injected locals,
                                // and "this" is already passed as the receiver.
                                if (localVariableName == null || localVariableName.startsWith("___")) {
                                    continue;
                                }
                                localVarMap.put(new LocalVarKey(localVarStartPc, i), localVariableName);
                            }
                        }
                    }
                    for (String localVarName : localVarMap.values()) {
                        if (localVarTraced) {
                            localVarNameBuilder.append(", ");
                            localVarValueBuilder.append(", ");
                        }
                        localVarNameBuilder.append("\"" + localVarName + "\"");
                        // Values are referenced by variable name in the injected source and boxed
                        // with ($w), so primitives fit the Object array.
                        localVarValueBuilder.append("($w) " + localVarName);
                        localVarTraced = true;
                    }
                }
                if (!localVarTraced) {
                    // Returns empty arrays rather than nulls when tracing is on but nothing is
                    // live at the line.
                    return "new String[0], new Object[0]";
                }
                localVarNameBuilder.append(" }");
                localVarValueBuilder.append(" }");
                return localVarNameBuilder.toString() + ", " + localVarValueBuilder.toString();
            }
            catch (Throwable t) {
                LOGGER.error("Error (" + t.getMessage() + ") occurred while generating local variable trace expression for method " +
                             method.getName() + " So skipping local variable tracing ...");
                return "null, null";
            }
        }
        return "null, null";
    }

    /**
     * Configs are tried in list order, and the first full match registers the method and stops.
     * The class, method-name, argument-signature and modifier checks must all pass. A missing
     * method or signature pattern, or an empty modifier list, accepts any value.
     */
    private void collectMatchingMethods(Map<String, MethodTraceConfig> methodsToBeInstrumented, CtMethod method,
                                        Collection<TraceableConfig> traceConfigs) throws NotFoundException {
        String clazzName = method.getDeclaringClass().getName();
        String methodName = method.getName();
        for (TraceableConfig traceableConfig : traceConfigs) {
            // The exact-text test lets a literal name such as "com.acme.Outer$Inner" match even
            // though "$" and "." have special meaning in the regex.
            boolean matches = traceableConfig.getClassPattern().pattern().equals(clazzName) ||
                              traceableConfig.getClassPattern().matcher(clazzName).matches();
            if (matches) {
                if (traceableConfig.getMethodPattern() != null) {
                    matches = traceableConfig.getMethodPattern().matcher(methodName).matches();
                }
            }
            if (matches) {
                // Matched against the parameter types joined by commas without spaces. For
                // example, (String s, int[] a) gives "java.lang.String,int[]".
                if (traceableConfig.getArgumentsSignaturePattern() != null) {
                    String argumentsSignature = buildArgumentsSignature(method);
                    matches = traceableConfig.getArgumentsSignaturePattern().matcher(argumentsSignature).matches();
                }
            }
            int methodModifiers = method.getModifiers();
            int[] traceableMethodModifiers = traceableConfig.getMethodModifiers();
            if (matches) {
                // Same all-bits rule as the class annotation: a listed value matches when every
                // one of its bits is present in the method's modifiers.
                if (traceableMethodModifiers != null && traceableMethodModifiers.length > 0) {
                    boolean modifierMatches = false;
                    for (int traceableMethodModifier : traceableMethodModifiers) {
                        // This modifier value matches every method regardless of its modifiers
                        if (traceableMethodModifier == 1879048192) {
                            modifierMatches = true;
                            break;
                        }
                        else if ((methodModifiers & traceableMethodModifier) == traceableMethodModifier) {
                            modifierMatches = true;
                            break;
                        }
                    }
                    matches = modifierMatches;
                }
            }
            if (matches) {
                String methodDescriptor = buildMethodDescriptor(method);
                methodsToBeInstrumented.put(methodDescriptor, new MethodTraceConfig(method, traceableConfig));
                break;
            }
        }
    }

    /**
     * Produces "" for a method without parameters.
     */
    private static String buildArgumentsSignature(CtMethod method) throws NotFoundException {
        StringBuilder signatureBuilder = new StringBuilder();
        CtClass[] paramTypes = method.getParameterTypes();
        if (paramTypes != null) {
            for (int i = 0; i < paramTypes.length; i++) {
                if (i > 0) {
                    signatureBuilder.append(",");
                }
                CtClass paramType = paramTypes[i];
                signatureBuilder.append(paramType.getName());
            }
        }
        return signatureBuilder.toString();
    }

    /**
     * For example "public static java.lang.String com.acme.Foo.bar(int,java.lang.String)".
     * Including parameter types keeps overloads distinct as map keys and in debug logs.
     */
    private static String buildMethodDescriptor(CtMethod method) throws NotFoundException {
        return java.lang.reflect.Modifier.toString(method.getModifiers()) + " " +
               method.getReturnType().getName() + " " +
               method.getLongName();
    }

    /**
     * Yields "com.acme.Foo.bar" without parameters, so overloads share the same name in trace
     * data.
     */
    private static String buildQualifiedMethodName(CtMethod method) throws NotFoundException {
        return method.getDeclaringClass().getName() + "." + method.getName();
    }

    /**
     * Only the long-run setting is checked. A real long-run action with a limit of 0 or less is
     * rejected, and instrumentClass then skips just that method.
     */
    private static void validateMethodConfig(MethodTraceConfig methodToBeInstrumented)
            throws IllegalArgumentException {
        if (methodToBeInstrumented.longRunAction != null &&
                methodToBeInstrumented.longRunAction != TraceableLongRunAction.class &&
                methodToBeInstrumented.longRunLimit <= 0) {
            throw new IllegalArgumentException("Long run limit must be specified with a positive value!");
        }
    }

    private static void markTransformed(CtClass clazz) {
        ClassFile cfile = clazz.getClassFile();
        ConstPool cpool = cfile.getConstPool();
        Annotation annot = new Annotation(Transformed.class.getName(), cpool);
        AnnotationsAttribute attr = (AnnotationsAttribute)
                cfile.getAttribute(AnnotationsAttribute.visibleTag);
        if (attr == null) {
            attr = new AnnotationsAttribute(cpool, AnnotationsAttribute.visibleTag);
            cfile.addAttribute(attr);
        }
        attr.addAnnotation(annot);
    }

    private static class MethodTraceConfig {

        private final CtMethod method;
        private final String operationName;
        private final String serviceName;
        private final String className;
        private final String domainName;
        private final boolean entryPoint;
        private final int traceLevel;
        private final boolean traceArguments;
        private final boolean updateArguments;
        private final boolean traceArgumentNames;
        private final boolean serializeArgumentsAsJson;
        private final boolean traceReturnValue;
        private final boolean updateReturnValue;
        private final boolean serializeReturnValueAsJson;
        private final boolean traceError;
        private final boolean lineByLine;
        private final boolean traceLinesWithSource;
        private final TraceableLineMode traceLineMode;
        private final boolean traceLocalVariables;
        private final boolean serializeLocalVariablesAsJson;
        private final Class<? extends TraceableSpanFactory> spanFactory;
        private final InstanceScope spanFactoryScope;
        private final Class<? extends TraceableValueProcessor> valueProcessor;
        private final InstanceScope valueProcessorScope;
        private final Class<? extends TraceableAction> action;
        private final InstanceScope actionScope;
        private final Class<? extends TraceableLongRunAction> longRunAction;
        private final InstanceScope longRunActionScope;
        private final long longRunLimit;

        /**
         * The span factory, value processor, action and long-run action each come from a nested
         * annotation that supplies both the class and its scope.
         */
        private MethodTraceConfig(CtMethod method,
                                  Traceable traceable) {
            this(method,
                 traceable.operationName(), traceable.serviceName(), traceable.className(), traceable.domainName(),
                 traceable.entryPoint(), traceable.traceLevel(),
                 traceable.traceArguments(), traceable.updateArguments(), traceable.traceArgumentNames(),
                 traceable.serializeArgumentsAsJson(),
                 traceable.traceReturnValue(), traceable.updateReturnValue(), traceable.serializeReturnValueAsJson(),
                 traceable.traceError(),
                 traceable.traceLineByLine(), traceable.traceLinesWithSource(), traceable.traceLineMode(),
                 traceable.traceLocalVariables(), traceable.serializeLocalVariablesAsJson(),
                 traceable.spanFactory().spanFactory(), traceable.spanFactory().spanFactoryScope(),
                 traceable.valueProcessor().valueProcessor(), traceable.valueProcessor().valueProcessorScope(),
                 traceable.action().action(), traceable.action().actionScope(),
                 traceable.longRunAction().longRunAction(),
                 traceable.longRunAction().longRunActionScope(), traceable.longRunAction().longRunLimit());
        }

        /**
         * @Traced offers the user-facing subset of @Traceable; argument names are traced with the
         * arguments and the rest keeps @Traceable's defaults.
         */
        private MethodTraceConfig(CtMethod method,
                                  Traced traced) {
            this(method,
                 traced.operationName(), traced.serviceName(), traced.className(), traced.domainName(),
                 traced.entryPoint(), 0,
                 traced.traceArguments(), false, traced.traceArguments(),
                 false,
                 traced.traceReturnValue(), false, false,
                 traced.traceError(),
                 traced.traceLineByLine(), false, TraceableLineMode.SEQUENTIAL,
                 false, false,
                 null, InstanceScope.GLOBAL,
                 null, InstanceScope.GLOBAL,
                 null, InstanceScope.GLOBAL,
                 null,
                 InstanceScope.GLOBAL, -1);
        }

        private MethodTraceConfig(CtMethod method,
                                  TraceableConfig traceableConfig) {
            this(method,
                 traceableConfig.getOperationName(), traceableConfig.getServiceName(),
                 traceableConfig.getClassName(), traceableConfig.getDomainName(),
                 traceableConfig.isEntryPoint(), traceableConfig.getTraceLevel(),
                 traceableConfig.isTraceArguments(), traceableConfig.isUpdateArguments(), traceableConfig.isTraceArgumentNames(),
                 traceableConfig.isSerializeArgumentsAsJson(),
                 traceableConfig.isTraceReturnValue(), traceableConfig.isUpdateReturnValue(), traceableConfig.isSerializeReturnValueAsJson(),
                 traceableConfig.isTraceError(),
                 traceableConfig.isTraceLineByLine(), traceableConfig.isTraceLinesWithSource(), traceableConfig.getTraceLineMode(),
                 traceableConfig.isTraceLocalVariables(), traceableConfig.isSerializeLocalVariablesAsJson(),
                 traceableConfig.getSpanFactory(), traceableConfig.getSpanFactoryScope(),
                 traceableConfig.getValueProcessor(), traceableConfig.getValueProcessorScope(),
                 traceableConfig.getAction(), traceableConfig.getActionScope(),
                 traceableConfig.getLongRunAction(), traceableConfig.getLongRunActionScope(),
                 traceableConfig.getLongRunLimit());
        }

        /**
         * The traceLineByLine parameter is stored as lineByLine. The other fields are stored under
         * their parameter names unchanged.
         */
        private MethodTraceConfig(CtMethod method,
                                  String operationName, String serviceName, String className, String domainName,
                                  boolean entryPoint, int traceLevel,
                                  boolean traceArguments, boolean updateArguments, boolean traceArgumentNames,
                                  boolean serializeArgumentsAsJson,
                                  boolean traceReturnValue, boolean updateReturnValue, boolean serializeReturnValueAsJson,
                                  boolean traceError,
                                  boolean traceLineByLine, boolean traceLinesWithSource, TraceableLineMode traceLineMode,
                                  boolean traceLocalVariables, boolean serializeLocalVariablesAsJson,
                                  Class<? extends TraceableSpanFactory> spanFactory, InstanceScope spanFactoryScope,
                                  Class<? extends TraceableValueProcessor> valueProcessor, InstanceScope valueProcessorScope,
                                  Class<? extends TraceableAction> action, InstanceScope actionScope,
                                  Class<? extends TraceableLongRunAction> longRunAction,
                                  InstanceScope longRunActionScope, long longRunLimit) {
            this.method = method;
            this.operationName = operationName;
            this.serviceName = serviceName;
            this.className = className;
            this.domainName = domainName;
            this.entryPoint = entryPoint;
            this.traceLevel = traceLevel;
            this.traceArguments = traceArguments;
            this.updateArguments = updateArguments;
            this.traceArgumentNames = traceArgumentNames;
            this.serializeArgumentsAsJson = serializeArgumentsAsJson;
            this.traceReturnValue = traceReturnValue;
            this.updateReturnValue = updateReturnValue;
            this.serializeReturnValueAsJson = serializeReturnValueAsJson;
            this.traceError = traceError;
            this.lineByLine = traceLineByLine;
            this.traceLinesWithSource = traceLinesWithSource;
            this.traceLineMode = traceLineMode;
            this.traceLocalVariables = traceLocalVariables;
            this.serializeLocalVariablesAsJson = serializeLocalVariablesAsJson;
            this.spanFactory = spanFactory;
            this.spanFactoryScope = spanFactoryScope;
            this.valueProcessor = valueProcessor;
            this.valueProcessorScope = valueProcessorScope;
            this.action = action;
            this.actionScope = actionScope;
            this.longRunAction = longRunAction;
            this.longRunActionScope = longRunActionScope;
            this.longRunLimit = longRunLimit;
        }

    }

}

/*
 * Holds one rule that picks methods to trace, together with the settings for how to trace them; it
 * is built either through the constructor and chained setters or by parseFrom from a text
 * expression. parseFrom splits the expression, compiles the class and method regexes, then passes
 * each name=value attribute to setAttribute, which converts the text with a parse helper and calls
 * the matching setter, so both ways of building go through the same setters. compareTo orders
 * configs by the optional order attribute, while equals and hashCode compare attribute values,
 * with each pattern reduced to its flags and source by patternKey.
 */
package io.ixmevo.agent.trace.instrument.config;

import io.ixmevo.agent.core.instance.InstanceScope;
import io.ixmevo.agent.core.util.ClassUtils;
import io.ixmevo.agent.trace.instrument.action.TraceableAction;
import io.ixmevo.agent.trace.instrument.action.TraceableLongRunAction;
import io.ixmevo.agent.trace.instrument.span.TraceableSpanFactory;
import io.ixmevo.agent.trace.instrument.value.TraceableValueProcessor;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Selects methods to trace by class and method name patterns (both matched against the whole
 * name) and tells how to trace them. The attributes mirror those of the Traceable annotation.
 * Setters return the config itself so calls can be chained.
 * <p>
 * The names are pasted into generated source as string literals, so they default to "" rather
 * than null, and the line mode and scopes are never null.
 */
public class TraceableConfig implements Comparable<TraceableConfig> {

    /**
     * Separators of the parseFrom syntax. ";" and "|" are regex metacharacters for String.split,
     * so they are wrapped in Pattern.quote where used, while "," needs no quoting. Because the
     * split on ";" comes first, no part of an expression can contain ";", and because the first
     * "#" ends the class regex, a class regex cannot contain "#".
     */
    private static final String METHOD_SEPARATOR = "#";
    private static final String ATTRIBUTE_SEPARATOR = ";";
    private static final String MODIFIER_MASK_SEPARATOR = ",";
    private static final String MODIFIER_SEPARATOR = "|";

    private final Pattern classPattern;
    private final Pattern methodPattern;
    /**
     * Compiled once in its setter, so a malformed regex fails when the attribute is set.
     */
    private Pattern argumentsSignaturePattern;
    private int[] methodModifiers;
    /**
     * Boxed so that null can mean no order was given, which compareTo places after any number.
     */
    private Integer order;
    private boolean instrumentOnLoad = true;
    private String operationName = "";
    private String serviceName = "";
    private String className = "";
    private String domainName = "";
    private boolean entryPoint;
    private int traceLevel;
    private boolean traceArguments;
    private boolean updateArguments;
    /**
     * traceArgumentNames and traceError start true, like their annotation defaults; the other
     * flags start false.
     */
    private boolean traceArgumentNames = true;
    private boolean serializeArgumentsAsJson;
    private boolean traceReturnValue;
    private boolean updateReturnValue;
    private boolean serializeReturnValueAsJson;
    private boolean traceError = true;
    private boolean traceLineByLine;
    private boolean traceLinesWithSource;
    private TraceableLineMode traceLineMode = TraceableLineMode.SEQUENTIAL;
    private boolean traceLocalVariables;
    private boolean serializeLocalVariablesAsJson;
    private Class<? extends TraceableSpanFactory> spanFactory;
    private InstanceScope spanFactoryScope = InstanceScope.GLOBAL;
    private Class<? extends TraceableValueProcessor> valueProcessor;
    private InstanceScope valueProcessorScope = InstanceScope.GLOBAL;
    private Class<? extends TraceableAction> action;
    private InstanceScope actionScope = InstanceScope.GLOBAL;
    private Class<? extends TraceableLongRunAction> longRunAction;
    private InstanceScope longRunActionScope = InstanceScope.GLOBAL;
    /**
     * Starts at -1, the same default as the annotation's longRunLimit, which is not a positive
     * limit.
     */
    private long longRunLimit = -1;

    /**
     * A null method pattern selects every method of the matched classes.
     */
    public TraceableConfig(Pattern classPattern, Pattern methodPattern) {
        // Rejecting null here means getClassPattern never returns null; parseFrom never passes
        // null because it rejects an empty class regex first.
        if (classPattern == null) {
            throw new IllegalArgumentException("Class pattern cannot be null");
        }
        this.classPattern = classPattern;
        this.methodPattern = methodPattern;
    }

    /**
     * Parses an expression of the form
     * {@code <class regex>[#<method regex>][;<attribute>=<value>]*}, for example
     * {@code com.example.OrderService#place.*;traceArguments=true;entryPoint=true}.
     * Attributes are named as the setters of this class; {@code argumentsSignature} is a regex over
     * the comma-separated parameter type names, {@code methodModifiers} a comma-separated list of
     * masks whose modifiers are joined by "|" (e.g. {@code public|static,protected}), and the class
     * attributes ({@code spanFactory}, {@code valueProcessor}, {@code action},
     * {@code longRunAction}) take class names.
     *
     * @param expression traceable config expression
     * @return the parsed config
     * @throws IllegalArgumentException if the expression is empty or has an unknown or malformed
     *                                  attribute
     */
    public static TraceableConfig parseFrom(String expression) {
        // Rejects null, empty and blank input before any splitting; the trim also drops spaces
        // around the whole expression.
        if (expression == null || expression.trim().isEmpty()) {
            throw new IllegalArgumentException("Traceable config expression cannot be empty");
        }
        // Example: "com.example.OrderService#place.*;traceArguments=true" splits into the target
        // "com.example.OrderService#place.*" and one attribute "traceArguments=true". String.split
        // drops trailing empty strings, so a trailing ";" adds no part.
        String[] parts = expression.trim().split(Pattern.quote(ATTRIBUTE_SEPARATOR));
        String target = parts[0].trim();
        String classRegex = target;
        String methodRegex = null;
        // Only the first "#" counts: in the example above it sits at index 24, giving class regex
        // "com.example.OrderService" and method regex "place.*", and any later "#" stays inside
        // the method regex. Without a "#", the whole target is the class regex and methodRegex
        // stays null.
        int methodSeparatorIdx = target.indexOf(METHOD_SEPARATOR);
        if (methodSeparatorIdx >= 0) {
            classRegex = target.substring(0, methodSeparatorIdx).trim();
            methodRegex = target.substring(methodSeparatorIdx + 1).trim();
        }
        // Catches targets such as "#run", whose class part is empty once cut and trimmed.
        if (classRegex.isEmpty()) {
            throw new IllegalArgumentException("Class pattern is missing in traceable config expression: " + expression);
        }
        // An empty method regex, as in "Foo#", becomes a null pattern rather than one that matches
        // only an empty name. Pattern.compile throws PatternSyntaxException, a subclass of
        // IllegalArgumentException, for a bad regex, so the documented exception type still holds.
        TraceableConfig config = new TraceableConfig(
                Pattern.compile(classRegex),
                methodRegex == null || methodRegex.isEmpty() ? null : Pattern.compile(methodRegex));
        // Attributes are applied left to right, so a repeated name keeps its last value:
        // "traceLevel=1;traceLevel=2" ends with level 2. Empty parts, such as those from ";;", are
        // skipped.
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i].trim();
            if (part.isEmpty()) {
                continue;
            }
            // The first "=" ends the name, so a value may itself contain "="; an index of -1 (no
            // "=") or 0 (empty name, as in "=true") is rejected. An empty value such as
            // "traceArguments=" is passed on, and its parser decides: a name attribute becomes "",
            // while a boolean or number fails.
            int eqIdx = part.indexOf('=');
            if (eqIdx <= 0) {
                throw new IllegalArgumentException(
                        "Invalid attribute '" + part + "' in traceable config expression: " + expression);
            }
            config.setAttribute(part.substring(0, eqIdx).trim(), part.substring(eqIdx + 1).trim());
        }
        return config;
    }

    /**
     * Names are matched case-sensitively and equal the setter names without "set", except
     * argumentsSignature, which feeds setArgumentsSignaturePattern. Each value is converted by a
     * helper that names the attribute when it fails, and any other name throws.
     */
    private void setAttribute(String name, String value) {
        switch (name) {
            case "operationName": setOperationName(value); break;
            case "serviceName": setServiceName(value); break;
            case "className": setClassName(value); break;
            case "domainName": setDomainName(value); break;
            case "entryPoint": setEntryPoint(parseBoolean(name, value)); break;
            case "traceLevel": setTraceLevel(parseInt(name, value)); break;
            case "order": setOrder(parseInt(name, value)); break;
            case "instrumentOnLoad": setInstrumentOnLoad(parseBoolean(name, value)); break;
            case "argumentsSignature": setArgumentsSignaturePattern(value); break;
            case "methodModifiers": setMethodModifiers(parseModifiers(value)); break;
            case "traceArguments": setTraceArguments(parseBoolean(name, value)); break;
            case "updateArguments": setUpdateArguments(parseBoolean(name, value)); break;
            case "traceArgumentNames": setTraceArgumentNames(parseBoolean(name, value)); break;
            case "serializeArgumentsAsJson": setSerializeArgumentsAsJson(parseBoolean(name, value)); break;
            case "traceReturnValue": setTraceReturnValue(parseBoolean(name, value)); break;
            case "updateReturnValue": setUpdateReturnValue(parseBoolean(name, value)); break;
            case "serializeReturnValueAsJson": setSerializeReturnValueAsJson(parseBoolean(name, value)); break;
            case "traceError": setTraceError(parseBoolean(name, value)); break;
            case "traceLineByLine": setTraceLineByLine(parseBoolean(name, value)); break;
            case "traceLinesWithSource": setTraceLinesWithSource(parseBoolean(name, value)); break;
            case "traceLineMode": setTraceLineMode(parseEnum(TraceableLineMode.class, name, value)); break;
            case "traceLocalVariables": setTraceLocalVariables(parseBoolean(name, value)); break;
            case "serializeLocalVariablesAsJson": setSerializeLocalVariablesAsJson(parseBoolean(name, value)); break;
            case "spanFactory": setSpanFactory(TraceableConfig.<TraceableSpanFactory>parseClass(name, value)); break;
            case "spanFactoryScope": setSpanFactoryScope(parseEnum(InstanceScope.class, name, value)); break;
            case "valueProcessor": setValueProcessor(TraceableConfig.<TraceableValueProcessor>parseClass(name, value)); break;
            case "valueProcessorScope": setValueProcessorScope(parseEnum(InstanceScope.class, name, value)); break;
            case "action": setAction(TraceableConfig.<TraceableAction>parseClass(name, value)); break;
            case "actionScope": setActionScope(parseEnum(InstanceScope.class, name, value)); break;
            case "longRunAction": setLongRunAction(TraceableConfig.<TraceableLongRunAction>parseClass(name, value)); break;
            case "longRunActionScope": setLongRunActionScope(parseEnum(InstanceScope.class, name, value)); break;
            case "longRunLimit": setLongRunLimit(parseLong(name, value)); break;
            default:
                throw new IllegalArgumentException("Unknown traceable config attribute: " + name);
        }
    }

    /**
     * Stricter than Boolean.parseBoolean, which reads any other text as false: only "true" or
     * "false", in any letter case, are accepted, so a typo like "ture" fails instead of quietly
     * turning the option off.
     */
    private static boolean parseBoolean(String name, String value) {
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        throw new IllegalArgumentException("Invalid boolean value '" + value + "' for attribute " + name);
    }

    /**
     * Integer.parseInt accepts a sign, as in "-1" or "+5", but no spaces or decimals; a value past
     * the int range, such as "3000000000", also throws NumberFormatException and is rethrown here
     * with the attribute name.
     */
    private static int parseInt(String name, String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid integer value '" + value + "' for attribute " + name, e);
        }
    }

    private static long parseLong(String name, String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid long value '" + value + "' for attribute " + name, e);
        }
    }

    /**
     * Upper-cases the value first, so "sequential" selects SEQUENTIAL; the
     * IllegalArgumentException that Enum.valueOf throws for an unknown constant is rethrown with
     * the attribute name added.
     */
    private static <E extends Enum<E>> E parseEnum(Class<E> enumType, String name, String value) {
        try {
            return Enum.valueOf(enumType, value.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid value '" + value + "' for attribute " + name, e);
        }
    }

    /**
     * Only ClassNotFoundException is turned into an IllegalArgumentException that names the
     * attribute; ClassUtils decides how the name is resolved.
     */
    private static <T> Class<? extends T> parseClass(String name, String value) {
        try {
            return ClassUtils.getClassWithException(value);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Class '" + value + "' for attribute " + name + " cannot be found", e);
        }
    }

    /**
     * Modifier names are those printed by {@link Modifier#toString(int)}; numbers are taken as
     * they are.
     */
    private static int[] parseModifiers(String value) {
        // Example: "public|static,protected" gives the masks "public|static" and "protected", that
        // is {1 | 8, 4} = {9, 4} using the Modifier constants. Each name is trimmed, so "public |
        // static" works too. An empty value yields a single empty name, which fails in
        // parseModifier.
        String[] masks = value.split(MODIFIER_MASK_SEPARATOR);
        int[] modifiers = new int[masks.length];
        for (int i = 0; i < masks.length; i++) {
            int mask = 0;
            for (String modifier : masks[i].split(Pattern.quote(MODIFIER_SEPARATOR))) {
                mask |= parseModifier(modifier.trim());
            }
            modifiers[i] = mask;
        }
        return modifiers;
    }

    /**
     * Only these six names are known, in any letter case; any other text must be a decimal bit
     * set, so "9" means the same as "public|static", while "abstract" fails.
     */
    private static int parseModifier(String modifier) {
        switch (modifier.toLowerCase()) {
            case "public": return Modifier.PUBLIC;
            case "protected": return Modifier.PROTECTED;
            case "private": return Modifier.PRIVATE;
            case "static": return Modifier.STATIC;
            case "final": return Modifier.FINAL;
            case "synchronized": return Modifier.SYNCHRONIZED;
            default:
                try {
                    return Integer.parseInt(modifier);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid method modifier: " + modifier, e);
                }
        }
    }

    public Pattern getClassPattern() {
        return classPattern;
    }

    public Pattern getMethodPattern() {
        return methodPattern;
    }

    /**
     * Null means no filter on the parameter types.
     */
    public Pattern getArgumentsSignaturePattern() {
        return argumentsSignaturePattern;
    }

    /**
     * @param argumentsSignaturePattern regex over the parameter type names joined by commas
     *                                  without spaces, e.g. "java.lang.String,int[]"; null for no
     *                                  filter
     */
    public TraceableConfig setArgumentsSignaturePattern(String argumentsSignaturePattern) {
        // Compiling here makes both the fluent API and parseFrom reject a bad regex straight away;
        // passing null removes the filter.
        this.argumentsSignaturePattern =
                argumentsSignaturePattern == null ? null : Pattern.compile(argumentsSignaturePattern);
        return this;
    }

    /**
     * Null or empty selects methods with any modifiers.
     */
    public int[] getMethodModifiers() {
        return methodModifiers;
    }

    public TraceableConfig setMethodModifiers(int[] methodModifiers) {
        this.methodModifiers = methodModifiers;
        return this;
    }

    public Integer getOrder() {
        return order;
    }

    public TraceableConfig setOrder(Integer order) {
        this.order = order;
        return this;
    }

    public boolean isInstrumentOnLoad() {
        return instrumentOnLoad;
    }

    public TraceableConfig setInstrumentOnLoad(boolean instrumentOnLoad) {
        this.instrumentOnLoad = instrumentOnLoad;
        return this;
    }

    public String getOperationName() {
        return operationName;
    }

    public TraceableConfig setOperationName(String operationName) {
        // A null name is stored as "" so that the getter never returns null; the other three name
        // setters do the same.
        this.operationName = operationName == null ? "" : operationName;
        return this;
    }

    public String getServiceName() {
        return serviceName;
    }

    public TraceableConfig setServiceName(String serviceName) {
        this.serviceName = serviceName == null ? "" : serviceName;
        return this;
    }

    public String getClassName() {
        return className;
    }

    public TraceableConfig setClassName(String className) {
        this.className = className == null ? "" : className;
        return this;
    }

    public String getDomainName() {
        return domainName;
    }

    public TraceableConfig setDomainName(String domainName) {
        this.domainName = domainName == null ? "" : domainName;
        return this;
    }

    public boolean isEntryPoint() {
        return entryPoint;
    }

    public TraceableConfig setEntryPoint(boolean entryPoint) {
        this.entryPoint = entryPoint;
        return this;
    }

    public int getTraceLevel() {
        return traceLevel;
    }

    public TraceableConfig setTraceLevel(int traceLevel) {
        this.traceLevel = traceLevel;
        return this;
    }

    public boolean isTraceArguments() {
        return traceArguments;
    }

    public TraceableConfig setTraceArguments(boolean traceArguments) {
        this.traceArguments = traceArguments;
        return this;
    }

    public boolean isUpdateArguments() {
        return updateArguments;
    }

    public TraceableConfig setUpdateArguments(boolean updateArguments) {
        this.updateArguments = updateArguments;
        return this;
    }

    public boolean isTraceArgumentNames() {
        return traceArgumentNames;
    }

    public TraceableConfig setTraceArgumentNames(boolean traceArgumentNames) {
        this.traceArgumentNames = traceArgumentNames;
        return this;
    }

    public boolean isSerializeArgumentsAsJson() {
        return serializeArgumentsAsJson;
    }

    public TraceableConfig setSerializeArgumentsAsJson(boolean serializeArgumentsAsJson) {
        this.serializeArgumentsAsJson = serializeArgumentsAsJson;
        return this;
    }

    public boolean isTraceReturnValue() {
        return traceReturnValue;
    }

    public TraceableConfig setTraceReturnValue(boolean traceReturnValue) {
        this.traceReturnValue = traceReturnValue;
        return this;
    }

    public boolean isUpdateReturnValue() {
        return updateReturnValue;
    }

    public TraceableConfig setUpdateReturnValue(boolean updateReturnValue) {
        this.updateReturnValue = updateReturnValue;
        return this;
    }

    public boolean isSerializeReturnValueAsJson() {
        return serializeReturnValueAsJson;
    }

    public TraceableConfig setSerializeReturnValueAsJson(boolean serializeReturnValueAsJson) {
        this.serializeReturnValueAsJson = serializeReturnValueAsJson;
        return this;
    }

    public boolean isTraceError() {
        return traceError;
    }

    public TraceableConfig setTraceError(boolean traceError) {
        this.traceError = traceError;
        return this;
    }

    public boolean isTraceLineByLine() {
        return traceLineByLine;
    }

    public TraceableConfig setTraceLineByLine(boolean traceLineByLine) {
        this.traceLineByLine = traceLineByLine;
        return this;
    }

    public boolean isTraceLinesWithSource() {
        return traceLinesWithSource;
    }

    public TraceableConfig setTraceLinesWithSource(boolean traceLinesWithSource) {
        this.traceLinesWithSource = traceLinesWithSource;
        return this;
    }

    public TraceableLineMode getTraceLineMode() {
        return traceLineMode;
    }

    public TraceableConfig setTraceLineMode(TraceableLineMode traceLineMode) {
        // A null mode falls back to SEQUENTIAL, the field's default, instead of being stored.
        this.traceLineMode = traceLineMode == null ? TraceableLineMode.SEQUENTIAL : traceLineMode;
        return this;
    }

    public boolean isTraceLocalVariables() {
        return traceLocalVariables;
    }

    public TraceableConfig setTraceLocalVariables(boolean traceLocalVariables) {
        this.traceLocalVariables = traceLocalVariables;
        return this;
    }

    public boolean isSerializeLocalVariablesAsJson() {
        return serializeLocalVariablesAsJson;
    }

    public TraceableConfig setSerializeLocalVariablesAsJson(boolean serializeLocalVariablesAsJson) {
        this.serializeLocalVariablesAsJson = serializeLocalVariablesAsJson;
        return this;
    }

    public Class<? extends TraceableSpanFactory> getSpanFactory() {
        return spanFactory;
    }

    public TraceableConfig setSpanFactory(Class<? extends TraceableSpanFactory> spanFactory) {
        this.spanFactory = spanFactory;
        return this;
    }

    public InstanceScope getSpanFactoryScope() {
        return spanFactoryScope;
    }

    public TraceableConfig setSpanFactoryScope(InstanceScope spanFactoryScope) {
        // A null scope falls back to GLOBAL, as in the other three scope setters.
        this.spanFactoryScope = spanFactoryScope == null ? InstanceScope.GLOBAL : spanFactoryScope;
        return this;
    }

    public Class<? extends TraceableValueProcessor> getValueProcessor() {
        return valueProcessor;
    }

    public TraceableConfig setValueProcessor(Class<? extends TraceableValueProcessor> valueProcessor) {
        this.valueProcessor = valueProcessor;
        return this;
    }

    public InstanceScope getValueProcessorScope() {
        return valueProcessorScope;
    }

    public TraceableConfig setValueProcessorScope(InstanceScope valueProcessorScope) {
        this.valueProcessorScope = valueProcessorScope == null ? InstanceScope.GLOBAL : valueProcessorScope;
        return this;
    }

    public Class<? extends TraceableAction> getAction() {
        return action;
    }

    public TraceableConfig setAction(Class<? extends TraceableAction> action) {
        this.action = action;
        return this;
    }

    public InstanceScope getActionScope() {
        return actionScope;
    }

    public TraceableConfig setActionScope(InstanceScope actionScope) {
        this.actionScope = actionScope == null ? InstanceScope.GLOBAL : actionScope;
        return this;
    }

    public Class<? extends TraceableLongRunAction> getLongRunAction() {
        return longRunAction;
    }

    public TraceableConfig setLongRunAction(Class<? extends TraceableLongRunAction> longRunAction) {
        this.longRunAction = longRunAction;
        return this;
    }

    public InstanceScope getLongRunActionScope() {
        return longRunActionScope;
    }

    public TraceableConfig setLongRunActionScope(InstanceScope longRunActionScope) {
        this.longRunActionScope = longRunActionScope == null ? InstanceScope.GLOBAL : longRunActionScope;
        return this;
    }

    public long getLongRunLimit() {
        return longRunLimit;
    }

    public TraceableConfig setLongRunLimit(long longRunLimit) {
        this.longRunLimit = longRunLimit;
        return this;
    }

    /**
     * Ascending by order; configs without an order come after those with one. Sorting is stable,
     * so configs of equal order keep the order they were added in.
     */
    @Override
    public int compareTo(TraceableConfig other) {
        // Example: configs with orders 2, null and 1 sort to 1, 2, null. Two configs without an
        // order compare as 0, as do two with the same order. Integer.compare avoids the overflow
        // that subtracting the orders could cause.
        if (order == null) {
            return other.order == null ? 0 : 1;
        }
        if (other.order == null) {
            return -1;
        }
        return Integer.compare(order, other.order);
    }

    /**
     * Pattern does not override equals, so two compilations of the same regex are unequal objects;
     * reducing each to flags and source, e.g. "0:place.*" for Pattern.compile("place.*"), lets
     * equals and hashCode compare them by value. A null pattern gives a null key.
     */
    private static String patternKey(Pattern pattern) {
        return pattern == null ? null : pattern.flags() + ":" + pattern.pattern();
    }

    /**
     * Lists every attribute in a fixed order so that equals can compare two configs position by
     * position with Arrays.equals. The int[] is turned into its string form, e.g. {9, 4} becomes
     * "[9, 4]", because Arrays.equals compares arrays nested in an Object[] by identity. An
     * attribute added to the class must also be added here, or equals will ignore it.
     */
    private Object[] values() {
        return new Object[]{
                patternKey(classPattern), patternKey(methodPattern), patternKey(argumentsSignaturePattern),
                methodModifiers == null ? null : Arrays.toString(methodModifiers), order, instrumentOnLoad,
                operationName, serviceName, className, domainName, entryPoint, traceLevel,
                traceArguments, updateArguments, traceArgumentNames, serializeArgumentsAsJson,
                traceReturnValue, updateReturnValue, serializeReturnValueAsJson, traceError,
                traceLineByLine, traceLinesWithSource, traceLineMode, traceLocalVariables,
                serializeLocalVariablesAsJson, spanFactory, spanFactoryScope, valueProcessor,
                valueProcessorScope, action, actionScope, longRunAction, longRunActionScope, longRunLimit};
    }

    /**
     * Value equality over every attribute; patterns are compared by their source and flags.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TraceableConfig)) {
            return false;
        }
        // The instanceof test lets a subclass instance compare equal when all its attribute values
        // match.
        return Arrays.equals(values(), ((TraceableConfig) o).values());
    }

    @Override
    public int hashCode() {
        // Hashes only the class and method pattern keys and the operation name, which equals also
        // compares, so equal configs always get equal hashes while configs that differ only
        // elsewhere share one.
        return Objects.hash(patternKey(classPattern), patternKey(methodPattern), operationName);
    }

    @Override
    public String toString() {
        // Pattern's toString gives the regex source, and Arrays.toString prints "null" for an
        // unset methodModifiers array.
        return "TraceableConfig{" +
                "classPattern=" + classPattern +
                ", methodPattern=" + methodPattern +
                ", argumentsSignaturePattern=" + argumentsSignaturePattern +
                ", methodModifiers=" + Arrays.toString(methodModifiers) +
                ", order=" + order +
                ", instrumentOnLoad=" + instrumentOnLoad +
                ", operationName='" + operationName + '\'' +
                ", serviceName='" + serviceName + '\'' +
                ", className='" + className + '\'' +
                ", domainName='" + domainName + '\'' +
                ", entryPoint=" + entryPoint +
                ", traceLevel=" + traceLevel +
                ", traceArguments=" + traceArguments +
                ", traceReturnValue=" + traceReturnValue +
                ", traceError=" + traceError +
                ", traceLineByLine=" + traceLineByLine +
                ", traceLineMode=" + traceLineMode +
                ", spanFactory=" + spanFactory +
                ", valueProcessor=" + valueProcessor +
                ", action=" + action +
                ", longRunAction=" + longRunAction +
                ", longRunLimit=" + longRunLimit +
                '}';
    }

}

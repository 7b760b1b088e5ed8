/*
 * Presents an existing MethodInfo under the MethodInfo type while forwarding most calls to it, so
 * reads and edits go to the wrapped method rather than to this object's own state. It adds a
 * rebuildDisabled flag that turns the three stack map rebuild methods into no-ops while set.
 * Equality, hashing and toString also come from the wrapped object.
 */
package io.ixmevo.agent.trace.instrument.internal.util;

import io.ixmevo.agent.thirdparty.javassist.ClassPool;
import io.ixmevo.agent.thirdparty.javassist.CtMethod;
import io.ixmevo.agent.thirdparty.javassist.bytecode.AttributeInfo;
import io.ixmevo.agent.thirdparty.javassist.bytecode.BadBytecode;
import io.ixmevo.agent.thirdparty.javassist.bytecode.ClassFile;
import io.ixmevo.agent.thirdparty.javassist.bytecode.CodeAttribute;
import io.ixmevo.agent.thirdparty.javassist.bytecode.ConstPool;
import io.ixmevo.agent.thirdparty.javassist.bytecode.ExceptionsAttribute;
import io.ixmevo.agent.thirdparty.javassist.bytecode.MethodInfo;

import java.util.List;

public class WrappedMethodInfo extends MethodInfo {

    /**
     * The real method data; nearly all accessors and mutators below read and change this object.
     */
    private final MethodInfo methodInfo;
    /**
     * Starts false, so stack maps are rebuilt as usual until a caller turns rebuilding off.
     */
    private boolean rebuildDisabled;

    /**
     * The superclass is built over the wrapped method's constant pool, but the overridden methods
     * below never read that superclass state.
     */
    public WrappedMethodInfo(CtMethod method, MethodInfo methodInfo) {
        super(methodInfo.getConstPool(), method.getName(), method.getLongName());
        this.methodInfo = methodInfo;
    }

    public MethodInfo getMethodInfo() {
        return methodInfo;
    }

    public boolean isRebuildDisabled() {
        return rebuildDisabled;
    }

    public void setRebuildDisabled(boolean rebuildDisabled) {
        this.rebuildDisabled = rebuildDisabled;
    }

    @Override
    public String toString() {
        return methodInfo.toString();
    }

    public String getName() {
        return methodInfo.getName();
    }

    public void setName(String newName) {
        methodInfo.setName(newName);
    }

    public boolean isMethod() {
        return methodInfo.isMethod();
    }

    public ConstPool getConstPool() {
        return methodInfo.getConstPool();
    }

    public boolean isConstructor() {
        return methodInfo.isConstructor();
    }

    public boolean isStaticInitializer() {
        return methodInfo.isStaticInitializer();
    }

    public int getAccessFlags() {
        return methodInfo.getAccessFlags();
    }

    public void setAccessFlags(int acc) {
        methodInfo.setAccessFlags(acc);
    }

    public String getDescriptor() {
        return methodInfo.getDescriptor();
    }

    public void setDescriptor(String desc) {
        methodInfo.setDescriptor(desc);
    }

    public List<AttributeInfo> getAttributes() {
        return methodInfo.getAttributes();
    }

    public AttributeInfo getAttribute(String name) {
        return methodInfo.getAttribute(name);
    }

    public AttributeInfo removeAttribute(String name) {
        return methodInfo.removeAttribute(name);
    }

    public void addAttribute(AttributeInfo info) {
        methodInfo.addAttribute(info);
    }

    public ExceptionsAttribute getExceptionsAttribute() {
        return methodInfo.getExceptionsAttribute();
    }

    public CodeAttribute getCodeAttribute() {
        return methodInfo.getCodeAttribute();
    }

    public void removeExceptionsAttribute() {
        methodInfo.removeExceptionsAttribute();
    }

    public void setExceptionsAttribute(ExceptionsAttribute cattr) {
        methodInfo.setExceptionsAttribute(cattr);
    }

    public void removeCodeAttribute() {
        methodInfo.removeCodeAttribute();
    }

    public void setCodeAttribute(CodeAttribute cattr) {
        methodInfo.setCodeAttribute(cattr);
    }

    /**
     * While rebuilding is disabled, this returns without touching the wrapped method's stack map,
     * leaving whatever StackMapTable it already has. The same holds for the other two rebuild
     * methods.
     */
    public void rebuildStackMapIf6(ClassPool pool, ClassFile cf) throws BadBytecode {
        if (!rebuildDisabled) {
            methodInfo.rebuildStackMapIf6(pool, cf);
        }
    }

    public void rebuildStackMap(ClassPool pool) throws BadBytecode {
        if (!rebuildDisabled) {
            methodInfo.rebuildStackMap(pool);
        }
    }

    public void rebuildStackMapForME(ClassPool pool) throws BadBytecode {
        if (!rebuildDisabled) {
            methodInfo.rebuildStackMapForME(pool);
        }
    }

    public int getLineNumber(int pos) { // pos is bytecode index
        return methodInfo.getLineNumber(pos);
    }

    public void setSuperclass(String superclass) throws BadBytecode {
        methodInfo.setSuperclass(superclass);
    }

    /**
     * Hash and equality delegate to the wrapped MethodInfo, so a wrapper hashes the same as the
     * object it wraps.
     */
    @Override
    public int hashCode() {
        return methodInfo.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // The argument is passed straight to the wrapped object's equals, so the result is
        // whatever that object decides for it.
        return methodInfo.equals(obj);
    }

}

/*
 * A Javassist class path that finds class files through Object's class, that is, on the boot class
 * path. Lookups that find nothing are remembered per class name, so a repeat miss returns null
 * without searching again. Names under io.ixmevo.agent are always reported as not found.
 */
package io.ixmevo.agent.trace.instrument.internal.util;

import io.ixmevo.agent.thirdparty.javassist.ClassClassPath;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CachedBootClassPath extends ClassClassPath {

    /**
     * A sentinel marks a cached miss, because ConcurrentHashMap cannot hold null values.
     */
    private static final Object NULL_URL = new Object();

    private final Map cachedUrls;

    public CachedBootClassPath() {
        super(Object.class);
        this.cachedUrls = new ConcurrentHashMap();
    }

    @Override
    public URL find(String classname) {
        Object url = this.cachedUrls.get(classname);

        if (url == NULL_URL) {
            return null;
        }

        if (url instanceof URL) {
            return (URL) url;
        }

        // These names are answered as missing without searching, and the miss is cached like any
        // other.
        if (classname.startsWith("io.ixmevo.agent") ||
                classname.startsWith("io.ixmevo.agent.core")) {
            // agent classes are never resolved through this class path
            url = null;
        } else {
            url = super.find(classname);
        }

        // Only misses are stored; a found URL is returned without being cached.
        if (url == null) {
            this.cachedUrls.put(classname, NULL_URL);
        }

        return (URL) url;
    }


}

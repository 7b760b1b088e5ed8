/*
 * A Javassist class path over a given class loader that remembers, per class name, when a lookup
 * found nothing. Repeat lookups for missing classes then return null at once instead of asking the
 * loader again.
 */
package io.ixmevo.agent.trace.instrument.internal.util;

import io.ixmevo.agent.thirdparty.javassist.LoaderClassPath;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CachedLoaderClassPath extends LoaderClassPath {

    /**
     * A sentinel marks a cached miss, because ConcurrentHashMap cannot hold null values.
     */
    private static final Object NULL_URL = new Object();

    private final Map cachedUrls;

    public CachedLoaderClassPath(ClassLoader cl) {
        super(cl);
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

        // Found URLs are returned but not stored; only a null result is cached.
        url = super.find(classname);

        if (url == null) {
            this.cachedUrls.put(classname, NULL_URL);
        }

        return (URL) url;
    }

}

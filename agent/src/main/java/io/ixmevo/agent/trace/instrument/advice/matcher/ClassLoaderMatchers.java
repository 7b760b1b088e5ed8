/*
 * Builds Byte Buddy matchers over class loaders: one flags a fixed set of JDK-internal loader
 * classes, one checks that a loader finds every named class file as a resource, and one checks
 * whether a given loader lies on a target's parent chain. Each matcher returns false for the
 * bootstrap loader, which is represented as null. Static factory methods hand them out, and the
 * skip matcher is one shared instance.
 */
package io.ixmevo.agent.trace.instrument.advice.matcher;

import io.ixmevo.agent.thirdparty.net.bytebuddy.matcher.ElementMatcher;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class ClassLoaderMatchers {

    /**
     * The value representing the Bootstrap class loader.
     */
    public static final ClassLoader BOOTSTRAP_CLASSLOADER = null;

    private ClassLoaderMatchers() {
    }

    /**
     * Returns the shared stateless instance; it compares the loader's exact runtime class name, so
     * subclasses of the listed loaders are not matched.
     */
    public static ElementMatcher.Junction.AbstractBase<ClassLoader> skipClassLoader() {
        return SkipClassLoaderMatcher.INSTANCE;
    }

    /**
     * A matcher for a {@link java.lang.ClassLoader} that checks if a {@link java.lang.ClassLoader} has the given
     * classes named as resources.
     * Names are given as fully qualified class names; they are converted to resource file names,
     * i.e. "." replaced with "/" and ".class" appended.
     *
     * @param resourceNames the names of the classes to check
     * @return element matcher with the given constraints
     */
    public static ElementMatcher.Junction.AbstractBase<ClassLoader> hasClassesNamed(String... resourceNames) {
        return new ClassLoaderHasClassesNamedMatcher(resourceNames);
    }

    public static ElementMatcher.Junction.AbstractBase<ClassLoader> canSeeClassLoader(ClassLoader childClassLoader) {
        return new CanSeeClassLoaderMatcher(childClassLoader);
    }

    private static final class ClassLoaderHasClassesNamedMatcher extends ElementMatcher.Junction.AbstractBase<ClassLoader> {

        private final String[] resources;

        /**
         * Holds loaders weakly so a cached result does not keep a loader reachable; the map is
         * synchronized so concurrent matches calls can share it.
         */
        private final Map<ClassLoader, Boolean> cache = Collections.synchronizedMap(new WeakHashMap<ClassLoader, Boolean>(25));

        private ClassLoaderHasClassesNamedMatcher(String... resources) {
            this.resources = resources;
            // Rewrites the passed array in place, so "com.foo.Bar" becomes "com/foo/Bar.class" and
            // callers see their array changed.
            for (int index = 0; index < this.resources.length; index++) {
                this.resources[index] = this.resources[index].replace(".", "/") + ".class";
            }
        }

        private boolean hasResources(ClassLoader classLoader) {
            // Stops at the first resource the loader cannot find; an empty name list yields true.
            for (String resource : resources) {
                if (classLoader.getResource(resource) == null) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean matches(ClassLoader target) {
            if (target == BOOTSTRAP_CLASSLOADER) {
                return false;
            }
            Boolean value;
            // A null from the map means only "not computed yet", so a cached false is returned as
            // well without calling getResource again.
            if ((value = cache.get(target)) != null) {
                return value;
            }
            boolean hasResources = hasResources(target);
            cache.put(target, hasResources);
            return hasResources;
        }

    }

    private static final class SkipClassLoaderMatcher extends ElementMatcher.Junction.AbstractBase<ClassLoader> {

        public static final SkipClassLoaderMatcher INSTANCE = new SkipClassLoaderMatcher();

        @Override
        public boolean matches(ClassLoader target) {
            if (target == BOOTSTRAP_CLASSLOADER) {
                return false;
            }
            // A match here uses only the class name, so these loaders are recognised without
            // loading their classes.
            String targetClassName = target.getClass().getName();
            switch (targetClassName) {
                case "sun.misc.Launcher$ExtClassLoader":
                case "sun.reflect.DelegatingClassLoader":
                case "jdk.internal.reflect.DelegatingClassLoader":
                    return true;
                default:
                    return false;
            }
        }

    }

    private static final class CanSeeClassLoaderMatcher extends ElementMatcher.Junction.AbstractBase<ClassLoader> {

        public final ClassLoader classLoaderToSee;

        private CanSeeClassLoaderMatcher(ClassLoader classLoaderToSee) {
            this.classLoaderToSee = classLoaderToSee;
        }

        @Override
        public boolean matches(ClassLoader target) {
            if (target == BOOTSTRAP_CLASSLOADER) {
                return false;
            }
            // The walk starts at the target itself, so a loader can see itself; it ends when
            // getParent yields null, so a null classLoaderToSee never matches.
            ClassLoader classLoader = target;
            while (classLoader != null) {
                if (classLoader == classLoaderToSee) {
                    return true;
                }
                classLoader = classLoader.getParent();
            }
            return false;
        }

    }

}

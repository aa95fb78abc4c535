package app.loader;

import dalvik.system.DelegateLastClassLoader;

/**
 * Holds only static helpers; abstract so it is never instantiated directly.
 */
public abstract class ClassLoaders {

    /** Creates a loader that looks in the given path before asking its parent. */
    public static DelegateLastClassLoader createLoader(String dex, ClassLoader parent) {
        return new DelegateLastClassLoader(dex, parent);
    }

    public static void init() {
    }
}

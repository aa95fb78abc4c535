package app.loader;

import static org.junit.Assert.*;

import dalvik.system.DelegateLastClassLoader;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClassLoadersTest {
    // Lookups need the device's boot loader and dex files; only the set-up runs on the JVM.
    @Test
    public void createsLoaderOverPathAndParent() throws Exception {
        // An empty file is enough: the loader records the path but reads it only on a lookup.
        File jar = File.createTempFile("plugin", ".jar");
        ClassLoader parent = getClass().getClassLoader();
        DelegateLastClassLoader loader = ClassLoaders.createLoader(jar.getPath(), parent);
        assertSame(parent, loader.getParent());
        // The loader lists each path entry as zip file "path".
        assertTrue(loader.toString().contains("zip file \"" + jar.getPath() + "\""));
        jar.delete();
    }
}

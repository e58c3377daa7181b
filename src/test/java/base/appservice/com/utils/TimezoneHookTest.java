/*
 * Checks TimezoneHook in two ways. init should mark it initialized and make America/New_York the
 * default zone, and setTimezone followed by refresh should switch the default. A copy of the class
 * defined in a fresh class loader finds its native library not loaded, and init on that copy must
 * leave initialized false. @After puts back the default zone, so later tests are not affected.
 */
package base.appservice.com.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimezoneHookTest {
    /**
     * Captured when JUnit creates the instance, before each test changes the default.
     */
    private final TimeZone original = TimeZone.getDefault();

    @After
    public void restore() {
        TimeZone.setDefault(original);
    }

    @Test
    public void initAndRefreshSetDefaultZone() {
        TimezoneHook.init();
        assertTrue(TimezoneHook.initialized);
        assertEquals("America/New_York", TimeZone.getDefault().getID());
        TimezoneHook.setTimezone("Europe/Paris");
        TimezoneHook.refresh();
        assertEquals("Europe/Paris", TimeZone.getDefault().getID());
    }

    @Test
    public void initWithoutTheLibraryFailsQuietly() throws Exception {
        assertTrue(TimezoneHook.libraryLoaded);
        // A second copy of the class can't load the library that this one holds.
        ClassLoader fresh = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Every other class comes from the parent, so the copy links against the same
                // JUnit and Android classes; only TimezoneHook is defined again, from the parent's
                // class-file bytes.
                if (!name.equals(TimezoneHook.class.getName())) return super.loadClass(name, resolve);
                try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    byte[] code = in.readAllBytes();
                    return defineClass(name, code, 0, code.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        };
        Class<?> hook = fresh.loadClass(TimezoneHook.class.getName());
        // Reflection is needed because the copy is a different Class with its own static fields;
        // this one's libraryLoaded is still true.
        assertFalse(hook.getField("libraryLoaded").getBoolean(null));
        hook.getMethod("init").invoke(null);
        assertFalse(hook.getField("initialized").getBoolean(null));
    }
}

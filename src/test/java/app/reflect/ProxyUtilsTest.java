/*
 * Tests ProxyUtils: a wrapped handler forwards proxy calls to its target and unwraps back to it,
 * null inputs give null, and containsOrDev matches entries marked :dev on a userdebug build but
 * not on a user build.
 */
package app.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Build;

import java.lang.reflect.InvocationHandler;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** C1 */
@RunWith(RobolectricTestRunner.class)
public class ProxyUtilsTest {

    @Test
    public void proxiesForwardToTheWrappedTarget() throws Exception {
        Callable<String> target = () -> "hi";
        InvocationHandler handler = ProxyUtils.wrapHandler(target);
        Callable<String> proxy = (Callable<String>) ProxyUtils.newProxy(Callable.class, handler);
        assertEquals("hi", proxy.call());
        // unwrapHandler gives back the very target object that was wrapped.
        assertSame(target, ProxyUtils.unwrapHandler(handler));
        assertNull(ProxyUtils.newProxy(Callable.class, null));
        assertNull(ProxyUtils.wrapHandler(null));
        // findDeclaredMethod resolves the interface method through the given class loader to a
        // method of the same name.
        assertEquals("call", ProxyUtils.findDeclaredMethod(Callable.class.getMethod("call"),
                getClass().getClassLoader()).getName());

        Callable<String> failing = () -> {
            throw new IllegalStateException("boom");
        };
        // The target's exception reaches the caller as the original IllegalStateException with its
        // message, not wrapped in another exception.
        try {
            ((Callable<?>) ProxyUtils.newProxy(Callable.class, ProxyUtils.wrapHandler(failing))).call();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("boom", e.getMessage());
        }
    }

    @Test
    public void devEntriesMatchOnlyOnDebugBuilds() {
        List<String> list = Arrays.asList("a", "b:dev");
        // A plain entry matches under the default build type.
        assertTrue(ProxyUtils.containsOrDev(list, "a"));
        // Build.TYPE is changed through reflection and stays changed for the rest of this test.
        ReflectionHelpers.setStaticField(Build.class, "TYPE", "user");
        assertFalse(ProxyUtils.containsOrDev(list, "b"));
        ReflectionHelpers.setStaticField(Build.class, "TYPE", "userdebug");
        assertTrue(ProxyUtils.containsOrDev(list, "b"));
    }
}

/*
 * Builds dynamic proxies that forward interface calls to a target object by matching method name
 * and parameter types. wrapHandler wraps a target in ProxyHandler, newProxy creates a proxy for an
 * interface around such a handler, and unwrapHandler recovers the target. ProxyHandler looks up
 * each called method on the declaring class of the same name loaded through the target's class
 * loader, so the proxy's interface may come from a different loader than the target's copy.
 */
package app.reflect;

import android.os.Build;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;

public abstract class ProxyUtils {
    private static class ProxyHandler implements InvocationHandler {
        private final Object target;

        public ProxyHandler(Object target) {
            super();
            this.target = target;
        }

        public Object getTarget() {
            return this.target;
        }

        /**
         * Exceptions thrown by the target are rethrown unwrapped, and any other reflection failure
         * becomes a RuntimeException.
         */
        public Object invoke(Object proxy, Method method, Object[] args)
                throws Throwable {
            ClassLoader classLoader = this.target.getClass().getClassLoader();
            try {
                return ProxyUtils.findDeclaredMethod(method, classLoader).invoke(this.target, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Reflection failed for method " + method, e);
            }
        }
    }

    public static Method findDeclaredMethod(Method method, ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
        // 定位了class
        Class clz = Class.forName(method.getDeclaringClass().getName(), true, classLoader);
        // 返回在class对象上声明的特定方法信息
        return clz.getDeclaredMethod(method.getName(), method.getParameterTypes());
    }

    private static boolean isDebugBuild() {
        String value = Build.TYPE;
        return "eng".equals( value ) || "userdebug".equals( value );
    }

    /**
     * Matches str exactly, or, on eng and userdebug builds, also str + ":dev". For example,
     * "feature" matches a collection holding only "feature:dev" on such builds but not on user
     * builds.
     */
    public static boolean containsOrDev(Collection collection, String str) {
        if(collection.contains(str)) {
            return true;
        }

        if(isDebugBuild() && collection.contains(str + ":dev")) {
            return true;
        }

        return false;
    }

    public static Object newProxy(Class clz, InvocationHandler handler) {
        if(handler == null) {
            return null;
        }

        // Defines the proxy class with this class's loader; as with any Proxy, clz must be an
        // interface.
        return clz.cast(Proxy.newProxyInstance(ProxyUtils.class.getClassLoader(), new Class[]{clz}, handler));
    }

    public static InvocationHandler wrapHandler(Object handler) {
        return handler != null ? new ProxyUtils.ProxyHandler(handler) : null;
    }

    /**
     * Casts to ProxyHandler, so only handlers made by wrapHandler can be unwrapped; any other
     * handler throws ClassCastException.
     */
    public static Object unwrapHandler(InvocationHandler object) {
        return object != null ? ((ProxyUtils.ProxyHandler)object).getTarget() : null;
    }
}

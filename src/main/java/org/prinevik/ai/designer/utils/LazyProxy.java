package org.prinevik.ai.designer.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.function.Supplier;

/**
 * Stands in for a bean that cannot be looked up yet (for example in a static initializer). The
 * supplier runs on the first method call and its result is kept for every later call.
 */
public class LazyProxy {

    @SuppressWarnings("unchecked")
    public static <T> T create(Class<T> iface, Supplier<T> supplier) {
        Object[] target = new Object[1];
        return (T) Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface}, (proxy, method, args) -> {
            Object real;
            synchronized (target) {
                if (target[0] == null) {
                    target[0] = supplier.get();
                }
                real = target[0];
            }
            try {
                return method.invoke(real, args);
            } catch (InvocationTargetException e) {
                // The bean's own exception reaches the caller unwrapped.
                throw e.getCause();
            }
        });
    }
}

/*
 * Calls a method by name on a bean through reflection, keeping each looked-up Method in a
 * concurrent map so repeat calls skip the search. findMethod walks from the bean's class up
 * through its superclasses, returns the first declared match made accessible, and fails with
 * PRException when none declares it.
 */
package shz.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import shz.core.msg.ServerFailureMsg;

/**
 * 缓存的反射访问
 */
public final class AccessibleCacheHelp {
    private AccessibleCacheHelp() {throw new IllegalStateException();}

    /**
     * The name that stands for cls, one per class.
     */
    public static String identify(Class<?> cls) {
        return cls.getName();
    }

    /**
     * Keys join the class name, the method name and Arrays.toString of the parameter types, e.g.
     * Foo#add[int, class java.lang.String].
     */
    private static final Map<String, Method> METHOD_CACHE = new ConcurrentHashMap<>(128);

    /**
     * Calls the method with these parameter types on the bean. A missing method, or one that
     * throws, gives a PRException.
     */
    public static Object invoke(Object bean, String method, Class<?>[] ptypes, Object[] args) {
        Class<?> cls = bean.getClass();
        Method m = METHOD_CACHE.computeIfAbsent(identify(cls) + "#" + method + Arrays.toString(ptypes), k -> findMethod(cls, method, ptypes));
        try {
            return m.invoke(bean, args);
        } catch (InvocationTargetException e) {
            // The cause is unwrapped so the PRException carries the method's own exception.
            throw PRException.of(e.getCause());
        } catch (IllegalAccessException e) {
            throw PRException.of(e);
        }
    }

    private static Method findMethod(Class<?> cls, String method, Class<?>[] ptypes) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(method, ptypes);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException ignored) {}
        }
        throw PRException.of(ServerFailureMsg.fail("类:%s,方法:%s不存在", cls.getTypeName(), method));
    }
}

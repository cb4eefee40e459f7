/*
 * Builds a cglib subclass proxy of a bean's class whose calls are routed to intercept. Methods
 * declared by Object are answered locally: hashCode and equals use the proxy's identity, and the
 * rest run on the wrapped bean. Every other call is packed into a Param and handed to the
 * executor, whose result is checked against the method's return type before being returned.
 */
package shz.spring;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Function;

import org.springframework.cglib.core.DebuggingClassWriter;
import org.springframework.cglib.proxy.Enhancer;
import org.springframework.cglib.proxy.MethodInterceptor;
import org.springframework.cglib.proxy.MethodProxy;

import shz.core.AccessibleHelp;
import shz.core.NullHelp;
import shz.core.PRException;
import shz.core.msg.ServerFailureMsg;

/**
 * cglib代理
 */
public final class CglibProxy<T> implements MethodInterceptor {
    private final T bean;
    private final Function<Param, ?> executor;

    /**
     * Everything the executor needs for one call: the proxy, the wrapped bean, the called method,
     * its arguments and the cglib MethodProxy.
     */
    public static final class Param {
        public final Object proxy;
        public final Object bean;
        public final Method method;
        public final Object[] args;
        public final MethodProxy methodProxy;

        Param(Object proxy, Object bean, Method method, Object[] args, MethodProxy methodProxy) {
            this.proxy = proxy;
            this.bean = bean;
            this.method = method;
            this.args = args;
            this.methodProxy = methodProxy;
        }
    }

    private CglibProxy(T bean, Function<Param, ?> executor) {
        this.bean = bean;
        this.executor = executor;
    }

    @Override
    public Object intercept(Object proxy, Method method, Object[] args, MethodProxy methodProxy) {
        Class<?> dCls = method.getDeclaringClass();
        // Only methods whose declaring class is Object itself; an override declared on the bean's
        // class goes to the executor instead.
        if(dCls == Object.class) {
            switch (method.getName()) {
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    // equals is true only for the very same proxy instance.
                    return proxy == args[0];
                default:
                    try {
                        return method.invoke(bean, args);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        throw PRException.of(e);
                    }
            }
        }
        //执行
        final Object invoke = executor.apply(new Param(proxy, bean, method, args, methodProxy));
        Class<?> rt = method.getReturnType();
        // For void methods the executor still runs, but its result is discarded.
        if(rt != void.class && rt != Void.class) {
            if(invoke == null) {
                // A null result cannot be unboxed into a primitive return type, so it is rejected.
                if(rt.isPrimitive()) {
                    throw notMatch(dCls.getTypeName(), method.getName());
                }
                return null;
            } else if(!AccessibleHelp.canCast(invoke.getClass(), rt)) {
                throw notMatch(dCls.getTypeName(), method.getName());
            }
            return invoke;
        }
        return null;
    }

    private PRException notMatch(String typeName, String methodName) {
        return PRException.of(ServerFailureMsg.fail("类:%s,方法:%s返回值与代理类不匹配", typeName, methodName));
    }

    /**
     * 创建代理
     * @param bean      真实实例
     * @param executor  方法执行器
     * @param path      class文件生成路径,用于调试生成了什么东西
     *                  如果设置则保存生成的Enhancer子类字节码文件,否则不保存
     *                  设置该属性等同设置JVM参数
     *                  System.setProperty(DebuggingClassWriter.DEBUG_LOCATION_PROPERTY, path);
     */
    @SuppressWarnings("unchecked")
    public static <T> T getProxy(T bean, Function<Param, ?> executor, String path) {
        // The system property is global, so once set it stays in effect for all later cglib class
        // generation in the JVM.
        if(NullHelp.nonBlank(path)) {
            System.setProperty(DebuggingClassWriter.DEBUG_LOCATION_PROPERTY, path);
        }
        Enhancer enhancer = new Enhancer();
        enhancer.setSuperclass(bean.getClass());
        // With caching off, every call generates a new proxy class.
        enhancer.setUseCache(false);
        enhancer.setCallback(new CglibProxy<>(bean, executor));
        // create() calls the superclass's no-argument constructor, so the bean's class needs one
        // and must not be final.
        return (T) enhancer.create();
    }

    /**
     * 创建代理
     * @param bean      真实实例
     * @param executor  方法执行器
     */
    public static <T> T getProxy(T bean, Function<Param, ?> executor) {
        return getProxy(bean, executor, null);
    }
}

package shz.spring;

import com.alibaba.fastjson.parser.Feature;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.springframework.aop.framework.Advised;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.ConstructorArgumentValues;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;

import shz.core.AccessibleCacheHelp;
import shz.core.AccessibleHelp;
import shz.core.BeanHelp;
import shz.core.NullHelp;
import shz.core.cl.ClassLoaderHelp;
import shz.core.constant.ArrayConstant;
import shz.core.constant.NullConstant;
import shz.core.msg.ClientFailureMsg;

/**
 * bean容器
 */
@Order(Integer.MIN_VALUE)
public final class BeanContainer implements ApplicationListener<ContextRefreshedEvent> {
    /**
     * Set only once, by setContext, and null until the first refresh event, so callers must go
     * through the deferred set path before then.
     */
    private static ApplicationContext context;
    private static Environment environment;
    private static DefaultListableBeanFactory beanFactory;
    /**
     * Lock shared by setContext and set, so a callback is either queued before the context is
     * stored or run directly, never lost between the two.
     */
    private static final Object setMonitor = new Object();
    /**
     * Deferred callbacks, run in insertion order by setContext and then replaced by null; set only
     * adds to it while context is still null.
     */
    private static List<Consumer<Void>> TODO_LIST = new CopyOnWriteArrayList<>();

    /**
     * Integer.MIN_VALUE gives this listener the highest precedence, so the container is filled
     * before other refresh listeners run.
     */
    @Override
    public void onApplicationEvent(ContextRefreshedEvent contextRefreshedEvent) {
        setContext(contextRefreshedEvent.getApplicationContext());
    }

    /**
     * Only the first non-null context is kept; later refresh events change nothing.
     */
    private void setContext(ApplicationContext context) {
        // Fast check without the lock; it is repeated inside the lock so two concurrent events
        // cannot both store a context.
        if(context == null || BeanContainer.context != null) {
            return;
        }
        synchronized (setMonitor) {
            if(BeanContainer.context != null) {
                return;
            }
            BeanContainer.context = context;
            environment = context.getEnvironment();
            // The cast requires the context's autowire-capable factory to be a
            // DefaultListableBeanFactory, otherwise it throws ClassCastException.
            beanFactory = (DefaultListableBeanFactory) context.getAutowireCapableBeanFactory();
        }
        // Runs after the lock is released, so a callback may call set itself, which now runs
        // immediately because context is non-null; that is also why the list is never touched
        // again after being nulled.
        TODO_LIST.forEach(consumer -> consumer.accept(null));
        TODO_LIST = null;
        // log.path from the Environment is copied into the JVM system properties only when no
        // non-blank system value exists yet.
        String logPath = environment.getProperty("log.path");
        if(NullHelp.nonBlank(logPath)) {
            Properties properties = System.getProperties();
            if(NullHelp.isBlank(properties.getProperty("log.path"))) {
                properties.setProperty("log.path", logPath);
            }
        }
    }

    /**
     * Before the context is stored the callback is queued and runs inside setContext; afterwards
     * it runs immediately on the caller's thread, always with null as its Void argument.
     */
    public static void set(Consumer<Void> setter) {
        if(context == null) {
            synchronized (setMonitor) {
                // Checked again under the lock so a callback cannot be queued after setContext has
                // already stored the context and begun replaying the list.
                if(context == null) {
                    TODO_LIST.add(aVoid -> setter.accept(null));
                    return;
                }
            }
        }
        setter.accept(null);
    }

    public static ApplicationContext getContext() {
        return context;
    }

    public static Environment getEnvironment() {
        return environment;
    }

    public static DefaultListableBeanFactory getBeanFactory() {
        return beanFactory;
    }

    /**
     * Any Throwable, including an unknown name or a context that is still null, gives null instead
     * of an exception.
     */
    @SuppressWarnings("all")
    public static <T> T get(String name) {
        T bean = null;
        try {
            bean = (T) context.getBean(name);
        } catch (Throwable ignored) {}
        return bean;
    }

    /**
     * The bean is looked up only when the deferred callback runs, so calls made before refresh
     * receive the bean from the finished context.
     */
    public static <T> void set(String name, Consumer<T> setter) {
        set(aVoid -> setter.accept(get(name)));
    }

    /**
     * Falls back to the supplier when the name resolves to nothing and registers a non-null result
     * as a singleton under that name, so later lookups find it; a failed registration is ignored
     * and the supplied object is still returned. A null supplier gives null.
     */
    public static <T> T get(String name, Supplier<T> supplier) {
        T bean = get(name);
        if(bean != null) {
            return bean;
        }
        if(supplier == null) {
            return null;
        }
        bean = supplier.get();
        if (bean != null) {
            try {
                beanFactory.registerSingleton(name, bean);
            } catch (Throwable ignored) {}
        }
        return bean;
    }

    public static <T> void set(String name, Supplier<T> supplier, Consumer<T> setter) {
        set(aVoid -> setter.accept(get(name, supplier)));
    }

    /**
     * As with the name lookup, any failure, including several candidate beans of the type, yields
     * null.
     */
    @SuppressWarnings("all")
    public static <T> T get(Class<? extends T> cls) {
        T bean = null;
        try {
            bean = context.getBean(cls);
        } catch (Throwable ignored) {}
        return bean;
    }

    public static <T> void set(Class<? extends T> cls, Consumer<T> setter) {
        set(aVoid -> setter.accept(get(cls)));
    }

    /**
     * Same fallback as the name variant, but the new singleton is registered under the name
     * AccessibleCacheHelp.identify returns for cls.
     */
    public static <T> T get(Class<? extends T> cls, Supplier<T> supplier) {
        T bean = get(cls);
        if(bean != null) {
            return bean;
        }
        if(supplier == null) {
            return null;
        }
        bean = supplier.get();
        if (bean != null) {
            try {
                beanFactory.registerSingleton(AccessibleCacheHelp.identify(cls), bean);
            } catch (Throwable ignored) {}
        }
        return bean;
    }

    public static <T> void set(Class<? extends T> cls, Supplier<T> supplier, Consumer<T> setter) {
        set(aVoid -> setter.accept(get(cls, supplier)));
    }

    /**
     * Lookup order: bean by name, then by the class loaded from className, then the object
     * BeanHelp.of gives for that class, registered as a singleton under the class-derived name
     * rather than under name. A class that does not load gives null.
     */
    @SuppressWarnings("all")
    public static <T> T get(String name, String className) {
        T bean = get(name);
        if(bean != null) {
            return bean;
        }
        Class<T> cls = (Class<T>) ClassLoaderHelp.load(className, true);
        if(cls == null) {
            return null;
        }
        return get(cls, () -> BeanHelp.of(cls));
    }

    public static <T> void set(String name, String className, Consumer<T> setter) {
        set(aVoid -> setter.accept(get(name, className)));
    }

    /**
     * For a Spring AOP proxy this is the proxied target class, otherwise the runtime class of the
     * bean.
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> getBeanClass(Object bean) {
        return AopUtils.isAopProxy(bean) ? (Class<T>) AopUtils.getTargetClass(bean) : (Class<T>) bean.getClass();
    }

    /**
     * An Advised proxy is unwrapped through its target source, and null is returned if getTarget
     * throws; any other object is returned as is.
     */
    @SuppressWarnings("all")
    public static <T> T getTargetBean(Object bean) {
        if(bean instanceof Advised) {
            try {
                return (T) ((Advised) bean).getTargetSource().getTarget();
            } catch (Exception ignore) {}
            return null;
        } else {
            return (T) bean;
        }
    }

    /**
     * One discoverer instance serves both parameter-name lookups.
     */
    private static final DefaultParameterNameDiscoverer PND = new DefaultParameterNameDiscoverer();

    public static String[] getParameterNames(Method method) {
        return PND.getParameterNames(method);
    }

    public static String[] getParameterNames(Constructor<?> constructor) {
        return PND.getParameterNames(constructor);
    }

    /**
     * Deferred through set, so it can be called before refresh; the definition is registered once
     * the factory exists.
     */
    public static void registerBeanDefinition(Class<?> cls, Class<?> fbCls, Object...args) {
        set(unused -> registerBeanDefinition0(cls, fbCls, args));
    }

    /**
     * Builds a definition for cls, stores args as indexed constructor arguments 0..n-1, then swaps
     * the bean class to fbCls, so Spring instantiates fbCls with those arguments under the name
     * cls.getSimpleName() and autowires its properties by type. Example: cls UserApi, fbCls
     * ApiFactoryBean, args {UserApi.class} gives a definition named "UserApi" of type
     * ApiFactoryBean whose constructor argument 0 is UserApi.class.
     */
    private static void registerBeanDefinition0(Class<?> cls, Class<?> fbCls, Object...args) {
        BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(cls);
        GenericBeanDefinition definition = (GenericBeanDefinition) builder.getRawBeanDefinition();
        ConstructorArgumentValues argumentValues = definition.getConstructorArgumentValues();
        for (int i = 0; i < args.length; i++) {
            argumentValues.addIndexedArgumentValue(i, args[i]);
        }
        definition.setBeanClass(fbCls);
        definition.setAutowireMode(AutowireCapableBeanFactory.AUTOWIRE_BY_TYPE);
        beanFactory.registerBeanDefinition(cls.getSimpleName(), definition);
    }

    /**
     * Registers each scanned class carrying aCls whose simple name has no definition yet; because
     * the stream filters element by element, a second class with the same simple name in another
     * package is skipped as well. func supplies each class's constructor arguments.
     */
    public static <A extends Annotation> void registerBeanDefinitionAnnotatedWith(Class<A> aCls, Class<?> fbCls, Function<Class<?>, Object[]> func) {
        set(unused -> AccessibleHelp.getClasses(c -> c.isAnnotationPresent(aCls), 0).stream()
                .filter(c -> !context.containsBeanDefinition(c.getSimpleName()))
                .forEach(c -> registerBeanDefinition0(c, fbCls, func.apply(c))));
    }

    /**
     * Same as the annotated variant, but selects every scanned class assignable to cls, which
     * includes cls itself.
     */
    public static void registerBeanDefinitionChildes(Class<?> cls, Class<?> fbCls, Function<Class<?>, Object[]> func) {
        set(unused -> AccessibleHelp.getClasses(cls::isAssignableFrom, 0).stream()
                .filter(c -> !context.containsBeanDefinition(c.getSimpleName()))
                .forEach(c -> registerBeanDefinition0(c, fbCls, func.apply(c))));
    }

    /**
     * Resolves "${key}" and "${key:default}"; anything else, including null or blank, comes back
     * unchanged. The key ends at the first colon. Traces: "${a.b:x}" with a.b unset gives "x",
     * "${a.b:}" gives "", "${a.b}" gives getProperty("a.b"), which may be null. A key that is
     * present keeps its value even when blank.
     */
    public static String getExpressionProperty(String expression) {
        if(NullHelp.isBlank(expression) || !(expression.startsWith("${") && expression.endsWith("}"))) {
            return expression;
        }
        int idx = expression.indexOf(':');
        if(idx == -1) {
            return environment.getProperty(expression.substring(2, expression.length() - 1));
        }
        String key = expression.substring(2, idx);
        String value = environment.getProperty(key);
        if(NullHelp.nonBlank(value) || environment.containsProperty(key)) {
            return value;
        }
        // A colon directly before the closing brace means an empty default.
        if(idx == expression.length() - 2) {
            return "";
        } else {
            return expression.substring(idx + 1, expression.length() - 1);
        }
    }

    public static void setExpressionProperty(String expression, Consumer<String> setter) {
        set(unused -> setter.accept(getExpressionProperty(expression)));
    }

    public static String getProperty(String key) {
        return environment.getProperty(key);
    }

    public static void setProperty(String key, Consumer<String> setter) {
        set(unused -> setter.accept(getProperty(key)));
    }

    /**
     * Deferred pass over every bean definition name, where a null predicate accepts everything.
     * Each field of a matching bean is offered to AccessibleHelp.setField, whose callback yields
     * NullConstant.OBJECT when force is false and the field already holds a value, when
     * fieldPredicate rejects it, or when no value is found; otherwise it yields the value from
     * valueFunc or, by default, the context bean of the field's type.
     */
    public static void inject(Predicate<String> beanNamePredicate, Predicate<Object> beanPredicate, Predicate<Field> fieldPredicate, Function<Field, Object> valueFunc, boolean force) {
        set(unused -> {
            for (String name : context.getBeanDefinitionNames()) {
                if(beanNamePredicate != null && !beanNamePredicate.test(name)) {
                    continue;
                }
                // Definitions whose bean cannot be fetched make get return null and are skipped.
                Object bean = get(name);
                if(bean != null && (beanPredicate == null || beanPredicate.test(bean))) {
                    AccessibleHelp.setField(bean, field -> {
                        if(!force) {
                            Object val = AccessibleHelp.getField(field, bean);
                            if(val != null) {
                                return NullConstant.OBJECT;
                            }
                        }
                        if (fieldPredicate == null || fieldPredicate.test(field)) {
                            Object val = valueFunc == null ? get(field.getType()) : valueFunc.apply(field);
                            if (val != null) {
                                return val;
                            }
                        }
                        return NullConstant.OBJECT;
                    });
                }
            }
        });
    }

    /**
     * Skips bean names starting with "org.springframework", accepts every remaining bean and fills
     * only null fields with beans found by field type.
     */
    public static void inject(Predicate<Field> fieldPredicate) {
        inject(name -> !name.startsWith("org.springframework"), null, fieldPredicate, null, false);
    }

    /**
     * Calls a named method on the context bean of className, converting each string argument to
     * the parameter type loaded from the matching type name.
     */
    public static <T> T invoke(String className, String method, String[] typeNames, String[] strArgs) {
        Class<?> cls = ClassLoaderHelp.load(className);
        ClientFailureMsg.requireNonNull(cls, "类%s不存在", className);
        Object bean = get(cls);
        ClientFailureMsg.requireNonNull(bean, "实例不存在,类:%s", className);
        Class<?>[] ptypes;
        // No type names means a no-argument call, and strArgs is then ignored.
        if(NullHelp.isEmpty(typeNames)) {
            ptypes = ArrayConstant.EMPTY_CLASS_ARRAY;
        } else {
            ptypes = new Class[typeNames.length];
            Arrays.setAll(ptypes, i -> ClassLoaderHelp.load(typeNames[i]));
        }
        Object[] args;
        if(NullHelp.isEmpty(ptypes)) {
            args = ArrayConstant.EMPTY_OBJECT_ARRAY;
        } else {
            // With parameter types, strArgs must be non-empty and of equal length; two types with
            // one string fail before any conversion.
            ClientFailureMsg.requireNonEmpty(strArgs, "缺少参数");
            ClientFailureMsg.requireNon(strArgs.length != ptypes.length, "参数类型与值个数不一致");
            args = new Object[ptypes.length];
            Arrays.setAll(args, i -> {
                // BeanHelp.parse is tried first; a result of null or NullConstant.OBJECT falls
                // back to JSON parsing into the parameter type, which itself gives null on
                // failure.
                Object obj = BeanHelp.parse(strArgs[i], ptypes[i]);
                if(obj == null || obj == NullConstant.OBJECT) {
                    obj = JsonHelp.parseObject(strArgs[i], ptypes[i]);
                }
                return obj;
            });
        }
        return (T) AccessibleCacheHelp.invoke(bean, method, ptypes, args);
    }
}

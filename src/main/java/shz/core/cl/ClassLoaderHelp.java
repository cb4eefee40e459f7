/*
 * Loads classes by name, answering primitive names such as int from a fixed table because
 * Class.forName does not resolve them. Other names go through the thread's context loader or, when
 * that is null, this class's own loader.
 */
package shz.core.cl;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 类加载
 */
public final class ClassLoaderHelp {
    private ClassLoaderHelp() {throw new IllegalStateException();}

    private static final Map<String, Class<?>> PRIMITIVES = Stream.of(boolean.class, byte.class, char.class, short.class, int.class, long.class, float.class, double.class, void.class)
            .collect(Collectors.toMap(Class::getName, Function.identity()));

    /**
     * Primitive names such as "int" give their class. Null when the class can't be loaded.
     */
    public static Class<?> load(String className, boolean initialize) {
        Class<?> primitive = PRIMITIVES.get(className);
        if(primitive != null) {
            return primitive;
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            return Class.forName(className, initialize, loader == null ? ClassLoaderHelp.class.getClassLoader() : loader);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    public static Class<?> load(String className) {
        return load(className, true);
    }
}

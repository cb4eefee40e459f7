package shz.core;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import shz.core.cl.ClassLoaderHelp;
import shz.core.constant.NullConstant;

/**
 * 反射访问
 */
public final class AccessibleHelp {
    private AccessibleHelp() {throw new IllegalStateException();}

    /**
     * Classes on the class path that pass the predicate, loaded without initialising them. One
     * that fails to load is skipped. A limit of 0 means none.
     */
    public static List<Class<?>> getClasses(Predicate<Class<?>> predicate, int limit) {
        List<Class<?>> classes = new ArrayList<>();
        for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
            for (String name : classNames(new File(path))) {
                if(limit > 0 && classes.size() >= limit) {
                    return classes;
                }
                Class<?> cls = ClassLoaderHelp.load(name, false);
                if(cls != null && predicate.test(cls)) {
                    classes.add(cls);
                }
            }
        }
        return classes;
    }

    private static List<String> classNames(File file) {
        List<String> names = new ArrayList<>();
        try {
            if(file.isDirectory()) {
                Path root = file.toPath();
                try (Stream<Path> paths = Files.walk(root)) {
                    paths.forEach(p -> addClassName(names, root.relativize(p).toString().replace(File.separatorChar, '/')));
                }
            } else if(file.isFile()) {
                try (JarFile jar = new JarFile(file)) {
                    jar.stream().forEach(e -> addClassName(names, e.getName()));
                }
            }
        } catch (IOException e) {
            throw PRException.of(e);
        }
        return names;
    }

    private static void addClassName(List<String> names, String path) {
        if(path.endsWith(".class")) {
            names.add(path.substring(0, path.length() - 6).replace('/', '.'));
        }
    }

    /**
     * Offers each instance field of the bean's class and its superclasses to func, and sets the
     * field to the result unless that is NullConstant.OBJECT.
     */
    public static void setField(Object bean, Function<Field, Object> func) {
        BeanHelp.fieldMap(bean.getClass(), name -> true).values().forEach(field -> {
            Object value = func.apply(field);
            if(value != NullConstant.OBJECT) {
                BeanHelp.setField(field, bean, value, null, Function.identity(), null);
            }
        });
    }

    public static Object getField(Field field, Object bean) {
        try {
            field.setAccessible(true);
            return field.get(bean);
        } catch (IllegalAccessException e) {
            throw PRException.of(e);
        }
    }

    /**
     * Whether a value of class from may stand where to is declared, a wrapper counting for its
     * primitive.
     */
    public static boolean canCast(Class<?> from, Class<?> to) {
        return to.isAssignableFrom(from) || MethodType.methodType(to).wrap().returnType() == from;
    }
}

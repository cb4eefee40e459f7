package shz.core;

import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import shz.core.constant.NullConstant;

/**
 * bean实用类
 */
public final class BeanHelp {
    private BeanHelp() {throw new IllegalStateException();}

    /**
     * A new instance through the no-argument constructor, whatever its access.
     */
    public static <T> T of(Class<T> cls) {
        try {
            Constructor<T> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw PRException.of(e);
        }
    }

    private static final Map<Class<?>, Function<String, ?>> PARSERS = new HashMap<>();

    static {
        PARSERS.put(String.class, Function.identity());
        PARSERS.put(Boolean.class, Boolean::valueOf);
        PARSERS.put(Character.class, s -> s.charAt(0));
        PARSERS.put(Byte.class, Byte::valueOf);
        PARSERS.put(Short.class, Short::valueOf);
        PARSERS.put(Integer.class, Integer::valueOf);
        PARSERS.put(Long.class, Long::valueOf);
        PARSERS.put(Float.class, Float::valueOf);
        PARSERS.put(Double.class, Double::valueOf);
    }

    /**
     * Converts to String, a primitive or its wrapper. Other types give NullConstant.OBJECT.
     */
    public static Object parse(String str, Class<?> type) {
        if(str == null) {
            return null;
        }
        Function<String, ?> parser = PARSERS.get(MethodType.methodType(type).wrap().returnType());
        return parser == null ? NullConstant.OBJECT : parser.apply(str);
    }

    /**
     * Instance fields of cls and its superclasses whose names pass, keyed by name. A subclass
     * field hides a superclass field of the same name.
     */
    public static Map<String, Field> fieldMap(Class<?> cls, Predicate<String> predicate) {
        Map<String, Field> map = new LinkedHashMap<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if(!Modifier.isStatic(field.getModifiers()) && predicate.test(field.getName())) {
                    map.putIfAbsent(field.getName(), field);
                }
            }
        }
        return map;
    }

    /**
     * Sets the field to func's result when the field can take it, else leaves it. The reserved
     * arguments take null.
     */
    public static void setField(Field field, Object target, Object value, Object reserved, Function<Object, ?> func, Object reserved2) {
        Object result = func.apply(value);
        if(result == null ? field.getType().isPrimitive() : !AccessibleHelp.canCast(result.getClass(), field.getType())) {
            return;
        }
        try {
            field.setAccessible(true);
            field.set(target, result);
        } catch (IllegalAccessException e) {
            throw PRException.of(e);
        }
    }

    /**
     * Copies each source field value to the target field of the same name when the name passes
     * and the value fits.
     */
    public static <T> T copy(Object source, T target, Predicate<String> nameFilter) {
        Map<String, Field> targetFields = fieldMap(target.getClass(), nameFilter);
        fieldMap(source.getClass(), targetFields::containsKey).forEach((name, field) -> setField(targetFields.get(name), target, AccessibleHelp.getField(field, source), null, Function.identity(), null));
        return target;
    }

    public static <T> T copy(Object source, T target) {
        return copy(source, target, name -> true);
    }

    public static <T> T copy(Object source, Class<T> cls, Predicate<String> nameFilter) {
        return copy(source, of(cls), nameFilter);
    }

    public static <T> T copy(Object source, Class<T> cls) {
        return copy(source, of(cls));
    }
}

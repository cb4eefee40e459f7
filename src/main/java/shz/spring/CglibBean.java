/*
 * Copies property values into a target object from either a bean or a Map. Bean sources go through
 * a cglib BeanCopier cached per source type, target type and converter use. Map sources write each
 * target field whose name is a key through BeanHelp.setField, first passing the value through the
 * optional converter together with the field type and a derived setter name.
 */
package shz.spring;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.springframework.cglib.beans.BeanCopier;
import org.springframework.cglib.core.Converter;

import shz.core.BeanHelp;
import shz.core.ToList;

/**
 *  cglib bean拷贝工具类
 */
public final class CglibBean {
    /**
     * Throws even when reached by reflection, so no instance can exist.
     */
    private CglibBean() {throw new IllegalStateException();}

    /**
     * 拷贝
     * @param source  数据源
     * @param target  目标
     */
    public static <T> T copy(Object source, T target, Converter converter) {
        // A null target gives null; a null source leaves the target untouched.
        if(target == null) {
            return null;
        }
        if(source == null) {
            return target;
        }
        if(source instanceof Map) {
            // Map keys are treated as strings, and only target fields named by a key are written.
            return copy0((Map<String, ?>) source, target, converter);
        }
        getBeanCopier(source.getClass(), target.getClass(), converter != null).copy(source, target, converter);
        return target;
    }

    private static <T> T copy0(Map<String, ?> source, T target, Converter converter) {
        if(source.isEmpty()) {
            return target;
        }
        Map<String, Field> fieldMap = BeanHelp.fieldMap(target.getClass(), source::containsKey);
        if(fieldMap.isEmpty()) {
            return target;
        }
        if(converter == null) {
            fieldMap.forEach((k, v) -> BeanHelp.setField(v, target, source.get(k), null, Function.identity(), null));
        } else {
            // The converter receives the raw map value, the field's type and the setter name
            // computed for that field.
            fieldMap.forEach((k, v) -> BeanHelp.setField(v, target, converter.convert(source.get(k), v.getType(), setterName(v)), null, Function.identity(), null));
        }
        return target;
    }

    private static final Map<Field, String> FIELD_SETTER_NAME_CACHE = new ConcurrentHashMap<>(128);
    /**
     * Cached per Field. Prefixes "set" and uppercases the first character only when it is an ASCII
     * lowercase letter: "name" gives "setName", "_id" gives "set_id", "URL" gives "setURL".
     */
    private static String setterName(Field field) {
        return FIELD_SETTER_NAME_CACHE.computeIfAbsent(field, k -> {
            char[] chars = field.getName().toCharArray();
            char[] result = new char[chars.length + 3];
            result[0] = 's'; result[1] = 'e'; result[2] = 't';
            System.arraycopy(chars, 0, result, 3, chars.length);
            int delta = result[3] - 'a';
            if(delta >= 0 && delta <= 'z' - 'a') {
                result[3] -= 32;
            }
            return new String(result);
        });
    }

    private static final Map<String, BeanCopier> BEAN_COPIER_MAP = new ConcurrentHashMap<>(128);

    /**
     * Key example "a.User:b.UserVO:true"; the converter flag is part of the key because a copier
     * created with it differs from one created without.
     */
    private static BeanCopier getBeanCopier(Class<?> source, Class<?> target, boolean useConverter) {
        return BEAN_COPIER_MAP.computeIfAbsent(source.getTypeName() + ":" + target.getTypeName() + ":" + useConverter, k -> BeanCopier.create(source, target, useConverter));
    }

    /**
     * 拷贝
     * @param source  数据源
     * @param target  目标
     */
    public static <T> T copy(Object source, T target) {
        return copy(source, target, null);
    }

    /**
     * 拷贝
     * @param source  数据源
     * @param cls     目标类型
     */
    public static <T> T copy(Object source, Class<T> cls, Converter converter) {
        // The target is whatever BeanHelp.of returns for cls.
        return copy(source, BeanHelp.of(cls), converter);
    }

    /**
     * 拷贝
     * @param source  数据源
     * @param cls     目标类型
     */
    public static <T> T copy(Object source, Class<T> cls) {
        return copy(source, BeanHelp.of(cls), null);
    }

    /**
     * 拷贝
     * @param sources  数据源列表
     * @param cls      目标类型
     */
    public static <T> List<T> copies(Collection<?> sources, Class<T> cls, Converter converter) {
        // Each element gets its own new target, collected into a list sized to sources.size().
        return ToList.explicitCollect(sources.stream().map(source -> copy(source, cls, converter)), sources.size());
    }

    /**
     * 拷贝
     * @param sources  数据源列表
     * @param cls      目标类型
     */
    public static <T> List<T> copies(Collection<?> sources, Class<T> cls) {
        return copies(sources, cls, null);
    }
}

/*
 * Bean copy helpers that delegate to BeanHelp and, by extending Spring's BeanUtils, also expose
 * its static methods through this class. The ignoreProperties overloads turn the names into a set
 * and pass BeanHelp a predicate that accepts only property names outside it.
 */
package shz.spring;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.springframework.beans.BeanUtils;

import shz.core.BeanHelp;
import shz.core.ToList;
import shz.core.ToSet;

/**
 * 反射实用类
 */
public class ReflectionBean extends BeanUtils {
    public static <T> T copy(Object source, T target) {
        return BeanHelp.copy(source, target);
    }

    public static <T> T copy(Object source, T target, String...ignoreProperties) {
        Set<String> set = ToSet.asSet(ignoreProperties);
        return BeanHelp.copy(source, target, s -> !set.contains(s));
    }

    public static <T> T copy(Object source, Class<T> cls) {
        return BeanHelp.copy(source, cls);
    }

    public static <T> T copy(Object source, Class<T> cls, String...ignoreProperties) {
        Set<String> set = ToSet.asSet(ignoreProperties);
        return BeanHelp.copy(source, cls, s -> !set.contains(s));
    }

    public static <T> List<T> copies(Collection<?> sources, Class<T> cls) {
        // One copy per source element, collected into a list sized to the collection.
        return ToList.explicitCollect(sources.stream().map(source -> BeanHelp.copy(source, cls)), sources.size());
    }

    public static <T> List<T> copies(Collection<?> sources, Class<T> cls, String...ignoreProperties) {
        Set<String> set = ToSet.asSet(ignoreProperties);
        return ToList.explicitCollect(sources.stream().map(source -> BeanHelp.copy(source, cls, s -> !set.contains(s))), sources.size());
    }
}

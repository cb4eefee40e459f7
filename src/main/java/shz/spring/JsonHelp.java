/*
 * Wraps fastjson serialization and parsing. The toJSONString overloads narrow down to one call
 * that installs a property, name and value filter built from the given functions. The parse
 * methods catch every Throwable and return null, except the TypeReference parseArray, which
 * returns an empty list and turns single failing elements into null.
 */
package shz.spring;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.NameFilter;
import com.alibaba.fastjson.serializer.PropertyFilter;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializeFilter;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.ValueFilter;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.stream.IntStream;

import shz.core.NullHelp;
import shz.core.ToList;

/**
 * json处理实用类
 */
public final class JsonHelp {
    private JsonHelp() {throw new IllegalStateException();}

    /**
     * All three filters are always installed, so each function is consulted for every serialized
     * property.
     */
    public static <T> String toJSONString(T t, SerializeConfig config, BiPredicate<String, Object> propertyFilter, BiFunction<String, Object, String> nameFilter, BiFunction<String, Object, Object> valueFilter, String dateFormat, int defaultFeatures, SerializerFeature...features) {
        return JSON.toJSONString(
                t,
                config,
                new SerializeFilter[] {
                        (PropertyFilter) (object, name, value) -> propertyFilter.test(name, value),
                        (NameFilter) (object, name, value) -> nameFilter.apply(name, value),
                        (ValueFilter) (object, name, value) -> valueFilter.apply(name, value)
                },
                dateFormat,
                defaultFeatures,
                features
        );
    }

    public static String toJSONString(Object obj, BiPredicate<String, Object> propertyFilter, BiFunction<String, Object, String> nameFilter, BiFunction<String, Object, Object> valueFilter, SerializerFeature...features) {
        // Uses the global serialize config, no date format and fastjson's default generate
        // features.
        return toJSONString(obj, SerializeConfig.globalInstance, propertyFilter, nameFilter, valueFilter, null, JSON.DEFAULT_GENERATE_FEATURE, features);
    }

    public static String toJSONString(Object obj, String[] exclude, SerializerFeature...features) {
        // A property is kept when exclude is null or empty or lacks its name; names stay unchanged
        // and null values are handed on as "". For example exclude {"password"} drops only the
        // password property.
        return toJSONString(obj, (name, value) -> NullHelp.isBlank(exclude) || Arrays.stream(exclude).parallel().noneMatch(name::equals), (name, value) -> name, (name, value) -> value == null ? "" : value, features);
    }

    public static String toJSONString(Object obj, SerializerFeature...features) {
        // No exclusions, so only the null-to-"" value mapping applies.
        return toJSONString(obj, null, features);
    }

    /**
     * Any parse error or runtime failure gives null instead of an exception.
     */
    public static <T> T parseObject(String text, TypeReference<T> type, Feature...features) {
        try {
            return JSON.parseObject(text, type, features);
        } catch (Throwable t) {
            return null;
        }
    }

    public static <T> T parseObject(String text, Feature... features) {
        return parseObject(text, new TypeReference<T>() {}, features);
    }

    /**
     * The whole text is parsed as a JSONArray first; unparsable or empty text gives an empty list.
     * Each element is then converted through a JSONObject, and one whose conversion throws becomes
     * null, so the list keeps one entry per array element.
     */
    public static <T> List<T> parseArray(String text, TypeReference<T> type) {
        JSONArray array;
        try {
            array = JSON.parseArray(text);
        } catch (Throwable t) {
            return Collections.emptyList();
        }
        if(NullHelp.isEmpty(array)) {
            return Collections.emptyList();
        }
        return ToList.explicitCollect(IntStream.range(0, array.size()).mapToObj(i -> {
            try {
                return array.getJSONObject(i).toJavaObject(type);
            } catch (Throwable t) {
                return null;
            }
        }), array.size());
    }

    public static <T> List<T> parseArray(String text) {
        return parseArray(text, new TypeReference<T>() {});
    }

    public static <T> T parseObject(String json, Class<T> cls, Feature...features) {
        try {
            return JSON.parseObject(json, cls, features);
        } catch (Throwable e) {
            return null;
        }
    }

    public static <T> T parseObject(String json, Type type, Feature...features) {
        try {
            return JSON.parseObject(json, type, features);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Unlike the TypeReference variant, failure here gives null rather than an empty list.
     */
    public static <T> List<T> parseArray(String text, Class<T> cls, ParserConfig config) {
        try {
            return JSON.parseArray(text, cls, config);
        } catch (Throwable e) {
            return null;
        }
    }

    public static <T> List<T> parseArray(String text, Class<T> cls) {
        // Uses fastjson's global parser config.
        return parseArray(text, cls, ParserConfig.global);
    }
}

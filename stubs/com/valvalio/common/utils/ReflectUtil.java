package com.valvalio.common.utils;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;

/**
 * Stand-in for the maker's reflection helper (not served by any registry).
 */
public class ReflectUtil {

    /** The class of a field's first type argument, as Item for a List&lt;Item&gt; field. */
    public static Class<?> getParameterArgsType(Field field) {
        return (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
    }

    public static void setField(Field field, Object obj, Object value) throws IllegalAccessException {
        field.setAccessible(true);
        field.set(obj, value);
    }
}

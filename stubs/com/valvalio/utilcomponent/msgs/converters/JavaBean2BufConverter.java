package com.valvalio.utilcomponent.msgs.converters;

import com.valvalio.common.msgs.annotations.leaf;
import com.valvalio.common.msgs.datas.DataBuf;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

/**
 * Stand-in for the maker's bean-to-buffer converter (not served by any registry).
 */
public class JavaBean2BufConverter {

    /**
     * {leaf of the bean's class: [its fields]}. A field's key is its @leaf value or its name; a
     * List field gives one occurrence an item, a nested bean a sub-buffer, a null field nothing.
     */
    public static DataBuf javaBean2Buf(Object bean) throws IllegalAccessException {
        leaf name = bean.getClass().getAnnotation(leaf.class);
        DataBuf buf = new DataBuf();
        buf.put(name == null ? bean.getClass().getSimpleName() : name.value(), fields(bean), 0);
        return buf;
    }

    static String key(Field field) {
        leaf name = field.getAnnotation(leaf.class);
        return name == null ? field.getName() : name.value();
    }

    static boolean isBeanField(Field field) {
        return !Modifier.isStatic(field.getModifiers()) && !field.isSynthetic();
    }

    private static DataBuf fields(Object bean) throws IllegalAccessException {
        DataBuf buf = new DataBuf();
        for (Field field : bean.getClass().getDeclaredFields()) {
            if (!isBeanField(field)) {
                continue;
            }
            field.setAccessible(true);
            Object value = field.get(bean);
            if (value instanceof List) {
                int i = 0;
                for (Object item : (List<?>) value) {
                    buf.put(key(field), toValue(item), i++);
                }
            } else if (value != null) {
                buf.put(key(field), toValue(value), 0);
            }
        }
        return buf;
    }

    private static Object toValue(Object value) throws IllegalAccessException {
        if (value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character) {
            return String.valueOf(value);
        }
        return fields(value);
    }
}

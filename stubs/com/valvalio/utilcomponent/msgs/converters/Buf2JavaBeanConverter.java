package com.valvalio.utilcomponent.msgs.converters;

import com.valvalio.common.msgs.datas.DataBuf;
import com.valvalio.common.utils.ReflectUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's buffer-to-bean converter (not served by any registry): the inverse of
 * JavaBean2BufConverter.
 */
public class Buf2JavaBeanConverter {

    /**
     * A bean of cls filled from the buffer's root entry, matched by field key; null for a null
     * buffer. A value that does not fit its field throws.
     */
    public static <T> T buf2JavaBean(DataBuf buf, Class<T> cls) throws Exception {
        return buf == null ? null : toBean(buf.getBuf(buf.getRootKey(), 0), cls);
    }

    private static <T> T toBean(DataBuf content, Class<T> cls) throws Exception {
        T bean = cls.getDeclaredConstructor().newInstance();
        if (content == null) {
            return bean;
        }
        for (Field field : cls.getDeclaredFields()) {
            String key = JavaBean2BufConverter.key(field);
            if (!JavaBean2BufConverter.isBeanField(field) || !content.containsKey(key, 0)) {
                continue;
            }
            if (field.getType() == List.class) {
                Class<?> itemType = ReflectUtil.getParameterArgsType(field);
                List<Object> items = new ArrayList<Object>();
                for (int i = 0; content.containsKey(key, i); i++) {
                    items.add(toValue(content.get(key, i), itemType));
                }
                ReflectUtil.setField(field, bean, items);
            } else {
                ReflectUtil.setField(field, bean, toValue(content.get(key, 0), field.getType()));
            }
        }
        return bean;
    }

    private static Object toValue(Object value, Class<?> type) throws Exception {
        return value instanceof DataBuf && type != String.class ? toBean((DataBuf) value, type) : value;
    }
}

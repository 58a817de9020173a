package com.valvalio.common.utils;

import com.valvalio.common.msgs.annotations.AtomService;
import com.valvalio.common.msgs.annotations.leaf;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the maker's annotation reader (not served by any registry).
 */
public class ClassReflectUtil {

    /**
     * The keys rootname, serviceName and operateName of the object's AtomService annotation, or
     * null where its class has none.
     */
    public static Map<String, String> getClassrootAnnotation(Object obj) {
        AtomService service = obj.getClass().getAnnotation(AtomService.class);
        if (service == null) {
            return null;
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("rootname", service.rootname());
        map.put("serviceName", service.serviceName());
        map.put("operateName", service.operateName());
        return map;
    }

    /** The @leaf value of the object's class, or null where it has none. */
    public static String getClassAnnotation(Object obj) {
        leaf name = obj.getClass().getAnnotation(leaf.class);
        return name == null ? null : name.value();
    }
}

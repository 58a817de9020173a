package com.valvalio.common.utils;

import com.sun.xml.xsom.XSSchemaSet;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the maker's registry of message schemas without a namespace (not served by any
 * registry): each top-level element of the .xsd files in the setting sop.schema.http.dir maps to
 * the schema set of its file.
 */
public class SchemaUtilForHttp {

    private static Map<String, XSSchemaSet> schemaMap;

    public static synchronized Map<String, XSSchemaSet> getSchemaMap() throws Exception {
        if (schemaMap == null) {
            Map<String, XSSchemaSet> map = new HashMap<String, XSSchemaSet>();
            for (File file : SchemaUtil.xsdFiles(new File(PropertiesUtil.getValue("sop.schema.http.dir")))) {
                XSSchemaSet set = SchemaUtil.parse(file);
                for (String name : set.getSchema("").getElementDecls().keySet()) {
                    map.put(name, set);
                }
            }
            schemaMap = map;
        }
        return schemaMap;
    }
}

package com.valvalio.common.utils;

import com.sun.xml.xsom.XSSchemaSet;
import com.sun.xml.xsom.parser.XSOMParser;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

/**
 * Stand-in for the maker's schema registry (not served by any registry): each folder under the
 * setting sop.schema.dir is a service, and its .xsd files make that service's schema set.
 */
public class SchemaUtil {

    private static Map<String, XSSchemaSet> schemaMap;

    public static synchronized Map<String, XSSchemaSet> getSchemaMap() throws Exception {
        if (schemaMap == null) {
            Map<String, XSSchemaSet> map = new HashMap<String, XSSchemaSet>();
            File[] services = new File(PropertiesUtil.getValue("sop.schema.dir")).listFiles(File::isDirectory);
            for (File service : services == null ? new File[0] : services) {
                map.put(service.getName(), parse(xsdFiles(service)));
            }
            schemaMap = map;
        }
        return schemaMap;
    }

    static File[] xsdFiles(File dir) {
        File[] files = dir.listFiles((d, name) -> name.endsWith(".xsd"));
        return files == null ? new File[0] : files;
    }

    static XSSchemaSet parse(File... files) throws Exception {
        XSOMParser parser = new XSOMParser(SAXParserFactory.newInstance());
        for (File file : files) {
            parser.parse(file);
        }
        return parser.getResult();
    }
}

package com.valvalio.utilcomponent.msgs.converters;

import com.valvalio.common.msgs.datas.DataBuf;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Stand-in for the maker's XML-to-buffer converter (not served by any registry). Keys are local
 * names; an element with child elements becomes a DataBuf, any other its text.
 */
public class Xml2BufConverter {

    /**
     * Puts elem's whole tree into buf under its local name, keeping blank leaves as "". The path
     * and level that callers pass ("" and 1 for a root) are not needed here.
     */
    public void xml2Buf(Element elem, String path, DataBuf buf, int level) {
        put(elem, buf, true);
    }

    static DataBuf xml2Buf(String xml, boolean keepBlank) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DataBuf buf = new DataBuf();
        put(factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement(), buf,
                keepBlank);
        return buf;
    }

    private static void put(Element elem, DataBuf buf, boolean keepBlank) {
        DataBuf children = null;
        for (Node node = elem.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                children = children == null ? new DataBuf() : children;
                put((Element) node, children, keepBlank);
            }
        }
        Object value = children;
        if (children == null) {
            String text = elem.getTextContent();
            boolean blank = text.trim().isEmpty();
            if (blank && !keepBlank) {
                return;
            }
            value = blank ? "" : text;
        }
        String name = elem.getLocalName() == null ? elem.getTagName() : elem.getLocalName();
        int index = 0;
        while (buf.containsKey(name, index)) {
            index++;
        }
        buf.put(name, value, index);
    }
}

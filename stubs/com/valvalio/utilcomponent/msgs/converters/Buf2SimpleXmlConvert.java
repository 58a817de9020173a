package com.valvalio.utilcomponent.msgs.converters;

import com.valvalio.common.msgs.datas.DataBuf;
import com.sun.xml.xsom.XSElementDecl;

import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jdom.Document;
import org.jdom.input.DOMBuilder;
import org.w3c.dom.Element;

/**
 * Stand-in for the maker's schema-driven buffer-to-XML converter (not served by any registry).
 */
public class Buf2SimpleXmlConvert {

    /**
     * A document whose root element rootName holds the content of buf's root entry, written as
     * Buf2SimpleSoapConverter writes it.
     */
    public static Document buf2Xml(String rootName, XSElementDecl decl, DataBuf buf, Map<String, String> nsMap)
            throws Exception {
        org.w3c.dom.Document dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        String ns = decl.getTargetNamespace();
        Element root = dom.createElementNS(ns.isEmpty() ? null : ns, rootName);
        dom.appendChild(root);
        Buf2SimpleSoapConverter.write(root, decl, buf.getBuf(buf.getRootKey(), 0), nsMap);
        return new DOMBuilder().build(dom);
    }
}

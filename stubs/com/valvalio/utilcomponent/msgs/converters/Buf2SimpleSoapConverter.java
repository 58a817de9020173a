package com.valvalio.utilcomponent.msgs.converters;

import com.valvalio.common.msgs.datas.DataBuf;
import com.valvalio.common.utils.ElemIterator;
import com.sun.xml.xsom.XSElementDecl;

import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.soap.SOAPElement;

import org.w3c.dom.Element;

/**
 * Stand-in for the maker's schema-driven buffer-to-SOAP converter (not served by any registry).
 */
public class Buf2SimpleSoapConverter {

    /**
     * Writes the content held by buf's root entry as elem's children, in the order of decl's
     * content model, each in its declaration's namespace with the prefix from nsMap (else the one
     * bound in scope). Values that the schema does not declare are left out.
     */
    public void buf2Soap(SOAPElement elem, XSElementDecl decl, DataBuf buf, Map<String, String> nsMap) {
        write(elem, decl, buf.getBuf(buf.getRootKey(), 0), nsMap);
    }

    static void write(Element elem, XSElementDecl decl, DataBuf content, Map<String, String> nsMap) {
        for (XSElementDecl childDecl : ElemIterator.childElementDecls(decl)) {
            String name = childDecl.getName();
            for (int i = 0; content.containsKey(name, i); i++) {
                Element child = addChild(elem, childDecl.getTargetNamespace(), name, nsMap);
                Object value = content.get(name, i);
                if (value instanceof DataBuf) {
                    write(child, childDecl, (DataBuf) value, nsMap);
                } else {
                    child.setTextContent((String) value);
                }
            }
        }
    }

    private static Element addChild(Element parent, String ns, String name, Map<String, String> nsMap) {
        if (ns.isEmpty()) {
            return (Element) parent.appendChild(parent.getOwnerDocument().createElementNS(null, name));
        }
        String prefix = nsMap == null ? null : nsMap.get(ns);
        prefix = prefix == null ? parent.lookupPrefix(ns) : prefix;
        Element child = parent.getOwnerDocument().createElementNS(ns, prefix == null ? name : prefix + ":" + name);
        parent.appendChild(child);
        if (!ns.equals(parent.lookupNamespaceURI(prefix))) {
            child.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI,
                    prefix == null ? "xmlns" : "xmlns:" + prefix, ns);
        }
        return child;
    }
}

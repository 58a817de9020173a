package com.valvalio.utilcomponent.msgs.converters;

import com.sun.xml.xsom.XSElementDecl;

import java.util.Map;

import javax.xml.soap.SOAPElement;

/**
 * Stand-in for the maker's schema-driven bean-to-SOAP converter (not served by any registry).
 */
public class JavaBean2SimpleSoapConverter {

    /** Writes the bean's fields as elem's children, as Buf2SimpleSoapConverter does for a buffer. */
    public static void bean2Soap(SOAPElement elem, XSElementDecl decl, Object bean, Map<String, String> nsMap)
            throws IllegalAccessException {
        new Buf2SimpleSoapConverter().buf2Soap(elem, decl, JavaBean2BufConverter.javaBean2Buf(bean), nsMap);
    }
}

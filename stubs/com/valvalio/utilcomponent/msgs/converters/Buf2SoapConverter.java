package com.valvalio.utilcomponent.msgs.converters;

import com.valvalio.common.msgs.datas.DataBuf;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * Stand-in for the maker's buffer-to-SOAP converter (not served by any registry): the buffer's
 * tree in the SOAP body, the root in the service's body namespace (prefix busi), UNI_BSS_HEAD in
 * the head namespace (m0) and UNI_BSS_ATTACHED in the attached one (m1); every other element takes
 * its parent's namespace.
 */
public class Buf2SoapConverter {

    private static final String BASE_NAMESPACE_URI = "http://ws.example/";

    public static SOAPMessage buf2Soap(DataBuf buf, String serviceName) throws SOAPException {
        SOAPMessage soap = MessageFactory.newInstance().createMessage();
        String rootName = buf.getRootKey();
        SOAPElement root = soap.getSOAPBody().addChildElement(rootName, "busi",
                BASE_NAMESPACE_URI + serviceName + "/unibssBody");
        write(root, buf.getBuf(rootName, 0));
        return soap;
    }

    private static void write(SOAPElement elem, DataBuf content) throws SOAPException {
        for (String key : content.keySet()) {
            for (int i = 0; content.containsKey(key, i); i++) {
                SOAPElement child;
                if ("UNI_BSS_HEAD".equals(key)) {
                    child = elem.addChildElement(key, "m0", BASE_NAMESPACE_URI + "unibssHead");
                } else if ("UNI_BSS_ATTACHED".equals(key)) {
                    child = elem.addChildElement(key, "m1", BASE_NAMESPACE_URI + "unibssAttached");
                } else {
                    child = elem.addChildElement(key, elem.getPrefix(), elem.getNamespaceURI());
                }
                Object value = content.get(key, i);
                if (value instanceof DataBuf) {
                    write(child, (DataBuf) value);
                } else {
                    child.addTextNode((String) value);
                }
            }
        }
    }
}

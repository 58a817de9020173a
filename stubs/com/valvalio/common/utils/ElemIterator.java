package com.valvalio.common.utils;

import com.sun.xml.xsom.XSComplexType;
import com.sun.xml.xsom.XSElementDecl;
import com.sun.xml.xsom.XSParticle;
import com.sun.xml.xsom.XSTerm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPElement;

/**
 * Stand-in for the maker's schema and element walker (not served by any registry).
 */
public class ElemIterator {

    /** The child element declaration of that name in decl's content model, or null. */
    public XSElementDecl getChildeElementDecl(XSElementDecl decl, String name) {
        for (XSElementDecl child : childElementDecls(decl)) {
            if (child.getName().equals(name)) {
                return child;
            }
        }
        return null;
    }

    /** The first child element with that namespace and local name, or null. */
    public SOAPElement getChildElem(SOAPElement elem, QName name) {
        for (Iterator<?> it = elem.getChildElements(name); it.hasNext();) {
            Object child = it.next();
            if (child instanceof SOAPElement) {
                return (SOAPElement) child;
            }
        }
        return null;
    }

    /**
     * The element declarations of decl's content model in schema order, through nested groups and
     * element refs; empty for a simple type.
     */
    public static List<XSElementDecl> childElementDecls(XSElementDecl decl) {
        List<XSElementDecl> decls = new ArrayList<XSElementDecl>();
        XSComplexType type = decl.getType().asComplexType();
        XSParticle particle = type == null ? null : type.getContentType().asParticle();
        if (particle != null) {
            collect(particle.getTerm(), decls);
        }
        return decls;
    }

    private static void collect(XSTerm term, List<XSElementDecl> decls) {
        if (term.isElementDecl()) {
            decls.add(term.asElementDecl());
        } else if (term.isModelGroupDecl()) {
            collect(term.asModelGroupDecl().getModelGroup(), decls);
        } else if (term.isModelGroup()) {
            for (XSParticle child : term.asModelGroup().getChildren()) {
                collect(child.getTerm(), decls);
            }
        }
    }
}

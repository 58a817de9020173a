package com.valvalio.remote;

import com.valvalio.common.utils.PropertiesUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Stand-in for the remote SOAP and HTTP services that the library calls, which can't be had here.
 * It answers each request from its own content, as a successful reply:
 * <ul>
 * <li>a POST with the query parameter xmlmsg (a UniBSS message) gets that message back with
 * ActionCode 1 and a Response holding RspCode 0000 and RspDesc, SvcCont kept, the whole reply
 * URL-encoded;</li>
 * <li>any other POST (a SOAP envelope) sent as text/xml gets its envelope back with UNI_BSS_HEAD's
 * ACTION_CODE 1 and a UNI_BSS_HEAD/RESPONSE holding RSP_CODE 0000 and RSP_DESC, the body kept;
 * another content type gets 415.</li>
 * </ul>
 * main listens on 127.0.0.1 at the port of the setting ZZZZ_COMMON_URL.
 */
public class RemoteServiceStub {

    public static void main(String[] args) throws Exception {
        int port = new URL(PropertiesUtil.getValue("ZZZZ_COMMON_URL")).getPort();
        start(port);
        System.out.println("Remote service stand-in listening on 127.0.0.1:" + port);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", RemoteServiceStub::answer);
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        try {
            String xmlmsg = queryParameter(exchange.getRequestURI().getRawQuery(), "xmlmsg");
            byte[] reply;
            if (xmlmsg != null) {
                Document doc = parse(new InputSource(new StringReader(xmlmsg)));
                Element response = reply(doc.getDocumentElement(), "ActionCode", "Response");
                addChild(response, "RspCode").setTextContent("0000");
                addChild(response, "RspDesc").setTextContent("success");
                reply = URLEncoder.encode(toXml(doc), "UTF-8").getBytes(StandardCharsets.UTF_8);
            } else if (!String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith("text/xml")) {
                exchange.sendResponseHeaders(415, -1);
                exchange.close();
                return;
            } else {
                Document doc = parse(new InputSource(exchange.getRequestBody()));
                Element head = (Element) doc.getElementsByTagNameNS("*", "UNI_BSS_HEAD").item(0);
                Element response = reply(head, "ACTION_CODE", "RESPONSE");
                addChild(response, "RSP_CODE").setTextContent("0000");
                addChild(response, "RSP_DESC").setTextContent("success");
                reply = toXml(doc).getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        }
        exchange.close();
    }

    /** Sets the head's action code to 1 and adds its response element, which is returned. */
    private static Element reply(Element head, String actionCode, String response) {
        head.getElementsByTagNameNS("*", actionCode).item(0).setTextContent("1");
        return addChild(head, response);
    }

    private static Element addChild(Element parent, String name) {
        String prefix = parent.getPrefix();
        return (Element) parent.appendChild(parent.getOwnerDocument()
                .createElementNS(parent.getNamespaceURI(), prefix == null ? name : prefix + ":" + name));
    }

    private static String queryParameter(String query, String name) throws IOException {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return null;
    }

    private static Document parse(InputSource source) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(source);
    }

    private static String toXml(Document doc) throws Exception {
        StringWriter out = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toString();
    }
}

/*
 * Builds the SOAP messages of JavaBean2Soap, JavaBeanAndSoap and JavaBean2ThreeEssMsg, and the
 * HTTP text of JavaBean2Http, from the same QryUserReq and a minimal head, turns each into a
 * string and checks fragments of it, so only the asserted parts are pinned down. It also checks
 * that a class with no registered schema is refused, and that JavaBeanAndSoap reads a parsed SOAP
 * reply into a response bean and into a head's code and description.
 */
package com.valvalio.wscomponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valvalio.common.msgs.annotations.AtomService;
import com.valvalio.common.msgs.annotations.leaf;
import com.valvalio.wscomponent.TestBeans.QryUserReq;
import com.valvalio.wscomponent.TestBeans.QryUserRsp;
import com.valvalio.wscomponent.bean.AtomCommonInfo;
import com.valvalio.wscomponent.util.AtomCommUtil;
import com.valvalio.wscomponent.util.JavaBean2Http;
import com.valvalio.wscomponent.util.JavaBean2Soap;
import com.valvalio.wscomponent.util.JavaBean2ThreeEssMsg;
import com.valvalio.wscomponent.util.JavaBeanAndSoap;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPElement;

import org.junit.Test;

/** The four message builders, read back as XML, and the reply reader of JavaBeanAndSoap. */
public class MessageBuilderTest {

    // the request bean's fields in the schema's order, though the bean declares ITEM first
    private static final String FIELDS = "<USER_ID>u1</USER_ID><ITEM><NAME>n1</NAME><VALUE>v1</VALUE></ITEM>"
            + "<ITEM><NAME>n2</NAME><VALUE>v2</VALUE></ITEM>";

    /**
     * Annotated like a real request, but its service name has no schema, so building a message for
     * it takes the refusal path.
     */
    @AtomService(rootname = "X_INPUT", serviceName = "Unregistered", operateName = "x")
    @leaf("X")
    public static class Unregistered {
    }

    /**
     * Only origin domain and routing are set; ACTION_CODE still comes out as 0 in every SOAP
     * message, and ACTION_RELATION as an empty element.
     */
    private static AtomCommonInfo head() {
        AtomCommonInfo head = new AtomCommonInfo();
        head.setOrigDomain("UESS");
        head.setRouteType("00");
        head.setRouteValue("11");
        return head;
    }

    /**
     * Puts the prefix on every opening and closing tag: the group captures an optional slash, so
     * USER_ID's tags become busi:USER_ID and /busi:USER_ID.
     */
    private static String fields(String prefix) {
        return FIELDS.replaceAll("<(/?)", "<$1" + prefix + ":");
    }

    private static void assertContains(String xml, String part) {
        assertTrue(part + " in " + xml, xml.contains(part));
    }

    @Test
    public void javaBean2SoapWritesHeadBodyAndAttached() throws Exception {
        // SERVICE_NAME and OPERATE_NAME come from the @AtomService annotation, DemoSer and
        // qryUser, and the head fields are checked in this fixed order.
        String xml = AtomCommUtil.soap2String(JavaBean2Soap.javaBeanSoapMsg(new QryUserReq(), head()));
        assertContains(xml, "<busi:QRY_USER_INPUT xmlns:busi=\"http://ws.chinaunicom.cn/DemoSer/unibssBody\">"
                + "<m0:UNI_BSS_HEAD xmlns:m0=\"http://ws.chinaunicom.cn/unibssHead\"><m0:ORIG_DOMAIN>UESS</m0:ORIG_DOMAIN>"
                + "<m0:SERVICE_NAME>DemoSer</m0:SERVICE_NAME><m0:OPERATE_NAME>qryUser</m0:OPERATE_NAME>"
                + "<m0:ACTION_CODE>0</m0:ACTION_CODE><m0:ACTION_RELATION/><m0:ROUTING><m0:ROUTE_TYPE>00</m0:ROUTE_TYPE>"
                + "<m0:ROUTE_VALUE>11</m0:ROUTE_VALUE></m0:ROUTING>");
        // TRANS_IDC changes with the clock, so only its start, the origin domain that
        // createTranIdc puts first, is checked.
        assertContains(xml, "<m0:TRANS_IDC>UESS");
        assertContains(xml, "<busi:UNI_BSS_BODY><busi:QryUserReq>" + fields("busi")
                + "</busi:QryUserReq></busi:UNI_BSS_BODY><m1:UNI_BSS_ATTACHED xmlns:m1=\"http://ws.chinaunicom.cn/unibssAttached\">"
                + "<m1:MEDIA_INFO>nothing</m1:MEDIA_INFO></m1:UNI_BSS_ATTACHED></busi:QRY_USER_INPUT>");
    }

    @Test
    public void javaBeanAndSoapPutsTheRequestInItsSchemaNamespace() throws Exception {
        String xml = AtomCommUtil.soap2String(JavaBeanAndSoap.javaBeanSoapMsg(new QryUserReq(), head()));
        String ns = "http://ws.carrier.example/DemoSer/unibssBody/qryUserReq";
        // The prefix is n followed by the namespace's String.hashCode, so it may contain a minus
        // sign and changes whenever the namespace does.
        String prefix = "n" + ns.hashCode();
        assertContains(xml, "<busi:QRY_USER_INPUT xmlns:busi=\"http://ws.carrier.example/DemoSer/unibssBody\">");
        assertContains(xml, "<busi:UNI_BSS_BODY><" + prefix + ":QryUserReq xmlns:" + prefix + "=\"" + ns + "\">"
                + fields(prefix) + "</" + prefix + ":QryUserReq></busi:UNI_BSS_BODY><m1:UNI_BSS_ATTACHED");
    }

    @Test
    public void threeEssMessageNestsTheBusinessRoot() throws Exception {
        // This builder writes the fields with no prefix inside an n0 request element and adds no
        // UNI_BSS_ATTACHED after the body.
        String xml = AtomCommUtil.soap2String(JavaBean2ThreeEssMsg.javaBeanSoapMsg(new QryUserReq(), head()));
        assertContains(xml, "<m0:ACTION_CODE>0</m0:ACTION_CODE>");
        assertContains(xml, "<busi:UNI_BSS_BODY><n0:QryUserReq xmlns:n0=\"http://ws.chinaunicom.cn/DemoSer/unibssBody/DemoSer\">"
                + FIELDS + "</n0:QryUserReq></busi:UNI_BSS_BODY></busi:QRY_USER_INPUT>");
    }

    @Test
    public void httpMessageCarriesTheBodyAsCdata() throws Exception {
        // The HTTP message is a string, not SOAP: the head uses UniBSS element names, HomeDomain
        // UCRM and BIPVer 0100 come from the builder since the head sets neither, and the body is
        // wrapped in CDATA inside SvcCont.
        String xml = JavaBean2Http.javaBeanHttpMsg(new QryUserReq(), head());
        assertContains(xml, "<UniBSS><OrigDomain>UESS</OrigDomain><HomeDomain>UCRM</HomeDomain><BIPCode>DemoSer</BIPCode>"
                + "<BIPVer>0100</BIPVer><ActivityCode>qryUser</ActivityCode><ActionCode>0</ActionCode>");
        assertContains(xml, "<Routing><RouteType>00</RouteType><RouteValue>11</RouteValue></Routing>");
        assertContains(xml, "<SvcCont><![CDATA[");
        assertContains(xml, "<QryUserReq>" + FIELDS + "</QryUserReq>");
    }

    @Test
    public void unregisteredSchemaIsRefused() throws Exception {
        // fail() throws an AssertionError, which is an Error and not an Exception, so the catch
        // below does not hide a missing refusal.
        try {
            JavaBean2Soap.javaBeanSoapMsg(new Unregistered(), head());
            fail();
        } catch (Exception e) {
            // The message ends with the service name taken from the annotation.
            assertEquals("Server's XSSchemaSet is null:Unregistered", e.getMessage());
        }
    }

    /**
     * Builds a parsed reply whose body code is respCode and whose head holds headCode, an optional
     * RSP_CODE element, beside a fixed RSP_DESC of busy; the newline and spaces before QryUserRsp
     * put a text node first in UNI_BSS_BODY, which the reader has to get past.
     */
    private static SOAPElement reply(String respCode, String headCode) throws Exception {
        String xml = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><r:ROOT xmlns:r=\"urn:r\">"
                + "<r:UNI_BSS_HEAD>" + headCode + "<r:RSP_DESC>busy</r:RSP_DESC></r:UNI_BSS_HEAD><r:UNI_BSS_BODY>\n  "
                + "<r:QryUserRsp><r:RESP_CODE>" + respCode + "</r:RESP_CODE><r:RESP_DESC>d</r:RESP_DESC><r:USER_ID>u1</r:USER_ID>"
                + "<r:ITEM><r:NAME>n1</r:NAME></r:ITEM><r:ITEM><r:NAME>n2</r:NAME></r:ITEM></r:QryUserRsp>"
                + "</r:UNI_BSS_BODY></r:ROOT></S:Body></S:Envelope>";
        // createMessage with null headers reads the whole envelope from the stream, and the first
        // child of the body is the ROOT element.
        return (SOAPElement) MessageFactory.newInstance()
                .createMessage(null, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                .getSOAPBody().getChildElements().next();
    }

    @Test
    public void replyIsReadIntoBeanAndHead() throws Exception {
        // Repeated ITEM elements fill the list in order.
        QryUserRsp rsp = (QryUserRsp) JavaBeanAndSoap.changeSoap2JavaBean(reply("0000", ""), QryUserRsp.class);
        assertEquals("u1", rsp.USER_ID);
        assertEquals(2, rsp.ITEM.size());
        assertEquals("n2", rsp.ITEM.get(1).NAME);

        AtomCommonInfo head = JavaBeanAndSoap.changeAtomCommInfo(reply("0000", ""), new AtomCommonInfo());
        // Code 0000 gives a fixed description in place of the body's d and the head's busy.
        assertEquals("0000 成功", head.getRspcode() + " " + head.getRspdesc());
        // an empty body code falls back to the head's
        head = JavaBeanAndSoap.changeAtomCommInfo(reply("", "<r:RSP_CODE>8888</r:RSP_CODE>"), new AtomCommonInfo());
        // Together with the head's code, the head's description busy is taken as well.
        assertEquals("8888 busy", head.getRspcode() + " " + head.getRspdesc());
        // and where the head has none either, no code is set
        head = JavaBeanAndSoap.changeAtomCommInfo(reply("", ""), new AtomCommonInfo());
        assertNull(head.getRspcode());
    }
}

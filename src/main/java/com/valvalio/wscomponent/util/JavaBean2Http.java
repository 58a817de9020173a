/*
 * Turns an annotated Java bean into a complete UniBSS XML message string. javaBeanHttpMsg reads
 * the bean's annotations to get the body's root element name plus the service and operation names.
 * It then converts the bean into a DataBuf and renders that as an XML body, using the schema
 * registered under the root name. genHttpMsg fills a fixed header template from AtomCommonInfo and
 * embeds the serialized body as CDATA in SvcCont. getDocument and doc2xml handle parsing and
 * serialization.
 */
package com.valvalio.wscomponent.util;

import com.valvalio.common.msgs.datas.DataBuf;
import com.valvalio.common.utils.ClassReflectUtil;
import com.valvalio.common.utils.SchemaUtilForHttp;
import com.valvalio.utilcomponent.msgs.converters.Buf2SimpleXmlConvert;
import com.valvalio.utilcomponent.msgs.converters.JavaBean2BufConverter;
import com.valvalio.wscomponent.bean.AtomCommonInfo;
import com.sun.xml.xsom.XSElementDecl;
import com.sun.xml.xsom.XSSchemaSet;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaBean2Http {

    private final static Logger logger = LoggerFactory.getLogger(JavaBean2Http.class);

    /**
     * The header skeleton. genHttpMsg looks up each element here by name, so renaming or removing
     * a tag makes the matching getChild call return null.
     */
    private final static String MSG_TEMPLET = "<UniBSS><OrigDomain></OrigDomain><HomeDomain></HomeDomain><BIPCode></BIPCode><BIPVer></BIPVer><ActivityCode></ActivityCode><ActionCode></ActionCode><ActionRelation></ActionRelation><Routing><RouteType></RouteType><RouteValue></RouteValue></Routing><ProcID></ProcID><TransIDO></TransIDO><ProcessTime></ProcessTime><SPReserve><TransIDC></TransIDC><CutOffDay></CutOffDay><OSNDUNS></OSNDUNS><HSNDUNS></HSNDUNS><ConvID></ConvID></SPReserve><TestFlag></TestFlag><MsgSender></MsgSender><MsgReceiver></MsgReceiver><SvcContVer></SvcContVer><SvcCont></SvcCont></UniBSS>";

    /**
     * Written into SvcContVer for every message, as is bipVer into BIPVer.
     */
    private static String svcContVer = "0100";

    private static String bipVer = "0100";


    /**
     * Any annotation failure is rethrown as a plain Exception. Schema lookup and conversion run
     * only after the root name and both service and operation names are found and non-empty.
     */
    public static String javaBeanHttpMsg(Object obj, AtomCommonInfo head) throws Exception {

        String rootName = null;
        String sername = null;
        String oprname = null;
        Map<String, String> maproot = null;
        try {
            rootName = ClassReflectUtil.getClassAnnotation(obj);
            maproot = ClassReflectUtil.getClassrootAnnotation(obj);
            if (null == rootName) {
                throw new Exception("输入的object对象错误，获取不到leaf根节点");
            }
            if (null == maproot) {
                throw new Exception("输入的object对象错误，获取不到AtomService根节点");
            }
            else {
                sername = maproot.get("serviceName");
                oprname = maproot.get("operateName");
                if (null == sername || "".equals(sername) || null == oprname || "".equals(oprname)) {
                    throw new Exception("输入的object对象错误，获取不到AtomService根节点");
                }
            }
        }
        catch (Exception e1) {
            // Also catches the three exceptions thrown above, so their message shows up twice:
            // once as the prefix and once appended.
            throw new Exception("输入的object对象错误，获取不到AtomService根节点" + e1.getMessage());
        }
        // 把对象转换成buf
        DataBuf bufconstr = JavaBean2BufConverter.javaBean2Buf(obj);

        logger.debug("javabean 转换的buf 为：" + bufconstr);

        // The schema set is looked up by the root element name from the leaf annotation. A missing
        // entry stops the conversion with an exception.
        XSSchemaSet xsdSet = (XSSchemaSet) SchemaUtilForHttp.getSchemaMap().get(rootName);
        if (xsdSet == null) {
            logger.error("Server's XSSchemaSet is null:" + rootName);
            throw new Exception("Server's XSSchemaSet is null:" + rootName);
        }

        Document docmsg = null;
        // Looks up the root element with an empty namespace URI, so the schema must declare it
        // without a target namespace.
        XSElementDecl rootelemDecl = xsdSet.getElementDecl("", rootName);
        Document docbody = Buf2SimpleXmlConvert.buf2Xml(rootName, rootelemDecl, bufconstr, null);
        // Only a "Req" that appears after position 0 marks a request. For example, "OrderReq"
        // gives index 5 and is treated as a request, while "ReqOrder" gives 0 and is treated as a
        // response, like any name without "Req".
        if (rootName.indexOf("Req") > 0) {
            docmsg = genHttpMsg(docbody, head, sername, oprname, true);
        }
        else {
            docmsg = genHttpMsg(docbody, head, sername, oprname, false);
        }
        return doc2xml(docmsg);
    }

    /**
     * 生成http报文
     * 
     * @param bodyDoc
     * @param comminfo
     * @param sername
     * @param oprname
     * @param isReq
     * @return
     */
    private static Document genHttpMsg(Document bodyDoc, AtomCommonInfo comminfo, String sername, String oprname,
            boolean isReq) {

        // The template is parsed again on each call, so every message gets its own Document and
        // concurrent callers never share one.
        Document doc = getDocument(MSG_TEMPLET);
        // 填写head部分信息
        Element rootElem = doc.getRootElement();
        rootElem.getChild("OrigDomain").setText(comminfo.getOrigDomain());
        // HomeDomain and TestFlag are fixed values, not taken from comminfo.
        rootElem.getChild("HomeDomain").setText("UCRM");
        rootElem.getChild("BIPCode").setText(sername);
        rootElem.getChild("BIPVer").setText(bipVer);
        rootElem.getChild("ActivityCode").setText(oprname);
        if (isReq) {
            rootElem.getChild("ActionCode").setText("0");
        }
        else {
            rootElem.getChild("ActionCode").setText("1");
        }
        rootElem.getChild("ActionRelation").setText(comminfo.getActionRelation());
        Element elrouting = rootElem.getChild("Routing");
        elrouting.getChild("RouteType").setText(comminfo.getRouteType());
        elrouting.getChild("RouteValue").setText(comminfo.getRouteValue());
        rootElem.getChild("ProcID").setText(comminfo.getProcId());
        rootElem.getChild("TransIDO").setText(comminfo.getTransIdo());
        rootElem.getChild("ProcessTime").setText(comminfo.getProcessTime());
        Element elspreserve = rootElem.getChild("SPReserve");
        // The transaction id is generated per message by comminfo from the origin domain. The
        // cut-off day below is today's date in year-month-day form.
        elspreserve.getChild("TransIDC").setText(comminfo.createTranIdc(comminfo.getOrigDomain()));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        elspreserve.getChild("CutOffDay").setText(sdf.format(new Date()));
        elspreserve.getChild("OSNDUNS").setText(comminfo.getOsnduns());
        elspreserve.getChild("HSNDUNS").setText(comminfo.getHsnduns());

        elspreserve.getChild("ConvID").setText(comminfo.getConvId());

        rootElem.getChild("TestFlag").setText("0");
        rootElem.getChild("MsgSender").setText(comminfo.getMsgSender());
        rootElem.getChild("MsgReceiver").setText(comminfo.getMsgReceiver());


        rootElem.getChild("SvcContVer").setText(svcContVer);
        // body部分
        String bodyStr = doc2xml(bodyDoc);
        rootElem.getChild("SvcCont").addContent(new CDATA(bodyStr));

        return doc;
    }


    /**
     * 获取xml信息对应的Document结构
     * 
     * @param xmlStr
     *            xml信息
     * @return
     */
    public static Document getDocument(String xmlStr) {

        // Disables external entities and external DTD loading before building. Unlike the dom4j
        // variant, these calls sit outside the try block.
        SAXBuilder builder = new SAXBuilder();
        // 禁止加载外部实体
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document doc = null;
        try {
            doc = builder.build(new StringReader(xmlStr));
        }
        catch (JDOMException e) {
            logger.error("Parser platform message error!", e);
        }
        catch (IOException e) {
            logger.error("New StringReader error!", e);
        }
        // Returns null when parsing fails; the error is only logged.
        return doc;
    }

    public static String doc2xml(Document doc) {

        // Serializes with XMLOutputter's default format, which adds no indentation.
        return new XMLOutputter().outputString(doc);
    }

}

/*
 * Builds a SOAP message from an annotated Java bean. The SOAP body holds a business root element
 * with a head element, a body element and, in one branch, an attached element. javaBeanSoapMsg
 * reads the class root annotation (root name, service name, operation name), builds the header
 * value map, converts the bean to a DataBuf and passes both to genSoapMsg. genSoapMsg names the
 * root from the service name, fills the head from the map, looks up that service's schema set, and
 * lets the schema declarations drive Buf2SimpleSoapConverter. The static message factory and
 * namespace-to-prefix map are set up once in the static initializer and shared by every call.
 */
package com.valvalio.wscomponent.util;

import com.valvalio.common.msgs.datas.DataBuf;
import com.valvalio.common.utils.ClassReflectUtil;
import com.valvalio.common.utils.ElemIterator;
import com.valvalio.common.utils.SchemaUtil;
import com.valvalio.utilcomponent.msgs.converters.Buf2SimpleSoapConverter;
import com.valvalio.utilcomponent.msgs.converters.JavaBean2BufConverter;
import com.valvalio.wscomponent.bean.AtomCommonInfo;
import com.sun.xml.xsom.XSElementDecl;
import com.sun.xml.xsom.XSSchemaSet;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaBean2Soap {

    
    /**
     * Left null if MessageFactory.newInstance throws, because the static block only logs that
     * error.
     */
    private static MessageFactory messageFactory = null;
    private static final Logger logger=LoggerFactory.getLogger(JavaBean2Soap.class);

    private static final String HEAD_NODE_NAME = "UNI_BSS_HEAD";

    private static final String UNI_BSS_BODY = "UNI_BSS_BODY";
    private static final String UNI_BSS_ATTACHED = "UNI_BSS_ATTACHED";
    private static final String MEDIA_INFO="MEDIA_INFO";
    private static final String HEAD_PREFIX = "m0";
    private static final String ATTACHED_PREFIX = "m1";
    private static final String BASE_NAMESPACE_URI = "http://ws.chinaunicom.cn/";
    private static final String HEAD_NAMESPACE_URI = BASE_NAMESPACE_URI+ "unibssHead";
    private static final String ATTACHED_NAMESPACE_URI = BASE_NAMESPACE_URI+ "unibssAttached";
    private static final String BODY_NAMESPACE_URI_END="/unibssBody";
    /**
     * Shared across calls; used only to find the body element's declaration under the root
     * element's declaration.
     */
    private static ElemIterator elemIterator = new ElemIterator();
    /**
     * Maps the head and attached namespace URIs to prefixes m0 and m1 and is passed to every
     * buf2Soap call. It is filled after the factory is created in the same try, so it stays empty
     * if creation throws.
     */
    private static final Map<String, String> commonNsMap = new HashMap<String, String>();

    static {
        try {
            messageFactory = MessageFactory.newInstance();
            initNamespaceSet();
        }
        catch (SOAPException e) {
            logger.error("创建soapmessageFactory失败", e);
        }
    }

    private static void initNamespaceSet() {
        commonNsMap.put(HEAD_NAMESPACE_URI, HEAD_PREFIX);
        commonNsMap.put(ATTACHED_NAMESPACE_URI, ATTACHED_PREFIX);

    }




    /**
     * Reads the root annotation from obj again rather than from javaBeanSoapMsg, so both methods
     * must see the same rootname and serviceName keys.
     */
    private static SOAPMessage genSoapMsg(DataBuf contentBuf, Object obj,AtomCommonInfo head,Map headerValuesMap)
            throws Exception {
        SOAPMessage soap = messageFactory.createMessage();
        //获取root根节点参数 生产对应的root
        Map<String, String> rootmap;
        String rootName;
        String serviceName;
        try {
            rootmap = ClassReflectUtil.getClassrootAnnotation(obj);
            rootName = rootmap.get("rootname");
            serviceName = rootmap.get("serviceName");
        }
        catch (Exception e1) {
            throw new Exception("输入的object对象错误，获取不到rootleaf根节点",e1);
        }
        // For a service named QryUser, the namespace is the base URI followed by
        // QryUser/unibssBody.
        String rootNs = new StringBuffer(BASE_NAMESPACE_URI).append(serviceName).append(BODY_NAMESPACE_URI_END).toString();
        QName rootQName = new QName(rootNs, rootName, "busi");
        SOAPElement root = soap.getSOAPBody().addChildElement(rootQName);

        //生成头节点，并按headerValuesMap设置对应的值
        SOAPElement headElem = root.addChildElement(new QName(HEAD_NAMESPACE_URI,HEAD_NODE_NAME,HEAD_PREFIX));
        // The head is added before the body, so it comes first among the root's children.
        AtomCommUtil.initHeaderElement(headElem, headerValuesMap);
        // body节点
        //body节点沿用root的namespaceUri和前缀
       
        QName bodyQName = new QName(rootQName.getNamespaceURI(), UNI_BSS_BODY,rootQName.getPrefix());
       
        SOAPElement bodyElem = root.addChildElement(bodyQName);
        // The schema set is keyed by service name. A missing entry stops the build here, after the
        // head and body elements already exist in the unreturned message.
        XSSchemaSet xsdSet = (XSSchemaSet) SchemaUtil.getSchemaMap().get(serviceName);
        if(xsdSet == null){
        	logger.error("Server's XSSchemaSet is null:"+ serviceName);
        	throw new Exception("Server's XSSchemaSet is null:"+ serviceName);
        }
        // The root declaration is looked up in the root's own namespace. Its child named
        // UNI_BSS_BODY supplies the declaration for the body element.
        XSElementDecl rootelemDecl = xsdSet.getElementDecl(root.getNamespaceURI(), rootName);
        XSElementDecl bodyDecl = elemIterator.getChildeElementDecl(rootelemDecl,
                bodyElem.getLocalName());
        logger.debug("root.getNamespaceURI()："+root.getNamespaceURI());
        logger.debug("root.getLocalName()："+root.getLocalName());
        logger.debug("rootelemDecl:"+rootelemDecl);       
        logger.debug("bodyDecl:"+bodyDecl);
       
        Buf2SimpleSoapConverter convert = new Buf2SimpleSoapConverter();
        // Without a top-level UNI_BSS_BODY key, the bean's buf is treated as body content and
        // wrapped under that key. It is converted into the body element, and an attached element
        // is appended after it. Otherwise the buf already carries the full structure and is
        // converted from the root.
        if (!contentBuf.containsKey(UNI_BSS_BODY, 0)) {
	            DataBuf databuf=new DataBuf();
	            databuf.put(UNI_BSS_BODY, contentBuf, 0);
	            convert.buf2Soap(bodyElem, bodyDecl, databuf, commonNsMap);
            // 以下用来填充UNI_BSS_ATTACHED节点使用，
            SOAPElement attachElem = root.addChildElement(new QName(ATTACHED_NAMESPACE_URI,UNI_BSS_ATTACHED,ATTACHED_PREFIX));
            SOAPElement metaElem=attachElem.addChildElement(new QName(ATTACHED_NAMESPACE_URI,MEDIA_INFO,ATTACHED_PREFIX));
            // MEDIA_INFO always gets the fixed text "nothing".
            metaElem.setValue("nothing");
            
        }else {
	            //为根节点对应的buf补充meta信息
	            AtomCommUtil.addMetaBuf(contentBuf.getBuf(contentBuf.getRootKey(), 0));
	            convert.buf2Soap(root, rootelemDecl, contentBuf, commonNsMap);
           
        }
        logger.debug("javabean转换成 soap 消息为......\n" + AtomCommUtil.soap2String(soap));
       return soap;
    }

       

    /**
     * Public entry point. The annotation's rootname decides the header direction, and the bean
     * itself becomes the body content.
     */
    public static SOAPMessage javaBeanSoapMsg(Object obj,AtomCommonInfo head) throws Exception {
        Map<String, String> maproot = null;
        Map headermap = null;
        try {
            maproot = ClassReflectUtil.getClassrootAnnotation(obj);
            if (null == maproot) {
                throw new Exception("输入的object对象错误，获取不到AtomService根节点");
            }
            else {
                String rootName=maproot.get("rootname");
                String sername=maproot.get("serviceName");
                String oprname=maproot.get("operateName");
                // indexOf > 0 means _INPUT must occur after the first character. QRY_USER_INPUT
                // gives true, while a name starting with _INPUT gives false.
                if(rootName.indexOf("_INPUT")>0) {
                    headermap=AtomCommUtil.genSoapHead(sername, oprname,head,true);
                }else{
                    headermap=AtomCommUtil.genSoapHead(sername, oprname,head,false);

                }
            }
        }
        catch (Exception e1) {
            // Wraps every failure above with one message, including the null-annotation exception
            // and a missing rootname.
            throw new Exception("输入的object对象错误，获取不到AtomService根节点", e1);
        }
        
        // Conversion runs outside the try, so its exceptions reach the caller unwrapped.
        DataBuf bufconstr = JavaBean2BufConverter.javaBean2Buf(obj);
        logger.debug("javabean 转换的buf 为：{}",bufconstr);
        return genSoapMsg(bufconstr, obj, head,headermap);

    }
    
}

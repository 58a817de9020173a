/*
 * Converts between annotated Java beans and SOAP messages in a fixed head/body/attached layout, in
 * both directions. javaBeanSoapMsg reads the bean's root annotation, builds header values and
 * passes them to createSoapMsg. createSoapMsg walks the service's XSD declarations to place the
 * request element, and JavaBean2SimpleSoapConverter fills that element. For replies,
 * changeSoap2JavaBean picks the first element under UNI_BSS_BODY and fills a new bean through the
 * recursive setJavaBeanValue. changeAtomCommInfo copies the reply code and description into the
 * caller's AtomCommonInfo. Every method shares the static message factory, the element finder and
 * the URI-to-prefix map, all set up once when the class loads.
 */
package com.valvalio.wscomponent.util;

import com.valvalio.common.msgs.annotations.leaf;
import com.valvalio.common.utils.ClassReflectUtil;
import com.valvalio.common.utils.ElemIterator;
import com.valvalio.common.utils.ReflectUtil;
import com.valvalio.common.utils.SchemaUtil;
import com.valvalio.utilcomponent.msgs.converters.JavaBean2SimpleSoapConverter;
import com.valvalio.wscomponent.bean.AtomCommonInfo;
import com.sun.xml.xsom.XSElementDecl;
import com.sun.xml.xsom.XSSchemaSet;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

public class JavaBeanAndSoap {
	/**
	 * Stays null if the static initializer's newInstance call failed, and createMessage then
	 * throws on every build.
	 */
	private static MessageFactory messageFactory = null;
	private static final Logger logger = LoggerFactory.getLogger(JavaBeanAndSoap.class);

	private final static String HEAD_NODE_NAME = "UNI_BSS_HEAD"; // Head报文头节点名称
	private final static String UNI_BSS_BODY = "UNI_BSS_BODY";
	private final static String UNI_BSS_ATTACHED = "UNI_BSS_ATTACHED";
	private static final String MEDIA_INFO = "MEDIA_INFO";// 数据节点

	/** 表头的命名空间前缀m0 */
	private static final String HEAD_PREFIX = "m0";
	
	/** 附件的命名空间前缀m1 */
	private static final String ATTACHED_PREFIX = "m1";

	/** 基础命名空间的URI */
	private static final String BASE_NAMESPACE_URI = "http://ws.carrier.example/";
	private static final String HEAD_NAMESPACE_URI = BASE_NAMESPACE_URI + "unibssHead";
	private static final String ATTACHED_NAMESPACE_URI = BASE_NAMESPACE_URI + "unibssAttached";
	private static final String BODY_NAMESPACE_URI_END = "/unibssBody";

	// 查找元素的工具
	private static ElemIterator elemIterator = new ElemIterator();

	/**
	 * 存放命名空间
	 */
	private static final Map<String, String> commonNsMap = new ConcurrentHashMap<String, String>();

	/**
	 * Reply code treated as success; changeAtomCommInfo pairs it with SUCCEDDESC.
	 */
	private static final String SUCCEDCODE = "0000";
	private static final String SUCCEDDESC = "成功";

	static {
		try {
			// When this throws, initNamespaceSet is skipped as well. The error is only logged, so
			// the class still loads with a null factory and an empty prefix map.
			messageFactory = MessageFactory.newInstance();
			initNamespaceSet();
		} catch (SOAPException e) {
			logger.error("创建soapmessageFactory失败", e);
		}
	}

	/**
	 * Keys are namespace URIs and values are prefixes, so JavaBean2SimpleSoapConverter can look up
	 * a prefix by URI.
	 */
	private static void initNamespaceSet() {
		// 初始化公共命名空间
		commonNsMap.put(HEAD_NAMESPACE_URI, HEAD_PREFIX);
		commonNsMap.put(ATTACHED_NAMESPACE_URI, ATTACHED_PREFIX);
	}

	/*
	 * 构造 soap 消息：根节点下依次为 UNI_BSS_HEAD、UNI_BSS_BODY、UNI_BSS_ATTACHED
	 */
	private static SOAPMessage createSoapMsg(Object obj, AtomCommonInfo head, Map headerValuesMap) throws Exception {

		SOAPMessage soap = messageFactory.createMessage();

		String rootName, serviceName;
		try {
			Map<String, String> rootmap = ClassReflectUtil.getClassrootAnnotation(obj);
			rootName = rootmap.get("rootname");
			serviceName = rootmap.get("serviceName");
		} catch (Exception e1) {
			throw new Exception("输入的object对象错误，获取不到AtomService根节点", e1);
		}
		
		String rootNs = new StringBuffer(BASE_NAMESPACE_URI).append(serviceName).append(BODY_NAMESPACE_URI_END).toString();
		QName rootQName = new QName(rootNs, rootName, "busi");
		// The root element sits directly under the SOAP Body with the fixed prefix busi; the head,
		// body and attached sections are added beneath it in that order.
		SOAPElement root = soap.getSOAPBody().addChildElement(rootQName);
		// 报文头部元素,以m0作为命名空间的前缀
		QName headQName = new QName(HEAD_NAMESPACE_URI, HEAD_NODE_NAME, HEAD_PREFIX);
		// 在根节点下增加报文头元素
		SOAPElement headElement = root.addChildElement(headQName);

		// 将报文头参数写入报文头元素
		AtomCommUtil.initHeaderElement(headElement, headerValuesMap);

		// UNI_BSS_BODY reuses the root's namespace and prefix, which lets its declaration be found
		// by local name under the root declaration.
		SOAPElement bodyElem = root.addChildElement(new QName(rootQName.getNamespaceURI(), UNI_BSS_BODY, rootQName.getPrefix()));

		// Schemas are registered per service name, so a service without a loaded XSD fails here
		// before any bean data is written.
		XSSchemaSet xsdSet = (XSSchemaSet) SchemaUtil.getSchemaMap().get(serviceName);
		if (xsdSet == null) {
			logger.error("Server's XSSchemaSet is null:" + serviceName);
			throw new Exception("Server's XSSchemaSet is null:" + serviceName);
		}
		// The request element's declaration is reached in two steps, root declaration to
		// UNI_BSS_BODY declaration to the bean's element, and its target namespace then decides
		// the request namespace.
		XSElementDecl rootelemDecl = xsdSet.getElementDecl(root.getNamespaceURI(), rootName);
		XSElementDecl bodyDecl = elemIterator.getChildeElementDecl(rootelemDecl, bodyElem.getLocalName());
	
		String reqname = ClassReflectUtil.getClassAnnotation(obj);
		//根据 xsd的schare中的targertnameenamspace获取报文的命名空间 
		XSElementDecl reqDecl = elemIterator.getChildeElementDecl(bodyDecl, reqname);
		// 当前命名空间
		String ns = reqDecl.getTargetNamespace();
		// 获取命名空间的前缀
		String prefix = "n" + ns.hashCode();
		// The prefix comes from the hash and may be negative, e.g. "n-1234". The shared map keeps
		// every namespace seen across all calls, so the same URI always gets the same prefix.
		commonNsMap.put(ns, prefix);
		// 请求报文根节点，第一级节点
		SOAPElement reqElem = bodyElem.addChildElement(new QName(ns, reqname, prefix));
		
		logger.debug("root.getNamespaceURI()："+root.getNamespaceURI());
		logger.debug("root.getLocalName()："+root.getLocalName());
		logger.debug("rootelemDecl:"+rootelemDecl);
		logger.debug("bodyDecl:"+bodyDecl);
		logger.debug("reqDecl:"+reqDecl);
		
		// 递归将JavaBean转换为请求报文
		JavaBean2SimpleSoapConverter.bean2Soap(reqElem, reqDecl, obj, commonNsMap);

		// The attached section is always written with a single MEDIA_INFO holding the fixed text
		// "nothing".
		SOAPElement attachElem = root.addChildElement(new QName(ATTACHED_NAMESPACE_URI, UNI_BSS_ATTACHED, ATTACHED_PREFIX));
		SOAPElement metaElem = attachElem.addChildElement(new QName(ATTACHED_NAMESPACE_URI, MEDIA_INFO, ATTACHED_PREFIX));
		metaElem.setValue("nothing");
		logger.debug("javabean转换成 soap 消息为......\n" + AtomCommUtil.soap2String(soap));
		return soap;
	}

	/**
	 * 功能描述: <br>
	 *      JavaBean 到  soap 消息的转换
	 * @param obj 报文入参 javabean结构
	 * @param head 报文头参数
	 * @return 生成的soap消息
	 * @throws Exception 异常
	 */
	public static SOAPMessage javaBeanSoapMsg(Object obj, AtomCommonInfo head) throws Exception {
		Map<String,String> maproot = null;
		Map headermap = null;
		try{
			// A null map is rethrown inside this try, so it reaches the caller wrapped by the
			// catch below with the same message.
			maproot = ClassReflectUtil.getClassrootAnnotation(obj);
			if(null == maproot){
				throw new Exception("输入的object对象错误，获取不到AtomService根节点");
			}
			String rootName = maproot.get("rootname");
			String sername = maproot.get("serviceName");
            String oprname = maproot.get("operateName");
			/**
			 * 生成 soap消息头
			 */
			if (rootName.indexOf("_INPUT")>0){
				// The flag is true only when "_INPUT" appears after the first character:
				// "QRY_INPUT" gives true and "QRY_OUTPUT" gives false.
				headermap = AtomCommUtil.genSoapHead(sername,oprname,head,true);
			}else
			{
				headermap = AtomCommUtil.genSoapHead(sername,oprname,head,false);
			}
			
		}catch(Exception e1){
			throw new Exception("输入的object对象错误，获取不到AtomService根节点",e1);
		}
		return createSoapMsg(obj, head, headermap);
	}

	/**  
	* 功能描述:报文返回结果soap的解析，转换成JavaBean
	* @param elem 返回soap报文
	* @param rspcls 返回报文的JavaBoan对象
	* @return obj 返回的JavaBean
	* @throws Exception 异常
	*/
	public static Object changeSoap2JavaBean(SOAPElement elem,Class rspcls) throws Exception{
	    // 应答类实例化
		Object obj = rspcls.newInstance();
		//首先获取最外层大标签，既 UNI_BSS_BODY
		SOAPElement elebody = elemIterator.getChildElem(elem, new QName(elem.getNamespaceURI(), UNI_BSS_BODY, elem.getPrefix()));
        
		// The first child element's qualified name picks the response element; text before it is
		// skipped.
		Node node = elebody.getFirstChild();
		// The body must contain an element child. Text or whitespace nodes before it are skipped,
		// and running out of siblings would leave node null.
		while (node.getNodeType() != Node.ELEMENT_NODE) {
			node = node.getNextSibling();
		}
		
		//获得第一子节点，将java对象对应的的属性进行递归取值
		SOAPElement elecontEl = elemIterator.getChildElem(elebody, new QName(node.getNamespaceURI(), node.getLocalName(), node.getPrefix()));
		// Only the first element child of UNI_BSS_BODY is mapped; any later siblings are ignored.
		setJavaBeanValue(elecontEl,obj);
		return obj;
	}
	
	public static AtomCommonInfo changeAtomCommInfo(SOAPElement elem,AtomCommonInfo head) throws Exception{
		
		
		// The head is looked up in the root's own namespace and prefix, and it is used only by the
		// fallback below.
		SOAPElement elehead = elemIterator.getChildElem(elem, new QName(elem.getNamespaceURI(), HEAD_NODE_NAME, elem.getPrefix()));
		//首先获取最外层大标签，既 UNI_BSS_BODY
		SOAPElement elebody = elemIterator.getChildElem(elem, new QName(elem.getNamespaceURI(), UNI_BSS_BODY, elem.getPrefix()));
        
		Node node = elebody.getFirstChild();
		while (node.getNodeType() != Node.ELEMENT_NODE) {
			node = node.getNextSibling();
		}
		
		//获得第一子节点
		SOAPElement elecontEl = elemIterator.getChildElem(elebody, new QName(node.getNamespaceURI(), node.getLocalName(), node.getPrefix()));
		// 向细节点去值
		String rspcode = elemIterator.getChildElem(elecontEl, new QName(elecontEl.getNamespaceURI(),"RESP_CODE", elecontEl.getPrefix())).getValue();
		String rspdesc = elemIterator.getChildElem(elecontEl, new QName(elecontEl.getNamespaceURI(),"RESP_DESC", elecontEl.getPrefix())).getValue();
		// The head's RSP_CODE/RSP_DESC are used only when the body code is null or empty. A
		// failure there is logged, and the body values stay.
		if ((null==rspcode) || ("".equals(rspcode))){
			try {
				//从head中获取 RSP_CODE
				rspcode = elemIterator.getChildElem(elehead, new QName(elehead.getNamespaceURI(),"RSP_CODE", elehead.getPrefix())).getValue();
				rspdesc = elemIterator.getChildElem(elehead, new QName(elehead.getNamespaceURI(),"RSP_DESC", elehead.getPrefix())).getValue();
			} catch (Exception e) {
				logger.error("获取报文头返回 编码失败",e);
			}
		}
		//解析成功，将返回编码 转化为平台定义的编码
		if (SUCCEDCODE.equals(rspcode)){
			// On "0000" any received description is replaced by the fixed success text.
			rspcode = SUCCEDCODE;
			rspdesc = SUCCEDDESC;
		}
		
		// The caller's head object is changed in place, and that same instance is returned.
		head.setRspcode(rspcode);
		head.setRspdesc(rspdesc);
		return head;
	}
	/**
	 * 功能描述: <br>
	 * 设置 JavaBeAN 中的值
	 * @param elem
	 * @param obj
	 * @throws Exception  异常
	 */
    private static void setJavaBeanValue( SOAPElement elem,Object obj) throws Exception{
		// Only fields declared on the bean's own class are read; inherited fields are never
		// filled.
		Field[] fields = obj.getClass().getDeclaredFields();
		for (int j = 0; j < fields.length; j++) {
			Field field = fields[j];

			// Only a field typed exactly List takes this branch, with its element class read from
			// the generic argument. Other collection types fall through to the text branch.
			if (field.getType() == List.class) {
				Class clz = ReflectUtil.getParameterArgsType(field);
				List<Object> list = new ArrayList<Object>();
				// Child elements are matched by the element class's leaf annotation, or else by
				// the field name, in the parent's namespace.
				String clazano = getFieldKey(field, clz);
				Iterator<?> itel = elem.getChildElements(new QName(elem.getNamespaceURI(),clazano,elem.getPrefix()));
				if (null==itel){
				    logger.error(clazano+"不存在soapelement");
				}
				while(itel.hasNext()){
					Object o = itel.next();
					//如果有集合
					if(o instanceof SOAPElement){
						//集合内元素
						Object objtemp = clz.newInstance();
						//递归
						setJavaBeanValue((SOAPElement)o,objtemp);
						//向集合对象中添加
						list.add(objtemp);
						// The same list is set again after each added item. With no matching
						// children the field is never set and keeps its initial value.
						ReflectUtil.setField(field, obj, list);
					}
				}
			}else{
                    // Scalar fields get the element's text as a String; a missing element leaves
                    // the field unchanged.
                    String key = getFieldKey(field);
                    SOAPElement el = elemIterator.getChildElem(elem, new QName(elem.getNamespaceURI(), key, elem.getPrefix()));
                    if (el!=null){
                        //可以在这边对要进行 转化为平台数据类型
                       ReflectUtil.setField(field, obj, el.getValue());
                    }
              }
		 }
	}
	/**
	 * 将属性名转为标签名   
	 */
	private static String getFieldKey(Field field) {
		String key = field.getName();
		//key 为 value
		if (field.isAnnotationPresent(leaf.class)) {
			leaf annoField = field.getAnnotation(leaf.class);
			key = annoField.value();
		}
		return key;
	}

	private static String getFieldKey(Field field, Class<?> clz) {
		String key = field.getName();
		// For list fields the leaf annotation is read from the element class rather than from the
		// field.
		if (clz.isAnnotationPresent(leaf.class)) {
			leaf annoField = clz.getAnnotation(leaf.class);
			key = annoField.value();
		}
		return key;
	}
}

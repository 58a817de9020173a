/*
 * Builds a SOAP message from an annotated Java bean along the same path as the other converter:
 * annotation to header map, bean to DataBuf, then schema-driven conversion into a business root
 * holding head and body elements. It differs in three ways. The schema set comes from
 * SchemaUtilForHttp, keyed by the class annotation value rather than the service name. The root
 * declaration is looked up with an empty namespace. When the buf lacks a body key, its content
 * goes under an extra element inside the body, and no attached element is added.
 */
package com.valvalio.wscomponent.util;

import com.valvalio.common.msgs.datas.DataBuf;
import com.valvalio.common.utils.ClassReflectUtil;
import com.valvalio.common.utils.SchemaUtilForHttp;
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

public class JavaBean2ThreeEssMsg {
	/**
	 * Created once in the static block; left null if creation throws, since the error is only
	 * logged.
	 */
	private static MessageFactory messageFactory = null;
	private static final Logger logger = LoggerFactory.getLogger(JavaBean2ThreeEssMsg.class);

	private static final String HEAD_NODE_NAME = "UNI_BSS_HEAD";

	private static final String UNI_BSS_BODY = "UNI_BSS_BODY";
	private static final String HEAD_PREFIX = "m0";
	private static final String ATTACHED_PREFIX = "m1";
	private static final String BASE_NAMESPACE_URI = "http://ws.chinaunicom.cn/";
	private static final String HEAD_NAMESPACE_URI = BASE_NAMESPACE_URI + "unibssHead";
	private static final String ATTACHED_NAMESPACE_URI = BASE_NAMESPACE_URI + "unibssAttached";
	private static final String BODY_NAMESPACE_URI_END = "/unibssBody";
	/**
	 * Holds the head and attached namespace-to-prefix pairs passed to buf2Soap. No attached
	 * element is built in this file.
	 */
	private static final Map<String, String> commonNsMap = new HashMap<String, String>();

	static {
		try {
			messageFactory = MessageFactory.newInstance();
			initNamespaceSet();
		} catch (SOAPException e) {
			logger.error("创建soapmessageFactory失败", e);
		}
	}

	private static void initNamespaceSet() {
		commonNsMap.put(HEAD_NAMESPACE_URI, HEAD_PREFIX);
		commonNsMap.put(ATTACHED_NAMESPACE_URI, ATTACHED_PREFIX);

	}

	public static SOAPMessage javaBeanSoapMsg(Object obj, AtomCommonInfo head) throws Exception {
		Map<String, String> maproot = null;
		Map headermap = null;
		try {
			maproot = ClassReflectUtil.getClassrootAnnotation(obj);
			if (null == maproot) {
				throw new Exception("输入的object对象错误，获取不到AtomService根节点");
			} else {
				String rootName = maproot.get("rootname");
				String sername = maproot.get("serviceName");
				String oprname = maproot.get("operateName");
				// A root name containing _INPUT after its first character selects the input form
				// of the header.
				if (rootName.indexOf("_INPUT") > 0) {
					headermap = AtomCommUtil.genSoapHead(sername, oprname, head, true);
				} else {
					headermap = AtomCommUtil.genSoapHead(sername, oprname, head, false);

				}
			}
		} catch (Exception e1) {
			// Any failure above, including the explicit null check, is rethrown with this single
			// message.
			throw new Exception("输入的object对象错误，获取不到AtomService根节点", e1);
		}

		DataBuf bufconstr = JavaBean2BufConverter.javaBean2Buf(obj);
		logger.debug("javabean 转换的buf 为：" + bufconstr);
		return genSoapMsg(bufconstr, obj, head, headermap);

	}

	/**
	 * Needs obj to carry both the root annotation and the class annotation used as the schema key.
	 */
	private static SOAPMessage genSoapMsg(DataBuf contentBuf, Object obj, AtomCommonInfo head, Map headerValuesMap) throws Exception {
		SOAPMessage soap = messageFactory.createMessage();
		// 获取root根节点参数 生产对应的root
		Map<String, String> rootmap;
		String rootName;
		String serviceName;
		try {
			rootmap = ClassReflectUtil.getClassrootAnnotation(obj);
			rootName = rootmap.get("rootname");
			serviceName = rootmap.get("serviceName");
		} catch (Exception e1) {
			throw new Exception("输入的object对象错误，获取不到rootleaf根节点", e1);
		}
		// For service S, this gives the base URI followed by S/unibssBody.
		String rootNs = new StringBuffer(BASE_NAMESPACE_URI).append(serviceName).append(BODY_NAMESPACE_URI_END).toString();
		QName rootQName = new QName(rootNs, rootName, "busi");
		SOAPElement root = soap.getSOAPBody().addChildElement(rootQName);

		// 生成头节点，并按headerValuesMap设置对应的值
		SOAPElement headElem = root.addChildElement(new QName(HEAD_NAMESPACE_URI, HEAD_NODE_NAME, HEAD_PREFIX));
		AtomCommUtil.initHeaderElement(headElem, headerValuesMap);
		// body节点
		// body节点沿用root的namespaceUri和前缀

		QName bodyQName = new QName(rootQName.getNamespaceURI(), UNI_BSS_BODY, rootQName.getPrefix());

		SOAPElement bodyElem = root.addChildElement(bodyQName);
		// Keyed by the class annotation value, not the service name, even though the error text
		// reports the service name.
		XSSchemaSet xsdSet = (XSSchemaSet) SchemaUtilForHttp.getSchemaMap().get(ClassReflectUtil.getClassAnnotation(obj));
		if (xsdSet == null) {
			logger.error("Server's XSSchemaSet is null:" + serviceName);
			throw new Exception("Server's XSSchemaSet is null:" + serviceName);
		}
		// Looked up with an empty namespace and the class annotation as local name, so the schema
		// must declare that element with no target namespace.
		XSElementDecl rootelemDecl = xsdSet.getElementDecl("", ClassReflectUtil.getClassAnnotation(obj));

		Buf2SimpleSoapConverter convert = new Buf2SimpleSoapConverter();
		if (!contentBuf.containsKey(UNI_BSS_BODY, 0)) {
			// 在body节点下添加业务根节点
			SOAPElement bodyrootEl = bodyElem.addChildElement(new QName(rootQName.getNamespaceURI() + "/" + serviceName, contentBuf.getRootKey(), "n0"));
			//为buf补充meta信息
			AtomCommUtil.addMetaBuf(contentBuf);
			convert.buf2Soap(bodyrootEl, rootelemDecl, contentBuf, commonNsMap);
		} else {
			//为根节点对应的buf补充meta信息
			AtomCommUtil.addMetaBuf(contentBuf.getBuf(contentBuf.getRootKey(), 0));
			// The buf already carries the body structure, so conversion starts at the root
			// element, which already holds the head and empty body elements.
			convert.buf2Soap(root, rootelemDecl, contentBuf, commonNsMap);

		}
		logger.debug("javabean转换成 soap 消息为......\n" + AtomCommUtil.soap2String(soap));
		return soap;
	}

}

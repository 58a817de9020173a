/*
 * Sends a request bean as a SOAP message to a configured web service endpoint and turns the reply
 * into a result map. Both call and call3Gess read the header info, the request bean and the
 * response class from the request map, and take the service and operation names from the bean's
 * root annotation. They then look up the endpoint for the province code, build the SOAP message
 * with different builders, send it with retries, and pass the first body element to dealResponse.
 * Most failures come back as a map carrying codes 30000 to 30004. Errors while building the
 * message or reading the reply body are rethrown instead.
 */
package com.valvalio.wscomponent.client;

import com.valvalio.common.exception.AtomServiceException;
import com.valvalio.common.msgs.datas.DataBuf;
import com.valvalio.common.msgs.datas.SessionData;
import com.valvalio.common.utils.ClassReflectUtil;
import com.valvalio.utilcomponent.msgs.converters.Buf2JavaBeanConverter;
import com.valvalio.utilcomponent.msgs.converters.Xml2BufConverter;
import com.valvalio.wscomponent.bean.AtomCommonInfo;
import com.valvalio.wscomponent.config.ServiceResourceBean;
import com.valvalio.wscomponent.config.ServiceResourceHelper;
import com.valvalio.wscomponent.util.AtomClientHelper;
import com.valvalio.wscomponent.util.AtomCommUtil;
import com.valvalio.wscomponent.util.JavaBean2Soap;
import com.valvalio.wscomponent.util.JavaBean2ThreeEssMsg;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WSCaller {
	
    private static final Logger logger = LoggerFactory.getLogger(WSCaller.class); 

    private static final String HEAD_NODE_NAME = "UNI_BSS_HEAD";
    
    private static final String UNI_BSS_BODY = "UNI_BSS_BODY";
    
	private static final String SUCCEDCODE = "0000";
	
	private static final String SUCCEDDESC = "成功";
	
	public WSCaller(){
		
	}
	
	@SuppressWarnings("rawtypes")
	public static Map call(Map reqmap) throws Exception{
		logger.info("ws 请求：{}", reqmap);
		AtomCommonInfo head = (AtomCommonInfo) reqmap.get(AtomClientHelper.HEAD);
		Object reqobj = reqmap.get(AtomClientHelper.REQ);
		Class rspclass = (Class) reqmap.get(AtomClientHelper.RSP);
		int[] replayparam = AtomCommUtil.replayParam(reqmap);
		Map reponsemap = new HashMap();

		Map<String,String> maproot = ClassReflectUtil.getClassrootAnnotation(reqobj);
		
		// A null result means the bean's class has no readable root annotation, so no service or
		// operation name can be found and nothing is sent.
		if(null == maproot)
			return AtomCommUtil.resutParamMap(reponsemap, head, "30000",
					 reqobj.getClass().getName()  +  " javaBean对象错误，获取不到AtomService");
		
		String serviceName = maproot.get("serviceName");
		String operationName = maproot.get("operateName");
		String provCode = head.getProvinceCode();
		
		// 服务请求系统类型与AOP一致
		String provCode_new = getProvinceCode(reqmap, provCode);

		// The lookup uses the adjusted province code, so a request whose operator system type is
		// "2" resolves against the "99" configuration entry instead of the header's own province.
		ServiceResourceBean resource = ServiceResourceHelper
				.getServiceResource(provCode_new, serviceName, operationName);

		
		if(resource==null)
		{
			logger.error("服务地址未配置:服务名{},操作名{}",serviceName, operationName);
			return AtomCommUtil.resutParamMap(reponsemap, head, "30001",
					MessageFormat.format("服务地址未配置:服务名{0},操作名{1}",serviceName, operationName));
		}
		
		SOAPMessage requestSoapMessage = createSoapMsg(reqobj, head);
		logger.debug("send soap messge =" 
		        + AtomCommUtil.soap2String(requestSoapMessage));
		
		SOAPElement rootElement = sendSoapSer(serviceName, resource, requestSoapMessage,
		         replayparam[0], replayparam[1]);
		
		// This is null when every send attempt failed, because the response stays null and
		// initWBHeaderMsg returns null for it.
		if(null == rootElement)
			return AtomCommUtil.resutParamMap(reponsemap, head, "30002",
					"发送soap消息失败");
		
		reponsemap =  dealResponse(rootElement, head, rspclass);
		logger.info("ws 响应：{}", reponsemap);
		return reponsemap;
	}
	/*
	 * 操作系统类型为2时，省份编码统一为99
	 */
	protected static String  getProvinceCode(Map reqmap,String provCode) {
		if(reqmap.containsKey("AOP_OPER_SYS_TYPE")){
			String operSysType=(String)reqmap.get("AOP_OPER_SYS_TYPE");
			if("2".equals(operSysType)){
				provCode="99";
			}
		}else if(reqmap.containsKey("KEY_EBPM_SESSION")){
			SessionData sd= (SessionData)reqmap.get("KEY_EBPM_SESSION");
			 if("2".equals(sd.getOpeSysType()))
	         {
				 provCode="99";
	         }
		}
		logger.info("省别编码：{}", provCode);
		return provCode;
	}

	/**
	 * Follows the same path as call, but builds the message with JavaBean2ThreeEssMsg. The
	 * province code is resolved before the names are read.
	 */
	public static Map call3Gess(Map reqmap) throws Exception {
		logger.info("ws 3gess 请求：{}", reqmap);
		AtomCommonInfo head = (AtomCommonInfo) reqmap.get(AtomClientHelper.HEAD);//封装返回结果的返回编码和描述
		Object reqobj = reqmap.get(AtomClientHelper.REQ);
		Class rspclass = (Class) reqmap.get(AtomClientHelper.RSP);
		int[] replayparam = AtomCommUtil.replayParam(reqmap);
		Map reponsemap = new HashMap();

		Map<String, String> maproot = ClassReflectUtil
				.getClassrootAnnotation(reqobj);
		
		if(null == maproot)
			return AtomCommUtil.resutParamMap(reponsemap, head, "30000",
					 reqobj.getClass().getName()  +  " javaBean对象错误，获取不到AtomService");
		
		String provCode = getProvinceCode(reqmap, head.getProvinceCode());
		
		String serviceName = maproot.get("serviceName");
		String operationName = maproot.get("operateName");
		ServiceResourceBean resource = ServiceResourceHelper
				.getServiceResource(provCode, serviceName, operationName);
		
		if(resource==null)
		{
			logger.error("服务地址未配置:服务名{},操作名{}",serviceName, operationName);
			return AtomCommUtil.resutParamMap(
					reponsemap,
					head,
					"30001",
					MessageFormat.format("服务地址未配置:服务名{0},操作名{1}", serviceName,
							operationName));
		}
		SOAPMessage requestSoapMessage = null;
		try {
			requestSoapMessage = JavaBean2ThreeEssMsg.javaBeanSoapMsg(reqobj,
					head);
		} catch (Exception e) {
			// The failure is printed and logged, then rethrown, so the caller gets an exception
			// rather than an error map.
			e.printStackTrace();
			logger.error("", e);
			throw e;
		}
		logger.debug("send soap messge =" + AtomCommUtil.soap2String(requestSoapMessage));
		

		SOAPElement rootElement = sendSoapSer(serviceName, resource,
				requestSoapMessage, replayparam[0], replayparam[1]);

		if (null == rootElement)
			return AtomCommUtil.resutParamMap(reponsemap, head, "30002",
					"发送soap消息失败");

		reponsemap = dealResponse(rootElement, head, rspclass);
		logger.info("ws 3gess响应：{}", reponsemap);
		return reponsemap;
	}
	
	/**
	 * A failure to build the message is logged and rethrown.
	 */
	private static SOAPMessage createSoapMsg(Object reqobj, AtomCommonInfo head) throws Exception{
		try {
			return JavaBean2Soap.javaBeanSoapMsg(reqobj, head);
        } catch (Exception e) {
        	logger.error("创建soap消息失败", e);
        	throw e;
        }
	}
	
	/**
	 * Resolves the result code from the body's RESP_CODE first and falls back to the header's
	 * RESPONSE/RSP_CODE. It writes the code into head and returns the converted bean with it.
	 */
	private static Map dealResponse(SOAPElement rootElement, AtomCommonInfo head
			                            , Class rspClaz){
		  Map reponsemap = new HashMap();
		  DataBuf rspBuf = new DataBuf();
	        try {
	            // Flattens the reply element tree into rspBuf. A conversion error ends here with
	            // code 30003 and the exception message.
	            new Xml2BufConverter().xml2Buf(rootElement, "", rspBuf, 1);
	        }
	        catch (Exception e) {
	            logger.error("转换resopnse消息失败", e);
	            return AtomCommUtil.resutParamMap(reponsemap, head
	                    , "30003", "转换resopnse消息失败" + e.getMessage());
	        }

	        logger.debug("response databuf: {}", rspBuf);
	        
	        Object objrsp = null;
	        try {
	        	String rspcode = null;
	        	String rspdesc = null;
	        	DataBuf rspbodybuf =null;
	        	//1、取出报文体
	        	if(rspBuf.getBuf(rspBuf.getRootKey(), 0).containsKey(UNI_BSS_BODY, 0)){
	        		rspbodybuf =  rspBuf.getBuf(rspBuf.getRootKey(), 0).getBuf(UNI_BSS_BODY, 0);
	        		try{
		        		//2、判断报文体是只包含xmlns字段 还是包括RESP_CODE字段
		        		if(rspbodybuf.getBuf(rspbodybuf.getRootKey(), 0) instanceof DataBuf){
		        			DataBuf rspBodyRootBuf = rspbodybuf.getBuf(rspbodybuf.getRootKey(), 0);
		        			if(rspBodyRootBuf.containsKey("RESP_CODE", 0)){
		        				//3、取得报文体中的error 编码
		        				rspcode = rspbodybuf.getBuf(rspbodybuf.getRootKey(), 0).getString("RESP_CODE", 0);
					        	rspdesc = rspbodybuf.getBuf(rspbodybuf.getRootKey(), 0).getString("RESP_DESC", 0);
		        			}
		        		}
	        		}catch(Exception e){
	        			logger.error("获取报文体返回 编码失败", e);
	        		}
	        	}
	        	// An empty code is treated like a missing one and also triggers the header lookup.
	        	if(null == rspcode  ||  "".equals(rspcode)){
	        		//报文头取错误码
	        		try{
				        DataBuf rspheadbuf =  rspBuf.getBuf(rspBuf.getRootKey(), 0).getBuf(HEAD_NODE_NAME, 0).getBuf("RESPONSE", 0);
				        rspcode = rspheadbuf.getString("RSP_CODE", 0);
				        rspdesc = rspheadbuf.getString("RSP_DESC", 0);	
	        		}catch(Exception e){
	        			logger.error("获取报文头返回 编码失败", e);
	        		}
	        	}
	        	// For "0000", the description is always replaced by the fixed success text,
	        	// whatever the reply carried.
	        	if(SUCCEDCODE.equals(rspcode)){
	        		rspcode = SUCCEDCODE;
			        rspdesc = SUCCEDDESC;
	        	}
	        	// head is changed in place, so the caller's AtomCommonInfo also ends up with the
	        	// resolved code and description.
	        	head.setRspcode(rspcode);
	            head.setRspdesc(rspdesc);
	            if(rspbodybuf != null){
	                objrsp = Buf2JavaBeanConverter.buf2JavaBean(
	                        rspbodybuf, rspClaz);
	            }
	        }
	        catch (Exception e) {
	            // This catch covers the code lookups and the bean conversion. Any escaping error
	            // yields code 30004.
	            logger.error("转换rsp databuf消息成javabean对象失败", e);
	            return AtomCommUtil.resutParamMap(reponsemap, head
	                    , "30004"
	                    , "转换rsp databuf消息成javabean对象失败" + e.getMessage());
	        }
	        return AtomCommUtil.resutParamMap(reponsemap, head, objrsp
	        		                  , head.getRspcode(), head.getRspdesc());
		
	}

	/**
	 * Retries by recursion: each failure with sendcount above zero sleeps, decrements and calls
	 * again. So sendcount 2 allows up to three attempts. After the last failure the response is
	 * still null and the method returns null.
	 */
	private static SOAPElement sendSoapSer(String servicename, ServiceResourceBean resource,SOAPMessage requestSoapMessage
		          , int sendcount, int sleeptime) throws Exception{
		SOAPMessage responseSoapMessage = null;
		IMsgSender sender = new WebServiceSender();
		try{
		// The service name is appended directly to the configured URL, so the configured base must
		// already end with a separator.
		responseSoapMessage = sender.send(resource.getUrl()+servicename, 
				requestSoapMessage, resource.getTimeOut());
		
		}catch(Exception e){
			if(sendcount == 0){
			    logger.error("发送soap消息失败", e);
			}
			else{
				logger.error("发送soap消息失败，重新发送,线程休眠 " + sleeptime);
				--sendcount;
				try {
					Thread.sleep(sleeptime);
				} catch (InterruptedException e1) {
					logger.error("", e1);
				}
				return sendSoapSer(servicename,resource,requestSoapMessage,sendcount, sleeptime);
			}
		}
		
		try {  
			return initWBHeaderMsg(responseSoapMessage);
        } 
		catch (Exception e) {  
			logger.error("initWBHeaderMsg 响应消息头转换失败", e);  
			throw e;
        }
	}
	
	/**
	 * Returns the first SOAPElement child of the body, skipping non-element nodes. A
	 * non-SOAPMessage argument, including null, returns null. An empty body raises 6200, and a
	 * SOAPException is turned into 6201.
	 */
	private static SOAPElement initWBHeaderMsg(Object promsg) throws Exception {
		if (promsg instanceof SOAPMessage) {
			SOAPMessage soap = (SOAPMessage) promsg;
			try {
				SOAPBody body = soap.getSOAPBody();
				Iterator<?> iter = body.getChildElements();
				
				SOAPElement rootElem = null;
				while(iter.hasNext()){
					Object o = iter.next();
					if(o instanceof SOAPElement){
						rootElem = (SOAPElement)o;
						break;
					}
				}
				if (rootElem == null)
					throw new AtomServiceException("6200", "SOAPBody is null!");
				return rootElem;
			} catch (SOAPException e) {
				logger.error("解析返回UNI_BSS_HEAD失败", e);
				throw new AtomServiceException("6201", "getSoapMsg error!");
			}
		} else {
			return null;
		}
	}
	
	
}

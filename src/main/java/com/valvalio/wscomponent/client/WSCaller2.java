/*
 * Sends a request bean to a configured web service as SOAP and turns the reply into a result map.
 * Both public entry points do the same steps. They read the head, request bean and response class
 * from the request map, read the service and operation names from the bean's root annotation,
 * resolve the province code, look up the endpoint and build the SOAP message with their own
 * builder. They then send it with retries and convert the reply. A failure at a stage returns
 * early through AtomCommUtil.resutParamMap with a code from 30000 to 30004, except message-build
 * and reply-parse failures, which are thrown.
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
import com.valvalio.wscomponent.util.JavaBean2ThreeEssMsg;
import com.valvalio.wscomponent.util.JavaBeanAndSoap;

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

public class WSCaller2 {
    private final static Logger logger = LoggerFactory.getLogger(WSCaller2.class);
    private static final String HEAD_NODE_NAME = "UNI_BSS_HEAD";// 消息头名称
    private static final String UNI_BSS_BODY = "UNI_BSS_BODY";// 消息体名称
    /**
     * A response code equal to this is kept, but its description is replaced by SUCCEDDESC,
     * dropping the remote text.
     */
    private static final String SUCCEDCODE = "0000";
    private static final String SUCCEDDESC = "成功";

    /**
     * <p>
     * Description:根据请求对象的注解找到服务地址，发送soap请求并解析响应
     * </p>
     * 
     * @param reqmap
     * AtomClientHelperUtil_HEAD、AtomClientHelperUtil_REQ、
     * AtomClientHelperUtil_RSP
     * @return 响应结果
     */
    public static Map call(Map reqmap) throws Exception {
        logger.info("ws 请求：{}", reqmap);
        AtomCommonInfo head = (AtomCommonInfo) reqmap.get(AtomClientHelper.HEAD);
        Object reqobj = reqmap.get(AtomClientHelper.REQ);
        @SuppressWarnings("rawtypes")
        Class rspclass = (Class) reqmap.get(AtomClientHelper.RSP);
        // Element 0 is passed on as the number of resends and element 1 as the pause in
        // milliseconds before each resend.
        int[] replayparam = AtomCommUtil.replayParam(reqmap);
        Map reponsemap = new HashMap(); // 手动设置返回编码和描述
        // 利用反射获取输入参数组信息
        Map<String, String> maproot = ClassReflectUtil.getClassrootAnnotation(reqobj);
        // A bean without the root annotation cannot be routed, so the call ends with code 30000
        // before any lookup.
        if (null == maproot) {
            return AtomCommUtil.resutParamMap(reponsemap, head, "30000", reqobj.getClass().getName()
                    + " javaBean对象错误，获取不到AtomService");
        }
        
        // 获取服务地址的配置信息

        String provCode = head.getProvinceCode(); // 获取请求报文中的省别编码
        // This has to run before the resource lookup, because the lookup is keyed by the province
        // code it returns.
        provCode=getProvinceCode(reqmap, provCode);
        // The annotation map is read by the keys "serviceName" and "operateName"; the service name
        // is also appended to the endpoint URL when sending.
        String serviceName = maproot.get("serviceName");
        String operationName = maproot.get("operateName");
        ServiceResourceBean resource = ServiceResourceHelper.getServiceResource(provCode, serviceName, operationName);
        // 如果服务地址未配置，则直接返回错误
        if (resource == null) {
            logger.error("服务地址未配置:服务名{},操作名{}", serviceName, operationName);
            return AtomCommUtil.resutParamMap(reponsemap, head, "30001", MessageFormat.format(
                    "服务地址未配置:服务名{0},操作名{1}", serviceName, operationName));
        }
        // 生成SOAPMessage
        SOAPMessage requestSoapMessage = createSoapMsg(reqobj, head);
        logger.debug("send soap messge =" + AtomCommUtil.soap2String(requestSoapMessage));
        // 发送SOAPMessage
        SOAPElement rootElement = sendSoapSer(serviceName, resource, requestSoapMessage, replayparam[0],
                replayparam[1]);
        // sendSoapSer yields null when no SOAPMessage came back, for example after every attempt
        // failed, and that case becomes code 30002.
        if (null == rootElement) {
            return AtomCommUtil.resutParamMap(reponsemap, head, "30002", "发送soap消息失败");
        }
        // 处理返回信息
        reponsemap = dealResponse(rootElement, head, rspclass);
        logger.info("ws 响应：{}", reponsemap);
        return reponsemap;
    }
    
    
    /**
     * Returns "99" when the operating-system type is "2", otherwise the code passed in.
     * AOP_OPER_SYS_TYPE takes precedence: if that key exists with value "1", the session under
     * KEY_EBPM_SESSION is never checked, even when its type is "2".
     */
    protected static String getProvinceCode(Map reqmap,String provCode){
        /*
         * 处理省别编码
         */
        if (reqmap.containsKey("AOP_OPER_SYS_TYPE")) {
            String operSysType = (String) reqmap.get("AOP_OPER_SYS_TYPE");
            if ("2".equals(operSysType)) {
                provCode = "99";
            }
        } else if (reqmap.containsKey("KEY_EBPM_SESSION")) {
            SessionData sd = (SessionData) reqmap.get("KEY_EBPM_SESSION");
            if ("2".equals(sd.getOpeSysType())) {
                provCode = "99";
            }
        }
        logger.info("省别编码：{}", provCode);
        return provCode;
        
    }

    /**
     * <p>
     * Description:以3gess报文格式发送soap请求并解析响应
     * </p>
     * 
     * @param reqmap
     * AtomClientHelperUtil_HEAD、AtomClientHelperUtil_REQ、
     * AtomClientHelperUtil_RSP
     * @return 响应结果
     */
    public static Map call3Gess(Map reqmap) throws Exception {
        logger.info("ws 3gess 请求：{}", reqmap);
        AtomCommonInfo head = (AtomCommonInfo) reqmap.get(AtomClientHelper.HEAD);
        Object reqobj = reqmap.get(AtomClientHelper.REQ);
        Class<?> rspclass = (Class<?>) reqmap.get(AtomClientHelper.RSP);
        int[] replayparam = AtomCommUtil.replayParam(reqmap);
        Map reponsemap = new HashMap(); // 手动设置返回编码和描述
        // 利用反射获取输入参数组信息
        Map<String, String> maproot = ClassReflectUtil.getClassrootAnnotation(reqobj);
        if (null == maproot) {
            return AtomCommUtil.resutParamMap(reponsemap, head, "30000", reqobj.getClass().getName()
                    + " javaBean对象错误，获取不到AtomService");
        }
        // 获取服务地址的配置信息

        String provCode = head.getProvinceCode(); // 获取请求报文中的省别编码
        provCode = getProvinceCode(reqmap, provCode);
        String serviceName = maproot.get("serviceName");
        String operationName = maproot.get("operateName");
        ServiceResourceBean resource = ServiceResourceHelper.getServiceResource(provCode, serviceName, operationName);
        // 如果服务地址未配置，则直接返回错误
        if (resource == null) {
            logger.error("服务地址未配置:服务名{},操作名{}", serviceName, operationName);
            return AtomCommUtil.resutParamMap(reponsemap, head, "30001", MessageFormat.format(
                    "服务地址未配置:服务名{0},操作名{1}", serviceName, operationName));
        }
        // 生成SOAPMessage
        SOAPMessage requestSoapMessage = null;
        // A build failure is logged and rethrown.
        try {
            // Only this builder differs from call; the rest of the path and the error codes are
            // the same.
            requestSoapMessage = JavaBean2ThreeEssMsg.javaBeanSoapMsg(reqobj, head);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("", e);
            throw e;
        }

        logger.debug("send soap messge =" + AtomCommUtil.soap2String(requestSoapMessage));
        // 发送SOAPMessage
        SOAPElement rootElement = sendSoapSer(serviceName, resource, requestSoapMessage, replayparam[0],
                replayparam[1]);
        if (null == rootElement) {
            return AtomCommUtil.resutParamMap(reponsemap, head, "30002", "发送soap消息失败");
        }
        // 处理返回信息
        reponsemap = dealResponse(rootElement, head, rspclass);
        logger.info("ws 3gess响应：{}", reponsemap);
        return reponsemap;
    }

    /**
     * <p>
     * Description:创建向外输出的SOAP消息对象
     * </p>
     * 
     * @param reqobj 请求对象
     * @param head 公共头信息
     * @return 生成的SOAP消息，创建失败时抛出异常
     */
    private static SOAPMessage createSoapMsg(Object reqobj, AtomCommonInfo head) throws Exception {
        // The error is logged and rethrown, so a build failure reaches the caller as an exception
        // and not as an error map.
        try {
            return JavaBeanAndSoap.javaBeanSoapMsg(reqobj, head);
        } catch (Exception e) {
            logger.error("创建soap消息失败", e);
            throw e;

        }
    }

    /**
     * <p>
     * Description:解析返回的信息
     * </p>
     * 
     * @param rootElement 响应根元素
     * @param head 公共头信息
     * @param rspClaz 响应对象类型
     * @return 响应结果
     */
    private static Map dealResponse(SOAPElement rootElement, AtomCommonInfo head, Class rspClaz) {
        Map reponsemap = new HashMap();
        DataBuf rspBuf = new DataBuf();
        try {
            // The reply's first body element is flattened into rspBuf; if this fails the result
            // carries code 30003.
            new Xml2BufConverter().xml2Buf(rootElement, "", rspBuf, 1);
        } catch (Exception e) {
            logger.error("转换resopnse消息失败", e);
            return AtomCommUtil.resutParamMap(reponsemap, head, "30003", "转换resopnse消息失败" + e.getMessage());

        }
        logger.debug("response databuf: {}", rspBuf);
        Object objrsp = null;
        try {
            String rspcode = null;
            String rspdesc = null;
            DataBuf rspbodybuf = null;

            // The body is looked up under the buffer's root entry at index 0; an exception here,
            // such as a missing root, falls to the outer catch and gives code 30004.
            if (rspBuf.getBuf(rspBuf.getRootKey(), 0).containsKey(UNI_BSS_BODY, 0)) {
                rspbodybuf = rspBuf.getBuf(rspBuf.getRootKey(), 0).getBuf(UNI_BSS_BODY, 0);
                try {
                    if (rspbodybuf.getBuf(rspbodybuf.getRootKey(), 0) instanceof DataBuf) {
                        DataBuf rspBodyRootBuf = rspbodybuf.getBuf(rspbodybuf.getRootKey(), 0);
                        // The body code is read only when RESP_CODE exists, and RESP_DESC is read
                        // with it; an error here is logged and leaves the code unset for the head
                        // fallback.
                        if (rspBodyRootBuf.containsKey("RESP_CODE", 0)) {
                            rspcode = rspbodybuf.getBuf(rspbodybuf.getRootKey(), 0).getString("RESP_CODE", 0);
                            rspdesc = rspbodybuf.getBuf(rspbodybuf.getRootKey(), 0).getString("RESP_DESC", 0);
                        }

                    }
                } catch (Exception e) {
                    logger.error("获取报文体返回 编码失败", e);
                }
            }
            // If neither source yields a code, rspcode stays null and the result carries no code.
            if (null == rspcode || "".equals(rspcode)) {
                // The fallback reads RSP_CODE and RSP_DESC from UNI_BSS_HEAD/RESPONSE; if that
                // path is missing the exception is logged and swallowed.
                try {
                    DataBuf rspheadbuf = rspBuf.getBuf(rspBuf.getRootKey(), 0).getBuf(HEAD_NODE_NAME, 0)
                            .getBuf("RESPONSE", 0);
                    rspcode = rspheadbuf.getString("RSP_CODE", 0);
                    rspdesc = rspheadbuf.getString("RSP_DESC", 0);
                } catch (Exception e) {
                    logger.error("获取报文头返回 编码失败", e);
                }
            }
            if (SUCCEDCODE.equals(rspcode)) {
                rspcode = SUCCEDCODE;
                rspdesc = SUCCEDDESC;
            }
            // The code and description are written onto the caller's head object, which the final
            // map is then built from.
            head.setRspcode(rspcode);
            head.setRspdesc(rspdesc);
            // Without a body no response bean is built, so the result carries a null bean with
            // whatever code the head gave.
            if (rspbodybuf != null)
                objrsp = Buf2JavaBeanConverter.buf2JavaBean(rspbodybuf, rspClaz);
        } catch (Exception e) {
            logger.error("转换rsp databuf消息成javabean对象失败", e);
            return AtomCommUtil.resutParamMap(reponsemap, head, "30004",
                    "转换rsp databuf消息成javabean对象失败" + e.getMessage());

        }
        // Both the code and the description come from the head, so a "0000" reply always carries
        // SUCCEDDESC.
        return AtomCommUtil.resutParamMap(reponsemap, head, objrsp, head.getRspcode(), head.getRspdesc());
    }

    /**
     * <p>
     * Description:发送报文Message，失败时按剩余次数重发
     * </p>
     * 
     * @param servicename 服务名
     * @param resource soap服务地址属性
     * @param requestSoapMessage 向外输出的SOAPMessage
     * @param sendcount 剩余重发次数
     * @param sleeptime 重发前休眠时间
     * @return 响应SOAPBody中的第一个元素
     */
    private static SOAPElement sendSoapSer(String servicename, ServiceResourceBean resource,
            SOAPMessage requestSoapMessage, int sendcount, int sleeptime) throws Exception {

        SOAPMessage responseSoapMessage = null;
        IMsgSender sender = new WebServiceSender();
        // The URL is the configured base URL with the service name appended, sent with the
        // configured timeout.
        try {
            responseSoapMessage = sender.send(resource.getUrl() + servicename, requestSoapMessage,
                    resource.getTimeOut());
        } catch (Exception e) {
            // With sendcount 0 the failure is only logged, responseSoapMessage stays null, and
            // initWBHeaderMsg below then returns null.
            if (sendcount == 0)
                logger.error("发送soap消息失败", e);
            else {
                logger.error("发送soap消息失败，重新发送,线程休眠 " + sleeptime);
                // Each resend lowers the count by one. Starting from 2, a request that keeps
                // failing is sent at most three times, with a pause before the second and third
                // sends.
                sendcount--;
                try {
                    Thread.sleep(sleeptime);
                } catch (InterruptedException e1) {
                    // An interrupted pause is logged and the resend still happens.
                    logger.error("", e1);
                }
                return sendSoapSer(servicename, resource, requestSoapMessage, sendcount, sleeptime);
            }
        }
        try {

            // Any error while reading the reply body is logged and rethrown to the caller.
            return initWBHeaderMsg(responseSoapMessage);
        } catch (Exception e) {
            logger.error("initWBHeaderMsg 响应消息头转换失败", e);
            throw e;
        }
    }

    /**
     * <p>
     * Description:获取响应SOAPBody中的第一个元素
     * </p>
     * 
     * @param promsg 响应消息
     * @return 非SOAPMessage时返回null
     * @throws Exception
     */
    private static SOAPElement initWBHeaderMsg(Object promsg) throws Exception {
        // Anything other than a SOAPMessage, including null, gives null rather than an exception.
        if (promsg instanceof SOAPMessage) {
            SOAPMessage soap = (SOAPMessage) promsg;
            try {
                SOAPBody body = soap.getSOAPBody();
                // Child nodes that are not SOAPElement are skipped, and the first element found is
                // returned; a body with no element raises code 6200.
                for (Iterator<?> iter = body.getChildElements(); iter.hasNext();) {
                    Object o = iter.next();
                    if (o instanceof SOAPElement) {
                        return (SOAPElement) o;
                    }
                }
                throw new AtomServiceException("6200", "SOAPBody is null!");
            } catch (SOAPException e) {
                logger.error("解析返回UNI_BSS_HEAD失败", e);
                throw new AtomServiceException("6201", "getSoapMsg error!");
            }
        }
        return null;

    }

}

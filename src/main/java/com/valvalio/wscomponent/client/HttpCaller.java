/*
 * Sends one request bean over HTTP and turns the XML reply into a result map. call takes the
 * header, request object and response class out of the incoming map, finds the endpoint for the
 * province, service and operation, builds the message and hands it to sendHttpSer, which resends
 * after a sleep when sending throws. The parsed reply fills the header's response code and
 * description, then dealResponse converts the SvcCont text into the response class. Most failures
 * return early through AtomCommUtil.resutParamMap with a code from 30000 to 30004.
 */
package com.valvalio.wscomponent.client;

import com.valvalio.common.msgs.datas.DataBuf;
import com.valvalio.common.utils.ClassReflectUtil;
import com.valvalio.utilcomponent.msgs.converters.Buf2JavaBeanConverter;
import com.valvalio.utilcomponent.msgs.converters.Xml2SmipleBufConverter;
import com.valvalio.wscomponent.bean.AtomCommonInfo;
import com.valvalio.wscomponent.config.ServiceResourceBean;
import com.valvalio.wscomponent.config.ServiceResourceHelper;
import com.valvalio.wscomponent.util.AtomClientHelper;
import com.valvalio.wscomponent.util.AtomCommUtil;
import com.valvalio.wscomponent.util.JavaBean2Http;

import java.net.MalformedURLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpCaller {
    private static final Logger logger = LoggerFactory.getLogger(HttpCaller.class);
    /**
     * Both route fields on the caller's header are overwritten with these values before anything
     * else.
     */
    private static final String ROUTE_TYPE = "00";
    private static final String ROUTE_VALUE = "00";


    public static Map call(Map reqmap) {


        //将所有系统通用消息头提前做处理
        AtomCommonInfo head = (AtomCommonInfo) reqmap.get(AtomClientHelper.HEAD);
        head.setRouteType(ROUTE_TYPE);
        head.setRouteValue(ROUTE_VALUE);
        Object reqobj = reqmap.get(AtomClientHelper.REQ);
        Class rspclass = (Class) reqmap.get(AtomClientHelper.RSP);

        /*获取参数*/
        int[] replayparam = AtomCommUtil.replayParam(reqmap);
        Map reponsemap = new HashMap();
        Map<String, String> maproot = ClassReflectUtil.getClassrootAnnotation(reqobj);
        // A request class without the expected root annotation gives a null map; its serviceName
        // entry also ends up appended to the endpoint URL.
        if (null == maproot) {
            return AtomCommUtil.resutParamMap(reponsemap, head, "30000", reqobj.getClass().getName() + " javaBean对象错误，获取不到AtomService");
        }
        String provCode=head.getProvinceCode();
        String serviceName=maproot.get("serviceName");
        String operationName=maproot.get("operateName");
        //获取服务地址、超时时间
        ServiceResourceBean resource=ServiceResourceHelper.getServiceResource(provCode,serviceName,operationName);
        if(resource==null){
            logger.error("服务地址未配置:服务名{},操作名{}",serviceName,operationName);
            return AtomCommUtil.resutParamMap(reponsemap, head, "30001", MessageFormat.format("服务地址未配置:服务名{0},操作名{1}",serviceName,operationName));
        }


        String requestHttpMessage=createHttpMsg(reqobj,head);
        logger.debug("send http messge ="+requestHttpMessage);

        // Null here means either every send failed or the reply was not parseable XML; both return
        // code 30002.
        Document rspdoc = sendHttpSer( serviceName,resource,requestHttpMessage,replayparam[0],replayparam[1]);
        if (null == rspdoc) {
            logger.error("http相应消息错误,不能解析成xml格式");
            return AtomCommUtil.resutParamMap(reponsemap, head, "30002", "发送http消息失败");
        }

        //rsp头处理
        try {
            initRspHeader(rspdoc, head);
        } catch (Exception e) {
            logger.error("initWBHeaderMsg 响应消息头转换失败", e);
        }

        return dealResponse(rspdoc, head, rspclass);
    }

    private static String createHttpMsg(Object reqobj, AtomCommonInfo head){
        try {
            return JavaBean2Http.javaBeanHttpMsg(reqobj, head);
        } catch (Exception e) {
            logger.error("创建http消息失败",e);
            return null;
        }
    }

    /**
     * Makes at most sendcount + 1 sends by recursing with sendcount lowered by one; sendcount 2
     * and sleeptime 3000 give up to three sends with a 3000 ms sleep before the second and third.
     */
    private static Document sendHttpSer(String servicename,ServiceResourceBean resource, String requestHttpMessage,int sendcount,int sleeptime){
        String responseHttpMessage=null;
        IMsgSender sender=new HttpServiceSender();
        try {
            responseHttpMessage=sender.send(resource.getUrl()+servicename, requestHttpMessage, resource.getTimeOut());
            try {
                // Parse failures of these two kinds return null at once with no resend.
                return AtomCommUtil.getDocumentFromXmlStr(responseHttpMessage);
            } catch (MalformedURLException e) {
                logger.error("",e);
                return null;
            } catch (DocumentException e) {
                logger.error("",e);
                return null;
            }

        } catch (Exception e) {
            if(0==sendcount){
                logger.error("发送http消息失败", e);
                return null;
            }
            logger.error("发送http消息失败，重新发送,线程休眠 "+sleeptime);
            sendcount--;
            try {
                // An interrupt during the sleep is only logged and the resend goes ahead.
                Thread.sleep(sleeptime);
            } catch (InterruptedException e1) {
                logger.error("",e1);
            }
            return sendHttpSer(servicename,resource,requestHttpMessage,sendcount,sleeptime);
        }
    }
    /**
     * 向AtomCommonInfo填充响应消息
     *
     * @param doc  响应的xml文档
     * @param head 从供应方获得的原生信息
     * @return AtomCommonInfo
     */
    private static AtomCommonInfo initRspHeader(
            Document doc, AtomCommonInfo head) {
        //设置为响应节点
        head.setActionCode("1");
        // actionCode is set before any lookup, so the header is marked as a response even if a
        // lookup below throws.
        Element root = doc.getRootElement();
        Element elrsp = root.element("Response");
        String elrspcode = elrsp.element("RspCode").getText();
        String elrspdesc = elrsp.element("RspDesc").getText();
        head.setRspcode(elrspcode);
        head.setRspdesc(elrspdesc);
        return head;
    }

    /**
     * @param doc      公用结构标准xml文档
     * @param head     响应消息头对象
     * @param rspClaz  response的javabean类
     * @return 响应结果Map
     */
    private static Map dealResponse(Document doc, AtomCommonInfo head,
                                     Class rspClaz) {
        //获取Response中的返回值CDATA
        Map reponsemap = new HashMap();
        //解析CDATA中内容转换成databuff,rspdata中仅包含响应业务代码报文
        DataBuf bufrsp = null;
        try {

            // When SvcCont is missing or its text is empty, bufrsp stays null and is passed on to
            // the bean conversion as is.
            if (doc.selectSingleNode("/UniBSS/SvcCont") != null
                    && !"".equals(doc.selectSingleNode("/UniBSS/SvcCont")
                    .getText())) {
                String rescont = doc.selectSingleNode("/UniBSS/SvcCont")
                        .getText();

                try {
                    // A failure here or in the XPath lookups above returns code 30003.
                    bufrsp = (DataBuf) Xml2SmipleBufConverter.xml2databuff(rescont);
                } catch (Exception ex) {
                    logger.error("convert rspobj error: " + rescont, ex);
                    //供应移对返回报文异常容错处理
                    return AtomCommUtil.resutParamMap(reponsemap, head, "30003", "转换resopnse消息失败" + ex.getMessage());
                }
            }
        } catch (Exception e) {
            logger.error("转换resopnse消息失败", e);
            //供应移对返回报文异常容错处理
            return AtomCommUtil.resutParamMap(reponsemap, head, "30003", "转换resopnse消息失败" + e.getMessage());
        }
        //转换resdatabuffer成期望返回的javabean对象
        Object objrsp = null;
        try {
            objrsp = Buf2JavaBeanConverter.buf2JavaBean(bufrsp, rspClaz);
        } catch (Exception e) {
            logger.error("转换rsp databuf消息成javabean对象失败", e);
            //供应移对返回报文异常容错处理
            return AtomCommUtil.resutParamMap(reponsemap, head, "30004", "转换rsp databuf消息成javabean对象失败" + e.getMessage());
        }

        // On success the result carries the header's code and description, which are the values
        // initRspHeader copied from the reply.
        return AtomCommUtil.resutParamMap(reponsemap, head, objrsp, head.getRspcode(), head.getRspdesc());
    }
}

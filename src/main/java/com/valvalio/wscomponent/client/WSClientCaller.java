/*
 * Sends an XML request, held as a DataBuf, to a configured web service and returns the parsed
 * reply as a DataBuf. The string overloads parse the XML, with or without blank filtering, and
 * hand it to call(DataBuf). That method normalizes the head's province and route codes, adds an
 * attachment node if none exists, converts the buffer to SOAP and picks the endpoint by route key
 * or province. It sends once and converts the first body element back into a DataBuf. Service and
 * operation names are fixed per instance, while routeKey is instance state kept for later calls.
 */
package com.valvalio.wscomponent.client;

import com.valvalio.common.exception.AtomServiceException;
import com.valvalio.common.msgs.datas.DataBuf;
import com.valvalio.utilcomponent.msgs.converters.Buf2SoapConverter;
import com.valvalio.utilcomponent.msgs.converters.Xml2BufConverter;
import com.valvalio.utilcomponent.msgs.converters.Xml2SmipleBufConverter;
import com.valvalio.utilcomponent.msgs.converters.Xml2SmipleBufWithBlankConverter;
import com.valvalio.wscomponent.config.ServiceResourceBean;
import com.valvalio.wscomponent.config.ServiceResourceHelper;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;

import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WSClientCaller {
    private final static Logger logger = LoggerFactory.getLogger(WSClientCaller.class);
    private static final String HEAD_NODE_NAME = "UNI_BSS_HEAD";
    public static final String ATTACHED_NODE_NAME="UNI_BSS_ATTACHED";
    public static final String MEDIA_NODE_NAME="MEDIA_INFO";
    
    private String serviceName;//第三方webserver服务名
    private String operateName;//第三方webserver操作名
    /**
     * Once set by an overload, the route key stays on the instance and also routes later calls
     * that take no key.
     */
    private String routeKey;
    
    public WSClientCaller(String serviceName,String operateName){
        this.serviceName= serviceName;
        this.operateName=operateName;
    }
    
    public DataBuf call(String routeKey,String xml) throws Exception {
        this.routeKey=routeKey;
        return call(xml,true);
    }
    
    public DataBuf call(String xml) throws Exception {
        return call(xml,true);
    }
    
    /**
     * isFilter chooses Xml2SmipleBufConverter when true and Xml2SmipleBufWithBlankConverter when
     * false.
     */
    public DataBuf call(String xml,boolean isFilter) throws Exception {
        DataBuf buf=null;
        if(isFilter){
            buf=(DataBuf)Xml2SmipleBufConverter.xml2databuff(xml);
        }else{
            buf=(DataBuf)Xml2SmipleBufWithBlankConverter.xml2databuff(xml);
        }
        return call(buf);
    }
    
    public DataBuf call(String routeKey,String xml,boolean isFilter) throws Exception {
        this.routeKey=routeKey;
        DataBuf buf=null;
        if(isFilter){
            buf=(DataBuf)Xml2SmipleBufConverter.xml2databuff(xml);
        }else{
            buf=(DataBuf)Xml2SmipleBufWithBlankConverter.xml2databuff(xml);
        }
        return call(buf);
    }
    
    public DataBuf call(DataBuf buf) throws Exception {
        // addAttachInfo changes the buffer in place, so it must run before buf2Soap for the
        // trimmed codes and the attachment node to be sent.
        String provCode=addAttachInfo(buf);       
        SOAPMessage reqMsg=Buf2SoapConverter.buf2Soap(buf,this.serviceName);
        printSoapMessage("请求:",reqMsg);
        // Without a route key each call is routed by its own head's province.
        String route=routeKey;
        // StringUtils.isEmpty treats both null and "" as having no route key.
        if(StringUtils.isEmpty(route)){
            route=provCode;
        }
        ServiceResourceBean resource=ServiceResourceHelper.getServiceResource(route, 
                this.serviceName, this.operateName);
        WebServiceSender sender = new WebServiceSender();
        // The send is tried once, with no resend; any send exception goes straight to the caller.
        SOAPMessage rspMsg=sender.send(resource.getUrl() + this.serviceName, reqMsg, resource.getTimeOut());
        SOAPElement rspRootEle=getRootEle(rspMsg);
        DataBuf rspBuf=new DataBuf();
        // getRootEle returns null when the reply is not a SOAPMessage.
        new Xml2BufConverter().xml2Buf(rspRootEle, "", rspBuf, 1);
        return rspBuf;
    }
    
    private String addAttachInfo(DataBuf buf) throws Exception {
        logger.info("输入DataBuf: " + buf);
        logger.debug("收到XML报文："+System.currentTimeMillis());
        String rootName=buf.getRootKey();
        DataBuf rootBuf=buf.getBuf(rootName,0);
        // The path root/UNI_BSS_HEAD/COM_BUS_INFO/PROVINCE_CODE must exist in the request.
        DataBuf headBuf=rootBuf.getBuf(HEAD_NODE_NAME,0);
        DataBuf comBusiBuf=headBuf.getBuf("COM_BUS_INFO",0);
        String provCode=comBusiBuf.getString("PROVINCE_CODE",0).trim();
        // A province code longer than two characters keeps only its last two, so "0011" becomes
        // "11", and the shortened value is written back into the buffer.
        if(provCode.length()>2){
            provCode=provCode.substring(provCode.length()-2);
            comBusiBuf.put("PROVINCE_CODE", provCode, 0);
        }
        DataBuf routeBuf=headBuf.getBuf("ROUTING",0);
        String routeType=routeBuf.getString("ROUTE_TYPE", 0).trim();
        String routeValue=routeBuf.getString("ROUTE_VALUE", 0).trim();
        // For route type "00" the route value is shortened the same way and returned in place of
        // the province code. With ROUTE_VALUE "11" the endpoint is looked up under "11"; other
        // route types return the province code.
        if("00".equals(routeType)){
            if(routeValue.length()>2){
                routeValue=routeValue.substring(routeValue.length()-2);
                routeBuf.put("ROUTE_VALUE", routeValue,0);
            }
            provCode = routeValue;
        }
        // An existing UNI_BSS_ATTACHED node is left as is; only a missing one is added, holding an
        // empty MEDIA_INFO.
        if(!rootBuf.containsKey(ATTACHED_NODE_NAME, 0)){
            DataBuf metaBuf=new DataBuf();
            metaBuf.put(MEDIA_NODE_NAME,"",0);
            rootBuf.put(ATTACHED_NODE_NAME, metaBuf,0);
        }
        return provCode;
    }
    
    /**
     * The whole serialized request is written to the info log, prefixed by the remark.
     */
    private void printSoapMessage(String remark,SOAPMessage soap) throws Exception{
        ByteArrayOutputStream bos=new ByteArrayOutputStream();
        soap.writeTo(bos);
        logger.info(remark+bos.toString());
    }
    
    /**
     * Returns the first SOAPElement in the reply body, code 6200 when the body has none, and null
     * when the argument is not a SOAPMessage.
     */
    private static SOAPElement getRootEle(Object promsg) throws Exception {
        if (promsg instanceof SOAPMessage) {
            SOAPMessage soap = (SOAPMessage) promsg;
            try {
                SOAPBody body = soap.getSOAPBody();
                for (Iterator<?> iter = body.getChildElements(); iter.hasNext();) {
                    Object o = iter.next();
                    if (o instanceof SOAPElement) {
                        return (SOAPElement) o;
                    }
                }
                throw new AtomServiceException("6200", "SOAPBody is null!");
            } catch (SOAPException e) {
                logger.error("解析返回SOAPMessage失败", e);
                throw new AtomServiceException("6201", "getSoapMsg error!");
            }
        }
        return null;

    }

    public static void main(String[] args) throws Exception{
        String xml="      <UNI_OPERATE_DB_INPUT>         <UNI_BSS_HEAD>            <ORIG_DOMAIN>UESS</ORIG_DOMAIN>            <SERVICE_NAME>ESSDBOperateSer</SERVICE_NAME>            <OPERATE_NAME>operateDB</OPERATE_NAME>            <ACTION_CODE>0</ACTION_CODE>            <ACTION_RELATION>0</ACTION_RELATION>            <ROUTING>               <ROUTE_TYPE>00</ROUTE_TYPE>               <ROUTE_VALUE>11</ROUTE_VALUE>            </ROUTING>            <PROC_ID>11201304180000000011143164</PROC_ID>            <TRANS_IDO>2013041802550811143171</TRANS_IDO>            <PROCESS_TIME>20130418145942</PROCESS_TIME>            <COM_BUS_INFO>               <OPER_ID>testoper01</OPER_ID>               <PROVINCE_CODE>11</PROVINCE_CODE>               <EPARCHY_CODE>110</EPARCHY_CODE>               <CITY_CODE>110</CITY_CODE>               <CHANNEL_ID>11a0399</CHANNEL_ID>               <CHANNEL_TYPE>1020100</CHANNEL_TYPE>               <ACCESS_TYPE>99</ACCESS_TYPE>               <ORDER_TYPE>01</ORDER_TYPE>            </COM_BUS_INFO>            <SP_RESERVE>               <TRANS_IDC>1111111111111</TRANS_IDC>               <CUTOFFDAY>20130418</CUTOFFDAY>               <OSNDUNS>0400</OSNDUNS>               <HSNDUNS>0400</HSNDUNS>               <CONV_ID>20110322202800100</CONV_ID>            </SP_RESERVE>            <TEST_FLAG>0</TEST_FLAG>            <MSG_SENDER>0400</MSG_SENDER>            <MSG_RECEIVER>1000</MSG_RECEIVER>         </UNI_BSS_HEAD>         <UNI_BSS_BODY>            <UNI_OPERATE_DB_REQ xmlns:n1634486377=\"http://ws.example/ESSDBOperateSer/unibssBody/operateDBReq\">               <IDATASET>                  <OPERATE_TYPE>update</OPERATE_TYPE>                  <SQL_REF>INS_PHONE_USE_BY_NBR</SQL_REF>                  <IDATA>                     <KEY>SERIAL_NUMBER</KEY>                     <VALUE>10000000000</VALUE>                  </IDATA>                <IDATA>             <KEY>VPRODUCT_ID</KEY>              <VALUE></VALUE>           </IDATA>               </IDATASET>            </UNI_OPERATE_DB_REQ>         </UNI_BSS_BODY>      </UNI_OPERATE_DB_INPUT>";
        String serviceName="ESSDBOperateSer";
        String operateName="operateDB";
        WSClientCaller call=new WSClientCaller(serviceName,operateName);
        // Passing false parses the sample with the blank-keeping converter; the route type "00"
        // with value "11" picks the endpoint.
        call.call(xml,false);
    }
    
}

/*
 * Sends a SOAP request by HTTP POST and parses the reply as a SOAP message. send turns a
 * SOAPMessage request into a UTF-8 string through soap2String. sendMessage posts that string as
 * text/xml from a new HttpClient, using the given timeout for both connecting and reading. The
 * reply body is parsed by a static MessageFactory that is created once when the class loads. The
 * result is returned cast to the caller's type, or null when the response has no body stream.
 */
package com.valvalio.wscomponent.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPMessage;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 发送WebService（soap协议）格式消息
 */
public class WebServiceSender implements IMsgSender {

    private static final Logger logger = LoggerFactory.getLogger("atom");

    /**
     * 共享的SOAP消息工厂
     */

    private static MessageFactory messageFactory = null;

    static {
        try {
            // Created once at class load and shared by every instance; if creation fails the error
            // is logged and the field stays null.
            messageFactory = MessageFactory.newInstance();
        } catch (Exception e) {
            logger.error("MessageFactory create fail",e);
        }
    }

    /**
     * 发送soap请求消息
     */
    @Override
    public <T> T send(String url, Object requestObj, int timeOut) throws Exception {
        String reqMsgXml = null;

        // Only a SOAPMessage is serialized; any other request object leaves reqMsgXml null, which
        // sendMessage posts as an empty body.
        if(requestObj instanceof SOAPMessage)
            reqMsgXml = soap2String((SOAPMessage)requestObj);
 
        SOAPMessage rspSoap = sendMessage(url, reqMsgXml, timeOut);
        
        /**
         * 返回值类型为SOAPMessage
         */
        return (T) rspSoap;
    }
    /**
     * soap转换成String
     * @param requestObj
     * @return
     * @throws Exception 
     */
    private String soap2String(SOAPMessage requestObj ) throws Exception{
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        requestObj.writeTo(out);
        return out.toString("UTF-8");
    }
    /**
     * 发送消息
     * 
     * @param url 服务地址
     * @param input 需发送的消息
     * @param timeOut 发送超时时间
     * @return 返回的soap消息，无返回内容时为null
     */
    private SOAPMessage sendMessage(String url, String input,
                                    int timeOut) throws Exception {

        logger.warn("调用地址：{}, 超时时间设置：{}", url,timeOut);

        logger.warn("请求soap request 消息：{}", input);
        PostMethod postMethod = new PostMethod(url);
        byte[] dataAsBytes = null;

        if (input == null) {
            logger.error("Send a empty post");
            dataAsBytes = new byte[0];
        } else {
            dataAsBytes = input.getBytes("UTF-8");
        }
        InputStream is = new ByteArrayInputStream(dataAsBytes, 0,dataAsBytes.length);
        RequestEntity entity = new InputStreamRequestEntity(is,dataAsBytes.length,"text/xml;charset=UTF-8");
        postMethod.setRequestEntity(entity);
        postMethod.addRequestHeader("SOAPAction", "");
        postMethod.setRequestHeader("Connection","close");

        // 超时设置
        HttpClient httpClient = new HttpClient();
        // The same timeOut value, in milliseconds, limits both the connection attempt and each
        // socket read.
        httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(timeOut);// 设置连接超时
        httpClient.getHttpConnectionManager().getParams().setSoTimeout(timeOut);// 设置读数据超时


        httpClient.executeMethod(postMethod);
        InputStream in = postMethod.getResponseBodyAsStream(); // 获取返回的流

        // A null stream means no response body, so the caller receives null instead of a
        // SOAPMessage.
        if (null == in) {
            return null;
        }

        SOAPMessage rspMessage = messageFactory.createMessage(new MimeHeaders(),in);
        // The parsed response is serialized again only for this log line.
        logger.warn(" 返回soap response 消息：{}", soap2String(rspMessage));
        return rspMessage;
    }

}

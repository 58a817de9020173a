/*
 * Posts one message string to a URL with Apache Commons HttpClient and returns the URL-decoded
 * response body.
 */
package com.valvalio.wscomponent.client;

import java.net.URLDecoder;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpServiceSender implements IMsgSender {
    private static final Logger logger= LoggerFactory.getLogger(HttpServiceSender.class);
    //todo 关连接的还没写
    @Override
    public String send(String url, Object requestObj,int timeOut) throws Exception{
        // The request must be a String; any other type fails this cast with a ClassCastException.
        String msg=(String)requestObj;
        logger.warn("请求："+msg);
        HttpClient client = new HttpClient();
        HttpMethod postMethod = new PostMethod(url);// 请求URL
        NameValuePair[] data = new NameValuePair[] { new NameValuePair("xmlmsg", msg) };
        // The message travels as the xmlmsg query-string parameter rather than in the body.
        postMethod.setQueryString(data);// 请求参数放入查询串
        // 设置短链接
        postMethod.setRequestHeader("Connection", "close");
        postMethod.addRequestHeader("Content-type",
                "application/x-www-form-urlencoded; charset=UTF-8");
        client.getParams().setParameter(HttpMethodParams.HTTP_CONTENT_CHARSET,
                "UTF-8");
        client.getHttpConnectionManager().getParams()
                .setConnectionTimeout(timeOut);
        client.getHttpConnectionManager().getParams().setSoTimeout(timeOut);
        // The status code is not read; whatever body arrives is decoded and returned.
        client.executeMethod(postMethod); // 执行Post请求
        String response = postMethod.getResponseBodyAsString();
        // Decoding as form data turns '+' into a space and %-sequences into UTF-8 characters.
        response = URLDecoder.decode(response, "UTF-8");
        logger.warn("返回："+response);
        return response;
    }
}

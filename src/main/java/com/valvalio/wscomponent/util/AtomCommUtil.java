/*
 * Builds and parses the messages exchanged with the web-service layer. genSoapHead flattens an
 * AtomCommonInfo header into a string map, and initHeaderElement writes that map's keys under a
 * SOAP header element as nested child elements, so the two methods must agree on the key names.
 * resutParamMap stamps a result code onto the header and stores header and payload in a caller's
 * map. The remaining helpers parse XML with dom4j, add a placeholder attachment node to an
 * IDataBuf, read retry settings, and serialize a SOAPMessage to text.
 */
package com.valvalio.wscomponent.util;

import com.valvalio.common.msgs.datas.DataBuf;
import com.valvalio.common.msgs.datas.IDataBuf;
import com.valvalio.wscomponent.bean.AtomCommonInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class AtomCommUtil{

    private static final Logger log = LoggerFactory.getLogger(AtomCommUtil.class);
    
    private final static String ATTACHED_NODE_NAME = "UNI_BSS_ATTACHED";
    
    private final static String MEDIA_NODE_NAME = "MEDIA_INFO";
    
    /**
     * Reads the retry count and sleep time from the request map and returns them as {errcount,
     * sleepmin}. Missing or empty entries keep the defaults of 0 and 3000.
     */
    public  static int[] replayParam(Map reqmap) {
        int[] param = new int[2];
        int errcount = 0;
        int sleepmin = 30 * 100;
        try {
            String sendcount = (String) reqmap.get(AtomClientHelper.ERRCOUNT);
            if (null != sendcount && !"".equals(sendcount)) {
                errcount = Integer.parseInt(sendcount);
            }

            String sleeptime = (String) reqmap.get(AtomClientHelper.SLEEPTIME);
            if (null != sleeptime && !"".equals(sleeptime)) {
                sleepmin = Integer.parseInt(sleeptime);
            }
        }
        catch (Exception e) {
            errcount = 0;
            sleepmin = 30 * 100;
        }
        param[0] = errcount;
        param[1] = sleepmin;
        return param;

    }
    
    /**
     * 填写返回值
     * 
     * @param inmap
     * @param head
     * @param rspcode
     * @param rspdesc
     * @return
     */
    public static Map resutParamMap(Map inmap, AtomCommonInfo head, String rspcode, String rspdesc) {
        // Delegates with a null payload, so the RSP entry is put into the map with a null value.
        return resutParamMap(inmap, head, null, rspcode, rspdesc);
    }
    
    /**
     * 填写返回值
     * 
     * @param inmap
     * @param head
     * @param obj
     * @param rspcode
     * @param rspdesc
     * @return
     */
    public static Map resutParamMap(Map inmap, AtomCommonInfo head, Object obj, String rspcode, String rspdesc) {
        // "1" is the same action code genSoapHead uses for a response message. The caller's head
        // and inmap are both changed in place, and the same map is returned.
        head.setActionCode("1");
        head.setRspcode(rspcode);
        head.setRspdesc(rspdesc);
        inmap.put(AtomClientHelper.HEAD, head);
        inmap.put(AtomClientHelper.RSP, obj);
        return inmap;
    }
    
    /**
     * 从xml字符串中获取document对象
     * 
     * @param xmlStr
     *            String
     * @throws DocumentException
     * @throws MalformedURLException
     * @return Document
     */
    public static Document getDocumentFromXmlStr(String xmlStr) throws MalformedURLException, DocumentException {

        // getBytes() encodes with the platform default charset, so the bytes the parser sees
        // depend on that setting.
        ByteArrayInputStream stream = new ByteArrayInputStream(xmlStr.getBytes());
        SAXReader reader = new SAXReader();
        // 禁止加载外部实体
        try {
            // Turns off external entities and external DTD loading before parsing. If the parser
            // rejects a feature, the catch below only logs it and parsing goes ahead with that
            // feature unchanged.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
        catch (SAXException e) {
            log.warn("", e);
        }
        return reader.read(stream);
    }

    /**
     * 从文件名中读取Document对象
     * 
     * @param fileName
     *            String xml文件名
     * @throws MalformedURLException
     * @throws DocumentException
     * @return the Document
     */
    public static Document getDocumentFromFile(String fileName) throws MalformedURLException, DocumentException {

        return getDocumentFromFile(new File(fileName));
    }

    /**
     * 从文件中读取Document对象
     * 
     * @param file
     *            File xml文件
     * @return the Document
     * @throws MalformedURLException
     * @throws DocumentException
     */
    public static Document getDocumentFromFile(File file) throws MalformedURLException, DocumentException {
        SAXReader reader = new SAXReader();
        // Parses the file directly with a new reader on each call; no parser features are set.
        return reader.read(file);
    }
    
    /**
     * 向数据结构中加入meta信息，放入MEDIA_INFO
     * 
     * @param rootBuf
     */
    public static void addMetaBuf(IDataBuf rootBuf) throws Exception {
        // Only adds the attachment node when none exists at index 0, so repeated calls leave an
        // existing node untouched. The new node holds a single MEDIA_INFO entry with the text
        // "nothing".
        if (!rootBuf.containsKey(ATTACHED_NODE_NAME, 0)) {
            IDataBuf metaBuf = new DataBuf();
            metaBuf.put(MEDIA_NODE_NAME, "nothing", 0);
            rootBuf.put(ATTACHED_NODE_NAME, metaBuf, 0);
        }
    }

    /**
     * 把soap对象转换成字符串
     * 
     * @param requestObj
     * 
     */
    public static String soap2String(SOAPMessage requestObj) {

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            // Writes the whole message, envelope plus any attachments, into memory and decodes it
            // as UTF-8.
            requestObj.writeTo(out);
            return out.toString("UTF-8");
        }
        catch (SOAPException e) {
            log.error("", e);
        }
        catch (IOException e) {
            log.error("", e);
        }
        // Both failure paths are logged and end here. A caller cannot tell a failed serialization
        // from an empty message.
        return "";
    }
    
    /**
     * 把soapheader信息写入到头对象当中
     * 
     * @param elem
     * @param map
     * @throws SOAPException
     * 
     */
    public static void initHeaderElement(SOAPElement elem, Map<String, String> map) throws SOAPException {

        // Every child takes elem's prefix and namespace, and the children are appended in this
        // fixed order. A key missing from the map still produces its element, with empty text.
        SOAPElement e = elem.addChildElement("ORIG_DOMAIN", elem.getPrefix(), elem.getNamespaceURI());
        String temp = map.get("ORIG_DOMAIN");
        e.setValue(temp == null ? "" : temp);

        e = elem.addChildElement("SERVICE_NAME", elem.getPrefix(), elem.getNamespaceURI());
        temp = map.get("SERVICE_NAME");
        e.setValue(temp == null ? "" : temp);

        e = elem.addChildElement("OPERATE_NAME", elem.getPrefix(), elem.getNamespaceURI());
        temp = map.get("OPERATE_NAME");
        e.setValue(temp == null ? "" : temp);

        e = elem.addChildElement("ACTION_CODE", elem.getPrefix(), elem.getNamespaceURI());
        temp = map.get("ACTION_CODE");
        e.setValue(temp == null ? "" : temp);

        e = elem.addChildElement("ACTION_RELATION", elem.getPrefix(), elem.getNamespaceURI());
        temp = map.get("ACTION_RELATION");
        e.setValue(temp == null ? "" : temp);

        // ROUTE_TYPE and ROUTE_VALUE are nested inside a ROUTING wrapper, not placed directly
        // under elem.
        e = elem.addChildElement("ROUTING", elem.getPrefix(), elem.getNamespaceURI());
        SOAPElement c = e.addChildElement("ROUTE_TYPE", elem.getPrefix(), elem.getNamespaceURI());
        temp = map.get("ROUTE_TYPE");
        c.setValue(temp == null ? "" : temp);
        c = e.addChildElement("ROUTE_VALUE", elem.getPrefix(), elem.getNamespaceURI());
        temp = map.get("ROUTE_VALUE");
        c.setValue(temp == null ? "" : temp);

        e = elem.addChildElement("PROC_ID", elem.getPrefix(), elem.getNamespaceURI());
        temp = map.get("PROC_ID");
        e.setValue(temp == null ? "" : temp);

        e = elem.addChildElement("TRANS_IDO", elem.getPrefix(), elem.getNamespaceURI());
        temp = map.get("TRANS_IDO");
        e.setValue(temp == null ? "" : temp);

        e = elem.addChildElement("TRANS_IDH", elem.getPrefix(), elem.getNamespaceURI());
        temp = map.get("TRANS_IDH");
        e.setValue(temp == null ? "" : temp);

        e = elem.addChildElement("PROCESS_TIME", elem.getPrefix(), elem.getNamespaceURI());
        temp = map.get("PROCESS_TIME");
        e.setValue(temp == null ? "" : temp);

        // The eight business fields from OPER_ID through ORDER_TYPE go inside COM_BUS_INFO, in
        // this order.
        e = elem.addChildElement("COM_BUS_INFO", elem.getPrefix(), elem.getNamespaceURI());
        c = e.addChildElement("OPER_ID", elem.getPrefix(), elem.getNamespaceURI());
        temp = map.get("OPER_ID");
        c.setValue(temp == null ? "" : temp);
        c = e.addChildElement("PROVINCE_CODE", elem.getPrefix(), elem.getNamespaceURI());
        temp = map.get("PROVINCE_CODE");
        c.setValue(temp == null ? "" : temp);
        c = e.addChildElement("EPARCHY_CODE", elem.getPrefix(), elem.getNamespaceURI());
        temp = map.get("EPARCHY_CODE");
        c.setValue(temp == null ? "" : temp);
        c = e.addChildElement("CITY_CODE", elem.getPrefix(), elem.getNamespaceURI());
        temp = map.get("CITY_CODE");
        c.setValue(temp == null ? "" : temp);
        c = e.addChildElement("CHANNEL_ID", elem.getPrefix(), elem.getNamespaceURI());
        temp = map.get("CHANNEL_ID");
        c.setValue(temp == null ? "" : temp);
        c = e.addChildElement("CHANNEL_TYPE", elem.getPrefix(), elem.getNamespaceURI());
        temp = map.get("CHANNEL_TYPE");
        c.setValue(temp == null ? "" : temp);
        c = e.addChildElement("ACCESS_TYPE", elem.getPrefix(), elem.getNamespaceURI());
        temp = map.get("ACCESS_TYPE");
        c.setValue(temp == null ? "" : temp);
        c = e.addChildElement("ORDER_TYPE", elem.getPrefix(), elem.getNamespaceURI());
        temp = map.get("ORDER_TYPE");
        c.setValue(temp == null ? "" : temp);

        // TRANS_IDC, CUTOFFDAY, OSNDUNS, HSNDUNS and CONV_ID go inside SP_RESERVE.
        e = elem.addChildElement("SP_RESERVE", elem.getPrefix(), elem.getNamespaceURI());
        c = e.addChildElement("TRANS_IDC", elem.getPrefix(), elem.getNamespaceURI());
        temp = map.get("TRANS_IDC");
        c.setValue(temp == null ? "" : temp);
        c = e.addChildElement("CUTOFFDAY", elem.getPrefix(), elem.getNamespaceURI());
        temp = map.get("CUTOFFDAY");
        c.setValue(temp == null ? "" : temp);
        c = e.addChildElement("OSNDUNS", elem.getPrefix(), elem.getNamespaceURI());
        temp = map.get("OSNDUNS");
        c.setValue(temp == null ? "" : temp);

        c = e.addChildElement("HSNDUNS", elem.getPrefix(), elem.getNamespaceURI());
        temp = map.get("HSNDUNS");
        c.setValue(temp == null ? "" : temp);

        c = e.addChildElement("CONV_ID", elem.getPrefix(), elem.getNamespaceURI());
        temp = map.get("CONV_ID");
        c.setValue(temp == null ? "" : temp);

        // The last three elements return to the top level under elem, after the SP_RESERVE group.
        e = elem.addChildElement("TEST_FLAG", elem.getPrefix(), elem.getNamespaceURI());
        temp = map.get("TEST_FLAG");
        e.setValue(temp == null ? "" : temp);

        e = elem.addChildElement("MSG_SENDER", elem.getPrefix(), elem.getNamespaceURI());
        temp = map.get("MSG_SENDER");
        e.setValue(temp == null ? "" : temp);

        e = elem.addChildElement("MSG_RECEIVER", elem.getPrefix(), elem.getNamespaceURI());
        temp = map.get("MSG_RECEIVER");
        e.setValue(temp == null ? "" : temp);
    }
    
    /**
     * 生成Map对象，用来填充报文头信息中的内容
     * 
     * @param sername
     *            服务名
     * @param oprname
     *            操作名
     * @param head
     *            头对象
     * @param isReqmsg
     *            true 请求报文 false 响应报文
     * @return
     * 
     */
    public static Map genSoapHead(String sername, String oprname, AtomCommonInfo head, boolean isReqmsg) {

        // The keys here match those read by initHeaderElement. Values come straight from the
        // getters and may be null; initHeaderElement turns null into empty text.
        Map headerValuesMap = new HashMap();
        headerValuesMap.put("ORIG_DOMAIN", head.getOrigDomain());
        headerValuesMap.put("SERVICE_NAME", sername);
        headerValuesMap.put("OPERATE_NAME", oprname);
        // Request messages get action code "0" and responses get "1".
        if (isReqmsg) {
            headerValuesMap.put("ACTION_CODE", "0");
        }
        else {
            headerValuesMap.put("ACTION_CODE", "1");
        }
        headerValuesMap.put("ACTION_RELATION", head.getActionRelation());
        headerValuesMap.put("ROUTE_TYPE", head.getRouteType());
        headerValuesMap.put("ROUTE_VALUE", head.getRouteValue());
        headerValuesMap.put("PROC_ID", head.getProcId());
        headerValuesMap.put("TRANS_IDO", head.getTransIdo());
        headerValuesMap.put("PROCESS_TIME", head.getProcessTime());
        // TRANS_IDH is filled from getProcId(), the same value put under PROC_ID.
        headerValuesMap.put("TRANS_IDH", head.getProcId());
        headerValuesMap.put("OPER_ID", head.getOperId());
        headerValuesMap.put("PROVINCE_CODE", head.getProvinceCode());
        headerValuesMap.put("EPARCHY_CODE", head.getEparchyCode());
        headerValuesMap.put("CITY_CODE", head.getCityCode());
        headerValuesMap.put("CHANNEL_ID", head.getChannelId());
        headerValuesMap.put("CHANNEL_TYPE", head.getChannelType());
        headerValuesMap.put("ACCESS_TYPE", head.getAccessType());
        headerValuesMap.put("ORDER_TYPE", head.getOrderType());
        // A new formatter is created on each call, so no SimpleDateFormat instance is shared
        // between threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        // Computed anew on each call from the origin domain by the head object.
        headerValuesMap.put("TRANS_IDC", head.createTranIdc(head.getOrigDomain()));
        // The cut-off day is today's date as eight digits: year, month, day.
        headerValuesMap.put("CUTOFFDAY", sdf.format(new Date()));
        headerValuesMap.put("OSNDUNS", head.getOsnduns());
        headerValuesMap.put("HSNDUNS", head.getHsnduns());
        headerValuesMap.put("CONV_ID", head.getConvId());
        // The test flag is always "0", whatever the head object holds.
        headerValuesMap.put("TEST_FLAG", "0");
        headerValuesMap.put("MSG_SENDER", head.getMsgSender());
        headerValuesMap.put("MSG_RECEIVER", head.getMsgReceiver());

        return headerValuesMap;
    }
}

/*
 * Holds the head fields of one call: callers or AtomClientHelper fill the origin, routing,
 * operator and province fields before sending, the message builders read them, and the reply's
 * code and description are written back into rspcode and rspdesc. Apart from getters and setters,
 * its only logic is createTranIdc, which builds a transaction id from a static counter shared by
 * every instance in the JVM.
 */
package com.valvalio.wscomponent.bean;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The message head: routing and business fields that a request carries in UNI_BSS_HEAD (or the
 * UniBSS head of an HTTP message), and the response code and description that a call writes back.
 */
public class AtomCommonInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Shared by all instances and threads; getAndIncrement gives each caller a distinct value
	 * without locking, and after Integer.MAX_VALUE it wraps to a negative number, which floorMod
	 * in createTranIdc still maps into 0 to 9999.
	 */
	private static final AtomicInteger SEQUENCE = new AtomicInteger();
	//发起方应用域
	private String origDomain;
	//0 请求 1 应答
	private String actionCode;
	/**
	 * Left null in MessageBuilderTest's head, where the SOAP builder then writes an empty
	 * ACTION_RELATION element.
	 */
	private String actionRelation;
	//路由类型
	private String routeType;
	//路由值
	private String routeValue;
	/**
	 * Set by the WithProcId, WithAreaProcId and ForBCrm preparations; plain preAtomParameter
	 * leaves it null, as AtomClientHelperTest checks.
	 */
	private String procId;
	private String transIdo;
	private String processTime;
	//操作员
	private String operId;
	//省份编码
	private String provinceCode;
	private String eparchyCode;
	private String cityCode;
	private String channelId;
	private String channelType;
	private String accessType;
	private String orderType;
	private String osnduns;
	private String hsnduns;
	private String convId;
	private String msgSender;
	private String msgReceiver;
	//应答编码
	private String rspcode;
	//应答描述
	private String rspdesc;

	/**
	 * A new TRANS_IDC for each call: the originating domain, the time to the millisecond and a
	 * four-digit sequence, so two calls in the same millisecond still differ.
	 */
	public String createTranIdc(String origDomain) {
		// A new SimpleDateFormat on each call, because that class is not thread-safe and this
		// method may run on many threads at once; the pattern always yields 17 digits.
		String time = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
		// A null domain adds nothing rather than the text null. floorMod keeps the counter in 0 to
		// 9999 even when it has gone negative, so -1 becomes 9999, and %04d pads 7 to 0007. For
		// domain UESS the result is UESS, 17 time digits and 4 sequence digits, 25 characters in
		// all. Ids stay distinct only while fewer than 10000 are made within one millisecond.
		return (origDomain == null ? "" : origDomain) + time
				+ String.format("%04d", Math.floorMod(SEQUENCE.getAndIncrement(), 10000));
	}
	public String getOrigDomain() {
		return origDomain;
	}
	public void setOrigDomain(String origDomain) {
		this.origDomain = origDomain;
	}
	public String getActionCode() {
		return actionCode;
	}
	public void setActionCode(String actionCode) {
		this.actionCode = actionCode;
	}
	public String getActionRelation() {
		return actionRelation;
	}
	public void setActionRelation(String actionRelation) {
		this.actionRelation = actionRelation;
	}
	public String getRouteType() {
		return routeType;
	}
	public void setRouteType(String routeType) {
		this.routeType = routeType;
	}
	public String getRouteValue() {
		return routeValue;
	}
	public void setRouteValue(String routeValue) {
		this.routeValue = routeValue;
	}
	public String getProcId() {
		return procId;
	}
	public void setProcId(String procId) {
		this.procId = procId;
	}
	public String getTransIdo() {
		return transIdo;
	}
	public void setTransIdo(String transIdo) {
		this.transIdo = transIdo;
	}
	public String getProcessTime() {
		return processTime;
	}
	public void setProcessTime(String processTime) {
		this.processTime = processTime;
	}
	public String getOperId() {
		return operId;
	}
	public void setOperId(String operId) {
		this.operId = operId;
	}
	public String getProvinceCode() {
		return provinceCode;
	}
	public void setProvinceCode(String provinceCode) {
		this.provinceCode = provinceCode;
	}
	public String getEparchyCode() {
		return eparchyCode;
	}
	public void setEparchyCode(String eparchyCode) {
		this.eparchyCode = eparchyCode;
	}
	public String getCityCode() {
		return cityCode;
	}
	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}
	public String getChannelId() {
		return channelId;
	}
	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}
	public String getChannelType() {
		return channelType;
	}
	public void setChannelType(String channelType) {
		this.channelType = channelType;
	}
	public String getAccessType() {
		return accessType;
	}
	public void setAccessType(String accessType) {
		this.accessType = accessType;
	}
	public String getOrderType() {
		return orderType;
	}
	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}
	public String getOsnduns() {
		return osnduns;
	}
	public void setOsnduns(String osnduns) {
		this.osnduns = osnduns;
	}
	public String getHsnduns() {
		return hsnduns;
	}
	public void setHsnduns(String hsnduns) {
		this.hsnduns = hsnduns;
	}
	public String getConvId() {
		return convId;
	}
	public void setConvId(String convId) {
		this.convId = convId;
	}
	public String getMsgSender() {
		return msgSender;
	}
	public void setMsgSender(String msgSender) {
		this.msgSender = msgSender;
	}
	public String getMsgReceiver() {
		return msgReceiver;
	}
	public void setMsgReceiver(String msgReceiver) {
		this.msgReceiver = msgReceiver;
	}
	public String getRspcode() {
		return rspcode;
	}
	public void setRspcode(String rspcode) {
		this.rspcode = rspcode;
	}
	public String getRspdesc() {
		return rspdesc;
	}
	public void setRspdesc(String rspdesc) {
		this.rspdesc = rspdesc;
	}
}

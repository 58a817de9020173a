/*
 * Serializable holder for one web-service request: the service and operation names set at
 * construction, the root element name and data buffer of the request message, a resend count, a
 * sleep time and a list of error codes. Each field is reached through a plain getter and setter
 * that assigns or returns it with no checks.
 */
package com.valvalio.wscomponent.bean;

import com.valvalio.common.msgs.datas.IDataBuf;

import java.io.Serializable;
import java.util.List;

public class WSRequest implements Serializable {
	private static final long serialVersionUID = 1L;
	//服务名
	private String serviceName;
	//操作名
	private String operateName;
	//ws请求报文根节点名
	private String reqRootName;
	//请求报文databuf
	private IDataBuf reqDataBuf;
	/**
	 * Defaults are no resends (0) and a sleep of 3000; nothing in this class reads either value.
	 */
	private int sendcount=0;
	private int sleepmin=3000;
	public int getSendcount() {
		return sendcount;
	}
	public void setSendcount(int sendcount) {
		this.sendcount = sendcount;
	}
	public int getSleepmin() {
		return sleepmin;
	}
	public void setSleepmin(int sleepmin) {
		this.sleepmin = sleepmin;
	}
	private List<String> errcodes;
	/**
	 * Only the two names are set here; reqRootName, reqDataBuf and errcodes stay null until their
	 * setters are called.
	 */
	public WSRequest(String serviceName, String operateName) {
		this.serviceName = serviceName;
		this.operateName = operateName;
	}
	public String getServiceName() {
		return serviceName;
	}
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	public String getOperateName() {
		return operateName;
	}
	public void setOperateName(String operateName) {
		this.operateName = operateName;
	}
	public IDataBuf getReqDataBuf() {
		return reqDataBuf;
	}
	public void setReqDataBuf(IDataBuf reqDataBuf) {
		this.reqDataBuf = reqDataBuf;
	}
	public String getReqRootName() {
		return reqRootName;
	}
	public void setReqRootName(String reqRootName) {
		this.reqRootName = reqRootName;
	}
	public List<String> getErrcodes() {
		return errcodes;
	}
	public void setErrcodes(List<String> errcodes) {
		this.errcodes = errcodes;
	}
}

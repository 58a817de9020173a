package com.valvalio.wscomponent.config;

import java.io.Serializable;

/**
 * A service's address and timeout, with the province code and resource name that its database row
 * is keyed by.
 */
public class ServiceResourceBean implements Serializable {
	private static final long serialVersionUID = 1L;
	//服务地址
	private String url;
	//超时时间，毫秒
	private int timeOut;
	//省份编码
	private String provinceCode;
	//资源名，如 服务名_操作名 或 COMMON_URL
	private String resourceName;
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public int getTimeOut() {
		return timeOut;
	}
	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}
	public String getProvinceCode() {
		return provinceCode;
	}
	public void setProvinceCode(String provinceCode) {
		this.provinceCode = provinceCode;
	}
	public String getResourceName() {
		return resourceName;
	}
	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}
}

/*
 * Request bean of the example call: @AtomService gives the root element, service and operation
 * used to build the message, and each @leaf gives the XML element that the class or field maps to,
 * so the two field values are sent as SERIAL_NUMBER and QUERY_TYPE.
 */
package com.valvalio.example;

import com.valvalio.common.msgs.annotations.AtomService;
import com.valvalio.common.msgs.annotations.leaf;

/**
 * The example's request bean: QRY_USER_INFO_REQ of service QryUserSer, operation qryUserInfo, as
 * example/schema/QryUserSer/QryUserSer.xsd declares it.
 */
@AtomService(rootname = "QRY_USER_INFO_INPUT", serviceName = "QryUserSer", operateName = "qryUserInfo")
@leaf("QRY_USER_INFO_REQ")
public class QryUserInfoReq {
	@leaf("SERIAL_NUMBER")
	private String serialNumber;
	@leaf("QUERY_TYPE")
	private String queryType;
	public String getSerialNumber() {
		return serialNumber;
	}
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
	public String getQueryType() {
		return queryType;
	}
	public void setQueryType(String queryType) {
		this.queryType = queryType;
	}
}

package com.valvalio.example;

import com.valvalio.common.msgs.annotations.leaf;

/**
 * The example's response bean, filled from the reply's UNI_BSS_BODY. The stand-in server echoes
 * the request, so it holds the values sent.
 */
@leaf("QRY_USER_INFO_RSP")
public class QryUserInfoRsp {
	@leaf("SERIAL_NUMBER")
	private String serialNumber;
	@leaf("QUERY_TYPE")
	private String queryType;
	public String getSerialNumber() {
		return serialNumber;
	}
	public String getQueryType() {
		return queryType;
	}
}

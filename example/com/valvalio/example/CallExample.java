/*
 * Builds a Context holding a session and an originating domain, prepares a QryUserInfoReq in it
 * with the response class, sends it with WSCaller.call and prints the head's code and description,
 * then the response bean's two fields when a bean came back. The call is given only the Context,
 * so the request, head and response class must already be in it through preAtomParameter before
 * the call is made.
 */
package com.valvalio.example;

import com.valvalio.common.msgs.datas.Context;
import com.valvalio.common.msgs.datas.SessionData;
import com.valvalio.wscomponent.bean.AtomCommonInfo;
import com.valvalio.wscomponent.client.WSCaller;
import com.valvalio.wscomponent.util.AtomClientHelper;

import java.util.Map;

/**
 * Calls the SOAP service QryUserSer at the address of sop.properties (the stand-in remote server,
 * started first) and prints the reply's code, description and response bean.
 */
public class CallExample {

	public static void main(String[] args) throws Exception {
		SessionData session = new SessionData();
		session.setOperId("testoper01");
		session.setProvinceCode("11");
		session.setEparchyCode("110");
		session.setCityCode("110");
		session.setChannelId("11a0399");
		session.setChannelType("1020100");
		Context ctx = new Context();
		// The session supplies the operator and province that AtomClientHelperTest sees copied
		// into the head, and WS_ORIG_DOMAIN becomes the head's origin domain.
		ctx.put(Context.KEY_EBPM_SESSION, session);
		ctx.put("WS_ORIG_DOMAIN", "UESS");

		QryUserInfoReq req = new QryUserInfoReq();
		req.setSerialNumber("18600000000");
		req.setQueryType("1");
		AtomClientHelper.preAtomParameter(ctx, req, QryUserInfoRsp.class);

		// The returned map carries both the head and the response bean, which the two
		// AtomClientHelper methods take out of it.
		Map result = WSCaller.call(ctx);
		AtomCommonInfo head = AtomClientHelper.resultHead(result);
		QryUserInfoRsp rsp = AtomClientHelper.resultObject(result);
		System.out.println("code: " + head.getRspcode() + ", description: " + head.getRspdesc());
		// The head is printed in every case; the bean is read only when one was returned.
		if (rsp != null) {
			System.out.println("serial number: " + rsp.getSerialNumber() + ", query type: " + rsp.getQueryType());
		}
	}
}

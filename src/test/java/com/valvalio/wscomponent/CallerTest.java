/*
 * Runs every caller end to end against a RemoteServiceStub HTTP server that is started on a free
 * port before each test and stopped after it. The address reaches the callers through the
 * ZZZZ_COMMON_URL system property, which some tests blank or pair with province keys such as
 * 11_RSvc to force one route. stopStub clears every key a test may set, so none leaks into the
 * next test. Successful calls are checked through the echoed response bean, failures through the
 * codes 30000 to 30004 that the callers put in the head.
 */
package com.valvalio.wscomponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valvalio.common.msgs.datas.Context;
import com.valvalio.common.msgs.datas.DataBuf;
import com.valvalio.remote.RemoteServiceStub;
import com.valvalio.wscomponent.TestBeans.QryUserReq;
import com.valvalio.wscomponent.TestBeans.QryUserRsp;
import com.valvalio.wscomponent.bean.AtomCommonInfo;
import com.valvalio.wscomponent.client.HttpCaller;
import com.valvalio.wscomponent.client.WSCaller;
import com.valvalio.wscomponent.client.WSCaller2;
import com.valvalio.wscomponent.client.WSClientCaller;
import com.valvalio.wscomponent.util.AtomClientHelper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The calls end to end, against the stand-in remote server on a free port. */
public class CallerTest {

    /**
     * Lets the caller methods, which share the form Map call(Map), be passed as method references;
     * a prepared Context is handed in as the Map.
     */
    interface Call {
        Map call(Map reqmap) throws Exception;
    }

    private HttpServer stub;
    private String stubUrl;

    @Before
    public void startStub() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the server's address.
        stub = RemoteServiceStub.start(0);
        stubUrl = "http://127.0.0.1:" + stub.getAddress().getPort() + "/";
        // ZZZZ_COMMON_URL is the last key ServiceResourceTest shows the lookup trying, so it
        // serves every service that has no more specific key.
        System.setProperty("ZZZZ_COMMON_URL", stubUrl);
    }

    @After
    public void stopStub() {
        stub.stop(0);
        // Also clears the keys that single tests set, so their routes do not reach later tests.
        System.clearProperty("ZZZZ_COMMON_URL");
        System.clearProperty("99_DemoSer");
        System.clearProperty("11_RSvc");
        System.clearProperty("13_RSvc");
    }

    /**
     * A fresh Context with operating system type 1 and the plain preparation, so it routes to
     * province 11.
     */
    private static Context prepared(Object req, Class<?> rspClass) {
        Context ctx = TestBeans.context("1");
        AtomClientHelper.preAtomParameter(ctx, req, rspClass);
        return ctx;
    }

    private static String code(Map result) {
        return AtomClientHelper.resultHead(result).getRspcode();
    }

    /**
     * Sends a default QryUserReq and expects code 0000, the given description, and the request's
     * USER_ID and two items echoed into the response bean; the SOAP callers and HttpCaller report
     * different descriptions.
     */
    private static void assertEchoed(Call call, String desc) throws Exception {
        Map result = call.call(prepared(new QryUserReq(), QryUserRsp.class));
        AtomCommonInfo head = AtomClientHelper.resultHead(result);
        assertEquals("0000", head.getRspcode());
        assertEquals(desc, head.getRspdesc());
        QryUserRsp rsp = AtomClientHelper.resultObject(result);
        assertEquals("u1", rsp.USER_ID);
        assertEquals(2, rsp.ITEM.size());
        assertEquals("v2", rsp.ITEM.get(1).VALUE);
    }

    @Test
    public void wsCallerCall() throws Exception {
        assertEchoed(WSCaller::call, "成功");
    }

    @Test
    public void wsCaller2Call() throws Exception {
        assertEchoed(WSCaller2::call, "成功");
    }

    @Test
    public void call3Gess() throws Exception {
        // call3Gess on both SOAP callers must echo the same way as call.
        assertEchoed(WSCaller::call3Gess, "成功");
        assertEchoed(WSCaller2::call3Gess, "成功");
    }

    @Test
    public void httpCallerCall() throws Exception {
        assertEchoed(HttpCaller::call, "success");
    }

    @Test
    public void respCodeInTheBodyWins() throws Exception {
        QryUserReq req = new QryUserReq();
        // The RESP_CODE sent in the body comes back in the reply body, and the caller reports it
        // in place of the head's 0000.
        req.RESP_CODE = "8101";
        assertEquals("8101", code(WSCaller.call(prepared(req, QryUserRsp.class))));
    }

    @Test
    public void wsClientCallerRoutesByHeadAndKeepsBlanksOnRequest() throws Exception {
        // With the common URL blank only 11_RSvc has an address, so a 0000 reply shows the call
        // was routed to province 11.
        System.setProperty("ZZZZ_COMMON_URL", "");
        System.setProperty("11_RSvc", stubUrl);
        // The head routes by type 00 and value 0811 and has a province with a leading space; the
        // body's VALUE is a single space.
        String xml = "<R><UNI_BSS_HEAD><ACTION_CODE>0</ACTION_CODE><ROUTING><ROUTE_TYPE>00</ROUTE_TYPE>"
                + "<ROUTE_VALUE>0811</ROUTE_VALUE></ROUTING><COM_BUS_INFO><PROVINCE_CODE> 0812</PROVINCE_CODE>"
                + "</COM_BUS_INFO></UNI_BSS_HEAD><UNI_BSS_BODY><REQ><KEY>k</KEY><VALUE> </VALUE></REQ></UNI_BSS_BODY></R>";
        // With false the blanks are kept: the reply's head shows 11 for route 0811 and 12 for
        // province 0812, the blank VALUE returns as an empty string, and an empty MEDIA_INFO
        // appears in UNI_BSS_ATTACHED.
        DataBuf kept = new WSClientCaller("RSvc", "op").call(xml, false).getBuf("R", 0);
        DataBuf head = kept.getBuf("UNI_BSS_HEAD", 0);
        assertEquals("0000", head.getBuf("RESPONSE", 0).getString("RSP_CODE", 0));
        assertEquals("11", head.getBuf("ROUTING", 0).getString("ROUTE_VALUE", 0));
        assertEquals("12", head.getBuf("COM_BUS_INFO", 0).getString("PROVINCE_CODE", 0));
        assertEquals("", kept.getBuf("UNI_BSS_ATTACHED", 0).getString("MEDIA_INFO", 0));
        assertEquals("", kept.getBuf("UNI_BSS_BODY", 0).getBuf("REQ", 0).getString("VALUE", 0));

        // The form that takes the province as its first argument drops the blank VALUE, so it
        // reads back as null while KEY stays k.
        DataBuf filtered = new WSClientCaller("RSvc", "op").call("11", xml).getBuf("R", 0);
        assertEquals("k", filtered.getBuf("UNI_BSS_BODY", 0).getBuf("REQ", 0).getString("KEY", 0));
        assertNull(filtered.getBuf("UNI_BSS_BODY", 0).getBuf("REQ", 0).getString("VALUE", 0));

        // one instance routes each call by that call's own head
        WSClientCaller caller = new WSClientCaller("RSvc", "op");
        // After this call 11_RSvc is cleared, so a 0000 on the second call can only come through
        // 13_RSvc, reached from the replaced route value 0813.
        caller.call(xml);
        System.clearProperty("11_RSvc");
        System.setProperty("13_RSvc", stubUrl);
        DataBuf other = caller.call(xml.replace("0811", "0813")).getBuf("R", 0).getBuf("UNI_BSS_HEAD", 0);
        assertEquals("0000", other.getBuf("RESPONSE", 0).getString("RSP_CODE", 0));
    }

    @Test
    public void wsClientCallerSampleMain() throws Exception {
        // The sample main must run without throwing against the stub's common URL.
        WSClientCaller.main(new String[0]);
    }

    @Test
    public void operatingSystemType2RoutesToProvince99() throws Exception {
        // Only 99_DemoSer has an address, so code 0000 shows a route to province 99, the same
        // value the 4G preparation uses.
        System.setProperty("ZZZZ_COMMON_URL", "");
        System.setProperty("99_DemoSer", stubUrl);
        for (Call call : new Call[] { WSCaller::call, WSCaller2::call, WSCaller::call3Gess, WSCaller2::call3Gess }) {
            Context bySession = prepared(new QryUserReq(), QryUserRsp.class);
            // The session is swapped for one of type 2 after preparation and the call still
            // reaches 99, so the type is read when the call is made.
            bySession.put(Context.KEY_EBPM_SESSION, TestBeans.context("2").getSessionData());
            assertEquals("0000", code(call.call(bySession)));

            Context byAop = prepared(new QryUserReq(), QryUserRsp.class);
            // Type 2 given as the Context key AOP_OPER_SYS_TYPE has the same effect.
            byAop.put("AOP_OPER_SYS_TYPE", "2");
            assertEquals("0000", code(call.call(byAop)));

            // AOP_OPER_SYS_TYPE, when present, wins over the session
            bySession.put("AOP_OPER_SYS_TYPE", "1");
            // Type 1 routes to province 11, which has no address here, so the call answers 30001,
            // the same code as the missing address in knownFailuresComeBackAsCodes.
            assertEquals("30001", code(call.call(bySession)));
        }
    }

    @Test
    public void knownFailuresComeBackAsCodes() throws Exception {
        // A request class without @AtomService gives 30000, Integer as the response class gives
        // 30004, and a blank common URL gives 30001.
        assertEquals("30000", code(WSCaller.call(prepared(new Object(), QryUserRsp.class))));
        assertEquals("30004", code(WSCaller.call(prepared(new QryUserReq(), Integer.class))));
        System.setProperty("ZZZZ_COMMON_URL", "");
        assertEquals("30001", code(HttpCaller.call(prepared(new QryUserReq(), QryUserRsp.class))));
    }

    @Test
    public void failedSendIsRetriedThen30002AndUnreadableReplyIs30003() throws Exception {
        // The handler counts requests and answers with reply[0], an array so that the lambda can
        // see the reply change between calls.
        AtomicInteger tries = new AtomicInteger();
        String[] reply = { "%" };
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            tries.incrementAndGet();
            byte[] body = reply[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            System.setProperty("ZZZZ_COMMON_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            Context ctx = TestBeans.context("1");
            // Retry settings 2 and 1 mean one try plus two retries, which the handler's count of 3
            // confirms after the bare % reply ends in 30002.
            AtomClientHelper.preAtomParameter(ctx, new AtomCommonInfo(), new QryUserReq(), QryUserRsp.class, "2", "1");
            assertEquals("30002", code(HttpCaller.call(ctx)));
            assertEquals(3, tries.get());

            // A URL-encoded UniBSS reply with code 0000 but a SvcCont that is not XML gives 30003,
            // so a good head code does not cover an unreadable body.
            reply[0] = URLEncoder.encode("<UniBSS><Response><RspCode>0000</RspCode><RspDesc>d</RspDesc></Response>"
                    + "<SvcCont>not xml</SvcCont></UniBSS>", "UTF-8");
            assertEquals("30003", code(HttpCaller.call(prepared(new QryUserReq(), QryUserRsp.class))));
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }
}

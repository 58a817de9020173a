/*
 * Checks that each preAtomParameter overload writes into the Context a head with the routing that
 * overload implies, stores the request and the response class, and sets the two numbers that
 * AtomCommUtil.replayParam reads back. It also checks that AtomCommUtil parses XML from a string
 * and from a file. One Context is reused across calls, so each assertion sees the head left by the
 * latest call.
 */
package com.valvalio.wscomponent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.valvalio.common.msgs.datas.Context;
import com.valvalio.wscomponent.TestBeans.QryUserReq;
import com.valvalio.wscomponent.TestBeans.QryUserRsp;
import com.valvalio.wscomponent.bean.AtomCommonInfo;
import com.valvalio.wscomponent.util.AtomClientHelper;
import com.valvalio.wscomponent.util.AtomCommUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Preparing a call in a Context, and the helpers that the calls rest on. */
public class AtomClientHelperTest {

    /**
     * Joins route type, route value and process id with spaces, so an unset field shows as the
     * word null.
     */
    private static String route(Context ctx) {
        AtomCommonInfo head = AtomClientHelper.resultHead(ctx);
        return head.getRouteType() + " " + head.getRouteValue() + " " + head.getProcId();
    }

    @Test
    public void overloadsFillHeadRoutingAndRetries() {
        Context ctx = TestBeans.context("1");
        QryUserReq req = new QryUserReq();
        AtomClientHelper.preAtomParameter(ctx, req, QryUserRsp.class);
        // Plain preparation routes by type 00 with the session's province 11 as value, and sets no
        // process id.
        assertEquals("00 11 null", route(ctx));
        AtomCommonInfo head = AtomClientHelper.resultHead(ctx);
        // Origin domain and sender come from the Context's WS_ORIG_DOMAIN and WS_MSGSENDER,
        // operator and province from the session; no receiver is set.
        assertEquals("UESS 0400 null oper1 11", head.getOrigDomain() + " " + head.getMsgSender() + " "
                + head.getMsgReceiver() + " " + head.getOperId() + " " + head.getProvinceCode());
        assertSame(req, ctx.get(AtomClientHelper.REQ));
        // Before any call, resultObject on the Context gives back the response class itself, not a
        // bean.
        assertSame(QryUserRsp.class, AtomClientHelper.resultObject(ctx));
        // Without retry arguments the pair is 0 retries and a second value of 3000.
        assertArrayEquals(new int[] { 0, 3000 }, AtomCommUtil.replayParam(ctx));

        AtomClientHelper.preAtomParameter4G(ctx, req, QryUserRsp.class);
        // The 4G variant routes to 99 instead of the province.
        assertEquals("00 99 null", route(ctx));
        AtomClientHelper.preAtomParameterForBCrm(ctx, req, QryUserRsp.class, "P1");
        assertEquals("00 00 P1", route(ctx));
        AtomClientHelper.preAtomParameterWithProcId(ctx, req, QryUserRsp.class, "0755", "P2");
        // WithProcId ignores its area code for routing and keeps 00 with province 11, while
        // WithAreaProcId switches to type 04 with 0755 as the value.
        assertEquals("00 11 P2", route(ctx));
        AtomClientHelper.preAtomParameterWithAreaProcId(ctx, req, QryUserRsp.class, "0755", "P3");
        assertEquals("04 0755 P3", route(ctx));
        AtomClientHelper.preAtomParameter(ctx, req, QryUserRsp.class, "0755");
        // The area overload without a process id sets it back to null, so nothing carries over
        // from the previous preparation.
        assertEquals("04 0755 null", route(ctx));

        AtomCommonInfo own = new AtomCommonInfo();
        AtomClientHelper.preAtomParameter(ctx, own, req, QryUserRsp.class);
        // A head supplied by the caller is stored as that same object.
        assertSame(own, AtomClientHelper.resultHead(ctx));
        AtomClientHelper.preAtomParameter(ctx, own, req, QryUserRsp.class, "2");
        assertArrayEquals(new int[] { 2, 3000 }, AtomCommUtil.replayParam(ctx));
        // The two strings are parsed into the pair, so 2 and 10 give {2, 10}.
        AtomClientHelper.preAtomParameter(ctx, own, req, QryUserRsp.class, "2", "10");
        assertArrayEquals(new int[] { 2, 10 }, AtomCommUtil.replayParam(ctx));
        // one value that is not a number puts both back to their defaults
        AtomClientHelper.preAtomParameter(ctx, own, req, QryUserRsp.class, "2", "x");
        assertArrayEquals(new int[] { 0, 3000 }, AtomCommUtil.replayParam(ctx));
    }

    @Test
    public void xmlTextAndFilesAreParsed() throws Exception {
        // The root is a, and its child b is found by name.
        assertEquals("b", AtomCommUtil.getDocumentFromXmlStr("<a><b/></a>").getRootElement().element("b").getName());
        // The temporary file is removed when the JVM exits, and its path is passed to the parser
        // as a string.
        File file = File.createTempFile("doc", ".xml");
        file.deleteOnExit();
        Files.write(file.toPath(), "<c>text</c>".getBytes());
        assertEquals("text", AtomCommUtil.getDocumentFromFile(file.getPath()).getRootElement().getText());
    }
}

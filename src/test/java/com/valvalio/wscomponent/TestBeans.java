/*
 * Test beans use public fields named after their XML elements and marked with @leaf, and context
 * builds a Context with a session of the given operating system type, province 11, operator oper1,
 * origin domain UESS and sender 0400, values that the other tests expect to see in heads and
 * routes.
 */
package com.valvalio.wscomponent;

import com.valvalio.common.msgs.annotations.AtomService;
import com.valvalio.common.msgs.annotations.leaf;
import com.valvalio.common.msgs.datas.Context;
import com.valvalio.common.msgs.datas.SessionData;

import java.util.Arrays;
import java.util.List;

/** Request and response beans of the test schemas, and a Context as a caller builds it. */
public class TestBeans {

    @AtomService(rootname = "QRY_USER_INPUT", serviceName = "DemoSer", operateName = "qryUser")
    @leaf("QryUserReq")
    public static class QryUserReq {
        // declared before USER_ID, so the messages show the schema's order
        public List<Item> ITEM = Arrays.asList(item("n1", "v1"), item("n2", "v2"));
        public String USER_ID = "u1";
        /**
         * Stays null unless a test sets it; CallerTest sets it to see the body's code reach the
         * head.
         */
        public String RESP_CODE;
    }

    @leaf("QryUserRsp")
    public static class QryUserRsp {
        public String USER_ID;
        public String RESP_CODE;
        public List<Item> ITEM;
    }

    @leaf("ITEM")
    public static class Item {
        public String NAME;
        public String VALUE;
    }

    static Item item(String name, String value) {
        Item item = new Item();
        item.NAME = name;
        item.VALUE = value;
        return item;
    }

    /**
     * Type 2 is what makes the callers route to province 99 in CallerTest.
     */
    static Context context(String opeSysType) {
        SessionData session = new SessionData();
        session.setProvinceCode("11");
        session.setOperId("oper1");
        session.setOpeSysType(opeSysType);
        Context ctx = new Context();
        ctx.put(Context.KEY_EBPM_SESSION, session);
        ctx.put("WS_ORIG_DOMAIN", "UESS");
        ctx.put("WS_MSGSENDER", "0400");
        return ctx;
    }
}

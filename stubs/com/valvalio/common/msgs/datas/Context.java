package com.valvalio.common.msgs.datas;

import java.util.HashMap;

/**
 * Stand-in for the maker's call context (not served by any registry): the map that callers pass
 * through a call, holding the session under KEY_EBPM_SESSION.
 */
public class Context extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public static final String KEY_EBPM_SESSION = "KEY_EBPM_SESSION";

    public SessionData getSessionData() {
        return (SessionData) get(KEY_EBPM_SESSION);
    }
}

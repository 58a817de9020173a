/*
 * Reads and writes resources as Redis hashes stored under keys prefixed with WEBSERVICEURL_, using
 * the fields URL and TIMEOUT. setCacheResource writes a bean in the same layout that
 * getCacheResource reads, so a lookup with the same key finds it.
 */
package com.valvalio.wscomponent.config;

import com.valvalio.rediscomponent.ReadRedisOperator;
import com.valvalio.rediscomponent.WriteRedisOperator;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceResourceRedisProvider extends AbstractServiceResourceProvider {

    private static final Logger log = LoggerFactory
            .getLogger(ServiceResourceRedisProvider.class);

    private static final String KEY_PREFIX = "WEBSERVICEURL_";
    private static final String KEY_URL = "URL";
    private static final String KEY_TIMEOUT = "TIMEOUT";

    ReadRedisOperator reader = new ReadRedisOperator();

    @Override
    public ServiceResourceBean getCacheResource(String key) {
        key = KEY_PREFIX + key;
        log.debug("key = " + key);
        Map<String, String> map = reader.hgetAll(key);
        // A missing or empty hash counts as not found, so the base class moves on to its next
        // candidate key.
        if (map != null && map.size() > 0) {
            String url = map.get(KEY_URL);
            String timeOut = map.get(KEY_TIMEOUT);
            // A missing TIMEOUT field defaults to 30000; a non-numeric value makes Integer.valueOf
            // throw NumberFormatException.
            timeOut = timeOut == null ? "30000" : timeOut;
            ServiceResourceBean bean = new ServiceResourceBean();
            bean.setTimeOut(Integer.valueOf(timeOut));
            bean.setUrl(url);
            return bean;
        }else {
            return null;
        }
    }

    public void setCacheResource(String key, ServiceResourceBean bean) {
        WriteRedisOperator writer = new WriteRedisOperator();
        Map<String, String> map = new HashMap<String, String>();
        map.put(KEY_URL, bean.getUrl());
        map.put(KEY_TIMEOUT, String.valueOf(bean.getTimeOut()));
        writer.hmset(KEY_PREFIX + key, map);
    }

}

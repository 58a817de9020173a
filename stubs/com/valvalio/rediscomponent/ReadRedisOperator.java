package com.valvalio.rediscomponent;

import com.valvalio.common.utils.PropertiesUtil;

import java.util.Map;

import redis.clients.jedis.Jedis;

/**
 * Stand-in for the maker's Redis reader (not served by any registry), handing on to Jedis at the
 * settings sop.redis.host and sop.redis.port.
 */
public class ReadRedisOperator {

    public Map<String, String> hgetAll(String key) {
        try (Jedis jedis = connect()) {
            return jedis.hgetAll(key);
        }
    }

    static Jedis connect() {
        return new Jedis(PropertiesUtil.getValue("sop.redis.host"),
                Integer.parseInt(PropertiesUtil.getValue("sop.redis.port")));
    }
}

package com.valvalio.rediscomponent;

import java.util.Map;

import redis.clients.jedis.Jedis;

/**
 * Stand-in for the maker's Redis writer (not served by any registry), handing on to Jedis.
 */
public class WriteRedisOperator {

    public void hmset(String key, Map<String, String> hash) {
        try (Jedis jedis = ReadRedisOperator.connect()) {
            jedis.hmset(key, hash);
        }
    }
}

/*
 * Checks three sources of a service address: ServiceResourceHelper reading system properties that
 * override the settings file, ServiceResourceOracleProvider reading the SOP_SERVICE_RESOURCE table
 * through the JDBC URL in sop.db.sop.url, and ServiceResourceRedisProvider reading and writing
 * hashes in an in-memory Redis server. After each test every lookup key and the Redis port
 * property are cleared, so values do not carry into other tests.
 */
package com.valvalio.wscomponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valvalio.common.utils.PropertiesUtil;
import com.valvalio.wscomponent.config.ServiceResourceBean;
import com.valvalio.wscomponent.config.ServiceResourceHelper;
import com.valvalio.wscomponent.config.ServiceResourceOracleProvider;
import com.valvalio.wscomponent.config.ServiceResourceRedisProvider;
import com.github.fppt.jedismock.RedisServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/** Where a service's address comes from: the settings file, a database table and Redis. */
public class ServiceResourceTest {

    /**
     * Lookup keys from most to least specific: province with service and operation, province with
     * service, province common URL, then the same three under ZZZZ.
     */
    private static final String[] KEYS = { "11_S_O", "11_S", "11_COMMON_URL", "ZZZZ_S_O", "ZZZZ_S", "ZZZZ_COMMON_URL" };

    @After
    public void clearKeys() {
        for (String key : KEYS) {
            System.clearProperty(key);
        }
        System.clearProperty("sop.redis.port");
    }

    private static String url(ServiceResourceBean resource) {
        // Shows a missing resource as null, otherwise the URL and the timeout separated by a
        // space.
        return resource == null ? null : resource.getUrl() + " " + resource.getTimeOut();
    }

    @Test
    public void settingsFileKeysAreTriedInOrder() {
        for (String key : KEYS) {
            System.setProperty(key, "http://" + key + "/");
        }
        // An empty province, and the overload without one, go straight to the ZZZZ keys, so
        // ZZZZ_S_O wins although 11_S_O is set.
        assertEquals("http://ZZZZ_S_O/ 30000", url(ServiceResourceHelper.getServiceResource("", "S", "O")));
        assertEquals("http://ZZZZ_S_O/ 30000", url(ServiceResourceHelper.getServiceResource("S", "O")));
        for (String key : KEYS) {
            // Each pass blanks the key just found, so the next pass must reach the next key in
            // order; with no timeout configured it is 30000.
            assertEquals("http://" + key + "/ 30000", url(ServiceResourceHelper.getServiceResource("11", "S", "O")));
            // an empty value counts as not configured, and hides the settings file's own
            System.setProperty(key, "");
        }
        // With all six keys blank the result is null, not a resource with an empty URL.
        assertNull(ServiceResourceHelper.getServiceResource("11", "S", "O"));
    }

    @Test
    public void databaseRowsAreLoadedOnceIntoTheCache() throws Exception {
        try (Connection db = DriverManager.getConnection(PropertiesUtil.getValue("sop.db.sop.url"), "sa", "")) {
            // Creates the table from the classpath script, then inserts a row for province 11 with
            // S_O and a ZZZZ common row.
            db.createStatement().execute("RUNSCRIPT FROM 'classpath:sop/service-resource.sql'");
            PreparedStatement insert = db.prepareStatement("INSERT INTO SOP_SERVICE_RESOURCE VALUES (?, ?, ?, ?)");
            for (Object[] row : new Object[][] { { "11", "S_O", "http://a/", 5000 }, { "ZZZZ", "COMMON_URL", "http://z/", 7000 } }) {
                for (int i = 0; i < row.length; i++) {
                    insert.setObject(i + 1, row[i]);
                }
                insert.executeUpdate();
            }
            ServiceResourceOracleProvider provider = new ServiceResourceOracleProvider();
            assertEquals("http://a/ 5000", url(provider.getUrl("11", "S", "O")));
            // The rows are deleted before the second lookup, so finding the ZZZZ row shows the
            // provider answers from what it loaded earlier.
            db.createStatement().execute("DELETE FROM SOP_SERVICE_RESOURCE");
            // Province 12 has no row, so the lookup falls back to the ZZZZ common URL with its
            // timeout 7000.
            assertEquals("http://z/ 7000", url(provider.getUrl("12", "S", "O")));
        }
    }

    @Test
    public void redisHashesAreReadAndWritten() throws Exception {
        RedisServer redis = RedisServer.newRedisServer().start();
        try {
            // Points the provider at the in-memory server's randomly chosen port.
            System.setProperty("sop.redis.port", String.valueOf(redis.getBindPort()));
            ServiceResourceRedisProvider provider = new ServiceResourceRedisProvider();
            ServiceResourceBean bean = new ServiceResourceBean();
            bean.setUrl("http://r/");
            bean.setTimeOut(4000);
            // setCacheResource takes the full key 11_S_O, and getUrl with 11, S and O finds it, so
            // both sides use the same key form.
            provider.setCacheResource("11_S_O", bean);
            assertEquals("http://r/ 4000", url(provider.getUrl("11", "S", "O")));

            try (Jedis jedis = new Jedis("127.0.0.1", redis.getBindPort())) {
                // A hash written directly under WEBSERVICEURL_ZZZZ_COMMON_URL with only a URL
                // field is found for province 12 and gets the default timeout 30000.
                jedis.hset("WEBSERVICEURL_ZZZZ_COMMON_URL", Collections.singletonMap("URL", "http://z/"));
            }
            assertEquals("http://z/ 30000", url(provider.getUrl("12", "S", "O")));
        } finally {
            redis.stop();
        }
    }
}

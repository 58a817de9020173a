package com.valvalio.dbcomponent;

import com.valvalio.common.utils.PropertiesUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.ibatis.io.Resources;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;

/**
 * Stand-in for the maker's database access (not served by any registry), handing on to MyBatis
 * over JDBC. The database NAME is the settings sop.db.NAME.driver, .url, .username, .password and
 * .mapper, the classpath resource that holds its mapped statements.
 */
public class SessionFactoryUtil {

    private static final Map<String, EasySession> SESSIONS = new ConcurrentHashMap<String, EasySession>();

    public static EasySession getEasySession(String name) {
        return SESSIONS.computeIfAbsent(name, SessionFactoryUtil::open);
    }

    private static EasySession open(String name) {
        String prefix = "sop.db." + name + ".";
        PooledDataSource dataSource = new PooledDataSource(PropertiesUtil.getValue(prefix + "driver"),
                PropertiesUtil.getValue(prefix + "url"), PropertiesUtil.getValue(prefix + "username"),
                PropertiesUtil.getValue(prefix + "password"));
        Configuration configuration = new Configuration(new Environment(name, new JdbcTransactionFactory(), dataSource));
        String mapper = PropertiesUtil.getValue(prefix + "mapper");
        try (InputStream in = Resources.getResourceAsStream(mapper)) {
            new XMLMapperBuilder(in, configuration, mapper, configuration.getSqlFragments()).parse();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new EasySession(new SqlSessionFactoryBuilder().build(configuration));
    }
}

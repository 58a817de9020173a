package com.valvalio.dbcomponent;

import java.util.List;

import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;

/**
 * Stand-in for the maker's database session (not served by any registry), handing on to MyBatis.
 */
public class EasySession {

    private final SqlSessionFactory factory;

    EasySession(SqlSessionFactory factory) {
        this.factory = factory;
    }

    /** Runs the mapped select in a session of its own and closes that session. */
    public <E> List<E> selectAutoClose(String statement) {
        try (SqlSession session = factory.openSession()) {
            return session.selectList(statement);
        }
    }
}

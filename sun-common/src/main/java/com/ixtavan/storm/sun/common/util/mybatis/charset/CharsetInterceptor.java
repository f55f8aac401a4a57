/*
 * Hooks into MyBatis statement preparation: after a StatementHandler prepares a statement on a
 * connection, the interceptor sends the MySQL command SET NAMES utf8mb4 through it and returns it.
 */
package com.ixtavan.storm.sun.common.util.mybatis.charset;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;

import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only StatementHandler.prepare(Connection) calls are intercepted; other methods run unwrapped.
 */
@Intercepts(@Signature(type = StatementHandler.class, method = "prepare", args = {Connection.class}))
public class CharsetInterceptor implements Interceptor {
    private static final Logger log = LoggerFactory.getLogger(CharsetInterceptor.class);

    public Object intercept(Invocation invocation) throws Throwable {
        // Proceeding first lets MyBatis create the statement the charset command needs.
        Statement ps = (Statement) invocation.proceed();
        ps.execute("SET NAMES utf8mb4");
        return ps;
    }

    public Object plugin(Object target) {
        return Plugin.wrap(target, this);
    }

    public void setProperties(Properties properties) {
    }
}

/*
 * Gives each thread its own database session, kept in a ThreadLocal and reused until it is closed.
 * When there is none, a new connection is opened from the driver, URL, username and password read
 * from jdbc.properties.
 */
package com.pelnetro.core.db;

import java.io.InputStream;
import java.sql.DriverManager;
import java.util.Properties;

import com.pelnetro.core.db.impl.JdbcOracle;

/**
 * 按线程取得数据库会话，连接参数读自classpath上的jdbc.properties
 */
public class JdbcFactory {

	/**
	 * A session is stored only after its connection is set, so a failed open leaves the thread's
	 * previous entry unchanged.
	 */
	private static final ThreadLocal<JdbcOracle> SESSIONS = new ThreadLocal<JdbcOracle>();

	/**
	 * 取得当前线程的会话，没有或已关闭时新开一个连接
	 */
	public static JdbcSession getSession() {
		JdbcOracle session = SESSIONS.get();
		if (session == null || session.isClosed()) {
			session = new JdbcOracle();
			try {
				Properties props = new Properties();
				InputStream in = JdbcFactory.class.getClassLoader().getResourceAsStream("jdbc.properties");
				try {
					props.load(in);
				} finally {
					in.close();
				}
				// Loads the driver class before DriverManager is asked for a connection.
				Class.forName(props.getProperty("jdbc.driver"));
				session.setConnection(DriverManager.getConnection(props.getProperty("jdbc.url"),
						props.getProperty("jdbc.username"), props.getProperty("jdbc.password")));
			} catch (Exception e) {
				// Any failure, from reading the file to connecting, becomes one unchecked
				// exception.
				throw new IllegalStateException("没有取到连接: " + e.getMessage(), e);
			}
			SESSIONS.set(session);
		}
		return session;
	}
}

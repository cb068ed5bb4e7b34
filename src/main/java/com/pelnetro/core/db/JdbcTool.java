/*
 * Static facade over JdbcSession: each method gets a session from JdbcFactory.getSession, forwards
 * its arguments unchanged and returns that session's result. No state is held here. Whether two
 * calls share one session depends only on what the factory returns.
 */
package com.pelnetro.core.db;

import java.sql.SQLException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class JdbcTool {
	
	/**
	 * The overload below adds an args array; both return the session's int result as-is.
	 */
	public static int doSQLUpdate(String sql) throws SQLException {
		JdbcSession jdbcSession = JdbcFactory.getSession();
		return jdbcSession.doSQLUpdate(sql);
	}
	
	public static int doSQLUpdate(String sql, Object[] args) throws SQLException {
		JdbcSession jdbcSession = JdbcFactory.getSession();
		return jdbcSession.doSQLUpdate(sql, args);
	}

	/**
	 * Unlike the update and plain query calls, this declares no SQLException.
	 */
	public static <T> T getEntityById(final Class<T> clazz, final Object idValue) {
		JdbcSession jdbcSession = JdbcFactory.getSession();
		return jdbcSession.getEntityById(clazz, idValue);
	}
	
	public static String[][] queryForArray(String sql) throws SQLException {
		JdbcSession jdbcSession = JdbcFactory.getSession();
		return jdbcSession.queryForArray(sql);
	}
	
	/**
	 * The servlet request is passed through with pageSize; what it supplies to paging is decided
	 * by the session.
	 */
	public static JdbcPage queryForArrayPaging(HttpServletRequest request, String sql, final int pageSize) {
		JdbcSession jdbcSession = JdbcFactory.getSession();
		return jdbcSession.queryForArrayPaging(request, sql, pageSize);
	}
	
	/**
	 * Returns a String, not a JdbcPage; page, rows, sort and order reach the session untouched.
	 */
	public static String queryForEasyGridPaging(String sql, int page, int rows, String sort, String order) {
		JdbcSession jdbcSession = JdbcFactory.getSession();
		return jdbcSession.queryForEasyGridPaging(sql, page, rows, sort, order);
	}

	/**
	 * Returns a raw List; the where text is forwarded exactly as given.
	 */
	public static <T> List queryForEntityList(final Class<T> clazz, final String where) {
		JdbcSession jdbcSession = JdbcFactory.getSession();
		return jdbcSession.queryForEntityList(clazz, where);
	}
	
	public static List queryForList(String sql) throws SQLException {
		JdbcSession jdbcSession = JdbcFactory.getSession();
		return jdbcSession.queryForList(sql);
	}

	public static JdbcPage queryForListPaging(HttpServletRequest request, String sql, final int pageSize) {
		JdbcSession jdbcSession = JdbcFactory.getSession();
		return jdbcSession.queryForListPaging(request, sql, pageSize);
	}
	
	public static boolean saveEntity(Object entity) throws SQLException {
		JdbcSession jdbcSession = JdbcFactory.getSession();
		return jdbcSession.saveEntity(entity);
	}

	/**
	 * Same as the one-argument save, but also hands the session a mapping path.
	 */
	public static boolean saveEntity(Object entity, String hbmPath) throws SQLException {
		JdbcSession jdbcSession = JdbcFactory.getSession();
		return jdbcSession.saveEntity(entity, hbmPath);
	}

	public static boolean updateEntity(Object entity) throws SQLException {
		JdbcSession jdbcSession = JdbcFactory.getSession();
		return jdbcSession.updateEntity(entity);
	}

	/**
	 * Mirrors saveEntity's two overloads, with the hbmPath passed straight through.
	 */
	public static boolean updateEntity(Object entity, String hbmPath) throws SQLException {
		JdbcSession jdbcSession = JdbcFactory.getSession();
		return jdbcSession.updateEntity(entity, hbmPath);
	}
	
}

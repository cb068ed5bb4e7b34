/*
 * Declares one thread's database session. It covers transaction begin, end and rollback, SQL
 * updates with or without bound arguments, queries returning string arrays, lists or paged
 * results, and saving or updating entities, optionally with an hbm mapping path.
 */
package com.pelnetro.core.db;

import java.sql.SQLException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * 一个线程的数据库会话，持有连接和事务，由JdbcFactory.getSession()取得
 */
public interface JdbcSession {

	boolean isClosed();

	void beginTransaction() throws SQLException;

	void endTransaction() throws SQLException;

	void rollback() throws SQLException;

	int doSQLUpdate(String sql) throws SQLException;

	int doSQLUpdate(String sql, Object[] args) throws SQLException;

	<T> T getEntityById(Class<T> clazz, Object idValue);

	String[][] queryForArray(String sql) throws SQLException;

	JdbcPage queryForArrayPaging(HttpServletRequest request, String sql, int pageSize);

	/**
	 * Unlike the other paging methods, this takes page, row count, sort and order directly and
	 * returns a String.
	 */
	String queryForEasyGridPaging(String sql, int page, int rows, String sort, String order);

	<T> List queryForEntityList(Class<T> clazz, String where);

	List queryForList(String sql) throws SQLException;

	JdbcPage queryForListPaging(HttpServletRequest request, String sql, int pageSize);

	boolean saveEntity(Object entity) throws SQLException;

	boolean saveEntity(Object entity, String hbmPath) throws SQLException;

	boolean updateEntity(Object entity) throws SQLException;

	boolean updateEntity(Object entity, String hbmPath) throws SQLException;
}

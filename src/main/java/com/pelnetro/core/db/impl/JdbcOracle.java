/*
 * Runs SQL against an Oracle database over one JDBC Connection supplied through setConnection, and
 * returns results as String arrays, lists of maps, mapped entities, paged JdbcPage objects or grid
 * JSON. Each public operation puts a Statement or PreparedStatement in the shared fields, runs it,
 * converts the ResultSet and then calls close(), which releases the statement objects. The commit
 * field links the calls: beginTransaction clears it, so updates neither commit nor close the
 * connection, while endTransaction commits, sets it and closes the connection. Paging wraps the
 * caller's SQL in nested ROWNUM subqueries, and totals come from wrapping the same SQL in a COUNT
 * query.
 */
package com.pelnetro.core.db.impl;

import com.pelnetro.core.db.DbUtil;
import com.pelnetro.core.db.JdbcPage;
import com.pelnetro.core.db.JdbcSession;
import com.pelnetro.core.db.orm.EntityOperation;
import com.pelnetro.core.util.DebugUtils;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JdbcOracle implements JdbcSession{
	private static final Log logger = LogFactory.getLog(JdbcOracle.class);
	/**
	 * Accepts a sort value only when it is one or more comma-separated names. Each name starts
	 * with a letter or underscore and goes on with letters, digits, underscore, dollar, hash or
	 * dot. So "a.name, b_id" passes, while quotes, parentheses or spaces inside a name fail.
	 */
	private static final Pattern SORT_COLUMNS = Pattern.compile(
			"[\\p{L}_][\\p{L}\\p{N}_$#.]*(\\s*,\\s*[\\p{L}_][\\p{L}\\p{N}_$#.]*)*");
	/**
	 * Accepts only asc or desc in any case, optionally repeated with commas, for example "DESC,
	 * asc", so each sort column can take its own direction.
	 */
	private static final Pattern SORT_ORDERS = Pattern.compile(
			"(?i)(asc|desc)(\\s*,\\s*(asc|desc))*");
	/**
	 * Matches from the last "order by" to the end of the SQL. The lookahead rejects any match that
	 * has another order by after it, and DOTALL lets the tail span line breaks, so
	 * replaceFirst("") removes only the final ordering clause.
	 */
	private static final Pattern ORDER_BY = Pattern.compile(
			"(?is)\\border\\s+by\\b(?!.*\\border\\s+by\\b).*");
	/**
	 * These fields are shared by every method: each query or update overwrites statement,
	 * preparedStatement and resultSet, so an instance runs one operation at a time, and a result
	 * set is gone after the next close().
	 */
	private Connection connection;
	private Statement statement = null;
	private PreparedStatement preparedStatement = null;
	private ResultSet resultSet = null;
	/**
	 * Applied to each statement just before a query runs; in JDBC a fetch size of zero leaves the
	 * choice to the driver.
	 */
	private int fetchSize = 0;
	private int fetchDirection = ResultSet.FETCH_FORWARD;
	/**
	 * Set only by endTransaction; it starts false and beginTransaction resets it. While it is
	 * false, updates skip the commit and close() keeps the connection open.
	 */
	private boolean commit = false;
	
	/**
	 * 判断在数据库链接是否关闭
	 */
	public boolean isClosed(){
		// A missing connection counts as closed; a SQLException from isClosed is printed and the
		// method returns false.
		boolean bool = false;
		try {
			if(this.connection == null || this.connection.isClosed()){
				bool = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return bool;
	}

	/**
	 * 执行SQL，insert，delete，update<P>
	 * 整个SQL语句必须由调用方构造
	 * @param sql 要执行的SQL语句
	 * @return 受影响的记录数
	 */
	public int doSQLUpdate(String sql) throws SQLException {
		int rt = 0;
		try {
			// Autocommit is turned off so that the rollback in the catch block can undo this
			// statement; the commit below happens only when the flag is set.
			this.connection.setAutoCommit(false);
			createStatement();
			rt = statement.executeUpdate(sql); //执行SQL
			if(this.commit){
				this.connection.commit();
			}
		} catch (SQLException e) {
			// Rolls back before rethrowing; if the rollback itself fails, its exception is thrown
			// instead of the original one.
			try {
				rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
				throw e1;
			}
			e.printStackTrace();
			throw e;
		} finally {
			try {
				// Runs on success and on failure alike; an exception from close replaces the
				// result or any earlier exception.
				close();
			} catch (SQLException e1) {
				e1.printStackTrace();
				throw e1;
			}
		}
		return rt;
	}
	private void createStatement() throws SQLException {
		// Scroll-insensitive so that queryForArray and queryForList can call last() and
		// beforeFirst() to count rows before reading them.
		statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY); //创建Statement
	}
	private void createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		statement = connection.createStatement(resultSetType,
				resultSetConcurrency); //创建Statement
	}

	/**
	 * 回滚，在捕获SQLException的时候调用
	 */
	public void rollback() throws SQLException {
		connection.rollback();
	}


	/**
	 * 连接用完后关闭并返回给连接池
	 */
	public void close() throws SQLException {
		if(resultSet != null){
			resultSet.close();
			resultSet = null;
		}
		if (statement != null) {
			statement.close();
			statement = null;
		}
		if (preparedStatement != null) {
			preparedStatement.close();
			preparedStatement = null;
		}
		// The connection is closed and nulled only when the commit flag is set, so inside a
		// transaction the statements are freed but the connection stays for the next call.
		if (this.commit){
			if(connection != null){
				connection.close();
				connection = null;
			}
		}
	}
	/**
	 * 取得数据库连接，以便用于其他操作
	 * 
	 * @return 返回一个数据库连接
	 */
	public Connection getConnection() {
		return this.connection;
	}
	public void setConnection(Connection connection) {
		this.connection = connection;
	}
	
	
	/**
	 * 开始事务
	 * @throws SQLException
	 */
	public void beginTransaction() throws SQLException{
		this.connection.setAutoCommit(false);
		this.commit = false;
	}
	
	/**
	 * 结束事务
	 */
	public void endTransaction() throws SQLException{
		// Commits before setting the flag so that the following close() also closes the
		// connection; later calls need a new setConnection.
		this.connection.commit();
		this.commit = true;
		close();
	}

	/**
	 * 执行sql查询
	 * 
	 * @param sql 要执行的SQL语句
	 */
	public void executeQuery(String sql) throws SQLException {
		logger.debug(Thread.currentThread().getName() + "执行SQL=" + sql);
		// Needs a prior createStatement, otherwise it throws a "no connection" SQLException. Any
		// failure while executing is rethrown as a SQLException that carries only the message.
		if (statement != null) {
			statement.setFetchSize(fetchSize);
			statement.setFetchDirection(fetchDirection);
			try {
				resultSet = statement.executeQuery(sql); //执行SQL
			} catch (Exception e) {
				logger.error("SQL=" + sql, e);
				throw new SQLException(e.getMessage());
			}
		} else {
			throw new SQLException("没有取到连接!");
		}
	}
	/**
	 * 执行SQL查询，用于有结果表的SQL语句
	 * <P>
	 * 从PreparedStatement中执行
	 * 
	 * @throws SQLException
	 */
	public void executeQuery() throws SQLException {
		// Needs preparedStatement to be set first, either by prepareStatement or, as in
		// getEntityById, directly from OracleUtil.
		if (preparedStatement != null) {
			preparedStatement.setFetchSize(fetchSize);
			preparedStatement.setFetchDirection(fetchDirection);
			try {
				resultSet = preparedStatement.executeQuery(); //执行SQL
			} catch (SQLException e) {
				logger.error(e.getLocalizedMessage(), e);
				throw e;
			}
		} else {
			throw new SQLException("没有preparedStatement,可能没有调用prepareStatement(String)方法或者没有取到连接!");
		}
	}
	
	/**
	 * 执行SQL查询，结果以二维String数组的形式返回。返回的第一行是结果表的字段名。<P>
	 * <B>注意：请确保sql能拿到长度合适的记录，因为超出Runtime可分配的虚拟机内存，DB提供的SQL空间，以及ENGINE内置JVM的内存空间，请不要对这个函数报太大的希望！！！</B>
	 * 
	 * @param sql 要执行的SQL语句
	 * @return 一个二维的数组。
	 */
	public String[][] queryForArray(String sql) throws SQLException {
		String sTmp = "";
		String[][] sArrRtn = null;
		int iCol = 0;
		int i = 0;
		int j = 0;
		boolean bFlg = false;
		ResultSetMetaData rsmd = null;
		try {
			createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
			executeQuery(sql);
			// Counts rows by moving to the last row and reading its number. For example, 5 rows
			// give a 6 by iCol array with column names in row 0; with no rows last() is false and
			// only the header row is returned.
			rsmd = resultSet.getMetaData();
			iCol = rsmd.getColumnCount();
			bFlg = resultSet.last();
			if (bFlg)
				i = resultSet.getRow();
			resultSet.beforeFirst();
			sArrRtn = new String[i + 1][iCol];
			for (i = 0; i < iCol; i++) {
				sTmp = rsmd.getColumnName(i + 1).trim();
				sArrRtn[0][i] = sTmp;
			}
			while (resultSet.next()) {
				j++;
				for (i = 0; i < iCol; i++) {
					// #############################################################
					// 以下代码块对可能的Clob进行特殊处理
					Object obj = resultSet.getObject(i + 1);
					if (obj != null && obj instanceof Clob) {
						Clob clob = (Clob) obj;
						if (clob != null) {
							sTmp = clob.getSubString(1, (int) clob.length());
						}
					} else {
						sTmp = String.valueOf(obj == null ? "" : obj).trim();
						if (sTmp.equals("null")) {
							sTmp = "";
						}
					}
					// #############################################################
					sArrRtn[j][i] = sTmp;
				}
			}
		} catch (SQLException se) {
			logger.error("SQL=" + sql, se);
			throw se;
		} catch (Exception e) {
			logger.error("SQL=" + sql, e);
			throw new SQLException(e.getMessage());
		} finally {
			// Runs even on failure, so no statement or result set is left open for the next call.
			close();
		}
		return sArrRtn;
	}
	
	/**
	 * 执行带属性的SQL,insert,delete,update等语句<P>
	 */
	@Override
	public int doSQLUpdate(String sql, Object[] args) throws SQLException {
		int rt = 0;
		try {
			this.connection.setAutoCommit(false);
			prepareStatement(sql); //创建Statement
			// Clears any values left on the statement, then DbUtil.setObject binds args to the
			// placeholders.
			preparedStatement.clearParameters();
			DbUtil.setObject(preparedStatement, args);
			rt = preparedStatement.executeUpdate(); //执行SQL
			if(this.commit){
				this.connection.commit();
			}
		} catch (SQLException e) {
			try {
				rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
				throw e1;
			}
			e.printStackTrace();
			throw e;
		} finally {
			try {
				close();
			} catch (SQLException e1) {
				e1.printStackTrace();
				throw e1;
			}
		}
		return rt;
	}
	/**
	 * 创建PreparedStatement
	 * 
	 * @param sql
	 * @throws SQLException
	 */
	private void prepareStatement(String sql) throws SQLException {
		preparedStatement = this.connection.prepareStatement(sql); //创建PreparedStatement
	}
	
	
	public boolean saveEntity(Object entity) throws SQLException {
		boolean bool = false;
		try {
			this.connection.setAutoCommit(false);
			preparedStatement = OracleUtil.createSaveEntityPre(connection,
					entity);
			// True when at least one row was affected.
			bool = preparedStatement.executeUpdate() > 0 ? true : false;
			if	(this.commit){
				this.connection.commit();
			}
		} catch (SQLException e) {
			try {
				rollback();
			} catch (SQLException e1) {
				logger.error(e1);
				throw new SQLException(e1.getMessage());
			}
			logger.error(e);
			throw new SQLException(e.getMessage());
		} finally {
			try {
				close();
			} catch (SQLException e1) {
				logger.error(e1);
				throw new SQLException(e1.getMessage());
			}
		}
		return bool;
	}
	
	public boolean updateEntity(Object entity) throws SQLException {
		boolean bool = false;
		try {
			this.connection.setAutoCommit(false);
			preparedStatement = OracleUtil.createUpdateEntityPre(connection,
					entity);
			bool = preparedStatement.executeUpdate() > 0 ? true : false;
			if	(this.commit){
				this.connection.commit();
			}
		} catch (SQLException e) {
			try {
				rollback();
			} catch (SQLException e1) {
				logger.error(e1);
				throw new SQLException(e1.getMessage());
			}
			// After a successful rollback the exception is only printed, not rethrown, so the
			// caller receives false.
			e.printStackTrace();
		} finally {
			try {
				close();
			} catch (SQLException e1) {
				logger.error(e1);
				throw new SQLException(e1.getMessage());
			}
		}
		return bool;
	}
	/**
	 * 执行SQL查询，执行的结果存放在List&lt;Map&gt;中
	 */
	@SuppressWarnings("unchecked")
	public List queryForList(String sql) throws SQLException {
		List list = new ArrayList(); //存放结果
		String sTmp = "";
		int iCol = 0;
		int i = 0;
		int j = 0;
		boolean bFlg = false;
		ResultSetMetaData rsmd = null;
		try {
			createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
			executeQuery(sql);
			rsmd = resultSet.getMetaData();
			iCol = rsmd.getColumnCount();
			bFlg = resultSet.last();
			if (bFlg)
				i = resultSet.getRow();
			resultSet.beforeFirst();
			while (resultSet.next()) {
				Map valMap = new HashMap();//存放一行记录
				for (i = 0; i < iCol; i++) {
					// Keys are lowercased column names, so two columns whose names differ only in
					// case share one key and the later value wins.
					String key = StringUtils.lowerCase(rsmd.getColumnName(i + 1));
					Object obj = resultSet.getObject(i + 1);
					if (obj != null && obj instanceof Clob) {
						Clob clob = (Clob) obj;
						if (clob != null) {
							sTmp = clob.getSubString(1, (int) clob.length());
						}
					} else {
						sTmp = String.valueOf(obj == null ? "" : obj).trim();
						if (sTmp.equals("null")) {
							sTmp = "";
						}
					}
					valMap.put(key, sTmp);
				}
				// The map is empty only when the query returns no columns, so such rows are not
				// added.
				if(valMap!=null&&valMap.size()>0){
					list.add(valMap);
				}
			}
		} catch (SQLException se) {
			logger.error("SQL=" + sql, se);
			throw se;
		} catch (Exception e) {
			logger.error("SQL=" + sql, e);
			throw new SQLException(e.getMessage());
		} finally {
			close();
		}
		return list;
	}
	
	public boolean saveEntity(Object entity, String hbmPath) throws SQLException{
		boolean bool = false;
		try {
			this.connection.setAutoCommit(false);
			preparedStatement = OracleUtil.createSaveEntityPre(connection,
					entity,hbmPath);
			bool = preparedStatement.executeUpdate() > 0 ? true : false;
			if	(this.commit){
				this.connection.commit();
			}
		} catch (SQLException e) {
			try {
				rollback();
			} catch (SQLException e1) {
				logger.error(e1);
				throw new SQLException(e1.getMessage());
			}
			logger.error(e);
			throw new SQLException(e.getMessage());
		} finally {
			try {
				close();
			} catch (SQLException e1) {
				logger.error(e1);
				throw new SQLException(e1.getMessage());
			}
		}
		return bool;
	}
	public boolean updateEntity(Object entity, String hbmPath) throws SQLException{
		boolean bool = false;
		try {
			this.connection.setAutoCommit(false);
			preparedStatement = OracleUtil.createUpdateEntityPre(connection,
					entity,hbmPath);
			bool = preparedStatement.executeUpdate() > 0 ? true : false;
			if	(this.commit){
				this.connection.commit();
			}
		} catch (SQLException e) {
			try {
				rollback();
			} catch (SQLException e1) {
				logger.error(e1);
				throw new SQLException(e1.getMessage());
			}
			logger.error(e);
			throw new SQLException(e.getMessage());
		} finally {
			try {
				close();
			} catch (SQLException e1) {
				logger.error(e1);
				throw new SQLException(e1.getMessage());
			}
		}
		return bool;
	}
    
    public <T> T getEntityById(Class<T> clazz,Object idValue){
    	try{
    		preparedStatement = OracleUtil.createEntityByIdPre(connection, clazz, idValue);
    		executeQuery();
    		// Maps only the first row; no row or a SQLException gives null, and close runs either
    		// way.
    		if(resultSet.next()){
    			EntityOperation<?> entity = new EntityOperation(clazz,"UpperCase");
    			return entity.createEntity(clazz, resultSet);
    		}else{
    			return null;
    		}
    	}catch (SQLException e){
    		e.printStackTrace();
    	}finally{
    		try{
    			close();
    		}catch(SQLException e){
    			logger.error(e);
    			e.printStackTrace();
    		}
    	}
    	return null;
    }
   
    /** 执行SQL查询，结果以List<Map>形式返回，通过HttpServletRequest参数分页 */

	public JdbcPage queryForListPaging(HttpServletRequest request, String sql,
			int pageSize) {
		return doSQLQueryPaging(request,sql,pageSize,"List");
	}
    
   /** 执行SQL分页查询，按returnType以二维String数组（第一行是结果表的字段名）或List&lt;Map&gt;的形式放入JdbcPage。<P>
	 * <B>注意：请确保SQL能拿到长度合适的记录，因为超出Runtime可分配的虚拟机内存，DB提供的SQL空间，以及ENGINE内置JVM的内存空间，请不要对这个函数报太大的希望！！！</B>
	 * @param request
	 * @param sql 要执行的SQL语句
	 * @param pageSize 单页记录数
	 * @param returnType "Array"或"List"
	 * @return JdbcPage的变量
	 */
    public JdbcPage doSQLQueryPaging(HttpServletRequest request, String sql,
			int pageSize, String returnType){
    	JdbcPage page = new JdbcPage();
		String[][] recordSetArray = null;
		String[][] recordCount = null;
//		 取得数据库记录总数
		try {
			// If the count query fails, a 2 by 2 array with "0" at [1][0] is used, so the parse
			// below yields a record count of zero.
			recordCount = this.queryForArray("SELECT COUNT(1) FROM ( "
					+ sql + " ) countTab");
		} catch (SQLException e1) {
			recordCount = new String[2][2];
			recordCount[1][0] = "0";
			logger.error(e1);
		}
		page.setRecordCount(Integer.parseInt(recordCount[1][0]));
		// 得到单页显示条数，如果不为空将跳转至相应的页
		String strPageSize = request.getParameter("jdbcPageSize");
		int intPageSize = 0;
		if (strPageSize != null) {
			try {
				intPageSize = Integer.parseInt(strPageSize);
			} catch (Exception e) {
				logger.error("单页显示数转换异常", e);
			}
		}		
		// A positive jdbcPageSize request parameter overrides pageSize but is capped at the record
		// count: with 25 records, 50 becomes 25. A missing, zero or unparsable value keeps the
		// pageSize argument.
		if(intPageSize > 0){
			if(intPageSize <= page.getRecordCount())
				page.setPageSize(intPageSize);
			else
				page.setPageSize(page.getRecordCount());
		}else{
			page.setPageSize(pageSize);
		}
		// 得到当前页，如果不为空将跳转至相应的页
		String currentPage = request.getParameter("currentJDBCPage");
		// The page defaults to 1 and values below 1 become 1. The check after this block caps the
		// page at page.getPageCount() whether or not the parameter was given.
		int intCurrentPage = 1;
		if (currentPage != null) {
			try{
				intCurrentPage = Integer.parseInt(currentPage);
				if (intCurrentPage <= 0)
					intCurrentPage = 1;
			    if (intCurrentPage > page.getPageCount())
				    intCurrentPage= page.getPageCount();
			}catch(Exception e){
				logger.error("当前页数转换异常", e);
			}	
		}
		if (intCurrentPage > page.getPageCount())
		    intCurrentPage= page.getPageCount();
		page.setCurrentPage(intCurrentPage);
		// 执行结果集查询
		int begin = page.getBeginRecordCount();
		int end = page.getEndRecordCount();	
		// The inner query keeps rows with ROWNUM <= end and the outer keeps RN >= begin, so rows
		// begin through end of the caller's order are returned, both ends included.
		String sqlResult = " SELECT tbl.* FROM ( SELECT t.*, ROWNUM RN FROM ( "
				+ sql
				+ " ) t WHERE ROWNUM <= " + end + " ) tbl WHERE RN >= " + begin;
		if ("Array".equals(returnType)) {
			try {
				recordSetArray = queryForArray(sqlResult);
			} catch (SQLException e) {
				// On failure the array has a single cell holding the caller's SQL instead of rows.
				recordSetArray = new String[1][1];
				recordSetArray[0][0] = sql;
				logger.error("结果集异常", e);
			}
			page.setRecordSetArray(recordSetArray);
		}else if ("List".equals(returnType)) {
			List list;
			try {
				list = queryForList(sqlResult);
				page.setRecordSetList(list);
			} catch (SQLException e) {
				logger.error("结果集异常", e);
				e.printStackTrace();
			}
		}
		return page;
    }
	
	public JdbcPage queryForArrayPaging(HttpServletRequest request,
			String sql, int pageSize) {
		return doSQLQueryPaging(request,sql,pageSize,"Array");
	}
	
	public <T> List queryForEntityList(Class<T> clazz, String where) {
		List<T> list = new ArrayList<T>();
		try{
			String sql = OracleUtil.getEntityListSql(clazz, where);
			this.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
			this.executeQuery(sql);
			EntityOperation<?> entity = new EntityOperation(clazz,"UpperCase") ;
			while(resultSet.next()){
				T obj = entity.createEntity(clazz, resultSet);
				if(obj != null)
					list.add(obj);
			}
		}catch (SQLException e){
			// Errors are printed and the list keeps the entities mapped before the failure.
			e.printStackTrace();
		}finally{
			try{
				close();
			}catch(SQLException e){
				logger.error(e);
			}
		}
		return list;
	}
	
	/**
	 * 封装easyui的DataGrid分页
	 * @param sql
	 * @param page
	 * @param rows
	 * @param sort 排序字段
	 * @param order 排序顺序
	 * @return 带total的JSON格式数据，能直接用在DataGrid中，
	 */
	public String queryForEasyGridPaging(String sql,int page,int rows,String sort,String order){
		JSONObject rtJson = new JSONObject();
		JSONArray rowsJson = new JSONArray();
		// Empty SQL returns a fixed JSON with total 0 and no rows, without touching the database.
		if(StringUtils.isEmpty(sql)){
			return "{\"total\":0,\"rows\":[]}";
		}
		if(StringUtils.isBlank(order)){
			order = "";
		}
		// Sorting applies only when both sort and order match their patterns; an empty order is
		// allowed, so sort alone uses the database's default direction.
		boolean sortable = StringUtils.isNotEmpty(sort)
				&& SORT_COLUMNS.matcher(sort.trim()).matches()
				&& (order.length() == 0 || SORT_ORDERS.matcher(order.trim()).matches());
		// When the SQL has no "GROUP" (checked case-sensitively), its last order by is replaced
		// inside the subquery, so the new order applies before the ROWNUM limits.
		if(sortable && !StringUtils.contains(sql, "GROUP")){
			sql = ORDER_BY.matcher(sql).replaceFirst("");
			sql += " order by " + sort + " " + order;
		}
        // Pages count from 1: page 3 with rows 10 keeps ROWNUM <= 30 and RN > 20, that is rows 21
        // to 30.
        String resultSql = "SELECT viewTab.* FROM (SELECT viewTmp.*, ROWNUM RN FROM (" + sql + ") viewTmp"
				+ " WHERE ROWNUM <= " + (page * rows) + ") viewTab" + " WHERE RN >" + ((page - 1) * rows);
        // With GROUP, the inner query keeps its SQL minus the last order by, and the new order by
        // is added to the outer query, so it sorts only the rows of the current page.
        if(sortable && StringUtils.contains(resultSql, "GROUP")){
        	resultSql = StringUtils.replaceOnce(resultSql, sql, ORDER_BY.matcher(sql).replaceFirst(""));
        	resultSql += " order by " + sort + " " + order;
        }
        DebugUtils.println(resultSql);
		try {
			String[][] result = this.queryForArray(resultSql);
			String[] column = null;
			// Row 0 holds the column names, so the data rows start at 1; JSON keys are the names
			// in upper case.
			if(result.length > 0){
				column = result[0];
				for(int i = 1;i < result.length ;i++){
					JSONObject obj = new JSONObject();
					for(int j =0;j<column.length;j++){
						obj.put(column[j].toUpperCase(), result[i][j]);
					}
					rowsJson.add(obj);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// The total comes from a separate count over sql, which may by now end with the added
		// order by; a failed count gives 0.
		rtJson.put("total", getCount(sql));
		rtJson.put("rows", rowsJson.toString());
		return rtJson.toString();
	}
	
	public int getCount(String sql){
		int rt = 0;
        String countSql = " SELECT COUNT(*) FROM ( " + sql  + " ) ";
		try {
			// The count sits at [1][0] because row 0 of the array holds the column header.
			String[][] count = this.queryForArray(countSql);
			if(count.length > 1)
		        rt = Integer.parseInt(count[1][0]);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return rt;
	}

}

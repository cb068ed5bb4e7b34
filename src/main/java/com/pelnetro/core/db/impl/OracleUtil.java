/*
 * Builds Oracle SQL and PreparedStatements that insert, update or select an entity, taking column
 * layout either from the Oracle data dictionary or from an hbm XML mapping read by HbmResolve.
 * Both paths share one column-array layout: row 0 holds the primary key, and rows 1..n hold every
 * column (the key included) in binding order. Placeholder i therefore binds row i, and in an
 * update the key binds last, at index columns.length. getTableName turns a class name into a table
 * name, and getDbColumn fetches that table's columns and puts getPkColumn's result into row 0.
 * setDbColumnValue (Oracle type names) and setHbmColumnValue (hbm type names) pick the JDBC setter
 * for each value.
 */
package com.pelnetro.core.db.impl;

import com.pelnetro.core.db.JdbcFactory;
import com.pelnetro.core.db.JdbcSession;
import com.pelnetro.core.db.orm.ClassReflect;
import com.pelnetro.core.db.orm.HbmRelation;
import com.pelnetro.core.db.orm.HbmResolve;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Holds only static methods, and each dictionary lookup opens its own session through
 * JdbcFactory.getSession.
 */
class OracleUtil
{
    /**
     * 根据表名找到对应的表字段信息，第0行为主键字段
     * @param tableName String
     * @return String[][]
     */
    public static String[][] getDbColumn(String tableName)
    {
        // Stays null if the query throws, so callers get null rather than an exception.
        String[][] fieldArray = null;
        try
        {
            // Returns one [COLUMN_NAME, DATA_TYPE] row per column, and the TABLE_NAME comparison
            // is exact, so tableName must be in the case the dictionary stores.
            String sqlColumn =
                "select t.COLUMN_NAME,t.DATA_TYPE from user_tab_columns t where t.TABLE_NAME='"
                + tableName + "'";
            JdbcSession jdbc = JdbcFactory.getSession();
            fieldArray = jdbc.queryForArray(sqlColumn);
            // Row 0 of the query result is not used as a column and is overwritten with the key's
            // [name, type]; a table with no primary key leaves a one-element array holding null
            // there.
            if (fieldArray.length > 0)
            {
                fieldArray[0] = getPkColumn(tableName);
            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        return fieldArray;
    }
    
    /**
     * Finds the table whose name, with underscores removed, equals className, for example
     * USER_INFO for "USERINFO"; the match is case-sensitive and the result is "" when nothing
     * matches or the query fails.
     */
    public static String getTableName(String className)
    {
        String tableName = "";
        try
        {
            String tabSql =
                "SELECT t.table_name FROM user_tab_comments t WHERE REGEXP_REPLACE(t.table_name,'_','')='"
                + className + "'";
            
            JdbcSession jdbc = JdbcFactory.getSession();
            String tablesArray[][] = jdbc.queryForArray(tabSql);
            
            // Matches are read from row 1 on, and if several tables reduce to the same name only
            // the first returned row is used.
            if (tablesArray.length > 1)
            {
                tableName = tablesArray[1][0] ;
            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        return tableName;
    }

    /**
     * 根据表名和字段返回插入表sql语句
     * @param tableName String
     * @param columns String[][]
     * @return String
     */
    public static String getSaveEntitySql(String tableName,String[][] columns)
    {
        StringBuffer sql = new StringBuffer();
        StringBuffer fieldSet = new StringBuffer();
        StringBuffer fieldValue = new StringBuffer();
        // A null array, or one with only the key row, gives an empty string.
        if (columns != null && columns.length > 1)
        {
            // Starts at 1 because row 0 is the key, which is already repeated among rows 1..n; for
            // rows [PK],[ID,NUMBER],[NAME,VARCHAR2] the result is "INSERT INTO T(ID,NAME) VALUES
            // (?,?)".
            for (int i = 1; i < columns.length; i++)
            {
                String field = columns[i][0];
                fieldSet.append(field);
                fieldValue.append("?");
                // Separators go between entries only, so the lists never end with a comma.
                if (i < columns.length - 1)
                {
                    fieldSet.append(",");
                    fieldValue.append(",");
                }
            }
            sql.append("INSERT INTO ");
            sql.append(tableName);
            sql.append("(");
            sql.append(fieldSet);

            sql.append(") VALUES (");
            sql.append(fieldValue);
            sql.append(")");
        }
        return sql.toString();
    }

    /**
     * 取得更新
     * @param tableName String
     * @param columns String[][]
     * @return String
     * @throws SQLException
     */
    public static String getUpdateEntitySql(String tableName,String[][] columns) throws SQLException
    {
        StringBuffer sql = new StringBuffer();

        if (columns != null && columns.length > 1)
        {
            // The key name is read from row 0, and StringUtils.isEmpty treats both null and "" as
            // missing.
            String pk = columns[0][0];
            if (StringUtils.isEmpty(pk))
            {
                throw new SQLException(tableName + "表未设置主键");
            }
            else
            {
                sql.append("UPDATE ");
                sql.append(tableName);
                sql.append(" SET ");
                // With rows [ID],[ID],[NAME] this yields "UPDATE T SET ID=?,NAME=? WHERE ID=?",
                // whose final placeholder has index 3, equal to columns.length.
                for (int i = 1; i < columns.length; i++)
                {
                    String field = columns[i][0];
                    sql.append(field);
                    sql.append("=?");
                    if (i < columns.length - 1)
                    {
                        sql.append(",");
                    }
                }
                sql.append(" WHERE ");
                sql.append(pk);
                sql.append("=?");
            }
        }
        return sql.toString();
    }

    /**
     *
     * @return String
     */
    @SuppressWarnings("unchecked")
	public static String getEntityListSql(Class clazz, String where)
    {
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT * FROM ");
        // The table comes from the same name-matching lookup as the other methods, so an unmatched
        // class leaves "SELECT * FROM  WHERE ".
        sql.append(getTableName(ClassReflect.getClassName(clazz)));
        sql.append(" WHERE ");
        // The condition is appended as given, so the statement contains no placeholders unless
        // where itself supplies them.
        sql.append(where);
        return sql.toString();
    }

    /**
     * 获取表主键字段名和类型
     * @param tableName String
     * @return String[]
     */
    public static String[] getPkColumn(String tableName)
    {
        // Returned unchanged (a single null element) when the table has no key row or the query
        // fails; otherwise it becomes [COLUMN_NAME, DATA_TYPE].
        String[] pk = new String[1];
        try
        {
            JdbcSession jdbc = JdbcFactory.getSession();
            // The inner select returns the columns of the table's 'P' constraint; a composite key
            // makes it return several rows, which Oracle rejects, and the caught exception leaves
            // the default array.
            String pkSql =
                "select t.COLUMN_NAME,t.DATA_TYPE from user_tab_columns t where t.TABLE_NAME='"
                + tableName
                + "' and t.COLUMN_NAME=(select cu.column_name from user_cons_columns cu, user_constraints au where cu.constraint_name = au.constraint_name and au.constraint_type = 'P' and au.table_name = '"
                + tableName + "')";

            String pkArray[][] = jdbc.queryForArray(pkSql);
            if (pkArray.length > 1)
            {
                pk = pkArray[1];
            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }

        return pk;
    }


    /**
     * 创建根据主键保存的PreparedStatement
     * @param connection Connection
     * @param entity Object
     * @return PreparedStatement
     * @throws SQLException
     */
    public static PreparedStatement createSaveEntityPre(Connection connection,Object entity) throws SQLException
    {
        PreparedStatement preStatement = null;
        // The table is resolved from the entity's class name through getTableName, so the class
        // name must equal a table name with its underscores removed.
        String tableName = getTableName(ClassReflect.getClassName(entity
            .getClass()));
        String[][] columns = getDbColumn(tableName);
        String sql = getSaveEntitySql(tableName, columns);
        // Values are looked up by column name with underscores removed, for example USER_NAME as
        // USERNAME, so the map's keys must take that form.
        Map objValsMap = ClassReflect.getUpperCaseKeyMap(entity);
        preStatement = connection.prepareStatement(sql);
        preStatement.clearParameters();
        // Index i binds placeholder i because the insert lists rows 1..n in the same order, and
        // each value is bound by the Oracle type in columns[i][1].
        for (int i = 1; i < columns.length; i++)
        {
            setDbColumnValue(preStatement, columns[i][1], i, objValsMap
                .get(columns[i][0].replace("_", "")));
        }
        return preStatement;
    }

    /**
     * 创建根据主键更新记录的PreparedStatement
     * @param connection Connection
     * @param entity Object
     * @return PreparedStatement
     * @throws SQLException
     */
    public static PreparedStatement createUpdateEntityPre(Connection connection, Object entity) throws SQLException
    {
        PreparedStatement preStatement = null;
        String tableName = getTableName(ClassReflect.getClassName(entity
                                                                  .getClass()));
        String[][] columns = getDbColumn(tableName);
        String sql = getUpdateEntitySql(tableName, columns);
        Map objValsMap = ClassReflect.getUpperCaseKeyMap(entity);
        preStatement = connection.prepareStatement(sql);
        preStatement.clearParameters();
        for (int i = 1; i < columns.length; i++)
        {
            setDbColumnValue(preStatement, columns[i][1], i, objValsMap
                             .get(columns[i][0].replace("_", "")));
        }
        // The key value is bound at columns.length, which is the WHERE placeholder that comes
        // after the n-1 SET placeholders.
        setDbColumnValue(preStatement, columns[0][1], columns.length,
                         objValsMap
                         .get(columns[0][0].replace("_", "")));
        return preStatement;
    }

    /**
     * 创建通过Hbm保存的PreparedStatement
     * @param connection Connection
     * @param entity Object
     * @param hbmPath String
     * @return PreparedStatement
     * @throws SQLException
     */
    public static PreparedStatement createSaveEntityPre(Connection connection,
        Object entity, String hbmPath) throws SQLException
    {
        PreparedStatement preStatement = null;
        // Reads and parses the mapping file on every call.
        HbmRelation hbmRelation = HbmResolve.getHbmRelation(hbmPath);
        String className = entity.getClass().getName();
        // Compares the fully qualified class name with the mapping's class name attribute, and any
        // mismatch is printed and then thrown.
        if (hbmRelation.getClassName().equals(className))
        {
            String tableName = hbmRelation.getTableName();
            // Each row holds [column, property name, hbm type], so the loop below reads the
            // property value by [1] and the type by [2].
            String[][] columns = hbmRelation.getColumns();
            String sql = getSaveEntitySql(tableName, columns);
            // Unlike the dictionary path, values are keyed by the property names taken from the
            // mapping.
            Map objValsMap = ClassReflect.getMap(entity);
            preStatement = connection.prepareStatement(sql);
            preStatement.clearParameters();
            for (int i = 1; i < columns.length; i++)
            {
                setHbmColumnValue(preStatement, columns[i][2], i,
                                  objValsMap.get(columns[i][1]));
            }
        }
        else
        {
            System.out.println(className + "对象未能关联");
            throw new SQLException(className + "对象未能关联");
        }
        return preStatement;
    }

    /**
     * 创建通过Hbm更新的SQL的PreparedStatement
     * @param connection Connection
     * @param entity Object
     * @param hbmPath String
     * @return PreparedStatement
     * @throws SQLException
     */
    public static PreparedStatement createUpdateEntityPre(Connection connection,
                                                        Object entity,
                                                        String hbmPath) throws
        SQLException
    {
        PreparedStatement preStatement = null;
        HbmRelation hbmRelation = HbmResolve.getHbmRelation(hbmPath);
        String className = entity.getClass().getName();
        if (hbmRelation.getClassName().equals(className))
        {
            String tableName = hbmRelation.getTableName();
            String[][] columns = hbmRelation.getColumns();
            String sql = getUpdateEntitySql(tableName, columns);
            Map objValsMap = ClassReflect.getMap(entity);
            preStatement = connection.prepareStatement(sql);
            preStatement.clearParameters();
            for (int i = 1; i < columns.length; i++)
            {
                setHbmColumnValue(preStatement, columns[i][2], i,
                                  objValsMap.get(columns[i][1]));
            }
            // Row 0 holds the id, which binds the WHERE placeholder at index columns.length.
            setHbmColumnValue(preStatement, columns[0][2], columns.length,
                              objValsMap.get(columns[0][1]));
        }
        else
        {
            System.out.println(className + "对象未能关联");
            throw new SQLException(className + "对象未能关联");
        }
        return preStatement;
    }

    /**
     * 根据字段类型进行设参
     * @param preStatement PreparedStatement
     * @param type String
     * @param index int
     * @param value Object
     */
    public static void setDbColumnValue(PreparedStatement preStatement,
                                        String type, int index, Object value) throws SQLException
    {
        // A null value skips the type dispatch and is bound through setObject whatever the column
        // type.
        if (value == null)
        {
            preStatement.setObject(index, value);
        }
        else if ("CHAR".equals(type) || "VARCHAR2".equals(type))
        {
            // StringUtils.defaultIfEmpty turns "" into null, so empty text is stored as NULL,
            // while " " is kept.
            preStatement.setString(index,
                                   StringUtils.defaultIfEmpty(value.toString(),
                null));
        }
        else if ("NUMBER".equals(type))
        {
            // The number object is passed to the driver as is, with no conversion.
            preStatement.setObject(index, value);
        }
        else if ("LONG".equals(type))
        {
            preStatement.setString(index, value.toString());
        }
        else if ("CLOB".equals(type))
        {
        	// A CLOB takes either a String or a Clob, and any other value fails the cast with
        	// ClassCastException.
        	if (value instanceof String)
        	{
        		preStatement.setString(index,
                        StringUtils.defaultIfEmpty(value.toString(), null));
        	}
        	else
        	{
                Clob clob = (Clob) value;
                // The length is cast to int and the Clob's characters are streamed into the
                // parameter.
                int filesize = (int) clob.length(); //得到文件的大小
                Reader reader = clob.getCharacterStream(); //得到流
                preStatement.setCharacterStream(index, reader, filesize);
        	}
        }
        else if ("BLOB".equals(type))
        {
        	// A String is bound as text, and any other value must be a Blob, whose bytes are
        	// streamed with its length cast to int.
        	if (value instanceof String)
        	{
        		preStatement.setString(index,
                        StringUtils.defaultIfEmpty(value.toString(), null));
        	}
        	else
        	{
            Blob blob = (Blob) value;
            InputStream is = blob.getBinaryStream();
            preStatement.setBinaryStream(index, is, (int) blob.length());
           }
        }
        else
        {
            // Types not matched above, such as DATE, go to the driver through setObject.
            preStatement.setObject(index, value);
        }
    }

    /**
     * 根据字段类型进行设参
     * @param preStatement PreparedStatement
     * @param type String
     * @param index int
     * @param value Object
     */
    public static void setHbmColumnValue(PreparedStatement preStatement,
                                        String type, int index, Object value) throws SQLException
    {
        if (value == null)
        {
            preStatement.setObject(index, value);
        }
        else
        if ("string".equals(type))
        {
            preStatement.setString(index,
                                   StringUtils.defaultIfEmpty(value.toString(),
                null));
        }
        else if ("long".equals(type))
        {
            // The value must be a Long object; another Number subclass fails the cast with
            // ClassCastException, and the same holds for the integer, double and float branches.
            preStatement.setLong(index, (Long) value);
        }
        else if ("integer".equals(type))
        {
            preStatement.setInt(index, (Integer) value);
        }
        else if ("clob".equals(type))
        {
        	// Handled the same way as the CLOB branch of setDbColumnValue: a String is bound as
        	// text and a Clob is streamed.
        	if (value instanceof String)
        	{
                preStatement.setString(index,
                        StringUtils.defaultIfEmpty(value.toString(), null));
            }
        	else
        	{
            Clob clob = (Clob) value;
            int filesize = (int) clob.length();
            Reader reader = clob.getCharacterStream();
            preStatement.setCharacterStream(index, reader, filesize);
        	}
        }
        else if ("double".equals(type))
        {
            preStatement.setDouble(index, (Double) value);
        }
        else if ("float".equals(type))
        {
            preStatement.setFloat(index, (Float) value);
        }
        else if ("blob".equals(type))
        {
         	if (value instanceof String)
        	{
        		preStatement.setString(index,
                        StringUtils.defaultIfEmpty(value.toString(), null));
        	}
        	else
        	{
	            Blob blob = (Blob) value;
	            InputStream is = blob.getBinaryStream();
	            preStatement.setBinaryStream(index, is, (int) blob.length());
           }
        } 	
        else
        {
            // Type names not listed here, including any written in another case, fall through to
            // setObject.
            preStatement.setObject(index, value);
        }
    }


    /**
     * 创建通过对象返回的PreparedStatement
     * @param connection Connection
     * @param clazz Class
     * @param id Object
     * @return PreparedStatement
     * @throws SQLException
     */
    public static PreparedStatement createEntityByIdPre(Connection connection,
        Class clazz, Object id) throws SQLException
    {
        PreparedStatement preStatement = null;
        String tableName = getTableName(ClassReflect.getClassName(clazz));
        // getPkColumn must return both name and type, since pk[0] and pk[1] are both read below.
        String[] pk = getPkColumn(tableName);
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT * FROM ");
        sql.append(tableName);
        sql.append(" WHERE ");
        // CHAR values are blank-padded to the column width, so the key is trimmed to let an
        // unpadded id match.
        if(!"CHAR".equals(pk[1])){
          sql.append(pk[0]);
        }
        else{
          sql.append(" trim(");
          sql.append(pk[0]);
          sql.append(")");
        }
        sql.append("=?");
        preStatement = connection.prepareStatement(sql.toString());
        // The id is bound at the only placeholder, using the key's Oracle type.
        setDbColumnValue(preStatement, pk[1], 1, id);
        return preStatement;
    }


}

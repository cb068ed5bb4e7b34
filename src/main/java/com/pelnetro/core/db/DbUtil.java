/*
 * Binds Java values to PreparedStatement parameters, choosing the JDBC setter from each value's
 * runtime type. The array overload feeds every element to the single-value overload. Nulls and
 * strings both end in setString, which binds short non-empty text directly and all other text as a
 * character stream.
 */
package com.pelnetro.core.db;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.commons.lang.StringUtils;

public class DbUtil {

	/**
	 * Strings of this length or longer go to setCharacterStream instead of setString.
	 */
	private static final int MAX_BYTE_NUM = 2000;

	/**
	 * A null array binds nothing; element i fills 1-based parameter i+1, so three args fill
	 * parameters 1 to 3.
	 */
	public static void setObject(PreparedStatement preparedStatement, Object[] args) throws SQLException {
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				DbUtil.setObject(preparedStatement, i + 1, args[i]);
			}
		}
	}

	public static void setObject(PreparedStatement preparedStatement, int index, final Object value) throws SQLException {
		// Null is bound as an empty string, not as SQL NULL; types not matched below fall through
		// to the driver's setObject.
		if (value == null) {
			DbUtil.setString(preparedStatement, index, "");
		} else if (value instanceof String) {
			DbUtil.setString(preparedStatement, index, (String) value);
		} else if (value instanceof Integer) {
			preparedStatement.setInt(index, (Integer) value);
		} else if (value instanceof Long) {
			preparedStatement.setLong(index, (Long) value);
		}  else if (value instanceof Float) {
			preparedStatement.setFloat(index, (Float) value);
		} else if (value instanceof Clob) {
			Clob clob = (Clob) value;
			// The lob length is taken first so the stream binding gets an exact character or byte
			// count.
			int filesize = (int) clob.length();
			Reader reader = clob.getCharacterStream();
			preparedStatement.setCharacterStream(index, reader, filesize);
		} else if (value instanceof Blob) {
			Blob blob = (Blob) value;
			InputStream is = blob.getBinaryStream();
			preparedStatement.setBinaryStream(index, is, (int) blob.length());
		} else if (value instanceof Timestamp) {
			preparedStatement.setTimestamp(index, (Timestamp) value);
		} else {
			preparedStatement.setObject(index, value);
		}
	}

	public static void setString(PreparedStatement preparedStatement, int index, String value) throws SQLException {
		// Turns null into "" so the length checks below never see null.
		String temp_value = StringUtils.defaultIfEmpty(value, "");
		// Empty or long values are bound as a character stream
		if (StringUtils.isNotEmpty(temp_value) && temp_value.length() < MAX_BYTE_NUM) {
			preparedStatement.setString(index, temp_value);
		} else {
			StringReader reader = new StringReader(temp_value);
			preparedStatement.setCharacterStream(index, reader, temp_value.length());
		}
	}
	
	
}

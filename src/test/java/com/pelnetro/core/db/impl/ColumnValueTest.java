/*
 * Checks OracleUtil's binding of values by column type name and EntityOperation's filling of a
 * bean from a result row, on statements prepared from the session's own connection.
 */
package com.pelnetro.core.db.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Test;

import com.pelnetro.core.db.JdbcFactory;
import com.pelnetro.core.db.orm.EntityOperation;

/** Bean values bound by column type, and column values set back into beans. */
public class ColumnValueTest {

	private ResultSet firstRow(PreparedStatement statement) throws SQLException {
		ResultSet resultSet = statement.executeQuery();
		// The cursor moves to the first row unchecked, so callers must select at least one row.
		resultSet.next();
		return resultSet;
	}

	private PreparedStatement prepare(String sql) throws SQLException {
		return ((JdbcOracle) JdbcFactory.getSession()).getConnection().prepareStatement(sql);
	}

	@Test
	public void numberAndLongColumnsTakeTheBeanValueAsItIs() throws SQLException {
		PreparedStatement statement = prepare("SELECT CAST(? AS NUMERIC(12)), CAST(? AS VARCHAR(10))");
		// 5000000000 is above the int range, so reading back the same long shows the NUMBER
		// binding keeps the full value.
		OracleUtil.setDbColumnValue(statement, "NUMBER", 1, 5000000000L);
		OracleUtil.setDbColumnValue(statement, "LONG", 2, "long text");
		ResultSet resultSet = firstRow(statement);
		assertEquals(5000000000L, resultSet.getLong(1));
		assertEquals("long text", resultSet.getString(2));
	}

	@Test
	public void aSetterThatFailsIsReportedNotSkipped() throws SQLException {
		// TEST_VARCHAR comes back as the number 1 while the bean property takes a String, so
		// setting it must fail.
		ResultSet resultSet = firstRow(prepare("SELECT 'A' TEST_CHAR, 1 TEST_VARCHAR FROM DUAL"));
		try {
			// createEntity has to report the failed setter as SQLException rather than skip that
			// property.
			new EntityOperation<com.pelnetro.test.Test>(com.pelnetro.test.Test.class, "UpperCase")
					.createEntity(com.pelnetro.test.Test.class, resultSet);
			fail("an Integer was set into a String property");
		} catch (SQLException expected) {
		}
	}
}

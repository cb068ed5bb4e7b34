/*
 * Runs a caller's round trip through JdbcTool: creates the table, saves two beans and updates one,
 * loads by key and by condition, reads a page and a sorted grid, then commits and prints the
 * stored rows.
 */
package com.pelnetro.example;

import java.util.Arrays;
import java.util.List;

import org.springframework.mock.web.MockHttpServletRequest;

import com.pelnetro.core.db.JdbcFactory;
import com.pelnetro.core.db.JdbcPage;
import com.pelnetro.core.db.JdbcTool;
import com.pelnetro.test.Test;

/**
 * The README's example: a caller's round trip through JdbcTool, run on the test classpath
 * (H2 in Oracle mode with the stubs/ data dictionary) by: mvn -B -q test-compile exec:java
 */
public class JdbcToolExample {

	public static void main(String[] args) throws Exception {
		// The key column is CHAR(10), so stored keys are blank-padded; loading by "B" still has to
		// find its row.
		JdbcTool.doSQLUpdate("CREATE TABLE TEST (TEST_CHAR CHAR(10) PRIMARY KEY, TEST_VARCHAR VARCHAR2(100), TEST_NUMBER INTEGER, TEST_CLOB CLOB)");
		JdbcTool.saveEntity(test("A", "first", 1));
		JdbcTool.saveEntity(test("B", "second", 2));
		JdbcTool.updateEntity(test("B", "second (updated)", 20));

		Test loaded = JdbcTool.getEntityById(Test.class, "B");
		System.out.println("loaded by id B: " + loaded.getTestVarchar() + ", " + loaded.getTestNumber() + ", " + loaded.getTestClob());
		List<Test> list = JdbcTool.queryForEntityList(Test.class, "TEST_NUMBER > 0 ORDER BY TEST_CHAR");
		for (Test test : list) {
			System.out.println("listed: " + test.getTestChar() + ", " + test.getTestVarchar() + ", " + test.getTestNumber());
		}

		MockHttpServletRequest request = new MockHttpServletRequest();
		// Only currentJDBCPage is set here; no jdbcPageSize parameter is given.
		request.setParameter("currentJDBCPage", "2");
		JdbcPage page = JdbcTool.queryForArrayPaging(request, "SELECT TEST_CHAR, TEST_VARCHAR FROM TEST ORDER BY TEST_CHAR", 1);
		System.out.println("page " + page.getCurrentPage() + " of " + page.getPageCount() + ": " + Arrays.deepToString(page.getRecordSetArray()));
		System.out.println("DataGrid: " + JdbcTool.queryForEasyGridPaging("SELECT TEST_CHAR, TEST_NUMBER FROM TEST", 1, 10, "TEST_NUMBER", "desc"));

		// Commits all work done on this thread's session so far; the query after it reads the
		// committed rows.
		JdbcFactory.getSession().endTransaction();
		System.out.println("committed: " + Arrays.deepToString(JdbcTool.queryForArray("SELECT TEST_CHAR, TEST_VARCHAR, TEST_NUMBER FROM TEST ORDER BY TEST_CHAR")));
	}

	private static Test test(String key, String text, int number) {
		Test test = new Test();
		test.setTestChar(key);
		test.setTestVarchar(text);
		test.setTestNumber(number);
		// Each bean gets a CLOB derived from its key, e.g. "clob of B", which the load by id
		// prints.
		test.setTestClob("clob of " + key);
		return test;
	}
}

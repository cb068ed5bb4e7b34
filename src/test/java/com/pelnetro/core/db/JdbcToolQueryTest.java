/*
 * Checks JdbcTool's SQL entry points on H2: updates with and without bound parameters, array and
 * map queries, paging driven by request parameters, the JSON grid query with its sort handling,
 * and how the thread's session commits or rolls back. Array results carry a header row first, so
 * their length is rows plus one.
 */
package com.pelnetro.core.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/** SQL through JdbcTool, and the thread's transaction. */
public class JdbcToolQueryTest {

	private static final String INSERT = "INSERT INTO TEST (TEST_CHAR, TEST_VARCHAR, TEST_NUMBER, TEST_CLOB) VALUES (?, ?, ?, ?)";

	@Before
	public void createTables() throws SQLException {
		JdbcTool.doSQLUpdate("RUNSCRIPT FROM 'classpath:test-tables.sql'");
	}

	private void insertRows(String... keys) throws SQLException {
		for (int i = 0; i < keys.length; i++) {
			// Key k gets varchar "v"+k, a number equal to its 1-based position and clob "clob "+k;
			// e.g. keys A, B get numbers 1 and 2, which the sort and paging checks rely on.
			JdbcTool.doSQLUpdate(INSERT, new Object[] { keys[i], "v" + keys[i], i + 1, "clob " + keys[i] });
		}
	}

	private MockHttpServletRequest pageRequest(String pageSize, String currentPage) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setParameter("jdbcPageSize", pageSize);
		request.setParameter("currentJDBCPage", currentPage);
		return request;
	}

	@Test
	public void doSQLUpdateRunsInsertUpdateAndDelete() throws SQLException {
		assertEquals(1, JdbcTool.doSQLUpdate("INSERT INTO TEST (TEST_CHAR, TEST_NUMBER) VALUES ('A', 1)"));
		assertEquals(1, JdbcTool.doSQLUpdate("INSERT INTO TEST (TEST_CHAR, TEST_NUMBER) VALUES ('B', 2)"));
		// UPDATE returns the count of rows touched, 2 here, leaving 11 and 12 before A is deleted.
		assertEquals(2, JdbcTool.doSQLUpdate("UPDATE TEST SET TEST_NUMBER = TEST_NUMBER + 10"));
		assertEquals(1, JdbcTool.doSQLUpdate("DELETE FROM TEST WHERE TEST_CHAR = 'A'"));
		assertArrayEquals(new String[][] { { "TEST_CHAR", "TEST_NUMBER" }, { "B", "12" } },
				JdbcTool.queryForArray("SELECT TEST_CHAR, TEST_NUMBER FROM TEST"));
	}

	@Test
	public void doSQLUpdateBindsNullAndLongStringsWhole() throws SQLException {
		// 2500 copies of one CJK character must come back identical, so the bound string is stored
		// whole.
		String longText = StringUtils.repeat("长", 2500);
		// A null bound to the CLOB column is read back as an empty string by queryForArray.
		assertEquals(1, JdbcTool.doSQLUpdate(INSERT, new Object[] { "A", longText, 7, null }));
		assertEquals(1, JdbcTool.doSQLUpdate(INSERT, new Object[] { "B", "short", 8, "text" }));
		String[][] rows = JdbcTool.queryForArray("SELECT * FROM TEST ORDER BY TEST_CHAR");
		assertArrayEquals(new String[] { "A", longText, "7", "" }, rows[1]);
		assertArrayEquals(new String[] { "B", "short", "8", "text" }, rows[2]);
	}

	@Test
	public void queryForArrayGivesColumnNamesThenRowsWithClobsReadOut() throws SQLException {
		insertRows("A", "B");
		assertArrayEquals(new String[][] { { "TEST_CHAR", "TEST_NUMBER", "TEST_CLOB" }, { "A", "1", "clob A" }, { "B", "2", "clob B" } },
				JdbcTool.queryForArray("SELECT TEST_CHAR, TEST_NUMBER, TEST_CLOB FROM TEST ORDER BY TEST_CHAR"));
	}

	@Test
	public void queryForListKeysRowsByLowerCaseColumnName() throws SQLException {
		insertRows("A", "B");
		List<Map> rows = JdbcTool.queryForList("SELECT TEST_CHAR, TEST_VARCHAR, TEST_CLOB FROM TEST ORDER BY TEST_CHAR");
		assertEquals(2, rows.size());
		// Map keys are the column names in lower case, while queryForArray's header row keeps them
		// in upper case.
		assertEquals("A", rows.get(0).get("test_char"));
		assertEquals("vB", rows.get(1).get("test_varchar"));
		assertEquals("clob B", rows.get(1).get("test_clob"));
	}

	@Test
	public void queryForArrayPagingReadsPageFromRequest() throws SQLException {
		insertRows("A", "B", "C", "D", "E");
		// Five rows at 2 per page give 3 pages; page 2 holds C and D after the header row, hence a
		// length of 3.
		JdbcPage page = JdbcTool.queryForArrayPaging(pageRequest("2", "2"), "SELECT TEST_CHAR FROM TEST ORDER BY TEST_CHAR", 10);
		assertEquals(5, page.getRecordCount());
		assertEquals(3, page.getPageCount());
		assertEquals(2, page.getCurrentPage());
		String[][] rows = page.getRecordSetArray();
		assertEquals(3, rows.length);
		assertEquals("C", rows[1][0]);
		assertEquals("D", rows[2][0]);
	}

	@Test
	public void pagingPastTheLastPageGivesTheLastPage() throws SQLException {
		insertRows("A", "B", "C", "D", "E");
		// Page 9 is past the end, so the current page is clamped to the last, 3, holding only E
		// after the header.
		JdbcPage page = JdbcTool.queryForArrayPaging(pageRequest("2", "9"), "SELECT TEST_CHAR FROM TEST ORDER BY TEST_CHAR", 10);
		assertEquals(3, page.getCurrentPage());
		assertEquals(2, page.getRecordSetArray().length);
		assertEquals("E", page.getRecordSetArray()[1][0]);
	}

	@Test
	public void queryForListPagingReadsPageFromRequest() throws SQLException {
		insertRows("A", "B", "C", "D", "E");
		// The list form has no header entry, so page 2 yields just the two maps for C and D.
		List<Map> rows = JdbcTool.queryForListPaging(pageRequest("2", "2"), "SELECT TEST_CHAR FROM TEST ORDER BY TEST_CHAR", 10)
				.getRecordSetList();
		assertEquals(2, rows.size());
		assertEquals("C", rows.get(0).get("test_char"));
		assertEquals("D", rows.get(1).get("test_char"));
	}

	@Test
	public void queryForEasyGridPagingGivesTotalAndSortedRows() throws SQLException {
		insertRows("A", "B", "C");
		// Page 1 of size 2 sorted by TEST_NUMBER descending gives C (3) then B (2); total counts
		// all 3 rows, and row keys keep the upper-case column names.
		JSONObject grid = JSONObject.fromObject(JdbcTool.queryForEasyGridPaging("SELECT TEST_CHAR, TEST_NUMBER FROM TEST", 1, 2, "TEST_NUMBER", "desc"));
		assertEquals(3, grid.getInt("total"));
		JSONArray rows = grid.getJSONArray("rows");
		assertEquals(2, rows.size());
		assertEquals("C", rows.getJSONObject(0).getString("TEST_CHAR"));
		assertEquals("2", rows.getJSONObject(1).getString("TEST_NUMBER"));
	}

	@Test
	public void queryForEasyGridPagingIgnoresBadSortAndEmptySql() throws SQLException {
		insertRows("A", "B", "C");
		// The sort text is not a plain column name, yet the query still runs and the table
		// survives: total stays 3, and page 2 of size 2 holds the one remaining row.
		JSONObject grid = JSONObject.fromObject(JdbcTool.queryForEasyGridPaging("SELECT TEST_CHAR FROM TEST", 2, 2, "TEST_CHAR; DROP TABLE TEST", "desc"));
		assertEquals(3, grid.getInt("total"));
		assertEquals(1, grid.getJSONArray("rows").size());
		// Empty SQL yields a total of 0 and no rows.
		assertEquals("{\"total\":0,\"rows\":[]}", JdbcTool.queryForEasyGridPaging("", 1, 10, null, null));
	}

	@Test
	public void queryForEasyGridPagingReplacesOnlyTheQuerysOwnOrderingClause() throws SQLException {
		insertRows("A", "B", "C");
		// Each query tests the sort rewrite: a GROUP BY before its own ORDER BY, a lower-case
		// order by, and a column alias containing ORDER. Sorting descending on the chosen column
		// must still put C first each time.
		String[] sqls = { "SELECT TEST_CHAR, COUNT(*) N FROM TEST GROUP BY TEST_CHAR ORDER BY TEST_CHAR",
				"SELECT TEST_CHAR FROM TEST order by TEST_CHAR", "SELECT TEST_CHAR SORT_ORDER FROM TEST" };
		for (String sql : sqls) {
			String sort = sql.contains("SORT_ORDER") ? "SORT_ORDER" : "TEST_CHAR";
			JSONArray rows = JSONObject.fromObject(JdbcTool.queryForEasyGridPaging(sql, 1, 3, sort, "desc")).getJSONArray("rows");
			assertEquals(sql, 3, rows.size());
			assertEquals(sql, "C", rows.getJSONObject(0).getString(sort));
		}
	}

	@Test
	public void endTransactionCommitsAndTheNextSessionIsNew() throws SQLException {
		insertRows("A");
		JdbcSession session = JdbcFactory.getSession();
		// Ending the transaction commits A and closes the session, so the next getSession hands
		// out a new one.
		session.endTransaction();
		assertTrue(session.isClosed());
		JdbcSession next = JdbcFactory.getSession();
		assertTrue(next != session);
		insertRows("B");
		// Rolling back the new session drops B but not the committed A, leaving the header plus
		// one row, a length of 2.
		next.rollback();
		assertEquals(2, JdbcTool.queryForArray("SELECT TEST_CHAR FROM TEST").length);
	}

	@Test
	public void failingUpdateRollsBackTheTransaction() throws SQLException {
		insertRows("A");
		try {
			// The duplicate key fails and the whole thread transaction rolls back, the first A
			// included: only the header row remains, a length of 1.
			insertRows("A");
			fail("duplicate key accepted");
		} catch (SQLException expected) {
		}
		assertEquals(1, JdbcTool.queryForArray("SELECT TEST_CHAR FROM TEST").length);
	}
}

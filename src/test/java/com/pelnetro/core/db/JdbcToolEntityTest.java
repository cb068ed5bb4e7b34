/*
 * Checks JdbcTool's bean round trips: saving and updating beans with and without an hbm mapping
 * file, loading one by key, and listing by a condition. Each test starts from freshly scripted
 * tables, builds beans with the small helpers, and checks the stored rows through queryForArray.
 * Its result begins with a row of column names, so data rows start at index 1.
 */
package com.pelnetro.core.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.pelnetro.core.util.DateUtils;
import com.pelnetro.test.Ipt;

/** Beans mapped through the data dictionary and through Ipt.hbm.xml. */
public class JdbcToolEntityTest {

	private static final String HBM = "Ipt.hbm.xml";
	/**
	 * Computed once when the class loads, so every Ipt built by ipt() carries the same creation
	 * value and the row checks can compare it exactly.
	 */
	private static final String CREATED = String.valueOf(DateUtils.getDateForLong());

	@Before
	public void createTables() throws SQLException {
		// RUNSCRIPT is H2's command for running an SQL script, here read from the test classpath
		// before every test so each one starts on the tables the script defines.
		JdbcTool.doSQLUpdate("RUNSCRIPT FROM 'classpath:test-tables.sql'");
	}

	private com.pelnetro.test.Test test(String key, String varchar, Integer number, String clob) {
		com.pelnetro.test.Test test = new com.pelnetro.test.Test();
		test.setTestChar(key);
		test.setTestVarchar(varchar);
		test.setTestNumber(number);
		test.setTestClob(clob);
		return test;
	}

	private Ipt ipt(String unid, String name, String year) {
		Ipt ipt = new Ipt();
		ipt.setIptUnid(unid);
		ipt.setIptName(name);
		// The unit is derived from the id, e.g. "unit 2" for id 2, so expected rows can be written
		// out without keeping the beans.
		ipt.setIptUnit("unit " + unid);
		ipt.setIptYear(year);
		ipt.setIptCreatetime(CREATED);
		return ipt;
	}

	private String[][] testRows() throws SQLException {
		return JdbcTool.queryForArray("SELECT TEST_CHAR, TEST_VARCHAR, TEST_NUMBER, TEST_CLOB FROM TEST ORDER BY TEST_CHAR");
	}

	private String[][] iptRows() throws SQLException {
		return JdbcTool.queryForArray("SELECT IPT_UNID, IPT_NAME, IPT_UNIT, IPT_YEAR, IPT_CREATETIME FROM IPT ORDER BY IPT_UNID");
	}

	@Test
	public void saveEntityInsertsIntoTheClassTable() throws SQLException {
		assertTrue(JdbcTool.saveEntity(test("A", "one", 1, "clob one")));
		assertTrue(JdbcTool.saveEntity(test("B", "two", 2, null)));
		String[][] rows = testRows();
		assertArrayEquals(new String[] { "A", "one", "1", "clob one" }, rows[1]);
		// A null CLOB property is read back by queryForArray as an empty string, not null.
		assertArrayEquals(new String[] { "B", "two", "2", "" }, rows[2]);
	}

	@Test
	public void updateEntityUpdatesTheRowByItsKey() throws SQLException {
		JdbcTool.saveEntity(test("A", "one", 1, "clob one"));
		JdbcTool.saveEntity(test("B", "two", 2, "clob two"));
		// Row A is checked unchanged, showing the update touches only the row whose key matches
		// the bean's.
		assertTrue(JdbcTool.updateEntity(test("B", "changed", 20, "new clob")));
		String[][] rows = testRows();
		assertArrayEquals(new String[] { "A", "one", "1", "clob one" }, rows[1]);
		assertArrayEquals(new String[] { "B", "changed", "20", "new clob" }, rows[2]);
	}

	@Test
	public void saveEntityThroughHbmInsertsIntoTheMappedTable() throws SQLException {
		assertTrue(JdbcTool.saveEntity(ipt("1", "first", "2025"), HBM));
		assertTrue(JdbcTool.saveEntity(ipt("2", "second", "2026"), HBM));
		String[][] rows = iptRows();
		assertArrayEquals(new String[] { "1", "first", "unit 1", "2025", CREATED }, rows[1]);
		assertArrayEquals(new String[] { "2", "second", "unit 2", "2026", CREATED }, rows[2]);
	}

	@Test
	public void saveEntityThroughHbmFindsTheMappingUnderAFolderWithASpace() throws Exception {
		File folder = new File("target/hbm folder");
		folder.mkdirs();
		// Copies the compiled mapping into a folder whose name holds a space, so its file URL
		// carries an encoded space that the mapping lookup must resolve.
		Files.copy(new File("target/test-classes", HBM).toPath(), new File(folder, HBM).toPath(), StandardCopyOption.REPLACE_EXISTING);
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		// A loader with no parent and only that folder on its path becomes the thread's context
		// loader, so the mapping can be found only through it.
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { folder.toURI().toURL() }, null));
		try {
			assertTrue(JdbcTool.saveEntity(ipt("1", "first", "2025"), HBM));
		} finally {
			// Restored in finally so a failing save does not leave later tests running with the
			// folder-only loader.
			Thread.currentThread().setContextClassLoader(loader);
		}
		assertEquals("first", iptRows()[1][1]);
	}

	@Test
	public void updateEntityThroughHbmUpdatesByKeyAndRefusesOtherClasses() throws SQLException {
		JdbcTool.saveEntity(ipt("1", "first", "2025"), HBM);
		JdbcTool.saveEntity(ipt("2", "second", "2026"), HBM);
		assertTrue(JdbcTool.updateEntity(ipt("2", "renamed", "2027"), HBM));
		String[][] rows = iptRows();
		assertArrayEquals(new String[] { "1", "first", "unit 1", "2025", CREATED }, rows[1]);
		assertArrayEquals(new String[] { "2", "renamed", "unit 2", "2027", CREATED }, rows[2]);
		try {
			// Both misuse cases must end in SQLException: a bean whose class is not the one the
			// mapping describes, and then a mapping file that cannot be found.
			JdbcTool.updateEntity(test("A", "one", 1, null), HBM);
			fail("a bean of another class was accepted");
		} catch (SQLException expected) {
		}
		try {
			JdbcTool.updateEntity(ipt("1", "first", "2025"), "Missing.hbm.xml");
			fail("a missing mapping file was accepted");
		} catch (SQLException expected) {
		}
	}

	@Test
	public void getEntityByIdLoadsTheBeanComparingCharKeysTrimmed() throws SQLException {
		JdbcTool.saveEntity(test("A", "one", 1, "clob one"));
		JdbcTool.saveEntity(test("B", "two", 2, "clob two"));
		com.pelnetro.test.Test loaded = JdbcTool.getEntityById(com.pelnetro.test.Test.class, "B");
		assertEquals("B", loaded.getTestChar());
		assertEquals("two", loaded.getTestVarchar());
		assertEquals(Integer.valueOf(2), loaded.getTestNumber());
		assertEquals("clob two", loaded.getTestClob());
		// A key with no row gives null rather than an exception.
		assertNull(JdbcTool.getEntityById(com.pelnetro.test.Test.class, "C"));
		// Retyping the column as NUMBER(10) checks that the loaded value is still converted to the
		// bean's Integer property.
		JdbcTool.doSQLUpdate("ALTER TABLE TEST ALTER COLUMN TEST_NUMBER NUMBER(10)");
		assertEquals(Integer.valueOf(2), JdbcTool.getEntityById(com.pelnetro.test.Test.class, "B").getTestNumber());
	}

	@Test
	public void queryForEntityListLoadsTheMatchingBeans() throws SQLException {
		JdbcTool.saveEntity(ipt("1", "first", "2025"), HBM);
		JdbcTool.saveEntity(ipt("2", "second", "2026"), HBM);
		JdbcTool.saveEntity(ipt("3", "third", "2026"), HBM);
		// The second argument is the condition and ordering text that selects the beans; here it
		// picks the two 2026 rows out of three, in id order.
		List<Ipt> list = JdbcTool.queryForEntityList(Ipt.class, "IPT_YEAR = '2026' ORDER BY IPT_UNID");
		assertEquals(2, list.size());
		assertEquals("2", list.get(0).getIptUnid());
		assertEquals("second", list.get(0).getIptName());
		assertEquals("third", list.get(1).getIptName());
		assertEquals(CREATED, list.get(1).getIptCreatetime());
	}
}

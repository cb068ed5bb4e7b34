/*
 * Holds one page of a paged query. The page count and the current page's row range are derived
 * from the total record count, the page size and the 1-based current page. Rows are kept as a
 * string matrix or a list.
 */
package com.pelnetro.core.db;

import java.util.List;

/**
 * 分页查询的一页：记录总数、单页记录数、当前页和本页的记录
 */
public class JdbcPage {

	private int recordCount;
	private int pageSize;
	private int currentPage;
	private String[][] recordSetArray;
	private List recordSetList;

	public int getRecordCount() {
		return recordCount;
	}

	public void setRecordCount(int recordCount) {
		this.recordCount = recordCount;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	/** 总页数，单页记录数为0时为0 */
	public int getPageCount() {
		// Rounds up, so 25 records at 10 per page give (25+9)/10 = 3 pages.
		return pageSize == 0 ? 0 : (recordCount + pageSize - 1) / pageSize;
	}

	/** 当前页第一条记录的行号，从1开始 */
	public int getBeginRecordCount() {
		// Page 3 at 10 per page begins at row (3-1)*10+1 = 21.
		return (currentPage - 1) * pageSize + 1;
	}

	/** 当前页最后一条记录的行号 */
	public int getEndRecordCount() {
		// Capped at the total, so page 3 of 25 records ends at row 25, not 30.
		return Math.min(currentPage * pageSize, recordCount);
	}

	public String[][] getRecordSetArray() {
		return recordSetArray;
	}

	public void setRecordSetArray(String[][] recordSetArray) {
		this.recordSetArray = recordSetArray;
	}

	public List getRecordSetList() {
		return recordSetList;
	}

	public void setRecordSetList(List recordSetList) {
		this.recordSetList = recordSetList;
	}
}

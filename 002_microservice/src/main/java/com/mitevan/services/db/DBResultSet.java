/*
 * Holds the column labels and all rows in memory and walks them with an index that starts before
 * the first row. next must return true before getString is called, and a lookup by name searches
 * the column list in order.
 */
package com.mitevan.services.db;

import java.util.ArrayList;

/**
 * Rows of a query, read completely, with values as text. Columns are counted from 0.
 */
public class DBResultSet {
	private ArrayList<String> columns;
	private ArrayList<String[]> rows;
	private int current = -1;

	DBResultSet(ArrayList<String> columns, ArrayList<String[]> rows) {
		this.columns = columns;
		this.rows = rows;
	}

	public boolean next() {
		if (current + 1 >= rows.size())
			return false;
		current++;
		return true;
	}

	public String getString(int column) {
		return rows.get(current)[column];
	}

	/**
	 * Column names match without regard to case.
	 */
	public String getString(String columnName) throws Exception {
		for (int c = 0; c < columns.size(); c++) {
			if (columns.get(c).equalsIgnoreCase(columnName))
				return getString(c);
		}
		throw new Exception("Column " + columnName + " not found.");
	}
}

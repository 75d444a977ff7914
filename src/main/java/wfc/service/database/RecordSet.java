/*
 * Holds query rows as maps keyed by lower-case column label and walks them with a single forward
 * cursor.
 */
package wfc.service.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** SQL 读出的全部行，列名不分大小写. */
public class RecordSet {
	private List rowList = new ArrayList(); // <HashMap>
	/**
	 * Starts before the first row, so next() must be called before any getter; once next() returns
	 * false, the getters throw.
	 */
	private int index = -1;

	void addRow(HashMap row) {
		rowList.add(row);
	}

	public boolean next() {
		index++;
		return index < rowList.size();
	}

	public String getString(String column) {
		// Lower-casing here matches the lower-cased keys SQL stores, so UserId and USERID find the
		// same value.
		Object value = ((HashMap) rowList.get(index)).get(column.toLowerCase());
		return value == null ? null : value.toString();
	}

	public double getNumber(String column) {
		// A null column value throws NullPointerException here.
		return ((Number) ((HashMap) rowList.get(index)).get(column.toLowerCase())).doubleValue();
	}
}

package com.drarenor.testcenter.dwrequester.util.statistics;

import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * Writes the analyzer result entry of its key across the sheet: the key and the map's keys in one
 * row, the map's values in the row below.
 */
public class DWCellMapValueHorzintalWriterAdapter {
	private String key;

	public DWCellMapValueHorzintalWriterAdapter(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	/**
	 * Returns the next free row.
	 */
	public int write(Sheet sheet, int rowIndex, Map<?, ?> value) {
		// Two rows are always used, even for an empty map, where only the key cell is written.
		Row keyRow = sheet.createRow(rowIndex++);
		Row valueRow = sheet.createRow(rowIndex++);
		keyRow.createCell(0).setCellValue(key);
		// Column 0 holds the key, so the map's entries start at column 1 and follow the map's
		// iteration order.
		int cellIndex = 1;
		for (Map.Entry<?, ?> entry : value.entrySet()) {
			keyRow.createCell(cellIndex).setCellValue(String.valueOf(entry.getKey()));
			Cell cell = valueRow.createCell(cellIndex++);
			// Numbers become numeric cells so Excel can compute with them. Anything else, null
			// included, is written as its String.valueOf text, so null shows as "null".
			if (entry.getValue() instanceof Number) {
				cell.setCellValue(((Number) entry.getValue()).doubleValue());
			} else {
				cell.setCellValue(String.valueOf(entry.getValue()));
			}
		}
		return rowIndex;
	}
}

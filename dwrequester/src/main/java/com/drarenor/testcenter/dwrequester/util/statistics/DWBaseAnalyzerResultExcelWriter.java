package com.drarenor.testcenter.dwrequester.util.statistics;

import com.drarenor.testcenter.dwrequester.analyzer.DWAbstractAnalyzerContext;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Writes an analyzer result to an Excel workbook; subclasses add their own sheets in writeContent.
 */
public abstract class DWBaseAnalyzerResultExcelWriter<C extends DWAbstractAnalyzerContext<?>> {
	private static final String SHEET_NAME_ANALYZER_RESULT = "AnalyzerResult";
	/**
	 * This is the text limit of the Excel 2007 format. Longer keys and JSON values are cut to it.
	 */
	private static final int CELL_MAX_LENGTH = SpreadsheetVersion.EXCEL2007.getMaxTextLength();

	protected SXSSFWorkbook wb;
	/**
	 * Adapters are keyed by their key, so adding a second adapter with the same key replaces the
	 * first one.
	 */
	private Map<String, DWCellMapValueHorzintalWriterAdapter> adapters = new HashMap<String, DWCellMapValueHorzintalWriterAdapter>();

	public void addAdapter(DWCellMapValueHorzintalWriterAdapter adapter) {
		adapters.put(adapter.getKey(), adapter);
	}

	/**
	 * A row for each entry of params' analyzerResult: its key, then its value as JSON text; an entry
	 * whose key has an adapter is written by that adapter.
	 */
	@SuppressWarnings("unchecked")
	protected void writeContent(C context, Map<String, Object> params) {
		Object value = params.get("analyzerResult");
		// Without an analyzerResult map, not even the AnalyzerResult sheet is created.
		if (!(value instanceof Map)) {
			return;
		}
		Gson gson = new Gson();
		Sheet sheet = wb.createSheet(SHEET_NAME_ANALYZER_RESULT);
		int rowIndex = 0;
		for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
			DWCellMapValueHorzintalWriterAdapter adapter = adapters.get(entry.getKey());
			// An adapter is used only when the entry's value is a map. Any other value falls back
			// to the plain key and JSON row.
			if (adapter != null && entry.getValue() instanceof Map) {
				// The adapter returns the next free row, so the plain rows that follow do not
				// overwrite the rows it wrote.
				rowIndex = adapter.write(sheet, rowIndex, (Map<?, ?>) entry.getValue());
				continue;
			}
			Row row = sheet.createRow(rowIndex++);
			row.createCell(0).setCellValue(cut(entry.getKey()));
			row.createCell(1).setCellValue(cut(gson.toJson(entry.getValue())));
		}
	}

	private static String cut(String text) {
		return text.length() > CELL_MAX_LENGTH ? text.substring(0, CELL_MAX_LENGTH) : text;
	}

	/**
	 * Makes the workbook, writes the content and saves it to file.
	 */
	public void write(C context, Map<String, Object> params, File file) throws IOException {
		// Each call makes a new streaming workbook in wb. Subclass code can reach it only while
		// writeContent runs.
		wb = new SXSSFWorkbook();
		try (OutputStream out = new FileOutputStream(file)) {
			writeContent(context, params);
			wb.write(out);
		} finally {
			// dispose removes the temporary files the streaming workbook keeps on disk. It runs
			// even when writing fails.
			wb.dispose();
			wb.close();
		}
	}
}

/*
 * Turns a service-statistics analyzer result into an Excel workbook. The sheets cover log file
 * status, per-call details, exceptions grouped by type, calls with no response, alert call counts,
 * and hourly and five-minute call timelines with line charts. writeContent wraps the
 * "analyzerResult" map in a typed accessor and runs the sheet writers in a fixed order; each
 * writer fetches or creates its sheet by name and keeps its own local row counter. Each timeline
 * sheet is built through one DWChartInfoContext. That context carries the row cursor, the rows
 * holding chart values, the last data column and the peak indexes from the hourly writer to the
 * five-minute writer, then to the sorted top-N blocks, and finally to the two charts that read
 * their cell ranges and peak labels back from it.
 */
package com.drarenor.testcenter.dwrequester.util.statistics;

import com.drarenor.testcenter.dwrequester.analyzer.DWServiceStdStatisticsAnalyzerContext;
import com.drarenor.testcenter.dwrequester.analyzer.processor.DWInvocationServiceInfo;
import com.drarenor.testcenter.dwrequester.analyzer.processor.DWThreadInfo;
import com.drarenor.testcenter.dwrequester.util.DWParamMapUtil;
import com.ibm.icu.text.SimpleDateFormat;

import java.awt.Color;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.charts.AxisCrosses;
import org.apache.poi.ss.usermodel.charts.AxisPosition;
import org.apache.poi.ss.usermodel.charts.ChartDataSource;
import org.apache.poi.ss.usermodel.charts.ChartLegend;
import org.apache.poi.ss.usermodel.charts.DataSources;
import org.apache.poi.ss.usermodel.charts.LegendPosition;
import org.apache.poi.ss.usermodel.charts.ValueAxis;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.charts.XSSFCategoryAxis;
import org.apache.poi.xssf.usermodel.charts.XSSFChartLegend;
import org.apache.poi.xssf.usermodel.charts.XSSFLineChartData;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTDLbl;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTLineSer;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTMarker;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTMarkerStyle;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTPlotArea;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextCharacterProperties;

/**
 * Specializes the generic analyzer-result writer for DWServiceStdStatisticsAnalyzerContext; only
 * writeContent is overridden, and everything else here is private helpers it calls.
 */
public class DWSrvStdStatisticsExcelWriter extends DWBaseAnalyzerResultExcelWriter<DWServiceStdStatisticsAnalyzerContext>{
	
	/**
	 * Caps how many services get their own timeline sheet in writeOverallSheet; it is a public
	 * instance field, so a caller can change it before writing.
	 */
	public int writeTimeLineForTopNService = 10;
	/**
	 * How many of the highest hourly counts are averaged into the "Mean on Top" figure and checked
	 * for peaks.
	 */
	public static final int perHourInvCountMeanTopN = 12;
	/**
	 * Same as above for five-minute buckets, which are far more numerous than hours, hence the
	 * larger N.
	 */
	public static final int perFiveMinsInvCountMeanTopN = 50;
	
	@Override
	protected void writeContent(DWServiceStdStatisticsAnalyzerContext context, Map<String, Object> params) {
		
		// The generic result sheet from the base writer is optional and decided by the context.
		if(context.exportAnalyzerResultSheet()){
			super.writeContent(context, params);//export analyzer result
		}
		
		// The rest of the export needs the raw result map under "analyzerResult"; anything else
		// (including null) ends the export here after the optional base sheet.
		Object value = params.get("analyzerResult");
		if(!(value instanceof Map)){
			return;
		}
		DWAnalyzerResultWapper analyzerResult = new DWAnalyzerResultWapper((Map<String, Object>)value);
		
		System.out.println(">>>>Start to export data(Excel)...");
		
		// Order decides sheet creation order in the workbook; the overall/timeline sheets come
		// last.
		writeServerStatusSheet(context, analyzerResult);
		writeServiceDetailsSheet(context, analyzerResult);
		writeExceptionList(context, analyzerResult);

		writeNoResponseList(context, analyzerResult);
		writeAlert(context, analyzerResult);
		writeOverallSheet(analyzerResult);
		
		System.out.println(">>>>Export data(Excel) is completed!");
	}
	
	private static final String SHEET_NAME_SERVER_STATUS = "ServerStatus";
	private static final String SHEET_NAME_EXCEPTION_LIST = "ExceptionList";
	private static final String SHEET_NAME_SERVICE_DETAILS = "ServiceDetails";
	
	
	/**
	 * Shortcut for a bold title style with no colour.
	 */
	private CellStyle getTitleStyle(){
		
		return this.getTitleStyle(null);
	}
	
	/**
	 * 
	 * @param color ex. IndexedColors.RED.getIndex(), or null for no color
	 */
	private CellStyle getTitleStyle(Short color){
		// A fresh style and font are created on every call, so two title cells never share a style
		// object.
		CellStyle style = wb.createCellStyle();  
		Font font = wb.createFont();
		font.setBold(true);
		style.setFont(font);
		// When a colour index is given it is applied both to the fill foreground and to the font,
		// e.g. IndexedColors.RED.getIndex() gives red title text.
		if(color != null){
			style.setFillForegroundColor(color);
			font.setColor(color);
		}

		return style;
	}
	
	private Cell createTitleCell(Row row, int cellIndex, String title){
		return this.createTitleCell(row, cellIndex, title, null);
	}
	
	/**
	 * Creates the cell at cellIndex (replacing any cell already there) with a bold title style and
	 * the given text.
	 */
	private Cell createTitleCell(Row row, int cellIndex, String title, Short color){
		Cell cell = row.createCell(cellIndex);
		cell.setCellStyle(getTitleStyle(color));
		
		cell.setCellValue(title);
		
		return cell;
	}
	
	/**
	 * Writes a single int as a numeric cell; this overload is picked over the varargs one whenever
	 * the third argument is an int.
	 */
	private void createCellAndSetValue(Integer columnIndex, Row row, int value){
		Cell cell = row.createCell(columnIndex++);
		cell.setCellValue(value);
	}
	
	
	/**
	 * Writes each value in consecutive columns starting at columnStartIndex (0 when null), as
	 * text. Null becomes an empty string, others go through toString and trimCellMaxLength; e.g.
	 * start 1 with three values fills columns 1, 2 and 3.
	 */
	private void createCellAndSetValue(Integer columnStartIndex, Row row, Object... values){
		int columnIndex = columnStartIndex == null ? 0 : columnStartIndex; 
		for (Object value : values) {
			Cell cell = row.createCell(columnIndex++);
			cell.setCellValue(value == null ? "" : this.trimCellMaxLength(value.toString()));
		}
	}
	
	/**
	 * Writes one row describing a log file: optional sequence in column 0, human-readable size in
	 * column 1, last-modified time in column 3 and the path in column 5. Returns the next free row
	 * index.
	 */
	private int writeLogFileInfo(SXSSFSheet sheet, int rowIndex, String fileName, Integer seq){
		try{
			File f = new File(fileName);
			// File.length gives 0 for a missing file, so such a file still gets a row showing
			// "0bytes".
			long size = f.length();
			DecimalFormat formater = new DecimalFormat("####.00");
			String displayValue;
			 // Size is shown in the largest unit below 1024 of the next one, with two decimals
			 // from "####.00": 500 gives "500bytes", 1536 gives "1.50KB", 3145728 gives "3.00MB".
			 if(size < 1024){
				 displayValue = size + "bytes";
			 }else if(size < 1024 * 1024){
				 float kbsize = size/1024f;
				 displayValue = formater.format(kbsize) + "KB";
			 }else if(size < 1024 * 1024 * 1024){
				 float mbsize = size/1024f/1024f;
				 displayValue = formater.format(mbsize) + "MB";
			 }else if(size < 1024 * 1024 * 1024 * 1024l){
				 float gbsize = size/1024f/1024f/1024f;
				 displayValue = formater.format(gbsize) + "GB";
			 }else{
				 displayValue = String.valueOf(size);
			 }
			 
			 // rowIndex is advanced as the row is created, so the caller's next row lands right
			 // below.
			 Row row = sheet.createRow(rowIndex++);
			 if(seq != null)createCellAndSetValue(0, row, seq);
			 // The last-modified milliseconds are formatted as "yyyy/MM/dd HH:mm:ss" with the ICU
			 // formatter.
			 SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			 
			 createCellAndSetValue(1, row, displayValue);
			 createCellAndSetValue(3, row, sdf.format(f.lastModified()));
			 createCellAndSetValue(5, row, fileName);
		}catch (Exception e) {
			System.out.println("parse file size failed! -> " + fileName);
		}
		
		return rowIndex;
	}
	
	

	/**
	 * One row per recorded service call with start and end times, duration, service name and
	 * parameters; nothing is written, not even the sheet, when there are no service details.
	 */
	private void writeServiceDetailsSheet(
		DWServiceStdStatisticsAnalyzerContext context,
		DWAnalyzerResultWapper analyzerResult) {
		if(context.getStatistics().getServiceDetails().size() == 0){
			return;
		}
		
		System.out.println(">>>>>>>Write Service details sheet...");
		
		int rowIndex = 0, seq;
		SXSSFSheet sheet = getSheet(SHEET_NAME_SERVICE_DETAILS);
		
		Row row = sheet.createRow(rowIndex++);

		// Column 0 (log number) is filled only in merge mode, where rows come from several log
		// files; otherwise it stays empty.
		if(context.isMergeMode()){
			createTitleCell(row, 0, "日誌號");
		}
		createTitleCell(row, 1, "序號");
		createTitleCell(row, 2, "日誌列");
		createTitleCell(row, 3, "開始");
		createTitleCell(row, 4, "結束");
		createTitleCell(row, 5, "耗時");
		createTitleCell(row, 6, "服務名");
		createTitleCell(row, 7, "入參");
		
		// Widths are in 1/256 of a character, so 256 * 9 is nine characters wide.
		sheet.setColumnWidth(0, 256 * 9);
		sheet.setColumnWidth(1, 256 * 9);
		sheet.setColumnWidth(2, 256 * 9);
		sheet.setColumnWidth(3, 256 * 9);
		sheet.setColumnWidth(4, 256 * 9);
		sheet.setColumnWidth(5, 256 * 9);
		sheet.setColumnWidth(6, 256 * 50);
		sheet.setColumnWidth(7, 256 * 50);
		
		// One red-font style is created once and shared by every slow row instead of creating a
		// style per cell.
		CellStyle style = wb.createCellStyle();  
		style.setFillForegroundColor(IndexedColors.RED.getIndex());
		Font font = wb.createFont();
		font.setColor(IndexedColors.RED.getIndex());
		style.setFont(font);
		
		seq = 1;
		DWServiceStandardStatistics statistics = context.getStatistics();
		for (DWInvocationServiceInfo serviceInfo : statistics.getServiceDetails()) {
			row = sheet.createRow(rowIndex++);

			if(context.isMergeMode()){
				createCellAndSetValue(0, row, serviceInfo.getLogId().intValue());
			}
			createCellAndSetValue(1, row, seq++);
			createCellAndSetValue(2, row, serviceInfo.getStartLineNumber());
			createCellAndSetValue(3, row, serviceInfo.getStartTime());
			createCellAndSetValue(4, row, serviceInfo.getLastLogTime());
			createCellAndSetValue(5, row, DWTimeUtil.formatMillsecondsStyleChinese(serviceInfo.getSpendingTime()));
			createCellAndSetValue(6, row, serviceInfo.getServiceFullName());
			createCellAndSetValue(7, row, serviceInfo.getParameters());
			
			//set red color
			if(serviceInfo.getSpendingTime() > 10000){
				row.getCell(5).setCellStyle(style);
			}
		}
	}
	
	/**
	 * Builds the summary sheet top to bottom: file info, optional filter conditions, server
	 * start-up list, overall call statistics, then one statistics row per service. A single
	 * rowIndex carries the position through every block.
	 */
	private void writeServerStatusSheet(final DWServiceStdStatisticsAnalyzerContext context, final DWAnalyzerResultWapper analyzerResult) {
		System.out.println(">>>>>>>Write Server status sheet...");
		
		int rowIndex = 0;
		SXSSFSheet sheet = getSheet(SHEET_NAME_SERVER_STATUS);
		Row fileInfoTitleRow;
		
		// In merge mode every merged file gets its own numbered row; fileInfoTitleRow ends up as
		// the "編號" header row above them.
		if(context.isMergeMode()){
			List<String> fileList = context.getData(DWServiceStdStatisticsAnalyzerContext.DATA_KEY_MERGED_FILE_LIST);
			fileInfoTitleRow = sheet.createRow(rowIndex++);
			
			createTitleCell(fileInfoTitleRow, 0, "Merged File List: ");
			fileInfoTitleRow = sheet.createRow(rowIndex++);
			createTitleCell(fileInfoTitleRow, 0, "編號");
			
			int seq = 1;
			for (String fileName : fileList) {
				rowIndex = writeLogFileInfo(sheet, rowIndex, fileName, seq++);
			}
			
		}else{
			// In single-file mode the second row created here becomes the column header row, and
			// the one file row goes below it with no sequence number.
			fileInfoTitleRow = sheet.createRow(rowIndex++);
			createTitleCell(fileInfoTitleRow, 0, "File Info: ");
			
			fileInfoTitleRow = sheet.createRow(rowIndex++);
			String fileName = context.getFilePath();
			rowIndex = writeLogFileInfo(sheet, rowIndex, fileName, null);
		}
		
		// Column titles are added to the header row only after the file rows were written; this
		// works because fileInfoTitleRow still refers to that header row in both modes.
		createTitleCell(fileInfoTitleRow, 1, "大小");
		createTitleCell(fileInfoTitleRow, 3, "最後修改日");
		createTitleCell(fileInfoTitleRow, 5, "路徑");
		
		// Skipping an index leaves a blank separator row.
		rowIndex++;
		
		DWServiceStdStatisticsAnalyzerContext.DWAnalyzerCondition condition = context.getCondition();
		// The condition block is written only when some filter was set; time range and service
		// keyword are each filled only when that part of the condition exists, with null values
		// shown as empty.
		if(condition.hasCondition()){
			Row row = sheet.createRow(rowIndex++);
			createTitleCell(row, 0, "統計條件");
			
			row = sheet.createRow(rowIndex++);
			createTitleCell(row, 1, "時間區間 開始");
			createTitleCell(row, 3, "結束");
			createTitleCell(row, 5, "服務關鍵字");
			
			row = sheet.createRow(rowIndex++);
			if(condition.hasTimeRangeCondition()){
				String startTime = condition.getStartTime();
				String endTime = condition.getEndTime();
				createCellAndSetValue(1, row, startTime == null ? "" : startTime);
				createCellAndSetValue(3, row, endTime == null ? "" : endTime);
			}
			if(condition.hasServiceCondition()){
				String serviceName = condition.getServiceName();
				createCellAndSetValue(5, row, serviceName == null ? "" : serviceName);
			}
	
			rowIndex++;		
		}
		
		// The title carries the number of server start-ups; each start-up then gets a row with
		// time, line number and content.
		Row row = sheet.createRow(rowIndex++);
		
		createTitleCell(row, 0, "Started Time List: " + analyzerResult.getServerStartupList().size());
		
		row = sheet.createRow(rowIndex++);
		if(context.isMergeMode()){
			createTitleCell(row, 0, "日誌號");
		}
		createTitleCell(row, 1, "時間");
		createTitleCell(row, 2, "日誌列");
		createTitleCell(row, 3, "內容");
		
		List<DWServerStartupInfo> list = analyzerResult.getServerStartupList();
		for (DWServerStartupInfo si : list) {
			row = sheet.createRow(rowIndex++);
			
			if(context.isMergeMode()){
				createCellAndSetValue(0, row, si.getLogId().intValue());
			}
			createCellAndSetValue(1, row, si.getTime());
			createCellAndSetValue(2, row, si.getLineNumber());
			createCellAndSetValue(3, row, si.getContent());
		}
		
		// Overall totals for the whole log: success and error counts with fastest, slowest and
		// average times for each.
		DWInvocationData overAllInvocationData = analyzerResult.getOverallInvocationStatics();
		
		//write row punctuation
		rowIndex++;
		
		row = sheet.createRow(rowIndex++);
		
		createTitleCell(row, 0, "總次數: " + overAllInvocationData.total);
		
		// The no-response count is shown in red next to the total.
		int noResponseSize = analyzerResult.getNoResponseList().size();
		createTitleCell(row, 2, "無回應數: " + noResponseSize, IndexedColors.RED.getIndex());
		
		rowIndex++;
		
		row = sheet.createRow(rowIndex++);
		createTitleCell(row, 0, "成功數 ");
		createTitleCell(row, 1, "最快 ");
		createTitleCell(row, 2, "最慢 ");
		createTitleCell(row, 3, "平均 ");
		createTitleCell(row, 4, "錯誤率 ");
		createTitleCell(row, 5, "錯誤數 ");
		createTitleCell(row, 6, "最快 ");
		createTitleCell(row, 7, "最慢 ");
		createTitleCell(row, 8, "平均 ");
		
		row = sheet.createRow(rowIndex++);

		//success count
		int avgTime = overAllInvocationData.exeTimeTotalSucess == 0 ? 0 : overAllInvocationData.exeTimeTotalSucess / overAllInvocationData.exeSuccessCount;
		createCellAndSetValue(0, row, overAllInvocationData.exeSuccessCount);
		
		// Success average is total success time divided by success count, 0 when the total time is
		// 0; e.g. 900 ms over 3 successes gives 300. Columns 1 to 3 get fastest, slowest and
		// average in that order.
		createCellAndSetValue(1, row, 
				DWTimeUtil.formatMillsecondsStyleChinese(overAllInvocationData.exeTimeFastestSuccess), 
				DWTimeUtil.formatMillsecondsStyleChinese(overAllInvocationData.exeTimeSlowestSuccess), 
				DWTimeUtil.formatMillsecondsStyleChinese(avgTime));
		
		//rate of exception
		Cell cell = row.createCell(4);
    	// The error rate comes from DWMathUtil for error count over total and the cell is forced
    	// to text.
    	cell.setCellValue(DWMathUtil.caculatePercentage(overAllInvocationData.exeExceptionCount, overAllInvocationData.total));
    	cell.setCellType(CellType.STRING);
		
		//error count
		int errorCount = overAllInvocationData.exeExceptionCount;
		int exceptionTotalTime = overAllInvocationData.exeTimeTotalException;
		// Error average follows the same rule as the success average: 0 when the total error time
		// is 0, else integer division by the error count.
		int excAvgTime = exceptionTotalTime == 0 ? 0 : exceptionTotalTime / errorCount;
		createCellAndSetValue(5, row, errorCount);
		createCellAndSetValue(6, row, 
				DWTimeUtil.formatMillsecondsStyleChinese(overAllInvocationData.exeTimeFastestException), 
				DWTimeUtil.formatMillsecondsStyleChinese(overAllInvocationData.exeTimeSlowestException), 
				DWTimeUtil.formatMillsecondsStyleChinese(excAvgTime));
		
		rowIndex++;
		row = sheet.createRow(rowIndex++);
		createTitleCell(row, 0, "服務調用列表");
		
		row = sheet.createRow(rowIndex++);
		createTitleCell(row, 0, "序號");
		createTitleCell(row, 1, "服務");
		createTitleCell(row, 8, "總次數");
		createTitleCell(row, 9, "成功數");
		createTitleCell(row, 10, "最快");
		createTitleCell(row, 11, "最慢");
		createTitleCell(row, 12, "平均");
		createTitleCell(row, 13, "錯誤率");
		createTitleCell(row, 14, "錯誤數");
		createTitleCell(row, 15, "最快");
		createTitleCell(row, 16, "最慢");
		createTitleCell(row, 17, "平均");
		createTitleCell(row, 19, "成功最慢於");
		
		// Shared red style for every service cell whose time exceeds 10000 or whose error count is
		// above zero.
		CellStyle style = wb.createCellStyle();  
		style.setFillForegroundColor(IndexedColors.RED.getIndex());
		Font font = wb.createFont();
		font.setColor(IndexedColors.RED.getIndex());
		style.setFont(font);
		
		Map<String, DWServiceInvocationData> serviceList = analyzerResult.getServiceInvocationStatics();
		
		int seq = 1;
		// One row per service in the map's iteration order, numbered from 1; columns 2 to 7 are
		// left empty so the long service key has room.
		for (Map.Entry<String, DWServiceInvocationData> service : serviceList.entrySet()) {
			String serviceKey = service.getKey();
			DWServiceInvocationData invocationData = service.getValue();
			
			int total = invocationData.total;
			
			row = sheet.createRow(rowIndex++);
			cell = row.createCell(0);
			cell.setCellValue(seq++); //seq
			cell = row.createCell(1);
			cell.setCellValue(serviceKey); //service name
			cell = row.createCell(8);
			cell.setCellValue(total); //total
			
			//success
			int successCount = invocationData.exeSuccessCount;//success count
			int sussessTotalTime = invocationData.exeTimeTotalSucess;//sum
			cell = row.createCell(9);
			cell.setCellValue(successCount); //success count
			cell = row.createCell(10);
			// A service with no successes shows " - " instead of times; the red check still reads
			// the raw fastest value.
			cell.setCellValue(successCount == 0 ? " - " : DWTimeUtil.formatMillsecondsStyleChinese(invocationData.exeTimeFastestSuccess));//success fastest
			if(invocationData.exeTimeFastestSuccess > 10000){
				cell.setCellStyle(style);
			}
			cell = row.createCell(11);
			cell.setCellValue(successCount == 0 ? " - " : DWTimeUtil.formatMillsecondsStyleChinese(invocationData.exeTimeSlowestSuccess));//success slowest
			if(invocationData.exeTimeSlowestSuccess > 10000){
				cell.setCellStyle(style);
			}
			cell = row.createCell(12);
			// avgtime is reused for the error average below; here a zero total time yields 0
			// rather than dividing by a zero count.
			int avgtime = sussessTotalTime == 0 ? 0 : sussessTotalTime / successCount;
			cell.setCellValue(successCount == 0 ? " - " :DWTimeUtil.formatMillsecondsStyleChinese(avgtime));//success avg
			if(avgtime > 10000){
				cell.setCellStyle(style);
			}
			
			//error
			int exceptionCount = invocationData.exeExceptionCount;//error count 
			
			cell = row.createCell(13);
			// Error rate is written as text, like the overall rate.
			cell.setCellValue(DWMathUtil.caculatePercentage(exceptionCount, total)); //erro rate
			cell.setCellType(CellType.STRING);
			
			int exceptionToalTime = invocationData.exeTimeTotalException;//sum
			cell = row.createCell(14);
			cell.setCellValue(exceptionCount); //error count
			if(exceptionCount > 0){
				cell.setCellStyle(style);
			}
			cell = row.createCell(15);
			cell.setCellValue(exceptionCount == 0 ? " - " : DWTimeUtil.formatMillsecondsStyleChinese(invocationData.exeTimeFastestException));//error fastest
			if(invocationData.exeTimeFastestException > 10000){
				cell.setCellStyle(style);
			}
			cell = row.createCell(16);
			cell.setCellValue(exceptionCount == 0 ? " - " : DWTimeUtil.formatMillsecondsStyleChinese(invocationData.exeTimeSlowestException));//error slowest
			if(invocationData.exeTimeSlowestException > 10000){
				cell.setCellStyle(style);
			}
			cell = row.createCell(17);
			// Recomputed for errors; with no errors the cell shows " - ".
			avgtime = exceptionToalTime == 0 ? 0 : exceptionToalTime / exceptionCount; 
			cell.setCellValue(exceptionCount == 0 ? " - " : DWTimeUtil.formatMillsecondsStyleChinese(avgtime));//error avg
			if(avgtime > 10000){
				cell.setCellStyle(style);
			}
			
			// Column 19 gets the slowest-success detail only when the service has one.
			if(invocationData.getSlowestTimeInfo() != null){
				cell = row.createCell(19);
				cell.setCellValue(invocationData.getSlowestTimeInfo());
			}
		}
	}
	
	/**
	 * Lists exceptions grouped by type. Each group is a summary row (sequence, type, count), a
	 * header row, one row per occurrence, then a blank row.
	 */
	private void writeExceptionList(DWServiceStdStatisticsAnalyzerContext context, final DWAnalyzerResultWapper analyzerResult) {
		System.out.println(">>>>>>>Write Exception List sheet...");
		
		SXSSFSheet sheet = getSheet(SHEET_NAME_EXCEPTION_LIST);
		
		DWOverallInvocationData overallStatics = analyzerResult.getOverallInvocationStatics();
		
		int rowIndex = 0;
		Row row = sheet.createRow(rowIndex++);
		
		createTitleCell(row, 0, "異常列表");
		// Overall exception count placed in the same column as each group's count.
		createCellAndSetValue(5, row, overallStatics.exeExceptionCount);
		
		//list
		row = sheet.createRow(rowIndex++);
		createTitleCell(row, 0, "序號");
		createTitleCell(row, 1, "異常類型");
		createTitleCell(row, 5, "總數");

		sheet.setColumnWidth(0, 256 * 8);
		sheet.setColumnWidth(1, 256 * 6); 
		sheet.setColumnWidth(2, 256 * 8);
		sheet.setColumnWidth(3, 256 * 9);
		sheet.setColumnWidth(4, 256 * 40);
		sheet.setColumnWidth(5, 256 * 35);
		sheet.setColumnWidth(6, 256 * 9);
		sheet.setColumnWidth(7, 256 * 15);
		sheet.setColumnWidth(8, 256 * 9);
		sheet.setColumnWidth(9, 256 * 50);
		sheet.setColumnWidth(10, 256 * 25);
		
		int seq = 1;
		int subSeq = 1;
		// Each map entry is one exception type with its occurrences; subSeq restarts at 1 for
		// every group.
		for (Map.Entry<String, List<DWOverallInvocationData.DWExceptionInfo>> item : overallStatics.getExceptionDetails().entrySet()) {
			List<DWOverallInvocationData.DWExceptionInfo> list = item.getValue();
			
			row = sheet.createRow(rowIndex++);
			Cell cell = row.createCell(0);
			cell.setCellValue(seq++);
			cell = row.createCell(1);
			cell.setCellValue(item.getKey());
				
			cell = row.createCell(5);
			cell.setCellValue(list.size());

			//header
			row = sheet.createRow(rowIndex++);
			if(context.isMergeMode()){
				createTitleCell(row, 0, "日誌號");
			}
			createTitleCell(row, 1, "序號");
			createTitleCell(row, 2, "日誌列");
			createTitleCell(row, 3, "時間(異)");
			createTitleCell(row, 4, "拋出在");
			createTitleCell(row, 5, "錯誤信息");
			createTitleCell(row, 6, "時間(入)");
			createTitleCell(row, 7, "總耗時");
			createTitleCell(row, 8, "日誌列(入)");
			createTitleCell(row, 9, "入口在");
			createTitleCell(row, 10, "參數");

			subSeq = 1;
			for (DWOverallInvocationData.DWExceptionInfo ex : list) {
				row = sheet.createRow(rowIndex++);
				if(context.isMergeMode()){
					cell = row.createCell(0);
					cell.setCellValue(ex.sourceLogId);
				}
				
				cell = row.createCell(1);
				cell.setCellValue(subSeq++);
				cell = row.createCell(2);
				cell.setCellValue(ex.lineNumber);
				cell = row.createCell(3);
				cell.setCellValue(ex.exceptionTime);
				cell = row.createCell(4);
				String location = ex.exceptionLocation;
				// Moves the parenthesised part in front of the text before it, e.g.
				// "a.B.m(B.java:10)" becomes "(B.java:10)a.B.m"; a location without "(" is kept as
				// is.
				if(ex.exceptionLocation.contains("(")){
					int parenthesisIndex = ex.exceptionLocation.indexOf("(");
					
					location = ex.exceptionLocation.substring(parenthesisIndex);
					location += ex.exceptionLocation.substring(0, parenthesisIndex);
				}
				
				cell.setCellValue(location);
				cell = row.createCell(5);
				cell.setCellValue(this.trimCellMaxLength(ex.errorMessage));
				cell = row.createCell(6);
				cell.setCellValue(ex.startTime);
				
				// Duration from the call's start time to the exception time, written through the
				// varargs helper so it is trimmed like other text.
				int spendingTime = DWTimeUtil.caculateSpendingTime(ex.startTime, ex.exceptionTime);
				createCellAndSetValue(7, row, DWTimeUtil.formatMillsecondsStyleChinese(spendingTime));
				
				cell = row.createCell(8);
				cell.setCellValue(ex.startLineNumber);
				cell = row.createCell(9);
				cell.setCellValue(ex.souceService);

				cell = row.createCell(10);
				cell.setCellValue(this.trimCellMaxLength(ex.sourceParameters));
			}
			
			rowIndex++;//blank row between exception groups
		}
	}
	
	/**
	 * Longest text kept per cell before it is cut; this keeps written text well under Excel's
	 * 32,767-character cell limit.
	 */
	private static int CELL_MAX_LENGTH = 5000;
	private String trimCellMaxLength(String cellData){
		if(cellData == null){
			return cellData;
		}
		// Null is passed through; text up to 5000 characters comes back unchanged.
		boolean isDataTooLong = CELL_MAX_LENGTH < cellData.length();
		
		int endIndex = isDataTooLong ? CELL_MAX_LENGTH : cellData.length();
		String trimedString =  cellData.substring(0, endIndex);
		if(isDataTooLong){
			// Cut text keeps its first 5000 characters, wrapped in a leading notice that says the
			// content was cut and where to find the full value, and a trailing "...".
			trimedString = "[超過 " + CELL_MAX_LENGTH + "長度的內容已被截斷, 請至日誌中獲取完整的值!]" + trimedString + "...";
		}
		
		return trimedString;
	}
	
	/**
	 * One row per call that never produced a response, showing entry and last log line, entry and
	 * last time, elapsed time, the entry service with its parameters, and the last log content.
	 * The count sits in the first row.
	 */
	private void writeNoResponseList(DWServiceStdStatisticsAnalyzerContext context, DWAnalyzerResultWapper analyzerResult) {
		System.out.println(">>>>>>>Write no response list sheet...");
		
		List<DWThreadInfo> noResponseList = analyzerResult.getNoResponseList();
		
		SXSSFSheet sheet = this.getSheet(DWServiceStandardStatistics.KEY_NO_RESPONSE_LIST);
		
		sheet.setColumnWidth(0, 256 * 9);
		sheet.setColumnWidth(1, 256 * 9);
		sheet.setColumnWidth(2, 256 * 9);
		sheet.setColumnWidth(3, 256 * 9);
		sheet.setColumnWidth(4, 256 * 9);
		sheet.setColumnWidth(5, 256 * 9);
		sheet.setColumnWidth(6, 256 * 15);
		sheet.setColumnWidth(7, 256 * 50);
		sheet.setColumnWidth(8, 256 * 25);
		sheet.setColumnWidth(9, 256 * 25);
		
		int rowIndex = 0;
		Row row = sheet.createRow(rowIndex++);
		Cell cell = row.createCell(0);
		cell.setCellValue("count:");
		
		createTitleCell(row, 0, "無響應的服務數：");
		
		createCellAndSetValue(2, row, noResponseList.size());
		
		row = sheet.createRow(rowIndex++);
		
		if(context.isMergeMode()){
			createTitleCell(row, 0, "日誌號");
		}
		createTitleCell(row, 1, "序號"); 	
		createTitleCell(row, 2, "日誌(入)");
		createTitleCell(row, 3, "時間(入)");
		createTitleCell(row, 4, "時間(尾)");
		createTitleCell(row, 5, "日誌(尾)");
		createTitleCell(row, 6, "總耗時");
		createTitleCell(row, 7, "服務(入)");
		createTitleCell(row, 8, "參數(入)");
		createTitleCell(row, 9, "最後日誌內容");
		
		// seq is increased before use, so the first row is numbered 1.
		int seq = 0;
		for (DWThreadInfo dwThreadInfo : noResponseList) {
			seq++;
			row = sheet.createRow(rowIndex++);

			if(context.isMergeMode()){
				createCellAndSetValue(0, row, dwThreadInfo.getLogId().intValue());
			}			
			
			// The entry service is looked up through the context for each thread; its name and
			// parameters fill columns 7 and 8.
			DWInvocationServiceInfo entryServiceInfo = dwThreadInfo.getEntryServiceInfo(context);
			
			createCellAndSetValue(1, row, seq); 
			createCellAndSetValue(2, row, dwThreadInfo.getStartLineNumber());
			createCellAndSetValue(3, row, dwThreadInfo.getTime());
			createCellAndSetValue(4, row, dwThreadInfo.getLastLogTime());
			createCellAndSetValue(5, row, dwThreadInfo.getLastLineNumber());
			createCellAndSetValue(6, row, DWTimeUtil.formatMillsecondsStyleChinese(dwThreadInfo.getSpendingTime()));
			createCellAndSetValue(7, row, entryServiceInfo.getServiceFullName());
			createCellAndSetValue(8, row, entryServiceInfo.getParameters());
			createCellAndSetValue(9, row, dwThreadInfo.getLastLogContent());
		}
	}

	
	/**
	 * Writes one block per alert: a row with request time, service, call count and RPC count, then
	 * its inner calls and their RPC breakdown. When there are no alerts the sheet is never
	 * created.
	 */
	private void writeAlert(DWServiceStdStatisticsAnalyzerContext context, DWAnalyzerResultWapper analyzerResult) {
		List<DWServiceStandardStatistics.DWAlertInfo> alertInfoList = analyzerResult.getAlertList();
		if(alertInfoList.size() == 0){
			// no alert to write
			return;
		}
		
		System.out.println(">>>>>>>Write alert list sheet...");
		
		int rowIndex = 0;
		SXSSFSheet alertSheet = this.getSheet(DWServiceStandardStatistics.KEY_ALERT_INV_COUNT_INFO);
		
		alertSheet.setColumnWidth(0, 256 * 25);
		alertSheet.setColumnWidth(1, 256 * 75);
		alertSheet.setColumnWidth(2, 256 * 10);
		
		// Header row; the base count used for alerts goes into the service column title.
		Row row = alertSheet.createRow(rowIndex);
		createTitleCell(row, 1, "Alert Base Count = " + context.getAlertInvBaseCount());
		createTitleCell(row, 2, "Inv. Count");
		createTitleCell(row, 3, "RPC Count");
		if(context.isMergeMode()){
			createTitleCell(row, 4, "日誌號");
		}
		rowIndex++;
		
		for(DWServiceStandardStatistics.DWAlertInfo alert : alertInfoList){
			
			row = alertSheet.createRow(rowIndex);
			
			Cell cell = row.createCell(0);
			cell.setCellValue(alert.getRequestTimeStr());
			cell = row.createCell(1);
			cell.setCellValue(alert.getServiceFullName());
			cell = row.createCell(2);
			cell.setCellType(CellType.NUMERIC);
			cell.setCellValue(alert.getInvCount());
			cell = row.createCell(3);
			cell.setCellType(CellType.NUMERIC);
			cell.setCellValue(alert.getRpcCount());
			// In merge mode column 4 of the alert row holds the source log number.
			if(context.isMergeMode()){
				cell = row.createCell(4);
				cell.setCellType(CellType.NUMERIC);
				cell.setCellValue(alert.getLogId().intValue());
			}
			
			// writeAlertDetail returns the index of the last row it wrote (or the same index if
			// nothing was written).
			rowIndex = writeAlertDetail(alertSheet, context, alert, rowIndex);
			
			// Two increments move past the last written row and leave one blank row, e.g. an alert
			// on row 1 whose detail ends on row 4 is followed by a blank row 5 and the next alert
			// on row 6.
			rowIndex++;
			rowIndex++;
		}
	}
	
	/**
	 * Writes one row per inner call of the alert, marked ">" and right-aligned in column 0, then
	 * one row per RPC target of that call with its count in column 4. rowIndex is raised before
	 * each row, so the first detail row lies directly under the alert row.
	 */
	private int writeAlertDetail(SXSSFSheet alertSheet, DWServiceStdStatisticsAnalyzerContext context, DWServiceStandardStatistics.DWAlertInfo alert, int rowIndex){
		List<DWServiceStandardStatistics.DWAlertInnerInvInfo> innerInvList = alert.getInnerInvList();
		Row row;
		Cell cell;
		// Inner service names starting with this fixed package prefix are shown without it to keep
		// the column short.
		String ignoredPrefix = "com.robam.distribution.";
		for(DWServiceStandardStatistics.DWAlertInnerInvInfo innerInv : innerInvList){
			
			rowIndex++;
			row = alertSheet.createRow(rowIndex);
			
			cell = row.createCell(0);
			CellUtil.setAlignment(cell, HorizontalAlignment.RIGHT);
			cell.setCellValue(">");
			cell = row.createCell(1);
			String serviceFullName = innerInv.getInvSrvName();
			if(serviceFullName.startsWith(ignoredPrefix)){
				serviceFullName = serviceFullName.substring(ignoredPrefix.length());
			}
			cell.setCellValue(serviceFullName);
			cell = row.createCell(2);
			cell.setCellType(CellType.NUMERIC);
			cell.setCellValue(innerInv.getInnerInvCount());
			cell = row.createCell(3);
			cell.setCellType(CellType.NUMERIC);
			cell.setCellValue(innerInv.getRpcCount());
			
			// Each RPC target under the inner call gets an indented row; column 3 shows "--" and
			// column 4 the count.
			for(Map.Entry<String, Integer> rpcCountItem : innerInv.getRpcCountDetails().entrySet()){
				rowIndex++;
				row = alertSheet.createRow(rowIndex);
				cell = row.createCell(1);
				cell.setCellValue("     >>rpc>" + rpcCountItem.getKey());
				cell = row.createCell(3);
				CellUtil.setAlignment(cell, HorizontalAlignment.RIGHT);
				cell.setCellValue("--");
				cell = row.createCell(4);
				cell.setCellType(CellType.NUMERIC);
				cell.setCellValue(rpcCountItem.getValue().intValue());
			}
		}
		
		return rowIndex;
	}
	
	/**
	 * Writes the timeline for all calls to an "Overall" sheet, then one timeline sheet per
	 * service, named "No.1Service", "No.2Service" and so on. The count stops at
	 * writeTimeLineForTopNService and follows the service map's iteration order.
	 */
	private void writeOverallSheet(DWAnalyzerResultWapper analyzerResult) {
		System.out.println(">>>>>>>Write overall info sheet...");
		
		//init chart context writer
		DWChartInfoContext chartContext = new DWChartInfoContext("Overall", "Inv. count per hour", "Inv. count per 5 mins");
		writeHourlyInvocationDataIfPossible(chartContext, analyzerResult.getHourlyInvocationStatics());
		
		Map<String, DWServiceInvocationData> srvCountInfoMap = analyzerResult.getServiceInvocationStatics();
		int count = 0;
		
		// count is raised before the check, so with the limit at 10 the 11th entry breaks the
		// loop.
		for(Map.Entry<String, DWServiceInvocationData> srv : srvCountInfoMap.entrySet()){
			count++;
			if(count > writeTimeLineForTopNService){
				break;
			}
			String serviceKey = srv.getKey();
			String sheetName = "No." + count + "Service";
			Map<Integer, DWHourInvocationData> hourlyInvocationData = analyzerResult.getSerivceHourlyInvocationStatics(srv.getKey());
			
			// A new chart context per sheet gives each sheet its own row cursor and peak lists.
			chartContext = new DWChartInfoContext(sheetName, serviceKey + " Inv. count per hour", "Inv. count per 5 mins");
			writeHourlyInvocationDataIfPossible(chartContext, hourlyInvocationData);
		}
	}
	
	/**
	 * A timeline with no hours is skipped, so no sheet and no chart are made for it.
	 */
	private void writeHourlyInvocationDataIfPossible(DWChartInfoContext chartContext, Map<Integer, DWHourInvocationData> hourlyInvocationData){
		if(hourlyInvocationData.size() == 0){
			return;
		}
		chartContext.timeLineInfo = hourlyInvocationData;
		this.writeHourlyInvocationData(chartContext);
	}
	
	/**
	 * Typed access to the analyzer result map. Service statistics and alerts fall back to empty
	 * collections when absent, while the other getters cast whatever is stored under their key.
	 */
	private class DWAnalyzerResultWapper{
		private Map<String, Object> result;
		public DWAnalyzerResultWapper(Map<String, Object> analyzerResult){
			this.result = analyzerResult;
		}
		
		public Map<String,Object> getResult(){
			return this.result;
		}

		public List<DWServerStartupInfo> getServerStartupList(){
			return (List<DWServerStartupInfo>)result.get(DWServiceStandardStatistics.KEY_SERVER_STARTUP_LIST);
		}
		
		/**
		 * Falls back to an empty map when "serviceCountInfo" is missing or not a map, so the loops
		 * over services simply do nothing.
		 */
		public Map<String, DWServiceInvocationData> getServiceInvocationStatics(){
			Object data = result.get("serviceCountInfo");
			if(data instanceof Map){
				return (Map<String, DWServiceInvocationData>)data;
			}else{
				return Collections.emptyMap();
			}
			
		}

		public List<DWThreadInfo> getNoResponseList(){
			return (List<DWThreadInfo>)DWParamMapUtil.get(result, DWServiceStandardStatistics.KEY_NO_RESPONSE_LIST);
		}

		/**
		 * Same fallback for alerts: anything but a List yields an empty list, which writeAlert
		 * treats as nothing to write.
		 */
		public List<DWServiceStandardStatistics.DWAlertInfo> getAlertList(){
			Object alertInfos = result.get(DWServiceStandardStatistics.KEY_ALERT_INV_COUNT_INFO);
			if(alertInfos instanceof List){
				return (List<DWServiceStandardStatistics.DWAlertInfo>)alertInfos;
			}else{
				return Collections.emptyList();
			}
		}
		
		public DWServiceInvocationData getServiceInvocationData(String serviceKey){
			return getServiceInvocationStatics().get(serviceKey);
		}
		
		/**
		 * Returns the hourly timeline stored on one service's invocation data.
		 */
		public Map<Integer, DWHourInvocationData> getSerivceHourlyInvocationStatics(String serviceKey){
			return getServiceInvocationData(serviceKey).timeLine; 
		}
		
		public Map<Integer, DWHourInvocationData> getHourlyInvocationStatics(){
			return (Map<Integer, DWHourInvocationData>)result.get("timeLineCountInfo");
		}

		public DWOverallInvocationData getOverallInvocationStatics(){
			return (DWOverallInvocationData)result.get(DWServiceStandardStatistics.KEY_OVERALL_INVOCATION_DATA);
		}
	}
	
	


	//------------------------------------Chart Section------------------------------------
	
	private SXSSFSheet getSheet(String sheetName){
		// Returns the sheet with this name, creating it when the lookup finds none; if creation
		// throws, the stack trace is printed and null is returned.
		SXSSFSheet sheet = wb.getSheet(sheetName);
		if(sheet == null){
			try{
				sheet = wb.createSheet(sheetName);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		return sheet;
	}
	
	/**
	 * Lays out three rows (hour labels, totals, errors) with a label in column 0 and one column
	 * per hour from column 1. It then adds the sorted top-N block and hands over to the
	 * five-minute writer, which finishes the sheet with both charts.
	 */
	private void writeHourlyInvocationData(final DWChartInfoContext chartContext){
		SXSSFSheet sheet = this.getSheet(chartContext.sheetName);
		Row titleRow = sheet.createRow(chartContext.currentRowIndex++);
		Row valueRow = sheet.createRow(chartContext.currentRowIndex++);
		Row errorValueRow = sheet.createRow(chartContext.currentRowIndex++);
		// The chart reads its values from this row and its categories from the row just above it.
		chartContext.perHourValuesRowIndex = valueRow.getRowNum();
		
		int cellIndex = 0;
		Map<String, Integer> countMap = new HashMap<String, Integer>();
		Map<String, Integer> indexMap = new HashMap<String, Integer>();

		Cell cell = titleRow.createCell(cellIndex);
		cell.setCellValue("小時");
		cell = valueRow.createCell(cellIndex);
		cell.setCellValue("總數");
		cell = errorValueRow.createCell(cellIndex);
		cell.setCellValue("錯誤");
		cellIndex++;
		
		// One column per hour in the map's iteration order, labelled with the hour key plus "hr",
		// e.g. key 9 becomes "9hr".
		for(Map.Entry<Integer, DWHourInvocationData> item : chartContext.timeLineInfo.entrySet()){
			String timeLabel = item.getKey().toString() + "hr";
			cell = titleRow.createCell(cellIndex);
			cell.setCellValue(timeLabel);
			
			Integer count = item.getValue().total;
			cell = valueRow.createCell(cellIndex);
			cell.setCellType(CellType.NUMERIC);
			cell.setCellValue(count.intValue());
			
			Integer error = item.getValue().exeExceptionCount;
			cell = errorValueRow.createCell(cellIndex);
			cell.setCellType(CellType.NUMERIC);
			cell.setCellValue(error.intValue());
			
			cellIndex++;
			// hourMaxIndex starts at -1, so the first hour gets 0; this zero-based position is
			// what the chart's data label indexes use.
			chartContext.hourMaxIndex++;
			
			countMap.put(timeLabel, count);
			// Label to point position, so a peak found by label can be mapped back to its point in
			// the chart series.
			indexMap.put(timeLabel, chartContext.hourMaxIndex);
		}
		
		// The mean uses the top 12 hours; peaks found there are stored in the context for the
		// hourly chart.
		this.writeInvocationExData(chartContext, countMap, indexMap, "per hour invocation detail information", perHourInvCountMeanTopN);

		writeEvery5MinsInvocationData(chartContext);
	}
	
	/**
	 * Writes a sorted copy of the counts: a label row, a row of time labels and a row of counts in
	 * descending order, then a "Mean on Top N" row. Among the first N entries, those above the
	 * mean are marked red and recorded as peaks in the context by their original point index.
	 */
	private void writeInvocationExData(DWChartInfoContext chartContext, Map<String, Integer> countMap, Map<String, Integer> indexMap, String label, int invCountAvgTopN){
		SXSSFSheet sheet = this.getSheet(chartContext.sheetName);
		
		// Orders entries by count, highest first.
		Comparator<Map.Entry<String, Integer>> valueComparator = new Comparator<Map.Entry<String, Integer>>() {    
		    @Override
		    public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {    
		        Integer o1Count = o1.getValue();    
		        Integer o2Count = o2.getValue();
		          
		        return o2Count.compareTo(o1Count);
		    }    
		}; 
		
		List<Map.Entry<String,Integer>> list = new ArrayList<Map.Entry<String,Integer>>(countMap.entrySet());   

        // Sorting a list copy leaves the hash maps untouched; entries with equal counts have no
        // defined order since they came from a HashMap.
        Collections.sort(list, valueComparator);  
        
        int cellIndex = 0;
        Row descCountTitleRow = sheet.createRow(chartContext.currentRowIndex++);
        Cell cell = descCountTitleRow.createCell(0);
        cell.setCellValue(label);
        
        // The label row variable is reused: the first row holds only the block label, and this
        // second row holds the sorted time labels.
        descCountTitleRow = sheet.createRow(chartContext.currentRowIndex++);
        Row valueRow = sheet.createRow(chartContext.currentRowIndex++);
        
        int totalCount = 0;
        for(int index=0; index<list.size(); index++){
        	String timeLabel = list.get(index).getKey();
        	
        	cell = descCountTitleRow.createCell(cellIndex);
        	cell.setCellValue(timeLabel);
        	
        	int count = list.get(index).getValue();

        	cell = valueRow.createCell(cellIndex);
        	cell.setCellType(CellType.NUMERIC);
			cell.setCellValue(count);
			
			// Only the first N entries of the sorted list are summed, so the mean is over the N
			// highest counts.
			if(index < invCountAvgTopN){
				totalCount += count;
			}
			cellIndex++;
        }
        
        // The sum is divided by the number of values it holds: N, or fewer when fewer exist.
        int avgCount = totalCount / Math.max(1, Math.min(invCountAvgTopN, list.size()));
        //statistics
        Row titleRow = sheet.createRow(chartContext.currentRowIndex++);
        // E.g. counts 30, 20 and 10 with N = 12: the divisor is min(12, 3) = 3, the mean is 20,
        // and only 30 is above it and becomes a peak.
        cell = titleRow.createCell(0);
        cell.setCellValue("Mean on Top " + invCountAvgTopN + " : " + avgCount);
    	CellStyle style = wb.createCellStyle();
    	
        Font font = wb.createFont();
        font.setBold(true);
        style.setFont(font);
        
        CellStyle redstyle = wb.createCellStyle();
        redstyle.setFillForegroundColor(IndexedColors.RED.getIndex());
		Font fontRed = wb.createFont();
		fontRed.setColor(IndexedColors.RED.getIndex());
		redstyle.setFont(fontRed);
        
        //highlight the top N values above the mean and record them as peaks
        for(int i=0 ; i<invCountAvgTopN && i<list.size(); i++){
        	if(list.get(i).getValue() > avgCount){
        		valueRow.getCell(i).setCellStyle(redstyle);
        		
        		String key = list.get(i).getKey();
        		// Hourly labels contain "hr" and five-minute labels ("HH:MM") do not, which routes
        		// each peak to the right list.
        		if(key.indexOf("hr") != -1){
        			chartContext.addPeakHourIndex(indexMap.get(key));
        		}else{
        			chartContext.addPeakFiveMinIndex(indexMap.get(key));
        		}
        	}
        	// The time labels of the first N entries are made bold whether or not they are peaks.
        	descCountTitleRow.getCell(i).setCellStyle(style);
        }
	}
	
	/**
	 * Lays out the five-minute rows (labels, totals, errors) below the hourly block, adds their
	 * sorted top-N block, then draws the hourly chart followed by the five-minute chart under
	 * everything.
	 */
	private void writeEvery5MinsInvocationData(final DWChartInfoContext chartContext){
		SXSSFSheet sheet = this.getSheet(chartContext.sheetName);
		
		// Leaves one blank row between the hourly block and the five-minute block.
		chartContext.currentRowIndex++;
		Row titleRow = sheet.createRow(chartContext.currentRowIndex++);
		Row valueRow = sheet.createRow(chartContext.currentRowIndex++);
		Row errorValueRow = sheet.createRow(chartContext.currentRowIndex++);
		
		chartContext.perFiveMinsRowIndex = valueRow.getRowNum();
		
		int cellIndex = 0;
		Map<String, Integer> countMap = new HashMap<String, Integer>();
		Map<String, Integer> indexMap = new HashMap<String, Integer>();
		
		Cell cell = titleRow.createCell(cellIndex);
		cell.setCellValue("五分");
		cell = valueRow.createCell(cellIndex);
		cell.setCellValue("總數");
		cell = errorValueRow.createCell(cellIndex);
		cell.setCellValue("錯誤");
		cellIndex++;
		
		for(Map.Entry<Integer, DWHourInvocationData> item : chartContext.timeLineInfo.entrySet()){
			// Labels are built from the two-digit hour and the bucket's position within that hour,
			// not from the bucket's own key: the first bucket of hour 9 is "09:05", the second
			// "09:10".
			String hourLabel = String.format("%02d",item.getKey());
			Map<String, DWInvocationData> newFiveMinsInfo = item.getValue().fiveMinsInfo;
			int minIndex = 1;
			for(Map.Entry<String, DWInvocationData> detail : newFiveMinsInfo.entrySet()){
				DWInvocationData invocationInfo = detail.getValue();
				Integer count = invocationInfo.total;
				
				Integer error = invocationInfo.exeExceptionCount;
				String timeLabel = hourLabel + ":" + String.format("%02d", minIndex * 5);
				cell = titleRow.createCell(cellIndex);
				cell.setCellValue(timeLabel);
				cell = valueRow.createCell(cellIndex);
				cell.setCellType(CellType.NUMERIC);
				cell.setCellValue(count.intValue());
				
				cell = errorValueRow.createCell(cellIndex);
				cell.setCellType(CellType.NUMERIC);
				cell.setCellValue(error.intValue());
				
				minIndex++;
				cellIndex++;
				// Like hourMaxIndex, this starts at -1 so the first bucket gets point index 0.
				chartContext.fiveMinsMaxIndex++;
					
				countMap.put(timeLabel, count);
				indexMap.put(timeLabel, chartContext.fiveMinsMaxIndex);
			}
		}
		
		writeInvocationExData(chartContext, countMap, indexMap, "per 5 mins invocation detail information", perFiveMinsInvCountMeanTopN);
		// Both charts are placed below the data; the hourly chart goes first and each chart moves
		// currentRowIndex past itself, so the five-minute chart lands under it.
		this.writeCountPerHoursChart(chartContext);
		this.writeCountPerFiveMinsChart(chartContext);
	}
	
	/**
	 * Per-sheet state shared by the timeline writers and the charts. Writers fill rows from
	 * currentRowIndex and record where the value rows are and how many points exist; the charts
	 * read those to build their ranges and label the recorded peaks.
	 */
	private class DWChartInfoContext{
		public DWChartInfoContext(String sheetName, String hourChartTitle, String fiveMinsChartTitle){
			this.sheetName = sheetName;
			this.hourChartTitle = hourChartTitle;
			this.fiveMinsChartTitle = fiveMinsChartTitle;
		}
		
		private int perHourValuesRowIndex = 0;
		private int perFiveMinsRowIndex = 0;
		/**
		 * Shared row cursor; every writer for the sheet creates rows from here and advances it.
		 */
		private int currentRowIndex = 0;
		/**
		 * Data columns start at 1 because column 0 holds the row captions ("總數", "錯誤").
		 */
		private int hourStartIndex = 1;
		/**
		 * Index of the last hourly point, -1 while there is none; the chart range runs from
		 * hourStartIndex to hourStartIndex + hourMaxIndex.
		 */
		private int hourMaxIndex = -1;
		private int fiveMinsStartIndex = 1;
		private int fiveMinsMaxIndex = -1;
		private String sheetName;
		private String hourChartTitle;
		private String fiveMinsChartTitle;
		private Map<Integer, DWHourInvocationData> timeLineInfo;
		
		/**
		 * Peak point indexes, added in descending count order because they come from the sorted
		 * list.
		 */
		private List<Integer> peakHourIndexList = new ArrayList<Integer>();
		private List<Integer> peakFiveMinIndexList = new ArrayList<Integer>();
		
		private void addPeakHourIndex(int hrIndex){
			this.peakHourIndexList.add(hrIndex);
		}
		
		private void addPeakFiveMinIndex(int fiveMinIndex){
			this.peakFiveMinIndexList.add(fiveMinIndex);
		}
	}
	
	/**
	 * Draws the five-minute line chart, 15 columns wide and 15 rows high, starting one row below
	 * the cursor. The category labels come from the "HH:MM" row and the values from the totals
	 * row; the recorded peaks are then labelled.
	 */
	private void writeCountPerFiveMinsChart(DWChartInfoContext chartContext){
		int chartRowHeight = 15;//row height
		int chartColumnWidth = 15; //column width
		int chartLeftColumn = 0;//start column
		int chartRightColumn = chartLeftColumn + chartColumnWidth;
		// With the cursor at 29 after the hourly chart, the chart spans rows 30 to 45 and the
		// cursor then moves to 46.
		int chartTopRow = (chartContext.currentRowIndex++) + 1;
		int chartBottomRow = chartTopRow + chartRowHeight;//EndRow
		
		SXSSFSheet sheet = this.getSheet(chartContext.sheetName);
		SXSSFDrawing drawing = sheet.createDrawingPatriarch();
		XSSFClientAnchor anchor = (XSSFClientAnchor)drawing.createAnchor(0, 0, 0, 0, chartLeftColumn, chartTopRow, chartRightColumn, chartBottomRow);
		XSSFChart lineChart = (XSSFChart)drawing.createChart(anchor);
		XSSFChartLegend legend = lineChart.getOrCreateLegend();
		legend.setPosition(LegendPosition.BOTTOM);
		XSSFLineChartData data = lineChart.getChartDataFactory().createLineChartData();

		// Use a category axis for the bottom axis.  
		XSSFCategoryAxis axis = lineChart.getChartAxisFactory().createCategoryAxis(AxisPosition.BOTTOM);
		ValueAxis leftAxis = lineChart.getChartAxisFactory().createValueAxis(AxisPosition.LEFT);
		leftAxis.setCrosses(AxisCrosses.AUTO_ZERO);
		
		// When no buckets were written the range collapses to the single column fiveMinsStartIndex
		// rather than ending before it starts.
		if(chartContext.fiveMinsMaxIndex == -1){
			chartContext.fiveMinsMaxIndex = 0;
		}
		//chartTitleRowIndex = chartValueRowIndex - 1
		int chartValueRowIndex = chartContext.perFiveMinsRowIndex;
		int chartTitleRowIndex = chartValueRowIndex - 1;
		
		// The category row is taken as the row just above the value row; it holds "HH:MM" text.
		ChartDataSource<String> xs = DataSources.fromStringCellRange(sheet, new CellRangeAddress(chartTitleRowIndex, chartTitleRowIndex, chartContext.fiveMinsStartIndex, chartContext.fiveMinsStartIndex + chartContext.fiveMinsMaxIndex));
		ChartDataSource<Number> ys1 = DataSources.fromNumericCellRange(sheet, new CellRangeAddress(chartValueRowIndex, chartValueRowIndex, chartContext.fiveMinsStartIndex, chartContext.fiveMinsStartIndex + chartContext.fiveMinsMaxIndex));

		data.addSeries(xs, ys1);

		lineChart.plot(data, axis, leftAxis);
		lineChart.setTitleText(chartContext.fiveMinsChartTitle);
		
		// Moves the cursor past the chart so anything added later does not overlap it.
		chartContext.currentRowIndex = chartBottomRow + 1;
		//-- use xml to set -- 
		CTPlotArea plotArea = lineChart.getCTChart().getPlotArea();
		// The chart holds one line chart with one series; its first series is the one just
		// plotted.
		CTLineSer lineSeries = plotArea.getLineChartArray()[0].getSerArray()[0];

		attachPeakLabel(lineSeries, chartContext.peakFiveMinIndexList);
	}
	
	/**
	 * Draws the hourly line chart, 15 columns by 12 rows, below the five-minute data. For a
	 * 24-hour map hourMaxIndex is 23, so categories and values both cover columns 1 to 24.
	 */
	private void writeCountPerHoursChart(DWChartInfoContext chartContext){
		int chartRowHeight = 12;//row height
		int chartColumnWidth = 15; //column width
		int chartLeftColumn = 0;//start column
		int chartRightColumn = chartLeftColumn + chartColumnWidth;
		// In a sheet with both blocks and both top-N blocks the cursor stands at 15 here, so this
		// chart covers rows 16 to 28 and leaves the cursor at 29.
		int chartTopRow = (chartContext.currentRowIndex++) + 1;
		int chartBottomRow = chartTopRow + chartRowHeight;//EndRow

		SXSSFSheet sheet = this.getSheet(chartContext.sheetName);
		SXSSFDrawing drawing = sheet.createDrawingPatriarch();
		XSSFClientAnchor anchor = (XSSFClientAnchor)drawing.createAnchor(0, 0, 0, 0, chartLeftColumn, chartTopRow, chartRightColumn, chartBottomRow);
		XSSFChart lineChart = (XSSFChart)drawing.createChart(anchor);
		ChartLegend legend = lineChart.getOrCreateLegend();
		legend.setPosition(LegendPosition.BOTTOM);
		XSSFLineChartData data = lineChart.getChartDataFactory().createLineChartData();

		// Use a category axis for the bottom axis.  
		XSSFCategoryAxis axis = lineChart.getChartAxisFactory().createCategoryAxis(AxisPosition.BOTTOM);
		ValueAxis leftAxis = lineChart.getChartAxisFactory().createValueAxis(AxisPosition.LEFT);
		leftAxis.setCrosses(AxisCrosses.AUTO_ZERO);
		
		// Same collapse as the five-minute chart, for a timeline with no hours.
		if(chartContext.hourMaxIndex == -1){
			chartContext.hourMaxIndex = 0;
		}
		
		int chartValueRowIndex = chartContext.perHourValuesRowIndex;
		int chartTitleRowIndex = chartValueRowIndex - 1;
		ChartDataSource<String> xs = DataSources.fromStringCellRange(sheet, new CellRangeAddress(chartTitleRowIndex, chartTitleRowIndex, chartContext.hourStartIndex, chartContext.hourStartIndex + chartContext.hourMaxIndex));
		ChartDataSource<Number> ys1 = DataSources.fromNumericCellRange(sheet, new CellRangeAddress(chartValueRowIndex, chartValueRowIndex, chartContext.hourStartIndex, chartContext.hourStartIndex + chartContext.hourMaxIndex));

		data.addSeries(xs, ys1);
		
		lineChart.plot(data, axis, leftAxis);
		lineChart.setTitleText(chartContext.hourChartTitle);
		
		chartContext.currentRowIndex = chartBottomRow + 1;
		
		//-- use xml to set -- 
		CTPlotArea plotArea = lineChart.getCTChart().getPlotArea();
		
		CTMarker ctMarker = CTMarker.Factory.newInstance();
		ctMarker.setSymbol(CTMarkerStyle.Factory.newInstance());
		
		CTLineSer lineSeries = plotArea.getLineChartArray()[0].getSerArray()[0];

		attachPeakLabel(lineSeries, chartContext.peakHourIndexList);
	}
	
	/**
	 * Adds one data label per point in the series. Peak points show their value and category in
	 * bold red, and every other label is marked deleted, so only peaks carry text.
	 */
	private void attachPeakLabel(CTLineSer lineSeries, List<Integer> peakIndexList){
		
		// The number of points comes from the series' numeric cache, which the plot step filled
		// from the value cells.
		int dataSize = lineSeries.getVal().getNumRef().getNumCache().getPtArray().length;
		if(peakIndexList.size() > 0){
			List<Integer> limitPeakIndexList;
			// With more than four peaks only the first three are labelled; since peaks are stored
			// highest first, these are the three highest counts. Four or fewer are all labelled.
			if(peakIndexList.size() > 4){
				limitPeakIndexList = peakIndexList.subList(0, 3);
			}else{
				limitPeakIndexList = peakIndexList; 
			}

			// The label container is created once; each label below is added to it.
			lineSeries.addNewDLbls();
			for(int i=0; i<dataSize; i++){
				CTDLbl lbl = lineSeries.getDLbls().addNewDLbl();
				lbl.setShowSerName(DWPoiChartUtil.CT_BOOLEAN_FALSE);
				lbl.setShowBubbleSize(DWPoiChartUtil.CT_BOOLEAN_FALSE);
				lbl.setShowLegendKey(DWPoiChartUtil.CT_BOOLEAN_FALSE);
				lbl.setShowPercent(DWPoiChartUtil.CT_BOOLEAN_FALSE);
				
	            // The label index is the zero-based point position, the same numbering stored in
	            // the peak lists.
	            lbl.addNewIdx().setVal(i);
	            if(limitPeakIndexList.contains(i)){
	            	lbl.setShowVal(DWPoiChartUtil.CT_BOOLEAN_TRUE);
		            lbl.setShowCatName(DWPoiChartUtil.CT_BOOLEAN_TRUE);
		            CTTextCharacterProperties txtcp = lbl.addNewTxPr().addNewP().addNewPPr().addNewDefRPr();
		            txtcp.setB(true);
		            txtcp.addNewSolidFill().addNewSrgbClr().setVal(DWPoiChartUtil.getColorByte(Color.RED));
	            }else{
	            	lbl.setShowVal(DWPoiChartUtil.CT_BOOLEAN_FALSE);
		            lbl.setShowCatName(DWPoiChartUtil.CT_BOOLEAN_FALSE);
		            lbl.addNewDelete().setVal(true);
	            }				
			}
		}
	}
}

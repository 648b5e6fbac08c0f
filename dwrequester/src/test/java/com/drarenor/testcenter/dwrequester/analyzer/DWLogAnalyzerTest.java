/*
 * Drives DWLogAnalyzer.analyze on small logs written to a temporary folder, with a params map
 * whose searchMode picks the work. Mode 0 lists server starts, mode 1 gathers statistics and
 * writes an xlsx workbook, mode 2 pages lines holding a key, and mode 3 returns lines around a
 * target. The helpers dig the mode's output out of the returned map's "result" entry. Other tests
 * check time and service conditions, the alert threshold, merging two logs into one result, and
 * the command-line entry DWLogToExcel.
 */
package com.drarenor.testcenter.dwrequester.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.testcenter.dwrequester.util.statistics.DWInvocationData;
import com.drarenor.testcenter.dwrequester.util.statistics.DWOverallInvocationData;
import com.drarenor.testcenter.dwrequester.util.statistics.DWServerStartupInfo;
import com.drarenor.testcenter.dwrequester.util.statistics.DWServiceInvocationData;
import com.drarenor.testcenter.dwrequester.util.statistics.DWServiceStandardStatistics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DWLogAnalyzerTest {
	private static final String RUN = "2024-05-01 10:00:00.000 INFO Root WebApplicationContext: initialization started\n"
			+ "2024-05-01 10:00:01.000 INFO >invoke{t1}>crm.Customer.get input:{\"id\":1}\n"
			+ "2024-05-01 10:00:01.250 INFO >result{t1}>{\"name\":\"A\"}\n"
			+ "2024-05-01 10:00:02.000 INFO >invoke{t2}>crm.Customer.save input:{\"id\":2}\n"
			+ "2024-05-01 10:00:02.100 ERROR >Exception{t2}>save failed\n"
			+ "java.lang.IllegalStateException: duplicate id\n"
			+ "\tat crm.CustomerService.save(CustomerService.java:42)\n"
			+ "2024-05-01 10:00:03.000 INFO >invoke{t3}>crm.Order.list input:{}\n";
	/**
	 * A second start at 11:30 with one invocation, t9, that gets a result after 500 ms.
	 */
	private static final String SECOND_RUN = "2024-05-01 11:30:00.000 INFO Root WebApplicationContext: initialization started\n"
			+ "2024-05-01 11:31:00.000 INFO >invoke{t9}>crm.Order.get input:{\"id\":9}\n"
			+ "2024-05-01 11:31:00.500 INFO >result{t9}>{}\n";

	@TempDir
	Path dir;

	/**
	 * Writes into the per-test temporary folder, so a workbook written next to the log is also
	 * removed.
	 */
	private String log(String name, String content) throws Exception {
		File file = dir.resolve(name).toFile();
		FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
		return file.getPath();
	}

	/**
	 * settings live under "logAnalyzer"; an empty map leaves every setting at its default.
	 */
	private static Map<String, Object> params(int searchMode, String filePath) {
		Map<String, Object> params = new HashMap<>();
		params.put("searchMode", searchMode);
		params.put("filePath", filePath);
		params.put("logAnalyzer", new HashMap<String, Object>());
		return params;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> result(Object analyzed) {
		return (Map<String, Object>) ((Map<String, Object>) analyzed).get("result");
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> statistics(Object analyzed) {
		return (Map<String, Object>) result(analyzed).get("statistics");
	}

	@SuppressWarnings("unchecked")
	private static String workbook(Object analyzed) {
		// output.filePath names the workbook that mode 1 wrote.
		return (String) ((Map<String, Object>) result(analyzed).get("output")).get("filePath");
	}

	private static List<String> sheetNames(String workbook) throws Exception {
		try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(workbook))) {
			String[] names = new String[wb.getNumberOfSheets()];
			for (int i = 0; i < names.length; i++) {
				names[i] = wb.getSheetName(i);
			}
			return Arrays.asList(names);
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void mode0ListsServerStarts() throws Exception {
		Object analyzed = DWLogAnalyzer.analyze(params(0, log("app.gw", RUN + SECOND_RUN)));
		List<DWServerStartupInfo> starts = (List<DWServerStartupInfo>) result(analyzed).get("startList");
		assertEquals(2, starts.size());
		assertEquals(1, starts.get(0).getLineNumber());
		assertEquals("11:30:00.000", starts.get(1).getTime());
	}

	@Test
	@SuppressWarnings("unchecked")
	void mode1GathersStatisticsAndWritesTheWorkbook() throws Exception {
		Map<String, Object> params = params(1, log("app.log", RUN));
		params.put("targetStartNumber", 1);
		// A .log file with logType dwGateway, alongside the .gw files used elsewhere.
		params.put("logType", "dwGateway");
		Object analyzed = DWLogAnalyzer.analyze(params);

		Map<String, Object> statistics = statistics(analyzed);
		DWOverallInvocationData overall = (DWOverallInvocationData) statistics.get(DWServiceStandardStatistics.KEY_OVERALL_INVOCATION_DATA);
		// total 3 = get, save and list. Only get succeeded, taking 10:00:01.250 − 10:00:01.000 =
		// 250 ms.
		assertEquals(3, overall.total);
		assertEquals(1, overall.exeSuccessCount);
		assertEquals(250, overall.exeTimeSlowestSuccess);
		assertEquals(1, overall.exeExceptionCount);
		DWOverallInvocationData.DWExceptionInfo exception = overall.getExceptionDetails().get("java.lang.IllegalStateException").get(0);
		// The location is the "at" line without its tab and "at ". The message keeps the space
		// after the class's colon. lineNumber 6 is the class line that follows the >Exception
		// line, and the source is t2's service.
		assertEquals("crm.CustomerService.save(CustomerService.java:42)", exception.exceptionLocation);
		assertEquals(" duplicate id", exception.errorMessage);
		assertEquals(6, exception.lineNumber);
		assertEquals("crm.Customer.save", exception.souceService);

		// t3's list never gets a result, so it is the only entry.
		assertEquals(1, ((List<?>) statistics.get(DWServiceStandardStatistics.KEY_NO_RESPONSE_LIST)).size());
		Map<String, DWServiceInvocationData> services = (Map<String, DWServiceInvocationData>) statistics.get("serviceCountInfo");
		assertEquals("10:00:01.000 (line 2)", services.get("crm.Customer.get").getSlowestTimeInfo());
		// timeLine is indexed by hour, 10 here, and slot "00" holds the invocation at 10:00:01.
		DWInvocationData slot = services.get("crm.Customer.get").timeLine.get(10).fiveMinsInfo.get("00");
		assertEquals(1, slot.total);
		// The three invocations at 10:00:01, :02 and :03 all fall in the 10:00 bucket.
		assertEquals(3, ((Map<String, Integer>) statistics.get("5MinsCount")).get("10:00").intValue());

		String workbook = workbook(analyzed);
		// Without exportDirectory, the workbook is the log path plus ".xlsx", made absolute.
		assertEquals(new File(dir.toFile(), "app.log.xlsx").getAbsolutePath(), workbook);
		assertTrue(sheetNames(workbook).containsAll(Arrays.asList("ServerStatus", "ExceptionList", "NoResponseList", "Overall")));
		try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(workbook))) {
			XSSFSheet overallSheet = wb.getSheet("Overall");
			// The Overall sheet carries two charts; ExceptionList names the exception class in its
			// third row, second column.
			assertEquals(2, overallSheet.getDrawingPatriarch().getCharts().size());
			assertEquals("java.lang.IllegalStateException", wb.getSheet("ExceptionList").getRow(2).getCell(1).getStringCellValue());
		}
	}

	@Test
	void mode1WritesToTheExportDirectory() throws Exception {
		Map<String, Object> params = params(1, log("app.gw", RUN));
		// targetStartNumber is given as the string "1" here, and is accepted like the number 1.
		params.put("targetStartNumber", "1");
		File export = dir.resolve("export").toFile();
		export.mkdir();
		params.put("exportDirectory", export.getPath());
		assertEquals(new File(export, "app.gw.xlsx").getAbsolutePath(), workbook(DWLogAnalyzer.analyze(params)));
	}

	@Test
	void targetStartNumberPicksOneRunOrEveryRun() throws Exception {
		String file = log("app.gw", RUN + SECOND_RUN);
		Map<String, Object> params = params(1, file);
		params.put("targetStartNumber", 2);
		Map<String, Object> statistics = statistics(DWLogAnalyzer.analyze(params));
		// Run 2 alone holds only t9; "*" below takes every run, 3 + 1 = 4.
		assertEquals(1, ((DWOverallInvocationData) statistics.get(DWServiceStandardStatistics.KEY_OVERALL_INVOCATION_DATA)).total);

		params = params(1, file);
		params.put("targetStartNumber", "*");
		statistics = statistics(DWLogAnalyzer.analyze(params));
		assertEquals(4, ((DWOverallInvocationData) statistics.get(DWServiceStandardStatistics.KEY_OVERALL_INVOCATION_DATA)).total);
	}

	@Test
	@SuppressWarnings("unchecked")
	void timeRangeAndServiceConditionsKeepWhatMatches() throws Exception {
		Map<String, Object> params = params(1, log("app.gw", RUN + SECOND_RUN));
		params.put("targetStartNumber", "*");
		params.put("hasTimeRangeCondition", true);
		params.put("hasServiceCondition", true);
		Map<String, Object> condition = new HashMap<>();
		// Times 10:00–11:00 drop the whole second run. "crm.Customer" then drops t3's
		// crm.Order.list, although it lies inside the range.
		condition.put("startTime", "10:00");
		condition.put("endTime", "11:00");
		condition.put("serviceName", "crm.Customer");
		params.put("condition", condition);
		Map<String, Object> statistics = statistics(DWLogAnalyzer.analyze(params));
		Map<String, DWServiceInvocationData> services = (Map<String, DWServiceInvocationData>) statistics.get("serviceCountInfo");
		assertEquals(Arrays.asList("crm.Customer.get", "crm.Customer.save"), Arrays.asList(services.keySet().toArray()));
		// Only the 10:00:00 start lies in the range; the 11:30 start is outside it.
		assertEquals(1, ((List<?>) statistics.get(DWServiceStandardStatistics.KEY_SERVER_STARTUP_LIST)).size());
	}

	@Test
	void timeConditionRules() {
		// The log is never written: building the context alone must not read the file.
		Map<String, Object> params = params(1, "unused.gw");
		params.put("hasTimeRangeCondition", true);
		Map<String, Object> condition = new HashMap<>();
		params.put("condition", condition);

		// An hour of 25 is out of range; the next check refuses a start after the end.
		condition.put("startTime", "25:00");
		assertThrows(IllegalArgumentException.class, () -> new DWServiceStdStatisticsAnalyzerContext(1, params));
		condition.put("startTime", "10:06");
		condition.put("endTime", "10:05");
		assertThrows(IllegalArgumentException.class, () -> new DWServiceStdStatisticsAnalyzerContext(1, params));

		condition.put("endTime", "10:06");
		// The end minute is inclusive up to its last second, so 10:06–10:06 accepts 10:06:00 to
		// 10:06:59.500 and refuses both neighbours.
		DWServiceStdStatisticsAnalyzerContext.DWAnalyzerCondition range = new DWServiceStdStatisticsAnalyzerContext(1, params).getCondition();
		assertTrue(range.isInTimeRange("10:06:59"));
		assertTrue(range.isInTimeRange("10:06:59.500"));
		assertTrue(range.isInTimeRange("10:06:00"));
		assertFalse(range.isInTimeRange("10:05:59"));
		assertFalse(range.isInTimeRange("10:07:00"));

		// An empty end leaves the range open above; the start still applies.
		condition.put("endTime", "");
		DWServiceStdStatisticsAnalyzerContext.DWAnalyzerCondition openEnd = new DWServiceStdStatisticsAnalyzerContext(1, params).getCondition();
		assertTrue(openEnd.isInTimeRange("23:30:00.000"));
		assertFalse(openEnd.isInTimeRange("10:05:59"));

		// With no times at all there is no time condition, even though hasTimeRangeCondition is
		// true.
		condition.clear();
		assertFalse(new DWServiceStdStatisticsAnalyzerContext(1, params).getCondition().hasTimeRangeCondition());
	}

	@Test
	@SuppressWarnings("unchecked")
	void invocationCountAboveTheBaseCountGivesAnAlertSheet() throws Exception {
		Map<String, Object> params = params(1, log("app.gw", RUN));
		params.put("targetStartNumber", 1);
		Map<String, Object> setting = new HashMap<>();
		// A threshold of 0.0, a double as numbers from parsed JSON settings would be. Each of the
		// three services has one invocation, above 0, so each gives an alert with one invocation.
		setting.put("public", Collections.singletonMap("alertInvBaseCount", 0.0));
		params.put("logAnalyzer", setting);
		Object analyzed = DWLogAnalyzer.analyze(params);
		List<DWServiceStandardStatistics.DWAlertInfo> alerts = (List<DWServiceStandardStatistics.DWAlertInfo>) statistics(analyzed)
				.get(DWServiceStandardStatistics.KEY_ALERT_INV_COUNT_INFO);
		assertEquals(3, alerts.size());
		for (DWServiceStandardStatistics.DWAlertInfo alert : alerts) {
			assertEquals(1, alert.getInvCount());
			// The first inner invocation is the alerted service itself.
			assertEquals(alert.getServiceFullName(), alert.getInnerInvList().get(0).getInvSrvName());
		}
		assertTrue(sheetNames(workbook(analyzed)).contains(DWServiceStandardStatistics.KEY_ALERT_INV_COUNT_INFO));

		// With 1.0, a count of 1 is no longer above the threshold, so there are no alerts; a new
		// log file keeps this run's workbook apart from the first.
		setting.put("public", Collections.singletonMap("alertInvBaseCount", 1.0));
		params.put("filePath", log("app2.gw", RUN));
		assertTrue(((List<?>) statistics(DWLogAnalyzer.analyze(params)).get(DWServiceStandardStatistics.KEY_ALERT_INV_COUNT_INFO)).isEmpty());
	}

	@Test
	@SuppressWarnings("unchecked")
	void rpcLinesGoToTheInvocationStillAwaitingItsResult() throws Exception {
		// A start marker, then invocations written as io>invoke/io>result. The ">invoke" lines
		// with no input are rpc lines.
		Map<String, Object> params = params(1, log("app.dubbo", "2024-05-01 10:00:00.000 INFO Server starting...\n"
				+ "2024-05-01 10:00:01.000 INFO >>>Inject Profile Filter>{t1}>crm.Customer.get input:{}\n"
				+ "2024-05-01 10:00:01.010 INFO io>invoke{t1}>crm.Customer.get input:{}\n"
				+ "2024-05-01 10:00:01.020 INFO io>result{t1}>{}\n"
				+ "2024-05-01 10:00:01.030 INFO io>invoke{t1}>crm.Order.list input:{}\n"
				+ "2024-05-01 10:00:01.040 INFO >invoke{t1}>rpc.Stock.count\n"
				+ "2024-05-01 10:00:01.050 INFO io>result{t1}>{}\n"
				+ "2024-05-01 10:00:01.060 INFO >invoke{t1}>rpc.Stock.count\n"));
		params.put("targetStartNumber", 1);
		params.put("logAnalyzer", Collections.singletonMap("public", Collections.singletonMap("alertInvBaseCount", 0.0)));
		List<DWServiceStandardStatistics.DWAlertInfo> alerts = (List<DWServiceStandardStatistics.DWAlertInfo>) statistics(DWLogAnalyzer.analyze(params))
				.get(DWServiceStandardStatistics.KEY_ALERT_INV_COUNT_INFO);
		List<DWServiceStandardStatistics.DWAlertInnerInvInfo> invocations = alerts.get(0).getInnerInvList();
		// get got its result before any rpc line, so 0. The rpc at .040 falls while the next
		// invocation still awaits its .050 result, so 1. The rpc at .060 follows every result and
		// adds nothing, which leaves the alert total at 1.
		assertEquals("crm.Customer.get", invocations.get(0).getInvSrvName());
		assertEquals(0, invocations.get(0).getRpcCount());
		assertEquals(1, invocations.get(1).getRpcCount());
		assertEquals(1, alerts.get(0).getRpcCount());
	}

	@Test
	@SuppressWarnings("unchecked")
	void mergeModeAnalysesBothFilesIntoOneWorkbook() throws Exception {
		Map<String, Object> params = params(1, log("a.gw", RUN));
		params.put("targetStartNumber", 1);
		String second = log("b.gw", SECOND_RUN);
		params.put("logFilePaths", Arrays.asList(second));
		// The second log comes from logFilePaths. With targetStartNumber 1, the total is 4 = 3
		// from a.gw plus 1 from b.gw, and the file list holds both paths.
		params.put("mergeLogsData", true);
		Object analyzed = DWLogAnalyzer.analyze(params);

		assertTrue(analyzed instanceof Map);
		assertEquals(2, ((List<String>) result(analyzed).get("mergedFileList")).size());
		assertEquals(4, ((DWOverallInvocationData) statistics(analyzed).get(DWServiceStandardStatistics.KEY_OVERALL_INVOCATION_DATA)).total);
		try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(workbook(analyzed)))) {
			XSSFSheet status = wb.getSheet("ServerStatus");
			assertEquals("Merged File List: ", status.getRow(0).getCell(0).getStringCellValue());
			// The ServerStatus sheet opens with the merged file list; the second path sits in the
			// fourth row, sixth column.
			assertEquals(second, status.getRow(3).getCell(5).getStringCellValue());
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void mode2PagesTheMatchingLines() throws Exception {
		Map<String, Object> params = params(2, log("app.gw", RUN));
		params.put("searchKey", ">invoke");
		params.put("pageSize", 2.0);
		params.put("pageNumber", "2");
		Map<String, Object> result = result(DWLogAnalyzer.analyze(params));
		assertEquals(3, result.get("totalLines"));
		assertEquals(Arrays.asList("Line 8 - 2024-05-01 10:00:03.000 INFO >invoke{t3}>crm.Order.list input:{}"), result.get("datas"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void mode3ReadsTheLinesAroundTheTarget() throws Exception {
		Map<String, Object> params = params(3, log("app.gw", RUN));
		params.put("targetLine", 3);
		params.put("rangeSize", 1);
		List<String> lines = (List<String>) result(DWLogAnalyzer.analyze(params)).get("datas");
		assertEquals(3, lines.size());
		assertTrue(lines.get(1).startsWith("Target Line 3 - "));
	}

	@Test
	void unknownModeAnswersItsMessage() throws Exception {
		// An unknown mode gives a message string in "result" rather than a map.
		assertEquals("unknow search mode = 7", ((Map<?, ?>) DWLogAnalyzer.analyze(params(7, log("app.gw", RUN)))).get("result"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void exceptionOnTheLastLineHasNoLocation() throws Exception {
		// The added >Exception is the log's last line, so there is no class or location line after
		// it. Its class key is "", its location is "" and its line number is 0, and it makes the
		// second exception after t2's.
		Map<String, Object> params = params(1, log("app.gw", RUN + "2024-05-01 10:00:04.000 ERROR >Exception{t3}>list failed\n"));
		params.put("targetStartNumber", 1);
		DWOverallInvocationData overall = (DWOverallInvocationData) statistics(DWLogAnalyzer.analyze(params))
				.get(DWServiceStandardStatistics.KEY_OVERALL_INVOCATION_DATA);
		DWOverallInvocationData.DWExceptionInfo exception = overall.getExceptionDetails().get("").get(0);
		assertEquals("", exception.exceptionLocation);
		assertEquals(0, exception.lineNumber);
		assertEquals(2, overall.exeExceptionCount);
	}

	@Test
	void commandLineWritesTheWorkbook() throws Exception {
		String file = log("cli.gw", RUN);
		// Arguments are the settings file, relative to the working directory, and the log path;
		// the workbook goes next to the log.
		String output = captureOutput(new String[] { "config/logAnalyzerSetting.json", file });
		assertTrue(output.contains("spending time -> "));
		assertTrue(new File(file + ".xlsx").isFile());

		String missing = dir.resolve("missing.gw").toString();
		// A missing log is only reported: no completion message and no workbook.
		output = captureOutput(new String[] { "config/logAnalyzerSetting.json", missing });
		assertTrue(output.contains("is not exist!"));
		assertFalse(output.contains("analyzing is completed!"));
		assertFalse(new File(missing + ".xlsx").exists());
	}

	private static String captureOutput(String[] args) throws Exception {
		PrintStream original = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush captures each println, and finally restores the real System.out even when
		// execute throws.
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			DWLogToExcel.execute(args);
		} finally {
			System.setOut(original);
		}
		return buffer.toString("UTF-8");
	}
}

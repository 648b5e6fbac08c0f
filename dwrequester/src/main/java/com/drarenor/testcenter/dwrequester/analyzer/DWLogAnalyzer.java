/*
 * Runs the whole analysis. It builds contexts from the parameters, reads each file through
 * DWLogProcessorFactory, times the work and wraps each result with its duration and file path.
 * When mergeLogsData is true and there are several files, every file is fed into the first context
 * so the data gathers there. Only one result is then produced, timed across all the files.
 */
package com.drarenor.testcenter.dwrequester.analyzer;

import com.drarenor.testcenter.dwrequester.analyzer.processor.DWLogProcessorFactory;

import java.io.BufferedReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DWLogAnalyzer {

    /**
     * Keys in each result map: raw elapsed milliseconds and a formatted text version.
     */
    public static final String RESULT_KEY_DURATION = "duration";
    public static final String RESULT_KEY_FORMAT_DURATION = "f-duration";

    public static Object analyze(Map<String, Object> parameters) throws Exception {
        List<DWAbstractAnalyzerContext<?>> contexts = DWAnalyzerContextFactory.create(parameters);
        List<Map<String, Object>> standardResultList = new ArrayList<>();

        Date startTime = null;
        Date endTime;
        int seq = 0;
        boolean mergeLogsData = false;
        if (parameters.get("mergeLogsData") != null) {
            mergeLogsData = Boolean.parseBoolean(parameters.get("mergeLogsData").toString());
        }
        // Merging needs at least two contexts; with a single file the flag is ignored.
        boolean isMergeMode = contexts.size() > 1 && mergeLogsData;

        DWAbstractAnalyzerContext<?> primaryContext = null;
        DWAbstractAnalyzerContext<?> processContext = null;
        for (DWAbstractAnalyzerContext<?> analyzeContext : contexts) {
            seq++;
            if (isMergeMode) {
                if (primaryContext == null) {
                    primaryContext = analyzeContext;
                    startTime = Calendar.getInstance().getTime();
                }
                // Each merged file re-points the primary context at the current context. The
                // boolean marks the last one: with 3 contexts it is true only when seq is 3.
                primaryContext.setMergedContext(new DWMergedAnalyzerContextInfo(seq == contexts.size(), analyzeContext));
            } else {
                startTime = Calendar.getInstance().getTime();
            }

            String filePath = analyzeContext.getFilePath();
            int searchMode = analyzeContext.getSearchMode();
            Object result = null;

            // Files ending in .sql are read as ISO-8859-1, all others as UTF-8.
            Charset readingCharset = StandardCharsets.UTF_8;

            if (filePath != null && filePath.endsWith(".sql")) {
                readingCharset = StandardCharsets.ISO_8859_1;
            }

            Map<String, Object> standardResult = new HashMap<>();


            try (final BufferedReader br = Files.newBufferedReader(Paths.get(filePath), readingCharset)) {
                // In merge mode every file is processed with the primary context, so its
                // statistics and thread list gather data from all files.
                processContext = (isMergeMode) ? primaryContext : analyzeContext;
                System.out.println("++++++ start to process log [" + seq + "]." + filePath);
                result = DWLogProcessorFactory.process(searchMode, processContext, br);
                System.out.println("++++++ process log [" + seq + "] is completed.");
            }

            // Skipped files add no entry, so merge mode yields a single result from the last file.
            if (isMergeMode && !primaryContext.getMergedContextInfo().isLastMergedContext()) {
                // 合併模式，且非最後一筆，就不回傳結果(尚有待處理請求)
                continue;
            }

            endTime = Calendar.getInstance().getTime();
            long diffs = endTime.getTime() - startTime.getTime();

            // Example: 3723456 ms formats as 1 時 2 分 3.456秒 and 5 ms as 0 時 0 分 0.005秒; hours wrap
            // after 24.
            long millis = diffs % 1000;
            long second = (diffs / 1000) % 60;
            long minute = (diffs / (60 * 1000)) % 60;
            long hour = (diffs / (60 * 60 * 1000)) % 24;
            String format = hour + " 時 " + minute + " 分 " + second + "." + String.format("%03d", millis) + "秒";
            standardResult.put(RESULT_KEY_DURATION, diffs);
            standardResult.put(RESULT_KEY_FORMAT_DURATION, format);
            standardResult.put(DWAbstractAnalyzerContext.PARAM_KEY_FILE_PATH, filePath);
            // filePath is removed from the caller's own map, and that same map object is placed in
            // every result.
            parameters.remove(DWAbstractAnalyzerContext.PARAM_KEY_FILE_PATH);

            standardResult.put("parameters", parameters);
            standardResult.put("result", result);
            standardResultList.add(standardResult);
        }

        // Callers get null for no results, the bare map for one, and the list otherwise.
        if (standardResultList.size() == 0) {
            return null;
        } else if (standardResultList.size() == 1) {
            return standardResultList.get(0);
        }
        return standardResultList;
    }

}

/*
 * Turns one parameter map into the list of analyzer contexts to run: one for the map's own file
 * path, then one for each entry of logFilePaths. Ids count up from 1, and search mode chooses the
 * context class.
 */
package com.drarenor.testcenter.dwrequester.analyzer;

import com.drarenor.testcenter.dwrequester.util.DWParamMapUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DWAnalyzerContextFactory {

    public static final String PARAM_SEARCH_MODE = "searchMode";

    public static List<DWAbstractAnalyzerContext<?>> create(Map<String, Object> params) {

        // The normalised int is written back, so every context and every copy made below can unbox
        // it in getSearchMode.
        int mode = DWParamMapUtil.getIntValue(params, PARAM_SEARCH_MODE);

        params.put(PARAM_SEARCH_MODE, mode);

        List<DWAbstractAnalyzerContext<?>> contexts = new ArrayList<>();
        int id = 1;

        DWAbstractAnalyzerContext<?> context = create(mode, id++, params);
        contexts.add(context);

        if (params.get(DWAbstractAnalyzerContext.PARAM_KEY_LOG_FILE_PATHS) instanceof List) {
            List<String> logFiles = (List<String>) params.get(DWAbstractAnalyzerContext.PARAM_KEY_LOG_FILE_PATHS);
            for (String logFile : logFiles) {
                // Each extra file gets a shallow copy of the parameters with only filePath
                // replaced, so the nested settings maps are shared.
                Map<String, Object> cloneMap = new HashMap<>(params);
                cloneMap.put(DWAbstractAnalyzerContext.PARAM_KEY_FILE_PATH, logFile);
                File file = new File(logFile);
                // A missing file aborts the whole call, and the contexts built so far are
                // discarded.
                if (file.exists()) {
                    context = create(mode, id++, cloneMap);
                    contexts.add(context);
                } else {
                    throw new RuntimeException("文件 -> " + logFile + " 不存在!");
                }
            }
        }

        return contexts;
    }

    private static DWAbstractAnalyzerContext<?> create(int mode, int contextId, Map<String, Object> params) {
        DWAbstractAnalyzerContext<?> context;
        // Modes 0 and 1 collect standard service statistics; any other value gets the simple
        // context.
        if (mode == 0 || mode == 1) {
            context = new DWServiceStdStatisticsAnalyzerContext(contextId, params);
        } else {
            context = new DWSimpleAnalyzerContext(contextId, params);
        }
        return context;
    }
}

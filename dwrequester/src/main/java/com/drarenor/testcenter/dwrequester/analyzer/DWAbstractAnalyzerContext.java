/*
 * Holds the settings and shared state for analysing one log file. The constructor reads a nested
 * "logAnalyzer" settings map and decides whether the file is a gateway log or a dubbo log. It then
 * fills the marker strings that recognise server start, thread start, input, output, exception and
 * outbound-call lines, falling back to built-in defaults. Subclasses supply the statistics object
 * through createStatistics, which the constructor calls last. In merge mode a
 * DWMergedAnalyzerContextInfo attached with setMergedContext points at the context currently being
 * read, and the merged id and id mark are taken from it.
 */
package com.drarenor.testcenter.dwrequester.analyzer;

import com.drarenor.testcenter.dwrequester.analyzer.processor.DWThreadInfo;
import com.drarenor.testcenter.dwrequester.util.statistics.DWServiceStatistics;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 日志分析上下文
 *
 */
public abstract class DWAbstractAnalyzerContext<T extends DWServiceStatistics<?>> {

    /**
     * Sequential id given by DWAnalyzerContextFactory, starting at 1; getIdMark allows it to be
     * null.
     */
    private Integer id;

    protected Integer getId() {
        return this.id;
    }

    /**
     * Returns the id of the context attached through setMergedContext, not this context's own id,
     * and null outside merge mode.
     */
    public Integer getMergedId() {
        if (this.isMergeMode()) {
            return this.getMergedContextInfo().getContext().getId();
        }
        return null;
    }

    /**
     * Builds a prefix for output in merge mode: merged context id 3 gives "[Log.3]" and a null id
     * gives "[Log.?]". Outside merge mode it is the empty string.
     */
    public String getIdMark() {
        if (this.isMergeMode()) {
            String idString = "?";
            if (this.mergedContextInfo.getContext().getId() != null) {
                idString = this.mergedContextInfo.getContext().getId().toString();
            }
            return "[Log." + idString + "]";
        }
        return "";
    }

    /**
     * Key in the top-level parameters naming the log type. A value equal, ignoring case, to
     * "dwGateway" or "dwDubbo" overrides detection by file suffix.
     */
    public static final String SETTING_LOG_TYPE = "logType";

    public static final String PARAM_KEY_SETTING = "logAnalyzer";
    public static final String SETTING_DWGATEWAY = "dwGateway";
    public static final String SETTING_DWDUBBO = "dwDubbo";

    /**
     * Keys looked up inside the dwGateway or dwDubbo sub-map; each falls back to one of the dubbo_
     * or gw_ constants below.
     */
    private static final String SETTING_LOG_SUFFIX = "logSuffix";
    private static final String SETTING_SERVER_START_KEY = "serverStartKey";
    private static final String SETTING_THREAD_START_KEY = "threadStartKey";
    private static final String SETTING_THREAD_INPUT_KEY = "threadInputKey"; //以RPC为例是需要输入的参数。
    private static final String SETTING_THREAD_OUTPUT_KEY = "threadOutputKey";
    private static final String SETTING_THREAD_EXCEPTION_KEY = "threadExceptionKey";
    private static final String SETTING_THREAD_INVOKE_OTHER_SERVICE_KEY = "threadInvokeOtherServiceKey";
    private static final String SETTING_THREAD_START_AND_INPUT_IN_THE_SAME_LINE_KEY = "threadStartAndInputInTheSameLine";
    public static final String SETTING_PUBLIC = "public";
    public static final String SETTING_ALERT_INV_BASE_COUNT = "alertInvBaseCount";

    public static final String SETTING_EXPORT_ANALYZER_RESULT_SHEET = "exportAnalyzerResultSheet";

    public static final String PARAM_KEY_FILE_PATH = "filePath";
    public static final String PARAM_KEY_LOG_FILE_PATHS = "logFilePaths";
    public static final String PARAM_KEY_EXPORT_DIRECTORY = "exportDirectory";

    /**
     * Default markers for dubbo logs, used when the dwDubbo settings lack the matching key.
     */
    public static final String dubbo_serverStartKey = "Server starting...";
    public static final String dubbo_threadStartKey = ">>>Inject Profile Filter>";
    public static final String dubbo_threadInputKey = "io>invoke";//以RPC为例是需要输入的参数。
    public static final String dubbo_threadOutputKey = "io>result";
    public static final String dubbo_threadExceptionKey = "io>exception";
    public static final String dubbo_threadInvokeOtherServiceKey = ">invoke";

    /**
     * Default markers for gateway logs. Thread start and input share ">invoke", which matches the
     * gateway default that start and input are on the same line.
     */
    public static final String gw_serverStartKey = "Root WebApplicationContext: initialization started";
    public static final String gw_threadStartKey = ">invoke";
    public static final String gw_threadInputKey = ">invoke";
    public static final String gw_threadOutputKey = ">result";
    public static final String gw_threadExceptionKey = ">Exception";
    public static final String gw_threadInvokeOtherServiceKey = "Not Implement!!!";



    /**
     * Set by the constructor. The initial true is kept when logType names neither type and both
     * suffixes are empty.
     */
    public boolean isGateway = true; //是否为gateway的log
    public boolean threadStartAndInputInTheSameLine = false; //线程开始线与第一个输入相同

    /**
     * Suffix of the chosen log type. It carries a leading dot only when the type was detected from
     * the file name, not when logType was given.
     */
    public String logSuffix;
    public String serverStartKey;
    public String threadStartKey;
    public String threadInputKey;
    public String threadOutputKey;
    public String threadExceptionKey;
    public String threadInvokeOtherServiceKey;

    /**
     * Read from the public sub-map; defaults to 200.
     */
    private int alertInvBaseCount; // 請求數基準提示，當超過此數值時會提示資料量過大
    private boolean exportAnalyzerResultSheet; // 是否產出請求分析資料(在統計的Excel中)
    private boolean outputInTheSamePath = true;

    /**
     * Replaced by the constructor with the caller's map itself, so later reads such as
     * getSearchMode see values the factory wrote into it.
     */
    protected Map<String, Object> parameters = new HashMap<String, Object>();
    public static final String DATA_KEY_MERGED_FILE_LIST = "mergedFileList";
    private boolean requestToMergeData = false;
    private String filePath;
    /**
     * Per-thread records, returned as the live map by getThreadList so callers fill and read it in
     * place.
     */
    private Map<String, DWThreadInfo> threadList = new HashMap<>();


    private T statistics;

    public T getStatistics() {
        return statistics;
    }

    /**
     * Called as the constructor's final step, after every setting is read. As with any call made
     * from a superclass constructor, subclass field initialisers have not yet run at that point.
     */
    abstract T createStatistics();

    public DWAbstractAnalyzerContext(Integer id, Map<String, Object> parameters) {
        this.id = id;
        this.filePath = (String) parameters.get(PARAM_KEY_FILE_PATH);

        // These empty maps let the lookups below work when the settings, or any sub-map, is
        // missing or not a Map, so every key then takes its default.
        Map<String, Object> setting = Collections.emptyMap();
        Map<String, Object> gatewaySetting = Collections.emptyMap();
        Map<String, Object> dubboSetting = Collections.emptyMap();
        Map<String, Object> publicSetting = Collections.emptyMap();
        if (parameters.get(PARAM_KEY_SETTING) instanceof Map) {
            setting = (Map<String, Object>) parameters.get(PARAM_KEY_SETTING);
            if (setting.get(SETTING_DWGATEWAY) instanceof Map) {
                gatewaySetting = (Map<String, Object>) setting.get(SETTING_DWGATEWAY);
            }
            if (setting.get(SETTING_DWDUBBO) instanceof Map) {
                dubboSetting = (Map<String, Object>) setting.get(SETTING_DWDUBBO);
            }
            if (setting.get(SETTING_PUBLIC) instanceof Map) {
                publicSetting = (Map<String, Object>) setting.get(SETTING_PUBLIC);
            }
        } else {
            System.out.println("parameter's " + PARAM_KEY_SETTING + " is not correct.");
        }

        String gatewayLogSuffix = getParameterValue(gatewaySetting, SETTING_LOG_SUFFIX, "gw");
        String dubboLogSuffix = getParameterValue(dubboSetting, SETTING_LOG_SUFFIX, "");

        // An explicit logType wins; otherwise the file suffix decides, compared in lower case. The
        // gateway test runs second and overwrites the dubbo result whenever the gateway suffix is
        // non-empty. With the defaults (gateway "gw", dubbo ""), "app.gw" gives a gateway log and
        // "app.log" gives a dubbo log.
        String logType = (String) parameters.get(SETTING_LOG_TYPE);
        if (SETTING_DWGATEWAY.equalsIgnoreCase(logType)) {
            this.isGateway = true;
        } else if (SETTING_DWDUBBO.equalsIgnoreCase(logType)) {
            this.isGateway = false;
        } else {
            if ((dubboLogSuffix != null) && (dubboLogSuffix.length() > 0)) {
                dubboLogSuffix = "." + dubboLogSuffix;
                isGateway = filePath == null || !filePath.toLowerCase().endsWith(dubboLogSuffix);
            }
            if ((gatewayLogSuffix != null) && (gatewayLogSuffix.length() > 0)) {
                gatewayLogSuffix = "." + gatewayLogSuffix;
                isGateway = filePath != null && filePath.toLowerCase().endsWith(gatewayLogSuffix);
            }
        }

        // From here on only the chosen type's sub-map is consulted for markers.
        setting = (isGateway) ? gatewaySetting : dubboSetting;

        this.logSuffix = (isGateway) ? gatewayLogSuffix : dubboLogSuffix;
        serverStartKey = getParameterValue(setting, SETTING_SERVER_START_KEY, isGateway ? gw_serverStartKey : dubbo_serverStartKey);
        threadStartKey = getParameterValue(setting, SETTING_THREAD_START_KEY, isGateway ? gw_threadStartKey : dubbo_threadStartKey);
        threadInputKey = getParameterValue(setting, SETTING_THREAD_INPUT_KEY, isGateway ? gw_threadInputKey : dubbo_threadInputKey);
        threadOutputKey = getParameterValue(setting, SETTING_THREAD_OUTPUT_KEY, isGateway ? gw_threadOutputKey : dubbo_threadOutputKey);
        threadExceptionKey = getParameterValue(setting, SETTING_THREAD_EXCEPTION_KEY, isGateway ? gw_threadExceptionKey : dubbo_threadExceptionKey);
        threadInvokeOtherServiceKey = getParameterValue(setting, SETTING_THREAD_INVOKE_OTHER_SERVICE_KEY, isGateway ? gw_threadInvokeOtherServiceKey : dubbo_threadInvokeOtherServiceKey);

        // The default follows the log type: true for gateway, false for dubbo.
        threadStartAndInputInTheSameLine = getParameterValue(setting, SETTING_THREAD_START_AND_INPUT_IN_THE_SAME_LINE_KEY, isGateway);

        // These options come from the public sub-map whatever the log type.
        alertInvBaseCount = getParameterValue(publicSetting, SETTING_ALERT_INV_BASE_COUNT, 200);

        exportAnalyzerResultSheet = getParameterValue(publicSetting, SETTING_EXPORT_ANALYZER_RESULT_SHEET, false);

        // The map is kept by reference, not copied.
        this.parameters = parameters;
        this.statistics = createStatistics();
    }

    /**
     * A key present with a null value yields null rather than the default; any other value is
     * turned into text with toString.
     */
    private static String getParameterValue(Map<String, Object> setting, String key, String defaultValue) {
        String value = defaultValue;
        if (setting.containsKey(key)) {
            if (setting.get(key) == null) {
                value = null;
            } else {
                value = setting.get(key).toString();
            }
        }
        return value;
    }

    /**
     * Parses through double, so "12.7" becomes 12 and "3.0" becomes 3. Text that does not parse is
     * reported on standard output and the default is kept. A null value also keeps the default.
     */
    private static int getParameterValue(Map<String, Object> setting, String key, int defaultValue) {
        int value = defaultValue;
        if (setting.containsKey(key)) {
            if (setting.get(key) != null) {
                try {
                    Double doubleValue = Double.parseDouble(setting.get(key).toString());
                    value = doubleValue.intValue();
                } catch (Exception e) {
                    StringBuilder error = new StringBuilder();
                    error.append("parameter key=").append(key).append(", value=").append(setting.get(key).toString())
                            .append(" can not convert to int, use default value=").append(defaultValue);
                    System.out.println(error.toString());
                    e.printStackTrace();
                }
            }
        }
        return value;
    }

    /**
     * Unlike the other overloads, a key present with null gives false, not the default. A value
     * that is not a Boolean makes the cast throw ClassCastException.
     */
    private static boolean getParameterValue(Map<String, Object> setting, String key, boolean defaultValue) {
        boolean value = defaultValue;
        if (setting.containsKey(key)) {
            if (setting.get(key) == null) {
                value = false;
            } else {
                value = (boolean) setting.get(key);
            }
        }
        return value;
    }

    public String getFilePath() {
        return this.filePath;
    }

    protected void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    private Map<String, Object> datas = new HashMap<>();
    private DWMergedAnalyzerContextInfo mergedContextInfo;

    /**
     * Unchecked cast to whatever type the caller expects. A missing key and a key stored with null
     * both return null, and a wrong expected type only fails where the caller uses the value.
     */
    @SuppressWarnings("unchecked")
    public <T> T getData(String key) {
        if (datas.containsKey(key)) {
            return (T) datas.get(key);
        }
        return null;
    }

    public void setData(String key, Object data) {
        datas.put(key, data);
    }

    public boolean isRequestToMergeData() {
        return this.requestToMergeData;
    }

    /**
     * 是否為合併過濾
     */
    public boolean isMergeMode() {
        if (mergedContextInfo != null) {
            return true;
        }
        return false;
    }

    /**
     * DWLogAnalyzer calls this on the primary context once per merged file, replacing the previous
     * info each time.
     */
    protected void setMergedContext(DWMergedAnalyzerContextInfo mergedContextInfo) {
        this.mergedContextInfo = mergedContextInfo;
    }

    public DWMergedAnalyzerContextInfo getMergedContextInfo() {
        return this.mergedContextInfo;
    }

    public boolean isOutputInTheSamePath() {
        return outputInTheSamePath;
    }

    /**
     * Unboxes the value stored under searchMode, relying on DWAnalyzerContextFactory having
     * written an int there. An absent key makes the unboxing throw NullPointerException.
     */
    public int getSearchMode() {
        return (int) this.parameters.get(DWAnalyzerContextFactory.PARAM_SEARCH_MODE);
    }

    /**
     * An empty string counts as no custom directory.
     */
    public boolean hasCustomExportDirectory() {
        String exportDirectory = getCustomExportDirectory();
        if (exportDirectory != null && !exportDirectory.isEmpty()) {
            return true;
        }
        return false;
    }

    public String getCustomExportDirectory() {
        return (String) this.parameters.get(PARAM_KEY_EXPORT_DIRECTORY);
    }

    /**
     * Search mode 0 means only start times are listed.
     */
    public boolean isListStartTimesOnly() {
        int searchMode = getSearchMode();
        if (searchMode == 0) {
            return true;
        }
        return false;
    }

    public Map<String, DWThreadInfo> getThreadList() {
        return this.threadList;
    }

    public int getAlertInvBaseCount() {
        return this.alertInvBaseCount;
    }

    public boolean exportAnalyzerResultSheet() {
        return this.exportAnalyzerResultSheet;
    }

}

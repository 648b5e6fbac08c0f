/*
 * Holds one analyzer run: the constructor fixes the setting file, input log and user directory.
 * The parameters map starts empty and can be replaced as a whole through setParameters.
 * getLogFiles returns the live list, so callers add found log files to it in place.
 */
package com.drarenor.testcenter.dwrequester.analyzer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The command line analyzer's arguments, the parameters read from its setting file and the log
 * files found for it.
 */
public class DWLogToExcelContext {
	private String settingFile;
	private String inputLogFile;
	private String userDir;
	private Map<String, Object> parameters = new HashMap<String, Object>();
	private List<String> logFiles = new ArrayList<String>();

	public DWLogToExcelContext(String settingFile, String inputLogFile, String userDir) {
		this.settingFile = settingFile;
		this.inputLogFile = inputLogFile;
		this.userDir = userDir;
	}

	public String getSettingFile() {
		return settingFile;
	}

	public String getInputLogFile() {
		return inputLogFile;
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, Object> parameters) {
		this.parameters = parameters;
	}

	public List<String> getLogFiles() {
		return logFiles;
	}
}

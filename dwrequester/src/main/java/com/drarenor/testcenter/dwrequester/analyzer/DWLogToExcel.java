/*
 * Command-line entry point that reads a JSON setting file, finds one or more log files and passes
 * a parameter map to DWLogAnalyzer.analyze. main first builds a URLClassLoader from the
 * Rsrc-Class-Path entry of the first readable jar manifest. It then loads this class again through
 * that loader and calls execute by reflection, so the rest runs with the jar-in-jar libraries
 * visible. execute checks the setting file, then the log file, then the export directory, and each
 * check writes into a shared DWLogToExcelContext. The setting check must come first because it
 * replaces the context parameters that the later two checks read. Analysis starts only when all
 * three checks succeed.
 */
package com.drarenor.testcenter.dwrequester.analyzer;

import com.drarenor.testcenter.dwrequester.util.LocalResourceUtil;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.jdt.internal.jarinjarloader.RsrcURLStreamHandlerFactory;

public class DWLogToExcel {

	/**
	 * Key in the setting JSON whose list value names the directories searched for the bare log
	 * file name given as the second argument.
	 */
	private static final String SETTING_KEY_LOG_DIRECTORIES ="logDirectories";
	
	private static void log(String content) {
		log(content, 0);
	}
	/**
	 * A positive indent prefixes that many dashes plus '>', e.g. indent 2 gives "-->text"; zero or
	 * a negative indent prints the text unchanged.
	 */
	private static void log(String content, int indent) {
		if (indent>0) {
			String indentString = String.join("", Collections.nCopies(indent, "-"));
			content = indentString + ">" + content;
		} 			
		System.out.println(content);
	}	
	private static void logError(String content) {
		logError(content, 0);
	}
	private static void logError(String content, int indent) {
		log("[ERROR]" + content, indent);
	}
	
	private static final String REDIRECTED_CLASS_PATH_MANIFEST_NAME = "Rsrc-Class-Path";
	private static final String JAR_INTERNAL_URL_PROTOCOL_WITH_COLON = "jar:rsrc:";
	private static final String JAR_INTERNAL_SEPARATOR = "!/"; //$NON-NLS-1$
	private static final String INTERNAL_URL_PROTOCOL_WITH_COLON = "rsrc:"; //$NON-NLS-1$
	private static final String PATH_SEPARATOR = "/";
	
	
	/**
	 * The class is loaded again by name through the new loader, which gives a copy whose
	 * dependencies resolve through the rsrc URLs; execute is then invoked statically on that copy.
	 */
	public static void main(String[] args) throws Exception {
		ClassLoader jceClassLoader = initClassLoader();
		Class analyzerClass = Class.forName(DWLogToExcel.class.getName(), true, jceClassLoader);
		Method executeMethod = analyzerClass.getMethod("execute", args.getClass());
		// The array is wrapped in Object[] so that invoke passes it as one String[] argument
		// instead of spreading its elements as varargs.
		executeMethod.invoke(null, new Object[]{args});
	}
	
	/**
	 * Returns the version property, or null if the key is absent, and returns "[error!]" when the
	 * bundled properties file can't be loaded.
	 */
	private static String getVersion() {
		String version = "?";
		Properties properties = new Properties();
		try (InputStream is = LocalResourceUtil.getInnerFileAsInputStream("properties/private-config.properties")) {
			properties.load(is);
			version = properties.getProperty("version");
		} catch (Exception e) {
			e.printStackTrace();
			version = "[error!]";
		}
		return version;
	}
	/**
	 * Arguments are positional: setting file, log file, start time, end time, service name, and a
	 * y/n flag for service details; any missing position becomes an empty string.
	 */
	public static void execute(String[] args) throws Exception {
		log("***DWLogAnalyzer start to analyze logs...");
		log("DWRequester version = " + getVersion());
		
		//check args
		String settingName = args!=null && args.length>0 ? args[0] : "";
		String logFile = args!=null && args.length>1 ? args[1] : "";
		String startTime = args!=null && args.length>2 ? args[2] : "";
		String endTime = args!=null && args.length>3 ? args[3] : "";
		String serviceName = args!=null && args.length>4 ? args[4] : "";
		String collectServiceDetails = args!=null && args.length>5 ? args[5] : "";
		
		log("args0 - setting name = " + settingName, 1);
		log("args1 - log file = " + logFile, 1);
		log("args2 - condition - start time= " + startTime, 1);
		log("args3 - condition - end time = " + endTime, 1);
		log("args4 - condition - service name = " + serviceName, 1);
		log("args5 - option - collect service details = " + collectServiceDetails, 1);

		String userDir = System.getProperty("user.dir");
		log("startup path = " + userDir, 1);
		
		
		DWLogToExcelContext context = new DWLogToExcelContext(settingName, logFile, userDir);
		boolean settingFileExist = checkSettingFile(context);
		boolean logFileExist = checkLogFile(context); 
		boolean exportDirectoryExist = checkExportDirectory(context);
		// All three checks run even when an earlier one fails, so every problem is logged in a
		// single run.
		boolean success = settingFileExist && logFileExist && exportDirectoryExist; 
		if (success) {
			//initial fixed parameters
			initParameters(context);
			
			//initial condition parameters
			Map<String, Object> parameters = context.getParameters();
			// A time range counts only when both start and end are non-empty, although the
			// condition map below still carries each value as given.
			boolean hasTimeRangeCondition = startTime!=null && !startTime.isEmpty() && endTime!=null && !endTime.isEmpty();
			boolean hasServiceCondition = serviceName!=null && !serviceName.isEmpty();
			parameters.put(DWServiceStdStatisticsAnalyzerContext.PARAM_KEY_HAS_TIME_RANGE_CONDITION, hasTimeRangeCondition);
			parameters.put(DWServiceStdStatisticsAnalyzerContext.PARAM_KEY_HAS_SERVICE_CONDITION, hasServiceCondition);
			
			Map<String, Object> condition = new HashMap<String, Object>();
			condition.put(DWServiceStdStatisticsAnalyzerContext.PARAM_KEY_START_TIME, startTime);
			condition.put(DWServiceStdStatisticsAnalyzerContext.PARAM_KEY_END_TIME, endTime);
			condition.put(DWServiceStdStatisticsAnalyzerContext.PARAM_KEY_SERVICE_NAME, serviceName);
			// The flag is true only for "y" in any letter case; anything else, including empty,
			// gives false.
			condition.put(DWServiceStdStatisticsAnalyzerContext.PARAM_KEY_COLLECT_SERVICE_DETAILS, "y".equalsIgnoreCase(collectServiceDetails));
			parameters.put(DWServiceStdStatisticsAnalyzerContext.PARAM_KEY_CONDITION, condition);
			
			log("start to analyze...", 5);			
			Object result = DWLogAnalyzer.analyze(context.getParameters());
			// Only a Map result is inspected, and only for its formatted duration; any other
			// result is ignored.
			if (result instanceof Map) {
				Map<String, Object> processResult = (Map)result;				
				if (processResult.containsKey(DWLogAnalyzer.RESULT_KEY_FORMAT_DURATION)) {
					log("spending time -> " + processResult.get(DWLogAnalyzer.RESULT_KEY_FORMAT_DURATION), 8);
				}
			}
			
			log("analyzing is completed!", 5);
		}
		log("***DWLogAnalyzer exist...");
	}
	
	/**
	 * Returns true in every case. A configured path is created with mkdir, which makes only the
	 * last path component; without a path, only a notice is logged.
	 */
	private static boolean checkExportDirectory(DWLogToExcelContext context) throws Exception {
		int indent = 2;
		boolean success = true;
		String exportDirectoryPath = (String)context.getParameters().get(DWAbstractAnalyzerContext.PARAM_KEY_EXPORT_DIRECTORY);
		if (exportDirectoryPath != null && !exportDirectoryPath.isEmpty()) {
			File exportDirectory = new File(exportDirectoryPath);
			exportDirectory.mkdir();
			log("export directory = " + exportDirectory.getAbsoluteFile(), indent);
		} else {
			log("export directory is not assigned, will export in the log directory!", indent);
		}
		return success;
	}
	
	/**
	 * Must run after checkLogFile has found at least one file, since logFiles.get(0) throws on an
	 * empty list. Search mode 1 and target "*" make DWServiceStdStatisticsAnalyzerContext use
	 * continuous search. The first log becomes the main file path and any others go into a
	 * separate sub-list.
	 */
	private static boolean initParameters(DWLogToExcelContext context) throws Exception {
		boolean success = true;
		Map<String, Object> setting = context.getParameters();
		setting.put(DWAnalyzerContextFactory.PARAM_SEARCH_MODE, 1);
		setting.put(DWServiceStdStatisticsAnalyzerContext.PARAM_TARGET_START_NUMBER, "*");
		List<String> logFiles = context.getLogFiles();
		String firstLog = logFiles.get(0);
		setting.put(DWAbstractAnalyzerContext.PARAM_KEY_FILE_PATH, firstLog);
		if (logFiles.size()>1) {
			List<String> otherLogs = logFiles.subList(1, logFiles.size());
			setting.put(DWAbstractAnalyzerContext.PARAM_KEY_LOG_FILE_PATHS, otherLogs);
		}
		return success;
	}
	
	/**
	 * 有可能使用完整路徑 or 單純log file and 多個log directory
	 * @param context
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private static boolean checkLogFile(DWLogToExcelContext context) {
		// When the settings list log directories, the argument is a bare name joined to each
		// existing directory, and every match is collected in directory order, e.g. a name present
		// in three directories yields three files. Without directories, the argument is used as a
		// full or relative path.
		int indent = 2;
		boolean success = true;
		List<String> logDirectories = (List<String>)context.getParameters().get(SETTING_KEY_LOG_DIRECTORIES);
		boolean hasAssignedLogDirectory = logDirectories!=null && logDirectories.size()>0;
		
		String logFileName = context.getInputLogFile();
		if (logFileName != null && !logFileName.isEmpty()) {
			if (hasAssignedLogDirectory) {
				//使用單純log file and 多個log directory進行查找
				int seq = 1;
				for (String logDirectory : logDirectories) {
					File directory = new File(logDirectory);
					if (directory.exists()) {
						// seq counts every listed directory, present or not, so the numbering
						// follows the setting list.
						log((seq++) + ".log directory = " + directory.getAbsolutePath(), indent);
						Path logPath = Paths.get(logDirectory , logFileName);
						File logFile = logPath.toFile();
						if (logFile.exists()) {
							log("found log file = " + logFile.getAbsolutePath(), indent+3);
							context.getLogFiles().add(logFile.getAbsolutePath());
						}
					} else {
						log((seq++) + ".log directory = " + directory.getAbsolutePath() + " is not exist!", indent);
					}
				}				
				
				// Fails only when no directory held the file; directories that are missing are
				// just logged.
				if (context.getLogFiles().size() == 0 ) {
					success = false;
					logError("Can not found any log file('" + logFileName + "' in all log directories!" , indent);
				}
			} else {
				//使用完整路徑
				File logFile = new File(logFileName);
				if (logFile.exists()) {
					log("log file = " + logFile.getAbsolutePath(), indent);
					context.getLogFiles().add(logFile.getAbsolutePath());
				} else {
					logError("log file = " + logFile.getAbsolutePath() + " is not exist!", indent);
					success = false;
				}
			}
		} else {
			logError("logFile is null or empty.");
			success = false;
		} 
		return success;
	}
	
	/**
	 * Checks that the file exists, then parses the whole JSON into an untyped Gson Map, where
	 * numbers become Double, and replaces the context parameters with it. Without a
	 * PARAM_KEY_SETTING entry, the parameters stay unchanged and false is returned.
	 */
	private static boolean checkSettingFile(DWLogToExcelContext context) {
		int indent = 2;
		String settingFile = context.getSettingFile();
		boolean success = true;
		if (settingFile != null && !settingFile.isEmpty()) {
			File file = new File(settingFile);
			if (file.exists()) {
				log("setting file = " + file.getAbsolutePath() , indent);
			} else {
				logError("setting file = " + file.getAbsolutePath() + " is not exist!", indent);
				success = false;
			}
		} else  {
			logError("settingFile is null or empty.");
			success = false;
		}
		
		if (success) {
			Gson gson = new Gson();
			try (JsonReader reader = new JsonReader(new FileReader(context.getSettingFile()))) {
				Map<String, Object> data = gson.fromJson(reader, Map.class);
				Map<String, Object> logAnalyzerParameters = (Map<String, Object>)data.get(DWAbstractAnalyzerContext.PARAM_KEY_SETTING);
				if (logAnalyzerParameters==null) {
					logError("setting file has no [logAnalyzer] parameters", indent);
					success = false;
				} else {
					System.out.println("setting content ->" + data);
					context.setParameters(data);
				}				
			} catch (IOException e) {
				logError("loading setting file failed!", indent);
				e.printStackTrace();
				success = false;
			}
		}
		
		return success;
	}
	/**
	 * URL.setURLStreamHandlerFactory may be set only once per JVM, so this must run once. Each
	 * manifest entry becomes a URL: one ending in '/' becomes rsrc:entry, and any other, e.g.
	 * lib/x.jar, becomes jar:rsrc:lib/x.jar!/. On any exception the trace is printed and null is
	 * returned.
	 */
	private static ClassLoader initClassLoader() {
		ClassLoader jceClassLoader = null;
		try {
			String[] rsrcClassPath = getManifestClassPathResources();
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			URL.setURLStreamHandlerFactory(new RsrcURLStreamHandlerFactory(cl));
			URL[] rsrcUrls = new URL[rsrcClassPath.length];			
			for (int i = 0; i < rsrcClassPath.length; i++) {
				String rsrcPath = rsrcClassPath[i];
				if (rsrcPath.endsWith(PATH_SEPARATOR)) { 
					rsrcUrls[i]= new URL(INTERNAL_URL_PROTOCOL_WITH_COLON + rsrcPath);
				} else {
					rsrcUrls[i]= new URL(JAR_INTERNAL_URL_PROTOCOL_WITH_COLON + rsrcPath + JAR_INTERNAL_SEPARATOR);
				}
			}
			// The parent is the platform loader, or bootstrap on older JVMs, rather than the
			// application loader, so application classes are not found through the parent and must
			// come from the rsrc URLs.
			jceClassLoader = new URLClassLoader(rsrcUrls, getParentClassLoader());
			Thread.currentThread().setContextClassLoader(jceClassLoader);
			
			log("jceClassLoader = " + jceClassLoader.getClass().getName(), 9);
		} catch (Exception e) {			
			e.printStackTrace();
		}
		return jceClassLoader;
	}
	
	/**
	 * Answer a class loader equivalent to null on Java 9
	 * 
	 * @return null on Java 8 and below. On Java 9, the platform class loader.
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 */
	private static ClassLoader getParentClassLoader() throws InvocationTargetException, IllegalAccessException {
		try {
			Method platformClassLoader = ClassLoader.class.getMethod("getPlatformClassLoader"); //$NON-NLS-1$
			return (ClassLoader) platformClassLoader.invoke(null);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}
	
	/**
	 * Reads manifests from the context loader in order and uses the first one that opens, taking
	 * its Rsrc-Class-Path value, or no entries when that attribute is absent. Unreadable manifests
	 * are skipped silently. When none opens it returns null, and initClassLoader then catches the
	 * resulting exception and returns null.
	 */
	private static String[] getManifestClassPathResources() throws IOException {
		String[] rsrcClassPath = null;
		Enumeration<?> resEnum = Thread.currentThread().getContextClassLoader().getResources(JarFile.MANIFEST_NAME);
		while (resEnum.hasMoreElements()) {
			try {
				URL url = (URL)resEnum.nextElement();
				InputStream is = url.openStream();
				if (is != null) {
					Manifest manifest = new Manifest(is);
					is.close();
					Attributes mainAttribs = manifest.getMainAttributes();
					String rsrcCP = mainAttribs.getValue(REDIRECTED_CLASS_PATH_MANIFEST_NAME);
					if (rsrcCP == null) {
						rsrcCP = ""; //$NON-NLS-1$
					}
					rsrcClassPath = splitSpaces(rsrcCP);
					break;
				}
			} catch (Exception e) {
			}
		}
		return rsrcClassPath;
	}

	/**
	 * Splits on single spaces and drops empty pieces, so "a.jar  b.jar " gives [a.jar, b.jar];
	 * null gives null and "" gives an empty array.
	 */
	private static String[] splitSpaces(String line) {
		if (line == null) {
			return null;
		}
		List<String> result = new ArrayList<String>();
		int firstPos = 0;
		int lastPos = 0;
		while (firstPos < line.length()) {
			lastPos = line.indexOf(' ', firstPos);
			if (lastPos == -1) {
				lastPos = line.length();
			}
			if (lastPos > firstPos) {
				result.add(line.substring(firstPos, lastPos));
			}
			firstPos = lastPos + 1;
		}
		return result.toArray(new String[result.size()]);
	}
}

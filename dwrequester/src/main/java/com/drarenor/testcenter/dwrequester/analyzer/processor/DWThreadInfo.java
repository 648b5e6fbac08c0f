package com.drarenor.testcenter.dwrequester.analyzer.processor;

import com.drarenor.testcenter.dwrequester.analyzer.DWAbstractAnalyzerContext;
import com.drarenor.testcenter.dwrequester.util.statistics.DWTimeUtil;

import java.util.Objects;
import java.util.Stack;

/**
 *  Thread Information Class
 * 
 */
public class DWThreadInfo {
	/** Start line number */
	int startLineNumber;
	/** Thread ID */
	String threadId;
	/** StartLine Content */
	String startLineContent;
	/** Last line number, default -1 */
	int lastLineNumber = -1;
	/** Last line content, default null */
	String lastLogContent = null;
	/** Last Log time, default null*/
	String lastLogTime = null;
	/** Execution time */
	String executionTime = null;
	/** Execution spending (ms) */
	int spendingTime = -1;
	/** Count of inputs without output (default 0) */
	int inputCount = 0;
	/** Start time**/
	String time;
	/** Execution Exception (default false)*/
	boolean hasException = false;
	/** A stack that holding all the invocation, also used to  map out/exception*/
	Stack<DWInvocationInfo> invocationInfoStack = new Stack<>();
	
	/** Exception time */
	String exceptionTime;
	/** Exceptiion line number */
	int exceptionLineNumber;	
	/** Error massage */
	String errorMessage;
	/** Exception Type */
	String exceptionType;
	/** Exception Location*/
	String exceptionLocation;					
	/** Log id */
	Integer logId;

	/**
	 * Create the thread info from its start line
	 */
	DWThreadInfo(Integer logId,int lineNumber, String threadId, String threadStartLine) {
		this.logId = logId;
		this.threadId = threadId;
		this.startLineNumber = lineNumber;
		this.startLineContent = threadStartLine;
		this.time = DWTimeUtil.getTimeString(threadStartLine);
	}

	/**
	 * Getter of logId
	 * @return Integer logId
	 */
	public Integer getLogId() {
		return logId;
	}
	
	/**
	 * Getter of invocation info count
	 * @return int count
	 */
	public int getInvocationCount() {
		return invocationInfoStack.size(); 
	}
	
	/**
	 * Getter of invocation info stack
	 * @return Stack<DWInvocationInfo> invocationInfoStack
	 */
	public Stack<DWInvocationInfo> getInvocationInfoStack(){
		return invocationInfoStack;
	}
	
	/**
	 * Add RPC service invocation
	 * 
	 * @param lineNumber
	 * @param line
	 */
	public void addRPCInvoke(int lineNumber, String line) {
		// The rpc goes to the latest invocation still awaiting its output or exception, not always
		// the top of the stack; with none awaiting (or none at all) it is logged and dropped.
		int stackIndex = invocationInfoStack.size ();
		while(--stackIndex>=0 && (invocationInfoStack.get(stackIndex).output != null || invocationInfoStack.get(stackIndex).exception != null));
		if (stackIndex < 0) {
			System.out.println("!!!not mapping rpcnvoke -> " + line);
			return;
		}
		invocationInfoStack.get(stackIndex).addRPCInvocation(line);
		this.lastLineNumber = lineNumber;
		this.lastLogContent = line;
	}

	/**
	 * Add Input
	 * 
	 * @param lineNumber
	 * @param line
	 */
	
	public void addInput(int lineNumber, String line) {
		++inputCount;
		DWInvocationInfo invocationInfo = new DWInvocationInfo(line);
		invocationInfoStack.push(invocationInfo);
		this.lastLineNumber = lineNumber;
		this.lastLogContent = line;
	}

	
	/**
	 * Add output
	 * 
	 * @param lineNumber
	 * @param line
	 */
	public void addOutput(int lineNumber, String line) {
		// The count drops even when no invocation exists, so it can go negative.
		--inputCount;
		
		if( invocationInfoStack.size ()==0 ){
			System.out.println("!!!not mapping output -> " + line);
			return;
		}
		
		if( invocationInfoStack.peek().output == null ){
			//output info set to current invocation
			invocationInfoStack.peek().setOutput(line);
		}
		else{
			//top of stack already has output: set it on the invocation without output closest to the top, if any
			int stackIndex = invocationInfoStack.size ();
			while(--stackIndex>=0 && invocationInfoStack.get(stackIndex).output != null);
			if (stackIndex >= 0) {
				invocationInfoStack.get(stackIndex).setOutput(line);
			}
		}		
		
		this.lastLineNumber = lineNumber;
		this.lastLogContent = line;
	}

	public boolean noOutput() {
		// The thread counts as finished only once some line after the start was recorded and every
		// input was answered.
		if( lastLogContent != null && inputCount <= 0 )
			return false;
		
		return true;
	}
	
	/**
	 * Add Exception
	 * 
	 * @param lineContent
	 * @return String time of the exception line
	 */
	public String addException(String lineContent) {
		// An exception also closes one pending input, as an output does.
		--inputCount;
		hasException = true;
		if( invocationInfoStack.size ()==0 ){
			System.out.println("!!!not mapping exception -> " + lineContent);
			return DWTimeUtil.getTimeString(lineContent);
		}
		
		if( invocationInfoStack.peek().exception == null ){
			//Exception info set to current invocation
			invocationInfoStack.peek().setException(lineContent);
		}
		else{
			//top of stack already has exception: set it on the invocation without exception closest to the top, if any
			int stackIndex = invocationInfoStack.size ();
			while(--stackIndex>=0 && invocationInfoStack.get(stackIndex).exception != null);
			if (stackIndex >= 0) {
				invocationInfoStack.get(stackIndex).setException(lineContent);
			}
		}	
		
		// For stack-frame lines only the text from the first ")" on is kept as the last content.
		if( lineContent.startsWith("\tat ")) {
			lineContent = lineContent.substring(lineContent.indexOf(")"));
		}
		
		// Unlike output, the line number of an exception is not recorded.
		this.lastLogContent = lineContent;		
		
		return DWTimeUtil.getTimeString(lineContent);
	}
	
	/**
	 * Set exception info 
	 * 
	 * @param exceptionTime
	 * @param exceptionLineNumber
	 * @param exceptionTypeAndMessage
	 * @param exceptionLocation
	 */
	public void setExceptionInfo(String exceptionTime, int exceptionLineNumber, String exceptionTypeAndMessage,
			String exceptionLocation) {

		this.exceptionTime = exceptionTime;
		this.exceptionLineNumber = exceptionLineNumber;
		this.exceptionLocation = exceptionLocation;

		if (exceptionTypeAndMessage.contains(":")) {
			int index = exceptionTypeAndMessage.indexOf(":");
			
			this.exceptionType = exceptionTypeAndMessage.substring(0, index);
			// This test is always true, so text ending in ":" gives an empty message by the
			// substring.
			if( exceptionTypeAndMessage.length() > index ) {
				this.errorMessage = exceptionTypeAndMessage.substring(index + 1);
			}
			else {
				errorMessage = "";
			}		
		} else {
			this.exceptionType = exceptionTypeAndMessage;
			this.errorMessage = "";
		}
	}

	/**
	 * Getter of exceptionTime
	 * 
	 * @return String exceptionTime
	 */
	public String getExceptionTime() {
		return exceptionTime;
	}

	/**
	 * Getter of exceptionLineNumber
	 * 
	 * @return int exceptionLineNumber
	 */
	public int getExceptionLineNumber() {
		return this.exceptionLineNumber;
	}

	/**
	 * Getter of exceptionType
	 * 
	 * @return String exceptionType
	 */
	public String getExceptionType() {
		return exceptionType;
	}

	/**
	 * Getter of errorMessage
	 * 
	 * @return String errorMessage
	 */
	public String getErrorMessage() {
		return this.errorMessage;
	}

	/**
	 * Getter of exceptionLocation
	 * 
	 * @return String exceptionLocation
	 */
	public String getExceptionLocation() {
		return this.exceptionLocation;
	}

	/**
	 * Calculate the execution time between start time and last execution time
	 */
	public void calculateExecutionTime() {
		try{
			// Without any later line the start line serves as the end, giving a spending time of
			// 0.
			String endLog = lastLogContent == null? startLineContent : lastLogContent;	
			lastLogTime = DWTimeUtil.getTimeString(endLog);
			if (lastLogContent == null) {
				lastLineNumber = startLineNumber;
			}
			
			int diffMillseconds =  DWTimeUtil.caculateSpendingTime(time, lastLogTime);
			executionTime=DWTimeUtil.formatMillsecondsStyleStandard(diffMillseconds);
            
            spendingTime = diffMillseconds;
		}
		catch(Exception e) {
			// On a parse failure the spending time falls back to -1 and the execution time keeps
			// its old value.
			spendingTime = -1;
			System.out.println("calculateExecutionTime failed!");
			e.printStackTrace();
		}

	}

	@Override
	public boolean equals(Object target) {
		if ( target instanceof DWThreadInfo) {
			if( Objects.equals(((DWThreadInfo) target).threadId, this.threadId)) {
				return true;
			}
			
			return false;
		}
		
		return false;
	}

	@Override
	public int hashCode() {		
		// Equality and hash use only the thread id, so two runs of one id are equal; a null id
		// throws here.
		return this.threadId.hashCode();
	}

	@Override
	public String toString() {
		String message = this.threadId + " > ";
		 message += "no response count = "+inputCount+">";

		if( this.hasException ) {
			message+="ex=>" + this.hasException;
		}
			
		if( inputCount != 0 ) {
			message += (startLineContent);
		}
		else {
			message += " done!";
		}
		
		return message;
	}

	/**
	 * Getter of start line number
	 * @return int startLineNumber
	 */
	public int getStartLineNumber() {
		return startLineNumber;
	}

	/**
	 * Getter of startLineContent
	 * @return String startLineContent, 
	 */
	public String getStartLineContent() {
		return startLineContent;
	}

	/**
	 * Getter of lastLogTime
	 * @return String lastLogTime
	 */
	public String getLastLogTime() {
		return lastLogTime;
	}

	/**
	 * Getter of lastLogContent
	 * @return String lastLogContent
	 */
	public String getLastLogContent() {
		return lastLogContent;
	}

	/**
	 * Getter of lastLineNumber
	 * @return int lastLineNumber
	 */
	public int getLastLineNumber() {
		return lastLineNumber;
	}

	/**
	 * Getter of execution time
	 * @return String executionTime
	 */
	public String getExecutionTime() {
		return executionTime;
	}

	/**
	 * Getter of start time 
	 * @return String time
	 */
	public String getTime() {
		return time;
	}

	/**
	 * Getter of spending time (ms)
	 * @return int spendingTime
	 */
	public int getSpendingTime() {
		return spendingTime;
	}

	/**
	 * Check that this execution have exception
	 * @return boolean hasException
	 */
	public boolean hasException() {
		return hasException;
	}

	
	private DWInvocationServiceInfo entryServiceInfo = null;
	
	/**
	 * Built once and cached, so spending and last log time reflect the moment of the first call.
	 */
	public DWInvocationServiceInfo getEntryServiceInfo(DWAbstractAnalyzerContext<?> context) {
		if(entryServiceInfo == null) {
			String rawData = this.getStartLineContent();
			int lineNumber = this.getStartLineNumber();

			String serviceFullName = "<unknown>";
			String moduleName = "<unknown>";
			String serviceName = "<unknown>";
			String methodName = "<unknown>";
			String parameters = "<unknown>";

			// The start line must begin with date and time as two space-separated tokens, and hold
			// the start key, a ">" and then "module.service.method input:..."; fewer than three
			// dot parts throws ArrayIndexOutOfBoundsException.
			String[] parts = rawData.split(" ");
			String requestTime = parts[0] + " " + parts[1];
			int keyIndex = rawData.indexOf(context.threadStartKey);
			rawData = rawData.substring(keyIndex + context.threadStartKey.length());
			keyIndex = rawData.indexOf(">");
			rawData = rawData.substring(keyIndex + 1);

			keyIndex = rawData.indexOf(" input:");
			parameters = rawData.substring(keyIndex + " input:".length());
			rawData = rawData.substring(0, keyIndex);
			
			//rawData -> module.service.method
			parts = rawData.split("\\.");

			serviceFullName = rawData;
			moduleName = parts[0];
			serviceName = parts[1];
			methodName = parts[2];

			DWInvocationServiceInfo serviceInfo = new DWInvocationServiceInfo();
			serviceInfo.logId = this.logId;
			serviceInfo.startLineNumber = lineNumber;
			serviceInfo.serviceFullName = serviceFullName;
			serviceInfo.moduleName = moduleName;
			serviceInfo.serviceName = serviceName;
			serviceInfo.methodSignature = methodName;
			serviceInfo.parameters = parameters;
			serviceInfo.setRequestTime(requestTime);
			serviceInfo.spendingTime = this.spendingTime;
			serviceInfo.lastLogTime = this.lastLogTime;	

			entryServiceInfo = serviceInfo;
		}
		
		return entryServiceInfo;
	}
	
	
	
}

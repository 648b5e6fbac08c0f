package com.drarenor.testcenter.dwrequester.analyzer.processor;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that saved the Invocation Information
 * 
 */
public class DWInvocationInfo {
	String invoke;
	String output;
	String exception;
	List<String> rpcInvocationList = new ArrayList<>();

	/**
	 * Constructor
	 * @param invokeInfo key invoke string
	 */
	public DWInvocationInfo(String invokeInfo) {
		this.invoke = invokeInfo;
	}

	/**
	 * Getter of invoke 
	 * @return String key invoke string
	 */
	public String getInvoke() {
		return invoke;
	}

	/**
	 * Get Rpc invoke List Count
	 * @return rpc invoke list count
	 */
	public int getRpcInvocationCount() {
		return rpcInvocationList.size();
	}

	/**
	 * Set output info
	 * @param outputInfo
	 */
	public void setOutput(String outputInfo) {
		this.output = outputInfo;
	}

	/**
	 * Set exception
	 */
	public void setException(String exceptionInfo) {
		this.exception = exceptionInfo;
	}

	/**
	 * Add service invocation Invocation
	 * @param content invoke content
	 */
	public void addRPCInvocation(String content) {
		rpcInvocationList.add(content);
	}

	/**
	 * Get rpc invoke list
	 * @return rpcInvocationList list
	 */
	public List<String> getRpcInvocationList() {
		return rpcInvocationList;
	}

	/**
	 * To String
	 * @return info info
	 */
	@Override
	public String toString() {
		// The output holds the invoke line, then an indented rpc list only when it is non-empty,
		// then one result line; the output wins over the exception in that line.
		String indent = "     ";
		StringBuffer sb = new StringBuffer();
		sb.append(invoke);
		sb.append(System.lineSeparator());
		if (rpcInvocationList.size() > 0) {
			sb.append(indent);
			sb.append(">>rpc call srv list...");
			for (String rpc : rpcInvocationList) {
				sb.append(System.getProperty("line.separator"));
				sb.append(indent);
				sb.append(rpc);
			}
			sb.append(System.getProperty("line.separator"));
		}
		
		if(null == output) {
			// With no output, the line tells a missing response apart from one that ended in an
			// exception.
			sb.append(indent + (null == exception ? ">no response!" : ">has exception!") );
		}
		else {
			sb.append(indent + ">return info>"+output);
		}
		
		// An exception is appended even when an output was also recorded, so both can show.
		if(null != exception) {
			sb.append(indent);
			sb.append(">>"+exception);
		}
		
		sb.append(System.lineSeparator());
		return sb.toString();
	}
}

package com.common.api.report;

/**
 * A report that parts of a run add to and that is written to one file at the end.
 */
public interface ReportWriter {

	/**
	 * Writes once to path, after every part has added its entries.
	 */
	void writeToFile(String path);
}

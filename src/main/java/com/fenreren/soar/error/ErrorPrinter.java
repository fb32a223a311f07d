/*
 * Prints one numbered error entry as a title line, then its message. Minor entries are dropped
 * unless verbose mode is on or the entry is a ClassFormatErrors with a non-zero level.
 */
package com.fenreren.soar.error;

import ist.generic.error.ErrorEntry;
import ist.generic.error.ErrorReporter;

import java.io.File;
import java.io.PrintStream;

public class ErrorPrinter extends ErrorReporter{

	public boolean verbose;
	
	@Override
	public void printError(PrintStream out, ErrorEntry error, int no, char[] source, String currentFile) {
		if (!verbose && error.isMinor()){
			if (error instanceof ClassFormatErrors){
				// outside verbose mode, minor errors are shown only with a non-zero level
				if (((ClassFormatErrors)error).level == 0){
					return;
				}
			}
			else {
				return;
			}
		}
			
		out.print(no+" : "+error.getTitle());
		// With no source text, the message is tab-indented under the title, which is tagged with
		// the file's base name only, not its path; with source, formatSource's rendering of the
		// start-to-end range follows.
		if (source == null) {
			if (currentFile != null){
				out.print(" ["+new File(currentFile).getName()+"]");
			}
			out.println();
			out.println('\t'+error.getMessage());
		}
		else {
			out.println();
			out.println(error.getMessage());
			out.println(formatSource(error.getSourceStart(),error.getSourceEnd(),source,currentFile));
		}
	}

}

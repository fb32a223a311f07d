package com.fenreren.soar.error;

/**
 * Error whose text is message 0 with the number filled in for \0.
 */
public class NumericError extends ClassFormatErrors {

	public int number;
	
	/**
	 * Returns this so it can be chained. The field number is never set here.
	 */
	public NumericError withNumber(int number){
		// message 0 with the number as its only argument
		messageIndex =INTERNAL_ERROR;
		arguments = new char[][]{Integer.toString(number).toCharArray()};
		hasArguments = true;
		return this;
	}
}

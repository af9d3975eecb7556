/*
 * Names three logging levels: VERBOSE, DEBUG and INFO, in declaration order.
 */
package com.velsavio.oneringandroid.logger;

public enum LogLevel
{
	VERBOSE,
	DEBUG,
	INFO
}

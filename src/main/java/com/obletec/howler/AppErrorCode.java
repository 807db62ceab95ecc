/*
 * Enumerates the error codes an AppError can carry.
 */
package com.obletec.howler;

public enum AppErrorCode {
	PHONE_EXISTS, PHONE_NUMBER_PARSE_FAILED
}

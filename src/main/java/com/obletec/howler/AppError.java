/*
 * Exception for app failures that can carry a user-facing message or an AppErrorCode;
 * getLocalizedUserMessage prefers the explicit message, then the cause's, then its own.
 */
package com.obletec.howler;

public class AppError extends Exception {
    private String localizedUserMessage;

	private AppErrorCode appErrorCode;

	public AppError(String detailMessage, Throwable throwable,
			String localizedUserMessage) {
		super(detailMessage, throwable);
		this.localizedUserMessage = localizedUserMessage;
	}

	public AppError(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public AppError(Exception e) {
		this(null, e, null);
	}

	public AppError(String msg) {
		this(msg, null, null);
	}

	/**
	 * Sets no message or cause, so getLocalizedUserMessage returns null for a code-only error.
	 */
	public AppError(AppErrorCode appCode) {
		this.appErrorCode = appCode;
	}

	public AppErrorCode getAppErrorCode() {
		return appErrorCode;
	}

	public String getLocalizedUserMessage() {
		// Falls back to the cause's message, or to this error's own message when it has no cause.
		return (localizedUserMessage == null) ? (getCause() == null ? getMessage() : getCause().getMessage())
				: localizedUserMessage;
	}
}

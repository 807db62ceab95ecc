/*
 * Base for managers whose notifications are held back by suppress and released by publicise.
 */
package com.obletec.howler;

public abstract class BaseManager {
	private boolean isSuppressingNotification = false;
	/**
	 * Marks notifications as suppressed until publicise() is called.
	 */
	public final void suppress() {
		isSuppressingNotification = true;
	}

	/**
	 * The flag is still set while publishDirtyData runs.
	 */
	public final void publicise() {
		publishDirtyData();
		isSuppressingNotification = false;
	}

	protected abstract void publishDirtyData();

	public final boolean isSuppressingNotification() {
		return isSuppressingNotification;
	}

}

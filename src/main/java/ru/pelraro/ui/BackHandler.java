package ru.pelraro.ui;

/**
 * Implemented by pages that may take the back press before the host activity does.
 */
public interface BackHandler {

	/**
	 * Returns true if the back press was consumed.
	 */
	boolean isBackHandled();
}

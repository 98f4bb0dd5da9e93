/*
 * Implementations add entries to the caller's map with put, so a key already present is replaced.
 */
package ru.pelraro.android.mytracker.data;

import java.util.Map;

/**
 * Adds query parameters to a tracking request.
 */
public interface ParamsProvider {
	void putParams(Map<String, String> params);
}

/*
 * Single callback asking the implementer to refresh what it shows.
 */
package ru.pelraro.ui;

public interface RefreshListener {

	void refresh();

}

/*
 * Single-method session contract, and Tracker.start calls launch right after creating a session.
 */
package ru.pelraro.android.mytracker;

public interface TrackingSession {
	public void launch();
}

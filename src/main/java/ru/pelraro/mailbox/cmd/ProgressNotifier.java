/*
 * Source of progress updates that keeps ProgressListener callbacks for values of type T.
 */
package ru.pelraro.mailbox.cmd;

import java.util.List;

public interface ProgressNotifier<T> {
	List<ProgressListener<T>> getListeners();
	
	void addListener(ProgressListener<T> listener);

}

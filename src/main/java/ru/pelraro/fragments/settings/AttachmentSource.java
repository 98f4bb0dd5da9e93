/*
 * A serializable strategy that starts picking an attachment from a fragment.
 */
package ru.pelraro.fragments.settings;

import android.support.v4.app.Fragment;

import java.io.Serializable;

interface AttachmentSource extends Serializable {
	void attach(Fragment fragment, AttachmentListener listener);
}

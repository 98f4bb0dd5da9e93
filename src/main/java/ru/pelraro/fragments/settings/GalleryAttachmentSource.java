/*
 * Opens the in-app media browser with request code 36 and passes the gallery parameters in an
 * extra. The chosen file comes back through the fragment's onActivityResult, because attach never
 * calls the listener.
 */
package ru.pelraro.fragments.settings;

import android.content.Intent;
import android.support.v4.app.Fragment;

import ru.pelraro.filemanager.GalleryBaseFragment;
import ru.pelraro.mediabrowser.MediaBrowserActivity;

class GalleryAttachmentSource implements AttachmentSource {

	@Override
	public void attach(Fragment fragment, AttachmentListener listener) {
		GalleryBaseFragment.GalleryParams galleryParams = new GalleryBaseFragment.GalleryParams(false, true, false);
		Intent intent = new Intent(fragment.getActivity(), MediaBrowserActivity.class);
		intent.putExtra("GALLERY_SHOW_EXTRA_PARAMS", galleryParams);
		fragment.startActivityForResult(intent, 36);
	}
}

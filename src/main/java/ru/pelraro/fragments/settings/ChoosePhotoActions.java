/*
 * Enum of the avatar picture sources that the choice dialog lists. Each constant has its own body
 * with perform: the two camera items and the gallery item hand the fragment and listener to an
 * attachment source, and the document item starts a system content picker for images.
 * getAvailableActions builds the dialog's items, and the title, tag and icon getters are what
 * ChoiceDialog reads from each one.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.ctrl.dialogs.ChoiceDialog;

/**
 * Where a new avatar picture comes from. The chosen item travels back from the choice dialog as
 * the extra "extra_item_click_action" and is then performed by the screen that asked.
 */
public enum ChoosePhotoActions implements ChoiceDialog.ChoiceItem {
	CAMERA(R.string.choose_photo_camera, R.drawable.ic_add_attach_picture) {
		@Override
		public void perform(Fragment fragment, AttachmentListener listener) {
			// false selects the back camera here; FRONT_CAMERA passes true.
			new CameraAttachmentSource(false).attach(fragment, listener);
		}
	},
	FRONT_CAMERA(R.string.choose_photo_front_camera, R.drawable.ic_add_attach_picture) {
		@Override
		public void perform(Fragment fragment, AttachmentListener listener) {
			new CameraAttachmentSource(true).attach(fragment, listener);
		}
	},
	GALLERY(R.string.choose_photo_gallery, R.drawable.ic_add_attach_picture) {
		@Override
		public void perform(Fragment fragment, AttachmentListener listener) {
			new GalleryAttachmentSource().attach(fragment, listener);
		}
	},
	DOCUMENT(R.string.choose_photo_document, R.drawable.ic_add_attach_file) {
		@Override
		public void perform(Fragment fragment, AttachmentListener listener) {
			// The picked file comes back with request code 14.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			fragment.startActivityForResult(intent, 14);
		}
	};

	private final int titleResId;
	private final int iconResId;

	ChoosePhotoActions(int titleResId, int iconResId) {
		this.titleResId = titleResId;
		this.iconResId = iconResId;
	}

	/**
	 * Each constant overrides this; the listener is passed on to the sources, and the document
	 * picker does not use it.
	 */
	public abstract void perform(Fragment fragment, AttachmentListener listener);

	/**
	 * The camera items only where the device has that camera; the gallery and the file picker
	 * always.
	 */
	public static ChoiceDialog.ChoiceItem[] getAvailableActions(boolean hasCamera, boolean hasFrontCamera) {
		// The order is fixed: camera, front camera, gallery, document. For example, with hasCamera
		// true and hasFrontCamera false, the result is CAMERA, GALLERY, DOCUMENT.
		List<ChoiceDialog.ChoiceItem> actions = new ArrayList<ChoiceDialog.ChoiceItem>();
		if (hasCamera) {
			actions.add(CAMERA);
		}
		if (hasFrontCamera) {
			actions.add(FRONT_CAMERA);
		}
		actions.add(GALLERY);
		actions.add(DOCUMENT);
		return actions.toArray(new ChoiceDialog.ChoiceItem[actions.size()]);
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(titleResId);
	}

	@Override
	public String getTag(Context context) {
		// The tag is the constant name, so valueOf turns it back into the item.
		return name();
	}

	@Override
	public int getIconResId() {
		return iconResId;
	}
}

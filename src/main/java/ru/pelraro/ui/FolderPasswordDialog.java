/*
 * Asks for a folder's password and starts the login for it. A non-empty password opens a
 * FolderLoginProgressDialog with the folder and password. An empty one closes the host's progress
 * and reports denial through the host's AccessibilityErrorDelegate. The host activity must
 * implement that delegate and FolderAccessListener, since onAttach casts to both and takes the
 * access callback from it. On cancel, the callback decides first, and the host is told only when
 * the callback is absent or returns false.
 */
package ru.pelraro.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.my.mail.R;

import ru.pelraro.ctrl.dialogs.InputDialog;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "FolderPasswordDialog")
public class FolderPasswordDialog extends InputDialog {
	private final static Log LOG = Log.forClass(FolderPasswordDialog.class);
	private AccessibilityErrorDelegate accessErrorDelegate;
	private FolderAccessListener folderListener;
	private AccessCallBack accessCallBack;
	private MailBoxFolder folder;

    public static FolderPasswordDialog newInstance(MailBoxFolder folder) {
        FolderPasswordDialog f = new FolderPasswordDialog();
        f.setArguments(createArguments(folder));
        return f;
    }

    protected static Bundle createArguments(MailBoxFolder folder) {
        Bundle args = createDialogArguments(R.string.dlg_folder_password_title, 0);
        // The key "folderName" holds the whole folder object, and onAttach reads the same key.
        args.putSerializable("folderName", folder);
        return args;
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		accessErrorDelegate = (AccessibilityErrorDelegate) activity;
		folderListener = (FolderAccessListener) activity;
		accessCallBack = folderListener.getAccessCallBack();
		folder = (MailBoxFolder) getArguments().getSerializable("folderName");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			dismissAllowingStateLoss();
		}
	}

	@Override
	public CharSequence getTitle() {
		// The title resource is used as a format string filled with the folder's display name, so
		// folder must already be set by onAttach.
		return getString(getArguments().getInt("title"), folder.getName(getActivity()));
	}

	@Override
	protected View createContentView(LayoutInflater inflater) {
		View view = super.createContentView(inflater);
		getEditText().setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		return view;
	}

	@Override
	protected void onPositiveClick() {
		super.onPositiveClick();
		String password = getEditText().getText().toString();
		if(TextUtils.isEmpty(password)){
			Toast.makeText(getActivity(), getString(R.string.mailbox_folder_need_input_password), Toast.LENGTH_LONG)
					.show();
			// An empty password closes the host's progress and reports access denied instead of
			// attempting a login.
			folderListener.dismissProgress();
			accessErrorDelegate.onFolderAccessDenied(folder, accessCallBack);
		}else{
			FolderLoginProgressDialog f = FolderLoginProgressDialog.newInstance(folder, password);
			getFragmentManager().beginTransaction().add(f, "tag_progress").commitAllowingStateLoss();
		}
	}

	@Override
	protected void onNegativeClick() {
		super.onNegativeClick();
		if (accessCallBack != null) {
			if (!accessCallBack.onCancelled()) {
				folderListener.onFolderAccessCancelled(folder);
			}
		} else {
			folderListener.onFolderAccessCancelled(folder);
		}
		// The host's progress is closed on every cancel path, whether or not the callback handled
		// the cancellation.
		folderListener.dismissProgress();
	}

}

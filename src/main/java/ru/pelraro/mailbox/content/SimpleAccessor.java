package ru.pelraro.mailbox.content;

import ru.pelraro.util.log.Log;

@SuppressWarnings("unused")
@Log.LogConfig(level = Log.Level.D, tag = "SimpleAccessor")
public class SimpleAccessor {
	private static final Log LOG = Log.forClass(SimpleAccessor.class);

	private final DataManager mDataManager;
	private final AccessibilityErrorDelegate mErrorListener;

	public SimpleAccessor(AccessibilityErrorDelegate errorListener, DataManager dataManager) {
		mDataManager = dataManager;
		mErrorListener = errorListener;
	}
	
	/**
	 * performs the accessibility check and runs the action
	 * @param action performed after accessibility check will end
	 * @param callBack gets the result of the operation
	 */
    public final void access(AccessibilityAction action, AccessCallBack callBack) {
        AccessCallBackHolder holder = createAccessHolder(callBack);
		doAccess(holder, action);
    }
	
	/**
	 * performs the accessibility check and runs the action
	 * @param action performed after accessibility check will end. {@link AccessibilityErrorDelegate} is used for error message output
	 */
    public final void access(AccessibilityAction action) {
        access(action, null);
    }
	
	/**
	 * Maps each exception type to its handler. AuthAccessException and FolderAccessException must
	 * be caught before the general AccessibilityException, since otherwise their specific handling
	 * would never run.
	 */
	void doAccess(AccessCallBackHolder holder, AccessibilityAction action) {
		try {
			action.access(holder);
        } catch (AuthAccess.AuthAccessException e) {
			// The login is read from the current mailbox context, not from the action; a null
			// profile passes a null login to the holder.
			MailboxProfile profile = mDataManager.getMailboxContext().getProfile();
			holder.onAuthAccessDenied(profile == null ? null : profile.getLogin());
        } catch (FolderAccess.FolderAccessException e) {
			holder.onFolderAccessDenied(e.getInaccessibleFolder());
		} catch (AccessibilityException e) {
			// Other accessibility failures are only printed, and the callback is not notified.
			e.printStackTrace();
		}
	}
	
	AccessCallBackHolder createAccessHolder(AccessCallBack callBack) {
        return new AccessCallBackHolder(mErrorListener, callBack);
    }

	AccessibilityErrorDelegate getErrorListener() {
		return mErrorListener;

	}

	DataManager getDataManager() {
		return mDataManager;
	}
}

/*
 * Runs every access through a wrapped SimpleAccessor. The super constructor copies the wrapped
 * accessor's error listener and data manager. A callback that also implements
 * AccessibilityErrorDelegate serves as its own error delegate. Other callbacks fall back to the
 * wrapped accessor's listener.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "SimpleAccessorWrapper")
public class SimpleAccessorWrapper extends SimpleAccessor {
	private static final Log LOG = Log.forClass(SimpleAccessorWrapper.class);
	private final SimpleAccessor mWrapped;

	public SimpleAccessorWrapper(SimpleAccessor wrapped) {
		super(wrapped.getErrorListener(), wrapped.getDataManager());
		mWrapped = wrapped;
	}

	@Override
	void doAccess(AccessCallBackHolder holder, AccessibilityAction action) {
		mWrapped.doAccess(holder, action);
	}

	@Override AccessCallBackHolder createAccessHolder(AccessCallBack callBack) {
		if (callBack instanceof AccessibilityErrorDelegate) {
			// The same object fills both roles, so error messages go to the callback and not to
			// the shared listener.
			return new AccessCallBackHolder((AccessibilityErrorDelegate) callBack, callBack);
		} else {
			return super.createAccessHolder(callBack);
		}
	}
}

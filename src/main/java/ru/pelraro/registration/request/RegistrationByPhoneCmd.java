/*
 * Runs phone registration as a two-step chain: a RegConfirmCmd built from the account data, auth
 * token and a device-info Bundle, then, only if confirmation returns OK, a CookieRequest to the
 * cookie URL the confirmation supplied. Each completed step is handed to the private visitor,
 * which copies that step's status into this command, keeps the confirmation's error list on
 * failure and keeps the cookie on success. Callers read getStatus, getErrorList and getCookie
 * afterwards.
 */
package ru.pelraro.registration.request;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

import ru.pelraro.auth.request.AbstractHttpRequest;
import ru.pelraro.auth.request.Request;
import ru.pelraro.auth.request.SequentialRequest;
import ru.pelraro.deviceinfo.RegDeviceInfo;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.registration.ui.ErrorValues;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "RegistrationByPhoneCmd")
public class RegistrationByPhoneCmd extends SequentialRequest {

	private Context mContext;
	private final CommandVisitor mVisitor = new CommandVisitor();

	private Request.ResponseStatus mStatus;
	private ArrayList<ErrorValues> mErrorList;
	private String mCookie;

	private static final Log LOG = Log.forClass(RegistrationByPhoneCmd.class);

	public RegistrationByPhoneCmd(Context context, AccountData accountData,
			String authToken) {
		mContext = context;
		Bundle extras = new Bundle();
		RegDeviceInfo deviceInfo = new RegDeviceInfo(mContext);
		extras.putSerializable("deviceInfo", deviceInfo);

		addRequest(new RegConfirmCmd(context, accountData, authToken, extras));
	}

	/**
	 * Each step overwrites the status, so a failed cookie fetch after an OK confirmation ends with
	 * the cookie step's status and no error list.
	 */
	private class CommandVisitor implements RegistrationVisitor {

		@Override
		public void visit(RegConfirmCmd cmd) {
			if (cmd.getStatus() == Request.ResponseStatus.OK) {
				addRequest(new CookieRequest(mContext, cmd.getmHostProvider(), cmd.getCookieUrl()));
			} else {
				mErrorList = cmd.getErrorList();
			}
			setStatus(cmd.getStatus());
		}

		@Override
		public void visit(CookieRequest request) {
			// Only whether a cookie arrived is logged, not its value.
			LOG.debug("mpop cookie received = " + (request.getMpopCookie() != null));
			if (request.getStatus() == Request.ResponseStatus.OK) {
				mCookie = request.getMpopCookie();
			}
			setStatus(request.getStatus());
		}

	}

	@Override
	protected String getLogTag() {
		return null;
	}

	@Override
	public void onRequestCompleted(AbstractHttpRequest request) {
		// A completed request that does not implement RegistrationCommandExecution makes this cast
		// throw ClassCastException.
		RegistrationCommandExecution execution = (RegistrationCommandExecution) request;
		execution.onExecuteCommand(mVisitor);
	}

	public ArrayList<ErrorValues> getErrorList() {
		return mErrorList;
	}

	@Override
	public void setStatus(Request.ResponseStatus status) {
		mStatus = status;
	}

	@Override
	public Request.ResponseStatus getStatus() {
		return mStatus;
	}

	public String getCookie() {
		return mCookie;
	}

}

/*
 * Checks an account with a token via RegCheckCmd and, when that returns OK, fetches a cookie with
 * a CookieRequest to the URL the check supplied. A new visitor is created for each finished step;
 * it sets status from the check, keeps the check's errors on failure and stores the cookie only
 * when the cookie request is OK.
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

@Log.LogConfig(level = Log.Level.V, tag = "SignUpWithCookie")
public class SignUpWithCookie extends SequentialRequest {
	private final Context mContext;
	private String mCookie;
	private ArrayList<ErrorValues> mErrList;
	
	private static final Log LOG = Log.forClass(SignUpWithCookie.class);

    public SignUpWithCookie(Context context, AccountData acc, String token){
    	mContext=context;
        Bundle extras = new Bundle();
        RegDeviceInfo deviceInfo = new RegDeviceInfo(mContext);
        extras.putSerializable("deviceInfo", deviceInfo);
        addRequest(new RegCheckCmd(context, acc, token, extras));
    }
    
    /**
     * Left empty; within this class status is set only by the visitor on the check step, so a
     * failed cookie request leaves the check's OK status in place.
     */
    @Override
	protected void setStatusFromPrevious(AbstractHttpRequest request) {
}
	@Override
    protected String getLogTag() {
        return null;
    }
	
    @Override
    public void onRequestCompleted(AbstractHttpRequest request){
        // Any request that does not implement SignupExecution makes this cast throw
        // ClassCastException.
        SignupExecution execution = (SignupExecution) request;
        execution.onExecuteCommand(new Visitor());
    }

    
    private class Visitor implements SignupVisitor{
        private final Log LOG = Log.forClass(Visitor.class);

        @Override
        public void visit(RegCheckCmd cmd) {
                       setStatus(cmd.getStatus());
        	       		if (cmd.getStatus() == Request.ResponseStatus.OK){
        	       			addRequest(new CookieRequest(mContext, cmd.getmHostProvider(), cmd.getCookieUrl()));
        	       		} else {
        	       			mErrList = cmd.getErrorList();
        	       		}
        }

		@Override
        public void visit(CookieRequest request) {
        	if (request.getStatus() == Request.ResponseStatus.OK){
        		mCookie = request.getMpopCookie();
        	}
        }
    }
    public ArrayList<ErrorValues> getErrorList() {
    	return mErrList;
    }

	public String getCookie() {
		return mCookie;
	}
}

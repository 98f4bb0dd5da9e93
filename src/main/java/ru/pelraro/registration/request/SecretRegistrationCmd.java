/*
 * Runs a registration in up to three steps: a RegQstCmd, then a CheckCaptchaCmd if the first step
 * returns OK with a cookie on its account data, then a CookieRequest if the captcha check returns
 * OK. Each finished step goes to the private visitor, which sets this command's status from the
 * first two steps, stores their errors on failure and keeps the final cookie. mCurReqCode marks
 * whether the captcha step was reached.
 */
package ru.pelraro.registration.request;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

import ru.pelraro.auth.request.AbstractHttpRequest;
import ru.pelraro.auth.request.Request;
import ru.pelraro.auth.request.SequentialRequest;
import ru.pelraro.deviceinfo.RegDeviceInfo;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.registration.ui.ErrorValues;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "SecretRegistrationCmd")
public class SecretRegistrationCmd extends SequentialRequest {
	/**
	 * 0 after construction; 1 once a CheckCaptchaCmd has been added.
	 */
	private int mCurReqCode=0;
	private Context mContext;
	private final CommandVisitor mVisitor;
	private List<ErrorValues> mErrList;
	private String mCookie;
	
	private static final Log LOG = Log.forClass(SecretRegistrationCmd.class);

    public SecretRegistrationCmd(AccountData acc, Context context){
    	mContext=context;
        mVisitor = new CommandVisitor();
        if (acc != null) {
        	   Bundle extras = new Bundle();
        	   RegDeviceInfo deviceInfo = new RegDeviceInfo(mContext);
        	   extras.putSerializable("deviceInfo", deviceInfo);
        	   RegQstCmd qstCmd = new RegQstCmd(context, acc, extras);
        	   mCurReqCode = 0;
        	   addRequest(qstCmd);
        }
    }

	@Override
    protected String getLogTag() {
        return null;
    }
    
  
	@Override
    public void onRequestCompleted(AbstractHttpRequest request){
        // A completed request not implementing SecretCommandExecution makes this cast throw
        // ClassCastException.
        SecretCommandExecution execution = (SecretCommandExecution) request;
        execution.onExecuteCommand(mVisitor);
    }
 
    private class CommandVisitor implements SecretVisitor{
    	private final Log LOG = Log.forClass(CommandVisitor.class);
    	        
        @Override
        public void visit(RegQstCmd cmd) {
        	setStatus(cmd.getStatus());
        	// An OK result without a cookie ends the chain with status OK, no captcha step and no
        	// error list, so status alone does not show whether the captcha step ran.
        	if(getStatus() == Request.ResponseStatus.OK){
        	 if (cmd.getAccountData().getCookie() != null){
                  Bundle extras = new Bundle();
            	  RegDeviceInfo deviceInfo = new RegDeviceInfo(mContext);    
            	  extras.putSerializable("deviceInfo", deviceInfo);
            	  CheckCaptchaCmd captchaCmd = new CheckCaptchaCmd(mContext, cmd.getAccountData(), extras);
            	  mCurReqCode = 1;
            	  addRequest(captchaCmd);
                  }
        	 } else {
        		mErrList = cmd.getErrorList();
        	 }
        	
        }

        @Override
        public void visit(CheckCaptchaCmd cmd) {
        	setStatus(cmd.getStatus());    
        	if (cmd.getStatus() == Request.ResponseStatus.OK){
        	addRequest(new CookieRequest(mContext, cmd.getmHostProvider(), cmd.getCookieUrl()));
        	} else {
        		mErrList = cmd.getErrorList();
        	}
        	}
        
        @Override
        public void visit(CookieRequest request) {
        	// Status is not updated here, so it stays at the captcha step's OK even when the
        	// cookie request fails; only mCookie shows the outcome.
        	if (request.getStatus() == Request.ResponseStatus.OK){
        		mCookie = request.getMpopCookie();
        	}
        }
     }

	public List<ErrorValues> getErrList() {
		return mErrList;
	}
	
	public String getCookie() {
		return mCookie;
	}

	public int getCurReqCode() {
		return mCurReqCode;
	}

}

/*
 * Registers an account in two steps: a RegCodeCmd, then, if it returns OK, a RegTokenCmd built
 * from the account data the code step holds. Both steps carry a Bundle with a RegDeviceInfo under
 * the key "deviceInfo". The private visitor receives each finished step, copies its status into
 * this command and collects its errors, while mRequestCode tells callers which step was reached.
 * With null account data no step is added at all.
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

@Log.LogConfig(level = Log.Level.V, tag = "RegistrationCmd")
public class RegistrationCmd extends SequentialRequest {
	/**
	 * 0 while the code step is the latest one added; set to 1 once the code step succeeds and the
	 * token step is added.
	 */
	private int mRequestCode=0;
	private Context mContext;
	private final CommandVisitor mVisitor;
	private Request.ResponseStatus mStatus;
	private ArrayList<ErrorValues> mErrorList;
	
	private static final Log LOG = Log.forClass(RegistrationCmd.class);

    public RegistrationCmd(Context context, AccountData accountData){
    	mContext=context;
        mVisitor = new CommandVisitor();
        if (accountData != null) {
        	mRequestCode = 0;
        	addRequest(createRegCodeCmd(accountData, context));
        }
    }

    protected Context getContext(){
    	return mContext;
    }
   
	/**
	 * Device info is built from mContext, while the command gets the context argument; the
	 * constructor passes the same context to both.
	 */
	RegCodeCmd createRegCodeCmd(AccountData accountData, Context context) {
		Bundle extras = new Bundle();
		RegDeviceInfo deviceInfo = new RegDeviceInfo(mContext);
		extras.putSerializable("deviceInfo", deviceInfo);
		return new RegCodeCmd(context, accountData, extras);
	}

    @Override
    protected String getLogTag() {
        return null;
    }

    public ArrayList<ErrorValues> getErrorList() {
		return mErrorList;
	}
    
   public void setErrorList(ArrayList<ErrorValues> list) {
		mErrorList = list;
	}
    
	@Override
    public void onRequestCompleted(AbstractHttpRequest request){
        CommandExecution execution = (CommandExecution) request;
        execution.onExecuteCommand(mVisitor);
    }

	RegTokenCmd createRegTokenCmd(AccountData accountData, Context context) {
		Bundle extras = new Bundle();
		RegDeviceInfo deviceInfo = new RegDeviceInfo(mContext);
		extras.putSerializable("deviceInfo", deviceInfo);
		return new RegTokenCmd(context, accountData, extras);
	}

    
    private class CommandVisitor implements Visitor{
    	private final Log LOG = Log.forClass(CommandVisitor.class);

        @Override
        public void visit(RegCodeCmd cmd) {
                       // On failure the code step's errors are kept and no token step follows; on
                       // success the token step is built from the account data taken from cmd.
                       if (cmd.getStatus()==Request.ResponseStatus.OK) {
                    	   mRequestCode=1;
						RegTokenCmd tokenCmd = createRegTokenCmd(
								cmd.getAccountData(), mContext);
						addRequest(tokenCmd);
                        } else {
                        	mErrorList = cmd.getErrorList();
                        }
					setStatus(cmd.getStatus());
        }

        @Override
        public void visit(RegTokenCmd cmd) {
        	// The error list is overwritten even when the token step succeeded, so a successful
        	// run ends with whatever list RegTokenCmd reports.
        	setStatus(cmd.getStatus());
        	// if some error exists
        	setErrorList(cmd.getErrorList());      	
        }
     }

    public int getmRequestCode() {
		return mRequestCode;
	}
	
	@Override
	public void setStatus(Request.ResponseStatus status) {
		mStatus = status;
	}

	@Override
	public Request.ResponseStatus getStatus() {
		return mStatus;
	}

	
}

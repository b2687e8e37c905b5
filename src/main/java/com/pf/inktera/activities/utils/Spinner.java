/*
 * Background task base that shows an optional progress dialog and runs the subclass's run off the
 * UI thread. Back on the UI thread it dismisses the dialog and passes either the result to
 * onSuccess or the captured throwable to error handling. Exceptions pass a throttle shared by
 * every instance, then a chain of cause checks that picks one dialog; errors are posted and shown.
 * Dialogs appear only when the context is an Activity, and after completion the context and dialog
 * references are dropped.
 */
package com.pf.inktera.activities.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;

import com.nullwire.trace.ExceptionHandler;
import com.pf.bruno.R;
import com.welbelor.core.Application;
import com.welbelor.core.UserException;
import com.welbelor.dialogs.PasswordChangedDialog;
import com.welbelor.util.ActivityUtil;
import com.welbelor.util.ExceptionUtil;
import com.welbelor.util.NetworkUtil;
import com.welbelor.util.RestException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.List;

import javax.net.ssl.SSLException;

import org.apache.http.auth.AuthenticationException;
import org.json.JSONException;

public abstract class Spinner<Inputs, Output> extends AsyncTaskOnExecutor<Inputs, String, Output> {
    private static final String TAG = Application.TAG("Spinner");
    public static final boolean DEBUG = false;
    /**
     * Minimum gap, in milliseconds, between shown exception dialogs.
     */
    private static final long MAX_EXCEPTION_DIALOGS_PER_MILLIS = 5000;
    /**
     * Static, so the throttle is shared by every Spinner in the process.
     */
    private static long lastExceptionToast = 0L;

    protected Context context;
    private String message;
    private ProgressDialog pd;
    private Throwable throwable;

    public Spinner(Context context){
        this(context, context.getString(R.string.spinner_loading));
    }

    public Spinner(Context context, String message) {
        super();
        this.context = context;
        this.message = message;
    }

    @Override
    protected void onPreExecute() {
        // A null message or a non-Activity context runs the task without a dialog.
        if (message != null && context instanceof Activity) {
            pd = ActivityUtil.spinner((Activity) context, message);
        }
    }

    @Override
    protected Output doInBackground(Inputs... inputs) {
        Output result = null;
        try {
            result = run(inputs);
        } catch (Throwable t) {
            // Any throwable, Errors included, is kept for onPostExecute rather than thrown on the
            // worker thread.
            this.throwable = t;
        }
        return result;
    }

    // Helper for handling generic exception dialogs, at most one per interval
    protected void onException(Exception e){
        // The timestamp is refreshed on every call, shown or not, so exceptions arriving less than
        // five seconds apart keep suppressing each other: with one at 0 ms shown, one at 3000 ms
        // is hidden and resets the clock, so one at 7000 ms is hidden too.
        if(lastExceptionToast < (System.currentTimeMillis()-MAX_EXCEPTION_DIALOGS_PER_MILLIS)){
            handleException(e);
        }
        lastExceptionToast = System.currentTimeMillis();
    }

    protected void handleException(Exception e) {

        ConnectException ce = (ConnectException) ExceptionUtil.findCause(e, ConnectException.class);
        UserException ue = (UserException) ExceptionUtil.findCause(e, UserException.class);
        RestException re = (RestException) ExceptionUtil.findCause(e, RestException.class);

        // The SSL check reads the last network-layer failure rather than e itself, and it comes
        // first, so it wins over every cause check below.
        Exception networkException = NetworkUtil.getLastException();

        if (networkException != null && networkException instanceof SSLException) {
        	if(context instanceof Activity) {
                ActivityUtil.showNetworkSSLError((Activity) context, networkException);
        	}
        } else if (e instanceof IllegalStateException && e.getMessage() != null
                && e.getMessage().contains("not attached to Activity")) {
            // Ignored: the host is no longer attached, so no dialog can be shown
        } else if (ExceptionUtil.findCause(e, JSONException.class) != null) {
        	// A JSON parse failure is posted as a trace but shown as a connection dialog, whose
        	// exception argument may be null here.
        	ExceptionHandler.postTrace(e);
        	if(context instanceof Activity) {
                ActivityUtil.showConnectExceptionDialog((Activity) context, ce);
        	}
        } else if (ce != null || ExceptionUtil.findCause(e, SocketTimeoutException.class) != null) {
        	if(context instanceof Activity) {
                ActivityUtil.showConnectExceptionDialog((Activity) context, ce);
        	}
        } else if (ExceptionUtil.findCause(e, AuthenticationException.class) != null || (re != null && re.isUnauthorized())) {
        	if(context instanceof Activity) {
                PasswordChangedDialog.showDialog((Activity) context);
        	}
        } else if (ue != null) {
        	if(context instanceof Activity) {
                ActivityUtil.showErrorDialog((Activity) context, ue);
        	}
        } else if (re != null) {
        	if(re.isPayviaError()){
        		if(context instanceof Activity){
                    ActivityUtil.showErrorDialog((Activity) context, context.getString(R.string.error), re.getHumanizedPvError());
        		}
        	}else{
		    	List<String> errors = re.getErrors();
		        // Prefers the server's error list joined with commas, falling back to the
		        // exception message when the list is null or empty.
		        String err = errors == null || errors.isEmpty() ? re.getMessage() : TextUtils.join(", ", errors);
		        
		        if(context instanceof Activity){
		            ActivityUtil.showErrorDialog((Activity) context, context.getString(R.string.error), err);
		        }
        	}
        } else {
        	ExceptionHandler.postTrace(e);
        	if(context instanceof Activity){
	            ActivityUtil.showThrowableWithHelp((Activity) context, e);   
        	}
        }
    }

    protected void handleError(Error e) {
    	ExceptionHandler.postTrace(e);
    	if(context instanceof Activity){
            ActivityUtil.showThrowableWithHelp((Activity) context, e);
    	}
    }

    @Override
    protected void onPostExecute(Output output) {
        // The dialog is dismissed first on both paths.
        ActivityUtil.dismissNoException(pd);
        if (throwable != null) {
            if (throwable instanceof Exception){
                onException((Exception) throwable);
            }
            else if(throwable instanceof Error){
                handleError((Error)throwable);
            }
            // A throwable that is neither an Exception nor an Error gets no handling beyond this
            // cleanup.
            cleanup();
        } else {
            onSuccess(output);
            cleanup();
        }
    }

    protected abstract void onSuccess(Output output);

    protected void cleanup() {
        // Dropping the context lets a finished task stop holding its Activity; later calls that
        // need a context then show nothing.
        context = null;
        this.pd = null;
    }

    protected abstract Output run(Inputs... inputs) throws Exception;

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        cleanup();
    }

    protected void setMessage(String msg) {
        publishProgress(msg);
    }

    @Override
    protected void onProgressUpdate(String... msg) {
        // Ignores a missing first message; only the first string of each call is used.
        if (msg == null || msg[0] == null) {
            return;
        }
        
        try{
	        if (context instanceof Activity) {
	            if (this.pd == null) {
	                // Creates the dialog on demand if none was shown at start, using the
	                // construction message before replacing it with the new text.
	                this.pd = ActivityUtil.spinner((Activity) context, message);
	            }
	            if (this.pd != null) {
	            	this.pd.setMessage(msg[0]);
	            }
	            
	        }
        }catch(Throwable t){
        	// progress dialog updates are best effort
        }
    }
}

/*
 * Compares the device clock with the last server date recorded by NetworkUtil. A gap of an hour or
 * more opens a non-cancelable dialog. The dialog either opens the system date settings or exits
 * the app. checkSystemTime is the entry point. Once a check passes with a known server date, a
 * static flag turns further comparisons off, so later checks always report in range.
 */
package com.welbelor.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.WindowManager;

import com.pf.bruno.R;
import com.welbelor.core.Application;
import com.welbelor.util.NetworkUtil;

import java.util.Calendar;
import java.util.Date;

/**
 * The system time is too far off of the server time.
 * Prompt user to adjust their system date/time
 */
public class SetTimeDialog {

    public static final boolean DEBUG = false;
    public static final String TAG = Application.TAG("SetTimeDialog");

    /**
     * Request code for the date-settings activity. Its result is delivered to the activity passed
     * to checkSystemTime.
     */
    public static final int REQUEST_SET_TIME = 2;

    /**
     * Only checkSystemTime changes this flag, and only to false.
     */
    private static boolean mCheckServerDate = true;

	private static void showDialog(final Activity context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
	    .setTitle(R.string.settings)
	    .setIcon(android.R.drawable.ic_dialog_alert)
	    .setMessage(R.string.E_ADEPT_REQUEST_EXPIRED)
	    .setCancelable(false);
	    // If no activity handles the date-settings intent, the only button exits the app.
	    if (Application.isIntentAvailable(android.provider.Settings.ACTION_DATE_SETTINGS)) {
	        builder.setPositiveButton(R.string.adjust_date_time, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) {
	                if (context != null) {
	                    Intent intent = new Intent(android.provider.Settings.ACTION_DATE_SETTINGS);
	                    context.startActivityForResult(intent, REQUEST_SET_TIME);
	                }
	            }
	        })
	        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	Application.exit();
	            }
	    	});
	    } else {
	        builder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	Application.exit();
	            }
	        });
	    }
	    final AlertDialog dialog = builder.create();
		dialog.show();
	}

	public static void checkSystemTime(final Activity context) {
		// When out of range, the flag stays true, so later checks compare again.
		if (!isTimeWithinRange()) {
			setTime(context);

		} else if (NetworkUtil.getLastServerDate() != null) {
			// we're within the correct time; stop checking against the server date
			mCheckServerDate = false;
		}
	}

    /**
     * Example: local time 12:00:00 against server 11:00:00 gives a diff of 3,600,000 ms, which
     * meets the threshold, so the result is false. A 59-minute gap returns true. No server date,
     * or a cleared flag, also returns true.
     */
    public static boolean isTimeWithinRange() {
        boolean inRange = true;
        if ( mCheckServerDate) {
            final Date lastServerDate = NetworkUtil.getLastServerDate();
            if (lastServerDate != null) {
                final Date local = Calendar.getInstance().getTime();
                final long diffMillis = local.getTime() - lastServerDate.getTime();
                // The threshold is 3,600,000 ms, which fits in an int. Abs makes the local clock
                // running fast or slow count the same.
                if (Math.abs(diffMillis) >= 1000 * 60 * 60) {
                    // more than one hour time difference
                    inRange = false;
                }
            }
        }
        return inRange;
    }

    private static void setTime(final Activity context) {
    	try {
	        showDialog(context);
    	} catch (WindowManager.BadTokenException bte) {
    		// activity may have gone the way of the dodo.  no need to throw an error here
    	}
	}

}

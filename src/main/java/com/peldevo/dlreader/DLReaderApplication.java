package com.peldevo.dlreader;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.peldevo.dlreader.jni.RMBook;
import com.peldevo.dlreader.jni.RMLog;
import com.peldevo.dlreader.jni.RMSDK_JNI;
import com.pf.bruno.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * This class is essential to this framework and should be added to the manifest of your project 
 * as follows:
 * 
 * <application android:debuggable="false" android:description="@string/app_desc" 
 *		android:icon="@drawable/dlreader_launcher" 
 *		android:label="@string/app_name" android:name="com.peldevo.dlreader.DLReaderApplication" 
 *		android:theme="@style/DLReader">
 *
 * This class stores a queue of actions requested for the RMSDK and a RMBook object that is currently
 * needed by multiple classes. 
 *
 */
public class DLReaderApplication extends Application {


	/** app preferences names */
	public final static String ACSM_PREFERENCES_NAME = "acsmPreferences";
	public static final String SHARED_PREFERENCES_NAME = "viewerPreferences";

 	/** preferences names present in `viewerPreferences` */
    static final String PREF_ACCEPTED_PRIVACY_EULA = "privacyPolicy";
    static final String PREF_DATE_ACCEPTED_PRIVACY_EULA = "privacyAcceptDate";
    
    private static final String TAG = "DL Reader [DLReaderApplication]";
	private static RMSDK_JNI m_jni;
	private static LinkedBlockingQueue<Runnable> queue;
	private static LinkedBlockingQueue<Runnable> thumbnailQueue;
	private static LinkedBlockingQueue<Runnable> fulfillmentQueue;
	protected static PausableExecutor executor;
	private static ThumbnailExecutor thumbnailExecutor;
	private static FulfillmentExecutor fulfillmentExecutor;
	public RMBook currentBook;
	static final int NO_EULA_VERSION = 0;
	static final String EULA_VERSION = "eulaVersion";
	
	/* A value that is saved in the viewer preferences. Increases with substantial updates of thumbnail functionality. 
	 * When the version currently saved in the preferences is less then this version, it forces the CoverManager to 
	 * refresh all thumbnails.*/
	public static final int THUMBNAIL_VERSION = 1; 
    public static final String THUMBNAIL_VERSION_NAME = "thumbnailVersion";

	// Fields for the size of display are initialized here and added in the onCreate method. 
	private static DisplayMetrics dm = null;

	/**
	 * The fields are static and each is built only when still null, so a second onCreate keeps the
	 * queues, executors and pending work it already has.
	 */
	public void onCreate() {
		// The executors are initialized here so that the executor is not lost as the user navigates to a different activity
		if (queue == null) queue = new LinkedBlockingQueue<Runnable>();
		// One core thread, one max thread and an unbounded queue make all RMSDK operations run one
		// at a time in submission order.
		if (executor == null) executor = new PausableExecutor(1, 1, 0, TimeUnit.NANOSECONDS, queue);
		if (thumbnailQueue == null) thumbnailQueue = new LinkedBlockingQueue<Runnable>();
		// The thumbnail executor gets the RMSDK executor passed in as its target, so the work it
		// is handed can reach the RMSDK thread.
		if (thumbnailExecutor == null) thumbnailExecutor = new ThumbnailExecutor(1, 1, 0, TimeUnit.NANOSECONDS, thumbnailQueue, executor);
		if (fulfillmentQueue == null) fulfillmentQueue = new LinkedBlockingQueue<Runnable>();
		// The fulfillment executor gets the RMSDK executor too; its execute() forwards every task
		// there, so fulfillment runs on the one RMSDK thread.
		if (fulfillmentExecutor == null) fulfillmentExecutor = 
		        new FulfillmentExecutor(1, 1, 0, TimeUnit.NANOSECONDS, fulfillmentQueue, executor);

		// Initialize the DisplayMetrics field
		if (dm == null) dm = getResources().getDisplayMetrics();
	}
	
	private boolean isRMSDKInitialized() {
		return m_jni != null;
	}

	/*
	 * The purpose of this method is to initialize the RMSDK. Typically, this need only occur once, when any first operation is called
	 * by the RMSDK. Once initialized, the following operations should no longer call initialization.
	 */
	public void initializeRMSDK() {
		// m_jni is read here outside the executor, so a second check inside the task keeps two
		// queued initializations from both building the SDK.
		if (!isRMSDKInitialized()) {
			Runnable initialization = new Runnable() {
				@Override
				public void run() {
					if (m_jni == null) {
						// dm must be set by onCreate before this runs, since the SDK is built with
						// the display metrics.
						m_jni = new RMSDK_JNI(getApplicationContext(), dm);
						m_jni.initRMSDK(getString(R.string.app_name), getString(R.string.clientVersion), getString(R.string.clientOS), Locale.getDefault().getLanguage());
					}
				}
			};
			
			// Blocks the calling thread until the RMSDK thread has finished initializing; calling
			// this from a task already on that same executor would wait forever.
			Future<?> initialized = submitRMSDKOperation(initialization);
			try {
				// An interrupt or a failure during initialization is only printed, so the method
				// can return with m_jni still null.
				initialized.get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Every call that touches m_jni should go through here so it runs on the single RMSDK thread.
	 */
	public static Future<?> submitRMSDKOperation(Runnable r) {
		return executor.submit(r);
	}
	
	public static <T> Future<T> submitRMSDKOperation(Callable<T> c) {
		return executor.submit(c);
	}

	// Should be used by any time-intensive activities launched by the library
	public static Future<?> submitThumbnailOperation(Runnable r) {
		return thumbnailExecutor.submit(r);
	}

	/**
	 * Pause the executor used for thumbnail tasks
	 */
	private static void pauseThumbnailExecution() {
		thumbnailExecutor.pause();
	}

	/**
	 * Resume the executor used for thumbnail tasks
	 */
	private static void resumeThumbnailExecution() {
		thumbnailExecutor.resume();		
	}

	public static Future<?> submitFulfillmentOperation(Runnable r){
		return fulfillmentExecutor.submit(r);
	}
	
	private static void pauseFulfillmentExecution() {
		fulfillmentExecutor.pause();
	}
	
	private static void resumeFulfillmentExecution() {
		fulfillmentExecutor.resume();
	}

	/**
	 * Pause threads other than one for the reader. 
	 * This includes the executor used for thumbnail tasks, and the executor used for fulfillment tasks
	 */
	public static void pauseNonVitalExecutors() {
		pauseThumbnailExecution();
		pauseFulfillmentExecution();
	}

	/**
	 * resume threads other than one for the reader. 
	 * This includes the executor used for thumbnail tasks, and the executor used for fulfillment tasks
	 */
	public static void resumeNonVitalExecutors() {
		resumeThumbnailExecution();
		resumeFulfillmentExecution();
	}

	public boolean isOnline() {
	    ConnectivityManager cm =
	        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // A null NetworkInfo means there is no active network, which counts as offline.
	    return netInfo != null && netInfo.isConnectedOrConnecting();
	}
	
	/**
	 * Returns <code>true</code> if this application should allow the user to activate their reader by selecting 
	 * an auth provider, or <code>false</code> if they should always activate to the default operator.
	 * 
	 * @return <code>true</code> if users may activate to an operator of their choice; 
	 * <code>false</code> if they must always activate to the default operator
	 */
	public boolean isAuthProviderSelectable() {
	    return this.getResources().getBoolean(R.bool.allow_auth_provider_selection);
	}
	
	/**
	 * Returns <code>true</code> if the value for the resource id R.bool.allow_reflow is true
	 * @return <code>true</code> if the resource exists and is set to true; <code>false</code> otherwise.
	 */
	public boolean isReflowAllowed() {
	    return this.getResources().getBoolean(R.bool.allow_reflow);
	}
	
	/**
	 * Returns true if the value for the resource id R.string.stopr_host is not null or empty.
	 * @return <code>true</code> if withCloud should be enabled
	 */
	public boolean isCloudEnabled() {
	    // An empty host string turns the cloud feature off.
	    String stoprString = this.getString(R.string.stopr_host);
	    return !TextUtils.isEmpty(stoprString);
	}

	/**
     * Takes an RMSDK error message and returns a message in the user's language. The first field of the
     * message is an error code whose localized text is used as a format string for the remaining fields.
     * Messages whose code starts with 'M' produce no message.
     * 
	 * @param errorMessage an error-message returned from the RMSDK
     * @return a string containing the error message.
  */
	@SuppressWarnings("javadoc")
    public String formatErrorMessage(String errorMessage) {
        // A space stays in messageClass whenever the code field is empty, so the 'M' check below
        // does not match.
        char messageClass = ' ';
        String result = null;
        
        if(!TextUtils.isEmpty(errorMessage)) {
            // One class of errors is not returned by the RMSDK, but rather is returned by the connection layer. This 
            // is simply an English string, with the error type always being "STREAM_ERROR"
            String[] fields = null;
            // Any connection-layer message that holds STREAM_ERROR is swapped wholesale for one
            // code, dropping its English text and all of its fields.
            if(errorMessage.contains("STREAM_ERROR")){
                String newLevelCode = "E_STREAM_ERROR";
                errorMessage = newLevelCode;
            }
            
            // Fields are separated by whitespace. Split them up for the next bit of processing to substitute in 
            // the individual fields as appropriate
            fields = errorMessage.split(" ");
            
            // String.split never returns null; for a message made only of spaces it returns an
            // empty array, which leads to the unparseable message.
            if(fields == null || fields.length == 0) {
                result = this.findLocalizedErrorMessage("DL_UNPARSEABLE_ERROR");
            } else {
                String messageCode = fields[0];
                if(!TextUtils.isEmpty(messageCode)){
                    messageClass = messageCode.charAt(0);
                }
                
                // 'M' marks an informational message, which gives null so the caller shows
                // nothing.
                if(messageClass == 'M') {
                    result = null;
                } else {
                    // Next, look for any other fields that represent error codes that we will need to replace
                    // with their localized messages.
                    for(int index=1; index<fields.length; index++) {
                        String potentialErrorCode = fields[index];
                        
                        if(TextUtils.isEmpty(potentialErrorCode)){
                            continue;
                        }
                        
                        char potentialMessageClass = potentialErrorCode.charAt(0);
                        
                        // If this is an error whose data could be another error code:
                        if(potentialErrorCode.indexOf("_") == 1 &&
                            (potentialMessageClass == 'M' || potentialMessageClass == 'W' || 
                             potentialMessageClass == 'E' || potentialMessageClass == 'F') &&
                            potentialErrorCode.length() > 3) {
                            // If it's errorcode-like, translate it into a matching local resource.
                            fields[index] = this.findLocalizedErrorMessage(potentialErrorCode.substring(2));
                        }
                    }
                    
                    // Last, translate the main localized-error message.
                    String dlFormatString = messageCode;
                    // A code of three chars or fewer is used as the format string as it stands,
                    // without lookup.
                    if(messageCode.length() > 3) {
                        dlFormatString = this.findLocalizedErrorMessage(messageCode.substring(2));
                    }

                    // Up to eight fields after the code are passed, with null for missing ones;
                    // fields past the eighth are dropped, and a format that wants more arguments
                    // than this throws.
                    result = String.format(dlFormatString, (fields.length > 1 ? fields[1] : null), (fields.length > 2 ? fields[2] : null), (fields.length > 3 ? fields[3] : null), (fields.length > 4 ? fields[4] : null), (fields.length > 5 ? fields[5] : null), (fields.length > 6 ? fields[6] : null), (fields.length > 7 ? fields[7] : null), (fields.length > 8 ? fields[8] : null));
                }
            }
        }
        
        return result;
    }
    
    /**
     * This method translates an RMSDK error code into an error message that is localized for the user's currently
     * selected language. Note that there are many error codes that do not map to a resource in our library. 
     * Unless we have a corresponding message describing the error in the user's language
     * it isn't appropriate to return a message describing the error in English.
     *  
     * @param messageCode an error code, for example "DL_UNPARSEABLE_ERROR"
     * @return a localized user-friendly message describing the error. If no localized message is available for
     * this error code, then the localized message with key "general_error" is provided instead.
     */
    private String findLocalizedErrorMessage(String messageCode) {
        String messageString = null;
        Class<?> stringIDs = R.string.class;
        Field messageField = null;

        try {
            // The code is looked up by name as a field of R.string, so a resource name must match
            // the code after its two-char prefix.
            messageField = stringIDs.getField(messageCode);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        
        int messageFieldValue = 0;
        
        if(messageField != null) {
            try {
                // If getInt fails, messageFieldValue stays 0 and getString(0) throws
                // Resources.NotFoundException.
                messageFieldValue = messageField.getInt(null);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            
             messageString = this.getString(messageFieldValue);
        } else {
            RMLog.d("DL Reader", "Error code needs a localized message: " + messageCode);
            messageString = this.getString(R.string.general_error);
        }
        
        return messageString;
    }
    
    /**
     * Strings shorter than three characters, or whose first character is not one of the severity classes,
     * are not considered.
     * @param messages a collection of error messages
     * @return the most severe message found, per the order MWEF -- Messages, Warnings, Errors, and Fatalities.
     */
    public String getMostSevereError(Collection<String> messages) {
        String mostSevereError =  null;
        
        // With >= a later message of equal severity replaces an earlier one, so among ties the
        // last in iteration order wins.
        int previousIndex = 0;
        for(String message : messages) {
            // A message shorter than three chars is skipped; a null element throws.
            if(message.length() >= 3) {
                int index = "MWEF".indexOf(message.charAt(0));
                if(index >= 0) {
                    if(mostSevereError == null || index >= previousIndex) {
                        previousIndex = index;
                        mostSevereError = message;
                    }
                }
            }
        }
        
        return mostSevereError;
    }
    
    public int updateDatabaseRecord(Uri contentUri, ContentValues values, String selection, String[] selectionArgs) throws NullPointerException{
    	ContentResolver contentResolver = this.getContentResolver();
    	
    	// Returns the number of rows updated, as reported by the content provider.
    	int result = contentResolver.update(contentUri, values, selection, selectionArgs);
    	
    	return result;

    }
    
    /**
     * Copies in 1024-byte chunks; the input stream is left open for the caller to close.
     */
    public static boolean downloadFileFromStream(String localURL, InputStream stream) {
      boolean downloadSuccessful = false;
      FileOutputStream outputStream = null;
      
      try {
        outputStream = new FileOutputStream(localURL);

        byte data[] = new byte[1024];
        int count = 0;
        while ((count = stream.read(data, 0, data.length)) != -1) {
          outputStream.write(data, 0, count);
        }
        // Reached only once the stream is at its end; on an error, a partly written file may
        // remain at localURL.
        downloadSuccessful = true;
      } catch (FileNotFoundException e2) {
        e2.printStackTrace();
      } catch (IOException e2) {
        e2.printStackTrace();
      } finally {
          if (outputStream != null) {
              try {
                  outputStream.close();
              } catch (IOException e3) {
                  e3.printStackTrace();
              }
          }
      }
      
      return downloadSuccessful;
    }
    
    
    public boolean fileSysHasMnt(){
      File file = new File("/mnt");
      boolean mounted = file.exists();
      return mounted; 
    }
    
    /**
     * Extracts the filename for a book from its full filepath (on the SD card).
     * @param filepath
     * @return file name of the book on the SD card
     * @throws IllegalArgumentException if filepath does not contain a slash, which may signify that it is formatted incorrectly
     */
	public static String getBookFilenameFromPath(final String filepath) throws IllegalArgumentException{
		String result;
		
		int lastSlash = filepath.lastIndexOf('/');
		// A trailing slash gives an empty file name, e.g. "/a/b/" gives "".
		if(lastSlash > -1){
			result = filepath.substring(lastSlash + 1);
		} else {
			throw new IllegalArgumentException("filepath should be formatted as an absolute path.");
		}
		
		return result;
	}
	
	public static String getBookPathFromFilename(final String filename) {
		StorageUtil storageUtil = new StorageUtil();
		String mPathPrefix = storageUtil.getDigitalEditionsFolder().getAbsolutePath();
		// A new StorageUtil is made on every call to find the folder.
		return mPathPrefix + "/" + filename;	

	}
}

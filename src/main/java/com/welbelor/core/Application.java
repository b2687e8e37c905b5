/*
 * Application subclass that acts as a process-wide singleton: the constructor stores the instance,
 * and the static helpers reach shared state through it. onCreate reads the server URL and promo
 * amount from resources and sets the content paths. It then registers the crash reporter,
 * initializes the ORM and registers connectivity and screen receivers. The HTTP client, background
 * handler thread, socket client, billing controllers and sync provider are created lazily on first
 * use. The socket client exists only while _socketAllowed is set; connectivity changes, screen
 * on/off and the count of started activities connect, disconnect or tear it down.
 */
package com.welbelor.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.android.vending.billing.IInAppBillingService;
import com.peldevo.dlreader.DLReaderApplication;
import com.peldevo.dlreader.jni.RMBook;
import com.facebook.FacebookSdk;
import com.nullwire.trace.ExceptionHandler;
import com.nullwire.trace.G;
import com.pf.bruno.R;
import com.welbelor.aws.SyncProvider;
import com.welbelor.model.Account;
import com.welbelor.model.BookmarkMigrator0to2;
import com.welbelor.model.BookmarkMigrator1to2;
import com.welbelor.model.BrunoApi;
import com.welbelor.model.OrderItem;
import com.welbelor.preference.AccountPref;
import com.welbelor.preference.AppPref;
import com.welbelor.preference.PreferenceManager;
import com.welbelor.util.CaptivePortalChecker;
import com.welbelor.util.DeviceKey;
import com.welbelor.util.LiFoThreadPoolExecutor;
import com.welbelor.util.NetworkUtil;
import com.welbelor.util.StackDump;
import com.welbelor.util.Theme;
import com.welbelor.util.Utils;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import org.apache.http.client.HttpClient;
import org.json.JSONObject;

@SuppressLint("SdCardPath")
public class Application extends DLReaderApplication {

	/**
	 * Set by the constructor. Most static helpers dereference it without a null check, so they may
	 * only run after the platform has constructed the Application.
	 */
	private static Application instance;
	
    /**
     * Prepends the fixed prefix and a dot to the component name, so "Sync" becomes the prefix
     * followed by ".Sync".
     */
    public static String TAG( String component ) {
        return "Inktera."+component;
    }
	
	/**
	 * Assigning here rather than in onCreate makes the static accessors usable as soon as the
	 * object exists, even before onCreate runs.
	 */
	public Application() {
		instance = this;
	}

	public static Application getContext() {
	    return instance;
	}

	public static DLReaderApplication getDLReader() {
	    return instance;
	}
	
	////////////////////////////////////////
	//
	// Constants
	//
	
	public static String DEFAULT_REMOTE_SERVER 			= "http://10.0.2.2:8080/api";
	/**
	 * Passed to NetworkUtil.newAndroidHttpClient in getHttpClient.
	 */
	public static final int MAX_HTTP_CONNECTIONS			= 6;	//Max number of parallel http connections to same host

	/**
	 * Also the second argument of the LIFO executor below.
	 */
	public static final int DEFAULT_GRID_PAGE_SIZE			= 30;	//Max number of items we get in one page load
	public static final int PASSWORD_NAG_THRESHOLD_MS		= 180000;
	public static final int LIFO_MAX_THREADS				= 6;
	public static final int ROUND_THUMB_WIDTH				= 20;
	public static final int MAX_CHECKOUT_ITEMS				= 3;

	public static final int SYNC_FREQUENCY_MS				= 1000 * 60 * 15;	//every 15 minutes
	public static final int SYNC_RETRY_DELAY_MINUTES		= 15;

	public static final Long LIST_ID_FEATURED				= 4l;
	public static final Long	LIST_ID_ENDCAP				= 3l;

	/**
	 * Overwritten in onCreate by parsing a string resource; a non-numeric resource makes
	 * Double.valueOf throw NumberFormatException during startup.
	 */
	public static Double PROMO_ACCOUNT_CREATION_DOLLARS	= 0d;
	
	public static final SimpleDateFormat DATE_FORMAT_ISO8601	= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

	/**
	 * Shared by every caller of getLiFoThreadPoolExecutor and built with LIFO_MAX_THREADS and
	 * DEFAULT_GRID_PAGE_SIZE.
	 */
	private static LiFoThreadPoolExecutor mLifoExecutor		= new LiFoThreadPoolExecutor( LIFO_MAX_THREADS, DEFAULT_GRID_PAGE_SIZE );

    public static int SDK_INT =Build.VERSION.SDK_INT;

	////////////////////////////////////////
	//
	// Config
	//

	public static final boolean DEBUG							= false;
	public static final boolean RENDER_RMSDK_IMAGE_TO_FILE		= false;
	public static final int	MAX_IMAGES_PER_VIEW					= 24;

	public static String lastKnownPlayStoreCurrency;
	
	public static final String TAG								= "Inktera";	//Tag for usage in Android logcat

	/**
	 * Created lazily by getSyncProvider and replaced by resetSyncProvider.
	 */
	static SyncProvider			mSyncProvider				= null;
	public boolean				mShowSplash					= true;

	/**
	 * Null until onCreate assigns it; createContentPathIfNeeded and isContentPathAvailable build
	 * their File from it.
	 */
	public static String		PATH_TO_CONTENT;											//e.g. /sdcard/<packageName>
	public static String		PATH_TO_ADEPT;
	/**
	 * Single thread with priority 1, started only on the first getBackgroundHandler call. Because
	 * there is one looper, tasks posted through executeBackground run one at a time in posting
	 * order.
	 */
	private HandlerThread reversedMotionHandlerThread = new HandlerThread("Versent", 1);
	private Handler backgroundHandler;
	
	public static final String API_CHARSET_OVERRIDE		= "utf-8"; 

	protected void registerExceptionHandlerPlaceholderRemoved() {
	}

	/**
	 * Registers the crash reporter with getErrorReportUrl. onCreate calls this after
	 * DEFAULT_REMOTE_SERVER has been replaced, so reports go to the resource URL. The version is
	 * stored as name + "b" + code, e.g. versionName "2.3" and versionCode 45 give "2.3b45".
	 */
	private void registerExceptionHandler() {
		ExceptionHandler.register(this, getErrorReportUrl());
		
		//Autofill build version
		PackageManager pm = getPackageManager();
		try {
		    PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
		    G.APP_VERSION = pi.versionName+"b"+pi.versionCode;
		} catch( Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Built from the mutable DEFAULT_REMOTE_SERVER, so the result before onCreate differs from the
	 * result after it.
	 */
	public static String getErrorReportUrl( ) {
	    return DEFAULT_REMOTE_SERVER+"/errors/post";
	}
	
	@Override
	@SuppressLint("NewApi")
	public void onCreate() {
		super.onCreate();
		
		final ByteBuffer directBuffer = ByteBuffer.allocate(0);
		
		// These assignments must stay ahead of createContentPathIfNeeded and
		// registerExceptionHandler, which read PATH_TO_CONTENT and the server URL.
		DEFAULT_REMOTE_SERVER 		 = getString(R.string.api_url);
		PROMO_ACCOUNT_CREATION_DOLLARS = Double.valueOf(getString(R.string.promo_account_creation_dollars));
		// Resolves to <external storage root>/<package name>.
		PATH_TO_CONTENT = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getPackageName();
		PATH_TO_ADEPT = "/sdcard/.adobe-digital-editions";
		createContentPathIfNeeded();
		
		registerExceptionHandler();

		
		// Must run before any model is read; onTerminate and exit dispose it.
		ActiveAndroid.initialize(this, false);
		
		// Paired with unregisterReceiver in onTerminate.
		registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		
		// Seeds the billing controller's price tiers from local data at startup.
		InAppBillingController.parsePriceTiers( BrunoApi.getLocalPriceTiers());

		//get theme, init font
		Theme.getInstance().overrideFont(this);

		//look for the ACTION_SCREEN_ON and ACTION_SCREEN_OFF intents so we can reconnect socketIO
		initScreenOffListener();
		
		// The SDK is initialized only when the app id resource is non-empty.
		if( Application.hasFacebookId() ) {
			FacebookSdk.sdkInitialize(getApplicationContext());
		}
	}

	@Override
	public void onTerminate() {
		// Undoes the receiver registration and ORM initialization performed in onCreate.
		super.onTerminate();
		unregisterReceiver(mConnReceiver);
		ActiveAndroid.dispose();
	}

	////////////////////////////////////////
	//
	// Network changed
	//
	
   private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
	      @Override
	      public void onReceive(Context context, Intent intent) {
	  		// The extra defaults to false, so a broadcast that lacks it is treated as connected.
	  		boolean noConn = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

	  		onNetworkChanged( !noConn );
	  	}
   };
	
  /**
   * On connect, refreshes the captive portal check, resumes background pushing and, if sockets are
   * allowed, reconnects. getSocketClient creates a client when none exists. On disconnect, only
   * the socket is closed.
   */
  private void onNetworkChanged( boolean connected ) {
      if( connected ) {
          CaptivePortalChecker.getInstance().refresh();
          
          BackgroundNetworkService.startPushing();
          
          if( _socketAllowed ) {
              getSocketClient().reconnectIfNeeded();
          }
      }
      else {
          if( _socketAllowed ) {
              getSocketClient().disconnect();
          }
      }
  }

    
	////////////////////////////////////////
	//
	// Android
	//

    static private String uuidCache = null;

	/**
	 * Resolution order: in-memory cache, stored preference, Wi-Fi MAC address, ANDROID_ID, then
	 * "emulator". Any value found is persisted, so later process starts return the same id.
	 */
	public static String getUUID() {
	    if( uuidCache != null ) {
	        return uuidCache;
	    }
        String android_id = PreferenceManager.getInstance().getString(AppPref.UUID, null);
	    if(android_id==null) {
            try {
                WifiManager wifi = (WifiManager)instance.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wInfo = wifi.getConnectionInfo();
                android_id = wInfo.getMacAddress();
                // A null MAC or the fixed value compared here falls back to ANDROID_ID.
                if (android_id == null || "02:00:00:00:00:00".equals(android_id)) {
                    android_id = Settings.Secure.getString(instance.getContentResolver(),
                        Settings.Secure.ANDROID_ID
                    );
                }
                else {
                    // Strips every non-word character, so "0a:1b:2c:3d:4e:5f" becomes
                    // "0a1b2c3d4e5f".
                    android_id = android_id.replaceAll("\\W", "");
                }

                if( android_id == null) {
                    android_id="emulator";
                }
                PreferenceManager.getInstance().put(AppPref.UUID, android_id);             
            }
            catch( Throwable e) {
                // "error" is cached in memory only and never written to preferences, so the next
                // process start tries the lookup again.
                android_id = "error";
            }
		
        }
        uuidCache = android_id;
	    return android_id;
	}
    
    /**
     * Builds a new DeviceKey on each call and returns its key.
     */
    static public byte[] getDeviceKey() {

        final DeviceKey crypt;
        crypt = new DeviceKey();

        return crypt.getKey();
    }
	
	public static void getDeviceInfo( ) {
		TelephonyManager telMgr			= (TelephonyManager) instance.getSystemService(Context.TELEPHONY_SERVICE);

		int phoneType = telMgr.getPhoneType(); 
		switch (phoneType) 
		{
		   case (TelephonyManager.PHONE_TYPE_CDMA):
			   break;
		   case (TelephonyManager.PHONE_TYPE_GSM):
		       break;
		   case (TelephonyManager.PHONE_TYPE_NONE):
			   break;
		default:
			   break;
		}
	}

	/**
	 * Reports an emulator only when ANDROID_ID is null.
	 */
	public static boolean isEmulator( ) {
		if (Settings.Secure.getString(instance.getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
		    return true;
		}
		return false;
	}
	
	public static boolean isNetworkConnected() {
	    return NetworkUtil.isNetworkConnected(Application.getContext());
	}

	////////////////////////////////////////////
	//
	// Http Client
	//
	
	private HttpClient httpClient;
	
	/**
	 * Created on first call with MAX_HTTP_CONNECTIONS and reused afterwards.
	 */
	public static HttpClient getHttpClient() {
		if( instance.httpClient == null ) {
			instance.httpClient = NetworkUtil.newAndroidHttpClient( MAX_HTTP_CONNECTIONS );
		}
		return instance.httpClient;
	}

	////////////////////////////////////////
	//
	// Misc
	//

	// This might slow the app down significantly, use with care
	@SuppressLint("UseValueOf")
	public static void logHeap(Class<?> clazz) {

	      String tag = clazz.getSimpleName();

	      Double allocated = new Double(Debug.getNativeHeapAllocatedSize())/new Double((1024*1024));
	      Double available = new Double(Debug.getNativeHeapSize())/1048576.0;
	      Double free = new Double(Debug.getNativeHeapFreeSize())/1048576.0;
	      
	      DecimalFormat df = new DecimalFormat();
	      df.setMaximumFractionDigits(2);
	      df.setMinimumFractionDigits(2);
	      
	      System.gc();
	}

	/**
	 * Posts to the single background looper, so tasks run sequentially off the main thread.
	 */
	public static void executeBackground( Runnable task ) {
	    getBackgroundHandler().post(task);
	}

	/**
	 * Synchronized so concurrent first calls create only one Handler. getLooper blocks until the
	 * started thread has prepared its looper.
	 */
	public static synchronized Handler getBackgroundHandler() {
	    if( instance.backgroundHandler == null) {
	    	try {
	    		// A second start() throws IllegalThreadStateException; it is swallowed because the
	    		// thread is already running.
	    		instance.reversedMotionHandlerThread.start();
	    	} catch (IllegalThreadStateException e) {
	    		// Already called before
	    	}
	    	instance.backgroundHandler = new Handler( instance.reversedMotionHandlerThread.getLooper() );
	    }
	    return instance.backgroundHandler;
	}

	/**
	 * If a plain file sits at the path it is deleted first, because mkdirs cannot create a
	 * directory there. A failed mkdirs is ignored.
	 */
	public static void createContentPathIfNeeded() {
		File contentPath = new File(PATH_TO_CONTENT);
		if (!contentPath.isDirectory()) {
			if ( contentPath.isFile()) {
				contentPath.delete();
			}
			if (!contentPath.mkdirs()) {
				//TODO communicate that we failed to create the path
			}
		}
	}

    /**
     * canWrite returns false when the path does not exist, so this also covers a missing
     * directory.
     */
    public static boolean isContentPathAvailable() {
        File contentPath = new File(PATH_TO_CONTENT);
        return contentPath.canWrite();
    }

    
    /**
     * Free space is available blocks times block size, e.g. 1000 blocks of 4096 bytes give
     * 4,096,000 bytes.
     */
    static public long getAvailableBytesOnSdCard() {
		StatFs stat = new StatFs("/sdcard");
		long block = stat.getBlockSize();
		long available = stat.getAvailableBlocks();
		return (available * block);
    }

    /**
     * Year choices for card expiration dates, preceded by the placeholder entry.
     */
	public static List<CharSequence> getNextTenYears( Context c ) {
		// The placeholder comes first, then the loop runs for i = 0 to 10, adding eleven years
		// that start at the current one. The list therefore grows past its initial capacity to
		// twelve entries.
		int years = 10;
		List<CharSequence> rawArrayList = new ArrayList<CharSequence>(years);
		rawArrayList.add( c.getString(R.string.bill_exp_date_yy ));
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Locale.US );
		Calendar now = Calendar.getInstance();
		for( int i=0; i<years+1; i++ ) {
			rawArrayList.add( sdf.format(now.getTime()));
			now.add(Calendar.YEAR, 1);
		}
		
		return rawArrayList;
	}

	/**
	 * A missing package is rethrown as an unchecked IllegalArgumentException.
	 */
	public static String getVersionName() {
		PackageManager pm = Application.getContext().getPackageManager();
		String versionStr;
		try {
			PackageInfo pi = pm.getPackageInfo(Application.getContext().getPackageName(), 0);
			versionStr =  pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalArgumentException( e );
		}
		return versionStr;
	}
	
	/**
	 * Deletes everything in the app's data directory except shared preferences
	 * and the Adobe activation data.
	 */
	static public void clearApplicationData() {
	    File cache = Application.getContext().getCacheDir();
	    // The app's data directory is taken as the parent of its cache directory.
	    File appDir = new File(cache.getParent());
	    if(appDir.exists()){
	        String[] children = appDir.list();
	        for(String s : children){
	            File f = new File(appDir, s);
	            // Matches the substring anywhere in the absolute path, not only the exact
	            // directory name.
	            if( f.getAbsolutePath().contains("shared_prefs") ) {
	                    continue;
	            }
	            if( f.getAbsolutePath().contains(".adept") ) {
                    continue;
    		    }
   	        	if( deleteDir(f) ) {
     	        }
	        }
	    }
	}
	
	static public void logApplicationData() {
	    File cache = Application.getContext().getCacheDir();
	    File appDir = new File(cache.getParent());
	    logDir( appDir, 0);
	}

	static private void logDir( File dir, int depth ) {
        if( dir.getAbsolutePath().contains("shared_prefs") ) {
        }
		if( dir != null && dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i=0; i<children.length; i++) {
	            logDir(new File(dir, children[i]), depth+1);
	        }
	    } 
	}
	
	/**
	 * Deletes depth-first and stops at the first child that fails, returning false and leaving the
	 * remaining entries. Plain files go straight to delete.
	 */
	static private boolean deleteDir( File dir ) {
		if( dir != null && dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i=0; i<children.length; i++) {
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	    } 
	    return dir.delete();
	}
	
	/**
	 * Shown only for an Activity that is not finishing; any other context is ignored. Cancelling
	 * the dialog and pressing OK both terminate the process.
	 */
	public static void showRestartMessage( Context context, String reason ) {
		if( context != null && (context instanceof Activity)) {
			if( ((Activity)context).isFinishing()) {
				return;
			}
	        AlertDialog.Builder builder = new AlertDialog.Builder(context);
	        builder.setTitle(R.string.dialog_restart)
				.setMessage(reason)
		        .setOnCancelListener(new DialogInterface.OnCancelListener() {
			        @Override
			        public void onCancel(DialogInterface dialog) {
			            Application.exit();
			        }
			    })
			    .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int whichButton) {
			        	Application.exit();
			        }
			    });
       
			builder.show();
		}
	}

	
	/**
	 * FLAG_ACTIVITY_NEW_TASK is required because startActivity is called on the Application
	 * context, not on the passed Activity. Nothing happens unless apk is a regular file.
	 */
	public void startInstall( Activity context, File apk ) {
    	if( apk.isFile() ) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
    	}
	}

	
	/**
	 * Set only by the billing service callback when isBillingSupported returns 0.
	 */
	static private boolean _googlePlayEnabled = false;
	public static boolean isGooglePlayEnabled() {
		return _googlePlayEnabled;
	}

	private SocketClient _socketClient;	
	private OfferController _offerController = new OfferController();
	/**
	 * Double-checked creation: the null check is repeated inside the lock because another thread
	 * may have created the client while this one waited. Returns null when sockets are not allowed
	 * and no client exists. Each new client gets the offer controller registered before anyone
	 * else sees it.
	 */
	private SocketClient getSocketClient() {
	
		if( _socketClient == null && _socketAllowed) {
			synchronized(this) {
				if( _socketClient == null) { //While we were waiting it was set
					_socketClient = new SocketClient( getString(R.string.socket_url) );
					_socketClient.register(_offerController);
				}
			}
		}
		return _socketClient;
	}

	public static OfferController getOfferController() {
		return Application.getContext()._offerController;
	}
	
	/**
	 * Events are dropped silently while sockets are not allowed.
	 */
	public static void socketEvent( String eventName, JSONObject jsonObject) {
		if (Application.getContext()._socketAllowed)
			Application.getContext().getSocketClient().sendEvent(eventName, jsonObject);
	}

	public static void registerSocketEvents( SocketClient.EventListener socketClientEventListener ) {
		// This call may create the socket client as a side effect when sockets are allowed.
		SocketClient client = Application.getContext().getSocketClient();
		if ( Application.getContext()._socketAllowed && client != null) {
			client.register( socketClientEventListener );
		}
	}
	
	public static void unregisterSocketEvents( SocketClient.EventListener socketClientEventListener ) {
		SocketClient client = Application.getContext().getSocketClient();
		if ( Application.getContext()._socketAllowed && client != null) {
			client.unregister( socketClientEventListener );
		}
	}
	
	/**
	 * Defaults to false, so no socket is created until setSocketAllowed(true) is called.
	 */
	boolean _socketAllowed = false;
	
	public static void setSocketAllowed( boolean allowed ) {
		instance._socketAllowed = allowed;
	}
	
	/**
	 * True when at least one activity resolves the action under MATCH_DEFAULT_ONLY.
	 */
	public static boolean isIntentAvailable( String intent ) {
        final PackageManager packageManager = Application.getContext().getPackageManager();
        final Intent i = new Intent(intent);    
        List<ResolveInfo> list = packageManager.queryIntentActivities(i,  PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
	}
	
	/**
	 * Disposes the ORM before terminating the JVM with status 0.
	 */
	public static void exit( ) {
		ActiveAndroid.dispose();
		System.exit(0);
	}

    
    
    //////////////////////////////////////////////////////////////
	//
    // CarrierBilling
    //
	CarrierBillingController mCarrierBiller;
	
	/**
	 * Created on first call and reused afterwards.
	 */
	public static CarrierBillingController getCarrierBiller( ) {
		if( instance.mCarrierBiller == null ) {
	 		instance.mCarrierBiller = new CarrierBillingController();				
		}
		return instance.mCarrierBiller;
	}
	

	//////////////////////////////////////////////////////////////
	//
	// Misc
	//
	
	/**
	 * Fetch a boolean resource.
	 */
	public static boolean getBoolean( int resouceId ) {
		return instance.getResources().getBoolean(resouceId);
	}

	OrderItem mCurrentLibraryItem;
    
    public void setCurrentLibraryItem( OrderItem item ) {
    	mCurrentLibraryItem = item;
    }
    
    public OrderItem getCurrentLibraryitem () {
    	return mCurrentLibraryItem;
    }

	
	////////////////////////////////////////
	//
	// Keep socket alive while app is in background
	//

	int mCountActivities = 0;

	/**
	 * Swallows every Throwable so a failing teardown cannot kill the shared background thread.
	 */
	Runnable mStoppedRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				onEnterBackground();
			} catch (Throwable e) {
			}
		}
	};

	/**
	 * Cancels any pending teardown, so moving from one activity to the next keeps the socket.
	 */
	public static void incrementActivities() {
		instance.mCountActivities++;
		getBackgroundHandler().removeCallbacks(instance.mStoppedRunnable);
	}

	/**
	 * When the count reaches zero, teardown is rescheduled 500 ms later. For example, A stops
	 * (1→0) and schedules it, then B starts within 500 ms (0→1) and cancels it.
	 */
	public static void decrementActivities() {
		instance.mCountActivities--;
		
		if (instance.mCountActivities == 0) {
			getBackgroundHandler().removeCallbacks(instance.mStoppedRunnable);
			getBackgroundHandler().postDelayed(instance.mStoppedRunnable, 500);
		}
	}

	/**
	 * Disconnects and drops the reference, so the next getSocketClient builds a fresh client.
	 */
	public void destroySocketClient() {
	    if( _socketAllowed && instance._socketClient != null) {
	    	getSocketClient().disconnect();
			instance._socketClient = null;
	    }
	}

	 void onEnterBackground() throws Throwable {
		destroySocketClient();
	}
	 
	
	//////////////////////////////////////////////////////////////
	//
	// InAppBilling
	//

	InAppBillingController mIABController;
	
	/**
	 * @return the billing controller, or null if the application is not created yet
	 */
	public static InAppBillingController getInAppBillingController() {
		
		// Returns null instead of throwing when called before the Application exists.
		if( instance!=null ) {
		
			if( instance.mIABController==null ) {
				instance.mIABController = new InAppBillingController();
				instance.mIABController.init(instance, new InAppBillingController.EventListener() {
				
					@Override
					void onServiceConnected(IInAppBillingService service, InAppBillingController controller) {
						// The recovery task starts as soon as the service connects, before billing
						// support is checked.
						controller.startRecoveryTask();
						
						try {
							// Queries in-app billing API version 3; a response of 0 means
							// supported. A RemoteException leaves the flag unchanged.
							int response = service.isBillingSupported(3, instance.getPackageName(), "inapp");
								_googlePlayEnabled = response==0;
						}
						catch( RemoteException e ) {
						}
					}

					@Override
					void onInitialStoreSkuFound( InAppBillingController.SkuInfo skuInfo) {
						// For the first SKU that carries a currency: persists it, updates
						// playStoreCurrency, clears the controller cache and notifies every
						// registered listener.
						if( skuInfo != null && skuInfo.price_currency_code != null ) {
							PreferenceManager.getInstance().put( AccountPref.PLAY_CURRENCY, skuInfo.price_currency_code);
							playStoreCurrency = skuInfo.price_currency_code;
							InAppBillingController.clearCache(); 
							if (instance != null ) {
								for ( CurrencyChangedListener currencyListener : instance.mCurrencyListeners ) {
									currencyListener.onCurrency( skuInfo.price_currency_code );
								}
							}
						}
					}
				});
			}
			
			return instance.mIABController;
			
		}
		
		return null;	//App not ready?	
	}

	
	static String country = "US";
	static public String playStoreCurrency;
	/**
	 * Uses the current account's currency, or "USD" when no account is signed in.
	 */
	public static String getCurrency() {
		Account acc = BrunoApi.getInstance().getCurrentAccount();
		return acc!=null ? acc.getPlayStoreCurrency() : "USD";
	}

	/**
	 * Uses the account country, then the default locale's country if it has at least two
	 * characters, then "US". For example, a locale with an empty country and no account yields
	 * "US".
	 */
	public static String getCountry() {
		Account acc = BrunoApi.getInstance().getCurrentAccount();
		String country = null;
		if( acc!=null ) {
			country = acc.country;
		}
		if( country==null ) {
			String locale = Locale.getDefault().getCountry();
			country = locale!=null && locale.length()>1 ? locale : null;
		}
		return country!=null ? country : "US";
	}
	
	
	List<CurrencyChangedListener> mCurrencyListeners = new ArrayList<CurrencyChangedListener>();
	
	/**
	 * Duplicates are detected with equals and ignored.
	 */
	public void registerCurrencyChangeListener( CurrencyChangedListener listener) {
		if( ! mCurrencyListeners.contains( listener))
			mCurrencyListeners.add( listener);
	}
	
	public void unregisterListener( CurrencyChangedListener listener ) {
		mCurrencyListeners.remove( listener );
	}

	public interface CurrencyChangedListener {
		public void onCurrency( String currency);
	}

	/**
	 * Wipe cache files that have not been modified for two days.
	 */
	public static void clearOldCacheFiles() {
		clearOldFiles(Application.getContext().getCacheDir());
	}

	/**
	 * Recursively delete files modified over two days ago.
	 * @param dir
	 * @return number of bytes freed
	 */
	private static long clearOldFiles( File dir ) {
		// The cutoff is now minus two days, so a file last modified three days ago is deleted.
		// Directories are recursed into but never removed, even when emptied. The returned total
		// adds each file's length before the delete call.
		long spaceSaved = 0;
		long cutoff = System.currentTimeMillis()-Utils.MILLIS_PER_DAY*2; 
		
		if( dir != null && dir.isDirectory()) {
	        for( File file : dir.listFiles() ) {
	        	if( file.isFile() && file.lastModified() <cutoff ) {
	        		spaceSaved += file.length();
	        		file.delete();
	 	        }
	        	else if( file.isDirectory() ) {
	        		spaceSaved += clearOldFiles( file );
	        	}
	        }
	    }
	    return spaceSaved;
	}

	/**
	 * Returns null when no string resource has that name.
	 */
	public static String getStringFor( String key ) {
		int id = getStringId( key );
		return id!=-1 ? getContext().getString( id ) : null;
	}
	
	/**
	 * Finds the R.string field whose name equals the key and reads its static int value. For
	 * example, "okay" yields the id of R.string.okay. Returns -1 when no field matches.
	 */
	public static int getStringId( String key ) {
		Field f = null;
		int id = -1;
		try {
			f = (Field)R.string.class.getField( key );
		} catch (SecurityException e) {
			//
		} catch (NoSuchFieldException e) {
			//
		}
		if( f!=null ) {
			try {
				id = f.getInt(null);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return id;
	}

	/**
	 * Screen off disconnects and screen on reconnects. Either acts only on a socket client that
	 * already exists while sockets are allowed; this receiver never creates one.
	 */
	void initScreenOffListener() {
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
			    if( _socketClient != null && _socketAllowed) {
			        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			            _socketClient.disconnect();
			        }
			        else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			            _socketClient.reconnectIfNeeded();
			        }
			    }
			}
		}, intentFilter);
	}

	////////////////////////////////////////
	//
	// Auth
	//
	
	public static String getAuthCallbackScheme() {
		return "auth-cb";
	}	
	
	
	/**
	 * Returns the currentBook field inherited from DLReaderApplication.
	 */
	public static RMBook getCurrentBook() {
		return instance.currentBook;
	}
	
	
	/**
	 * Submits the task and blocks the caller until it finishes. An interruption or a failure
	 * inside the task is only printed, not rethrown.
	 */
	public static void executeRMSDKOperation( Runnable r ) {
		Future<?> future = submitRMSDKOperation( r );
		try {
			future.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}
	
	public static LiFoThreadPoolExecutor getLiFoThreadPoolExecutor() {
		return mLifoExecutor;
	}

	/**
	 * Returns the static executor inherited from DLReaderApplication.
	 */
	public static Executor getRMSDKExecutor() {
		return DLReaderApplication.executor;
	}
	
	/**
	 * Same blocking pattern as executeRMSDKOperation, applied to the fulfillment submission.
	 */
	public static void executeFullfillmentOperation( Runnable r ) {
		Future<?> future = submitFulfillmentOperation( r );
		try {
			future.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}
	
	

	public static SyncProvider getSyncProvider( ) {
		return getSyncProvider( true );
	}
	
	/**
	 * getTimestamps matters only on the first creation; later calls return the existing provider
	 * whatever the argument.
	 */
	public static SyncProvider getSyncProvider( boolean getTimestamps ) {
		if (mSyncProvider == null) {
			mSyncProvider = new SyncProvider(getTimestamps);
		}
		return mSyncProvider;
	}
	
	/**
	 * Always replaces the provider with a new one built with getTimestamps set to true.
	 */
	public static void resetSyncProvider( ) {
		mSyncProvider = new SyncProvider(true);
	}

	public static boolean hasFacebookId() {
		return ! TextUtils.isEmpty(getContext().getString( R.string.facebook_app_id ));
	}

    /**
     * Runs on the background thread and requires a non-null, non-finishing activity plus a network
     * connection. The 1-to-2 migration runs first; the 0-to-2 migration runs only if it returns
     * false. A ConnectException is ignored, and any other exception is posted as a trace.
     */
    public static void migrateBookmarksIfNeeded(final Activity activity) {
    	Application.executeBackground(new Runnable() {
			
			@Override
			public void run() {
				try {
					if(activity!=null &&
							!activity.isFinishing() &&
							NetworkUtil.isNetworkConnected(activity) &&
							!BookmarkMigrator1to2.migrateIfNeeded(activity)) {
						
						BookmarkMigrator0to2.migrateIfNeeded(activity);
						
					}
				} catch (ConnectException e) {
					
				} catch (Exception e) {
					String error = "[migrateIfNeeded] Could not migrate bookmark data";
					ExceptionHandler.postTrace(new StackDump(error, e));
				}
			}
		});
        
	}
	 
}

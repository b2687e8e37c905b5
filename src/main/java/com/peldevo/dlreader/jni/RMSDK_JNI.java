package com.peldevo.dlreader.jni;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import com.peldevo.dlreader.DLReaderApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

///////////////////////////////////////////////////////////////////////////
//
//     Anything native code (JNI) related gets done in this class. If you are looking for
//     something JNI related, look here.
//
///////////////////////////////////////////////////////////////////////////

public final class RMSDK_JNI 
{	
	// calling this forces the static block to run, which ensures that the dll is loaded by the system
	static void checkThread() {
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Private members
	//
	
	 private static final String TAG = "DL Reader [RMSDK_JNI]";
	 private static final String ANDROID_ID = "AndroidID";
	
	/**
	 * Static and shared by all instances; each constructor call or setCurrentContext replaces it
	 * for every caller.
	 */
	private static Context m_context = null;
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Constructor, etc.
	//
		
	
	static
	{
		// Loads the native library when this class is initialised; every native method here
		// resolves only after this runs.
		System.loadLibrary( "dlreader-jni" );
	}
	
	// make sure this is never called
	public Object clone() throws CloneNotSupportedException
	{
	    throw new CloneNotSupportedException();
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// JNI init stuff. SDK loading starts here.
	//
	
        
    public native void initRMSDK( String dataPath, String persistentPath, String resourcePath, String license );

    /**
     * Only stores the context; native SDK setup happens later in initRMSDK.
     */
    public RMSDK_JNI( Context context, DisplayMetrics dmInfo ) 
    {
    	m_context = (Context)context;
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Utility & data accessor methods
	//
	
	public static Context getContext()
	{
		return m_context;
	}
	
	public static void setCurrentContext( Context context )
	{
		m_context = context;
	}
	
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Native File Access Routines
	//
    
	// Read all the data from the stream into memory and close it
	private byte[] streamToBytes(InputStream is) 
	{
		// Reads in 1024-byte chunks and always closes the input stream. On an IOException it logs
		// and returns whatever was read so far, which may be an empty array.
		ByteArrayOutputStream os = new ByteArrayOutputStream();           
		byte[] buffer = new byte[1024];
		int len;
		try {
			while ((len = is.read(buffer)) != -1) 
			{
				os.write(buffer, 0, len);
			}
		} 
		catch (IOException ex) 
		{
			Log.e( TAG, "streamToBytes IOException: ", ex );
		}
		finally
		{
			try {
				is.close();
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		byte[] bytes = os.toByteArray();
		return bytes;	
	}

      /**
       * Returns the asset's full contents, or null if the asset cannot be opened. The stream may
       * already be closed by streamToBytes; the finally block closes it again and ignores any
       * error.
       */
      public byte[] getAssetBytes( String assetName ) {
          Resources res = m_context.getResources();
          AssetManager assetManager = res.getAssets();
          InputStream is = null;
  		  byte[] bytes;
          try {
              is = assetManager.open( assetName );
              if ( is != null ) {
                  bytes = streamToBytes( is );
                  RMLog.d( TAG, "getAssetBytes( " + assetName + " ) returned " + Integer.toString( bytes.length ) + " bytes" ); 
              }
              else {
                  Log.e( TAG, "Cannot locate asset: " + assetName );
                  return null;
              }
          } catch ( IOException ex ) {
              Log.e( TAG, "getAssetBytes IOException: ", ex );
              return null;
          } finally {
              try {
                  if ( is != null ) {
                      is.close();
                  }
              } catch ( IOException ignore ) {}
          }
          return bytes;
      }
	

    
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Device information
    //

	private String getAndroidID() 
	{
		/*************************************
		 * Attempts to get the hardware key from the android device.
		 * If there isn't one available it returns a random value
		 ***************************************/
		// Try to get the Android ID
		String myAndroidID = Settings.System.getString(getContext().getContentResolver(), Settings.System.ANDROID_ID);
		// Falls back to a stored random ID when the system gives null or an empty string.
		if (myAndroidID == null || myAndroidID.equals(""))
		{
			// If it fails to get the device ID then check to see if a random value has previously been created.
			
			SharedPreferences viewerPreferences = ((DLReaderApplication)getContext()).getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE);
			myAndroidID = viewerPreferences.getString(ANDROID_ID, "");
			
			if (myAndroidID == "")
			{
				// If there was no random value in the preferences then create a new one and save it in the preferences
				myAndroidID = UUID.randomUUID().toString();
				// Saving the generated UUID lets later calls return the same ID instead of a new
				// random one each time.
				SharedPreferences.Editor viewerPreferencesEditor = viewerPreferences.edit();
				viewerPreferencesEditor.putString(ANDROID_ID, myAndroidID);
				viewerPreferencesEditor.commit();
			}
		}
		return myAndroidID;
	}
	
	// Returns the device model, or a default name if none is available.
    private String getAndroidDeviceName() 
    {
    	String machineName = android.os.Build.MODEL;
    	// A null or empty model name becomes a fixed default, so callers never get an empty name.
    	if (machineName == null || machineName.equals(""))
    	{
    		machineName = "MyAndroidDevice";
    	}
    	return machineName;
    }	

    // Private methods
    // 
    // Get the default absolute path to the folder where the app's private files are saved,
    // using the current context
    private String getAndroidAppPrivateStoragePath() 
    {
    	// Uses whichever context was stored most recently.
    	File privateStoragePath = m_context.getFilesDir();
    	return privateStoragePath.toString();
    }

}

package com.welbelor.core;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.util.LruCache;

import com.welbelor.util.ExceptionUtil;
import com.welbelor.util.NetworkUtil;
import com.welbelor.util.RestException;
import com.welbelor.util.SafeFileOutputStream;
import com.welbelor.util.Strings;
import com.welbelor.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpEntity;

/** This class fetches, returns, and caches images.
 *
 * We cache only decompressed bitmaps in memory.
 *
 * We always download them to a file when they are FIRST requested and store them in the
 * application's cache directory.
 */

public class CoverImageManager {

	final static private String TAG = Application.TAG("CoverImageManager");
	static private final boolean DEBUG = false;

	//////////// SINGLETON
	static private CoverImageManager instance;  // singleton

	final static private File IMAGE_CACHE_PATH = new File(Application.getContext().getCacheDir().getAbsolutePath() +
		File.separator + "covers");

	// Ensure cache path exists.
	static {
		ensureCachePath();
	}  // end static()

	static private void ensureCachePath() {
		if (! IMAGE_CACHE_PATH.exists())
			IMAGE_CACHE_PATH.mkdir();
	}  // end ensureCachePath()
	////////////

	private final Set<String> workingUrls = new HashSet<String>();
	
	private final LruCache<String, Bitmap> cache;

	/**
	 * The cache budget is in KB, e.g. a 64 MB heap gives 65536 KB, of which a quarter, 16384 KB,
	 * holds bitmaps.
	 */
	private CoverImageManager() {
		// Maximum memory available to the VM, in KB.
		final int maxKbMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

		// Use 1/4 of the available memory for the cache.
		final int cacheSize = maxKbMemory / 4;  // This value is KB.

		cache = new LruCache<String, Bitmap>(cacheSize) {
		    @Override
		    @TargetApi(12)
		    protected int sizeOf(String key, Bitmap bitmap) {
		        // The cache size will be measured in kilobytes rather than number of items.
		        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ?
	                          bitmap.getByteCount() / 1024 :
	                          // Older versions - assume 3 bytes per pixel (no alpha)
	                          bitmap.getWidth() * bitmap.getHeight() * 3 / 1024;
		    }
		};
    }  // end CoverImageManager()
	

	/**
	 * The method is already synchronized on the class, so creation happens once.
	 */
	public synchronized static CoverImageManager getInstance() {
		if (instance == null) {
			synchronized(TAG) { instance = new CoverImageManager(); }
		}
		return instance;
	}

	public Bitmap getCachedImage(String coverUrl) {
		String cacheKey = getCacheFileName(coverUrl);
        return cache.get(cacheKey);
	}

	// Returns null if the url is null or the image could not be obtained.
	public Bitmap getImage(String coverUrl)
	{
        Bitmap img = null;

        if (coverUrl == null) return img;

        String cacheKey = getCacheFileName(coverUrl);
        img = getImage(cacheKey, coverUrl);

        return img;
	}  // end getImage()

    // Looks in the memory cache, then the file cache, then fetches from the network.
	private Bitmap getImage(String cacheKey, String coverUrl) {
        Bitmap img = null;

        File file = getImageFile(cacheKey);

		img = cache.get(cacheKey);

        if (img != null) {
            return img;
        }

        // Get file first, then image.
        try {
            if (file.exists() && file.isFile()) {
                img = BitmapFactory.decodeFile (file.getAbsolutePath());  // TODO: supply options
                if (img != null) {
                    cache.put(cacheKey, img);
                    // Touching the file records its most recent use on disk.
                    file.setLastModified(System.currentTimeMillis());
                }
                return img;
            }

            // A URL already being fetched by another thread returns null instead of downloading it
            // twice.
            synchronized(workingUrls) {  // make sure we're not currently working this Url
                if (workingUrls.contains(coverUrl)) {
                    return null;  // just return null and pick up the value when the fetch completes.
                }
                workingUrls.add(coverUrl);  // add URL to our working set while we fetch the file.
            }
                
            // The finally block always removes the URL from the working set, even if the fetch
            // throws, so later calls can retry it.
            try { img = fetchFromNetwork(cacheKey, coverUrl, file); }
            finally {
                // remove from working set once the fetch is done, whether or not it succeeded
                synchronized(workingUrls) {
                    workingUrls.remove(coverUrl);
                }
            }
        }
        catch(Exception e)
        {
        	// TODO: this masks file i/o errors. should handle them differently if possible
            // TODO: should handle network problem differently.
        }

        return img;
    }  // end getImage()


	// This just returns the File object, it does not check to see if the file actually exists and should not be used
	// without surrounding figure checking.
    public File getImageFile(String cacheKey)
    {
        return new File(IMAGE_CACHE_PATH.getAbsoluteFile() + File.separator + cacheKey);
    }

    // This takes an URL not a cacheKey.
    public boolean hasImageFile(String coverUrl)
    {
        String cacheKey = getCacheFileName(coverUrl);
        File file = getImageFile(cacheKey);
        return file.isFile();
    }

	/**
	 * Recreates the cache directory first, because the system may clear the cache directory while
	 * the app runs.
	 */
	public Bitmap fetchFromNetwork(String cacheKey, String coverUrl, File file) throws IOException, FileNotFoundException
	{
        ensureCachePath();
        saveImageFromNetwork(coverUrl, file);
        Bitmap img = null;
        if (file.isFile()) {
            img = BitmapFactory.decodeFile (file.getAbsolutePath());
            if (img != null) {
                cache.put(cacheKey, img);
            }
        }
        return img;
	}


	/**
	 * If no entity or stream is returned, nothing is written, and the caller then finds no file.
	 */
	public void saveImageFromNetwork(String coverUrl, File file) throws IOException, FileNotFoundException
	{
        HttpEntity entity = getNewCoverImage(coverUrl);
        InputStream is = null;
        if (entity != null) {
            is = entity.getContent();
        }

        try {
            if (is != null) {
                try {
                    SafeFileOutputStream fos = new SafeFileOutputStream(file);
                    try
                    {
                        byte[] buffer = new byte[8192];
                        int n;

                        while ( ( n = is.read(buffer) ) != -1) {
                            fos.write(buffer, 0, n);
                        }
                    }
                    finally { //not concerned with the chance that this fails.
                        fos.close();
                    }
                } finally {
                    is.close();
                }
            }

        } finally {
            // NetworkUtil may return this; must consume to release stream pool.
            Utils.consumeNoException(entity);
        }
	}


    /**
     * Both the cache key and the file name are the MD5 of the URL, so one name works for memory
     * and disk.
     */
    public String getCacheFileName(String coverUrl)
    {
        // md5 hash. prevents possibly-errant characters.
        return Strings.getMd5Hash(coverUrl);
    }

    /**
     * Returns null on any failure; the status checks here lead to no further action.
     */
    private HttpEntity getNewCoverImage(String coverUrl) {
        HttpEntity entity = null;

        try {
            entity = NetworkUtil.getAsEntity(Application.getHttpClient(), coverUrl, null);  // exceptions for flow control
        }
        catch (Exception e) {
            // Figure out what type of rest error we have, etc.
            RestException re = ExceptionUtil.findCause(e, RestException.class);

            if (re != null &&
                re.getStatusCode() != 404 &&  // 404 means file not found
                re.getStatusCode() != 403) {  // 403 means forbidden

                if (re.getStatusCode() == 500) {
                }
            }
        }

        return entity;
    }  // end getNewCoverImage()

}  // end class CoverImageManager

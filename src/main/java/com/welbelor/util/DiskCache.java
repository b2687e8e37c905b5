/*
 * Stores serialized values on disk, one file per URL under the app's cache directory. Each file is
 * named by the hex MD5 of the URL's bytes. get touches a file's modification time, and cleanOld
 * sorts by that time, so a full disk removes the longest-unused half. Writes run in the
 * background, so a get right after put may not see the value yet.
 */
package com.welbelor.util;

import com.nullwire.trace.ExceptionHandler;
import com.welbelor.core.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

public class DiskCache<T> {
    public static final boolean DEBUG = false;
    
    String cachePath;

    public DiskCache(String subDir) {
        cachePath = Application.getContext().getCacheDir().getAbsolutePath() 
                + "/" + subDir;
        
        // migrate data to cache
        File oldCacheDir = new File(Application.getContext().getFilesDir().getAbsolutePath() + "/" + subDir);
        File cacheFile = new File(cachePath);
        if(oldCacheDir.isDirectory()) {
            oldCacheDir.renameTo(cacheFile);
        }

        ensureCachePath(cacheFile);
    }
    
    private void ensureCachePath(File cacheFile) {
        // A plain file at the cache path is replaced by a directory, and a missing path is created
        // together with its parents.
        if(cacheFile.isFile()) {
            cacheFile.delete();
            cacheFile.mkdirs();
        }
        else if(!cacheFile.isDirectory()) {
            cacheFile.mkdirs();
        }
    }

    private File getCacheFile(String url) {
        MessageDigest m;
        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
        m.update(url.getBytes());
        // BigInteger drops leading zero digits, so a digest starting with byte 0x0a gives a name
        // that begins with "a" and is shorter than 32 characters; distinct digests still give
        // distinct names.
        String urlMd5 = new BigInteger(1, m.digest()).toString(16);
        String cacheFile = cachePath + "/" + urlMd5;
        File file = new File(cacheFile);
        return file;
    }
    
    public T get(String url) throws IOException {
        T result = null;
        File file = getCacheFile(url);
        if(file.isFile()) {
            // Touching the file marks it as recently used for cleanOld.
            file.setLastModified(System.currentTimeMillis());
            FileInputStream fis = new FileInputStream(file);
            ObjectInputStream ois = new ObjectInputStream(fis);
            try {
                @SuppressWarnings("unchecked")
                T o = (T) ois.readObject();
                result = o;
            }
            catch(ClassNotFoundException e) { // class changed since object was written
                // The stale file is left in place and null is returned.
                Utils.sendAndLog("cached object no longer valid", e);
            }
            finally {
                ois.close();
                fis.close();
            }
        }
        return result;
    }
    
    public void put(final String url, final T data) {
        Application.executeBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // The directory is ensured again on each write in case it was removed after
                    // construction.
                    ensureCachePath(new File(cachePath));
                    File file = getCacheFile(url);
                    FileOutputStream fout = new SafeFileOutputStream(file);
                    ObjectOutputStream oos = new ObjectOutputStream(fout);
                    try {
                        oos.writeObject(data);
                    }
                    finally {
                        oos.close();
                        fout.close();
                    }
                } catch (IOException io) {
                    // ENOSPC: disk full? -> trim cache
                    if(io.getMessage().contains("ENOSPC") 
                            || io.getMessage().contains("No space left on device")) {
                        // Only the oldest half of the files is deleted; the value that failed to
                        // write is not retried.
                        cleanOld();
                    }
                    else {
                        ExceptionHandler.postTrace(io);
                    }
                }
            }
        });
    }
    
    public void remove(String url) throws IOException {
        File file = getCacheFile(url);
        if(file.isFile()) {
            file.delete();
        }
    }

    public int cleanOld() {
        File cacheDir = new File(cachePath);
        File[] files = cacheDir.listFiles();
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
            }
        });

        // remove the older half of the cached files
        int removeCount = files.length/2;
        // Integer division rounds down: 7 files remove the 3 oldest, and a single file removes
        // none.
        for(int i=0; i<removeCount; i++) {
            File file = files[i];
            file.delete();
        }
        
        return removeCount;
    }
}

/*
 * Keeps the phrase list as a CSV file in the app cache directory. When the single instance is
 * created, it first copies the bundled asset into the cache if no file is there. It then
 * overwrites the file on a background thread with the remote list, but only when the theme
 * supplies a URL. Each fetch rereads the file, so a finished download takes effect at the next
 * fetch. Read and copy failures are reported through the exception handler, leaving the older file
 * or an empty list.
 */
package com.welbelor.dirty;

import com.nullwire.trace.ExceptionHandler;
import com.welbelor.core.Application;
import com.welbelor.util.NetworkUtil;
import com.welbelor.util.SafeFileOutputStream;
import com.welbelor.util.StackDump;
import com.welbelor.util.Theme;
import com.welbelor.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;

    public class Config {

    private static final String  TAG = Application.TAG("Config");
    private static final boolean DEBUG = false;
    private static final String  FILE_NAME = "dirty_words.csv";

    private static final File CACHE_PATH = new File(Application.getContext().getCacheDir().getAbsolutePath() + File.separator + FILE_NAME);

    private static Config _instance;
    /**
     * Creates the instance on first use; creating it does disk I/O and starts the download.
     */
    public static Config getInstance() {
        if (_instance == null) {
            synchronized(CACHE_PATH) {
                _instance = new Config();
            }
        }
        return _instance;
    }

    private Config() {
        // The asset copy runs synchronously before the download is queued, so a file exists for
        // the first fetch.
        copyToCacheIfNeeded();
        Application.executeBackground(new Runnable() {
            public void run() {
                copyFromRemote();
            }
        });
    }

    /**
     * Each line becomes one ConfigPhrase; if reading fails partway, the phrases parsed before the
     * failure are returned.
     */
    private List<ConfigPhrase> readFileCache() {
        List<ConfigPhrase> all = new ArrayList<ConfigPhrase>();
        try {
            FileInputStream fis = new FileInputStream(CACHE_PATH);
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            try {
                String line;
                while ((line = br.readLine()) != null) {
                    ConfigPhrase phrase = new ConfigPhrase(line);
                    all.add(phrase);
                }
            } finally {
                br.close();
            }
        } catch (IOException e) {
            String error = "could not read dirty word config";
            ExceptionHandler.postTrace(new StackDump(error, e));
        }
        return all;
    }


    private void copyToCacheIfNeeded() {
        if (!CACHE_PATH.isFile()) {
            try {
                InputStream in = Application.getContext().getAssets().open(FILE_NAME);
                writeToCachePath(in);
                in.close();
            } catch (IOException e) {
                String error = "could not copy from Asset to CachePath";
                ExceptionHandler.postTrace(new StackDump(error, e));
            }
        }
    }

    /**
     * Streams the input into the cache file in 1 KB chunks and always closes the output; the
     * caller closes the input.
     */
    private void writeToCachePath(InputStream in) throws FileNotFoundException, IOException {
        OutputStream out = new SafeFileOutputStream(CACHE_PATH);
        try {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1){
                out.write(buf, 0, len);
            }
        } finally {
            out.close();
        }
    }


    /**
     * Without a URL the cached copy stays as it is; a failed connection is ignored quietly, while
     * any other failure is reported.
     */
    private void copyFromRemote() {
        if (Theme.getInstance().dirtyWordUrl() != null) {
            try {
                HttpEntity entity = NetworkUtil.getAsEntity(Application.getHttpClient(),
                        Theme.getInstance().dirtyWordUrl(), null);
                InputStream in = entity.getContent();
                writeToCachePath(in);
                in.close();
                Utils.consumeNoException(entity);
            } catch (ConnectException e) {
                // no connection: keep the cached list
            } catch (Exception e) {
                String error = "could not get new dirty list";
                ExceptionHandler.postTrace(new StackDump(error, e));
            }
        }
    }


    /**
     * Levels are cumulative: asking for level 2 returns phrases of levels 0, 1 and 2.
     */
    public List<ConfigPhrase> fetch(int level)
    {
        List<ConfigPhrase> all = readFileCache();
        List<ConfigPhrase> arrayList = new ArrayList<ConfigPhrase>();

        for (ConfigPhrase phrase : all) {
            if (phrase.level <= level) {
                arrayList.add(phrase);
            }
        }
        return arrayList;
    }
}

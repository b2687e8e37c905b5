/*
 * Wraps Android SharedPreferences so that each Saveable enum type gets its own preferences file
 * and each constant is a key inside it. Callers get the shared instance through getInstance, which
 * first fixes a static file-name prefix, then read or write values through the typed put and get
 * methods. The put, remove, clear, get and getAll methods all hold one write lock, and each put,
 * remove and clear returns the result of a synchronous commit().
 */
package com.welbelor.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.pf.bruno.R;
import com.welbelor.core.Application;
import com.welbelor.util.Strings;

import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class PreferenceManager {
    private static final String TAG = Application.TAG("PreferenceManager");
    private static final boolean DEBUG = false;

    /**
     * Created eagerly; the file-name prefix is set on the first getInstance call, not here.
     */
    private static final PreferenceManager instance = new PreferenceManager();
    /**
     * Null until getInstance runs, then either "" or a prefix derived from the api_url string
     * ending in ":"; while it is null or empty, writable and open use bare class names.
     */
    private static String prefPrefix;

    ReentrantReadWriteLock locker = new ReentrantReadWriteLock();

    public static PreferenceManager getInstance() {
        // temporary hack to get from old prefs to new, per store prefs
        if (prefPrefix == null) {
            // check to see if the old ones are there
            SharedPreferences legacyAccountPrefs = Application.getContext().getSharedPreferences(AccountPref.class.getSimpleName(), Context.MODE_PRIVATE);
            SharedPreferences legacyAppPrefs = Application.getContext().getSharedPreferences(AppPref.class.getSimpleName(), Context.MODE_PRIVATE);
            // Only the AccountPref and AppPref files are checked; an entry in either keeps every
            // group on unprefixed file names, so existing data stays readable.
            if (legacyAccountPrefs.getAll().size() > 0 || legacyAppPrefs.getAll().size() > 0) {
                // set the prefPrefix to none
                prefPrefix = "";
            } else {
                // get the remote server api
                String api = Application.getContext().getString(R.string.api_url);
                // Non-word characters are stripped from the Strings.getMd5Base64 result, so e.g.
                // "a+b/c==" gives prefix "abc:" and AccountPref data goes to file
                // "abc:AccountPref"; different api_url values get separate files.
                prefPrefix = Strings.getMd5Base64(api).replaceAll("\\W+", "") + ":";
            }
        }
        return instance;
    }

    // clears every preference group except AppPref, which holds the device key
    public void clearAllExceptDeviceKey() {
        locker.writeLock().lock();
        try {
            // clearSavable takes no lock itself and relies on the write lock held here.
            clearSavable(AccountPref.class);
            clearSavable(DownloadPref.class);
            clearSavable(ReaderPref.class);
            clearSavable(ResponsePref.class);
            clearSavable(StorePref.class);
            clearSavable(WidgetPref.class);
        } finally {
            locker.writeLock().unlock();
        }
    }

    /**
     * Empties one group's whole file; callers must already hold the write lock.
     */
    private void clearSavable(Class<? extends Saveable> type) {
        Editor e = writable(type);
        e.clear();
        e.commit();
    }

    /**
     * The file is chosen from the runtime class of the constant, so every constant of one enum
     * edits the same file.
     */
    public Editor writable(Saveable saveable) {
        return writable(saveable.getClass());
    }

    Editor writable(Class<? extends Saveable> type) {
        final SharedPreferences prefs;
        String key;
        if (prefPrefix != null && prefPrefix.length() > 0) {
            key = prefPrefix + type.getSimpleName();
        } else {
            key = type.getSimpleName();
        }
        // From API 11 on, MODE_MULTI_PROCESS is added so the file is rechecked on disk when
        // opened, as other processes may have changed it.
        if (Application.SDK_INT >= 11) {
            prefs = Application.getContext().getSharedPreferences(key, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        } else {
            prefs = Application.getContext().getSharedPreferences(key, Context.MODE_PRIVATE);
        }
        return prefs.edit();
    }

    SharedPreferences open(Saveable saveable) {
        return open(saveable.getClass());
    }

    /**
     * Uses the same file-name rule as writable, but opens with MODE_PRIVATE only.
     */
    SharedPreferences open(Class<? extends Saveable> type) {
        return Application.getContext().getSharedPreferences(prefPrefix != null && prefPrefix.length() > 0 ? prefPrefix + type.getSimpleName() : type.getSimpleName(), Context.MODE_PRIVATE);
    }


    public boolean put(Saveable saveable, String value) {
        locker.writeLock().lock();
        try {
            Editor editor = writable(saveable);
            // The key comes from the constant's getKey, e.g. AppPref.deviceKey writes ".deviceKey"
            // in the AppPref file.
            editor.putString(saveable.getKey(), value);
            return editor.commit();
        } finally {
            locker.writeLock().unlock();
        }
    }

    public boolean put(Saveable saveable, Boolean value) {
        locker.writeLock().lock();
        try {
            Editor editor = writable(saveable);
            // The value is unboxed here, so a null Boolean throws NullPointerException before
            // anything is written.
            editor.putBoolean(saveable.getKey(), value);
            return editor.commit();
        } finally {
            locker.writeLock().unlock();
        }
    }

    public boolean put(Saveable saveable, float value) {
        locker.writeLock().lock();
        try {
            Editor editor = writable(saveable);
            editor.putFloat(saveable.getKey(), value);
            return editor.commit();
        } finally {
            locker.writeLock().unlock();
        }
    }

    public boolean put(Saveable saveable, int value) {
        locker.writeLock().lock();
        try {
            Editor editor = writable(saveable);
            editor.putInt(saveable.getKey(), value);
            return editor.commit();
        } finally {
            locker.writeLock().unlock();
        }
    }

    public boolean put(Saveable saveable, long value) {
        locker.writeLock().lock();
        try {
            Editor editor = writable(saveable);
            editor.putLong(saveable.getKey(), value);
            return editor.commit();
        } finally {
            locker.writeLock().unlock();
        }
    }

    public boolean remove(Saveable saveable) {
        locker.writeLock().lock();
        try {
            Editor editor = writable(saveable);
            // Removes only this constant's key; other keys in the group are kept.
            editor.remove(saveable.getKey());
            return editor.commit();
        } finally {
            locker.writeLock().unlock();
        }
    }

    /**
     * Empties every key of the given group and reports whether the commit succeeded.
     */
    public boolean clear(Class<? extends Saveable> type) {
        locker.writeLock().lock();
        try {
            Editor editor = writable(type);
            editor.clear();
            return editor.commit();
        } finally {
            locker.writeLock().unlock();
        }
    }

    public int getInt(Saveable saveable, int defValue) {
        // Reads take the write lock too, so reads and writes through this object run one at a
        // time.
        locker.writeLock().lock();
        try {
            SharedPreferences pref = open(saveable);
            // Returns defValue when the key is absent; a value stored under this key with another
            // type makes SharedPreferences throw ClassCastException.
            return pref.getInt(saveable.getKey(), defValue);
        } finally {
            locker.writeLock().unlock();
        }
    }

    public String getString(Saveable saveable, String defValue) {
        locker.writeLock().lock();
        try {
            SharedPreferences pref = open(saveable);
            return pref.getString(saveable.getKey(), defValue);
        } finally {
            locker.writeLock().unlock();
        }
    }

    public float getFloat(Saveable saveable, float defValue) {
        locker.writeLock().lock();
        try {
            SharedPreferences pref = open(saveable);
            return pref.getFloat(saveable.getKey(), defValue);
        } finally {
            locker.writeLock().unlock();
        }
    }

    public long getLong(Saveable saveable, long defValue) {
        locker.writeLock().lock();
        try {
            SharedPreferences pref = open(saveable);
            return pref.getLong(saveable.getKey(), defValue);
        } finally {
            locker.writeLock().unlock();
        }
    }

    public boolean getBoolean(Saveable saveable, boolean defValue) {
        locker.writeLock().lock();
        try {
            SharedPreferences pref = open(saveable);
            return pref.getBoolean(saveable.getKey(), defValue);
        } finally {
            locker.writeLock().unlock();
        }
    }

    /**
     * Returns every pair in the constant's group, not just its own key, since the constant only
     * selects the file.
     */
    public Map<String, ?> getAll(Saveable saveable) {
        locker.writeLock().lock();
        try {
            SharedPreferences pref = open(saveable);
            return pref.getAll();
        } finally {
            locker.writeLock().unlock();
        }
    }

    /**
     * Null until getInstance has been called at least once.
     */
    public static String getPrefPrefix() {
        return prefPrefix;
    }
}

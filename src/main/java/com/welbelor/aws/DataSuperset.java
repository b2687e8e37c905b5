/*
 * Presents a chain of Cognito sync datasets named base plus "01", "02" and so on as one Map of
 * strings, letting entries spread past the per-dataset size and record caps checked in canFitData.
 * Reads walk the chain in order through getUsedDatasets, which stops at the first missing name.
 * Writes replace a key where it already exists, else go into the first dataset with room, else
 * open the dataset after the last full one. Dataset handles opened by name are cached in
 * mDatasetMap. Null keys and values are not stored, and containsValue is not supported.
 */
package com.welbelor.aws;

import android.annotation.SuppressLint;

import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.DatasetMetadata;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataSuperset implements Map<String, String> {

    public static final String BOOKMARKS = "marks";
    /**
     * Splits a name into a lazily matched prefix and all its trailing digits, e.g. "marks07" into
     * "marks" and "07".
     */
    final static Pattern LAST_DIGITS_PATTERN = Pattern.compile("(.+?)(\\d+)$");

    /**
     * Per-dataset caps used by canFitData: 2 * 1024 * 1024 = 2,097,152 and 1024 records.
     */
    long MAX_BYTES = 2 * 1024 * 1024;
    long MAX_RECORDS = 1024;

    String mBaseName;
    CognitoSyncManager mSyncManager;
    Map<String, Dataset> mDatasetMap = new HashMap<String, Dataset>();

    public DataSuperset(CognitoSyncManager syncManager, String baseName) {
        mSyncManager = syncManager;
        mBaseName = baseName;
    }

    /**
     * Start of every chain: base name "marks" gives "marks01".
     */
    String firstDatasetName() {
        return mBaseName + "01";
    }

    public Iterable<Dataset> getUsedDatasets() {
        return new Iterable<Dataset>() {

            @Override
            public Iterator<Dataset> iterator() {
                return new Iterator<Dataset>() {

                    // The dataset list is read once when the iterator is created, so datasets made
                    // during iteration are not seen.
                    List<DatasetMetadata> metadataList = mSyncManager.listDatasets();
                    String nextName = firstDatasetName();
                    DatasetMetadata nextMetadata = null;

                    // Succeeds only if the next expected name is in the list; a gap ends the walk,
                    // e.g. with marks01, marks02 and marks04 present only the first two are
                    // visited.
                    @Override
                    public boolean hasNext() {
                        nextMetadata = null;
                        for (DatasetMetadata meta : metadataList) {
                            if (meta.getDatasetName().equals(nextName)) {
                                nextMetadata = meta;
                                return true;
                            }
                        }
                        return false;
                    }

                    // Relies on nextMetadata set by the preceding hasNext call, so each next must
                    // follow a hasNext that returned true, as a for-each loop does.
                    @Override
                    public Dataset next() {
                        nextName = nextNameIndex(nextName);
                        return getDataset(nextMetadata.getDatasetName());
                    }

                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException("remove not supported!");
                    }
                };
            }
        };
    }


    /**
     * Opens or creates the dataset once per name and reuses the cached handle afterwards.
     */
    Dataset getDataset(String name) {
        Dataset result = mDatasetMap.get(name);
        if (result == null) {
            result = mSyncManager.openOrCreateDataset(name);
            mDatasetMap.put(name, result);
        }
        return result;
    }

    /**
     * @param name - The existing name with a numeric part at the end
     * @return A modification of the number at the end of the name
     */
    @SuppressLint("DefaultLocale") String nextNameIndex(String name) {
        // Example: "marks01" gives "marks02", "marks09" gives "marks10", and "marks99" gives
        // "marks100" since %02d only pads to two digits; a name without trailing digits gives
        // firstDatasetName().
        String result = null;
        Matcher matcher = LAST_DIGITS_PATTERN.matcher(name);
        if (matcher.matches()) {
            int nextNumber = Integer.parseInt(matcher.group(2)) + 1;
            String nameOnly = matcher.group(1);
            result = String.format("%s%02d", nameOnly, nextNumber);
        } else {
            result = firstDatasetName();
        }
        return result;
    }

    @Override
    public void clear() {
        // Deletes each dataset in the chain, then drops the cached handles so later lookups reopen
        // by name.
        for (Dataset dataset : getUsedDatasets()) {
            dataset.delete();
        }
        mDatasetMap.clear();
    }

    @Override
    public boolean containsKey(Object key) {
        if (key != null) {
            for (Dataset dataset : getUsedDatasets()) {
                if (dataset.get(key.toString()) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean containsValue(Object value) {
        throw new UnsupportedOperationException("containsValue not supported!");
    }

    @Override
    public Set<java.util.Map.Entry<String, String>> entrySet() {
        // Built as a new set from each dataset's getAll, so changing it does not write back to the
        // datasets.
        Set<Entry<String, String>> result = new HashSet<Entry<String, String>>();
        for (Dataset dataset : getUsedDatasets()) {
            Map<String, String> map = dataset.getAll();
            result.addAll(map.entrySet());
        }
        return result;
    }

    @Override
    public String get(Object key) {
        if (key != null) {
            // The first dataset in chain order that holds the key wins.
            for (Dataset dataset : getUsedDatasets()) {
                String result = dataset.get(key.toString());
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    @Override
    public boolean isEmpty() {
        // True when the chain's first dataset does not exist, since the walk starts there.
        return !getUsedDatasets().iterator().hasNext();
    }

    @Override
    public Set<String> keySet() {
        Set<String> result = new HashSet<String>();
        for (Dataset dataset : getUsedDatasets()) {
            result.addAll(dataset.getAll().keySet());
        }
        return result;
    }

    @Override
    public String put(String key, String value) {
        String result = null;
        // A null key or value stores nothing and returns null.
        if (key == null || value == null) {
            return result;
        } else {
            // Try to get from a used dataset
            for (Dataset dataset : getUsedDatasets()) {
                // First pass: a key already stored anywhere in the chain is overwritten in place
                // and its old value returned.
                result = dataset.get(key);
                if (result != null) {
                    // Replace it!
                    dataset.put(key, value);
                    return result;
                }
            }
            // Keep track of the full datasets
            String previousFullDatasetName = null;
            // Get the datasets that are already being used
            for (Dataset dataset : getUsedDatasets()) {
                // If there is room for the data, put it in the used dataset
                if (canFitData(dataset, value)) {
                    // Add it to an already used dataset
                    result = dataset.get(key);
                    dataset.put(key, value);
                    return result;
                }
                // Remembers the last full dataset so the new one is named after it.
                previousFullDatasetName = dataset.getDatasetMetadata().getDatasetName();
            }

            // With marks01 and marks02 full this opens marks03; with no datasets at all it opens
            // marks01. result is still null here because the first pass found no existing value.
            String newDatasetName = previousFullDatasetName == null ? firstDatasetName() : nextNameIndex(previousFullDatasetName);
            Dataset dataset = mSyncManager.openOrCreateDataset(newDatasetName);
            dataset.put(key, value);
            return result;
        }
    }

    boolean canFitData(Dataset ds, String data) {
        boolean canFit = true;
        if (data != null) {
            // The size check adds the value's length to the dataset's total; reaching the cap
            // counts as full, and a null value always fits.
            if (ds.getTotalSizeInBytes() + data.length() >= MAX_BYTES) {
                // Adding would make us larger than the maximum bytes per dataset allowed
                canFit = false;
            } else {
                int currentRecordCount = ds.getAll().size();
                if (currentRecordCount >= MAX_RECORDS) {
                    // There are already too many items
                    canFit = false;
                }
            }
        }
        return canFit;
    }

    @Override
    public void putAll(Map<? extends String, ? extends String> arg0) {
        for (Entry<? extends String, ? extends String> entry : arg0.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Removes the key from each dataset in the chain that holds it.
     */
    @Override
    public String remove(Object key) {
        String result = null;
        if (key != null) {
            for (Dataset dataset : getUsedDatasets()) {
                result = dataset.get(key.toString());
                if (result != null) {
                    dataset.remove(key.toString());
                }
            }
        }
        return result;
    }

    @Override
    public int size() {
        int result = 0;
        for (Dataset dataset : getUsedDatasets()) {
            Map<String, String> map = dataset.getAll();
            result += map.size();
        }
        return result;
    }

    @Override
    public Collection<String> values() {
        // Collected into a set, so equal values stored under different keys appear once.
        Set<String> result = new HashSet<String>();
        for (Dataset dataset : getUsedDatasets()) {
            result.addAll(dataset.getAll().values());
        }
        return result;
    }
}

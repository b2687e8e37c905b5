package com.welbelor.db;

import android.annotation.SuppressLint;

import com.welbelor.core.Application;
import com.welbelor.model.Model;
import com.welbelor.model.Paged;
import com.welbelor.util.ISO8601DateParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provide utilities to parse and write a JSON string to a Model.
 */
public class JsonHelper {
    /**
     * When false, any code guarded by this flag is compiled out.
     */
    private static final boolean DEBUG = false;

    private static final String TAG = Application.TAG("JsonHelper");

    /**
     * Parse given Json (as string) to Model of given type
     * 
     * @param type
     *            that represents the Model to parse to
     * @param json
     *            to parse as Model
     * @return model with data from Json
     */
    public static <T extends Model> T fromJson(Class<? extends Model> type, String json) {
        try {
            JSONObject jsonObj = new JSONObject(json);
            T instance = parse(type, jsonObj);
            return instance;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        } catch (InstantiationException e) {
            throw new IllegalArgumentException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Parse given Json (as string) to list of Models of given type
     * 
     * @param type
     *            that represents the Models to parse to
     * @param json
     *            to parse as list of Models
     * @return list of models with data from Json
     */
    @SuppressWarnings("unchecked")
    public static <T extends Model> List<T> fromJsonAsList(Class<? extends Model> type,
            String json) {
        // An input of "[]" returns this empty mutable list rather than null.
        List<T> lst = new ArrayList<T>();
        try {
            JSONArray jsonArray = new JSONArray(json);
            if (jsonArray.length() > 0) {
                // Presized to the array length so adding elements never resizes the list.
                lst = new ArrayList<T>(jsonArray.length());
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Fails with JSONException if any element is not an object; no partial list is
                    // returned.
                    T instance = parse(type, jsonArray.getJSONObject(i));
                    lst.add(instance);
                }
            }

            return lst;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        } catch (InstantiationException e) {
            throw new IllegalArgumentException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * SimpleDateFormat is not thread-safe, so optDateOnly locks on this shared static instance
     * while parsing.
     */
    @SuppressLint("SimpleDateFormat")
    static SimpleDateFormat sdfDateOnly = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Parse given Json (as string) to paged of given type
     * 
     * @param type
     *            that represents the Paged to parse to
     * @param json
     *            to parse as Paged
     * @return paged with data from Json
     */
    @SuppressWarnings("unchecked")
    public static <T extends Paged> T fromJsonAsPaged(Class<? extends Paged> type, String json) {
        try {
            JSONObject jsonObj = new JSONObject(json);
            // The type needs an accessible no-argument constructor, or newInstance throws.
            T instance = (T) type.newInstance();
            instance.parse(jsonObj);
            return instance;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        } catch (InstantiationException e) {
            throw new IllegalArgumentException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Parse given JSONObject to paged of given type
     * 
     * @param type
     *            that represents the Paged to parse to
     * @param jsonObj
     *            to parse as Paged
     * @return paged with data from Json
     */
    @SuppressWarnings("unchecked")
    public static <T extends Paged> T fromJsonAsPaged(Class<? extends Paged> type,
            JSONObject jsonObj) {
        try {
            // Same as the string overload, but skips parsing, for callers that already hold a
            // JSONObject.
            T instance = (T) type.newInstance();
            instance.parse(jsonObj);
            return instance;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        } catch (InstantiationException e) {
            throw new IllegalArgumentException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Creates an instance of given Model and sets given JSONObject value to it
     * using instance's parse mechanism
     * 
     * @param <T>
     *            represents the Model type returned
     * @param type
     *            that represents the Model to parse to
     * @param jsonObj
     *            to parse as Model
     * @return model of given type with given json applied
     */
    private static <T extends Model> T parse(Class<? extends Model> type, JSONObject jsonObj)
            throws JSONException, InstantiationException, IllegalAccessException {
        // The unchecked cast is only sound when type is T itself or a subclass of T.
        T instance = (T) type.newInstance();
        instance.parse(jsonObj);
        return instance;
    }

    public static Long optLong(JSONObject json, String name, Long defaultValue)
            throws JSONException {
        // A missing key and an explicit JSON null both yield defaultValue; only a present value
        // reaches getLong, which throws if it is not numeric.
        Object value = json.opt(name);
        if (value != null && value != JSONObject.NULL) {
            Long lval = json.getLong(name);
            return lval;
        } else {
            return defaultValue;
        }
    }

    public static Long optLong(JSONObject json, String name) throws JSONException {
        return optLong(json, name, null);
    }

    /**
     * Returns null instead of a default so callers can tell an absent value from zero.
     */
    public static Double optDouble(JSONObject json, String name) throws JSONException {
        Object value = json.opt(name);
        if (value != null && value != JSONObject.NULL) {
            Double lval = json.getDouble(name);
            return lval;
        } else {
            return null;
        }
    }

    /**
     * getInt truncates a fractional value, so 2.9 gives 2.
     */
    public static Integer optInteger(JSONObject json, String name) throws JSONException {
        Object value = json.opt(name);
        if (value != null && value != JSONObject.NULL) {
            Integer lval = json.getInt(name);
            return lval;
        } else {
            return null;
        }
    }

    /**
     * Returns null for missing or null, unlike JSONObject.optBoolean which gives false.
     */
    public static Boolean optBoolean(JSONObject json, String name) throws JSONException {
        Object value = json.opt(name);
        if (value != null && value != JSONObject.NULL) {
            Boolean lval = json.getBoolean(name);
            return lval;
        } else {
            return null;
        }
    }

    /**
     * Gets the date value from json property, ignoring anything after the
     * yyyy-MM-dd part. Uses opt approach, meaning, if doesn't exist, doesn't
     * fail
     * 
     * @param json
     *            object to extract date from.
     * @param name
     *            of the field to extract
     * @return parsed date
     * @throws JSONException
     *             even if json is not correct
     */
    public static Date optDateOnly(JSONObject json, String name) throws JSONException {
        Date retDate = null;
        // Keeps only the first ten characters, so "2014-03-05T10:00:00Z" parses as "2014-03-05" at
        // local midnight.
        String value = json.optString(name, null);
        // The comparison with "null" checks identity, not content.
        if (value != null && value != JSONObject.NULL && value != "null") {
            try {
                // The length of "0000-01-01" is 10, the length of the yyyy-MM-dd pattern.
                if (value.length() > "0000-01-01".length()) {
                    value = value.substring(0, "0000-01-01".length());
                }
                synchronized (sdfDateOnly) {
                    retDate = sdfDateOnly.parse(value);
                }
            } catch (Exception e) {
                // Any parse failure is rethrown as JSONException with the offending text, so
                // callers handle one exception type.
                throw new JSONException("Could not parse date: '" + value + "': " + e.getMessage());
            }
        }

        return retDate;
    }

    /**
     * Gets the date time value from json property. Uses opt approach, meaning,
     * if doesn't exist, doesn't fail
     * 
     * @param json
     *            object to extract date time.
     * @param name
     *            of the field to extract
     * @param defaultValue
     *            for parsing date time - in case couldn't find the value in the
     *            JSONObject
     * @return parsed date time
     * @throws JSONException
     *             even if json is not correct
     */
    public static Date optDateTime(JSONObject json, String name, Date defaultValue)
            throws JSONException {
        // defaultValue is returned only when the value is missing or null; unparseable text throws
        // instead of falling back.
        Date retDate = defaultValue;
        String value = json.optString(name, null);
        if (value != null && value != JSONObject.NULL && value != "null") {
            try {
                retDate = ISO8601DateParser.parse(value);
            } catch (Exception e) {
                throw new JSONException("Could not parse date: '" + value + "': " + e.getMessage());
            }
        }
        return retDate;
    }

    /**
     * @param json
     *            object to extract date time.
     * @param name
     *            of the field to extract
     * @return parsed date time
     * @throws JSONException
     *             even if json is not correct. but NULL
     */
    public static Date optDateTime(JSONObject json, String name) throws JSONException {
        // The cast picks this three-argument overload.
        return optDateTime(json, name, (Date) null);
    }

    /**
     * Sets the date-time value to the JSONObject for the given name
     * 
     * @param json
     *            object to set the property to
     * @param name
     *            name of the property
     * @param value
     *            the value of the property
     * @throws JSONException
     */
    public static void setDateTime(JSONObject json, String name, Date value) throws JSONException {
        // All three arguments are required; to clear a field, callers must remove it themselves.
        if (json == null || name == null || value == null)
            throw new IllegalArgumentException("json, name, and value are required.");

        try {
            json.put(name, ISO8601DateParser.toString(value));
        } catch (Exception e) {
            throw new JSONException("Could convert date to string '" + value + "': "
                    + e.getMessage());
        }
    }

    /**
     * Extract array of type T as extracted from array field of data Value of
     * the given field name will be array of type T
     * 
     * @param type
     *            of array
     * @param <T>
     *            represent any implementation of {@link Model}
     * @param json
     *            JSONObject to pull data from
     * @param name
     *            of array field
     * @return list of models has been extracted from JSON (defaults to empty
     *         list)
     * @throws JSONException
     */
    @SuppressWarnings("unchecked")
    public static <T extends Model> List<T> optArray(JSONObject json, String name,
            Class<? extends Model> type) throws JSONException {
        // Missing and explicit-null fields both give an empty list.
        if (!json.has(name) || json.isNull(name)) {
            // Collections.EMPTY_LIST is immutable, so callers must not add to the result.
            return Collections.EMPTY_LIST;
        }

        JSONArray array = json.optJSONArray(name);
        // A field that is present but not an array also gives an empty list.
        if (array == null || array.length() <= 0)
            return Collections.EMPTY_LIST;

        List<T> result = new ArrayList<T>(array.length());
        T model;
        for (int i = 0; i < array.length(); i++) {
            // instantiate
            try {
                // Each element gets a fresh instance; instantiation failures become
                // IllegalArgumentException.
                model = (T) type.newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
            // set JSON data
            model.parse(array.getJSONObject(i));
            // add
            result.add(model);
        }
        return result;
    }

    /**
     * Extract array of strings from array field of data Value of the given
     * field name will be array of string
     * 
     * @param json
     *            JSONObject to pull data from
     * @param name
     *            of array field
     * @return list of strings has been extracted from JSON (defaults to empty
     *         list)
     * @throws JSONException
     */
    public static List<String> optStringArray(JSONObject json, String name) throws JSONException {
        // Unlike optArray, this returns a new mutable list in every empty case.
        if (!json.has(name) || json.isNull(name)) {
            return new ArrayList<String>();
        }

        JSONArray array = json.optJSONArray(name);
        if (array == null || array.length() <= 0)
            return new ArrayList<String>();

        List<String> result = new ArrayList<String>(array.length());
        for (int i = 0; i < array.length(); i++) {
            // set JSON data
            result.add(array.getString(i));
        }
        return result;
    }

    /**
     * Gets JSON string value and handles null or none value
     * 
     * @param jsonObj
     *            to extract string from
     * @param name
     *            of the field
     * @return string value for given field (null if null or missing)
     * @throws JSONException
     */
    public static String optString(JSONObject jsonObj, String name) throws JSONException {
        // Explicit JSON null gives Java null instead of the text "null".
        return jsonObj.has(name) && !jsonObj.isNull(name) ? jsonObj.optString(name) : null;
    }

    /**
     * Gets JSON string value and handles null or none value
     * 
     * @param jsonObj
     *            to extract string from
     * @param name
     *            of the field
     * @param defaultValue
     *            to return if not found
     * @return string value for given field (defaultValue if null or missing)
     * @throws JSONException
     */
    public static String optString(JSONObject jsonObj, String name, String defaultValue)
            throws JSONException {
        return jsonObj.has(name) && !jsonObj.isNull(name) ? jsonObj.optString(name, defaultValue)
                : defaultValue;
    }

    /**
     * Gets Model of given type from given property and handles null or none
     * value
     * 
     * @param jsonObj
     *            to extract model from
     * @param name
     *            of the field
     * @param type
     *            of Model
     * @return model for given field (null if null or missing)
     * @throws JSONException
     */
    @SuppressWarnings("unchecked")
    public static <T extends Model> T optModel(JSONObject jsonObj, String name,
            Class<? extends Model> type) throws JSONException {
        if (!jsonObj.has(name) || jsonObj.isNull(name)) {
            return null;
        }
        // Throws JSONException if the field is present but not an object.
        JSONObject modelJson = jsonObj.getJSONObject(name);
        Model model;
        try {
            model = type.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        model.parse(modelJson);
        return (T) model;
    }

    /**
     * Gets Paged of given type to given property from given JSONObject handles
     * null or missing values
     * 
     * @param type
     *            of Paged
     * @param jsonObj
     *            to pull Paged data from
     * @param name
     *            of property
     * @return Paged of given type or null if null or missing
     */
    @SuppressWarnings("unchecked")
    public static <T extends Paged> T optPaged(JSONObject jsonObj, String name,
            Class<? extends Paged> type) {
        // All checked failures become IllegalArgumentException, so this method declares no checked
        // exceptions.
        Paged v = null;
        if (jsonObj.has(name) && !jsonObj.isNull(name)) {
            JSONObject modelJson;
            try {
                modelJson = jsonObj.getJSONObject(name);
                v = type.newInstance();
                v.parse(modelJson);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            } catch (InstantiationException e) {
                throw new IllegalArgumentException(e);
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return (T) v;
    }

    /**
     * Returns the first object from multiple object property. May return an
     * object which is an element of an array or a single object. E.g.
     * 
     * <pre>
     *  {
     *    "objectName": {
     *      "prop1": "value"
     *    }
     *  }
     * </pre>
     * 
     * or
     * 
     * <pre>
     *  {
     *    "objectName": [
     *      { "prop1": "value" },
     *      { "prop1": "value2" },
     *      ...
     *    ]
     *  }
     * </pre>
     * 
     * In the second case, the first object of the array will be returned.
     * 
     * @param json
     * @param name
     * @return the first JSONObject found at the name property or null
     * @throws JSONException
     *             if the JSON data is corrupted.
     */
    public static JSONObject first(JSONObject json, String name) throws JSONException {
        JSONObject result = null;
        if (json.has(name) && !json.isNull(name)) {
            try {
                // Tries the single-object form first and falls back to the array form only on
                // failure.
                result = json.getJSONObject(name);
            } catch (JSONException e) {
                JSONArray array = json.getJSONArray(name);
                // An empty array throws JSONException here rather than returning null.
                result = array.getJSONObject(0);
            }
        }
        return result;
    }

    /**
     * Iterates over multiple object property. The property may be an array of
     * objects or a single object. E.g.
     * 
     * <pre>
     *  {
     *    "objectName": {
     *      "prop1": "value"
     *    }
     *  }
     * </pre>
     * 
     * or
     * 
     * <pre>
     *  {
     *    "objectName": [
     *      { "prop1": "value" },
     *      { "prop1": "value2" },
     *      ...
     *    ]
     *  }
     * </pre>
     * 
     * In the second case, the receiver is called for each object of the array.
     * 
     * @param json
     * @param name
     * @param receiver
     *            the receiver to call with each json object found at the name
     *            property
     * @throws JSONException
     *             if JSON fails to parse
     */
    public static void each(JSONObject json, String name, JsonReceiver receiver)
            throws JSONException {
        if (json.has(name) && !json.isNull(name)) {
            // An array calls the receiver once per element; otherwise the value must be a single
            // object.
            JSONArray array = json.optJSONArray(name);
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    receiver.onJSONObject(array.getJSONObject(i));
                }
            } else {
                receiver.onJSONObject(json.getJSONObject(name));
            }
        }
    }

    /**
     * Iterates over an array of arrays property. E.g.
     * 
     * <pre>
     *  {
     *    "objectName": [[ "value1", "value2" ], [ "value3" ] ]
     *  }
     * </pre>
     * 
     * @param json
     * @param name
     * @param receiver
     *            the receiver to call with each json array found at the name
     *            property
     * @throws JSONException
     *             if JSON fails to parse
     */
    public static void eachArray(JSONObject json, String name, JsonArrayReceiver receiver)
            throws JSONException {
        if (json.has(name) && !json.isNull(name)) {
            // A value that is not an array is silently skipped; every element must be an array, or
            // getJSONArray throws.
            JSONArray array = json.optJSONArray(name);
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    receiver.onJSONArray(array.getJSONArray(i));
                }
            }
        }
    }
}

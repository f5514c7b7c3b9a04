package com.garrivan.scriptit.utilities;

import java.util.Arrays;
import java.util.HashMap;

/**
 * This class holds the global javascript variable.  This class will always
 * be a singleton.
 **/
public final class Global {

    /**
     * The instance of the Global class.
     */
    private static Global mInstance = null;

    /**
     * The Global hashmap.
     */
    private HashMap<String, Object> mGlobal = new HashMap<String, Object>();

    /**
     * This is the instance method for our singleton.
     * @return The global instance.
     */
    public static synchronized Global getInstance() {

        // The lazy creation runs under the class lock, so concurrent callers get the same
        // instance.
        if (mInstance == null) {
            mInstance = new Global();
        }

        return mInstance;
    }

    /**
     * Set a value in the global hash map.
     * @param key The key to the hash map.
     * @param value The value of the key.
     */
    public synchronized void put(final String key, final Object value) {

        // A null key is ignored rather than stored.
        if (key != null) {
            mGlobal.put(key, value);
        }

    }

    /**
     * Check to see if the hash map contains the key.
     * @param key The key to lookup.
     * @return true if the key exists, false otherwise.
     */
    public synchronized boolean containsKey(final String key) {

        if (key != null) {
            return mGlobal.containsKey(key);
        }

        return false;
    }


    /**
     * The set of all the keys in the map.
     * @return The keyset.
     */
    public synchronized Object keySet() {

        Object retval = null;

        // mGlobal can only be null after loadMap(null).
        if (mGlobal != null) {
            // This returns the map's live key view. Later changes show through it, and using it is
            // not covered by this lock.
            retval =  mGlobal.keySet();
        }

        return retval;
    }

    /**
     * A list of all the keys in the keyset.
     * @return The keys as a sorted array.
     */
    public synchronized String[] keys() {

        String[] retval = null;

        if (mGlobal != null) {
            // The keys come back sorted, and an empty map gives an empty array.
            retval = mGlobal.keySet().toArray(new String[0]);
            Arrays.sort(retval);
        }
        return retval;
    }


    /**
     * Return the value for the key.
     * @param key The key to extract the value for.
     * @return The Object or null if the key doesn't exist.
     */
    public synchronized Object get(final String key) {

        Object retval = null;

        if (mGlobal != null) {
            // Returns null both for a missing key and for a key whose stored value is null.
            if (mGlobal.containsKey(key)) {
                retval = mGlobal.get(key);
            }
        }

        return retval;
    }

    /**
     * Remove a key from the hash map.
     * @param key The key to remove.
     */
    public synchronized void remove(final String key) {

        if (key != null) {
            if (mGlobal.containsKey(key)) {
                mGlobal.remove(key);
            }
        }

    }

    /**
     * Clear all the keys values in the global hash map.
     */
    public synchronized void clear() {

        if (mGlobal != null) {
            if (mGlobal.size() > 0) {
                mGlobal.clear();
            }
        }


    }

    /**
     * Return the size of the global map.
     * @return 0 For an unallocated map, and the number of keys otherwise.
     */
    public synchronized int size() {

        int retval = 0;

        if (mGlobal != null) {
            retval = mGlobal.size();
        }

        return retval;
    }

    /**
     * Check to see if the map is empty.
     * @return true if the Map is empty, false otherwise.
     */
    public synchronized boolean isEmpty() {

        boolean retval = true;

        if (mGlobal != null) {
            retval = mGlobal.isEmpty();
        }

        return retval;
    }

    /**
     * Return the backend map.
     * @return The map.
     */
    public synchronized HashMap<String, Object> toMap() {
        // This is the backing map itself, so edits made through it bypass the synchronized
        // methods.
        return mGlobal;
    }

    /**
     * Replace the backend hash map.
     * @param map The item to load.
     */
    public synchronized void loadMap(final HashMap<String, Object> map) {
        // The given map is used directly from now on. With null, size reports 0, isEmpty reports
        // true, and get, keys and keySet return null.
        mGlobal = map;
    }

 
}

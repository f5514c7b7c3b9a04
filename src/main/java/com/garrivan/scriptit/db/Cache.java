package com.garrivan.scriptit.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.Arrays;
import java.util.Hashtable;

/**
 * Tab Cache class
 * 
 */
public final class Cache {

	/**
	 * CacheProvider registers its URI patterns under this authority, so every URI in this file is
	 * routed there only while the two stay identical.
	 */
	public static final String AUTHORITY = "com.garrivan.scriptit.db.Cache";
	
    /**
     * Private constructor - this class is not meant to be instantiated.
     */
    private Cache() {
    }

    // created and retrieved by query.
    static private final int FIELD_ROWID 		= 0;
    static private final int FIELD_FILENAME 	= 1;
    static private final int FIELD_PATH 		= 2;
    static private final int FIELD_DATA 		= 3;
    static private final int FIELD_LAST_MODIFIED= 4;
    static private final int FIELD_ERRORS		= 5;
    static private final int FIELD_MODIFIED		= 6;
    static private final int FIELD_CHANGESTACK	= 7;
    /**
     * Order must match the FIELD_ indices above, since getAll reads columns by position;
     * reordering one without the other reads the wrong column.
     */
    static private final String[] PROJECTION = new String[] {
        Tab._ID,  // 0
        Tab.FILENAME,  // 1
        Tab.PATH,	  // 2
        Tab.DATA,  // 3
        Tab.LAST_MODIFIED,  // 4
        Tab.ERRORS,		// 5
        Tab.MODIFIED,	// 6
        Tab.CHANGESTACK	// 7
    };

    /**
     * Table
     */
    public static final class Tab implements BaseColumns {
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/tabs");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of tabs.
         */
        public static final String CONTENT_TYPE = "vnd.scriptit.cursor.dir/vnd.scriptit.tabcache";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single tab.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.scriptit.cursor.item/vnd.scriptit.tabcache";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "_ID";
        
        /**
         * The filename column
         * <P>Type: TEXT</P>
         */
        public static final String FILENAME = "FILENAME";

        /**
         * The path column, which will typically be in a standard format
         * in the filesystem and also be complete/unique.
         * <P>Type: TEXT</P>
         */
        public static final String PATH = "PATH";

        /**
         * The tab contents
         * <P>Type: TEXT</P>
         */
        public static final String DATA = "DATA";
        
        /**
         * The last modified date
         * <P>Type: INTEGER</P>
         */
         public static final String LAST_MODIFIED = "LAST_MODIFIED";
         
         /**
          * The errors for this tab.
          * <p>Type: TEXT</p>
          */
          public static final String ERRORS = "ERRORS";
          
          /**
           * Modified flag. Indicates the tab has changed.
           * <p>Type: INTEGER</p>
           */
           public static final String MODIFIED = "MODIFIED";
           
           /**
            * For implementing Undo, this holds the stack of changes.
            * <p>Type: TEXT</p>
            */
            public static final String CHANGESTACK = "CHANGESTACK";

        /**
         * Holder for column names only; never instantiated.
         */
        private Tab() {
        }
    }

    /**
     * return all the tabs currently in the database.
     * @param context The curent context.
     * @return a Hashtable mapping each rowId to the ContentValues of its cached tab.
     */
    public static Hashtable<Long, ContentValues> getAll(Context context) {
    	// populate a Hashtable mapping the rowId to ContentValues
    	// for each of the existing cached tabs.
    	Hashtable<Long, ContentValues> tabHash = new Hashtable<Long,ContentValues>();
    	// Rows come back sorted by _ID, but that order is lost once they go into the Hashtable.
    	Cursor cursor = context.getContentResolver().query(
    			Tab.CONTENT_URI, PROJECTION, null, null, Tab.DEFAULT_SORT_ORDER);
    	// An empty table fails moveToFirst and yields an empty Hashtable. The row id is kept only
    	// as the key, never inside the ContentValues.
    	if (cursor.moveToFirst()) {
    		while (!cursor.isAfterLast()) {
    			ContentValues values = new ContentValues();
    			values.put(Tab.FILENAME, cursor.getString(FIELD_FILENAME));
    			values.put(Tab.PATH, cursor.getString(FIELD_PATH));
    			values.put(Tab.DATA, cursor.getString(FIELD_DATA));
    			values.put(Tab.LAST_MODIFIED, cursor.getLong(FIELD_LAST_MODIFIED));
    			values.put(Tab.ERRORS, cursor.getString(FIELD_ERRORS));
    			values.put(Tab.MODIFIED, cursor.getLong(FIELD_MODIFIED));
    			values.put(Tab.CHANGESTACK, cursor.getString(FIELD_CHANGESTACK));
    			tabHash.put(cursor.getLong(FIELD_ROWID), values);
    			cursor.moveToNext();
    		}
    	}
    	// Closed after the loop finishes.
    	cursor.close();
    	return tabHash;
    }
    
    /**
     * Logs every cached tab, including full data and change stack, at info level.
     */
    public static void dump(Hashtable<Long, ContentValues> tabCache) {
    	Long[] rowIds = tabCache.keySet().toArray(new Long[0]);
    	// Sorted so log lines appear in ascending rowId order; Hashtable iteration order is
    	// unspecified.
    	Arrays.sort(rowIds);
    	Log.i("scriptit", "TabCache.dump ------------------------------------------------ ");
    	Log.i("scriptit", "TabCache.dump BEFORE rowCount ="+rowIds.length);
    	Log.i("scriptit", "TabCache.dump ------------------------------------------------ ");
    	for (Long rowId : rowIds) {
    		ContentValues values = tabCache.get(rowId);
    		Log.i("scriptit", 
    				"TabCache.dump "
    				+ "rowId("+rowId+"), "
    				+ "filename(\""+values.getAsString(Tab.FILENAME) + "\"), "
    				+ "path(\""+values.getAsString(Tab.PATH)+"\"), "
    				+ "data(\""+values.getAsString(Tab.DATA)+"\"), "
    				+ "lastModified(\""+values.getAsString(Tab.LAST_MODIFIED)+"\"), "
    				+ "errors(\""+values.getAsString(Tab.ERRORS)+"\"), "
    				+ "modified("+values.getAsString(Tab.MODIFIED)+"\"), "
    				+ "changestack("+values.getAsString(Tab.CHANGESTACK)+")");
    	}
    	Log.i("scriptit", "TabCache.dump ------------------------------------------------ ");
    	Log.i("scriptit", "TabCache.dump AFTER ");
    	Log.i("scriptit", "TabCache.dump ------------------------------------------------ ");
    }
    
    /**
     * insert a tab into the cache table
     * @param context The curent context.
     * @param values Content values to insert. Missing values will be defaulted.
     * @return the new rowId.
     */
    public static Long insert(Context context, ContentValues values) {
    	Uri uri = context.getContentResolver().insert(Tab.CONTENT_URI, values);
    	String rowId = uri.getPathSegments().get(1);
    	return Long.valueOf(rowId);    	
    }
    
    /**
     * update a tab in the cache table
     * @param context
     * @param rowId the id of the tab being updated.
     * @param values values to update
     */
    public static void update(Context context, Long rowId, ContentValues values) {
    	// Builds ".../tabs/<rowId>", which the provider matches as a single row.
    	Uri rowUri = Uri.withAppendedPath(Tab.CONTENT_URI, rowId.toString());
    	context.getContentResolver().update(rowUri, values, null, null);
    }
    
    /**
     * delete a tab from the cache table
     * @param context
     * @param rowId row to delete.
     */
    public static void delete(Context context, Long rowId) {
    	Uri rowUri = Uri.withAppendedPath(Tab.CONTENT_URI, rowId.toString());
    	context.getContentResolver().delete(rowUri, null, null);
    }

    /**
     * delete all the rows in the cache
     * @param context
     */
    public static void deleteAll(Context context) {
    	// The bare table URI with no selection removes every row.
    	context.getContentResolver().delete(Tab.CONTENT_URI, null, null);
    }

    /**
     * make a ContentValues for a tab.
     * @param filename
     * @param path
     * @param data
     * @param lastModified
     * @param errors
     * @param modified
     * @return ContentValues for the tab.
     */
    public static ContentValues makeValues(String filename, String path, String data, Long lastModified, String errors, Long modified, String changeStack) {
    	// Every key is put even when its argument is null; a null is still stored under its key,
    	// so CacheProvider.insert sees the key present and does not substitute its default.
    	ContentValues values = new ContentValues();
		values.put(Tab.FILENAME, filename);
		values.put(Tab.PATH, path);
		values.put(Tab.DATA, data);
		values.put(Tab.LAST_MODIFIED, lastModified);
		values.put(Tab.ERRORS, errors);
		values.put(Tab.MODIFIED, modified);
		values.put(Tab.CHANGESTACK, changeStack);
    	return values;
    }
    
}

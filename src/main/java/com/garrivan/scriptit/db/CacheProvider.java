/*
 * Serves one SQLite table through content URIs: "tabs" addresses the whole table and
 * "tabs/<number>" addresses one row. Each operation matches the URI, builds its query or where
 * clause (adding an _ID condition for single-row URIs) and runs it on the database opened through
 * mOpenHelper. Insert, update and delete then notify observers of the URI, which reaches cursors
 * registered by query. mOpenHelper is set in onCreate, so the other methods depend on it having
 * run first.
 */
package com.garrivan.scriptit.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

/**
 * 
 * Implementation of a provider class for the tab cache.
 *
 */
public class CacheProvider extends ContentProvider {
	
	// content URI match values
	private static final int ALL = 1;
	private static final int BY_ID = 2;

	// used to match the URI to our content
	private static final UriMatcher URI_MATCHER;
	static {
		// With NO_MATCH as the root code, any unregistered URI matches -1, so every switch below
		// falls to its default and throws IllegalArgumentException.
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI(Cache.AUTHORITY, "tabs", ALL);
		URI_MATCHER.addURI(Cache.AUTHORITY, "tabs/#", BY_ID);
	}
	
    /**
     * Identity mapping of all eight column names; the query builder translates requested columns
     * through it for both URI kinds.
     */
    private static HashMap<String, String> projectionMap;
	static {
        projectionMap = new HashMap<String, String>();
        
        projectionMap.put(Cache.Tab._ID, Cache.Tab._ID);
        projectionMap.put(Cache.Tab.FILENAME, Cache.Tab.FILENAME);
        projectionMap.put(Cache.Tab.PATH, Cache.Tab.PATH);
        projectionMap.put(Cache.Tab.DATA, Cache.Tab.DATA);
        projectionMap.put(Cache.Tab.LAST_MODIFIED, Cache.Tab.LAST_MODIFIED);
        projectionMap.put(Cache.Tab.ERRORS, Cache.Tab.ERRORS);
        projectionMap.put(Cache.Tab.MODIFIED, Cache.Tab.MODIFIED);
        projectionMap.put(Cache.Tab.CHANGESTACK, Cache.Tab.CHANGESTACK);
	}
	
    private DatabaseHelper mOpenHelper;
    
    private static final String DATABASE_NAME = "scriptit.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, which
     * discards all cached tabs.
     */
    private static final int DATABASE_VERSION = 5;
    private static final String TABLE_NAME = "cache";
    /**
     * Older table name, dropped during upgrade so it does not remain beside the current table.
     */
    private static final String PREV_TABLE_NAME = "tab";
	
    /**
     * This class helps open, create, and upgrade the database file.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Declaring _ID as INTEGER PRIMARY KEY makes it SQLite's rowid, which is the value
            // db.insert returns and insert puts into the returned URI.
            db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                    + Cache.Tab._ID + " INTEGER PRIMARY KEY,"
                    + Cache.Tab.FILENAME + " TEXT,"
                    + Cache.Tab.PATH + " TEXT,"
                    + Cache.Tab.DATA + " TEXT,"
                    + Cache.Tab.LAST_MODIFIED + " INTEGER,"
                    + Cache.Tab.ERRORS + " TEXT,"
                    + Cache.Tab.MODIFIED + " INTEGER,"
                    + Cache.Tab.CHANGESTACK + " TEXT" + ");");

            Log.i("scriptit",	"Created database table "+TABLE_NAME);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("scriptit",
                    "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // Upgrade does no migration: both old and current tables are dropped, then onCreate
            // rebuilds the current one empty.
            db.execSQL("DROP TABLE IF EXISTS " + PREV_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }
	
	/* (non-Javadoc)
	 * @see android.content.ContentProvider#onCreate()
	 */
	@Override
	public final boolean onCreate() {
        // Constructing the helper does not open the file; getReadableDatabase or
        // getWritableDatabase creates or upgrades it on first use.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
	}	

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
	 */
	@Override
	public final Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(TABLE_NAME);

        // now parse the URI and build the query.
        switch (URI_MATCHER.match(uri)) {
        case ALL:
        	// build the select for the table.
        	qb.setProjectionMap(projectionMap);
            break;

        case BY_ID:
        	qb.setProjectionMap(projectionMap);
        	String rowId = uri.getPathSegments().get(1);
            // The id condition is ANDed with any selection the caller passes, so a BY_ID query
            // returns at most that one row.
            qb.appendWhere(Cache.Tab._ID + "=" + rowId);
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
	
        // If no sort order is specified, use the default
        String orderBy;
        // A null or empty sortOrder falls back to "_ID", giving rows in insertion-id order.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = Cache.Tab.DEFAULT_SORT_ORDER;
        } else {
            orderBy = sortOrder;
        }
        
        // Get the database and run the query
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null,
                null, orderBy);
        
        // Tell the cursor what uri to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 */
	@Override
	public final String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
        case ALL:
            return Cache.Tab.CONTENT_TYPE;

        case BY_ID:
            return Cache.Tab.CONTENT_ITEM_TYPE;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
	    }
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
	 */
	@Override
	public final Uri insert(Uri uri, ContentValues initialValues) {
        // Validate the requested uri
        if (URI_MATCHER.match(uri) != ALL) {
            // Only the table URI is accepted; inserting to a single-row URI such as tabs/5 throws.
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        ContentValues values;
        if (initialValues != null) {
            // Defaults are added to a copy, so the caller's ContentValues is left unchanged.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        // Make sure that the fields are all set
        if (!values.containsKey(Cache.Tab.FILENAME)) {
            // Each absent column gets a default: "untitled" for FILENAME, empty strings for text
            // columns and 0 for LAST_MODIFIED and MODIFIED, so stored rows have every column set.
            values.put(Cache.Tab.FILENAME, "untitled");
        }
        if (!values.containsKey(Cache.Tab.PATH)) {
            values.put(Cache.Tab.PATH, "");
        }
        if (!values.containsKey(Cache.Tab.DATA)) {
            values.put(Cache.Tab.DATA, "");
        }
        if (!values.containsKey(Cache.Tab.LAST_MODIFIED)) {
            values.put(Cache.Tab.LAST_MODIFIED, 0);
        }
        if (!values.containsKey(Cache.Tab.ERRORS)) {
            values.put(Cache.Tab.ERRORS, "");
        }
        if (!values.containsKey(Cache.Tab.MODIFIED)) {
            values.put(Cache.Tab.MODIFIED, 0);
        }
        if (!values.containsKey(Cache.Tab.CHANGESTACK)) {
        	values.put(Cache.Tab.CHANGESTACK, "");
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId = db.insert(TABLE_NAME, Cache.Tab.DATA, values);
        // db.insert returns -1 on failure; on success the URI ends in the new id, e.g. tabs/7,
        // which Cache.insert reads back from path segment 1.
        if (rowId > 0) {
            Uri tabUri = ContentUris.withAppendedId(Cache.Tab.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(tabUri, null);
            return tabUri;
        }

        // A failed insert surfaces as SQLException rather than a null URI.
        throw new SQLException("Failed to insert row into " + uri);
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
	 */
	@Override
	public final int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        switch (URI_MATCHER.match(uri)) {
        	case ALL:
            // With a null where clause every row is deleted, which is how Cache.deleteAll clears
            // the table.
            count = db.delete(TABLE_NAME, where, whereArgs);
            break;

	        case BY_ID:
	            String tabId = uri.getPathSegments().get(1);
	            // Builds "_ID=<id>" and appends " AND (<where>)" only when the caller gave a where
	            // clause, e.g. "_ID=3 AND (MODIFIED=1)".
	            count = db.delete(TABLE_NAME, Cache.Tab._ID + "=" + tabId
	                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
	                    whereArgs);
	            break;
	
	        default:
	            throw new IllegalArgumentException("Unknown URI " + uri);
	    }
	
	    // Observers are notified on every call, including when no row matched.
	    getContext().getContentResolver().notifyChange(uri, null);
	    return count;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
	 */
	@Override
	public final int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        switch (URI_MATCHER.match(uri)) {
        
        case ALL:
            count = db.update(TABLE_NAME, values, where, whereArgs);
            break;

        case BY_ID: {
            String tabId = uri.getPathSegments().get(1);
            // Same id-plus-optional-where construction as delete, so a single-row update changes
            // at most that row; values must be non-empty for SQLite to build the statement.
            count = db.update(TABLE_NAME, values, Cache.Tab._ID + "=" + tabId
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                    whereArgs);
            break;
        }
        
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notifies the URI as given, so observers of tabs/<id> or of tabs are signalled even when
        // count is zero.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
	}

}

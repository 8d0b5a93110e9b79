/*
 * Small SQLite store that records which (email, post id) pairs have a vote, so the posts list can
 * tell whether the current user already voted. isAlreadyVoted reads the store; addToCache and
 * removeFromCache change it. There is no unique constraint on the pair, so adding it twice stores
 * two rows. A single remove deletes every matching row.
 */
package pl.tormedor.killbo.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class RatedDocsCache extends SQLiteOpenHelper {

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_EMAIL = "email";
	public static final String COLUMN_POSTID = "postid";


	private static final String RATEDDOCSCACHE_TABLE_NAME = "rateddocscache";
	/**
	 * Both email and postid must be non-null; inserting a null value makes the insert fail.
	 */
	private static final String DATABASE_CREATE = "CREATE TABLE IF NOT EXISTS "+RATEDDOCSCACHE_TABLE_NAME+"( "+COLUMN_ID+" integer primary key autoincrement, "+COLUMN_EMAIL+" text not null,"+COLUMN_POSTID+" text not null);";

	private static final String DATABASE_NAME = "rateddocscache.db";
	private static final int DATABASE_VERSION = 1;

	private final Context ctx;

	public RatedDocsCache(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);	 	
		ctx=context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
		// One index for each column used in the lookup and delete WHERE clauses.
		db.execSQL("CREATE INDEX IF NOT EXISTS idx1 ON "+RATEDDOCSCACHE_TABLE_NAME+"("+COLUMN_EMAIL+")");
		db.execSQL("CREATE INDEX IF NOT EXISTS idx2 ON "+RATEDDOCSCACHE_TABLE_NAME+"("+COLUMN_POSTID+")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(RatedDocsCache.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		    	// Reuses onCreate, whose IF NOT EXISTS statements leave an existing table and its
		    	// indexes in place.
		    	onCreate(db);
	}
	public boolean isAlreadyVoted(String email, String postid){
		boolean isCached = false;
		try {
			SQLiteDatabase db = getReadableDatabase();
			// String.valueOf turns a null argument into the text "null", so a null email matches
			// only rows stored with that literal text.
			Cursor cursor = db.query(RATEDDOCSCACHE_TABLE_NAME, new String[] { COLUMN_ID,COLUMN_EMAIL,COLUMN_POSTID }, COLUMN_EMAIL+"=? AND "+COLUMN_POSTID+"=?", new String[] { String.valueOf(email), String.valueOf(postid) },null, null, null);
			cursor.moveToFirst();
			// moveToFirst on an empty result leaves the cursor after the last row. Any match, even
			// a duplicate, gives true.
			if (!cursor.isAfterLast()) {
				isCached = true;
			}
			cursor.close();
		}catch (SQLException ex){
			ex.printStackTrace();
		}
		return isCached;
	}

	public void addToCache( String email, String postid){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(COLUMN_EMAIL, email);
		values.put(COLUMN_POSTID, postid);
		// Each call appends a new row even when the pair is already stored.
		db.insert(RATEDDOCSCACHE_TABLE_NAME, null,values);
	}
	public void removeFromCache( String email, String postid){
		SQLiteDatabase db = getWritableDatabase();
		db.delete(RATEDDOCSCACHE_TABLE_NAME, COLUMN_EMAIL+"=? AND "+COLUMN_POSTID+"=?", new String[] { String.valueOf(email), String.valueOf(postid) });
	}
}

// The event service: keeps events in SQLite and uploads them as JSON to MWESController.eventsUrl.
package com.cyreno.mwes.mwes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.cyreno.mwes.MWESController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One shared instance writes events to a SQLite database opened by open(); events stored earlier
 * wait in memory, and upload() sends every table in batches on one background thread.
 */
public class MWEventService {

	public static MWEventService sharedInstance;

	private static final int UPLOAD_BATCH = 500;

	/**
	 * A single thread, so uploads never overlap; a second upload() waits for the first to finish.
	 */
	private final ExecutorService uploader = Executors.newSingleThreadExecutor();
	private SQLiteDatabase db;
	private String defaultTable;
	private String appName;
	private String mwid;
	// Events added before the store opened, as {table, json}. The store is used under the class lock.
	private static final ArrayList<String[]> pending = new ArrayList<>();

	/**
	 * Locks the class, the same lock store() and the database blocks use.
	 */
	public static synchronized MWEventService sharedInstance() {
		if (sharedInstance == null)
			sharedInstance = new MWEventService();
		return sharedInstance;
	}

	public String getDefaultTable() {
		return defaultTable;
	}

	public String getMWID() {
		return mwid;
	}

	public void appToBackgroundCallback() {
		upload();
	}

	private static String quote(String table) {
		// Doubles inner quotes so any table name is a valid identifier, e.g. my"t becomes "my""t".
		return "\"" + table.replace("\"", "\"\"") + "\"";
	}

	private void createTable(String table) {
		// Increasing ids let upload delete a sent batch with id <= lastId.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + quote(table) + " (id INTEGER PRIMARY KEY AUTOINCREMENT, event TEXT NOT NULL)");
	}

	public void open(Context context, String dbName, String table, String appName, String mwid) {
		synchronized (MWEventService.class) {
			this.defaultTable = table;
			this.appName = appName;
			this.mwid = mwid;
			// Version 1 with empty callbacks: tables are made on demand by createTable instead.
			db = new SQLiteOpenHelper(context.getApplicationContext(), dbName, null, 1) {
				public void onCreate(SQLiteDatabase d) {
				}
				public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
				}
			}.getWritableDatabase();
			createTable(table);
			// Held events are replayed in arrival order; one stored with a null table goes to the
			// default table.
			for (String[] e : pending)
				insert(e[0] != null ? e[0] : table, e[1]);
			pending.clear();
		}
	}

	// Stores one event in the shared instance's store, or keeps it until the store opens.
	public static synchronized void store(Map<String, Object> params, String table) {
		String json = new JSONObject(params).toString();
		MWEventService s = sharedInstance;
		// Before open() events live only in memory and are lost if the process ends first.
		if (s == null || s.db == null)
			pending.add(new String[] { table, json });
		else
			s.insert(table != null ? table : s.defaultTable, json);
	}

	private void insert(String table, String json) {
		// Run before every insert so a table named for the first time is created.
		createTable(table);
		ContentValues cv = new ContentValues();
		cv.put("event", json);
		db.insert(quote(table), null, cv);
	}

	public void upload() {
		uploader.execute(new Runnable() {
			public void run() {
				try {
					uploadAll();
				} catch (Throwable e) {
					Log.w("MWEventService", "upload failed: " + e);
				}
			}
		});
	}

	private void uploadAll() throws Exception {
		String url = MWESController.eventsUrl;
		// With no eventsUrl, or before open(), nothing is sent and the rows stay.
		if (url == null || db == null)
			return;
		ArrayList<String> tables = new ArrayList<>();
		synchronized (MWEventService.class) {
			// Every table except the platform's and autoincrement's bookkeeping tables holds
			// events.
			Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name NOT IN (?, ?)",
					new String[] { "table", "android_metadata", "sqlite_sequence" });
			while (c.moveToNext())
				tables.add(c.getString(0));
			c.close();
		}
		for (String table : tables) {
			while (true) {
				JSONArray events = new JSONArray();
				long lastId = -1;
				// The lock covers only reads and deletes, so store() is not blocked during the
				// network post.
				synchronized (MWEventService.class) {
					Cursor c = db.query(quote(table), new String[] { "id", "event" }, null, null, null, null, "id", String.valueOf(UPLOAD_BATCH));
					while (c.moveToNext()) {
						lastId = c.getLong(0);
						events.put(new JSONObject(c.getString(1)));
					}
					c.close();
				}
				if (lastId < 0)
					break;
				JSONObject body = new JSONObject();
				body.put("app", appName);
				body.put("mwid", mwid);
				body.put("table", table);
				body.put("events", events);
				// A refused or failed post stops the whole upload; the batch stays and is resent
				// next time.
				if (!post(url, body.toString()))
					return;
				synchronized (MWEventService.class) {
					// Rows added during the post have higher ids and survive: with a batch of ids
					// 1..500, lastId is 500 and an event stored meanwhile as 501 is kept.
					db.delete(quote(table), "id <= ?", new String[] { String.valueOf(lastId) });
				}
				// A short batch means the table is drained; a full one loops, and an empty query
				// then breaks.
				if (events.length() < UPLOAD_BATCH)
					break;
			}
		}
	}

	private static boolean post(String url, String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream os = conn.getOutputStream();
			os.write(body.getBytes("UTF-8"));
			os.close();
			int code = conn.getResponseCode();
			if (code < 200 || code > 299)
				Log.w("MWEventService", "events upload refused: HTTP " + code);
			// Any 2xx status counts as accepted.
			return code >= 200 && code <= 299;
		} finally {
			conn.disconnect();
		}
	}
}

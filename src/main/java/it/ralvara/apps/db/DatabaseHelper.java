/*
 * Manages the app's SQLite file through OrmLite: it creates the FeedElement and ChatMsg tables
 * when the database is first built, and drops and rebuilds both on any version change, so stored
 * rows are lost. getHelper shares one instance across the process. The DAO getters create their
 * DAOs on first use and cache them on that instance. getChat skips the ORM, runs raw SQL over the
 * ChatMsg table and copies each row into a new ChatMsg by column name.
 */
package it.ralvara.apps.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import it.ralvara.apps.R;
import it.ralvara.apps.model.ChatMsg;
import it.ralvara.apps.model.FeedElement;
import it.ralvara.apps.utils.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	// nome del database da salvare sulla memoria interna del device
	private static final String DATABASE_NAME = "ralvara_feeds.db";
	// Versione del database. Ad ogni aggiornamento devo aumentare questo
	// numero
	private static final int DATABASE_VERSION = 1;

	/**
	 * Synchronized lazy creation: the first caller's Context builds the shared instance, and
	 * contexts passed on later calls are ignored.
	 */
	public static synchronized DatabaseHelper getHelper(Context context) {
		if (helper == null) {
			helper = new DatabaseHelper(context);
		}
		return helper;
	}

	/**
	 * Shared instance for getHelper; it stays null until the first call and is never reset here.
	 */
	private static DatabaseHelper helper = null;

	/**
	 * Being public, this constructor can also build instances that bypass the shared one. The raw
	 * ormlite_config resource gives OrmLite precomputed table configuration.
	 */
	public DatabaseHelper(Context context) {
		// carico il database di sqlite
		super(context, DATABASE_NAME, null, DATABASE_VERSION,
				R.raw.ormlite_config);
	}

	/**
	 * This is called when the database is first created. Usually you should
	 * call createTable statements here to create the tables that will store
	 * your data.
	 */
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		// Each table has its own try block, but both rethrow, so if the feed table fails the chat
		// table is never attempted and database creation aborts.
		try {
			Log.i(DatabaseHelper.class.getName(), "onCreate");
			TableUtils.createTable(connectionSource, FeedElement.class);
		} catch (SQLException e) {
			Log.e(DatabaseHelper.class.getName(), "Can't create feed table", e);
			throw new RuntimeException(e);
		}
		try {
			Log.i(DatabaseHelper.class.getName(), "onCreate");
			TableUtils.createTable(connectionSource, ChatMsg.class);
		} catch (SQLException e) {
			Log.e(DatabaseHelper.class.getName(), "Can't create chat table", e);
			throw new RuntimeException(e);
		}

	}

	/**
	 * This is called when your application is upgraded and it has a higher
	 * version number. This allows you to adjust the various data to match the
	 * new version number.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		try {
			Log.i(DatabaseHelper.class.getName(), "onUpgrade");
			// Passing true ignores errors, so a missing table does not stop the upgrade.
			// oldVersion and newVersion are not used: every upgrade wipes both tables and
			// recreates them empty.
			TableUtils.dropTable(connectionSource, FeedElement.class, true);
			TableUtils.dropTable(connectionSource, ChatMsg.class, true);
			// after we drop the old databases, we create the new ones
			onCreate(db, connectionSource);
		} catch (SQLException e) {
			Log.e(DatabaseHelper.class.getName(), "Can't drop databases", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Lazy and unsynchronized: concurrent first calls may each build a DAO before one of them is
	 * cached.
	 */
	public Dao<FeedElement, Integer> getFeedDao() throws SQLException {
		if (feedDao == null) {
			feedDao = getDao(FeedElement.class);
		}
		return feedDao;
	}

	public Dao<ChatMsg, Integer> getChatDao() throws SQLException {
		if (chatDao == null) {
			chatDao = getDao(ChatMsg.class);
		}
		return chatDao;
	}

	private Dao<FeedElement, Integer> feedDao = null;
	private RuntimeExceptionDao<FeedElement, Integer> feedRuntimeDao = null;

	/**
	 * A RuntimeExceptionDao rethrows SQLException as unchecked, so callers of this getter need no
	 * try/catch.
	 */
	public RuntimeExceptionDao<FeedElement, Integer> getFeedElementDao() {
		if (feedRuntimeDao == null) {
			feedRuntimeDao = getRuntimeExceptionDao(FeedElement.class);
		}
		return feedRuntimeDao;
	}

	private Dao<ChatMsg, Integer> chatDao = null;
	private RuntimeExceptionDao<ChatMsg, Integer> chatRuntimeDao = null;

	public RuntimeExceptionDao<ChatMsg, Integer> getChatElementDao() {
		if (chatRuntimeDao == null) {
			chatRuntimeDao = getRuntimeExceptionDao(ChatMsg.class);
		}
		return chatRuntimeDao;
	}

	/**
	 * Close the database connections and clear the cached runtime DAOs.
	 */
	@Override
	public void close() {
		// Only the runtime DAO caches are cleared, so the next getFeedElementDao or
		// getChatElementDao call builds a new one, while feedDao and chatDao keep their cached
		// instances.
		super.close();
		feedRuntimeDao = null;
		chatRuntimeDao = null;
	}

	public ArrayList<ChatMsg> getChat() {
		ArrayList<ChatMsg> resList = new ArrayList<ChatMsg>();
		// GROUP BY id collapses rows that share the same id string into one, for example id_gen 3
		// and 7 both with id "5" give a single row. ORDER BY id_gen follows the generated key
		// order. id_gen is selected but never copied into the result objects, which keep 0.
		String selectQuery = "SELECT DISTINCT id, id_gen, conversation_id, messaggio, id_mittente, id_destinatario, time, letto, device_sent, device_read, last_in_conv FROM ChatMsg GROUP BY id ORDER BY id_gen;";
		Utils.log(">>> sql to query:" + selectQuery);
		// A writable handle is taken even though this method only reads.
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			// Column indexes are resolved once, before the loop, and reused for every row.
			int id = cursor.getColumnIndex("id");
			int conversation_id = cursor.getColumnIndex("conversation_id");
			int messaggio = cursor.getColumnIndex("messaggio");
			int id_mittente = cursor.getColumnIndex("id_mittente");
			int id_destinatario = cursor.getColumnIndex("id_destinatario");
			int time = cursor.getColumnIndex("time");
			int letto = cursor.getColumnIndex("letto");
			int device_sent = cursor.getColumnIndex("device_sent");
			int device_read = cursor.getColumnIndex("device_read");
			int last_in_conv = cursor.getColumnIndex("last_in_conv");

			do {
				ChatMsg rc = new ChatMsg();
				rc.setId(cursor.getString(id));
				rc.setConversation_id(cursor.getString(conversation_id));
				rc.setMessaggio(cursor.getString(messaggio));
				rc.setId_mittente(cursor.getString(id_mittente));
				rc.setId_destinatario(cursor.getString(id_destinatario));
				// Both dates are read as epoch milliseconds. A NULL column reads as 0 and becomes
				// the epoch.
				rc.setTime(new Date(cursor.getLong(time)));
				rc.setLetto(new Date(cursor.getLong(letto)));
				rc.setDevice_sent(cursor.getString(device_sent));
				rc.setDevice_read(cursor.getString(device_read));
				rc.setLast_in_conv(cursor.getString(last_in_conv));

				// Adding message to list
				resList.add(rc);
			} while (cursor.moveToNext());
		}
		// The cursor is closed on both paths. An empty table skips the loop and returns an empty
		// list.
		cursor.close();
		// return message list
		return resList;

	}

}

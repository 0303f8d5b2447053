package com.zenvabex.framework.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.zenvabex.framework.appbase.APP;
import com.zenvabex.framework.appbase.SP;
import com.valrirex.valrirex.dbbean.ChatMessage;
import com.valrirex.valrirex.dbbean.DBUser;
import com.valrirex.valrirex.dbbean.MainMessage;

import java.sql.SQLException;

/**
 * The database of the account that is logged in: the users it knows, its chat messages and its
 * recent-conversation list. Each account has its own, named after its IM client id.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "valrirex.db";
	private static final int DATABASE_VERSION = 1;
	private static final Class<?>[] TABLES = { DBUser.class, ChatMessage.class, MainMessage.class };

	private static DatabaseHelper instance;
	private final Context context;

	private DatabaseHelper(Context context, String name) {
		super(context, name, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * The helper of the running application and of the stored user's account (a new one if the
	 * application was replaced or another account logged in); nobody logged in has valrirex.db.
	 */
	public static synchronized DatabaseHelper getInstance() {
		String client = SP.getClienet();
		String name = client == null ? DATABASE_NAME : "valrirex_" + client + ".db";
		if (instance == null || instance.context != APP.app || !name.equals(instance.getDatabaseName())) {
			instance = new DatabaseHelper(APP.app, name);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			for (Class<?> table : TABLES) {
				TableUtils.createTableIfNotExists(connectionSource, table);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			for (Class<?> table : TABLES) {
				TableUtils.dropTable(connectionSource, table, true);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		onCreate(database, connectionSource);
	}

	/**
	 * Raw, so that PublicDao can ask for the DAO of object.getClass() and assign it to Dao&lt;T,?&gt;.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Dao getDao(Class clazz) throws SQLException {
		return super.getDao(clazz);
	}
}

/*
 * Static helpers over ORMLite DAOs taken from the DatabaseHelper singleton, each looked up by the
 * object's class or the given class. A SQLException is printed and turned into false, null, zero
 * or an empty list rather than thrown. executeSql has no such catch. The three transaction methods
 * act on the writable database and follow SQLite's order: begin, mark successful, then end.
 */
package com.zenvabex.framework.utils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.Dao.CreateOrUpdateStatus;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PublicDao {

	/**
	 * Inserts via dao.create, so a duplicate key or other SQL failure returns false instead of
	 * throwing.
	 */
	public static <T> boolean save(T object) {
		boolean isSuccess = true;
		try {
			Dao<T, ?> dao = DatabaseHelper.getInstance().getDao(
					object.getClass());
			dao.create(object);
		} catch (SQLException e) {
			e.printStackTrace();
			isSuccess = false;
		}
		return isSuccess;
	}

	public static void beginTransaction() {
		DatabaseHelper.getInstance().getWritableDatabase().beginTransaction();
	}

	public static void setTransactionSuccessful() {
		DatabaseHelper.getInstance().getWritableDatabase()
				.setTransactionSuccessful();
	}

	public static void endTransaction() {
		DatabaseHelper.getInstance().getWritableDatabase().endTransaction();
	}

	public static <T> boolean saveOrUpdate(T object) {
		boolean isSuccess = true;
		try {
			Dao<T, ?> dao = DatabaseHelper.getInstance().getDao(
					object.getClass());
			CreateOrUpdateStatus status = dao.createOrUpdate(object);
			// True only when a new row was inserted, so updating an existing row also returns
			// false, the same as a failure.
			isSuccess = status.isCreated();
		} catch (SQLException e) {
			e.printStackTrace();
			isSuccess = false;
		}
		return isSuccess;
	}

	public static <T> List<T> findAll(Class<T> clazz) {
		List<T> result = null;
		try {
			Dao<T, ?> dao = DatabaseHelper.getInstance().getDao(clazz);
			result = dao.queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
			// On failure an empty list is substituted, so the caller does not get null from this
			// path.
			result = new ArrayList<T>();
		}
		return result;
	}

	public static <T> T findById(Class<T> clazz, String idColumn, Object id) {
		T object = null;
		try {
			Dao<T, ?> dao = DatabaseHelper.getInstance().getDao(clazz);
			// queryForFirst gives null when no row matches, so null means either no match or a
			// failed query.
			object = dao.queryBuilder().where().eq(idColumn, id).queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Removes every row whose idColumn equals id, not just one, and returns false only on
	 * SQLException.
	 */
	public static <T> boolean deleteAll(Class<T> clazz, String idColumn, Object id) {
		boolean isSuccess = true;
		try {
			Dao<T, ?> dao = DatabaseHelper.getInstance().getDao(clazz);
			DeleteBuilder<T, ?> deleteBuilder = dao.deleteBuilder();
			deleteBuilder.where().eq(idColumn, id);
			deleteBuilder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
			isSuccess = false;
		}
		return isSuccess;
	}

	public static <T> List<T> findAllById(Class<T> clazz, String idColumn,
			Object id) {
		List<T> result = null;
		try {
			Dao<T, ?> dao = DatabaseHelper.getInstance().getDao(clazz);
			result = dao.queryBuilder().where().eq(idColumn, id).query();
			// When FFUtils.isListEmpty reports the result empty, it is replaced by a new
			// ArrayList.
			if (FFUtils.isListEmpty(result))
				result = new ArrayList<T>();
		} catch (SQLException e) {
			e.printStackTrace();
			result = new ArrayList<T>();
		}
		return result;
	}

	public static <T> int countof(Class<T> clazz, String idColumn, Object id) {
		int result = 0;
		try {
			Dao<T, ?> dao = DatabaseHelper.getInstance().getDao(clazz);
			// countOf returns a long that is cast to int here, and 0 is returned both for no
			// matches and for a failed query.
			result = (int) dao.queryBuilder().where().eq(idColumn, id)
					.countOf();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static <T> boolean update(T object) {
		boolean isSuccess = true;
		try {
			Dao<T, ?> dao = DatabaseHelper.getInstance().getDao(
					object.getClass());
			dao.update(object);
		} catch (SQLException e) {
			e.printStackTrace();
			isSuccess = false;
		}
		return isSuccess;
	}

	public static <T> boolean delete(T object) {
		boolean isSuccess = true;
		try {
			Dao<T, ?> dao = DatabaseHelper.getInstance().getDao(
					object.getClass());
			dao.delete(object);
		} catch (SQLException e) {
			e.printStackTrace();
			isSuccess = false;
		}
		return isSuccess;
	}

	/**
	 * Empties the table through TableUtils.clearTable while keeping the table itself in place.
	 */
	public static <T> boolean deleteAll(Class<T> clazz) {
		boolean isSuccess = true;
		try {
			TableUtils.clearTable(
					DatabaseHelper.getInstance().getConnectionSource(), clazz);
		} catch (SQLException e) {
			e.printStackTrace();
			isSuccess = false;
		}
		return isSuccess;
	}

	/**
	 * Errors from execSQL are not caught here and propagate to the caller, so true is returned
	 * only when the statement completes.
	 */
	public static boolean executeSql(String sql) {
		DatabaseHelper.getInstance().getReadableDatabase().execSQL(sql);
		return true;
	}

	/**
	 * Typed variant of findById, where idClass only fixes the ID type parameter and is not read.
	 */
	public static <T, ID> T findById(Class<T> clazz, Class<ID> idClass,
			String idName, ID id) {
		T t = null;
		try {
			Dao<T, ID> dao = DatabaseHelper.getInstance().getDao(clazz);
			t = dao.queryBuilder().where().eq(idName, id).queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return t;
	}

	/**
	 * status[0] turns true if any bean was inserted and status[1] if any was updated, so one new
	 * bean and one existing bean give {true, true}. Null or empty input gives {false, false}. The
	 * DAO comes from the first bean's class, and a failure stops the loop but keeps the flags
	 * gathered so far.
	 */
	public static <T> boolean[] saveOrUpdataAll(List<T> beans) {
		boolean[] status = new boolean[2];
		if (beans == null || beans.size() == 0)
			return status;
		try {
			Dao<T, ?> dao = DatabaseHelper.getInstance().getDao(
					beans.get(0).getClass());
			for (T t : beans) {
				CreateOrUpdateStatus createorupdate = dao.createOrUpdate(t);
				status[0] = createorupdate.isCreated() || status[0];
				status[1] = createorupdate.isUpdated() || status[1];
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return status;
	}
}

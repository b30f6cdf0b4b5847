// Stands in for xUtils 2's DbUtils: a small ORM on SQLite. Table = class simple name, column =
// field name in UPPER_SNAKE (localPath -> LOCAL_PATH), id = the field guid or id; only non-static
// String, int, long, boolean, float, double (or boxed) fields are stored.
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class DbUtils {

	/**
	 * Fields of other types, such as Date or byte[] that xUtils converts, are skipped and never
	 * stored.
	 */
	private static final List<Class<?>> TYPES = Arrays.<Class<?>> asList(String.class, int.class, Integer.class,
			long.class, Long.class, boolean.class, Boolean.class, float.class, Float.class, double.class, Double.class);

	private final SQLiteDatabase db;

	private DbUtils(SQLiteDatabase db) {
		this.db = db;
	}

	public static DbUtils create(Context context) {
		// xUtils names its default database xUtils.db; this stub always opens lorlelia.db.
		return new DbUtils(context.openOrCreateDatabase("lorlelia.db", Context.MODE_PRIVATE, null));
	}

	public void createTableIfNotExist(Class<?> c) throws DbException {
		// Tables take the simple class name, where xUtils without @Table uses the full class name
		// with dots turned to underscores.
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(c.getSimpleName()).append(" (");
		Field id = findId(c);
		for (Field f : fields(c)) {
			Class<?> t = f.getType();
			sql.append(column(f)).append(t == String.class ? " TEXT"
					: t == float.class || t == double.class || t == Float.class || t == Double.class ? " REAL"
							: " INTEGER").append(f.equals(id) ? " PRIMARY KEY," : ",");
		}
		exec(sql.substring(0, sql.length() - 1) + ")", new Object[0]);
	}

	/** Inserts the entity, replacing a stored row with the same id. */
	public void save(Object entity) throws DbException {
		// xUtils' save issues a plain INSERT that fails on an id already stored, leaving
		// replacement to saveOrUpdate.
		createTableIfNotExist(entity.getClass());
		List<Field> fields = fields(entity.getClass());
		StringBuilder cols = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		for (Field f : fields) {
			cols.append(cols.length() > 0 ? "," : "").append(column(f));
			marks.append(marks.length() > 0 ? ",?" : "?");
		}
		exec("INSERT OR REPLACE INTO " + entity.getClass().getSimpleName() + " (" + cols + ") VALUES (" + marks + ")",
				values(entity, fields));
	}

	/** Writes the named columns of the row with the entity's id. */
	public void update(Object entity, String... columns) throws DbException {
		Class<?> c = entity.getClass();
		createTableIfNotExist(c);
		List<Field> fields = new ArrayList<Field>();
		StringBuilder set = new StringBuilder();
		for (Field f : fields(c)) {
			for (String col : columns) {
				if (col.equalsIgnoreCase(column(f))) {
					fields.add(f);
					set.append(set.length() > 0 ? "," : "").append(column(f)).append("=?");
				}
			}
		}
		Field id = idField(c);
		fields.add(id);
		exec("UPDATE " + c.getSimpleName() + " SET " + set + " WHERE " + column(id) + "=?", values(entity, fields));
	}

	public void deleteAll(Class<?> c) throws DbException {
		createTableIfNotExist(c);
		exec("DELETE FROM " + c.getSimpleName(), new Object[0]);
	}

	public <T> List<T> findAll(Class<T> c) throws DbException {
		return query(c, "", new String[0]);
	}

	public <T> T findFirst(Class<T> c) throws DbException {
		List<T> list = query(c, " LIMIT 1", new String[0]);
		return list.isEmpty() ? null : list.get(0);
	}

	public <T> T findById(Class<T> c, Object id) throws DbException {
		List<T> list = query(c, " WHERE " + column(idField(c)) + "=?", new String[] { String.valueOf(id) });
		return list.isEmpty() ? null : list.get(0);
	}

	private <T> List<T> query(Class<T> c, String tail, String[] args) throws DbException {
		createTableIfNotExist(c);
		List<T> list = new ArrayList<T>();
		try {
			Constructor<T> constructor = c.getDeclaredConstructor();
			constructor.setAccessible(true);
			Cursor cursor = db.rawQuery("SELECT * FROM " + c.getSimpleName() + tail, args);
			try {
				while (cursor.moveToNext()) {
					T entity = constructor.newInstance();
					for (Field f : fields(c)) {
						int i = cursor.getColumnIndex(column(f));
						if (i >= 0 && !cursor.isNull(i)) {
							f.set(entity, read(cursor, i, f.getType()));
						}
					}
					list.add(entity);
				}
			} finally {
				cursor.close();
			}
		} catch (ReflectiveOperationException e) {
			throw new DbException(e);
		}
		return list;
	}

	private static Object read(Cursor cursor, int i, Class<?> t) {
		if (t == String.class) {
			return cursor.getString(i);
		} else if (t == int.class || t == Integer.class) {
			return cursor.getInt(i);
		} else if (t == long.class || t == Long.class) {
			return cursor.getLong(i);
		} else if (t == boolean.class || t == Boolean.class) {
			return cursor.getInt(i) != 0;
		} else if (t == float.class || t == Float.class) {
			return cursor.getFloat(i);
		}
		return cursor.getDouble(i);
	}

	private void exec(String sql, Object[] args) throws DbException {
		try {
			db.execSQL(sql, args);
		} catch (RuntimeException e) {
			throw new DbException(e);
		}
	}

	private static Object[] values(Object entity, List<Field> fields) throws DbException {
		Object[] values = new Object[fields.size()];
		try {
			for (int i = 0; i < values.length; i++) {
				values[i] = fields.get(i).get(entity);
			}
		} catch (IllegalAccessException e) {
			throw new DbException(e);
		}
		return values;
	}

	private static List<Field> fields(Class<?> c) {
		List<Field> list = new ArrayList<Field>();
		for (Field f : c.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers()) && TYPES.contains(f.getType())) {
				f.setAccessible(true);
				list.add(f);
			}
		}
		return list;
	}

	private static Field findId(Class<?> c) {
		Field id = null;
		for (Field f : fields(c)) {
			// xUtils looks for an @Id field, then one named id or _id; here guid is taken over id.
			if (f.getName().equals("guid") || f.getName().equals("id") && id == null) {
				id = f;
			}
		}
		return id;
	}

	private static Field idField(Class<?> c) throws DbException {
		Field id = findId(c);
		if (id == null) {
			throw new DbException(new IllegalArgumentException("no id field in " + c.getName()));
		}
		return id;
	}

	private static String column(Field f) {
		// xUtils keeps the field name unless @Column renames it.
		return f.getName().replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase(Locale.ROOT);
	}
}

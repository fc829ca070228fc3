// Stand-in for xUtils 2 DbUtils: one SQLite table per entity class in "xUtils.db", a column per non-static field.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class DbUtils {
	private final SQLiteDatabase db;

	private DbUtils(SQLiteDatabase db) {
		this.db = db;
	}

	public static DbUtils create(Context context) {
		return new DbUtils(context.openOrCreateDatabase("xUtils.db", Context.MODE_PRIVATE, null));
	}

	public <T> List<T> findAll(Class<T> type) throws DbException {
		return query(type, "");
	}

	@SuppressWarnings("unchecked")
	public <T> T findFirst(Selector selector) throws DbException {
		List<?> list = query(selector.type, " WHERE \"" + selector.column + "\" " + selector.op + " ? LIMIT 1",
				String.valueOf(selector.value));
		return list == null || list.isEmpty() ? null : (T) list.get(0);
	}

	// The id field is the key; it is not written back to the entity.
	public void save(Object entity) throws DbException {
		try {
			StringBuilder cols = new StringBuilder();
			ContentValues values = new ContentValues();
			for (Field f : fields(entity.getClass())) {
				String name = f.getName();
				cols.append(cols.length() > 0 ? ", \"" : "\"").append(name).append(name.equals("id")
						? "\" INTEGER PRIMARY KEY AUTOINCREMENT" : f.getType() == String.class ? "\" TEXT" : "\" INTEGER");
				Object v = f.get(entity);
				if (!name.equals("id"))
					values.put(name, v == null ? null : v.toString());
			}
			// The table is named after the class alone and its columns after the fields; @Table,
			// @Column and @Id annotations are not read, unlike xUtils 2.
			db.execSQL("CREATE TABLE IF NOT EXISTS \"" + table(entity.getClass()) + "\" (" + cols + ")");
			db.insertOrThrow(table(entity.getClass()), null, values);
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	// null when the table does not exist yet.
	private <T> List<T> query(Class<T> type, String where, String... args) throws DbException {
		try {
			String table = table(type);
			if (DatabaseUtils.queryNumEntries(db, "sqlite_master", "type = 'table' AND name = ?", new String[] { table }) == 0)
				return null;
			List<T> list = new ArrayList<>();
			try (Cursor c = db.rawQuery("SELECT * FROM \"" + table + "\"" + where, args)) {
				while (c.moveToNext()) {
					T entity = type.getDeclaredConstructor().newInstance();
					for (Field f : fields(type)) {
						int i = c.getColumnIndex(f.getName());
						if (i >= 0 && !c.isNull(i))
							f.set(entity, f.getType() == String.class ? c.getString(i)
									: f.getType() == long.class ? (Object) c.getLong(i) : (Object) c.getInt(i));
					}
					list.add(entity);
				}
			}
			return list;
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	private static String table(Class<?> type) {
		return type.getName().replace('.', '_');
	}

	// Non-static fields of type String, long or int, the superclasses' included.
	private static List<Field> fields(Class<?> type) {
		List<Field> list = new ArrayList<>();
		for (Class<?> c = type; c != Object.class; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields()) {
				Class<?> t = f.getType();
				// Fields of any other type are neither stored nor read back, unlike xUtils 2,
				// which also maps boolean, double, float, Date and more.
				if (!Modifier.isStatic(f.getModifiers()) && (t == String.class || t == long.class || t == int.class)) {
					f.setAccessible(true);
					list.add(f);
				}
			}
		return list;
	}
}

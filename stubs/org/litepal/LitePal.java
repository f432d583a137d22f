// Stands in for LitePal (org.litepal.LitePal): SQLite tables mapped from model classes by reflection, set up from assets/litepal.xml.
package org.litepal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Xml;

import org.litepal.annotation.Column;
import org.litepal.crud.LitePalSupport;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class LitePal {
    private static SQLiteOpenHelper helper;

    /** Reads dbname, version and the mapped classes from assets/litepal.xml; each mapped class gets a table. */
    public static void initialize(Context context) {
        String name = "litepal";
        int version = 1;
        List<String> classes = new ArrayList<>();
        // Real LitePal's initialize only stores the context and reads litepal.xml later, when the
        // database is first needed. This stub parses the file at once and throws
        // IllegalStateException when the asset is missing or unreadable.
        try (InputStream in = context.getAssets().open("litepal.xml")) {
            XmlPullParser p = Xml.newPullParser();
            p.setInput(in, "UTF-8");
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e != XmlPullParser.START_TAG) continue;
                if (p.getName().equals("dbname")) name = p.getAttributeValue(null, "value");
                else if (p.getName().equals("version")) version = Integer.parseInt(p.getAttributeValue(null, "value"));
                else if (p.getName().equals("mapping")) classes.add(p.getAttributeValue(null, "class"));
            }
        } catch (Exception e) {
            throw new IllegalStateException("assets/litepal.xml", e);
        }
        helper = new SQLiteOpenHelper(context.getApplicationContext(), name.endsWith(".db") ? name : name + ".db", null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String c : classes) {
                    StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + c.substring(c.lastIndexOf('.') + 1)
                            + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
                    try {
                        for (Field f : columns(Class.forName(c))) {
                            if (!f.getName().equals("id")) sql.append(", ").append(f.getName()).append(' ').append(sqlType(f.getType()));
                        }
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                    db.execSQL(sql.append(')').toString());
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Real LitePal upgrades by comparing each mapped class with its table, adding and
                // removing columns. Here a version bump only creates tables that don't exist yet,
                // so a field added to an existing model gets no column.
                onCreate(db);
            }
        };
    }

    public static SQLiteDatabase getDatabase() {
        return helper.getWritableDatabase();
    }

    public static <T> List<T> findAll(Class<T> modelClass) {
        return select(modelClass, null, null);
    }

    /** conditions: a WHERE clause with "?" placeholders, then their values. */
    public static Query where(String... conditions) {
        return new Query(conditions);
    }

    public static final class Query {
        private final String[] conditions;

        Query(String[] conditions) {
            this.conditions = conditions;
        }

        public <T> List<T> find(Class<T> modelClass) {
            String[] args = new String[conditions.length - 1];
            System.arraycopy(conditions, 1, args, 0, args.length);
            return select(modelClass, conditions[0], args);
        }
    }

    private static <T> List<T> select(Class<T> modelClass, String where, String[] args) {
        List<T> list = new ArrayList<>();
        List<Field> fields = columns(modelClass);
        try (Cursor c = getDatabase().query(modelClass.getSimpleName(), null, where, args, null, null, "id")) {
            while (c.moveToNext()) {
                T model = modelClass.getDeclaredConstructor().newInstance();
                for (Field f : fields) {
                    int i = c.getColumnIndex(f.getName());
                    if (i < 0 || c.isNull(i)) continue;
                    Class<?> t = f.getType();
                    if (t == String.class) f.set(model, c.getString(i));
                    else if (t == boolean.class || t == Boolean.class) f.set(model, c.getInt(i) != 0);
                    else if (t == int.class || t == Integer.class) f.set(model, c.getInt(i));
                    else if (t == long.class || t == Long.class) f.set(model, c.getLong(i));
                    else if (t == float.class || t == Float.class) f.set(model, c.getFloat(i));
                    else f.set(model, c.getDouble(i));
                }
                list.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    /** The stored fields of a model: its and its superclasses' own, minus static, transient, @Column(ignore = true) and unsupported types. */
    public static List<Field> columns(Class<?> modelClass) {
        List<Field> list = new ArrayList<>();
        for (Class<?> k = modelClass; k != LitePalSupport.class && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                Column column = f.getAnnotation(Column.class);
                if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0 || (column != null && column.ignore())
                        || sqlType(f.getType()) == null) continue;
                f.setAccessible(true);
                list.add(f);
            }
        }
        return list;
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class) return "TEXT";
        if (t == boolean.class || t == Boolean.class || t == int.class || t == Integer.class || t == long.class || t == Long.class) return "INTEGER";
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) return "REAL";
        // Real LitePal also stores short, char, byte, java.util.Date and byte[] fields, and links
        // model-type fields as associations. This stub gives all of those types null, so columns()
        // leaves them out of both the table and the model.
        return null;
    }
}

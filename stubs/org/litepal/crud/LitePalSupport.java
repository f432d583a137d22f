// Stands in for LitePal's LitePalSupport (org.litepal.crud.LitePalSupport): a model saved to and deleted from its table.
package org.litepal.crud;

import android.content.ContentValues;

import org.litepal.LitePal;

import java.lang.reflect.Field;

/** The row id lives in the model's own numeric `id` field, when it has one. */
public class LitePalSupport {

    /** Inserts the model (or updates its row when its id is set) and writes the new row id into `id`. */
    public boolean save() {
        try {
            ContentValues values = new ContentValues();
            Field idField = null;
            for (Field f : LitePal.columns(getClass())) {
                Object v = f.get(this);
                String k = f.getName();
                if (k.equals("id")) idField = f;
                else if (v == null) values.putNull(k);
                else if (v instanceof String) values.put(k, (String) v);
                else if (v instanceof Boolean) values.put(k, (Boolean) v);
                else if (v instanceof Float || v instanceof Double) values.put(k, ((Number) v).doubleValue());
                else values.put(k, ((Number) v).longValue());
            }
            String table = getClass().getSimpleName();
            long id = idField == null ? 0 : ((Number) idField.get(this)).longValue();
            if (id > 0) return LitePal.getDatabase().update(table, values, "id = ?", new String[]{String.valueOf(id)}) > 0;
            id = LitePal.getDatabase().insert(table, null, values);
            if (id < 0) return false;
            if (idField != null) {
                if (idField.getType() == int.class || idField.getType() == Integer.class) idField.set(this, (int) id);
                else idField.set(this, id);
            }
            return true;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Deletes the model's row by its `id`; returns the number of rows deleted. */
    public int delete() {
        try {
            for (Field f : LitePal.columns(getClass())) {
                if (f.getName().equals("id")) {
                    return LitePal.getDatabase().delete(getClass().getSimpleName(), "id = ?", new String[]{String.valueOf(f.get(this))});
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return 0;
    }
}

/*
 * Runs raw SQL on the default session's database and copies every result row into a list of
 * ordered maps, so callers get plain values and never handle a Cursor. The database comes from
 * DBHolder.getInstance(), so the first query also opens it.
 */
package com.elbetec.praxis_app.core.database;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain SQL over the app's database; values are passed as the args of the '?' placeholders.
 */
public class DB {

    /** Each row as a map from column name to its value (Long, Double, String, byte[] or null). */
    public static List<Map<String, Object>> query(String sql, String[] args) {
        List<Map<String, Object>> rows = new ArrayList<>();
        // Each call goes through DBHolder, so it follows the running application; args fill the
        // '?' placeholders in order and may be null when the SQL has none.
        Cursor cursor = DBHolder.getInstance().getDefSession().getDatabase().rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                // LinkedHashMap keeps the columns in select order; two columns with the same name
                // share one key and the later value wins.
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    Object value;
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            value = cursor.getLong(i);
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            value = cursor.getDouble(i);
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            value = cursor.getString(i);
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            value = cursor.getBlob(i);
                            break;
                        default:
                            value = null;
                    }
                    row.put(cursor.getColumnName(i), value);
                }
                rows.add(row);
            }
        } finally {
            cursor.close();
        }
        return rows;
    }
}

/*
 * Maps NewsItem objects to rows of the NEWS_ITEM table and back for greenDAO, the same way as
 * MessageDao. Properties gives each field a position, createTable lays the columns out in that
 * order, both bindValues overloads fill slot position + 1, and readEntity reads column offset +
 * position. Every field except the date is stored as TEXT, and the row id assigned on insert is
 * written back as the uid.
 */
package com.elbetec.praxis_app.core.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.elbetec.praxis_app.news.model.NewsItem;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "NEWS_ITEM": the items of the news feed.
 */
public class NewsItemDao extends AbstractDao<NewsItem, Long> {

    /**
     * greenDAO reads this constant by reflection when naming the table, so it must match
     * createTable and dropTable.
     */
    public static final String TABLENAME = "NEWS_ITEM";

    /**
     * Properties of entity NewsItem.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Uid = new Property(0, Long.class, "uid", true, "_id");
        /**
         * guid is an ordinary TEXT column with no unique constraint, so the same guid can be
         * stored in several rows; uid is the only key.
         */
        public final static Property Guid = new Property(1, String.class, "guid", false, "GUID");
        public final static Property Title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property Description = new Property(3, String.class, "description", false, "DESCRIPTION");
        public final static Property Text = new Property(4, String.class, "text", false, "TEXT");
        public final static Property Author = new Property(5, String.class, "author", false, "AUTHOR");
        public final static Property Link = new Property(6, String.class, "link", false, "LINK");
        public final static Property Image = new Property(7, String.class, "image", false, "IMAGE");
        /**
         * The last position, 8, which is why the date binds to slot 9 and is read from column
         * offset + 8.
         */
        public final static Property Date = new Property(8, java.util.Date.class, "date", false, "DATE");
    }


    public NewsItemDao(DaoConfig config) {
        super(config);
    }

    public NewsItemDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // OpenHelper passes true on upgrade, so an existing NEWS_ITEM table and its rows are kept.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT on _id keeps SQLite from reusing the id of a deleted item.
        db.execSQL("CREATE TABLE " + constraint + "\"NEWS_ITEM\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT,"  + // 0: uid
                "\"GUID\" TEXT,"  + // 1: guid
                "\"TITLE\" TEXT,"  + // 2: title
                "\"DESCRIPTION\" TEXT,"  + // 3: description
                "\"TEXT\" TEXT,"  + // 4: text
                "\"AUTHOR\" TEXT,"  + // 5: author
                "\"LINK\" TEXT,"  + // 6: link
                "\"IMAGE\" TEXT,"  + // 7: image
                "\"DATE\" INTEGER);"); // 8: date
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false this fails when the table is absent; either way the stored items are
        // lost.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NEWS_ITEM\"";
        db.execSQL(sql);
    }

    /**
     * Slot n carries property n - 1; a null field stays unbound and so is stored as NULL.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, NewsItem entity) {
        // Needed because greenDAO reuses statements: otherwise a null field would keep the
        // previous entity's bound value.
        stmt.clearBindings();
        Long uid = entity.getUid();
        if (uid != null) {
            stmt.bindLong(1, uid);
        }
        String guid = entity.getGuid();
        if (guid != null) {
            stmt.bindString(2, guid);
        }
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(4, description);
        }
        String text = entity.getText();
        if (text != null) {
            stmt.bindString(5, text);
        }
        String author = entity.getAuthor();
        if (author != null) {
            stmt.bindString(6, author);
        }
        String link = entity.getLink();
        if (link != null) {
            stmt.bindString(7, link);
        }
        String image = entity.getImage();
        if (image != null) {
            stmt.bindString(8, image);
        }
        java.util.Date date = entity.getDate();
        if (date != null) {
            // Epoch milliseconds; a date one minute after the epoch is stored as 60000.
            stmt.bindLong(9, date.getTime());
        }
    }

    /**
     * Must bind exactly as the DatabaseStatement overload above, slot for slot.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, NewsItem entity) {
        stmt.clearBindings();
        Long uid = entity.getUid();
        if (uid != null) {
            stmt.bindLong(1, uid);
        }
        String guid = entity.getGuid();
        if (guid != null) {
            stmt.bindString(2, guid);
        }
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(4, description);
        }
        String text = entity.getText();
        if (text != null) {
            stmt.bindString(5, text);
        }
        String author = entity.getAuthor();
        if (author != null) {
            stmt.bindString(6, author);
        }
        String link = entity.getLink();
        if (link != null) {
            stmt.bindString(7, link);
        }
        String image = entity.getImage();
        if (image != null) {
            stmt.bindString(8, image);
        }
        java.util.Date date = entity.getDate();
        if (date != null) {
            stmt.bindLong(9, date.getTime());
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL key column yields null, not 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public NewsItem readEntity(Cursor cursor, int offset) {
        // Fills a new object through the three-argument readEntity, so the column mapping is
        // written only once.
        NewsItem entity = new NewsItem();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, NewsItem entity, int offset) {
        // offset is the index of this entity's first column in the cursor, so the same code serves
        // plain and joined queries.
        entity.setUid(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setGuid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDescription(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setText(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setAuthor(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setLink(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setImage(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        // Reverses the binding: a stored 60000 becomes a Date one minute after the epoch.
        entity.setDate(cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)));
    }

    @Override
    protected final Long updateKeyAfterInsert(NewsItem entity, long rowId) {
        // The row id from the insert becomes the uid, so the same object can then be updated or
        // deleted by key.
        entity.setUid(rowId);
        return rowId;
    }

    @Override
    public Long getKey(NewsItem entity) {
        // A null entity and an entity never inserted both give null.
        if(entity != null) {
            return entity.getUid();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(NewsItem entity) {
        // Any uid counts, whether the caller set it or it was written back after insert.
        return entity.getUid() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}

/*
 * Maps DiyComposeParts to the DIY_COMPOSE_PARTS table for greenDAO. createTable builds the table
 * and a unique index on DATE. The bindValues methods write an entity into statement slots 1 to 5
 * in column order, and the readEntity methods read the same order back from a cursor offset. After
 * an insert, updateKeyAfterInsert stores the row id in the entity, which getKey and hasKey then
 * use for updates and deletes.
 */
package com.rennemex.bmoji.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class DiyComposePartsDao extends AbstractDao<DiyComposeParts, Long> {

    public static final String TABLENAME = "DIY_COMPOSE_PARTS";

    /**
     * Each ordinal is the column's offset from the cursor start and one less than its bind index;
     * for example DATE is ordinal 4, read at offset + 4 and bound at 5.
     */
    public static class Properties {
        public static final Property idProperty = new Property(0, Long.class, "id", true, "_id");
        public static final Property generatedIconPathProperty = new Property(1, String.class, "generatedIconPath", false, "GENERATED_ICON_PATH");
        public static final Property iconNameProperty = new Property(2, String.class, "iconName", false, "ICON_NAME");
        public static final Property resPathListStrProperty = new Property(3, String.class, "resPathListStr", false, "RES_PATH_LIST_STR");
        public static final Property dateProperty = new Property(4, Date.class, "date", false, "DATE");
    }


    public DiyComposePartsDao(DaoConfig config, DiyComposeDaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, a repeated call leaves the existing table and index in place
        // instead of failing; the master's onCreate passes false.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Every column except _id is NOT NULL, so each entity needs a path, name, joined list and
        // date before insert.
        db.execSQL("CREATE TABLE " + constraint + "\"DIY_COMPOSE_PARTS\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"GENERATED_ICON_PATH\" TEXT NOT NULL ," + // 1: generatedIconPath
                "\"ICON_NAME\" TEXT NOT NULL ," + // 2: iconName
                "\"RES_PATH_LIST_STR\" TEXT NOT NULL ," + // 3: resPathListStr
                "\"DATE\" INTEGER NOT NULL );"); // 4: date

        // The unique DATE index rejects a second row whose date has the same millisecond as an
        // existing row's date.
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_DIY_COMPOSE_PARTS_DATE_DESC ON \"DIY_COMPOSE_PARTS\"" +
                " (\"DATE\" DESC);");
    }

    /**
     * Leaves slot 1 unbound when id is null, so SQLite assigns the INTEGER PRIMARY KEY itself. A
     * null date throws NullPointerException at getTime.
     */
    protected final void bindValues(DatabaseStatement stmt, DiyComposeParts entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getGeneratedIconPath());
        stmt.bindString(3, entity.getIconName());
        stmt.bindString(4, entity.getResPathListStr());
        stmt.bindLong(5, entity.getDate().getTime());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DiyComposeParts entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getGeneratedIconPath());
        stmt.bindString(3, entity.getIconName());
        stmt.bindString(4, entity.getResPathListStr());
        stmt.bindLong(5, entity.getDate().getTime());

    }

    /**
     * offset is the cursor column where this entity's columns start; the key is its first column.
     */
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * The constructor used here takes (id, generatedIconPath, iconName, resPathListStr, date),
     * which differs from the table's column order, so each argument is matched by its offset.
     */
    public DiyComposeParts readEntity(Cursor cursor, int offset) {
        DiyComposeParts entity = new DiyComposeParts( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getString(offset + 1), // generatedIconPath
                cursor.getString(offset + 2), // iconName
                cursor.getString(offset + 3), // resPathListStr
                new Date(cursor.getLong(offset + 4)) // date
        );
        return entity;
    }

    /**
     * Refreshes an existing instance in place rather than creating a new one, reading the same
     * offsets as the method above.
     */
    public void readEntity(Cursor cursor, DiyComposeParts entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setGeneratedIconPath(cursor.getString(offset + 1));
        entity.setIconName(cursor.getString(offset + 2));
        entity.setResPathListStr(cursor.getString(offset + 3));
        entity.setDate(new Date(cursor.getLong(offset + 4)));
    }

    /**
     * The new row id becomes the entity's id, so a later update or delete of the same object finds
     * its row.
     */
    protected final Long updateKeyAfterInsert(DiyComposeParts entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    public Long getKey(DiyComposeParts entity) {
        return entity != null ? entity.getId() : null;
    }

    /**
     * Unlike getKey, this reads the entity directly, so it must not be null.
     */
    public boolean hasKey(DiyComposeParts entity) {
        return entity.getId() != null;
    }

    /**
     * Returning true lets dao.update run, which touch relies on to change a row's date.
     */
    protected final boolean isEntityUpdateable() {
        return true;
    }

}

/*
 * Exposes one SQLite table as a content provider under authority AUTH. Each row is keyed by
 * package name and holds a gif path and two integer flags. Query, update and delete first resolve
 * the uri: gif addresses the whole table, and gif/<n> narrows the caller's selection to the row
 * with that rowid. In debug builds, insert rejects any uri other than gif, and it answers with the
 * new row's uri. GifDbHelper is built in onCreate and owns the database file.
 */
package com.rennemex.bmoji.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.rennemex.bmoji.util.Config;
import com.rennemex.bmoji.util.Logger;

public class GifProvider extends ContentProvider {
    private static final String TAG = GifProvider.class.getSimpleName();
    public static final String AUTH = "com.rennemex.bmoji.provider";

    /**
     * Table and column names shared by the provider and GifDbHelper; package_name is the primary
     * key, so inserting a package name already present fails and insert's rowid is -1.
     */
    public interface ResTbl {
        String tableName = "hahamoji_gif_tbl";

        String package_name = "package_name";

        // gif存放的路径
        String gif_path = "gif_path";

        String is_agree = "is_agree";

        // 是否有gif
        String has_gifx = "has_gifx";
    }


    /**
     * Maps gif to code 1 and gif/<number> to code 2; the # wildcard matches only digits, so
     * gif/abc gives NO_MATCH.
     */
    private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        uriMatcher.addURI(AUTH, "gif", 1);
        uriMatcher.addURI(AUTH, "gif/#", 2);
    }

    private GifDbHelper dbHelper;

    public GifProvider() {
    }

    @Override
    public boolean onCreate() {
        dbHelper = new GifDbHelper(getContext());
        return dbHelper != null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Code 1 keeps the caller's selection as is; outside debug builds an unmatched uri drops
        // the caller's selection instead of throwing.
        switch (uriMatcher.match(uri)) {
            case 1:
                break;
            case 2:
                // gif/<id> is the row of that id (the one insert returned), within the selection.
                selection = DatabaseUtils.concatenateWhere(selection, "rowid=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
                break;
            default:
                if(Config.debug) throw new IllegalArgumentException("未知uri" + uri);
                selection = null;
                break;

        }
        // The caller owns the returned cursor and must close it.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(ResTbl.tableName,  projection ,  selection ,  selectionArgs ,  null ,  null ,  sortOrder);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // In debug builds any uri other than gif throws; otherwise the row is inserted whatever
        // the uri.
        if(uriMatcher.match(uri) != 1 && Config.debug) {
            throw new IllegalArgumentException("未知uri" + uri);
        }else{
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // db.insert returns the new rowid, or -1 on failure, and it is appended to the given
            // uri, so .../gif with rowid 7 becomes .../gif/7, the form the gif/# pattern matches.
            Uri newUri = ContentUris.withAppendedId(uri, db.insert(ResTbl.tableName,  null, values));
            db.close();
            return newUri;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch (uriMatcher.match(uri)) {
            case 1:
                break;
            case 2:
                // Same resolution as query: selection is_agree=1 on gif/12 becomes (is_agree=1)
                // AND (rowid=?), with 12 appended as the last argument.
                selection = DatabaseUtils.concatenateWhere(selection, "rowid=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
                break;
            default:
                if(Config.debug) throw new IllegalArgumentException("未知uri" + uri);
                selection = null;
                break;

        }

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        int count = database.delete(ResTbl.tableName,  selection ,  selectionArgs );
        database.close();
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        switch (uriMatcher.match(uri)) {
            case 1:
                break;
            case 2:
                selection = DatabaseUtils.concatenateWhere(selection, "rowid=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
                break;
            default:
                if(Config.debug) throw new IllegalArgumentException("未知uri" + uri);
                selection = null;
                break;

        }

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        return database.update(ResTbl.tableName,  values ,  selection ,  selectionArgs);
    }

    /**
     * Opens hahamoji_gif.db lazily on the first getReadableDatabase or getWritableDatabase call; a
     * new file runs onCreate, and a version 1 file runs onUpgrade.
     */
    class GifDbHelper extends SQLiteOpenHelper{
        private static final String DATABASE_NAME = "hahamoji_gif.db";
        private static final int db_version = 2;

        private GifDbHelper(Context context) {
            super(context, DATABASE_NAME, null, db_version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Builds the version 2 schema directly, with the same four columns onUpgrade produces
            // from a version 1 file.
            String sql = "create table if not exists " + ResTbl.tableName + "( "+ ResTbl.package_name +" text primary key " + " ,  "
                    + ResTbl.gif_path + " text"+" ,  "
                    + ResTbl.is_agree + " integer"+" ,  "
                    + ResTbl.has_gifx + " integer "
                    + ")";
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.info(TAG, "oldVersion:" + oldVersion);
            Logger.info(TAG, "newVersion:" + newVersion);

            // Only the step from version 1 is handled; for any other oldVersion nothing changes.
            if(oldVersion == 1 && newVersion > 1){
                Logger.info(TAG, "数据库从版本1升级到版本2");
                addColumn(db, ResTbl.tableName, ResTbl.has_gifx, "integer");
                // Rows that existed before the column was added get has_gifx 1; otherwise the new
                // column would read as null for them.
                String sql = "update " + ResTbl.tableName + " set " + ResTbl.has_gifx + "  = 1";
                db.execSQL(sql);
            }
        }
    }



    /**
     * Column and type names are pasted straight into the SQL, so they must be valid identifiers;
     * SQLite throws if the column already exists.
     */
    public static void addColumn(SQLiteDatabase db, String tableName, String columnName, String dataType) {
        String sql = "ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + dataType;
        db.execSQL(sql);
    }
}

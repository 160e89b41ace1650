/*
 * Sets up the greenDAO database for composed emoji parts. OpenHelper opens the database at
 * SCHEMA_VERSION and, on first creation, builds the single table through createAllTables. The
 * master registers DiyComposePartsDao, and each session it creates shares its database and DAO
 * config map. The no-argument newSession gives session-scoped identity.
 */
package com.rennemex.bmoji.dao;

import android.content.Context;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

public class DiyComposeDaoMaster extends AbstractDaoMaster{

    /**
     * Raising this value makes DatabaseOpenHelper call onUpgrade with the stored old version;
     * DiyComposeOpenHelper handles that call.
     */
    public static final int SCHEMA_VERSION = 2;

    public static void createAllTables(Database db, boolean ifNotExists) {
        DiyComposePartsDao.createTable(db, ifNotExists);
    }

    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            createAllTables(db, false);
        }
    }

    public DiyComposeDaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(DiyComposePartsDao.class);
    }

    public DiyComposeDaoSession newSession() {
        return new DiyComposeDaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DiyComposeDaoSession newSession(IdentityScopeType type) {
        return new DiyComposeDaoSession(db, type, daoConfigMap);
    }

}

/*
 * Creates tables through the master's onCreate. An upgrade from version 1 to 2 only logs and
 * leaves the schema as it is, and a downgrade does nothing, so stored rows are kept in both cases.
 */
package com.rennemex.bmoji.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.rennemex.bmoji.util.Logger;

import org.greenrobot.greendao.database.Database;

public class DiyComposeOpenHelper extends DiyComposeDaoMaster.OpenHelper {
    public DiyComposeOpenHelper(Context context, String name) {
        super(context, name);
    }

    @Override
    public void onCreate(Database db) {
        super.onCreate(db);
    }

    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        // Any oldVersion other than 1 matches no case and does nothing.
        switch (oldVersion){
            case 1:
                if (newVersion==2){
                    Logger.info("onUpgrade version 1 to 2");
                }
                break;
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 降级时不做处理
    }
}

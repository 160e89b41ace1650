/*
 * Gives each session its own DiyComposePartsDao. The DAO is built from a clone of the master's
 * config, so the identity scope chosen here stays with this session and does not change the
 * master's shared map.
 */
package com.rennemex.bmoji.dao;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DiyComposeDaoSession extends AbstractDaoSession {

    private final DaoConfig daoConfig;

    private final DiyComposePartsDao diyComposePartsDao;


    public DiyComposeDaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // The map must hold an entry for DiyComposePartsDao.class, which DiyComposeDaoMaster's
        // constructor registers; otherwise get returns null and clone throws NullPointerException.
        daoConfig = daoConfigMap.get(DiyComposePartsDao.class).clone();
        daoConfig.initIdentityScope(type);

        diyComposePartsDao = new DiyComposePartsDao(daoConfig, this);

        registerDao(DiyComposeParts.class, diyComposePartsDao);
    }

    public DiyComposePartsDao getDiyComposePartsDao() {
        return diyComposePartsDao;
    }

}

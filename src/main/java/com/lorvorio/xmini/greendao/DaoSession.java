/*
 * Holds the session's DAO for Equalizer rows. The constructor copies the shared config, gives the
 * copy its own identity scope, builds the DAO and registers it, so the session sends Equalizer
 * entities to that DAO.
 */
package com.lorvorio.xmini.greendao;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig equalizerDaoConfig;

    private final EqualizerDao equalizerDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloned so that this session's identity scope is not shared with other sessions. The map
        // must contain an EqualizerDao entry.
        equalizerDaoConfig = daoConfigMap.get(EqualizerDao.class).clone();
        equalizerDaoConfig.initIdentityScope(type);

        equalizerDao = new EqualizerDao(equalizerDaoConfig, this);

        registerDao(Equalizer.class, equalizerDao);
    }

    public void clear() {
        equalizerDaoConfig.clearIdentityScope();
    }

    public EqualizerDao getEqualizerDao() {
        return equalizerDao;
    }

}

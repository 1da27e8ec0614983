/*
 * Opens the equalizer table the way the app would and round-trips rows through it. The test
 * creates an in-memory database and the table, registers a DaoConfig for EqualizerDao in a
 * DaoSession, and takes the DAO from that session. It then inserts two rows, queries them by bass
 * and loads them all.
 */
package com.lorvorio.xmini.greendao;

import android.database.sqlite.SQLiteDatabase;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/** The equalizer table as a caller opens it: a session over a database, its DAO, rows in and out. */
@RunWith(RobolectricTestRunner.class)
public class EqualizerDaoTest {

    @Test
    public void tableTakesRowsAndLoadsThemBack() {
        // Creating the database with a null path makes it in-memory, so each run starts empty.
        Database db = new StandardDatabase(SQLiteDatabase.create(null));
        // Passing false means the table must not already exist.
        EqualizerDao.createTable(db, false);
        Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> configs = new HashMap<>();
        // The session builds its DAO from this config map, so EqualizerDao must be registered
        // here.
        configs.put(EqualizerDao.class, new DaoConfig(db, EqualizerDao.class));
        EqualizerDao dao = new DaoSession(db, IdentityScopeType.None, configs).getEqualizerDao();

        dao.insert(new Equalizer(7, 60, 40));
        dao.insert(new Equalizer(3, 20, 90));

        // Bass 40 matches only the first row, whose volume 7 and treble 60 are checked next.
        List<Equalizer> rows = dao.queryBuilder().where(EqualizerDao.Properties.Bass.eq(40)).list();
        assertEquals(1, rows.size());
        assertEquals(7, rows.get(0).getVolume());
        assertEquals(60, rows.get(0).getTreble());
        assertEquals(2, dao.loadAll().size());
        db.close();
    }
}

/*
 * Maps Equalizer objects to the EQUALIZER table, which has no key. createTable and dropTable
 * manage the schema. The bindValues overloads write the three fields into statement parameters,
 * and the readEntity overloads build or refill an entity from cursor columns. The column order is
 * volume, treble, bass in every place, so the table definition, the bind indexes and the cursor
 * offsets must change together. The key type is Void because the table has no primary key.
 */
package com.lorvorio.xmini.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class EqualizerDao extends AbstractDao<Equalizer, Void> {

    public static final String TABLENAME = "EQUALIZER";


    /**
     * Ordinals 0 to 2 match the cursor offsets read below. Bind indexes are one higher, so Treble
     * (ordinal 1) binds at index 2.
     */
    public static class Properties {
        public final static Property Volume = new Property(0, int.class, "volume", false, "VOLUME");
        public final static Property Treble = new Property(1, int.class, "treble", false, "TREBLE");
        public final static Property Bass = new Property(2, int.class, "bass", false, "BASS");
    }


    public EqualizerDao(DaoConfig config) {
        super(config);
    }
    
    public EqualizerDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the statement reads CREATE TABLE IF NOT EXISTS "EQUALIZER" (...),
        // which does nothing when the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"EQUALIZER\" (" + //
                "\"VOLUME\" INTEGER NOT NULL ," + // 0: volume
                "\"TREBLE\" INTEGER NOT NULL ," + // 1: treble
                "\"BASS\" INTEGER NOT NULL );"); // 2: bass
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"EQUALIZER\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Equalizer entity) {
        // Clears values left from an earlier use of the same statement before all three columns
        // are bound.
        stmt.clearBindings();
 
        stmt.bindLong(1, entity.getVolume());
        stmt.bindLong(2, entity.getTreble());
        stmt.bindLong(3, entity.getBass());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Equalizer entity) {
        stmt.clearBindings();
 
        stmt.bindLong(1, entity.getVolume());
        stmt.bindLong(2, entity.getTreble());
        stmt.bindLong(3, entity.getBass());
    }

    @Override
    public Void readKey(Cursor cursor, int offset) {
        return null;
    }    

    /** @inheritdoc */
    @Override
    public Equalizer readEntity(Cursor cursor, int offset) {
        Equalizer entity = new Equalizer( //
            cursor.getInt(offset + 0), // volume
            cursor.getInt(offset + 1), // treble
            cursor.getInt(offset + 2) // bass
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Equalizer entity, int offset) {
        entity.setVolume(cursor.getInt(offset + 0));
        entity.setTreble(cursor.getInt(offset + 1));
        entity.setBass(cursor.getInt(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected final Void updateKeyAfterInsert(Equalizer entity, long rowId) {
        return null;
    }
    
    /** @inheritdoc */
    @Override
    public Void getKey(Equalizer entity) {
        return null;
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(Equalizer entity) {
        return false;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}

/*
 * Mutable holder for three integer equalizer levels, which EqualizerDao stores as one table row.
 */
package com.lorvorio.xmini.greendao;

/**
 * 均衡器
 */
public class Equalizer {
    /**
     * Values are stored as given, with no range check here. EqualizerDao maps them to the VOLUME,
     * TREBLE and BASS columns.
     */
    private int volume;
    private int treble;
    private int bass;

    public Equalizer(int volume, int treble, int bass) {
        this.volume = volume;
        this.treble = treble;
        this.bass = bass;
    }

    public Equalizer() {
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getTreble() {
        return treble;
    }

    public void setTreble(int treble) {
        this.treble = treble;
    }

    public int getBass() {
        return bass;
    }

    public void setBass(int bass) {
        this.bass = bass;
    }
}

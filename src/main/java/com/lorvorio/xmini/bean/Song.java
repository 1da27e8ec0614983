package com.lorvorio.xmini.bean;

import java.io.Serializable;

/**
 * A local song. Serializable so a picked list can travel in an Intent extra; selected marks the
 * song now playing in a party list.
 */
public class Song implements Serializable {
    private String title;
    private String artistName;
    /**
     * Length in milliseconds.
     */
    private int duration;
    private String path;
    private String coverUrl;
    private boolean selected;

    public Song(String title, String artistName, int duration, String path, String coverUrl) {
        this.title = title;
        this.artistName = artistName;
        this.duration = duration;
        this.path = path;
        this.coverUrl = coverUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getArtistName() {
        return artistName;
    }

    public int getDuration() {
        return duration;
    }

    public String getPath() {
        return path;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}

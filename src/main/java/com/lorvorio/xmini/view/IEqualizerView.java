/*
 * Declares two callbacks that set initial equalizer and bass boost progress values.
 */
package com.lorvorio.xmini.view;

public interface IEqualizerView {

    void initEqualizer(int progress);

    void initBassBoost(int progress);
}

/*
 * Stand-in for the phone's Nokia UI API: told by a Sound when its state changes.
 */
package com.nokia.mid.sound;

public interface SoundListener {
    void soundStateChanged(Sound sound, int event);
}

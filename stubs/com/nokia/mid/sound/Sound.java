/*
 * Stand-in for the phone's Nokia UI API: the emulator has no tone player, so a sound makes no
 * noise. It only keeps whether it is playing, and stopping it tells its listener SOUND_STOPPED.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int SOUND_STOPPED = 1;

    private SoundListener listener;
    private boolean playing;

    public Sound(byte[] data, int type) {
    }

    public void setGain(int gain) {
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    public void play(int loop) {
        this.playing = true;
    }

    public void stop() {
        if (this.playing) {
            this.playing = false;
            if (this.listener != null) {
                this.listener.soundStateChanged(this, SOUND_STOPPED);
            }
        }
    }
}

/*
 * Stand-in for the phone maker's sound device (com.samsung.util.AudioClip), which exists only on
 * the phone. It holds the clip's bytes and whether it is playing; it makes no sound. Only the
 * members the game calls are here.
 */
package com.samsung.util;

public class AudioClip {

    private final byte[] data;
    private boolean playing;

    public AudioClip(String type, byte[] data) {
        this.data = data;
    }

    public void play(int loops, int volume) {
        playing = data != null && data.length > 0;
    }

    public void stop() {
        playing = false;
    }
}

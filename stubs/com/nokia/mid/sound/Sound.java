package com.nokia.mid.sound;

/**
 *   Stand-in for the phone's Nokia UI API Sound. It does not decode tone data or make a noise;
 *   play prints what the phone would play.
 */
public class Sound {

    public static final int FORMAT_TONE = 1;

    private String description;

    public Sound(int freq, long duration) {
        description = "tone " + freq + " Hz for " + duration + " ms";
    }

    public Sound(byte[] data, int type) {
        description = "clip of " + data.length + " bytes";
    }

    public void play(int loop) {
        System.out.println("Sound: " + description + ", " + loop + " time(s)");
    }

    public void stop() {
    }

}

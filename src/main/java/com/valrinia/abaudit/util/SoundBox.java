/*
 * Plays a short notification clip picked by Sound, unless the bell property holds something other
 * than on.
 */
package com.valrinia.abaudit.util;

import com.valrinia.abaudit.contract.Constants;

import javafx.scene.media.AudioClip;

/**
 * plays notification sounds.
 *
 */
public class SoundBox {

    /**
     * Holds the most recently created clip.
     */
    static AudioClip abSound;

    public enum Sound {
        DELETE,
        MONEY_BELL,
        BLACKLIST,
        CONFIRM,
    }

    public static void playSound(Sound what) {
        // Sounds play only when aba.bell is "on"; unset counts as on, as in MainCntl.
        if (System.getProperty(Constants.PROP_BELL, "on").equals("on")) {
            // DELETE, BLACKLIST and CONFIRM have their own clips, while MONEY_BELL falls to
            // default and plays bell.wav.
            abSound = (switch (what) {
                case DELETE ->
                    new AudioClip(SoundBox.class.getResource("/sound/recycle.wav").toString());
                case BLACKLIST ->
                    new AudioClip(SoundBox.class.getResource("/sound/blacklist.wav").toString());
                case CONFIRM ->
                    new AudioClip(SoundBox.class.getResource("/sound/tada.wav").toString());
                default ->
                    new AudioClip(SoundBox.class.getResource("/sound/bell.wav").toString());
            });
            // 1 is AudioClip's full volume.
            abSound.setVolume(1);
            abSound.play();
        }
    }
}

/*
 * Holds one process-wide SoundPool with a single sound loaded under key 1, played after each
 * decoded barcode.
 */
package com.dallatix.scanhw2d;

import android.content.Context;
import android.media.SoundPool;
import android.util.SparseIntArray;

class Util {
    private static SoundPool sp;// 声明一个SoundPool
    private static SparseIntArray soundMap;

    static void initSoundPool(Context context) {
        // Releases the previous pool when the activity is created again.
        if (sp != null) {
            sp.release();
        }
        SoundPool.Builder builder = new SoundPool.Builder();
        builder.setMaxStreams(1);
        sp = builder.build();
        soundMap = new SparseIntArray();
        soundMap.put(1, sp.load(context, R.raw.msg, 1));
    }

    static void play() {
        // Plays key 1 at full volume on both channels, priority 0, no loop, normal rate;
        // initSoundPool must run first.
        sp.play(soundMap.get(1), 1, 1, 0, 0, 1);
    }
}

/*
 * Drives a WaveView with a single AnimatorSet. start() ends any running set, then plays two
 * animators together: an endless horizontal wave shift and a one-second rise from empty to the
 * stored level. The animators reach the view through its setters, looked up by property name.
 * cancel() ends the set, and it also runs when the view leaves its window, so the endless shift
 * does not keep running for a detached view.
 */
package com.obtarel.raqeb.misc;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * Animates a WaveView: the water rises to the level, and the waves move until the view is
 * detached.
 */
public class WaveHelper {

    private final WaveView waveView;
    private float waterLevel;
    /**
     * Null when nothing is running; start() and cancel() keep it that way.
     */
    private AnimatorSet animatorSet;

    public WaveHelper(WaveView waveView) {
        this.waveView = waveView;
        waveView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                cancel();
            }
        });
    }

    /**
     * 0 is empty, 1 is full; takes effect on the next start().
     */
    public void setWaterlevel(float waterLevel) {
        this.waterLevel = waterLevel;
    }

    public void start() {
        // Ends any earlier set first so that two sets never drive the same properties at once.
        cancel();
        // Waves are not drawn until this flag is on.
        waveView.setShowWave(true);

        List<Animator> animators = new ArrayList<>();

        // The names must match WaveView's setWaveShiftRatio and setWaterLevelRatio; after a rename
        // the animation no longer reaches the view.
        ObjectAnimator waveShiftAnim = ObjectAnimator.ofFloat(waveView, "waveShiftRatio", 0f, 1f);
        // Each 1000 ms cycle moves the wave by one full length and then restarts at 0. This looks
        // seamless because the sine repeats every length.
        waveShiftAnim.setRepeatCount(ValueAnimator.INFINITE);
        waveShiftAnim.setDuration(1000);
        waveShiftAnim.setInterpolator(new LinearInterpolator());
        animators.add(waveShiftAnim);

        // Always starts from 0, so each start() replays the rise.
        ObjectAnimator waterLevelAnim = ObjectAnimator.ofFloat(waveView, "waterLevelRatio", 0f, waterLevel);
        waterLevelAnim.setDuration(1000);
        waterLevelAnim.setInterpolator(new DecelerateInterpolator());
        animators.add(waterLevelAnim);

        animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
        animatorSet.start();
    }

    public void cancel() {
        if (animatorSet != null) {
            // end() sets the animators to their end values, so the level stays at waterLevel.
            animatorSet.end();
            animatorSet = null;
        }
    }
}

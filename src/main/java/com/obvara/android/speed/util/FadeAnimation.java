/*
 * Static helpers that change a view's alpha, either by an animation of the given duration (fadeIn,
 * fadeOut) or at once (fadeInNow, fadeOutNow).
 */
package com.obvara.android.speed.util;

import android.view.View;

/**
 * Fades views in and out through their alpha.
 */
public class FadeAnimation {

    public static void fadeIn(View view, long duration) {
        view.animate().alpha(1f).setDuration(duration);
    }

    public static void fadeOut(View view, long duration) {
        view.animate().alpha(0f).setDuration(duration);
    }

    public static void fadeInNow(View view) {
        // Cancelling first stops a running fade from overwriting the alpha that is set next.
        view.animate().cancel();
        view.setAlpha(1f);
    }

    public static void fadeOutNow(View view) {
        view.animate().cancel();
        view.setAlpha(0f);
    }
}

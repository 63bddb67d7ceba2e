/*
 * Starts and stops an endlessly repeating view animation loaded from a resource. start and stop
 * both defer their work to the view's next global layout pass, through a listener that removes
 * itself on first use, so nothing changes until the view is laid out again. The repeat comes from
 * an end listener that resets and restarts the animation. stop clears that listener before
 * cancelling, which ends the loop.
 */
package com.obvara.android.speed.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import ee.fentalix.scrolls.Log;

public class LooperAnimation {

    private static final Log log = Log.getInstance(LooperAnimation.class.getSimpleName());

    public static void startAnimationIfNotStartedYet(final View v, final int animationResourceId, final Context ctx, final int duration) {

        // A view that already holds an animation has it restarted and redrawn at once. Only a view
        // with no animation goes through the deferred load in start.
        Animation a = v.getAnimation();
        if (a == null) {
            log.d("startAnimationIfNotStarted() a == null, view: " + v);
            start(v, animationResourceId, ctx, duration);
        } else {
            v.startAnimation(a);
            v.invalidate();
            log.d("startAnimationIfNotStarted() started again, view: " + v);
        }

    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void start(final View v, final int animationResourceId, final Context ctx, final int duration) {
        log.d("start(), view: " + v);
        v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists from Jelly Bean on, and older systems use
                // the deprecated name. Removing the listener first limits the work to a single
                // layout pass.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    v.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                } else {
                    v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                final Animation a = AnimationUtils.loadAnimation(v.getContext(), animationResourceId);
                a.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    // Restarting on end, with the duration set again, makes the animation loop
                    // until stop clears this listener.
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        animation.reset();
                        animation.setDuration(duration);
                        animation.startNow();
                    }
                });
                a.setDuration(duration);
                v.startAnimation(a);
                log.d("start() - started, view: " + v);

            }
        });
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void stop(final View v) {
        log.d("stop(), view: " + v);
        v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                Animation a = v.getAnimation();
                if (a != null) {
                    // The listener is cleared before cancel so that an end event fired by the
                    // cancel does not restart the loop.
                    a.setAnimationListener(null);
                    a.cancel();
                }
                v.setAnimation(null);
                log.d("stop(), it is stopped, view: " + v);
            }
        });
    }
}

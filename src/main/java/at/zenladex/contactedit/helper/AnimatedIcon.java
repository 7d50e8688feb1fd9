/*
 * Spins up to three image views at once as a looping progress icon. start() gives each present
 * view its own endless rotation about its centre, and stop() clears those rotations again. Views
 * passed as null, or left out by the two-view constructor, are skipped by both methods.
 */
package at.zenladex.contactedit.helper;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class AnimatedIcon implements IAnimated {

    private ImageView ivImage1;
    private ImageView ivImage2;
    private ImageView ivImage3;
    private float alpha = 0.4f;

    /**
     * Leaves ivImage3 null, so only two views spin.
     */
    public AnimatedIcon(ImageView ivImage1, ImageView ivImage2) {
        this.ivImage1 = ivImage1;
        this.ivImage2 = ivImage2;
    }

    public AnimatedIcon(ImageView ivImage1, ImageView ivImage2, ImageView ivImage3) {
        this.ivImage1 = ivImage1;
        this.ivImage2 = ivImage2;
        this.ivImage3 = ivImage3;
    }

    @Override
    public void start() {

        // One linear interpolator is shared by every rotation, giving constant angular speed with
        // no easing at the ends of each turn.
        LinearInterpolator linearInterpolator = new LinearInterpolator();

        if (ivImage1 != null) {

            // Turning from 360 to 0 degrees runs counter-clockwise; a pivot of 0.5 of the view's
            // own size on both axes is its centre.
            RotateAnimation counterClockwise = new RotateAnimation(360, 0,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);

            // The spin runs until stop() clears it.
            counterClockwise.setRepeatCount(Animation.INFINITE);
            // One full turn every 3000 ms; the other views use 5000 and 4000 ms, so the layers
            // drift against each other.
            counterClockwise.setDuration(3000);
            // RESTART jumps from the end angle back to the start angle, which is the same position
            // after a full turn, so the spin looks seamless.
            counterClockwise.setRepeatMode(Animation.RESTART);
            counterClockwise.setInterpolator(linearInterpolator);

            ivImage1.startAnimation(counterClockwise);

        }

        if (ivImage2 != null) {

            RotateAnimation clockwise = new RotateAnimation(0, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);

            clockwise.setRepeatCount(Animation.INFINITE);
            clockwise.setDuration(5000);
            clockwise.setRepeatMode(Animation.RESTART);
            clockwise.setInterpolator(linearInterpolator);

            ivImage2.startAnimation(clockwise);

        }

        if (ivImage3 != null) {

            RotateAnimation clockwise = new RotateAnimation(0, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);

            clockwise.setRepeatCount(Animation.INFINITE);
            clockwise.setDuration(4000);
            clockwise.setRepeatMode(Animation.RESTART);
            clockwise.setInterpolator(linearInterpolator);

            ivImage3.startAnimation(clockwise);
        }
    }

    @Override
    public void stop() {

        if (ivImage1 != null) {
            ivImage1.clearAnimation();
        }

        if (ivImage2 != null) {
            ivImage2.clearAnimation();
        }

        if (ivImage3 != null) {
            ivImage3.clearAnimation();
        }

    }

}

package com.dalteria.core.utils.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Rotates a view around its vertical axis through the given centre, moving it away in depth
 * while it turns (for ActivitySwitcher).
 */
class Rotate3dAnimation extends Animation {

    private final float fromDegrees;
    private final float toDegrees;
    private final float centerX;
    private final float centerY;
    private final float depthZ;
    private final boolean reverse;
    private Camera camera;

    /**
     * @param reverse true when the view comes back (depth goes from depthZ to 0), false when it
     *                goes away (0 to depthZ)
     */
    Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ, boolean reverse) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;
        this.depthZ = depthZ;
        this.reverse = reverse;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // Created here, so applyTransformation works only after the framework has called
        // initialize.
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear in the interpolated time: from 0 to -90, at 0.5 this gives -45 degrees.
        float degrees = fromDegrees + ((toDegrees - fromDegrees) * interpolatedTime);
        final Matrix matrix = t.getMatrix();

        // save and restore give each frame a fresh camera, so turns and moves never add up between
        // frames.
        camera.save();
        if (reverse) {
            // Reverse depth with depthZ 400: 400 at the start, 200 halfway, 0 at the end.
            camera.translate(0.0f, 0.0f, depthZ * (1.0f - interpolatedTime));
        } else {
            camera.translate(0.0f, 0.0f, depthZ * interpolatedTime);
        }
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();

        // The camera turns around the origin; these two moves put the pivot at (centerX, centerY)
        // instead.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}

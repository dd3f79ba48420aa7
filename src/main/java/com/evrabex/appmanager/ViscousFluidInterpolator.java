/*
 * Maps animation progress through a viscous-fluid curve: a gentle start while the scaled input is
 * below 1, then an exponential slowdown toward the end. The constructor normalizes the curve so
 * that input 1 yields 1.
 */
package com.evrabex.appmanager;

import android.view.animation.Interpolator;

/**
 * 粘性流体滚动速度插值器
 */
public class ViscousFluidInterpolator implements Interpolator {
    private final float viscousFluidScale;
    private final float normalization;
    private final float offset;

    public ViscousFluidInterpolator() {
        this(8.0f);
    }

    public ViscousFluidInterpolator(float viscousFluidScale) {
        this.viscousFluidScale = viscousFluidScale;
        // With scale 8, viscousFluid(1) is about 0.9994, so normalization is about 1.0006.
        normalization = 1.0f / viscousFluid(1.0f);
        // offset is whatever remains after normalizing input 1, which absorbs float rounding.
        offset = 1.0f - normalization * viscousFluid(1.0f);
    }

    private float viscousFluid(float x) {
        x *= viscousFluidScale;
        if (x < 1.0f) {
            x -= (1.0f - (float) Math.exp(-x));
        } else {
            // 0.36787945 equals the first branch's value at 1 (e^-1), so the two pieces meet
            // there.
            float start = 0.36787945f;
            x = (1.0f - (float) Math.exp(1.0f - x));
            x = start + x * (1.0f - start);
        }
        return x;
    }

    @Override
    public float getInterpolation(float t) {
        final float interpolated = normalization * viscousFluid(t);
        // Input 0 gives 0 and skips the offset.
        if (interpolated > 0) {
            return interpolated + offset;
        }
        return interpolated;
    }

}

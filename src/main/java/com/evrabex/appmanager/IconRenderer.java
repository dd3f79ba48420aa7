/*
 * Draws an app icon drawable into a square bitmap of the grid icon size. The icon is fitted
 * inside, keeping its aspect ratio, and centered. The result can also be layered between back and
 * front frame bitmaps with a shadow and a mask. All drawing goes through one shared static Canvas
 * and Rect, so both drawing paths lock on that canvas. Sizes are read from AppGridMetrics on the
 * first render, so AppGridMetrics.init must have run before then.
 */
package com.evrabex.appmanager;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.util.DisplayMetrics;

/**
 * 管理图标
 *
 */
@TargetApi(4)
public final class IconRenderer {

    /**
     * 图标宽度
     */
    private static int iconWidth = -1;

    /**
     * 图标高度
     */
    private static int iconHeight = -1;

    /**
     * Side lengths of rendered bitmaps; they equal the icon size once set, and -1 means not yet
     * initialized.
     */
    private static int textureWidth = -1;
    private static int textureHeight = -1;

    // 毛玻璃样式
    private static final Paint blurPaint = new Paint();

    // 图标颜色之类的
    private static final Paint amberPaint = new Paint();
    private static final Paint orangePaint = new Paint();
    private static final Paint dimPaint = new Paint();

    // 原始图标的边框
    private static final Rect iconBounds = new Rect();

    /**
     * Shared by every render; the synchronized blocks keep concurrent calls from drawing into each
     * other's bitmaps.
     */
    private static final Canvas drawCanvas = new Canvas();

    /**
     * With DST_IN, this paint keeps what is already drawn only where the mask has alpha, scaled by
     * that alpha.
     */
    private static final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private static Bitmap frontFrame;
    private static Bitmap backFrame;

    private static Bitmap iconMask;
    private static Bitmap shadow;

    static {
        // The first argument clears dithering and the second turns on bitmap filtering for
        // everything drawn through this canvas.
        drawCanvas.setDrawFilter(new PaintFlagsDrawFilter(
                Paint.DITHER_FLAG,
                Paint.FILTER_BITMAP_FLAG));

        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    /**
     * 图标样式
     */
    static Bitmap renderIcon(Drawable icon, Context context) {
        synchronized (drawCanvas) {
            // -1 is the unset marker, so the sizes and paints are set up once, on first use.
            if (iconWidth == -1) {
                initSizes(context);
            }
            int width = iconWidth;
            int height = iconHeight;
            // A PaintDrawable is given the target size as its intrinsic size, so it fills the
            // whole box.
            if (icon instanceof PaintDrawable) {
                PaintDrawable painter = (PaintDrawable) icon;
                painter.setIntrinsicWidth(width);
                painter.setIntrinsicHeight(height);
            } else if (icon instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) icon;
                Bitmap bitmap = bitmapDrawable.getBitmap();
                // A bitmap without a density gets the display's density as its target, so its
                // intrinsic size follows the screen.
                if (bitmap.getDensity() == Bitmap.DENSITY_NONE) {
                    bitmapDrawable.setTargetDensity(context.getResources().getDisplayMetrics());
                }
            }
            int sourceWidth = icon.getIntrinsicWidth();
            int sourceHeight = icon.getIntrinsicHeight();
            // Drawables that report no size, such as -1, are drawn at the full target size.
            if (sourceWidth > 0 && sourceHeight > 0) {
                // 覆盖width和height
                if (width < sourceWidth || height < sourceHeight) {
                    final float ratio = (float) sourceWidth / sourceHeight;
                    if (sourceWidth > sourceHeight) {
                        height = (int) (width / ratio);
                    } else if (sourceHeight > sourceWidth) {
                        width = (int) (height * ratio);
                    }
                } else if (sourceWidth < width && sourceHeight < height) {
                    width = sourceWidth;
                    height = sourceHeight;
                }
            }
            int textureWidth = IconRenderer.textureWidth;
            int textureHeight = IconRenderer.textureHeight;

            Bitmap bitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
            final Canvas canvas = drawCanvas;
            canvas.setBitmap(bitmap);
            // Centers the box; e.g. a 144x72 icon in a 144 texture gets left 0 and top 36.
            final int left = (textureWidth - width) / 2;
            final int top = (textureHeight - height) / 2;
            // The drawable's bounds are saved and restored, so the caller's drawable is left as it
            // was.
            iconBounds.set(icon.getBounds());
            icon.setBounds(left, top, left + width, top + height);
            icon.draw(canvas);
            icon.setBounds(iconBounds);
            // Detaches the bitmap so the shared canvas keeps no reference to the returned bitmap.
            canvas.setBitmap(null);
            return bitmap;
        }
    }

    public static Bitmap renderIconCached(Drawable icon, Context context, int hashCode) {
        // Renders the icon first, then hands the result to the framing step.
        return composeFrame(renderIcon(icon, context), context, hashCode);
    }

    private static void initSizes(Context context) {
        final Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        final float density = metrics.density;

        iconHeight = iconWidth = AppGridMetrics.iconSize;

        // The texture matches the icon box exactly, so rendering adds no padding around it.
        textureHeight = textureWidth = iconWidth;

        // Various Paints中的一些
        blurPaint.setMaskFilter(new BlurMaskFilter(5 * density, BlurMaskFilter.Blur.NORMAL));
        amberPaint.setColor(0xFFFFC300);
        orangePaint.setColor(0xFFFF8E00);
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0.2f);
        dimPaint.setColorFilter(new ColorMatrixColorFilter(cm));
        dimPaint.setAlpha(0x88);
    }

    static int[] debugColors = new int[] {
            0xFFFF0000, 0xFF00FF00, 0xFF0000FF
    };
    static int colorIndex = 0;

    private static Bitmap composeFrame(Bitmap icon, Context context, int hashCode) {
        synchronized (drawCanvas) {
            boolean isCompose = true;
            if (isCompose) {
                // Only a bitmap of exactly the texture size can be layered; any other size is
                // returned unchanged.
                if ((icon.getWidth() != textureWidth)
                        || (icon.getHeight() != textureHeight)) {
                    isCompose = false;
                }
            }

            Bitmap bitmap = icon;

            // Without a back frame, the input bitmap is returned as it is.
            if ((isCompose) && (backFrame != null)) {
                bitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = drawCanvas;
                canvas.setBitmap(bitmap);
                canvas.drawColor(0);
                Bitmap iconTempBp = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
                Canvas iconTempCanvas = new Canvas();
                iconTempCanvas.setBitmap(iconTempBp);
                Rect rect = new Rect(0, 0, textureWidth, textureHeight);
                // Draws the shadow first, then the icon over it, then the mask, which clips both
                // to the mask's shape.
                iconTempCanvas.drawBitmap(shadow, null, rect, null);
                iconTempCanvas.drawBitmap(icon, null, rect, null);
                iconTempCanvas.drawBitmap(iconMask, null, rect, maskPaint);
                iconTempCanvas.setBitmap(null);
                // Final stack from the bottom: back frame, masked icon, front frame, each
                // stretched over the whole texture.
                canvas.drawBitmap(backFrame, null, rect, null);
                canvas.drawBitmap(iconTempBp, null, rect, null);
                canvas.drawBitmap(frontFrame, null, rect, null);
                canvas.setBitmap(null);
            }
            return bitmap;
        }
    }
}

/*
 * Turns a string into a bitmap of text in the given colour on an opaque white background, sized
 * for a fixed-width print area, and can pad any bitmap with a coloured frame. The two wrapping
 * overloads set up a TextPaint, let a StaticLayout break the text into lines at the bitmap width,
 * size the bitmap from the paint's ascent and descent times the line count, and draw the layout
 * onto it. The single-line overload skips wrapping and draws with drawText. No state is kept
 * between calls, so each call builds its own paint, layout and bitmap.
 */
package BriraVel.mylibrary;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

public class Converter {


    /**
     * Wraps at a fixed 435 px with normal alignment; the layout and the bitmap share that width,
     * so lines are broken before they reach the right edge.
     */
    public Bitmap textAsBitmap(String text, float textSize, float strokeWidth, int color,Typeface tf) {
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(color);
        textPaint.setTextSize(textSize);
        textPaint.setStrokeWidth(strokeWidth);
        textPaint.setTypeface(tf);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
        // Ascent is negative, so minus the ascent is the height above the baseline, and 3 px is
        // added as spacing: an ascent of -20 gives 23.
        int lineHeight = (int)(textPaint.ascent() * -1 + 3 );
        // Wrap the text into lines of a fixed width
        StaticLayout mStaticLayout = new StaticLayout(text,0,text.length(), textPaint, 435,
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);
        int lineCount = mStaticLayout.getLineCount();
        // Each line is budgeted lineHeight plus descent plus 3 px, then 10 px is added once: with
        // ascent -20 and descent 5, two lines give (23 + 5 + 3) * 2 + 10 = 72 px. The cast applies
        // before the multiplication by lineCount.
        Bitmap bitmap = Bitmap.createBitmap(435, (int) (lineHeight + textPaint.descent() + 3) * lineCount + 10, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A new ARGB_8888 bitmap is fully transparent, so it is painted opaque white before the
        // layout draws the text over it.
        canvas.drawARGB(255,255,255,255);
        mStaticLayout.draw(canvas);
        return bitmap;
    }

    /**
     * Same as the first overload, but the width is 576 px when paperType is 1 and 384 px otherwise.
     * alignment 0 is normal, 1 is centre, 2 is opposite, and any other value is normal.
     */
    public Bitmap textAsBitmap(String text, float textSize, float strokeWidth, int color,Typeface tf,int alignment,int paperType) {
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(color);
        textPaint.setTextSize(textSize);
        textPaint.setStrokeWidth(strokeWidth);
        textPaint.setTypeface(tf);
        int layoutWidth = 384;
        if(paperType == 1) {
            layoutWidth = 576;
        }
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        int lineHeight = (int)(textPaint.ascent() * -1 + 3 );

        StaticLayout mStaticLayout;
        if (alignment == 0) {
            mStaticLayout = new StaticLayout(text,0,text.length(), textPaint, layoutWidth,
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);

        }else if (alignment == 1) {
            mStaticLayout = new StaticLayout(text,0,text.length(), textPaint, layoutWidth,
                    Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
        } else if (alignment == 2) {
            mStaticLayout = new StaticLayout(text,0,text.length(), textPaint, layoutWidth,
                    Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 1.0f, false);
        } else {
            mStaticLayout = new StaticLayout(text,0,text.length(), textPaint, layoutWidth,
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);

        }
        int lineCount = mStaticLayout.getLineCount();
        // Same height budget as the first overload, but the width follows paperType, so 576 px
        // paper fits more characters per line.
        Bitmap bitmap = Bitmap.createBitmap(layoutWidth, (int) (lineHeight + textPaint.descent() + 3) * lineCount + 10, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawARGB(255,255,255,255);
        mStaticLayout.draw(canvas);
        return bitmap;
    }

    /**
     * Draws a single unwrapped line with drawText at x = 0, baseline lineHeight, on white. align only
     * sets the Paint alignment around x = 0.
     */
    public Bitmap textAsBitmap(String text, float textSize, float strokeWidth, int color,Typeface tf, int align) {
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(color);
        textPaint.setTextSize(textSize);
        textPaint.setStrokeWidth(strokeWidth);
        textPaint.setTypeface(tf);
        textPaint.setAntiAlias(true);
        if (align == 0) {
            textPaint.setTextAlign(Paint.Align.LEFT);
        }else if (align == 1) {
            textPaint.setTextAlign(Paint.Align.CENTER);
        } else if (align == 2) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
        } else {
            textPaint.setTextAlign(Paint.Align.LEFT);
        }
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        // Putting the baseline at minus the ascent places the top of the tallest glyphs at row 0;
        // unlike the wrapping overloads, no 3 px is added.
        int lineHeight = (int)(textPaint.ascent() * -1 );
        StaticLayout mStaticLayout = new StaticLayout(text,0,text.length(), textPaint, bounds.width(),
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);
        int lineCount = mStaticLayout.getLineCount();
        textPaint.descent();
        // The bitmap is 384 by 30 px whatever the textSize or text length; anything drawn past
        // those edges is not kept.
        Bitmap bitmap = Bitmap.createBitmap(384,30,  Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawARGB(255,255,255,255);
        canvas.drawText(text,0,lineHeight, textPaint);
        return bitmap;
    }

    public Bitmap addBorder(Bitmap bmp, int borderSize, int color) {
        // The result grows by borderSize on every side, in the input's pixel config: a 100 by 50
        // input with borderSize 4 becomes 108 by 58.
        Bitmap bmpWithBorder = Bitmap.createBitmap(bmp.getWidth() + borderSize * 2, bmp.getHeight() + borderSize * 2, bmp.getConfig());
        Canvas canvas = new Canvas(bmpWithBorder);
        // Filling the whole canvas first and then drawing the input at (borderSize, borderSize)
        // leaves the colour visible only in the outer margin.
        canvas.drawColor(color);
        canvas.drawBitmap(bmp, borderSize, borderSize, null);
        return bmpWithBorder;
    }
}

/*
 * An ImageView that places its drawable with a Matrix it scales and moves itself. Construction
 * sets the MATRIX scale type, resize sets the scale, and touch drags translate the image. Each
 * change reads the matrix into the shared values array, edits the scale or translation, and
 * applies it with setImageMatrix. adjustPosition then clamps the translation so an image larger
 * than the view leaves no gap at an edge. Horizontal drag offsets always apply; vertical ones
 * apply only when the scaled image is taller than the view.
 */
package com.m2.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.m2.R;

/**
 * 拡大縮小対応の ImageView.<br>
 * 縦幅よりイメージが大きい場合、縦スクロール出来ます。<br>
 * 
 * 利用する際は ImageView と同様の用い方で利用してください<br>
 * 例：<br>
 * <com.m2.view.M2ImageView<br>
 *          android:id="@+id/pagePick"<br>
 *          android:layout_width="wrap_content"<br>
 *         android:layout_height="wrap_content"<br>
 *          android:src="@drawable/page_00" /><br>
 */
public class M2ImageView extends ImageView {
    private static final String TAG = M2ImageView.class.getName();
    protected Matrix            matrix;
    /**
     * Scratch copy of the nine matrix entries, shared by every method. getImageWidth and
     * getImageHeight read the scale from here, so they reflect the last getValues call.
     */
    protected float[]           values;
    protected PointF            previous;
    protected PointF            current;
    private boolean             onTouchEventEnable;

    /**
     * This constructor reads no attributes, so onTouchEventEnable keeps its default of false until
     * setOnTouchEventEnable is called.
     */
    public M2ImageView(Context context) {
        super(context);
        matrix = new Matrix();
        values = new float[9];
        previous = new PointF();
        current = new PointF();
        init();
    }

    public M2ImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        matrix = new Matrix();
        values = new float[9];
        previous = new PointF();
        current = new PointF();
        init(context, attrs);
    }

    public M2ImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        matrix = new Matrix();
        values = new float[9];
        previous = new PointF();
        current = new PointF();
        init(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes ACTION_DOWN, which the framework requires before it delivers the
        // MOVE events that follow; false leaves the event unhandled.
        if (onTouchEventEnable) {
            motion(event);
            return true;
        } else {
            return false;
        }
    }

    public void motion(MotionEvent event) {
        // getAction is not masked, so UP and multi-touch actions fall through and are ignored.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            actionDown(event);
            break;
        case MotionEvent.ACTION_MOVE:
            actionMove(event);
            break;
        }
    }

    public void actionDown(MotionEvent event) {
        // Stores the drag start so that the first MOVE measures its offset from here.
        previous.set(event.getX(), event.getY());
    }

    public void actionMove(MotionEvent event) {
        current.set(event.getX(), event.getY());
        // Example: previous (100,50) and current (130,70) give translateX 30, and translateY 20
        // only when the scaled image is taller than the view.
        float translateX = current.x - previous.x;
        float translateY = 0;
        if (getHeight() < getImageHeight()) {
            translateY = current.y - previous.y;
        }
        matrix.postTranslate(translateX, translateY);
        adjustPosition();
        // Moving the reference point makes each MOVE apply only the increment since the last
        // event.
        previous.set(current.x, current.y);
    }

    /**
     * Overwrites both scale entries directly and keeps the translation. For example, 2 shows the
     * drawable bounds at twice their size, and the result is then clamped and centred.
     */
    public void resize(float magnification) {
        matrix.getValues(values);
        values[Matrix.MSCALE_X] = magnification;
        values[Matrix.MSCALE_Y] = magnification;
        matrix.setValues(values);
        setImageMatrix(matrix);
        adjustPosition();
        centering();
    }

    public void centering() {
        matrix.getValues(values);
        // An image that fits vertically is centred only vertically; width is centred only when the
        // height overflows. Example: view 800 tall, image 600, giving MTRANS_Y = 400 - 300 = 100.
        if (getImageHeight() <= getHeight()) {
            values[Matrix.MTRANS_Y] = getHeight() / 2 - getImageHeight() / 2;
        } else if (getImageWidth() <= getWidth()) {
            values[Matrix.MTRANS_X] = getWidth() / 2 - getImageWidth() / 2;
        }
        matrix.setValues(values);
        setImageMatrix(matrix);
    }

    public void adjustPosition() {
        matrix.getValues(values);
        // An axis is clamped only when the image is at least as large as the view on that axis;
        // smaller axes are left for centering.
        if (getImageWidth() >= getWidth()) {
            if (values[Matrix.MTRANS_X] > 0) {
                values[Matrix.MTRANS_X] = 0;
            } else if ((values[Matrix.MTRANS_X] + getImageWidth()) < getWidth()) {
                // This moves the right edge flush with the view. Example: view 480, image 960,
                // MTRANS_X -600 puts the edge at 360, so 120 is added, giving -480.
                values[Matrix.MTRANS_X] = values[Matrix.MTRANS_X] + (getWidth() - (values[Matrix.MTRANS_X] + getImageWidth()));
            }
        }
        if (getImageHeight() >= getHeight()) {
            if (values[Matrix.MTRANS_Y] > 0) {
                values[Matrix.MTRANS_Y] = 0;
            } else if ((values[Matrix.MTRANS_Y] + getImageHeight()) < getHeight()) {
                values[Matrix.MTRANS_Y] = values[Matrix.MTRANS_Y] + (getHeight() - (values[Matrix.MTRANS_Y] + getImageHeight()));
            }
        }
        matrix.setValues(values);
        setImageMatrix(matrix);
    }

    public float getImageWidth() {
        // Drawable bounds times the current scale. This needs a drawable to be set.
        return getDrawable().getBounds().width() * values[Matrix.MSCALE_X];
    }

    public float getImageHeight() {
        return getDrawable().getBounds().height() * values[Matrix.MSCALE_Y];
    }

    public void setOnTouchEventEnable(boolean flg) {
        onTouchEventEnable = flg;
    }

    public boolean isOnTouchEventEnable() {
        return onTouchEventEnable;
    }

    private void init(Context context, AttributeSet attrs) {
        // Reads the custom attribute, then recycles the TypedArray as the framework requires.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.M2ImageView);
        // Touch handling defaults to on when the attribute is absent.
        onTouchEventEnable = ta.getBoolean(R.styleable.M2ImageView_onTouchEventEnable, true);
        ta.recycle();
        Log.d(TAG, "onTouchEventEnable = " + onTouchEventEnable);
        init();
    }

    private void init() {
        // setImageMatrix only takes effect with the MATRIX scale type.
        setScaleType(ImageView.ScaleType.MATRIX);
    }
}

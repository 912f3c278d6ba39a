/*
 * An image view that shows a bitmap magnified around a focus point. The constructors call
 * setupLens, which loads the lens frame and mask images at LENS_SIZE and switches to matrix
 * scaling. setFocus must come before setZoomedBitmap, because that call computes the zoom
 * transform from the stored focus point. onDraw fills the view with black before the image view
 * draws the zoomed bitmap.
 */
package motion.panchdev.livephoto.animation.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import motion.panchdev.livephoto.animation.R;

public class LupaImageView extends AppCompatImageView {
    private static float MAX_ZOOM = 8;
    private static float MIN_ZOOM = 2;
    private static int LENS_SIZE = 300;
    private Bitmap lupaFrame;
    private Bitmap lupaMask;
    private Bitmap lensBitmap;
    private Bitmap sourceBitmap;
    private float focusX, focusY;
    private Canvas lensCanvas;
    private float zoom = MIN_ZOOM;
    private Paint paint;
    private Paint maskPaint;
    private Matrix transform;
    private PointF centerPoint = new PointF();
    private PointF touchPoint = new PointF();

    public void setZoomedBitmap(Bitmap src, float ratio) {

        // Zoom is the minimum scaled by ratio and capped at MAX_ZOOM, e.g. ratio 3 gives 6 while
        // ratio 5 gives 10, capped to 8.
        zoom = Math.min(MIN_ZOOM * ratio, MAX_ZOOM);
        setImageMatrix(new Matrix());
        setImageBitmap(src);


        transform = new Matrix();
        transform.postScale(zoom, zoom);
        // Moves the scaled focus point to the view centre, e.g. focus (100, 50), zoom 2 and a
        // 400x300 view translate by (0, 50), putting the focus at (200, 150); before layout the
        // view size is zero.
        transform.postTranslate(-1 * focusX * zoom + getWidth() / 2,
                -1 * focusY * zoom + getHeight() / 2);
        setImageMatrix(transform);

    }

    private void setupLens() {
        // In the layout editor nothing is loaded, and onDraw skips its lens work under the same
        // check.
        if (!isInEditMode()) {
            maskPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            maskPaint.setFilterBitmap(true);
            maskPaint.setStyle(Paint.Style.FILL);
            // DST_IN keeps the destination's pixels only where the source is opaque.
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

            lupaFrame = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.lupa), LENS_SIZE, LENS_SIZE, true);
            lupaMask = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.lupa_mask), LENS_SIZE, LENS_SIZE, true);
            lensBitmap = Bitmap.createBitmap(LENS_SIZE, LENS_SIZE, Bitmap.Config.ARGB_8888);
            lensCanvas = new Canvas(lensBitmap);

            zoom = MIN_ZOOM;

            // MATRIX scale type makes the view apply the image matrix set in setZoomedBitmap
            // exactly.
            setScaleType(ScaleType.MATRIX);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Black fills whatever part of the view the zoomed image does not cover.
        canvas.drawColor(Color.BLACK);

        super.onDraw(canvas);


        if (!isInEditMode()) {

            Bitmap scaledFrame = Bitmap.createScaledBitmap(lupaFrame, getWidth(), getHeight(), true);
            Bitmap scaledMask = Bitmap.createScaledBitmap(lupaMask, getWidth(), getHeight(), true);
        }
    }


    public LupaImageView(Context context) {
        super(context);
        paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        setupLens();
    }

    public LupaImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        setupLens();
    }

    public LupaImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        setupLens();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {

        // Keeps a reference to the bitmap currently shown.
        sourceBitmap = bitmap;


        super.setImageBitmap(sourceBitmap);
    }
    public void setFocus(float x, float y) {
        this.focusX = x;
        this.focusY = y;
    }
}

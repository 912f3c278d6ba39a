package motion.panchdev.livephoto.animation.geometry;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

//Essa classe controla os pontos do mosaico
public class CornerPoint {

    private static final float pointRadius = 6;
    private static final float lineWidth = 2;
    private static final float markerLength = 8;

    private static final int fixedColor = Color.rgb(0x33, 0x99, 0xff);
    private static final int movingColor = Color.GREEN;
    private static final int selectedColor = Color.YELLOW;
    private static final int arrowColor = Color.WHITE;

    private static final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    static {
        fillPaint.setStyle(Paint.Style.FILL);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Base position: the one the mesh is built on and that equals compares.
     */
    private float x;
    private float y;
    private float targetX;
    private float targetY;
    /**
     * Where the point is drawn in the current frame; starts at the base position.
     */
    private float currentX;
    private float currentY;
    private boolean fixed;
    private boolean selected = false;

    /**
     * A point that has no target of its own: the target is the base position.
     */
    public CornerPoint(float x, float y, boolean fixed) {
        this(x, y, x, y, fixed);
    }

    /**
     * A moving point that travels towards its target.
     */
    public CornerPoint(float x, float y, float targetX, float targetY) {
        this(x, y, targetX, targetY, false);
    }

    public CornerPoint(float x, float y, float targetX, float targetY, boolean fixed) {
        this.x = x;
        this.y = y;
        this.targetX = targetX;
        this.targetY = targetY;
        this.fixed = fixed;
        this.currentX = x;
        this.currentY = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getTargetX() {
        return targetX;
    }

    public float getTargetY() {
        return targetY;
    }

    public float getOriginX() {
        return x;
    }

    public float getOriginY() {
        return y;
    }

    public float getCurrentX() {
        return currentX;
    }

    public float getCurrentY() {
        return currentY;
    }

    public boolean isFixed() {
        return fixed;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setCurrentPosition(float x, float y) {
        currentX = x;
        currentY = y;
    }

    public void moveTo(float x, float y) {
        setCurrentPosition(x, y);
    }

    /**
     * A new point with base, target and current position multiplied by factor. The selection is
     * not copied.
     */
    public CornerPoint scaled(float factor) {
        CornerPoint result = new CornerPoint(x * factor, y * factor, targetX * factor, targetY * factor, fixed);
        result.setCurrentPosition(currentX * factor, currentY * factor);
        return result;
    }

    /**
     * Distance between the base positions.
     */
    public double distanceTo(CornerPoint other) {
        return Math.hypot(other.x - x, other.y - y);
    }

    public boolean isNear(CornerPoint other, double distance) {
        return distanceTo(other) <= distance;
    }

    /**
     * Strictly inside, so a point on the circle is not within it.
     */
    public boolean isWithinRadius(CornerPoint center, double radius) {
        return distanceTo(center) < radius;
    }

    public CornerPoint midpoint(CornerPoint other) {
        return new CornerPoint((x + other.x) / 2f, (y + other.y) / 2f, true);
    }

    /**
     * Slope of the line to other: 0 when horizontal, infinite when vertical, NaN for the same
     * position.
     */
    public float slopeTo(CornerPoint other) {
        return (other.y - y) / (other.x - x);
    }

    /**
     * A dot at the base position: yellow when selected, otherwise blue for a fixed point and green
     * for a moving one, with a white rim. Sizes are divided by zoom.
     */
    public void drawPoint(Canvas canvas, int alpha, float zoom) {
        fillPaint.setColor(selected ? selectedColor : fixed ? fixedColor : movingColor);
        fillPaint.setAlpha(alpha);
        canvas.drawCircle(x, y, pointRadius / zoom, fillPaint);
        linePaint.setColor(arrowColor);
        linePaint.setAlpha(alpha);
        linePaint.setStrokeWidth(lineWidth / 2f / zoom);
        canvas.drawCircle(x, y, pointRadius / zoom, linePaint);
    }

    public void drawArrow(Canvas canvas, int alpha, float zoom) {
        drawBody(canvas, alpha, zoom);
        drawMarker(canvas, alpha, zoom);
    }

    /**
     * The line from the base position to the target.
     */
    public void drawBody(Canvas canvas, int alpha, float zoom) {
        linePaint.setColor(arrowColor);
        linePaint.setAlpha(alpha);
        linePaint.setStrokeWidth(lineWidth / zoom);
        canvas.drawLine(x, y, targetX, targetY, linePaint);
    }

    /**
     * A filled head with its tip on the target, pointing away from the base. At zoom 1 it is 8 px
     * long and 8 px wide.
     */
    public void drawMarker(Canvas canvas, int alpha, float zoom) {
        double angle = Math.atan2(targetY - y, targetX - x);
        float length = markerLength / zoom;
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        float baseX = targetX - length * cos;
        float baseY = targetY - length * sin;
        Path head = new Path();
        head.moveTo(targetX, targetY);
        head.lineTo(baseX - length / 2f * sin, baseY + length / 2f * cos);
        head.lineTo(baseX + length / 2f * sin, baseY - length / 2f * cos);
        head.close();
        fillPaint.setColor(arrowColor);
        fillPaint.setAlpha(alpha);
        canvas.drawPath(head, fillPaint);
    }

    /**
     * Points are equal when their base positions are.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof CornerPoint))
            return false;
        CornerPoint point = (CornerPoint) other;
        return Float.compare(x, point.x) == 0 && Float.compare(y, point.y) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Float.floatToIntBits(x) + Float.floatToIntBits(y);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}

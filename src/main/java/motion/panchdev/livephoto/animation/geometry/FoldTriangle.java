/*
 * Draws one triangle of the mosaic and supplies the geometry used to build and query the mesh. In
 * the editor, draw paints outlines or a tinted fill depending on which vertices are fixed. During
 * playback, drawTransformed cuts the triangle's area from the source once, caches it, and maps its
 * rest vertices to their current positions with an affine matrix. The bounding box computed in the
 * constructor is shared with renderCrop, which may move minX and minY, and drawTransformed reads
 * them afterward. The helpers for circumcircle, shared edges, opposite vertices and point-inside
 * tests work only on the three vertices.
 */
package motion.panchdev.livephoto.animation.geometry;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.Log;

import java.util.ArrayList;

import motion.panchdev.livephoto.animation.engine.ToolbarController;

//Essa classe controla os triangulos do mosaico
public class FoldTriangle implements Cloneable {
	
	private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public static float dashUnit = 8;

    /**
     * Line width before zoom; draw divides it by zoom.
     */
    private static float baseStroke = 0.8f;

	/**
	 * When true, a triangle with all vertices fixed draws nothing in draw.
	 */
	private boolean highlighted = false;

	private Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Paint dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Paint edgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private BitmapShader mShader;
	private CornerPoint vertexA;
	private CornerPoint vertexB;
	private CornerPoint vertexC;
	
	/**
	 * Built once by renderCrop; cleared by clearCache and setSource so it is rebuilt.
	 */
	private Bitmap cachedBitmap;
	private Bitmap source;

    private Path trianglePath = new Path();

	/**
	 * maxX and maxY start at 0 and minX and minY start at Float.MAX_VALUE, so the first vertex
	 * sets the minimums, and the maximums never fall below 0.
	 */
	private float maxX = 0;

    private float cropWidth;

    private float cropHeight;

    private float minX = Float.MAX_VALUE;

    private float maxY = 0;

    private float minY = Float.MAX_VALUE;

	
	/**
	 * Computes the vertex bounding box once; renderCrop may pin minX and minY inside the source,
	 * and drawTransformed reads them after it.
	 */
	public FoldTriangle( Bitmap source, CornerPoint vertexA, CornerPoint vertexB,CornerPoint vertexC) {
        this.source = source;
        // REPEAT tiling fills any part of the path that falls outside the source.
        this.mShader = new BitmapShader(source, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        fillPaint.setFilterBitmap(true);
        fillPaint.setAntiAlias(true);
        fillPaint.setShader(mShader);
        fillPaint.setStrokeWidth(10);

		this.vertexA = vertexA;
		this.vertexB = vertexB;
		this.vertexC = vertexC;
		CornerPoint[] vertex = {vertexA, vertexB, vertexC};
		for(int i = 0; i < 3; i++) {
			minX = minX < vertex[i].getX() ? minX : vertex[i].getX();
			minY = minY < vertex[i].getY() ? minY : vertex[i].getY();

			maxX = maxX > vertex[i].getX() ? maxX : vertex[i].getX();
			maxY = maxY > vertex[i].getY() ? maxY : vertex[i].getY();
		}
		// Only the minimums are clamped here; renderCrop limits the widths to the bitmap.
		minX = minX < 0 ? 0 : minX;
		minY = minY < 0 ? 0 : minY;

		dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setFilterBitmap(true);
		// Dashes 8 px long with 16 px gaps before zoom adjusts them.
		dashPaint.setPathEffect(new DashPathEffect(new float[]{dashUnit, 2*dashUnit}, 0));
        dashPaint.setStrokeWidth(baseStroke);
        dashPaint.setColor(Color.BLUE);

        edgePaint.setStrokeWidth(baseStroke);
        dashPaint.setFilterBitmap(true);
        // The edge colour is read from the toolbar once, at construction.
        edgePaint.setColor(ToolbarController.getColor());
        edgePaint.setFilterBitmap(true);
        edgePaint.setStyle(Paint.Style.FILL);
        edgePaint.setAntiAlias(true);
	}
	/*
	 * Returns a signed area. Positive means right-hand-side, negative is
	 * left-hand-side
	 */
	private float signedArea(CornerPoint p1, CornerPoint p2, CornerPoint p3) {
		// Cross product of (p1−p3) and (p2−p3). For p1 (0,0), p2 (1,0), p3 (0,1): LHS 0, RHS −1,
		// result 1.
		float RHS = (p2.getX() - p3.getX()) * (p1.getY() - p3.getY());
		float LHS = (p1.getX() - p3.getX()) * (p2.getY() - p3.getY());
		return LHS - RHS;
	}

	private Bitmap renderCrop(Bitmap.Config config) {
        if(cachedBitmap == null) {
            // The triangle is drawn at its real position on a full-size bitmap, and only its
            // bounding box is kept.
            Bitmap faceBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), config);
            Path trianglePath = new Path();
            trianglePath.moveTo(vertexA.getX(), vertexA.getY());
            trianglePath.lineTo(vertexB.getX(), vertexB.getY());
            trianglePath.lineTo(vertexC.getX(), vertexC.getY());
            trianglePath.close();

            Canvas faceCanvas = new Canvas(faceBitmap);
            faceCanvas.drawPath(trianglePath, fillPaint);
            try {
                cropWidth = maxX - minX;
                cropHeight = maxY - minY;
                cropWidth = cropWidth < 1 ? 1 : cropWidth;
                cropHeight = cropHeight < 1 ? 1 : cropHeight;
                // Widths are cut back to the bitmap edge. On an 800 px wide source, minX 700 and
                // maxX 880 give 180, then 100.
                cropHeight = Math.round(minY) + Math.round(cropHeight) > faceBitmap.getHeight() ? faceBitmap.getHeight() - Math.round(minY) : cropHeight;
                cropWidth = Math.round(minX) + Math.round(cropWidth) > faceBitmap.getWidth() ? faceBitmap.getWidth() - Math.round(minX) : cropWidth;
                // A box starting past the edge, such as minX 820, gives a width below 1. minX is
                // then pinned to the last column with width 1.
                if(cropWidth < 1) {
                    minX = faceBitmap.getWidth() - 1;
                    cropWidth = 1;
                }
                if(cropHeight < 1) {
                    minY = faceBitmap.getHeight() - 1;
                    cropHeight = 1;
                }
                cachedBitmap = Bitmap.createBitmap(faceBitmap, (int) minX, (int) minY, (int) cropWidth, (int) cropHeight);
            } catch (Exception e) {
                // On failure the error is logged and cachedBitmap stays null, so the next call
                // tries again.
                Log.e("INFO", e.getMessage());
            }
        }
		return cachedBitmap;
	}

	/**
	 * The border is 10 percent of the width on both axes. For 800×600 it is 80, giving corners
	 * (−80,−80), (880,−80), (880,680) and (−80,680). The two fixed triangles share the diagonal
	 * p1–p3 and cover the picture and its border.
	 */
	public static ArrayList<FoldTriangle> splitIntoTriangles(Bitmap source) {
		ArrayList<FoldTriangle> result = new ArrayList<FoldTriangle>();
		final float BW = source.getWidth() * 0.1f; // border of 10% of the width
		CornerPoint p1 = new CornerPoint(-1f*BW, -1f*BW, true);
		CornerPoint p2 = new CornerPoint(source.getWidth()+BW, -1f*BW, true);
		CornerPoint p3 = new CornerPoint(source.getWidth()+BW, source.getHeight()+BW, true);
		CornerPoint p4 = new CornerPoint(-1f*BW, source.getHeight()+BW, true);
		FoldTriangle t1 = new FoldTriangle(source, p1, p2, p3);
		FoldTriangle t2 = new FoldTriangle(source, p3, p4, p1);
		t1.setHighlighted(true);
		t2.setHighlighted(true);
		result.add(t1);
		result.add(t2);
		return result;
	}

	private void drawEdge(Canvas canvas, CornerPoint p1, CornerPoint p2, boolean dashed) {
        // A solid line only when both ends are fixed; a dashed one only if asked. draw always
        // passes false.
        if (p1.isFixed() && p2.isFixed())
            canvas.drawLine(p1.getX(), p1.getY(), p2.getX(), p2.getY(), edgePaint);
        else if (dashed)
            canvas.drawLine(p1.getX(), p1.getY(), p2.getX(), p2.getY(), dashPaint);

    }

	/**
	 * The vertex, which is not part of specified edge. If the specified edge
	 * does not belong to this triangle, null is returned.
	 */

	public CornerPoint vertexOpposite(LineSegment edge) {
		// Returns the first vertex, in A, B, C order, that equals neither end of the edge.
		return !(vertexA.equals(edge.start) || vertexA.equals(edge.end)) ? vertexA
				: !(vertexB.equals(edge.start) || vertexB.equals(edge.end)) ? vertexB
						: !(vertexC.equals(edge.start) || vertexC.equals(edge.end)) ? vertexC
								: null;
	}

	/**
	 * Object.clone copies fields shallowly, so the copy shares vertices, paints and cache with
	 * this triangle.
	 */
	protected FoldTriangle duplicate() throws CloneNotSupportedException {
		return (FoldTriangle) super.clone();
	}

	public LineSegment sharedEdge(FoldTriangle other) {
		// Tests the other triangle's edges AB, BC and CA in turn; the segment uses the other
		// triangle's vertex order.
		return this.hasEdge(other.getVertexA(), other.getVertexB()) ? new LineSegment(
				other.getVertexA(), other.getVertexB())
				: this.hasEdge(other.getVertexB(), other.getVertexC()) ? new LineSegment(
						other.getVertexB(), other.getVertexC())
						: this.hasEdge(other.getVertexC(), other.getVertexA()) ? new LineSegment(
								other.getVertexC(), other.getVertexA()) : null;
	}

	public void draw(Canvas canvas, float zoom) {
		// A triangle with a moving vertex shows only its fixed–fixed edges. A fully fixed,
		// non-highlighted one is filled with edgePaint at the toolbar opacity.
		if (!isFullyVisible())
        {
            dashPaint.setPathEffect(new DashPathEffect(new float[]{dashUnit/zoom, 2*dashUnit/zoom}, 0));
            dashPaint.setStrokeWidth(baseStroke/zoom);
			drawEdge(canvas, vertexA, vertexB, false);
			drawEdge(canvas, vertexB, vertexC, false);
			drawEdge(canvas, vertexC, vertexA, false);
		}
		else if (!highlighted)
        {
            edgePaint.setStrokeWidth(baseStroke/zoom);
            edgePaint.setAlpha(ToolbarController.getOpacity());
            trianglePath.reset();
            trianglePath.moveTo(vertexA.getX(), vertexA.getY());
            trianglePath.lineTo(vertexB.getX(), vertexB.getY());
            trianglePath.lineTo(vertexC.getX(), vertexC.getY());
            trianglePath.close();
            canvas.drawPath(trianglePath, edgePaint);
        }
	}

	public void drawTransformed(Canvas canvas, Bitmap.Config config) {
        Matrix transform = new Matrix();
        // renderCrop can move minX and minY inside the image, so it runs before src is taken.
        Bitmap bitmap = renderCrop(config);
        // src is relative to the crop's corner, because the cached bitmap starts at (minX, minY).
        float src[] = {vertexA.getX() - minX, vertexA.getY() - minY, vertexB.getX() - minX, vertexB.getY() - minY, vertexC.getX() - minX, vertexC.getY() - minY};
        float dst[] = {vertexA.getCurrentX(), vertexA.getCurrentY(), vertexB.getCurrentX(), vertexB.getCurrentY(), vertexC.getCurrentX(), vertexC.getCurrentY()};
        // Three point pairs fix an affine map from rest positions to current positions.
        transform.setPolyToPoly(src, 0, dst, 0, 3);
        // Stretches the piece by 3 source pixels per axis around the crop's centre; a 100 px wide
        // crop is scaled by 1.03.
        transform.preScale(((float) bitmap.getWidth() + 3) / bitmap.getWidth(),
                ((float) bitmap.getHeight() + 3) / bitmap.getHeight(),
                bitmap.getWidth() / 2, bitmap.getHeight() / 2);

		canvas.drawBitmap(bitmap, transform, bitmapPaint);
	}

	public void setHighlighted(boolean toggle) {
		highlighted = toggle;
	}

	public boolean hasVertex(CornerPoint vertex) {
		return vertex.equals(vertexA) || vertex.equals(vertexB) || vertex.equals(vertexC);
	}

	public boolean hasEdge(CornerPoint v1, CornerPoint v2) {
		return hasVertex(v1) && hasVertex(v2);
	}

	public double foldAngle(LineSegment axis) {
		// Returns 0 when the axis is not an edge of this triangle. Otherwise atan of the summed
		// absolute slopes: slopes 1 and 1 give atan(2), about 1.107 radians.
		double angle = 0;
		CornerPoint opp = vertexOpposite(axis);
		if (opp != null) {
			float l1 = Math.abs((new LineSegment(opp, axis.start)).slope());
			float l2 = Math.abs((new LineSegment(opp, axis.end)).slope());
			angle = Math.atan(l1 + l2);
		}
		return angle;
	}

	public CornerPoint circumcenter() {
		CornerPoint mid1 = vertexA.midpoint(vertexB);
		CornerPoint mid2 = vertexB.midpoint(vertexC);
		// The perpendicular slope is −1 over the edge slope. When it comes out infinite, the
		// bisector of CA is used in its place.
		float slope1 = -1f/vertexA.slopeTo(vertexB);
        if (Float.isInfinite(slope1))
        {
            mid1 = vertexC.midpoint(vertexA);
            slope1 = -1f/vertexC.slopeTo(vertexA);
        }
		float slope2 = -1f/vertexB.slopeTo(vertexC);
        if (Float.isInfinite(slope2))
        {
            mid2 = vertexC.midpoint(vertexA);
            slope2 = -1f/vertexC.slopeTo(vertexA);
        }
		// Each bisector is written as y = slope·x + offset; the two are intersected by equating
		// them.
		float offset1 = mid1.getY()-slope1*mid1.getX();
		float offset2 = mid2.getY()-slope2*mid2.getX();
		float xPos = (offset1-offset2)/(slope2-slope1);
		float yPos = xPos*slope1+offset1;

		return new CornerPoint(xPos, yPos, true);
	}

	/**
	 * The cache is cleared so the next crop uses the new source; the bounding box is kept.
	 */
	public void setSource(Bitmap source) {
		clearCache();
		this.source = source;
        mShader = new BitmapShader(this.source, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		fillPaint.setShader(mShader);

	}

	/**
	 * A null target is rejected. Otherwise the target is tested against the circle through the
	 * vertices, with the distance from A as its radius.
	 */
	public boolean canFoldTo(CornerPoint target) {
		if (target == null)
			return false;
		CornerPoint cCenter = circumcenter();
		return target.isWithinRadius(cCenter, vertexA.distanceTo(cCenter));
	}

	public boolean isFullyVisible() {
		return vertexA.isFixed() && vertexB.isFixed()
				&& vertexC.isFixed();
	}

	/**
	 * The point counts as inside when all three signed areas agree in sign.
	 */
	public boolean isInside(CornerPoint coord) {
		// calculate signed areas
		boolean s1 = signedArea(coord, vertexA, vertexB) < 0;
		boolean s2 = signedArea(coord, vertexB, vertexC) < 0;
		boolean s3 = signedArea(coord, vertexC, vertexA) < 0;
		// Coordinate is within triangle, if all signs are same
		return (s1 == s2) && (s2 == s3);
	}


	@Override
	protected Object clone() throws CloneNotSupportedException {
		return duplicate();
	}

	public CornerPoint getVertexA() {
		return vertexA;
	}

	public CornerPoint getVertexB() {
		return vertexB;
	}

	public CornerPoint getVertexC() {
		return vertexC;
	}

	/**
	 * The next drawTransformed rebuilds the crop.
	 */
	public void clearCache() {
		this.cachedBitmap = null;
	}

	@Override
	public String toString() {
		return vertexA + " " + vertexB + " " + vertexC;
	}

}

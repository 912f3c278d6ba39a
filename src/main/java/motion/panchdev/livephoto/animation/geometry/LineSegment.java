package motion.panchdev.livephoto.animation.geometry;

//Essa classe controla linhas segmentadas para identificar os triangulos do mosaico
public class LineSegment {

	public CornerPoint start;
	public CornerPoint end;
	
	/**
	 * Defines a 2d line segment
	 */
	public LineSegment(CornerPoint start, CornerPoint end) {
		this.start = start;
		this.end = end;
	}
	/** 
	 * Returns the slope of this line segment
	 */
	public float slope() {
		// A vertical segment divides by zero, giving an infinite value, or NaN when the segment
		// has zero length.
		return (end.getY()-start.getY())/(end.getX()-start.getX());
	}
	
	@Override
	public boolean equals(Object target) {
		// Direction is ignored: A-B equals B-A. Passing anything but a LineSegment throws
		// ClassCastException.
		LineSegment targetLS = (LineSegment) target;
		boolean hit = (targetLS.start.equals(this.start) || targetLS.start.equals(this.end)) &&
				(targetLS.end.equals(this.start) || targetLS.end.equals(this.end));
		return hit;
	}
}

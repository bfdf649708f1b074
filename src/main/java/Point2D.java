/** A point in the plane of a view. */
public class Point2D {
	public double x, y;

	/**
	 * Stores both coordinates as given.
	 */
	public Point2D(double x, double y) {
		this.x = x;
		this.y = y;
	}
}

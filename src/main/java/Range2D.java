/** A rectangle in the plane of a view. The constructor takes both minimums first. */
public class Range2D {
	public double xmin, xmax, ymin, ymax;

	/**
	 * Example: new Range2D(0, 5, 10, 20) spans x from 0 to 10 and y from 5 to 20.
	 */
	public Range2D(double hmin, double vmin, double hmax, double vmax) {
		xmin = hmin;
		ymin = vmin;
		xmax = hmax;
		ymax = vmax;
	}
}

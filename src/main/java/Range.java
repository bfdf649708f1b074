/** A box in space, as the limits of a cell or the region of a starting source. */
public class Range {
	public double xmin, xmax, ymin, ymax, zmin, zmax;

	/**
	 * Limits are stored as given; nothing checks that each minimum is below its maximum.
	 */
	public Range(double xmin, double xmax, double ymin, double ymax, double zmin, double zmax) {
		this.xmin = xmin;
		this.xmax = xmax;
		this.ymin = ymin;
		this.ymax = ymax;
		this.zmin = zmin;
		this.zmax = zmax;
	}
}

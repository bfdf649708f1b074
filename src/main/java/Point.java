/** A point in space. */
public class Point {
	public double x, y, z;

	public Point(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/** True when the point lies within bounds {xmin, xmax, ymin, ymax, zmin, zmax}, faces included. */
	public boolean isInside(double[] bounds) {
		// Example: bounds {0, 1, 0, 1, 0, 1} hold (1, 0.5, 0). A NaN coordinate fails every
		// comparison, so such a point is never inside.
		return x >= bounds[0] && x <= bounds[1] && y >= bounds[2] && y <= bounds[3]
			&& z >= bounds[4] && z <= bounds[5];
	}

	public boolean isOutside(double[] bounds) {
		// The exact complement, so a NaN point counts as outside.
		return !isInside(bounds);
	}
}

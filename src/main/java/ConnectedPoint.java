/** One (x, y) point of a ConnectedPointFunction. */
public class ConnectedPoint {
	public double x, y;

	/**
	 * Keeps the coordinates as given, without any check.
	 */
	public ConnectedPoint(double x, double y) {
		this.x = x;
		this.y = y;
	}
}

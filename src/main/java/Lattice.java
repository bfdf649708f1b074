/** An MCNP lattice (lat=1): the cell that holds it, its index ranges and the universe at each index. */
public class Lattice {
	MCNPCell cell;
	int number;
	/**
	 * Stored as given; nothing checks that each minimum is at most its maximum.
	 */
	int xmin, xmax, ymin, ymax, zmin, zmax;
	/** Universe numbers, x varying fastest, then y, then z. */
	int[] map;

	/**
	 * map is not set here and stays null until a caller fills it.
	 */
	public Lattice(MCNPCell cell, int number, int xmin, int xmax, int ymin, int ymax, int zmin, int zmax) {
		this.cell = cell;
		this.number = number;
		this.xmin = xmin;
		this.xmax = xmax;
		this.ymin = ymin;
		this.ymax = ymax;
		this.zmin = zmin;
		this.zmax = zmax;
	}
}

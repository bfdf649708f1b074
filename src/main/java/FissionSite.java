/** Where a fission neutron is born, the group that caused it, and its weight per perturbation. */
public class FissionSite {
	double x, y, z;
	int gOrig;
	double[] weight;

	/**
	 * Fields stay zero and weight stays null until set is called.
	 */
	public FissionSite() {
	}

	/** Keeps a copy of w, since callers reuse their arrays. */
	public void set(double x, double y, double z, int g, double[] w) {
		this.x = x;
		this.y = y;
		this.z = z;
		gOrig = g;
		weight = w.clone();
	}

	/**
	 * Only the first weight is printed, and a site never set has no weight array to print.
	 */
	public void print() {
		System.out.println(" Fission site at " + x + " " + y + " " + z + " from group " + gOrig
			+ " weight " + weight[0]);
	}
}

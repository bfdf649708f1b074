/** A mesh tally that a collision may score into; Oktoc scores only when one is set. */
public interface Mesh {
	/**
	 * Takes position, the three direction values, energy and dd; each implementation gives dd its
	 * use.
	 */
	void score(double x, double y, double z, double mu, double eta, double xsi, double energy, double dd);
}

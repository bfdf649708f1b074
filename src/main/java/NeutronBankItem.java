/** A neutron put aside to be followed later: its weights, group, position and direction. */
public class NeutronBankItem {
	double[] weight;
	/**
	 * Stored as given, with no range check.
	 */
	int group;
	/**
	 * The direction is stored as given and not renormalized.
	 */
	double x, y, z, mu, eta, xsi;

	/** Keeps a copy of wt, since callers reuse their arrays. */
	public NeutronBankItem(double[] wt, int g, double x, double y, double z, double mu, double eta, double xsi) {
		weight = wt.clone();
		group = g;
		this.x = x;
		this.y = y;
		this.z = z;
		this.mu = mu;
		this.eta = eta;
		this.xsi = xsi;
	}
}

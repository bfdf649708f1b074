/**
* A distribution over a few points (the scattering cosines of an AngularPDF): item i sits at
* endpoint[i] with probability getPDF(i), and items are sampled as in IntegerPDF.
*/
public class DiscretePDF extends IntegerPDF {
/** The value of each item. */
public double[] endpoint;

/** @param x the value of each point, copied.
@param weights the weight of each point, copied; it need not be normalized.
*/
public DiscretePDF(double[] x, double[] weights) {
	// Item i is endpoint[i], and chooseItem returns indices from 0, because the first integer
	// passed is 0. IntegerPDF samples the weights by magnitude and normalizes them.
	super(weights, 0);
	endpoint = new double[x.length];
	for (int i=0; i<x.length; i++) endpoint[i] = x[i];
}

/** @return the number of points. */
public int getLength() {
	return endpoint.length;
}

/** @return the value of point i. */
public double getX(int i) {
	return endpoint[i];
}
}

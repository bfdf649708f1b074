/**
* The scattering cosines of one group-to-group transfer: a few discrete cosines in [-1,1] whose
* probabilities reproduce the transfer's Legendre moments, as many of them as a non-negative
* distribution allows. Chosen cosines are those of the Gaussian quadrature of the moments, so n
* cosines match 2n moments. Given cosines (another material's, so that both sample the same
* items) stay as they are and only their probabilities are solved for.
*/
public class AngularPDF {
/** Set by the caller so that the next transfer whose moments cannot all be matched is printed. */
static boolean firstMomentChangePrint = true;
/** countMoments[j] counts the transfers with all but j of their moments matched. At most 16
moments are handled (the limit of LegendreQuadrature), so j runs to 16. */
static int[] countMoments = new int[17];
/** momentScore[j] sums currentMomentScore over those transfers. */
static double[] momentScore = new double[17];
/** Number of given moments the last distribution does not match. */
static int currentCountMoments;
/** Sum over those moments of the miss in the mean of P_l, each counted at most 1. */
static double currentMomentScore;

/** A moment is matched when the mean of P_l is this close to the one given. */
static final double TOLERANCE = 1.e-6;
/** Intervals of [-1,1] searched for sign changes of the Gaussian polynomial. */
static final int GRID = 4000;

/**
 * The cosines and probabilities the constructor settles on. A given cosine left out of the matched
 * set stays in it with probability 0, and IntegerPDF never samples it.
 */
DiscretePDF distribution;

/**
@param endpointsOrNull the cosines to use, or null to choose them.
@param moments the transfer's Legendre moments over its P0 value: moments[l] is (2l+1) times the mean of P_l, so moments[0] is 1.
@param mat the material number, for messages.
@param gFrom the group scattered from (from 0), for messages.
@param gTo the group scattered to (from 0), for messages.
@param nPoints the number of given cosines.
*/
public AngularPDF(double[] endpointsOrNull, double[] moments, int mat, int gFrom, int gTo, int nPoints) throws Exception {
	// Means of P_l, padded with zeros (what a truncated expansion implies) to an even count of at
	// least 4, so that P0 or P1 data still get two cosines when they can.
	int nMoments = moments.length;
	// For P0 to P3 data (4 moments) length is 4, so up to two cosines are tried. For P0 to P4 (5
	// moments) it is 6, the sixth mean a padded zero, and up to three are tried.
	int length = Math.max(4, nMoments + nMoments%2);
	double[] legendre = new double[length];
	// Example: moments[1] = 0.6 gives a mean of P1, the mean cosine, of 0.2.
	for (int l=0; l<nMoments; l++) legendre[l] = moments[l] / (2*l+1);
	LegendreQuadrature lq = new LegendreQuadrature(length);
	// From here on, power[k] is used as the mean of x^k, with power[0] the total probability, both
	// by the solvers and by the scoring below.
	double[] power = lq.convertLegendreMomentsToAlgebraic(legendre);

	double[] x = null, p = null;
	if (endpointsOrNull == null) {
		// Drop moments two at a time until the Gaussian cosines make a valid distribution.
		for (int n=length/2; n>0 && p == null; n--) {
			// n cosines take power[0] to power[2n-1] in gaussianCosines. Starting at length/2 lets
			// the first try use every entry.
			x = gaussianCosines(power, n);
			// probabilities solves only the first n moments, and the Gaussian choice of x makes
			// the next n hold too. A null from either call moves on to n - 1.
			if (x != null) p = probabilities(x, power);
		}
		if (p == null) {
			// Only a mean cosine outside [-1,1] gets here.
			x = new double[] { Math.max(-1, Math.min(1, power[1])) };
			p = new double[] { 1 };
		}
	} else {
		// Match m moments with m of the cosines, m as large as leaves no negative probability; the
		// other cosines get probability 0. m = 1 always succeeds.
		x = new double[nPoints];
		for (int i=0; i<nPoints; i++) x[i] = endpointsOrNull[i];
		// m is capped by length so that probabilities has at least m power moments for its m by m
		// system.
		for (int m=Math.min(nPoints, length); m>0 && p == null; m--) {
			// Subsets are tried as bitmasks in increasing order, and the first of size m with no
			// negative probability wins. With 3 cosines and m = 2 the order is {0,1} (set 3),
			// {0,2} (set 5), {1,2} (set 6).
			for (int set=1; set < (1<<nPoints) && p == null; set++) {
				if (Integer.bitCount(set) != m) continue;
				int[] index = new int[m];
				double[] xs = new double[m];
				// index[j] records which given cosine the j-th solved probability belongs to, so
				// ps can be scattered back into a full-length p.
				for (int i=0, j=0; i<nPoints; i++) {
					if ((set & (1<<i)) == 0) continue;
					index[j] = i;
					xs[j++] = x[i];
				}
				double[] ps = probabilities(xs, power);
				if (ps == null) continue;
				p = new double[nPoints];
				for (int j=0; j<m; j++) p[index[j]] = ps[j];
			}
		}
	}
	// probabilities lets values down to -TOLERANCE through. IntegerPDF samples such a value by its
	// magnitude, and getPDF returns that normalized magnitude.
	distribution = new DiscretePDF(x, p);

	// Score the means of P_l of the distribution against those given.
	double[] own = new double[length];
	for (int k=0; k<length; k++) {
		// getPDF is the normalized probability actually sampled, so the score describes the
		// distribution as sampled. Math.pow(0, 0) is 1, so a cosine at 0 still counts in own[0].
		for (int i=0; i<x.length; i++) own[k] += distribution.getPDF(i) * Math.pow(x[i], k);
	}
	double[] ownLegendre = lq.convertAlgebraicMomentsToLegendre(own);
	// These statics hold only the last transfer's result and are overwritten by each construction.
	// Nothing here adds them to countMoments or momentScore.
	currentCountMoments = 0;
	currentMomentScore = 0;
	// Only the given moments are scored, not the zero padding up to length.
	for (int l=0; l<nMoments; l++) {
		double miss = Math.abs(ownLegendre[l] - legendre[l]);
		if (miss > TOLERANCE) {
			currentCountMoments++;
			// Each miss adds at most 1: a miss of 0.3 adds 0.3, and a miss of 2.5 adds 1.
			currentMomentScore += Math.min(1, miss);
		}
	}
	if (currentCountMoments > 0 && firstMomentChangePrint) {
		System.out.println(" AngularPDF: material "+mat+", group "+(gFrom+1)+" to "+(gTo+1)+" matches "
			+(nMoments-currentCountMoments)+" of its "+nMoments+" moments");
		// Later transfers stay quiet until the caller sets the flag again.
		firstMomentChangePrint = false;
	}
	// Ends the line Material started for this transfer.
	if (Material.writePDFs && Material.pdfout != null) {
		for (int i=0; i<x.length; i++) Material.pdfout.ff("@f.ffffff @f.ffffff ", x[i], distribution.getPDF(i));
		Material.pdfout.println("");
	}
}

public DiscretePDF getDistribution() {
	return distribution;
}

/** @return the n roots in [-1,1] of the monic polynomial of degree n orthogonal to the lower
powers under the power moments, or null when it does not have n of them there.
@param power the power moments, at least 2n of them.
*/
static double[] gaussianCosines(double[] power, int n) {
	// x^n + c[n-1] x^(n-1) + ... + c[0] is orthogonal to x^i when sum_j c[j] power[i+j] = -power[i+n].
	double[][] hankel = new double[n][n];
	double[] rhs = new double[n];
	for (int i=0; i<n; i++) {
		// Example for n = 2 with the isotropic means power = {1, 0, 1/3, 0}: the system gives c =
		// {-1/3, 0}, so the polynomial is x^2 - 1/3 with roots ±0.577. For n = 1 the root is
		// power[1]/power[0], the mean cosine.
		for (int j=0; j<n; j++) hankel[i][j] = power[i+j];
		rhs[i] = -power[i+n];
	}
	double[] c = LegendreQuadrature.febs(hankel, rhs);

	double[] roots = new double[n];
	int found = 0;
	// A root exactly at -1 is recorded here, because the sign test below skips intervals that
	// start at a zero.
	double a = -1, fa = polynomial(c, a);
	if (fa == 0) roots[found++] = a;
	for (int i=1; i<=GRID; i++) {
		double b = -1 + 2.*i/GRID, fb = polynomial(c, b);
		// NaN (a singular system) never passes this test.
		if (fa != 0 && fa*fb <= 0) {
			// An (n+1)th sign change rejects the set rather than writing past the end of roots.
			if (found == n) return null;
			double lo = a, hi = b, flo = fa;
			// 60 halvings shrink the 0.0005 interval below the spacing of doubles in [-1,1].
			for (int it=0; it<60; it++) {
				double mid = (lo+hi)/2, fm = polynomial(c, mid);
				if (flo*fm <= 0) hi = mid;
				else { lo = mid; flo = fm; }
			}
			roots[found++] = (lo+hi)/2;
		}
		a = b;
		fa = fb;
	}
	if (found < n) return null;
	return roots;
}

/** @return the value at x of x^n + c[n-1] x^(n-1) + ... + c[0], n = c.length. */
static double polynomial(double[] c, double x) {
	// Horner's rule with leading coefficient 1. Example: c = {-1/3, 0} at x = 0.5 gives 1, then
	// 0.5, then 0.25 - 1/3 = -0.083. An empty c gives 1 for every x.
	double y = 1;
	for (int j=c.length-1; j>=0; j--) y = y*x + c[j];
	return y;
}

/** @return the probabilities at the distinct cosines x that match the first x.length power
moments, or null when one is negative.
*/
static double[] probabilities(double[] x, double[] power) {
	int n = x.length;
	double[][] vandermonde = new double[n][n];
	for (int j=0; j<n; j++) {
		// Row k holds the k-th power of each cosine, so row k of the system makes the
		// probabilities reproduce power[k]. For cosines ±0.577 and isotropic means this gives p =
		// {0.5, 0.5}.
		vandermonde[0][j] = 1;
		for (int k=1; k<n; k++) vandermonde[k][j] = vandermonde[k-1][j] * x[j];
	}
	double[] p = LegendreQuadrature.febs(vandermonde, power);
	// Written as !(p[j] >= -TOLERANCE) so that NaN, which fails every comparison, also rejects the
	// set.
	for (int j=0; j<n; j++) if (!(p[j] >= -TOLERANCE)) return null;
	return p;
}
}

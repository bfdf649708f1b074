/**
* A distribution over the integers k, k+1, ..., k+n-1 with probabilities proportional to the
* magnitudes of n weights, sampled by Walker's alias method with two random numbers.
* Negative weights (scatter matrices may hold some) are sampled by their magnitude; getPDF gives
* the probability actually sampled, so a caller multiplying by weight/getPDF keeps the sign.
*/
public class IntegerPDF {
/** Probability of each item, |weight| over the sum of |weight|. */
double[] pdf;
/** Chance of keeping the item the first random number lands on, else its alias is taken. */
double[] keep;
/**
 * alias[i] is the item taken when column i's keep test fails. It stays i for a column that is full
 * on its own.
 */
int[] alias;
/** The integer of the first item. */
int first;
/** Sum of the weight magnitudes; 0 for an all-zero row. */
double total = 0;

/** @param weights the weight of each item, copied.  An all-zero row is allowed, but cannot be sampled.
@param k the integer of the first item (weights[i] belongs to k+i).
*/
public IntegerPDF(double[] weights, int k) {
	first = k;
	int n = weights.length;
	pdf = new double[n];
	keep = new double[n];
	alias = new int[n];
	for (int i=0; i<n; i++) {
		pdf[i] = Math.abs(weights[i]);
		total += pdf[i];
	}
	// An all-zero row leaves keep and alias at zero; chooseItem throws before reading them.
	if (total == 0) return;

	// Every item gets a column of height n*pdf. Columns under 1 are topped up from one column over
	// 1, which becomes their alias; zero-weight items have keep 0, so they are always redirected.
	int[] small = new int[n];
	int[] large = new int[n];
	int ns = 0, nl = 0;
	for (int i=0; i<n; i++) {
		pdf[i] /= total;
		keep[i] = pdf[i] * n;
		alias[i] = i;
		if (keep[i] < 1) small[ns++] = i;
		else large[nl++] = i;
	}
	while (ns > 0 && nl > 0) {
		int s = small[--ns];
		int l = large[--nl];
		alias[s] = l;
		// The large column gives up exactly what the small one lacks, so the heights still add to
		// n.
		keep[l] -= 1 - keep[s];
		if (keep[l] < 1) small[ns++] = l;
		else large[nl++] = l;
	}
	// What is left is 1 up to rounding.
	while (nl > 0) keep[large[--nl]] = 1;
	while (ns > 0) keep[small[--ns]] = 1;
}

/** @return a sampled item; items of zero weight are never chosen.
@param r1 uniform in [0,1), picks a column.
@param r2 uniform in [0,1), keeps that column's item or takes its alias.
*/
public int chooseItem(double r1, double r2) throws Exception {
	if (total == 0) throw new Exception(" IntegerPDF: all weights are zero, nothing to sample.");
	// r1 must stay below 1, or i would equal pdf.length.
	int i = (int)(r1 * pdf.length);
	if (r2 < keep[i]) return first + i;
	return first + alias[i];
}

/** @return the probability with which chooseItem returns item. */
public double getPDF(int item) {
	// Takes the integer itself, not its index: with first k, item k + i reads pdf[i], and an
	// integer outside the range throws.
	return pdf[item - first];
}
}

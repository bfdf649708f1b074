/**
* Base of the tabulated 1-D distributions (HistogramPDF, LinearPDF): parallel arrays of
* endpoints, pdf values and cdf values, which each subclass completes and samples its own way.
*/
public abstract class PDF {
/**
 * Parallel arrays indexed alike. cdf stays null until complete builds it.
 */
double[] endpoint;
double[] pdf;
double[] cdf;
/** Number of entries in use; each subclass says which array it counts. */
int count;
/** True when every bin holds the same probability. */
boolean equalCDF = false;

/**
 * Leaves every array null, for a subclass to fill.
 */
public PDF() { }

/** Copies the tabulated points and completes the distribution.
@param x the x values.
@param y the pdf values at x, one for each x value.
*/
public PDF(double[] x, double[] y) {
	count = x.length;
	endpoint = new double[count];
	pdf = new double[count];
	for (int k=0; k<count; k++) {
		endpoint[k] = x[k];
		pdf[k] = y[k];
	}
	// Runs inside this constructor, before any field initializer of the subclass, so an override
	// can rely only on the fields set here.
	complete();
}

/** Prints the table to the screen. */
public void print() {
System.out.println("  In PDF.print, pdf is "+toString());
System.out.println("  In PDF.print, length is "+pdf.length);
// Covers the whole pdf array, not count, and prints the cdf column only once complete has built
// it.
for (int i=0; i<pdf.length; i++) {
    if (cdf != null) System.out.printf(" %1$3d xValue %2$12.5f pdf %3$12.5f cdf %4$8.5f\n",i, endpoint[i], pdf[i], cdf[i] );
    else System.out.println(" pdf "+i+" "+endpoint[i]+" "+pdf[i]);
}
}

/** Makes the pdf non-negative, builds the cdf and normalizes both.
@return the total before normalizing.
*/
public abstract double complete();

/** @return the x value at which the cdf equals flat. */
public abstract double choose(double flat);

/** @return the index of the interval in which the cdf reaches flat. */
public abstract int chooseItem(double flat);

/** @return the value of the normalized pdf at x. */
public abstract double pdfValue(double x) throws Exception;
}

/**
* A probability distribution that varies linearly between tabulated endpoints.
* The cdf is built from the trapezoid areas between neighbouring endpoints.
*/

public class LinearPDF extends PDF {
Function fct = null;

/** Test of class */
public static void main(String[] args) {
	try {
		// x^4 on [0,2] has mean 5/3 ≈ 1.667 and spread near 0.28. The last number printed is the
		// standard error of the mean.
		LinearPDF pdf = new LinearPDF(0.,2.,50, new Function() {
		public double value(double x) { return x*x*x*x; }
		});
		double sum = 0;
		double sum_square = 0;
		int n = 100000000;
		for (int k=0; k<n; k++) {
			double xx = pdf.choose(Math.random());
			sum += xx;
			sum_square += xx*xx;
		}
		double xbar = sum / n;
		double rms = Math.sqrt( sum_square/n - xbar * xbar );
		System.out.println("  "+xbar+" "+rms+" "+rms/Math.sqrt(n));
	} catch (Exception e) {
		System.out.println("\n\n"+e.toString());
	}
}

public LinearPDF() { super(); }

public LinearPDF(double[] xvalues, double[] yvalues) throws Exception { 
	super(xvalues, yvalues);
}

/** Sets equally spaced intervals and tabulates the function at their endpoints.
@param low the beginning of the interval
@param high the end of the interval
@param intervals the number of intervals 
@param function the function to use.  An interface.  Example use:<br>
<code> LinearPDF(2.,4., 50, new Function() { public double value(double x) { return x*x*x*x; } }); </code>
.
*/
public LinearPDF(double low,double high, int intervals, Function function) throws Exception { 
	// n intervals need n+1 endpoints: 0 to 2 in 50 intervals gives 51 points 0.04 apart.
	count = intervals+1;
	endpoint = new double[count];
	pdf = new double[count];
	double delta = (high - low)/intervals;
	for (int k=0; k<count; k++) {
		endpoint[k] = low + k * delta;
		pdf[k] = function.value(endpoint[k]);
	}
	complete();
}

/** Makes all pdf values non-negative, builds the cdf over the endpoints by the trapezoidal rule,
and then normalizes pdf and cdf.
@return the normalization constant, the total integrated value of the unnormalized pdf.
*/
public double complete() {
// negatives only counts flipped signs; the loops below use the field count.
int negatives = 0;
for (int k=0; k<pdf.length; k++) if (pdf[k] < 0) { pdf[k] = -pdf[k]; negatives++;}
if (negatives > 0) System.out.println(" Warning! Negative LinearPDF values found."); 
cdf = new double[this.count];
cdf[0] = 0;
for (int k=1; k<this.count; k++) 
	cdf[k] = cdf[k-1] + (pdf[k] + pdf[k-1])/2. *  ( endpoint[k]-endpoint[k-1] );
// If every value is zero, total is 0 and the division leaves NaN everywhere. On data that is
// already normalized, total is 1.
double total = cdf[this.count-1];
for (int k=0; k<this.count; k++) {
	pdf[k] = pdf[k] / total;
	cdf[k] = cdf[k] / total;
}
return total;
}

/** @return the x-value corresponding to the cdf value choice.
@param choice the input point into the inverse of the cdf.
@return the corresponding x-point in the distribution from which the cdf was derived.
*/
public double choose(double choice) {
	// cdf[0] is 0 and choice is above 0 past this point, so chooseFromSegment always gets i >= 1.
	if (choice <= 0) return endpoint[0];
	double before = 0;
	for (int i=0; i<count; i++) {
		if (choice < cdf[i]) return chooseFromSegment(choice,i);
		before = cdf[i];
	}
	return endpoint[endpoint.length-1];
}

/** @return the array index corresponding to choice.
*@param choice the input point into the inverse of the cdf.
*/
public int chooseItem(double choice) {
// Returns the index of the upper end of the segment holding choice.
if (choice <= 0) return 0;
double before = 0;
for (int i=0; i<count; i++) {
	if (choice < cdf[i]) {
		double xval = chooseFromSegment(choice,i);
		return i;
	}
	before = cdf[i];
}
return endpoint.length-1;
}

public HistogramPDF smooth() throws Exception { return cdfSmooth(); }

/** @return a HistogramPDF constructed from using the endpoints and inverse cdf to determine where to divide up the distribution,
so that every bin holds the same probability.
 */
private HistogramPDF cdfSmooth() throws Exception {
	double[] xpt = new double[this.count];
	double[] pdf = new double[xpt.length];
	complete();
	// Every step holds equal probability: 51 endpoints give steps of 0.02.
	double dPDF = 1./(xpt.length - 1.); 
	pdf[0] = 0;
	xpt[0] = choose(0.);
	for (int k=1; k<xpt.length; k++) { 
		xpt[k] = choose(k*dPDF);
		pdf[k] = dPDF; 
	}
	HistogramPDF result = new HistogramPDF(xpt, pdf);
	result.equalCDF = true;
	return result;
}

/** Assume that x lies between cdf[i-1] and cdf[i], so that the probability
distribution starts at endpoint[i-1] and goes linearly to endpoint[i]
with an arbitrary slope (including negative); solves for the point below which the
segment holds the required share of its area.
@param choice the input point into the inverse of the cdf.
@param i the index of the interval that contains [right] the cdf value 'choice', with cdf[i-1] < choice < cdf[i].
@return the chosen point along the segment.
*/
private double chooseFromSegment(double choice, int i) {
	// Callers here guarantee cdf[i-1] <= choice < cdf[i], so u lies in [0,1).
	double u = ( choice - cdf[i-1] ) / (cdf[i] - cdf[i-1] );
	if (u<0 || u>1) {
		for (int k=0; k<count; k++) 
			System.out.println( k+" "+cdf[k]+" "+choice+" "+i);
		System.out.println(" randLocal out of (0,1) range "+u+".\n This is not supposed to happen.");
		System.exit(0);
	}
	// With t running from 0 to 1 along the segment, the share of area below t is (1-g)t + g t².
	// The root in [0,1] is taken; for pdf 1 then 3, g = 0.5 and u = 0.5 give t ≈ 0.618.
	double g = (pdf[i] - pdf[i-1]) / (pdf[i] + pdf[i-1]);
	double rs = u;
	if (g != 0) {
		double b = 1 - g;
		rs = (-b + Math.sqrt(b*b + 4*g*u)) / (2*g);
	}
	return endpoint[i-1] + rs * (endpoint[i] - endpoint[i-1]);
}

/** Finds two nearby values in the pdf, and changes linearly between them, returns 0 above or below the high and low (x,y) points.
@param lookAtThisX the point at which the given function's pdf should be returned.
@return the value of the pdf at the given point.
*/
public double pdfValue(double lookAtThisX) throws Exception {
double result = 0;
// Returns 0 below the first endpoint and at or above the last one. Endpoints 0 and 1 with pdf 2
// and 4 give 2.5 at x = 0.25.
if (lookAtThisX < endpoint[0]) return result;
for (int i=1; i<endpoint.length; i++) {
	if (lookAtThisX < endpoint[i]) {
		double dx = (lookAtThisX - endpoint[i-1])/(endpoint[i] - endpoint[i-1]);
		return pdf[i-1] + dx * (pdf[i] - pdf[i-1]);
	}
}
return result;
}

public void print(LimitedPrintStream lps) {
lps.println("  In PDF.print, pdf is "+toString());
lps.println("  In PDF.print, length is "+pdf.length);
for (int i=0; i<pdf.length; i++) {
    if (cdf != null) lps.printf(" %1$3d xValue %2$12.5f pdf %3$12.5f cdf %4$8.5f\n",i, endpoint[i], pdf[i], cdf[i] );
    else lps.println(" pdf "+i+" "+endpoint[i]+" "+pdf[i]);
}
}

}

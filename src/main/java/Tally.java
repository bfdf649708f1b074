/**
 * Accumulates one scored quantity over histories and reports its mean and statistical error.
 * Scores collect in tbin; a history closes at every score when multiple is false, or at each
 * endHistory call when it is true, and closing folds the history total into running sums of
 * totals, squares and products of consecutive totals. Every statistic is derived from those sums:
 * the mean is bin/nHist, the sample variance is nHist/(nHist-1) times the mean square minus the
 * squared mean, and the error is sqrt(variance/nHist). reset clears the sums so the tally can be
 * reused.
 */
public class Tally {
    // Tally encapsulates a single mcnp tally.  Handles printing and standard deviation.

    String title;      // Title of this tally
    /**
     * bin sums history totals, bin2 their squares, bin1 the products of consecutive totals, and
     * tbin holds the open history's running total.
     */
    double bin, bin2, bin1, tbin; // contribution bins
    double previous; // previous score
    int nHist;      // number of histories processed
    int nContrib;  // number of contributions to tally
    boolean multiple;  // true if a multiple tally added before endHistory is called
    
    public static void main(String args[]) {
        return;
    }
    public Tally(String title) {
        this.title = title;
        bin = 0.0;
        tbin = 0.0;
        bin2 = 0.0;
        multiple = false;
    }

    public Tally(String title, boolean multiple) {
        this.title = title;
        bin = 0.0;
        tbin = 0.0;
        bin2 = 0.0;
        this.multiple = multiple;
    }

    public Tally() {
        title = new String(" ");
        bin = 0.0;
        tbin = 0.0;
        bin2 = 0.0;
        multiple = false;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void score(double x) {
        tbin += x;
        nContrib++;
        if (!multiple) {
            // The first history has no predecessor, so it adds no product to bin1.
            if (nHist > 0) {
                bin1 += previous * tbin;
            }
            previous = tbin;
            bin += tbin;
            bin2 += tbin * tbin;
            tbin = 0.0;
            nHist++;
        }
    }

    // if multiple = true, add endHistory when finished
    public void endHistory() throws Exception {
        if (!multiple) {
            throw new Exception(" ERROR: You cannot call endHistory() for a non-multiple tally.");
        }
        if (nHist > 0) {
            bin1 += previous * tbin;
        }
        previous = tbin;
        bin += tbin;
        bin2 += tbin * tbin;
        tbin = 0.0;
        nHist++;
    }

    public void print(LimitedPrintStream wrt) {
        double average;
        double average2;
        double variance;
        double sd;
        double rsd;

        average = bin / (double) nHist;
        average2 = bin2 / (double) nHist;
        // Histories scoring 1, 2 and 3 give bin = 6, bin2 = 14, average 2, average2 14/3, variance
        // 1.5 * (2/3) = 1 and rsd = sqrt(1/3), about 0.577.
        variance = ((double) nHist) / ((double) (nHist - 1)) * (average2 - average * average);
        sd = Math.sqrt(variance);
        rsd = Math.sqrt(variance / (double) nHist);

        // print
        wrt.println("\n * * * * * * * * * * * * * * * * * \n");
        wrt.println("\n                   Tally: " + title + "\n");
        wrt.println("    Number of histories: " + nHist + "\n");
        wrt.print(" Number of contributions: " + nContrib);
        wrt.printf(" (%1$12.5f/history)", ((double) nContrib) / nHist);
        wrt.println("\n");

        // A zero average prints plain zero, since the fractional error would divide by it.
        if (average == 0.0) {
            wrt.printf("  Value: %1$12.5e\n", 0.0);
        } else {
            wrt.printf("  Value: %1$12.5e +/- %2$12.5e (%3$8.5f FSD) \n", average, rsd, rsd / average);
        }
        return;
    }

    public void printGroup(int i, LimitedPrintStream p) {
        double average;
        double average2;
        double rsd, variance, sd;

        average = bin / (double) nHist;
        average2 = bin2 / (double) nHist;
        variance = ((double) nHist) / ((double) (nHist - 1)) * (average2 - average * average);
        sd = Math.sqrt(variance);
        rsd = Math.sqrt(variance / (double) nHist);

        // print
        if (average == 0.0) {
            // Groups print one-based, so group 0 appears as 1.
            p.ffln("  @iii @.eeeeeeeeeeee @.ffff", (i + 1), 0.0, 0.0);
        } else {
            p.ffln("  @iii @.eeeeeeeeeeee @.ffff", (i + 1), average, rsd / average);
        }
    }

    public double getSD() {
        double average;
        double average2;
        double rsd, variance, sd;

        average = bin / (double) nHist;
        average2 = bin2 / (double) nHist;
        variance = ((double) nHist) / ((double) (nHist - 1)) * (average2 - average * average);
        sd = Math.sqrt(variance);
        rsd = Math.sqrt(variance / (double) nHist);
        return rsd;
    }

    // Get the 1st-order correlation coefficient
    public double getAutoCorrelation() {
        double average, average2, average1;
        double variance;
        double coef;

        average = bin / (double) nHist;
        // n histories give n - 1 consecutive pairs. For totals 1, 2, 3, bin1 = 1*2 + 2*3 = 8,
        // average1 = 4, and the coefficient is (4 - 4) / 1 = 0.
        average1 = (bin1) / ((double) (nHist - 1));
        average2 = bin2 / (double) nHist;

        variance = ((double) nHist) / ((double) (nHist - 1)) * (average2 - average * average);
        coef = (average1 - average * average) / variance;


        return coef;
    }

    public double getVariance() {
        double average;
        double average2;
        double varianceOfMean, variance, sd;

        average = bin / (double) nHist;
        average2 = bin2 / (double) nHist;
        variance = ((double) nHist) / ((double) (nHist - 1)) * (average2 - average * average);
        sd = Math.sqrt(variance);
        varianceOfMean = variance / (double) nHist;
        return varianceOfMean;
    }

    public double getSampleSD() {
        double average, average2;
        double var;

        average = bin / (double) nHist;
        average2 = bin2 / (double) nHist;
        var = ((double) nHist) / ((double) (nHist - 1)) * (average2 - average * average);
        // Unlike getSD, this is the spread of single histories, not divided by nHist.
        var = Math.sqrt(var);

        return var;
    }

    public double getAverage() {

        return bin / (double) nHist;
    }


    public int getNumber() {
        // Counts contributions, not histories.
        return nContrib;
    }

    public double getFSD() {
        if (getAverage() == 0.0) {
            return 0.0;
        }

        return (getSD() / getAverage());
    }

    /**
     * previous is left as is, but the nHist guard keeps it out of bin1 for the first history after
     * reset.
     */
    public void reset() {
        nHist = 0;
        nContrib = 0;
        bin = 0.0;
        tbin = 0.0;
        bin2 = 0.0;
        bin1 = 0.0;
    }
}

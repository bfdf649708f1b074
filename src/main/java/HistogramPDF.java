/** Histogram 1-D PDF. */
public class HistogramPDF extends PDF{

    /**
     * Self-test: it samples the example histogram a million times and prints the mean with its
     * standard error. The expected mean is 0.4×0.25 + 0.2×1.25 + 0.4×2.05 = 1.17.
     */
    public static void main(String args[]) {
      try {
        double x[] = {0.0, 0.5, 2.0, 2.1};
        double pdf[] = {0.4, 0.2, 0.4};
        HistogramPDF h = new HistogramPDF(x,pdf);
        h.print();
        double total=0.0,total2=0.0;
        double a,mean;
        int nsample = 1000000;
        for (int i=0;i<nsample;i++) {
          a = h.choose(Math.random());
          total += a;
          total2 += a*a;
        }
        mean = total / nsample;
        // The standard error is sqrt(E[a²] − mean²) / sqrt(n).
        a = Math.sqrt(total2/nsample - mean*mean)/Math.sqrt(nsample);
        System.out.printf("Total %1$12.5f +/- %2$12.5f\n",mean,a);
      } 
      catch (Exception e) {
        System.out.println(e.toString());
      }
    }

    /** Explicitly specified histogram. Assumes contiguous parallel arrays.
     * @param x The x values.  Must be one more than pdf (for the 0 to the left of
     * x[0] and the 0 to the right of x[x.length-1].
     * @param pdf The pdf values    */
    public HistogramPDF(double x[],double pdf[]) throws Exception {
      // x must hold at least pdf.length + 1 values, or the copy of the last endpoint goes out of
      // bounds. The pdf entries are weights per interval; complete() turns them into densities.
      count = pdf.length;
      this.endpoint = new double[x.length];
      this.pdf =new double [pdf.length];
      for (int i=0;i<count;i++) {
         this.pdf[i] = pdf[i];
         this.endpoint[i] = x[i];
      }
      this.endpoint[count] = x[count];
      this.complete();
    }

    /** Explicitly specified histogram - 3 sub-intervals.
     * @param x0 x value of the lower bound   
     * @param x1 x value of first upper bound   
     * @param x2 x value of second upper bound   
     * @param x3 x value of third upper bound   
     * @param pdf1 PDF weight of the first interval  
     * @param pdf2 PDF weight of the last interval */
    public HistogramPDF(double x0,double x1,double x2,double x3,double pdf1,double pdf2) throws Exception {
      endpoint = new double [4];
      pdf = new double [3];
      // Ordered endpoints: gap between x1 and x2.
      if (x1 >= x0 && x2 >= x1 && x3 >= x2) {
          endpoint[0] = x0;
          endpoint[1] = x1;
          endpoint[2] = x2;
          endpoint[3] = x3;
          pdf[0]      = pdf1;
          pdf[1]      = 0;
          pdf[2]      = pdf2;
      }
      // Overlapping intervals: split the weights over the overlap.
      else if (x2 > x0 && x1 > x2 && x3 > x1) {
          endpoint[0] = x0;
          endpoint[1] = x2;
          endpoint[2] = x1;
          endpoint[3] = x3;
          pdf[0]      = pdf1*(x2-x0)/(x1-x0);
          pdf[1]      = pdf1*(x1-x2)/(x1-x0)+pdf2*(x1-x2)/(x3-x2);
          pdf[2]      = pdf2*(x3-x1)/(x3-x2);
      }
      else {
          throw new Exception("HistogramPDF: New x pattern ==> "+x0+" "+x1+" "+x2+" "+x3);
      }
      this.complete();
    }

    /**
     * The return value is the raw total weight before normalizing.
     */
    public double complete() {
      // Sanity check on pdf.
      boolean err=false;
      for (int i=0;i<pdf.length;i++) {
         if (pdf[i] < 0) {
            // Negative weights are flipped to positive, not rejected.
            pdf[i] = -pdf[i];
          err=true;
         }
      }
      if (err) System.out.println(" Warning! Negative HistogramPDF values found.");
      cdf = new double[pdf.length+1];
      double accumulator = 0;
      cdf[0] = 0;

      // Make the cdf.  Turn the pdf weights into densities.
      for (int i=1;i<cdf.length;i++) {
        accumulator += pdf[i-1];
        cdf[i] = accumulator;
        if (endpoint[i] > endpoint[i-1]) pdf[i-1] /= (endpoint[i]-endpoint[i-1]);
      }

      // Normalize the cdf so that it goes from 0 to 1.
      double tempnorm=0;
      double tempunorm = cdf[cdf.length-1];
      for (int i=0;i<pdf.length;i++) {
        pdf[i] /= tempunorm;
        cdf[i] /= tempunorm;
        tempnorm += pdf[i] * (endpoint[i+1]-endpoint[i]);
      }
      // The loop stops before the last cdf entry, so it is set here. Setting it to exactly 1 keeps
      // any flat below 1 inside the table.
      cdf[cdf.length-1] = 1.0;
      // Normalize the pdf so that its integral over the endpoints is 1.
      for (int i=0;i<pdf.length;i++) pdf[i] /= tempnorm;
      return tempunorm;
    }
    /**
     * This is an inverse-cdf lookup with linear interpolation inside the chosen interval. For
     * example, flat = 0.5 with cdf 0, 0.4, 0.6, 1.0 falls in interval 1, percent 0.5, and gives
     * 0.5 + 0.5×1.5 = 1.25. Zero-weight intervals are never chosen. flat ≥ 1 returns the last
     * endpoint.
     */
    public double choose(double flat) {
      double accumulator = 0;
      for (int i=1;i<cdf.length;i++) {
        if (flat < cdf[i]) {
            double percent = (flat-accumulator)/(cdf[i]-accumulator);
            double answer = endpoint[i-1] + percent*(endpoint[i]-endpoint[i-1]); 
            return answer;
        }
        else accumulator = cdf[i];
      }
      return endpoint[endpoint.length-1];
    }
    /** Sample the HISTOGRAM */
    public int chooseItem(double flat) {
      double accumulator = 0;
      for (int i=1;i<cdf.length;i++) {
        if (flat < cdf[i]) {
            double percent = (flat-accumulator)/(cdf[i]-accumulator);
            double answer = endpoint[i-1] + percent*(endpoint[i]-endpoint[i-1]); 
            return i-1;
        }
        else accumulator = cdf[i];
      }
      return endpoint.length-1;
    }

    /** Calculate the value of the PDF at a sampled point */
    public double pdfValue(double x) throws Exception {
      double y = 0;
      // Intervals are half-open, so x equal to endpoint[n] belongs to interval n. Values below the
      // first endpoint, and at or above the last, give 0.
      if (x < endpoint[0]) return y;
      for (int n=1;n<endpoint.length;n++) {
          if (x < endpoint[n]) return pdf[n-1];
      }
      return y;
    }
}

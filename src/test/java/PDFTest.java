/*
 * Tests the sampling classes in this JVM: integer choice by weight magnitude, angular
 * distributions fitted to Legendre moments, linear and histogram densities, the point-function
 * collapse and a linear solver. Sampled checks use a seeded Random, so their results repeat from
 * run to run.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;

class PDFTest {

	/** Mean cosine of a distribution. */
	static double mean(DiscretePDF d) {
		double mean = 0;
		// The mean is the sum of getPDF(i) · getX(i) over the points.
		for (int i=0; i<d.getLength(); i++) mean += d.getPDF(i) * d.getX(i);
		return mean;
	}

	/** Oktoc multiplies weights by value/getPDF, so getPDF must be what is sampled: |weight| shares. */
	@Test
	void integerPDFSamplesMagnitudesAndNeverZeroWeights() throws Exception {
		// Magnitudes 2, 0, 1, 1, 0, 0 sum to 4, so item 2 with weight −1 gets 1/4 and item 0 gets
		// 1/2.
		IntegerPDF pdf = new IntegerPDF(new double[] {2, 0, -1, 1, 0, 0}, 0);
		assertEquals(0.25, pdf.getPDF(2), 1e-15);
		Random rand = new Random(7);
		// With 400000 draws the standard error for a share of 1/2 is about 0.0008, so 0.004 allows
		// about five of them.
		int n = 400000;
		int[] hits = new int[6];
		for (int k=0; k<n; k++) hits[pdf.chooseItem(rand.nextDouble(), rand.nextDouble())]++;
		for (int i=0; i<6; i++) assertEquals(pdf.getPDF(i), hits[i] / (double) n, 0.004, "item " + i);
		// Zero weights must never be drawn, not merely rarely.
		assertEquals(0, hits[1] + hits[4] + hits[5]);
	}

	/** A group with nothing to scatter into must not stop the set-up; only sampling it fails. */
	@Test
	void allZeroRowConstructsButCannotBeSampled() {
		IntegerPDF pdf = new IntegerPDF(new double[5], 0);
		// All weights zero leaves nothing to draw, so the choice throws while the constructor does
		// not.
		assertThrows(Exception.class, () -> pdf.chooseItem(0.3, 0.6));
	}

	@Test
	void angularPDFMatchesMeanCosineAndIsotropy() throws Exception {
		// moments[1] is 3 times the mean cosine.
		DiscretePDF p1 = new AngularPDF(null, new double[] {1, 1.2}, 1, 0, 0, 0).getDistribution();
		assertEquals(0.4, mean(p1), 1e-12);
		// More than one point, so the mean is not met by a single cosine.
		assertTrue(p1.getLength() > 1);

		DiscretePDF iso = new AngularPDF(null, new double[] {1, 0, 0, 0, 0, 0}, 1, 0, 0, 0).getDistribution();
		// With only the zeroth moment set no higher moment is matched; the count is the static one
		// the last construction left.
		assertEquals(0, AngularPDF.currentCountMoments);
		assertEquals(0, mean(iso), 1e-12);
	}

	/** Moments no distribution has: the highest are given up, the rest still matched. */
	@Test
	void unrealizableMomentsAreDroppedFromTheTop() throws Exception {
		// moments[l] is (2l + 1) times the mean Legendre P_l: 2.7/3 = 0.9 and 4.0/5 = 0.8 are met,
		// while 4.5/7 and 3/9 are given up, leaving a count of 2 and a positive score.
		DiscretePDF d = new AngularPDF(null, new double[] {1, 2.7, 4.0, 4.5, 3, 0}, 1, 0, 0, 0).getDistribution();
		assertEquals(2, AngularPDF.currentCountMoments);
		assertTrue(AngularPDF.currentMomentScore > 0);
		assertEquals(0.9, mean(d), 1e-9);
		double second = 0;
		for (int i=0; i<d.getLength(); i++) {
			// Every point is a cosine in [−1, 1] with a weight no less than 0.
			assertTrue(Math.abs(d.getX(i)) <= 1 && d.getPDF(i) >= 0);
			// 1.5x² − 0.5 is P_2, whose mean must be 0.8.
			second += d.getPDF(i) * (1.5 * d.getX(i) * d.getX(i) - 0.5);
		}
		assertEquals(4.0 / 5, second, 1e-9);
	}

	/** Another material's cosines are kept item for item, so Oktoc can reweight by getPDF(item). */
	@Test
	void givenCosinesAreKeptAndReweighted() throws Exception {
		double[] reference = new AngularPDF(null, new double[] {1, 1.2, 0.5, 0.1}, 1, 0, 0, 0).getDistribution().endpoint;
		// The second distribution takes the first one's cosines; only the weights change, to give
		// mean 1.5/3 = 0.5.
		DiscretePDF d = new AngularPDF(reference, new double[] {1, 1.5, 0.6, 0.1}, 2, 0, 0, reference.length).getDistribution();
		assertArrayEquals(reference, d.endpoint);
		assertEquals(0.5, mean(d), 1e-12);
	}

	/** PDF(x, y) copies the table and completes it in the subclass, as LinearPDF(x, y) relies on. */
	@Test
	void linearPDFFromTableSamplesItsMean() throws Exception {
		double[] y = {1, 3};
		LinearPDF pdf = new LinearPDF(new double[] {0, 2}, y);
		// The caller's y must be unchanged after construction.
		assertArrayEquals(new double[] {1, 3}, y);
		Random rand = new Random(3);
		double sum = 0;
		int n = 200000;
		// Each sample takes one uniform number.
		for (int k=0; k<n; k++) sum += pdf.choose(rand.nextDouble());
		// Density 1 + x on [0,2]: mean (14/3)/4 = 7/6, standard error about 0.0013.
		assertEquals(7. / 6, sum / n, 0.006);
	}

	/** The six-value histogram: a gap of no width between the two intervals, and a layout it does not take. */
	@Test
	void histogramFromTwoIntervals() throws Exception {
		// [0,1] holds 0.5 of the probability over width 1, density 0.5; [1,3] holds 0.5 over width
		// 2, density 0.25; the second starts where the first ends.
		HistogramPDF h = new HistogramPDF(0, 1, 1, 3, 0.5, 0.5);
		assertEquals(0.5, h.pdfValue(0.5), 1e-12);
		assertEquals(0.25, h.pdfValue(2), 1e-12);
		// A second interval starting at 0, inside the first, is refused.
		assertThrows(Exception.class, () -> new HistogramPDF(0, 2, 0, 3, 0.5, 0.5));
	}

	/** collapse keeps a point unless it lies on the segment that replaces it. */
	@Test
	void collapseDropsOnlyPointsOnTheKeptSegment() throws Exception {
		// Five points on y = x collapse to its two ends with tolerance 0.01.
		ConnectedPointFunction line = new ConnectedPointFunction(new double[] {1, 2, 3, 4, 5}, new double[] {1, 2, 3, 4, 5}, 2);
		line.collapse(0.01);
		assertEquals(2, line.size());
		// (2,2) lies on the line from (1,1) to (4,4), not on the one from (1,1) to (3,5).
		ConnectedPointFunction kinked = new ConnectedPointFunction(new double[] {1, 2, 3, 4, 5}, new double[] {1, 2, 5, 4, 5}, 2);
		kinked.collapse(0.01);
		assertEquals(2, kinked.value(2), 1e-12);
	}

	/** Elimination that zeroes a diagonal entry swaps only that row, never the pivot row. */
	@Test
	void febsWithSubstitutionSwapsRowsForAZeroDiagonal() throws Exception {
		// Subtracting half of row 0 from row 2 gives (0, 1.5, 0, 2.5), a zero on the diagonal, so
		// row 2 must be swapped; the exact solution is 1, 2, 3, 4.
		double[][] a = {{2, 1, 2, -1}, {0, 1, 1, 2}, {1, 2, 1, 2}, {0, 1, 0, -1}};
		double[] x = new LegendreQuadrature(4).febsWithSubstitution(a, new double[] {6, 13, 16, -2}, -1, null, -1, null);
		assertArrayEquals(new double[] {1, 2, 3, 4}, x, 1e-12);
	}
}

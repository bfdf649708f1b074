/*
 * Runs the jar's other mains in run folders and checks what they print or write: the expression
 * evaluator and its token form, Rof gathering k-eff from Oktoc output files into a CSV, DataMiner,
 * Bonami's table interpolation, the surface self-check, the distribution mains and the small file
 * readers. Some tests build the classes in this JVM to reach cases the mains do not print, and the
 * window test needs a display.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The tool mains, run as the README runs them on the examples. */
class ToolMainsTest {

	static String last(String out, String prefix) {
		String[] lines = out.split("\n");
		// Scans from the end, so a prefix printed more than once yields its last line; the rest of
		// that line is trimmed.
		for (int i = lines.length - 1; i >= 0; i--) if (lines[i].startsWith(prefix)) return lines[i].substring(prefix.length()).trim();
		throw new AssertionError("No " + prefix + " in:\n" + out);
	}

	@Test
	void reversePolishAndRpnHonourPrecedence() throws Exception {
		Path dir = Run.folder("rpn");
		// Left to right at equal precedence: 8 − 5 − 7·2 = 3 − 14 = −11, and 2/3·4² = 2/3·16 =
		// 10.666…
		String[][] cases = {{"8-5-7*2", "-11.0"}, {"8-1+4/4", "8.0"}, {"2/3*4^2", "10.666666666666666"},
				{"1+2*3^2-4/2", "17.0"}, {"2*(3+4)-5", "9.0"}};
		for (String[] c : cases) assertEquals(c[1], last(Run.java(dir, "ReversePolish", c[0]), "   Got:"), c[0]);
		// a leading minus has no left value: an error, not a value
		String minus = Run.java(dir, "ReversePolish", "-3+5");
		assertTrue(minus.contains("ERROR") && !minus.contains("Got:"), minus);
		// RPN, the same algorithm, hands back the postfix tokens between "{" and "]", and evaluates them.
		Vector<String> t = new Vector<>(Arrays.asList("{", "8", "-", "1", "+", "4", "/", "4", "*", "2", "^", "2", "]"));
		RPN r = new RPN(t);
		assertEquals("[{, 8, 1, -, 4, 4, /, 2, 2, ^, *, +, ]]", t.toString());
		assertEquals(11.0, r.evaluateTokens());
		assertEquals(11.0, r.evaluate());
		// The constructor itself rejects the leading minus.
		assertThrows(Exception.class, () -> new RPN(new Vector<>(Arrays.asList("{", "-", "3", "+", "5", "]"))));
	}

	@Test
	void rofPullsKeffFromOktocOutputs() throws Exception {
		Path dir = Run.folder("rof", "sphere.inp", "keff.rof");
		// Fewer generations and particles give small.out its own k and sigma.
		Files.writeString(dir.resolve("small.inp"), Files.readString(dir.resolve("sphere.inp")).replace("gen=53 npg=1000", "gen=23 npg=500"));
		double[] big = Run.keff(Run.java(dir, "Oktoc", "sphere")), small = Run.keff(Run.java(dir, "Oktoc", "small"));
		// A file ending on the line the conditional pattern matches.
		String out = Files.readString(dir.resolve("sphere.out"));
		// cut.out keeps sphere.out up to and including the first line with " k-effective  ", so it
		// ends on that line.
		Files.writeString(dir.resolve("cut.out"), out.substring(0, out.indexOf("\n", out.indexOf(" k-effective  ")) + 1));
		String printed = Run.java(dir, "Rof", "keff.rof", "sphere.out", "small.out", "cut.out");
		assertTrue(!printed.contains("Exception"), printed);
		List<String> rows = Files.readAllLines(dir.resolve("rof.csv"));
		assertEquals(4, rows.size(), rows.toString());
		assertEquals("File,keff,sigma,keff2s,", rows.get(0));
		// cut.out is cut from sphere.out, so its k and sigma are those of the big run.
		double[][] k = {big, small, big};
		for (int f = 0; f < 3; f++) {
			String[] cell = rows.get(f + 1).split(",");
			assertEquals(new String[] {"sphere.out", "small.out", "cut.out"}[f], cell[0]);
			assertEquals(k[f][0], Double.parseDouble(cell[1]), 1e-9);
			assertEquals(k[f][1], Double.parseDouble(cell[2]), 1e-9);
			// keff2s is k + 2σ, to within the rounding of the written values; the cut file is left
			// out here and its keff2s read as null below.
			if (f < 2) assertEquals(k[f][0] + 2 * k[f][1], Double.parseDouble(cell[3]), 1.1e-5);
		}
		assertEquals("null", rows.get(3).split(",")[3]);
	}

	@Test
	void dataMinerPrintsTheMaskedTable() throws Exception {
		String out = Run.java(Run.folder("dataminer", "mixing.masks", "mixing.txt"), "DataMiner", "mixing.masks", "mixing.txt");
		// Exact text: a marker line, then indexed rows of mixture, nuclide and density.
		assertEquals("  marker1 line 1\n0 mix iso den 1 92235 0.0454893\n1 mix iso den 1 92238 0.003277126\n"
				+ "2 mix iso den 2 1001 0.0668562\n3 mix iso den 2 8016 0.0334281\n", out);
	}

	@Test
	void bonamiInterpolatesTheBondTable() throws Exception {
		Path dir = Run.folder("bonami");
		Run.copy(Paths.get("../stubs/92238.bond"), dir);
		// The main reads 92238.bond from its folder and prints one value per line.
		String[] out = Run.java(dir, "Bonami").split("\n");
		// Group 12 at sigma0 0; group 21 between its points at e (2.2395) and e^2 (2.6595),
		// linear in ln 5; group 44 above the grid takes its last value.
		assertEquals(0.264, Double.parseDouble(out[0]), 1e-12);
		// The two points sit at ln σ0 = 1 and 2, so ln 5 ≈ 1.609 lies 0.609 of the way between
		// them.
		assertEquals(2.2395 + (Math.log(5) - 1) * (2.6595 - 2.2395), Double.parseDouble(out[1]), 1e-12);
		assertEquals(7.7828, Double.parseDouble(out[2]), 1e-12);
		// at the last grid point: the group's last value, not the next group's first
		Run.copy(Paths.get("../stubs/92238.bond"), Paths.get("."));
		Bonami b = new Bonami("92238", null);
		// At the last sigma0 of the grid each group gives its own value: 6.7188 for group 43 and
		// 7.7828 for group 44.
		assertEquals(6.7188, b.xs(43, b.sigs[b.sigs.length - 1]), 1e-12);
		assertEquals(7.7828, b.xs(44, b.sigs[b.sigs.length - 1]), 1e-12);
	}

	@Test
	void mcnpSurfaceSelfCheckRunsThroughAllCases() throws Exception {
		String out = Run.java(Run.folder("surface"), "MCNPSurface");
		List<String> senses = new ArrayList<>();
		// Collects the digit after each "sense of … is" in order, so the whole sequence is
		// compared at once.
		Matcher m = Pattern.compile("sense of .* is (-?\\d)").matcher(out);
		while (m.find()) senses.add(m.group(1));
		String cylinder = "-1 1 0 1 0 1 0 0 ";
		assertEquals("-1 1 0 " + cylinder + cylinder + "0 " + cylinder + "-1 1 1 1 0 0 0 -1 "
				+ "-1 1 0 -1 1 0 -1 1 0 " + "-1 1 0 0 1 0 0", String.join(" ", senses), out);
	}

	/** Infinite cylinders cx, cy, cz of radius 2, and an rcc whose axis points to -z, give inside/on/outside. */
	@Test
	void parsedCylindersGiveTheirSense() throws Exception {
		// Each point lies 2 from its cylinder's axis, as (5, 0, 2) does from the x axis; (1, 1, 1)
		// is √2 from every axis, inside, and (3, 3, 3) is √18, outside.
		double[][] on = {{5, 0, 2}, {2, 5, 0}, {0, 2, 5}};
		for (int i = 0; i < 3; i++) {
			MCNPSurface s = new MCNPSurface(null, "1 c" + "xyz".charAt(i) + " 2");
			assertEquals(-1, s.pointSense(1, 1, 1));
			assertEquals(0, s.pointSense(on[i][0], on[i][1], on[i][2]));
			assertEquals(1, s.pointSense(3, 3, 3));
		}
		// Base at z = 10 with axis −20 spans z from 10 to −10 at radius 5: (1, 1, 0) is inside,
		// (0, 0, −10) on the far end and (0, 0, −11) beyond it.
		MCNPSurface down = new MCNPSurface(null, "1 rcc 0 0 10 0 0 -20 5");
		assertEquals(-1, down.pointSense(1, 1, 0));
		assertEquals(0, down.pointSense(0, 0, -10));
		assertEquals(1, down.pointSense(0, 0, -11));
	}

	@Test
	void pdfMainsSampleTheirMeans() throws Exception {
		Path dir = Run.folder("pdf");
		// The Total line holds the sampled mean first and its standard error third; the mean must
		// lie within five of them.
		String[] h = last(Run.java(dir, "HistogramPDF"), "Total").split(" +");
		// 0.4 x 0.25 + 0.2 x 1.25 + 0.4 x 2.05
		assertEquals(1.17, Double.parseDouble(h[0]), 5 * Double.parseDouble(h[2]));
		// Same layout: the mean first and its standard error third.
		String[] l = Run.java(dir, "LinearPDF").trim().split(" ");
		// The mean of x^4 on [0,2] drawn linearly between 51 points (5/3 for x^4 itself).
		assertEquals(1.6665555, Double.parseDouble(l[0]), 5 * Double.parseDouble(l[2]));
	}

	@Test
	void smallMainsReadTheirFiles() throws Exception {
		Path dir = Run.folder("small", "test.tmp");
		// The library is copied under the two file names those mains read.
		Files.copy(dir.resolve("NE421.lib"), dir.resolve("ft04f001"), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(dir.resolve("NE421.lib"), dir.resolve("UnformattedFilef001"), StandardCopyOption.REPLACE_EXISTING);
		assertTrue(Run.java(dir, "AMPXLibrary").contains(" Tape number = 421\n Number of nuclides = 8\n"
				+ " Number of neutron groups = 4\n First thermal group = 4\n MSN = 1\n Number of photon groups = 0\n"
				+ " Title is:\nNE421 stand-in library"));
		assertEquals(" Hello, world   52\n Run    1 of    2, case    3 \n"
				+ " (each field is as wide as its at sign and letters) \n Goodbye, world \n", Run.java(dir, "LimitedPrintStream"));
		assertEquals("  Hello, UnformattedFile\n", Run.java(dir, "UnformattedFile"));
	}

	/** Opens a window: needs a display (xvfb-run -a mvn -B test). */
	@Test
	void limitedPrintWindowShowsItsText() {
		// Frames open before the main runs are kept, so the new window can be told apart from
		// them.
		List<Frame> before = Arrays.asList(Frame.getFrames());
		LimitedPrintWindow.main(new String[0]);
		for (Frame f : Frame.getFrames()) {
			if (f instanceof LimitedPrintWindow && f.isVisible() && !before.contains(f)) {
				LimitedPrintWindow w = (LimitedPrintWindow) f;
				String text = w.jta.getText();
				// Clears the main's own text, so only the prints below are compared.
				w.jta.setText("");
				// columns 4 and 7 on a line below 10; efg fills column 7 to 9 exactly
				w.print("ab", 4, 10);
				w.print("cd", 7, 10);
				w.print("efg", 7, 10);
				w.ff("|@fff", 3.0);
				w.ffln("|@ff.f@fff|", 2.5, 4.0);
				String more = w.jta.getText();
				f.dispose();
				assertEquals(" Hello, world 52\n Goodbye, world \n", text);
				assertEquals("   ab cd \n      efg|   3|  2.5   4|\n", more);
				return;
			}
		}
		throw new AssertionError("No LimitedPrintWindow shown");
	}
}

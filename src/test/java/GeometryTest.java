/*
 * Runs the example decks as separate java processes. Each is compared with a variant made by regex
 * edits of its text, and the two k-eff values must agree within four combined standard deviations.
 * run rejects output that holds errors, exceptions or unit warnings, and result pulls the number
 * printed after a label. Some tests add checks on the printed output, such as the cuboid corners
 * of an array or zero leakage with reflecting faces.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The geometry example decks, each against a deck of the same system built another way. */
class GeometryTest {

	/** Runs a deck as the README does, headless so that a geometry error fails instead of waiting at a dialog. */
	static String run(Path dir, String deck) throws Exception {
		String out = Run.java(dir, "-Djava.awt.headless=true", "Oktoc", deck);
		// Any of these strings fails the test, and the failure shows the whole output.
		assertFalse(out.contains("ERROR") || out.contains("Exception") || out.contains("WARNING: In unit"), out);
		return out;
	}

	static double result(String out, String label) {
		// The label is used as a regex as it stands. The value after it is read as an optional
		// minus followed by digits and dots.
		Matcher m = Pattern.compile(label + " +(-?[0-9.]+)").matcher(out);
		assertTrue(m.find(), label);
		return Double.parseDouble(m.group(1));
	}

	/**
	 * Runs examples/name.inp and the deck made from it by replacing each regex with the text after
	 * it; the two k-eff agree within their statistics. Returns the example's output.
	 */
	static String same(String name, String... changes) throws Exception {
		Path dir = Run.folder(name, name + ".inp");
		String deck = Files.readString(dir.resolve(name + ".inp"));
		// Changes come in pattern and replacement pairs. (?s) lets . match line breaks, so one
		// pattern can cut a whole block of cards.
		for (int i = 0; i < changes.length; i += 2) deck = deck.replaceAll("(?s)" + changes[i], changes[i + 1]);
		Files.writeString(dir.resolve("same.inp"), deck);
		String out = run(dir, name);
		double[] k = Run.keff(out), k2 = Run.keff(run(dir, "same"));
		// The allowed gap is four combined sigmas: sigmas of 0.003 and 0.004 allow 4 × 0.005 =
		// 0.02.
		assertEquals(k2[0], k[0], 4 * Math.hypot(k[1], k2[1]));
		return out;
	}

	@Test
	void holesThreeAndTwoDeepAsOneDeep() throws Exception {
		// Everything from unit 3 to end geometry becomes a global unit that holds unit 4 twice,
		// directly.
		same("holes", "\nunit 3.*end geometry", "\nglobal unit 1\ncuboid 2 1 10.8 -1.2 4.5 -13.5 7.5 -7.5\n"
				+ "hole 4 6.5 0 0\nhole 4 4.5 -8.5 0\nend geometry");
	}

	@Test
	void arrayAsItsElementsInHoles() throws Exception {
		StringBuilder holes = new StringBuilder("cuboid 2 1 10.5 -10.5 7 -7 7 -7\n");
		// x = i % 3 * 7 - 7 gives -7, 0 or 7, y from i / 3 % 2 gives -3.5 or 3.5, and z from i / 6
		// gives -3.5 or 3.5. The place for i = 3, at (-7, 3.5, -3.5), is skipped, which leaves 11
		// holes.
		for (int i = 0; i < 12; i++)
			if (i != 3) holes.append("hole 2 " + (i % 3 * 7 - 7) + " " + (i / 3 % 2 * 7 - 3.5) + " " + (i / 6 * 7 - 3.5) + "\n");
		// The first pattern cuts from unit 3 through the line of the array card; the second drops
		// the read array block.
		String out = same("array", "\nunit 3.*array 1.*?\n", "\nglobal unit 1\n" + holes, "read array.*end array", "");
		// x varies fastest: the empty place, 4th in the fill, is x 1 y 2 z 1, so no HEU cube there.
		Matcher m = Pattern.compile(" (\\S+) to +\\S+ +(\\S+) to +\\S+ +(\\S+) to").matcher(out);
		// Each match gives the three lower bounds of one printed range line, joined as "x y z,".
		StringBuilder corners = new StringBuilder();
		while (m.find()) corners.append(m.group(1) + " " + m.group(2) + " " + m.group(3) + ",");
		assertEquals(11, corners.toString().split(",").length, corners.toString());
		// Both corners sit 2.5 below a place on each axis: -2.5 1 -6 belongs to the hole at (0,
		// 3.5, -3.5), and -9.5 1 -6 to the skipped place at (-7, 3.5, -3.5).
		assertTrue(corners.indexOf("-2.500 1.000 -6.000,") >= 0 && corners.indexOf("-9.500 1.000 -6.000,") < 0, corners.toString());
	}

	@Test
	void reflectorsAsTheirCells() throws Exception {
		// Each reflector or replicate card is replaced by explicit cells.
		same("reflector", "reflector 2 1 3 1", "sphere 2 1 9.5 origin 1 0 0",
				"replicate 2 1 1 1 1 1 1 1 2", "cuboid 2 1 4 -4 4 -4 4 -4\ncuboid 2 1 5 -5 5 -5 5 -5",
				"reflector 2 1 2 1.5 1.5 1\ncuboid 0 1 6.5", "cylinder 2 1 5 5.5 -5.5 origin 1.5 -1\ncuboid 0 1 6.5",
				"reflector 2 1 2 1.5 1.5 1\ncuboid 0 1 5.5", "xcylinder 2 1 5 5.5 -5.5 origin 1 0.5\ncuboid 0 1 5.5");
	}

	/** The same rods with the axes turned, x to y to z to x: every cylinder becomes another kind. */
	@Test
	void cylindersTurned() throws Exception {
		same("cylinders", "\nunit 2.*end geometry", "\nunit 2\nxcylinder 1 1 3 5 -5\n"
				+ "xcylinder 2 1 3.5 5.5 -5.5 origin 0.3 -0.2\ncuboid 2 1 6 -6 4 -4 4 -4\nunit 3\n"
				+ "ycylinder 1 1 3 5 -5 origin -0.2 0.3\nycylinder 2 1 3.5 5.5 -5.5\ncuboid 2 1 4 -4 6 -6 4 -4\nunit 4\n"
				+ "cylinder 1 1 3 5 -5 origin 0.3 -0.2\ncylinder 2 1 3.5 5.5 -5.5\ncuboid 2 1 4 -4 4 -4 6 -6\n"
				+ "global unit 1\ncuboid 2 1 8 -8 15 -6 13 -6\nhole 2 0 0 0\nhole 3 0 0 8.5\nhole 4 0 10 3\nend geometry");
	}

	/** The same prisms moved by (2, 1, 0). */
	@Test
	void hexagonsMoved() throws Exception {
		// Every position moves by (2, 1): the origin 0.5 -0.3 becomes 2.5 0.7, the cuboid's x
		// bounds go from 10 -9 to 12 -7, and its y bounds from 10 -11 to 11 -10.
		same("hexagon", "6 -6\n", "6 -6 origin 2 1\n", "origin 0.5 -0.3", "origin 2.5 0.7",
				"cuboid 2 1 10 -9 10 -11", "cuboid 2 1 12 -7 11 -10");
	}

	/** Mirror, periodic and white faces (over several lines), or mirror on all (one line): k-infinity. */
	@Test
	void boundedBlockIsInfinite() throws Exception {
		double kinf = OktocTest.kinf(new int[] {92235, 92238}, new double[] {0.044557, 0.0033114});
		Path dir = Run.folder("bnds", "bnds.inp");
		// all.inp is bnds.inp with its multi-line bnds block replaced by the one-line form.
		Files.writeString(dir.resolve("all.inp"), Files.readString(dir.resolve("bnds.inp"))
				.replaceAll("(?s)read bnds.*end bnds", "read bnds all=mirror end bnds"));
		for (String deck : new String[] {"bnds", "all"}) {
			String out = run(dir, deck);
			double[] k = Run.keff(out);
			assertEquals(kinf, k[0], 4 * k[1], deck);
			// With every face reflecting, the printed leakage must be exactly zero.
			assertEquals(0.0, result(out, "Net leakage from fissile material, over k-eff"), deck);
		}
	}
}

/*
 * Runs whole decks through Oktoc with the Run helper and checks the number densities written to
 * each deck's .out file against values worked out by hand. densities parses that file into a map
 * keyed by mixture and ZA, plus a keff entry from the screen output, and near compares within a
 * relative 1e-4. One test builds Material objects directly and checks smear and collapse numbers.
 * Another runs solution cards whose dialogs a Robot thread dismisses by pressing Enter. The last
 * checks that bad composition cards stop the run with their messages.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The forms of a read composition card, checked against NE421.dat and xsdir by hand. */
class CompositionTest {

	static final double AV = 0.5970367, A1 = 0.999167, A5 = 233.024790, A8 = 236.005818, A16 = 15.857511;
	// uo2 and h2o of NE421.dat
	static final double U5 = 1.7610e-4, U8 = 2.4267e-2, UO = 4.8886e-2, H = 6.6736e-2, HO = 3.3368e-2;
	/**
	 * A mass density ρ in g/cc turns into ρ·AV/A atoms per barn-cm of mass A, and this sum goes
	 * the other way, giving the uranium mass in uo2.
	 */
	static final double UMASS = U5 * A5 + U8 * A8;

	/** Runs the deck and returns, for each mixture, "ZA" (and "ZA#2" for a repeat) to its atoms/barn-cm in deck.out. */
	static Map<String, Double> densities(Path dir, String deck) throws Exception {
		String screen = Run.java(dir, "Oktoc", deck);
		Map<String, Double> n = new HashMap<>();
		// -1 when no k-effective is printed, so the keff > 0 checks fail with the whole map shown.
		n.put("keff", screen.contains("k-effective") ? Run.keff(screen)[0] : -1);
		String mix = "";
		// "Material N is" sets the current mixture. A line of five or more spaces, a 4 to 6 digit
		// ZA and one more token is a density row of that mixture.
		Matcher m = Pattern.compile("Material (\\d+) is|(?m)^ {5,}(\\d{4,6}) +(\\S+)$").matcher(Files.readString(dir.resolve(deck + ".out")));
		while (m.find()) {
			if (m.group(1) != null) mix = m.group(1);
			else for (String key = mix + ":" + m.group(2); ; key += "#2") {
				if (n.putIfAbsent(key, Double.parseDouble(m.group(3))) == null) break;
			}
		}
		return n;
	}

	static void near(double expected, Map<String, Double> n, String key) {
		assertTrue(n.containsKey(key), key + " missing in " + n);
		// Relative tolerance: 1e-4 of the expected value.
		assertEquals(expected, n.get(key), 1e-4 * expected, key);
	}

	/** The example, every form the README's command runs, with each mixture's densities by hand. */
	@Test
	void exampleOfEveryFormRuns() throws Exception {
		Map<String, Double> n = densities(Run.folder("compositions", "compositions.inp"), "compositions");
		assertTrue(n.get("keff") > 0, "not run: " + n);
		// standard composition times the volume fraction
		near(0.95 * U5, n, "1:92235");
		near(0.95 * UO, n, "1:8016");
		// den= rescales uo2 (10.960 g/cc) to 10.2 g/cc, the value in the same or the next token
		double scale = 10.2 / ((UMASS + UO * A16) / AV);
		for (String mix : new String[] {"2", "3"}) {
			near(scale * U5, n, mix + ":92235");
			near(scale * U8, n, mix + ":92238");
			near(scale * UO, n, mix + ":8016");
		}
		// the alias water = h2o
		near(H, n, "4:1001");
		near(HO, n, "4:8016");
		// 5 and 95 weight percent keep the uranium mass of uo2
		near(0.05 * UMASS / A5, n, "5:92235");
		near(0.95 * UMASS / A8, n, "5:92238");
		near(UO, n, "5:8016");
		// one nuclide by ZA and by name
		near(0.048, n, "6:92235");
		near(0.048, n, "7:92235");
		// atom form: 10 g/cc of one 92235 to two 8016
		double atoms = 10.0 * AV / (A5 + 2 * A16);
		near(atoms, n, "8:92235");
		near(2 * atoms, n, "8:8016");
		// solution: 20 g U-235/l of 93.2 % uo2 in water, half the volume; the water fills the rest
		double f = 0.020 / (0.932 * UMASS / AV);
		near(0.5 * 0.020 * AV / A5, n, "9:92235");
		near(0.5 * f * 0.068 * UMASS / A8, n, "9:92238");
		near(0.5 * f * UO, n, "9:8016#2");
		near(0.5 * (1 - f) * H, n, "9:1001");
		near(0.5 * (1 - f) * HO, n, "9:8016");
		// two cards of mixture 10 make one mixture of both
		near(0.5 * U8, n, "10:92238");
		near(0.5 * UO, n, "10:8016");
		near(0.5 * H, n, "10:1001");
		near(0.5 * HO, n, "10:8016#2");
	}

	/** One nuclide by a library id with a prefix runs as its ZA; the bridge constructor holds its nuclide. */
	@Test
	void oneNuclideByPrefixedIdOrBridge() throws Exception {
		Path dir = Run.folder("prefixed");
		Files.writeString(dir.resolve("pre.inp"), "=csas25\nprefixed id\nNE421.lib\nread composition\n1092235 1 0 0.048 293 end\n"
				+ "end composition\nread parameters\ngen=13 npg=300 nsk=3\nend parameters\n"
				+ "read geometry\nglobal unit 1\nsphere 1 1 8\nend geometry\nend data\nend\n");
		String out = Run.java(dir, "Oktoc", "pre");
		// The prefixed id must be reported as replaced and the case must still reach a
		// k-effective.
		assertTrue(out.contains("replacing with 92235") && Run.keff(out)[0] > 0, out);
		Material m = new Material(92235, true);
		assertEquals(1, m.isotopes.size());
		assertEquals(92235, m.isotopes.get(0).name);
	}

	/** Smearing fuel with water, or collapsing it, keeps its fission spectrum, emission and adjoint absorption. */
	@Test
	void smearAndCollapseKeepFission() throws Exception {
		Material fuel = new Material(null, 2), water = new Material(null, 2);
		fuel.Lmax = 1;
		fuel.scatter = new double[3][3][2];
		water.scatter = new double[3][3][1];
		fuel.nusigf[0] = 1;
		fuel.chi[0][0] = fuel.Gj[0] = 0.75;
		fuel.chi[0][1] = fuel.Gj[1] = 0.25;
		fuel.adjointAbsorption[0] = 0.2;
		water.adjointAbsorption[0] = 0.4;
		water.chi[0][0] = water.chi[1][0] = 1;
		Material s = fuel.smear(new double[] {1, 1}, new Material[] {fuel, water});
		// Expected numbers: chi keeps the fuel's 0.75 and 0.25 although water's chi is 1, Gj
		// halves from 0.75 to 0.375, and adjointAbsorption 0.3 is the mean of 0.2 and 0.4.
		assertEquals(0.75, s.chi(0, 0), 1e-12);
		assertEquals(0.25, s.chi(0, 1), 1e-12);
		assertEquals(0.375, s.Gj(0), 1e-12);
		assertEquals(0.3, s.adjointAbsorption(0), 1e-12);
		Material c = fuel.collapse(new double[] {1, 1}, new int[] {1, 2});
		// After collapse, chi(0, 1) and Gj(1) keep the fuel's 0.25.
		assertEquals(0.25, c.chi(0, 1), 1e-12);
		assertEquals(0.25, c.Gj(1), 1e-12);
	}

	/** uo2f2 and uo2(no3)2 solutions show a dialog; once it is dismissed the case runs. */
	@Test
	@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void solutionsWithDialogRun() throws Exception {
		// Robot needs a display, so the test is skipped without one.
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		Path dir = Run.folder("dialogs");
		Files.writeString(dir.resolve("soln.inp"), "=csas25\nsolutions\nNE421.lib\nread composition\n"
				+ "solution mix=1 rho[uo2f2]=20 vol_frac=1 end\nsolution mix=2 rho[uo2(no3)2]=20 vol_frac=1 end\nend composition\n"
				+ "read parameters\ngen=13 npg=300 nsk=3\nend parameters\n"
				+ "read geometry\nglobal unit 1\nsphere 1 1 20\nsphere 2 1 30\nend geometry\nend data\nend\n");
		Robot robot = new Robot();
		// Presses Enter every 300 ms until interrupted, dismissing each dialog the run opens.
		Thread ok = new Thread(() -> {
			while (!Thread.interrupted()) {
				robot.keyPress(KeyEvent.VK_ENTER);
				robot.keyRelease(KeyEvent.VK_ENTER);
				robot.delay(300);
			}
		});
		// A daemon thread cannot keep the JVM alive if the interrupt is never reached.
		ok.setDaemon(true);
		ok.start();
		Map<String, Double> n;
		try {
			n = densities(dir, "soln");
		} finally {
			// Stopped and joined in finally, so no key presses outlive the test, even when the run
			// fails.
			ok.interrupt();
			ok.join();
		}
		assertTrue(n.get("keff") > 0, "not run: " + n);
		double u5 = 0.020 * AV / A5;
		// the compounds' volume is their share of U-235 over the DAC-100 compression at 20 g/l
		double f2 = u5 / 8.9723e-5, f3 = u5 / 2.4254e-5;
		near(u5, n, "1:92235");
		near(f2 * 2.4908e-2, n, "1:9019");
		near((1 - f2 / 1.45463) * H, n, "1:1001");
		near(u5, n, "2:92235");
		near(f3 * 6.7330e-3, n, "2:7014");
		near((1 - f3 / 2.60525) * H, n, "2:1001");
	}

	/** Bad cards are reported, the compositions on hand are listed, and the case is not run. */
	@Test
	void badCardsStopTheCase() throws Exception {
		Path dir = Run.folder("badcards", "sphere.inp");
		// The four cards give, in order: isotopics adding to 95, a mix of Z values, a repeated
		// 92235, and an unknown name, one for each message checked below.
		Files.writeString(dir.resolve("bad.inp"), Files.readString(dir.resolve("sphere.inp")).replace("end composition",
				"uo2 2 1 293 92235 5 92238 90 end\nuo2 3 1 293 92235 5 8016 95 end\nuo2 4 1 293 92235 5 92235 95 end\n"
				+ "wasser 5 1 293 end\nend composition"));
		String out = Run.java(dir, "Oktoc", "bad");
		assertTrue(out.contains("Isotopics in material card do not add to 100"), out);
		assertTrue(out.contains("Isotopics in material card do not all have the same Z"), out);
		assertTrue(out.contains("Isotope 92235 in material card appears more than once"), out);
		assertTrue(out.contains("Material wasser not found in NE421.dat"), out);
		// (?s) lets .* run across lines, so the listed names may be on different lines.
		assertTrue(out.matches("(?s).*Materials available:.*uo2no32.*water.*"), out);
		assertTrue(out.contains("Not running case because of input errors"), out);
	}
}

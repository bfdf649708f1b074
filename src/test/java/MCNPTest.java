/*
 * Runs MCNP decks through the MCNP reader and through Metric, which writes an Oktoc translation
 * beside each deck. The tests check the translated text and run Oktoc on it in a separate process
 * for k-eff. Metric is built in this process, so a background thread, started before all tests and
 * stopped after them, closes its dialogs, and its frame is disposed once it is built. Several
 * decks are written inline, each to test one translation rule: comment and continuation endings,
 * undefined surfaces, cylinder axes, lattice origins, nesting and densities.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.JarFile;

import javax.swing.JDialog;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** MCNP decks: read by MCNP, translated by Metric to Oktoc input, which Oktoc runs. */
class MCNPTest {

	/**
	 * Volatile so that the dialog thread sees the stop set by stopAnswering.
	 */
	static volatile boolean answering;

	/**
	 * Metric runs here in target/, so its Oktoc reads NE421.lib here. It tells the user of the
	 * translation in message dialogs; a thread answers them.
	 */
	@BeforeAll
	static void answerDialogs() throws Exception {
		Run.copy(Paths.get("../stubs/NE421.lib"), Paths.get("."));
		answering = true;
		// Every 100 ms, each showing JDialog is disposed, which lets a modal call that opened it
		// return.
		Thread t = new Thread(() -> {
			while (answering) {
				for (Window w : Window.getWindows()) if (w instanceof JDialog && w.isShowing()) w.dispose();
				try { Thread.sleep(100); } catch (InterruptedException e) { return; }
			}
		});
		// As a daemon, the thread cannot keep the JVM alive even if the flag is never cleared.
		t.setDaemon(true);
		t.start();
	}

	@AfterAll
	static void stopAnswering() {
		// The loop stops at its next check, at most about 100 ms later.
		answering = false;
	}

	/** Metric started on dir/deck as a user starts it; its window is closed, the translation left. */
	static Metric metric(Path dir, String deck) throws Exception {
		Metric m = new Metric(new String[] {dir.resolve(deck).toString()});
		// Only the window is closed; the tests read the translation file right after this returns.
		m.jframe.dispose();
		return m;
	}

	static String translation(Path dir, String deck) throws Exception {
		// The translation sits next to the deck, so pin.mcnp gives pinOKTOC.in.
		return Files.readString(dir.resolve(deck.replace(".mcnp", "OKTOC.in")));
	}

	/** Oktoc runs the translation of dir/deck in dir, as the README does; returns k-eff. */
	static double keff(Path dir, String deck) throws Exception {
		// Oktoc takes the name without .in, for example pinOKTOC.
		double[] k = Run.keff(Run.java(dir, "Oktoc", deck.replace(".mcnp", "OKTOC")));
		// k[1] is the standard deviation, which must stay under 0.01 for the 0.03 tolerances used
		// below.
		assertTrue(k[1] < 0.01, k[0] + " +/- " + k[1]);
		return k[0];
	}

	/** The README's reads: MCNP prints each example's cells, materials (from the jar's xsdir) and kcode. */
	@Test
	void mcnpReadsExampleDecks() throws Exception {
		Path dir = Run.folder("mcnp-read", "spheres.mcnp", "pin.mcnp", "lattice.mcnp");
		for (String deck : new String[] {"spheres.mcnp", "pin.mcnp", "lattice.mcnp"}) {
			String out = Run.java(dir, "MCNP", deck);
			assertFalse(out.contains("Exception"), out);
			assertTrue(out.contains("Material atomic mass per nucleon"), out);
			// Each example's kcode must appear as gen 55, npg 1000 and nsk 5, one per line.
			assertTrue(out.contains(" gen = 55\n npg = 1000\n nsk = 5"), out);
		}
	}

	/** A deck may end with a comment line or with a continued card, and be read again (Metric's f). */
	@Test
	void deckEndsWithCommentOrContinuation() throws Exception {
		Path dir = Run.folder("mcnp-ends");
		String deck = "ends\n1 1 -18.7 -1 imp:n=1\n2 0 1 imp:n=0\n\n1 so 8.7\n\n";
		// comment.i ends on a c comment card.
		Files.writeString(dir.resolve("comment.i"), deck + "m1 92235 -93.2 92238 -6.8\nkcode 500 1.0 2 22\nc the end\n");
		// continued.i ends with m1 continued on a line that starts with five blanks.
		Files.writeString(dir.resolve("continued.i"), deck + "kcode 500 1.0 2 22\nm1 92235 -93.2\n     92238 -6.8\n");
		JarFile jar = new JarFile("NE421.jar");
		// comment.i is read twice, so a second read of the same deck must give the same cells,
		// kcode and material.
		for (String name : new String[] {"comment.i", "continued.i", "comment.i"}) {
			MCNP m = new MCNP(new String[] {dir.resolve(name).toString()}, jar);
			assertEquals(2, m.mcells.size());
			// gen matches the fourth entry of kcode, 22.
			assertEquals(22, m.gen);
			// Both isotopes are read, including when the second is on a continuation line.
			assertEquals(2, m.findMaterialByNumber(1).isotopes.size());
		}
	}

	/** A cell naming a surface the deck does not define stops the read with that surface's number. */
	@Test
	void undefinedSurfaceIsNamed() throws Exception {
		Path dir = Run.folder("mcnp-undefined");
		Files.writeString(dir.resolve("undef.i"), "undef\n1 1 -18.7 -1 -7 imp:n=1\n2 0 1 imp:n=0\n\n1 so 8.7\n\nm1 92235 1\n");
		Exception e = assertThrows(Exception.class, () -> new MCNP(new String[] {dir.resolve("undef.i").toString()}, new JarFile("NE421.jar")));
		// The message, leading blank included, must match exactly.
		assertEquals(" Could not find surface 7", e.getMessage());
	}

	/**
	 * A px/pz slab filled into a cz rod, which has no macrobody translation: the concentric-sphere
	 * geometry is written instead.
	 */
	@Test
	void slabInUntranslatedParentFallsBackToSpheres() throws Exception {
		Path dir = Run.folder("mcnp-czparent");
		Files.writeString(dir.resolve("czpar.mcnp"), "slab in a cz rod\n1 1 -18.7 -11 12 -13 14 u=1 imp:n=1\n"
				+ "2 0 -21 22 -23 fill=1 imp:n=1\n3 2 -1.0 -4 #2 imp:n=1\n4 0 4 imp:n=0\n\n11 px 1\n12 px -1\n13 pz 5\n"
				+ "14 pz -5\n21 cz 5\n22 pz -10\n23 pz 10\n4 rpp -12 12 -12 12 -15 15\n\nm1 92235 1\nm2 1001 2 8016 1\nkcode 500 1.0 3 30\n");
		// This writes czparOKTOC.in, which is read back below.
		metric(dir, "czpar.mcnp");
		assertTrue(translation(dir, "czpar.mcnp").contains(" global unit 1\n  sphere 1 1 10.0\n"), translation(dir, "czpar.mcnp"));
	}

	/** Nested spheres: Metric translates and shows them, with the kcode's generations; Oktoc runs them. */
	@Test
	void spheresTranslateAndRun() throws Exception {
		Path dir = Run.folder("mcnp-spheres", "spheres.mcnp");
		// Three units for the nested spheres.
		assertEquals(3, metric(dir, "spheres.mcnp").oktoc.units.size());
		assertTrue(translation(dir, "spheres.mcnp").contains("read param gen=55 sig=0.001 npg=1000 nsk=5 "));
		// k-eff must be within 0.03 of 1.148.
		assertEquals(1.148, keff(dir, "spheres.mcnp"), 0.03);
	}

	@Test
	void pinTranslatesAndRuns() throws Exception {
		Path dir = Run.folder("mcnp-pin", "pin.mcnp");
		metric(dir, "pin.mcnp");
		// The rpp holder becomes a global cuboid holding unit 1 at the origin, and the rod becomes
		// the cylinder of unit 1.
		assertTrue(translation(dir, "pin.mcnp").contains(" global unit 2\n   cuboid 2 1 12.0 -12.0 12.0 -12.0 15.0 -15.0 \n"
				+ "   hole 1 0 0 0 \n unit 1\n   cylinder 1 1 5.0 10.0 -10.0\n"));
		assertEquals(1.057, keff(dir, "pin.mcnp"), 0.03);
	}

	/** The lattice becomes an array, written once also after a restart (key f). */
	@Test
	void latticeTranslatesAndRunsAfterRestart() throws Exception {
		Path dir = Run.folder("mcnp-lattice", "lattice.mcnp");
		Metric m = metric(dir, "lattice.mcnp");
		// The restart with the first arguments reads and translates the deck again; m.jframe is
		// disposed again after it.
		m.restart(m.argsOriginal);
		m.jframe.dispose();
		String t = translation(dir, "lattice.mcnp");
		assertTrue(t.contains("   array 3 -6.0 -6.0 -10.0\n"), t);
		// split gives one piece more than there are matches, so this requires a single ara= in the
		// file after the restart.
		assertEquals(1, t.split("ara=").length - 1, t);
		assertEquals(0.827, keff(dir, "lattice.mcnp"), 0.03);
	}

	/** A cx cylinder between two px planes becomes an xcylinder; Metric stays open and Oktoc runs it. */
	@Test
	void xCylinderTranslatesAndRuns() throws Exception {
		Path dir = Run.folder("mcnp-cx");
		Files.writeString(dir.resolve("cxrod.mcnp"), "cxrod\n1 1 -18.7 -1 2 -3 imp:n=1\n2 2 -1.0 #1 -4 imp:n=1\n3 0 4 imp:n=0\n\n"
				+ "1 cx 4\n2 px -10\n3 px 10\n4 rpp -15 15 -12 12 -12 12\n\nm1 92235 -93.2 92238 -6.8\nm2 1001 2 8016 1\nkcode 500 1.0 3 30\n");
		metric(dir, "cxrod.mcnp");
		// cx between px planes at -10 and 10 becomes an xcylinder with the extent written high end
		// first, 10.0 -10.0.
		assertTrue(translation(dir, "cxrod.mcnp").contains(" unit 1\n   xcylinder 1 1 4.0 10.0 -10.0\n"), translation(dir, "cxrod.mcnp"));
		// Only that Oktoc runs with a small enough sigma is checked here.
		keff(dir, "cxrod.mcnp");
	}

	/**
	 * A lattice index 0:2 grows toward +x and +y for an rpp element, and toward -x and -y for planes
	 * with the + sense first; the array origin is the holder's lower corner either way.
	 */
	@Test
	void latticeOriginFollowsTheIndexDirection() throws Exception {
		Path dir = Run.folder("mcnp-latorigin");
		String rods = "1 1 -18.7 -1 u=1 imp:n=1\n2 2 -1.0 1 -2 u=1 imp:n=1\n3 0 ";
		// A 3 by 3 by 1 lattice, indices 0:2 0:2 0:0, with all nine places filled with unit 1.
		String rest = " u=2 lat=1 imp:n=1 fill=0:2 0:2 0:0\n     1 1 1 1 1 1 1 1 1\n4 0 -4 fill=2 imp:n=1\n5 0 4 imp:n=0\n\n"
				+ "1 rcc 0 0 -10 0 0 20 0.9\n2 rpp -1.5 1.5 -1.5 1.5 -11 11\n";
		String end = "\nm1 92235 -93.2 92238 -6.8\nm2 1001 2 8016 1\nkcode 500 1.0 3 30\n";
		// In latrpp the element is an rpp from -1.5 to 1.5 and the holder spans -1.5 to 7.5, so
		// the lattice grows toward +x and +y.
		Files.writeString(dir.resolve("latrpp.mcnp"), "latrpp\n" + rods + "-3" + rest
				+ "3 rpp -1.5 1.5 -1.5 1.5 -10 10\n4 rpp -1.5 7.5 -1.5 7.5 -10 10\n" + end);
		// In latpl the element is bounded by planes with the + sense first and the holder spans
		// -7.5 to 1.5, so the lattice grows toward -x and -y.
		Files.writeString(dir.resolve("latpl.mcnp"), "latpl\n" + rods + "11 -12 13 -14 15 -16" + rest
				+ "4 rpp -7.5 1.5 -7.5 1.5 -10 10\n11 px -1.5\n12 px 1.5\n13 py -1.5\n14 py 1.5\n15 pz -10\n16 pz 10\n" + end);
		metric(dir, "latrpp.mcnp");
		metric(dir, "latpl.mcnp");
		// In both decks the array origin is the holder's lower corner: -1.5 for latrpp and -7.5
		// for latpl.
		assertTrue(translation(dir, "latrpp.mcnp").contains("   array 3 -1.5 -1.5 -10.0\n"), translation(dir, "latrpp.mcnp"));
		assertTrue(translation(dir, "latpl.mcnp").contains("   array 3 -7.5 -7.5 -10.0\n"), translation(dir, "latpl.mcnp"));
		// Only latrpp is run in Oktoc.
		keff(dir, "latrpp.mcnp");
	}

	/**
	 * The outer cell first, with # lists three levels deep; water at two densities, the second in
	 * two cells; a bounded graveyard. Each cell keeps its unit, holes and density.
	 */
	@Test
	void nestingDensitiesAndGraveyard() throws Exception {
		Path dir = Run.folder("mcnp-nesting");
		// Each cell excludes every cell inside it with #, so cell 4 lists three.
		Files.writeString(dir.resolve("nest.mcnp"), "outer cell first\n4 2 -1.0 -4 #3 #2 #1 imp:n=1\n"
				+ "3 2 -0.5 -3 #2 #1 imp:n=1\n2 2 -0.5 -2 #1 imp:n=1\n1 1 -18.7 -1 imp:n=1\n5 0 4 -5 imp:n=0\n\n"
				+ "1 so 8\n2 so 9\n3 so 10\n4 so 12\n5 so 50\n\nm1 92235 -93.2 92238 -6.8\nm2 1001 2 8016 1\nkcode 500 1.0 2 22\n");
		metric(dir, "nest.mcnp");
		String t = translation(dir, "nest.mcnp");
		// Each cell becomes its own unit, holding the next one in at the origin, from unit 4 down
		// to unit 1.
		assertTrue(t.contains(" global unit 4\n   sphere 2 1 12.0\n   hole 3 0 0 0 \n"
				+ " unit 3\n   sphere 1002 1 10.0\n   hole 2 0 0 0 \n"
				+ " unit 2\n   sphere 1002 1 9.0\n   hole 1 0 0 0 \n unit 1\n   sphere 1 1 8.0\n"), t);
		// The lower water density appears as material 1002, which both unit 3 and unit 2 use.
		assertTrue(t.contains("1001 1002 0 0.0334"), t);
		keff(dir, "nest.mcnp");
	}
}

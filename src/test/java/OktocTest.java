/*
 * Runs Oktoc as a child process in fresh folders and checks the k-eff it prints: the example
 * sphere, a sphere large enough to match a k-infinity computed here from the library's own group
 * data, two spheres whose first generation follows the start box, and a deck with an unknown
 * material. One in-process test checks that fission sites and banked neutrons copy their weight
 * arrays.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class OktocTest {

	/** The README's run of the example deck prints k-eff to the screen and sphere.out. */
	@Test
	void sphereExampleRuns() throws Exception {
		Path dir = Run.folder("sphere", "sphere.inp");
		double[] k = Run.keff(Run.java(dir, "Oktoc", "sphere"));
		// The example must give k within 0.1 of 1 with sigma under 0.01, and sphere.out must hold
		// exactly the printed k.
		assertTrue(Math.abs(k[0] - 1.0) < 0.1 && k[1] < 0.01, k[0] + " +/- " + k[1]);
		assertEquals(k[0], Run.keff(Files.readString(dir.resolve("sphere.out")))[0]);
	}

	/** A sphere of pure U-235 too large to leak has the k-infinity of the library's own numbers. */
	@Test
	void largeSphereGivesInfiniteMediumK() throws Exception {
		// The same density 0.048 goes into the deck below; a 10000 cm radius leaves little
		// leakage, and the run must agree within four sigma.
		double kinf = kinf(new int[] {92235}, new double[] {0.048});
		Path dir = Run.folder("infinite");
		Files.writeString(dir.resolve("big.inp"), "=csas25\nlarge sphere of U-235\nNE421.lib\n"
				+ "read composition\n92235 1 0 0.048 293 end\nend composition\n"
				+ "read geometry\nglobal unit 1\nsphere 1 1 10000\nend geometry\nend data\nend\n");
		double[] k = Run.keff(Run.java(dir, "Oktoc", "big"));
		assertEquals(kinf, k[0], 4 * k[1]);
	}

	/**
	 * k-infinity of nuclides za at atom densities n from the library's own numbers (they share one
	 * fission spectrum).
	 */
	static double kinf(int[] za, double[] n) throws Exception {
		// The library is read with its messages discarded; the arrays are sized for four groups.
		AMPXLibrary lib = new AMPXLibrary(new PrintStream(new ByteArrayOutputStream()), "../stubs/NE421.lib");
		double[] tot = new double[4], nuf = new double[4], chi = lib.getChi(lib.findNuclide(za[0]));
		double[][] s = new double[4][4];
		for (int i = 0; i < za.length; i++) {
			int j = lib.findNuclide(za[i]);
			for (int g = 0; g < 4; g++) {
				// Macroscopic total, nu-fission and group-to-group scatter are sums of density
				// times the nuclide data; the last scatter index 0 picks the first order.
				tot[g] += n[i] * lib.getTotal(j)[g];
				nuf[g] += n[i] * lib.getNu(j)[g] * lib.getFission(j)[g];
				for (int h = 0; h < 4; h++) s[g][h] += n[i] * lib.getScat(j)[g][h][0];
			}
		}
		// Scatter goes down in energy only, so the flux of a unit fission source follows group by group.
		double[] phi = new double[4];
		double kinf = 0;
		for (int g = 0; g < 4; g++) {
			double source = chi[g];
			for (int from = 0; from < g; from++) source += s[from][g] * phi[from];
			// Within-group scatter returns neutrons to group g, so it is taken off the total:
			// phi_g = source / (total_g − s_gg). Summing nu-fission times flux gives k-infinity,
			// since the source is one fission neutron.
			phi[g] = source / (tot[g] - s[g][g]);
			kinf += nuf[g] * phi[g];
		}
		return kinf;
	}

	/** A deck with an unknown composition is reported and not run. */
	@Test
	void unknownCompositionIsNotRun() throws Exception {
		Path dir = Run.folder("unknown", "sphere.inp");
		// Renaming the first composition's material gives the deck a name the material data lacks.
		Files.writeString(dir.resolve("bad.inp"), Files.readString(dir.resolve("sphere.inp")).replace("\nu 1 1", "\nunobtainium 1 1"));
		String out = Run.java(dir, "Oktoc", "bad");
		assertTrue(out.contains("Material unobtainium not found in NE421.dat"), out);
		assertTrue(out.contains("Not running case because of input errors"), out);
	}

	/** read start nst=6 takes the first sites in its box: generation 1 falls round the small sphere and rises round the big one. */
	@Test
	void startBoxPlacesTheFirstSites() throws Exception {
		Path dir = Run.folder("start");
		// The box spans x 40 to 60 round the radius-3 sphere at x = 50, or −60 to −40 round the
		// radius-8.7 one at x = −50; the empty string keeps the default start.
		String box = "read start nst=6 ysm=-10 ysp=10 zsm=-10 zsp=10 ";
		String[] starts = {"", box + "xsm=40 xsp=60 end start\n", box + "xsm=-60 xsp=-40 end start\n"};
		double[] k = new double[3];
		for (int i = 0; i < 3; i++) {
			Files.writeString(dir.resolve("two.inp"), "=csas25\ntwo HEU spheres apart\nNE421.lib\n"
					+ "read composition\nu 1 1 293 92235 93.2 92238 6.8 end\nend composition\n"
					+ "read parameters\ngen=6 npg=4000 nsk=3\nend parameters\n" + starts[i]
					+ "read geometry\nunit 2\nsphere 1 1 8.7\nunit 3\nsphere 1 1 3.0\nglobal unit 1\n"
					+ "cuboid 0 1 70 -70 20 -20 20 -20\nhole 2 -50 0 0\nhole 3 50 0 0\nend geometry\nend data\nend\n");
			String out = Run.java(dir, "Oktoc", "two");
			// Reads the first row of the generation table starting 1 and 0 as generation 1's k.
			Matcher m = Pattern.compile("\n +1 +0 +([0-9.]+)").matcher(out);
			assertTrue(m.find(), out);
			k[i] = Double.parseDouble(m.group(1));
		}
		// Generation 1 must be more than 0.15 below the default start's in the small sphere's box
		// and more than 0.15 above it in the big one's.
		assertTrue(k[1] < k[0] - 0.15 && k[2] > k[0] + 0.15, Arrays.toString(k));
	}

	/** Callers reuse their weight arrays, so a fission site and a banked neutron keep copies. */
	@Test
	void sitesAndBankedNeutronsCopyWeights() {
		double[] w = {1.0, 0.5};
		FissionSite site = new FissionSite();
		site.set(0, 0, 0, 2, w);
		NeutronBankItem item = new NeutronBankItem(w, 2, 0, 0, 0, 1, 0, 0);
		// Changing the caller's array afterwards must leave both stored weights at 1.0.
		w[0] = 7;
		assertEquals(1.0, site.weight[0]);
		assertEquals(1.0, item.weight[0]);
	}
}

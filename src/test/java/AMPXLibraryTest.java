/*
 * Checks AMPXLibrary and UnformattedFile against a small four-group library file and against a jar
 * built on the spot. Each library test constructs its own AMPXLibrary, sending the header printout
 * to a byte buffer. It then compares the header text, group boundaries, nuclide ids, cross-section
 * arrays, the printed scatter table and group lookups with values written into the test. The
 * relative path to the library works because tests run with target/ as the working directory.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;

/** Reads the stand-in library stubs/NE421.lib and checks it against stubs/README.md. */
class AMPXLibraryTest {

	/** Tests run in target/. */
	static final String LIB = "../stubs/NE421.lib";

	@Test
	void headerGroupsAndNuclidesAsDocumented() throws Exception {
		// The header goes to the PrintStream passed to the constructor, so capturing it allows an
		// exact comparison of its lines.
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		AMPXLibrary lib = new AMPXLibrary(new PrintStream(log), LIB);
		String printed = log.toString();
		assertTrue(printed.contains(" Tape number = 421\n Number of nuclides = 8\n Number of neutron groups = 4\n"
				+ " First thermal group = 4\n MSN = 1\n Number of photon groups = 0\n Title is:\nNE421 stand-in library"), printed);
		assertEquals(4, lib.getNumberOfGroups());
		// Five boundaries for four groups, highest first. The tolerance is relative because the
		// values run from 2e7 down to 1e-5.
		double[] e = {2e7, 1e6, 1e4, 1, 1e-5};
		for (int g = 0; g < e.length; g++) {
			assertEquals(e[g], lib.getNeutronEnergies()[g], 1e-6 * e[g]);
		}
		assertEquals(Math.log(0.5), lib.getNeutronLethargies()[0], 1e-6);
		// The library's index order follows this list, and every nuclide carries Legendre order 1.
		int[] ids = {1001, 7014, 8016, 9019, 13027, 26056, 92235, 92238};
		for (int i = 0; i < ids.length; i++) {
			assertEquals(ids[i], lib.getNuclideID(i));
			assertEquals(1, lib.getNuclide(i).getLegendreOrder());
		}
		assertEquals("U235", lib.getNuclideName(6));
	}

	@Test
	void crossSectionsAsDocumented() throws Exception {
		AMPXLibrary lib = new AMPXLibrary(new PrintStream(new ByteArrayOutputStream()), LIB);
		// findNuclide maps a ZA number to its index in the library.
		int u5 = lib.findNuclide(92235), h = lib.findNuclide(1001);
		assertArrayEquals(new double[] {6.99, 10.5, 42.0, 509.0}, lib.getTotal(u5), 1e-5);
		assertArrayEquals(new double[] {1.22, 1.45, 20.0, 420.0}, lib.getFission(u5), 1e-5);
		assertArrayEquals(new double[] {2.65, 2.48, 2.44, 2.43}, lib.getNu(u5), 1e-6);
		// The spectrum sums to 0.6988 + 0.3008 + 0.0004 = 1.
		assertArrayEquals(new double[] {0.6988, 0.3008, 0.0004, 0.0}, lib.getChi(u5), 1e-7);
		// A nuclide with no fission data gives null, not zeros.
		assertNull(lib.getFission(h));
		double[][][] s = lib.getScat(h);
		assertEquals(2.21, s[2][3][0], 1e-6);             // H-1 group 3 -> 4, P0
		// 3 × 0.85 × 1.35 = 3.4425.
		assertEquals(3 * 0.85 * 1.35, s[0][0][1], 1e-5);  // P1 = 3 * mean cosine * P0
	}

	/** A compressed jar entry hands a long record over in pieces; each record must still be read whole. */
	@Test
	void longRecordsFromAJarEntry() throws Exception {
		byte[] data = new byte[300000];
		Random rand = new Random(5);
		for (int i = 0; i < data.length; i++) data[i] = (byte) rand.nextInt(4);
		// The 4-byte little-endian record length, written before and after each record.
		byte[] marker = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(data.length).array();
		// A last record of one int, 421, framed by its length 4 on both sides.
		byte[] last = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(4).putInt(421).putInt(4).array();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream("records.jar"))) {
			out.putNextEntry(new JarEntry("records"));
			// Two identical records of 300000 bytes, long enough to reach the reader in pieces.
			for (int r = 0; r < 2; r++) {
				out.write(marker);
				out.write(data);
				out.write(marker);
			}
			out.write(last);
		}
		try (JarFile jar = new JarFile("records.jar")) {
			UnformattedFile uf = new UnformattedFile("records", jar);
			// Both calls return the record length, and the third record yields the single int 421.
			assertEquals(data.length, uf.skipRecord(0));
			assertEquals(data.length, uf.readRecord(0));
			uf.readRecord(4);
			assertEquals(421, uf.readInteger());
		}
	}

	/** The P1 scattering table prints a pair a line; groups at the top boundaries and above the photon groups. */
	@Test
	void scatterTableAndGroups() throws Exception {
		AMPXLibrary lib = new AMPXLibrary(new PrintStream(new ByteArrayOutputStream()), LIB);
		PrintStream out = System.out;
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		// print2DCrossSections writes to System.out, so output is redirected, and the finally
		// restores it even when the call fails.
		System.setOut(new PrintStream(table));
		try {
			lib.getNuclide(lib.findNuclide(1001)).print2DCrossSections();
		} finally {
			System.setOut(out);
		}
		int pairs = 0;
		for (String line : table.toString().split("\n")) {
			if (!line.matches(" +\\d+ +\\d+ .*")) continue;
			// A table line starts with two group numbers, and four fields mean one pair per line.
			assertEquals(4, line.trim().split(" +").length, line);
			pairs++;
		}
		assertTrue(pairs > 1, table.toString());
		double top = lib.getNeutronEnergies()[0];
		// The top boundary itself belongs to group 0, and 5e5, between 1e6 and 1e4, falls in group
		// 1.
		assertEquals(0, lib.getGroup(top, MGLibrary.NEUTRON));
		assertEquals(0, lib.getGroup(0.9999 * top, MGLibrary.NEUTRON));
		assertEquals(1, lib.getGroup(5e5, MGLibrary.NEUTRON));
		lib.photonEnergyBoundaries = new double[] {1e7, 1e6, 1e4};
		// Photon groups are numbered after the 4 neutron groups, so 2e7 and 1e7 give group 4, and
		// 1e5, between 1e6 and 1e4, gives group 5.
		lib.ipm = 2;
		assertEquals(4, lib.getGroup(2e7, MGLibrary.PHOTON));
		assertEquals(4, lib.getGroup(1e7, MGLibrary.PHOTON));
		assertEquals(5, lib.getGroup(1e5, MGLibrary.PHOTON));
	}
}

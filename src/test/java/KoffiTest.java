/*
 * Tests Koffi, a reader of keyword = values text, on small files written into a per-test temporary
 * folder, on a jar entry, and on a file written with LimitedPrintStream in the layout Metric uses.
 * The cases cover values that run across lines, quoting and escapes, Fortran-style exponents,
 * lookups that ignore case, defaults, and the exceptions for missing keywords or too few values.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KoffiTest {

	/**
	 * JUnit gives each test its own empty folder, so test.kof never carries over from one test to
	 * the next.
	 */
	@TempDir
	Path dir;

	Koffi koffi(String text) throws Exception {
		Path p = dir.resolve("test.kof");
		Files.writeString(p, text);
		return new Koffi(p.toString());
	}

	/** Values run over lines up to the next keyword; text before the first keyword is skipped. */
	@Test
	void valuesRunOverLinesUpToNextKeyword() throws Exception {
		// The blank line and the leading blanks among x's values are skipped, which gives 1 2 3 4.
		Koffi k = koffi(" a header line\nx = 1 2\n 3\n\n   4\ny=5\nuo2 = fuel\n");
		assertArrayEquals(new String[] {"x", "y", "uo2"}, k.readKeywords());
		assertArrayEquals(new double[] {1, 2, 3, 4}, k.readDoubles("x"));
		assertEquals(4, k.count("x"));
		// Lookups ignore case: Y and UO2 find y and uo2.
		assertEquals(5, k.readInt("Y"));
		assertEquals("fuel", k.readString("UO2"));
	}

	/** A quoted value is one value, blanks and '=' included, and \n in it is a line break. */
	@Test
	void quotedValuesAreOneValue() throws Exception {
		// The third line starts inside quotes, so its "k =" is not a keyword and only m and after
		// count.
		Koffi k = koffi("m = 'two  words' plain\n'k = 1\\nnext\\n'\nafter = 1\n");
		assertArrayEquals(new String[] {"two  words", "plain", "k = 1\nnext\n"}, k.readStrings("m"));
		assertEquals(2, k.nKeyword());
	}

	/** Fortran exponents, Rof's bracketed arrays and readDouble's default. */
	@Test
	void numbersReadFortranStyle() throws Exception {
		Koffi k = koffi("f = 1.5-3 -2.5-1 2.0+2 1.5E-3 -4\nr = [1 2]\n");
		// A sign after a mantissa marks an exponent, so 1.5-3 is 1.5e-3 and 2.0+2 is 200; a
		// leading sign, as in -4, stays a sign.
		assertArrayEquals(new double[] {1.5e-3, -0.25, 200, 1.5e-3, -4}, k.readDoubles("f"), 1e-15);
		// The brackets around r's values are dropped.
		assertArrayEquals(new double[] {1, 2}, k.readDoubles("r", 2));
		// readDouble returns the first value when the keyword exists, and the default only when it
		// is missing.
		assertEquals(1.5e-3, k.readDouble("f", 9.), 1e-15);
		assertEquals(9., k.readDouble("missing", 9.));
	}

	@Test
	void missingKeywordAndTooFewValuesThrow() throws Exception {
		Koffi k = koffi("x = 1 2\n");
		assertThrows(KoffiKeywordNotFound.class, () -> k.readStrings("y"));
		assertThrows(KoffiKeywordNotFound.class, () -> k.count("y"));
		assertThrows(KoffiNotEnoughData.class, () -> k.readDoubles("x", 3));
		assertThrows(KoffiNotEnoughData.class, () -> k.readInts("x", 3));
		// readString with a count returns exactly that many strings.
		assertArrayEquals(new String[] {"1", "2"}, k.readString("x", 2));
	}

	/** A file written as Metric's 'w' key writes it reads back as readMetricFile reads it. */
	@Test
	void metricFileReadsBack() throws Exception {
		String name = dir.resolve("deck.metric").toString();
		double[][] aold = {{1.5, -2.25, 3}, {4, 5, 6}};
		String[] messages = {"No message yet", "Void \nU-235  12.5 = x"};
		LimitedPrintStream lps = new LimitedPrintStream(name);
		for (String key : new String[] {"a", "b", "c", "d"}) {
			// Four keys, each with the same two rows of three values; only d is read back.
			lps.ffln(key + " = ");
			for (int unit = 0; unit < 2; unit++) {
				lps.ffln(" @f.fffff @f.fffff @f.fffff ", aold[unit][0], aold[unit][1], aold[unit][2]);
			}
		}
		lps.ffln("draw = ");
		// Ten values per row. The second row, q = 1, becomes values 10 to 19 of draw, and its @s
		// field reads back as the number 1.
		for (int q = 0; q < 2; q++) {
			// as DrawnLine.write
			lps.ffln(" @ff.fffff @ff.fffff @ff.fffff @ff.fffff " + "@i @i @i @ff.fffff @ff.fffff @s ",
				-1.25, 2., 3., 4., q, 2, 1, 5.5, -6.5, q);
		}
		lps.ffln("arrowMessages = ");
		for (String message : messages) {
			// Each message is quoted, with a literal \n after each of its lines, the escape the
			// reader turns back into a line break.
			lps.print("'");
			for (String s : message.split("\n")) {
				lps.print(s);
				lps.print("\\n");
			}
			lps.println("'");
		}
		lps.ffln("colors = ");
		lps.ffln(" @.fffff @.fffff @.fffff @.fffff", 0.25f, 0.5f, 1.f, 1.f);
		// bright is written by concatenating the float into the string, not through a field.
		lps.ffln("bright = " + 0.75f);
		lps.close();

		Koffi k = new Koffi(name);
		assertArrayEquals(new double[] {1.5, -2.25, 3, 4, 5, 6}, k.readDoubles("d"));
		// copyOfRange(10, 20) takes the second row of ten.
		assertArrayEquals(new double[] {-1.25, 2, 3, 4, 1, 2, 1, 5.5, -6.5, 1}, java.util.Arrays.copyOfRange(k.readDoubles("draw"), 10, 20));
		String[] line = k.readStrings("arrowMessages");
		assertEquals(2, line.length);
		// Comparing the split lines ignores the trailing break the writer adds after the last
		// line.
		assertArrayEquals(messages[1].split("\n"), line[1].split("\n"));
		assertArrayEquals(new double[] {0.25, 0.5, 1, 1}, k.readDoubles("colors"));
		assertEquals(0.75, k.readDouble("bright", 1.));
	}

	@Test
	void readsAnEntryOfAJar() throws Exception {
		Path jarPath = dir.resolve("test.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jarPath.toFile()))) {
			out.putNextEntry(new JarEntry("z.dat"));
			// The value runs onto the next line, as it would in a file.
			out.write("data = H He\n Li\n".getBytes());
		}
		try (JarFile jar = new JarFile(jarPath.toFile())) {
			assertArrayEquals(new String[] {"H", "He", "Li"}, new Koffi("z.dat", jar).readStrings("data"));
			// A missing entry fails in the constructor with IOException.
			assertThrows(java.io.IOException.class, () -> new Koffi("none.dat", jar));
		}
	}
}

/*
 * Checks LimitedPrintStream's '@' fields on a stream backed by a byte array. A field's width is
 * its length including the '@', and for f fields the letters after the dot set the decimals. Text
 * around the fields, including a bare %, is copied as it stands.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class LimitedPrintStreamTest {

	/** The '@' fields that every printed result of the programs rests on. */
	@Test
	void atFieldsBecomeFormatSpecifiers() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		LimitedPrintStream lps = new LimitedPrintStream(new PrintStream(bytes));
		// @f.fffff is 8 wide with 5 decimals, giving " 1.00000"; @ii is 3 wide, giving " 42"; @sss
		// is 4 wide, giving "  ab".
		lps.ffln(" k=@f.fffff n=@ii s=@sss e=@e.eeeeee 5%", 1.0, 42, "ab", 12345.0);
		lps.ff("@ii|@ff.f|", 7, 2.5);
		lps.flush();
		assertEquals(" k= 1.00000 n= 42 s=  ab e= 1.23e+04 5%\n  7|  2.5|", bytes.toString());
	}

	/** A field without a dot has no decimals, wherever it stands; an entry exactly filling the line fits. */
	@Test
	void fieldsWithoutDotAndFullLines() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		LimitedPrintStream lps = new LimitedPrintStream(new PrintStream(bytes));
		lps.print("abc", 2, 5);
		// @fff has no dot, so 3.0 prints with no decimals as "   3", in 4 places.
		lps.ff("|x @ff.f @fff|", 2.5, 3.0);
		// @eeeeee is 7 wide, giving "  1e+00". ffln adds the line break that ff leaves out.
		lps.ffln(" @ff.f @eeeeee|", 2.5, 1.0);
		lps.flush();
		assertEquals(" abc|x   2.5    3|   2.5   1e+00|\n", bytes.toString());
	}
}

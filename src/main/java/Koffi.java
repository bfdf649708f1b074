import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Reads a keyword file, made of lines "keyword = values". The values of a keyword are the
 * whitespace-separated tokens after its '=' and on the following lines, up to the next keyword
 * line; lines before the first keyword are ignored. A token starting with a single quote is one
 * value running to the next quote, blanks included, with each two-character \n in it turned into
 * a line break (so Metric's arrowMessages read back). Keywords are matched ignoring case, since
 * callers look up lowercased names, and the first of a repeated keyword wins.
 */
public class Koffi {
	/**
	 * Used only in error messages. For a jar it holds the entry name.
	 */
	public String fileName;
	/** The keywords in file order. */
	public Vector<String> Keyword = new Vector<String>();
	/** The values of each keyword, in step with Keyword. */
	Vector<Vector<String>> values = new Vector<Vector<String>>();

	/** Reads the file fileName from the working directory. */
	public Koffi(String fileName) throws IOException {
		this.fileName = fileName;
		// A missing file throws FileNotFoundException from FileReader before any keyword is read.
		read(new BufferedReader(new FileReader(fileName)));
	}

	/** Reads the entry entryName of the jar. */
	public Koffi(String entryName, JarFile jar) throws IOException {
		this.fileName = entryName;
		JarEntry entry = jar.getJarEntry(entryName);
		if (entry == null) throw new FileNotFoundException("ERROR: Could not find " + entryName + " in " + jar.getName());
		// Decoded with the platform default charset, as FileReader above also is.
		read(new BufferedReader(new InputStreamReader(jar.getInputStream(entry))));
	}

	void read(BufferedReader in) throws IOException {
		// Stays null until the first keyword line, so earlier lines are dropped.
		Vector<String> current = null;
		String line;
		while ((line = in.readLine()) != null) {
			String s = line.trim();
			int equal = s.indexOf('=');
			// equal > 0 means a line starting with '=' never opens a keyword. Its text, '='
			// included, becomes values of the current keyword.
			if (equal > 0) {
				String word = s.substring(0, equal).trim();
				// A keyword is one bare word before the '='; a quoted value holding '=' is not one.
				if (word.matches("[^'\\s]\\S*")) {
					Keyword.add(word);
					current = new Vector<String>();
					values.add(current);
					// Only the first '=' splits, so "a = b = c" gives a the values b, = and c.
					s = s.substring(equal + 1);
				}
			}
			// Each line is tokenized alone, so a quoted value never spans lines.
			if (current != null) tokenize(s, current);
		}
		in.close();
	}

	/** Adds the values on one line to list. */
	static void tokenize(String s, Vector<String> list) {
		int i = 0;
		while (i < s.length()) {
			if (Character.isWhitespace(s.charAt(i))) {
				i++;
			} else if (s.charAt(i) == '\'') {
				// Runs to the closing quote, or to the end of the line if there is none.
				int end = s.indexOf('\'', i + 1);
				if (end == -1) end = s.length();
				// Example: "'a b' c" gives "a b" and "c", and '' gives an empty value. A quote
				// inside a bare token such as don't stays part of it.
				list.add(s.substring(i + 1, end).replace("\\n", "\n"));
				// Skips the closing quote. For an unclosed quote this passes the end of the line
				// and stops the loop.
				i = end + 1;
			} else {
				int start = i;
				while (i < s.length() && !Character.isWhitespace(s.charAt(i))) i++;
				list.add(s.substring(start, i));
			}
		}
	}

	/** The values of keyword; throws KoffiKeywordNotFound if it is not in the file. */
	Vector<String> find(String keyword) throws KoffiKeywordNotFound {
		for (int i = 0; i < Keyword.size(); i++) {
			// equalsIgnoreCase lets a lookup of gen find Gen.
			if (Keyword.get(i).equalsIgnoreCase(keyword)) return values.get(i);
		}
		throw new KoffiKeywordNotFound("ERROR: Keyword <" + keyword + "> not found in " + fileName);
	}

	/** The first n values of keyword; throws KoffiNotEnoughData if it has fewer. */
	Vector<String> find(String keyword, int n) throws KoffiKeywordNotFound, KoffiNotEnoughData {
		Vector<String> v = find(keyword);
		if (v.size() < n) {
			throw new KoffiNotEnoughData("ERROR: Keyword <" + keyword + "> in " + fileName + " has " + v.size() + " values, but " + n + " are needed");
		}
		// Returns every value, possibly more than n.
		return v;
	}

	/**
	 * Reads a number, where a Fortran-style "1.5-3" or "1.5+3" (a sign after the first character
	 * and no e) means 1.5e-3 or 1.5e+3. A leading '[' and a trailing ']' are dropped, so that
	 * Rof's arrays, written as [1 2 3], read as numbers.
	 */
	static double toDouble(String s) {
		if (s.startsWith("[")) s = s.substring(1);
		if (s.endsWith("]")) s = s.substring(0, s.length() - 1);
		if (s.indexOf('e') == -1 && s.indexOf('E') == -1) {
			int minus = s.indexOf('-', 1);
			int plus = s.indexOf('+', 1);
			int sign = (minus > 0) ? minus : plus;
			// Example: "1.5-3" becomes "1.5e-3", and "-1.5-3" becomes "-1.5e-3". A leading sign,
			// at index 0, is never taken as an exponent sign, so "-2.0" stays as it is.
			if (sign > 0) s = s.substring(0, sign) + "e" + s.substring(sign);
		}
		// A token that is still not a number throws NumberFormatException, which readDouble's
		// fallback does not catch.
		return Double.parseDouble(s);
	}

	public int nKeyword() {
		return Keyword.size();
	}

	public String[] readKeywords() {
		// In file order, repeats included, though find only ever reaches the first.
		return Keyword.toArray(new String[0]);
	}

	/** How many values keyword has. */
	public int count(String keyword) throws KoffiKeywordNotFound {
		return find(keyword).size();
	}

	/** How many values keyword has. */
	public int countTokens(String keyword) throws KoffiKeywordNotFound {
		// Same result as count.
		return find(keyword).size();
	}

	public int readInt(String keyword) throws KoffiKeywordNotFound, KoffiNotEnoughData {
		return Integer.parseInt(find(keyword, 1).get(0));
	}

	public int[] readInts(String keyword, int n) throws KoffiKeywordNotFound, KoffiNotEnoughData {
		Vector<String> v = find(keyword, n);
		int[] result = new int[n];
		for (int i = 0; i < n; i++) result[i] = Integer.parseInt(v.get(i));
		return result;
	}

	/** The first value of keyword, or def if the keyword is missing or has no value. */
	public double readDouble(String keyword, double def) {
		try {
			return toDouble(find(keyword, 1).get(0));
		} catch (KoffiKeywordNotFound | KoffiNotEnoughData e) {
			// Only a missing keyword or an empty value falls back to def.
			return def;
		}
	}

	/** All the values of keyword. */
	public double[] readDoubles(String keyword) throws KoffiKeywordNotFound {
		Vector<String> v = find(keyword);
		double[] result = new double[v.size()];
		for (int i = 0; i < result.length; i++) result[i] = toDouble(v.get(i));
		return result;
	}

	/** The first n values of keyword. */
	public double[] readDoubles(String keyword, int n) throws KoffiKeywordNotFound, KoffiNotEnoughData {
		Vector<String> v = find(keyword, n);
		double[] result = new double[n];
		for (int i = 0; i < n; i++) result[i] = toDouble(v.get(i));
		return result;
	}

	/** The first value of keyword. */
	public String readString(String keyword) throws KoffiKeywordNotFound, KoffiNotEnoughData {
		return find(keyword, 1).get(0);
	}

	/** The first n values of keyword, as readStrings(keyword, n). */
	public String[] readString(String keyword, int n) throws KoffiKeywordNotFound, KoffiNotEnoughData {
		return readStrings(keyword, n);
	}

	/** All the values of keyword. */
	public String[] readStrings(String keyword) throws KoffiKeywordNotFound {
		return find(keyword).toArray(new String[0]);
	}

	/** The first n values of keyword. */
	public String[] readStrings(String keyword, int n) throws KoffiKeywordNotFound, KoffiNotEnoughData {
		// subList trims to exactly n, unlike find, which may hold more.
		return find(keyword, n).subList(0, n).toArray(new String[0]);
	}
}

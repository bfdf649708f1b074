import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/** A PrintStream that is limited in the number of characters it will put on a line.
<br> If a string is too long, it simply puts the string on the next line.
*/

public class LimitedPrintStream extends PrintStream {
/**
 * Output column, counted from 1. print(s) and println(s) keep it in step, but ff and ffln write
 * through PrintStream.printf and leave it unchanged.
 */
int col;
public String name;

public LimitedPrintStream(String fn) throws FileNotFoundException {
	// PrintStream opens the named file for writing, emptying it if it exists, and throws
	// FileNotFoundException if it cannot be created.
	super(fn);
	name = fn;
	col = 1;
}

public LimitedPrintStream(PrintStream stream) {
	super(stream);
	// The label is "System.out" whichever stream is wrapped.
	name = "System.out";
	col = 1;
}

public static void main(String[] args) {
	try {
		LimitedPrintStream lps = new LimitedPrintStream(System.out);
		// " Hello, world @iii" becomes " Hello, world %1$4d", so 52 prints right-aligned in four
		// places.
		lps.ffln(" Hello, world @iii", 52);
		lps.wysiwyg(13, "test.tmp",(JarFile) null, 1,2,3);
		lps.ffln(" Goodbye, world ");
	} catch (Exception e) {
		e.printStackTrace(System.out);
	}
}

public void close() {
	super.close();
}

public void print(String s, int limit) {
	print(s,1,limit);
}

public void print(String s) {
	super.print(s);
	col += s.length();
}

public void print(String s, int column, int limit) {
 // Writes s no earlier than the 1-based column and keeps the line below limit. An entry wider than
 // limit - column goes on a line of its own at column 1, with a warning on System.err.
 if (col < column) {
	// col is only set after the loop, so the pad count stays column - col.
	for (int k=0; k<column-col; k++) super.print(" ");
	col = column;
 } 
 if (s.length() > limit - column) {
	super.println(" ");
	super.println(s);
	col = 1;
	System.err.println(" WARNING!  Entry longer than allowed line length -- writing it to overflow anyway.");
 } else if (col + s.length() <= limit) {
	super.print( s );
	col += s.length();
 } else {
	// Starts a new line and tries again, padding back out to column.
	super.println( " " ); col = 1;
	print(s,column,limit);
 }
}

public void printf(String s) {
	super.printf(s);
	col = 1;
}

public void println(String s, int column, int limit) {
	print(s,column,limit);
	super.println( " " );
	col = 1;
}

public void println(String s, int limit) {
	println(s,1,limit);
}

public void println(String s) {
	super.println(s);
	col = 1;
}

/** A C++ inspired shortcut to using format.
@param s the text to write; each '@' followed by a run of one letter (i integer, s or a string, f fixed point, e exponential;
 f and e may hold a '.' before the decimals) becomes a field as wide as the '@' and the run together.
@param whatever the values to be written, in order.
*/
public void ff(String s, Object ... whatever) {
	s = s.replace("%","%%");	// replace % by %%, so printf will still work in case someones wants to insert a fraction
	// Fields get explicit indexes, so the n-th '@' field always takes the n-th value. An unknown
	// letter becomes the literal xxxx but still uses up an index.
	int java_index = 1;
	int decimal_position = 0; 
	for (int i = 0; i<s.length(); i++) {
	 if (s.charAt(i) == '@') {
		decimal_position = i;	// a field with no '.' of its own has no decimals
		// An '@' as the last character makes charAt throw. "@." takes the letter after the dot,
		// and "@ " is a one-wide integer field with the space kept.
		char c = s.charAt(i+1);
		if (c == '.') c = s.charAt(i+2);
		if (c == ' ') c = 'i';
		// j runs up to s.length() so that a field ending the string is closed as well. "@ff.ff"
		// has width 6 and 2 decimals, giving %1$6.2f.
		for (int j = i+1; j< s.length()+1; j++) {
			if (j == s.length() || s.charAt(j) != c) {
			  // A '.' stays inside an f or e run and marks where the decimals start; any other
			  // change of character ends the field.
			  if (j == s.length() || (c != 'f' && c != 'e') || s.charAt(j) != '.') {
				int width = j - i;
				String substitute = "xxxx";
				if (c == 'i') substitute = "%"+java_index+"$"+width+"d";
				if (c == 'a') substitute = "%"+java_index+"$"+width+"s";
				if (c == 's') substitute = "%"+java_index+"$"+width+"s";
				if (c == 'f') substitute = "%"+java_index+"$"+width+"."+(decimal_position > i ? j-decimal_position-1 : 0)+"f";
				// Four characters after the dot are kept for the exponent, so "@e.eeeeee" gives
				// %1$9.2e.
				if (c == 'e') substitute = "%"+java_index+"$"+width+"."+(decimal_position > i ? j-decimal_position-5 : 0)+"e";
				// The scan then continues inside the new specifier, which holds no '@'.
				s = s.substring(0,i)+substitute+s.substring(j);
				java_index++;
				break;
			  }
			  if (s.charAt(j) == '.') decimal_position = j;
			}
		} 
	 }
	}
	printf(s,whatever);
}

/** Takes a template file and fills entries in it into a readable output file.
* One use would be to fill data into a template input file for a simulation program.
* @param marker the line marker, as in "#13", just before the template begins.
* @param filename the name of the file containing the template.  Text control entries are the same as those in the ff format method.
* @param jar if not null, a JarFile containing the text template.
* @param whatever the values to be written, in order.
*/
public void wysiwyg(int marker, String filename, JarFile jar, Object ... whatever) throws Exception  {
 String s;
 BufferedReader in;
 // Takes the lines after the first line starting with "#"+marker, up to the next line starting
 // with "#" or the end of input. Because the test is startsWith, marker 1 also matches "#13".
 if (jar == null) {
 	FileInputStream fis = new FileInputStream(filename);
 	in = new BufferedReader(new InputStreamReader(fis));
 } else {
 	JarEntry jen = jar.getJarEntry(filename);
 	if (jen == null) throw new Exception("ERROR: Some problem in finding JarEntry named "+filename);
 	InputStream is = jar.getInputStream(jen);
 	in = new BufferedReader(new InputStreamReader(is));
 }
 StringBuffer buf = new StringBuffer();
 int count = 0; boolean start = false;
 while (in.ready()) {
 	s = in.readLine();
	if (start) { 
		if (s.startsWith("#")) {buf.append(" "); break;}
		// Lines are joined with " \n", and a closing '#' line adds one more space.
		if (count > 0) buf.append(" \n");
		buf.append(s); count++;
	}
	// This runs after the block test, so the marker line, which also starts with '#', does not end
	// the block at once.
	if (s.startsWith("#"+marker)) start = true;
 }
 if (start == false) throw new Exception(" ERROR: Never found marker <#"+marker+"> in template file <"+filename+">");
 // Fields are numbered across the whole block, top to bottom.
 ffln(buf.toString(), whatever);
}

/** A C++ inspired shortcut to using format and println.
@param s the text to write; each '@' followed by a run of one letter (i integer, s or a string, f fixed point, e exponential;
 f and e may hold a '.' before the decimals) becomes a field as wide as the '@' and the run together.
@param whatever the values to be written, in order.
*/
public void ffln(String s, Object ... whatever) {
	s = s.replace("%","%%");	// replace % by %%, so printf will still work in case someones wants to insert a fraction
	// Same field rules as ff, except that a '.' never ends a run here, whatever the letter.
	int java_index = 1;
	int decimal_position = 0; 
	for (int i = 0; i<s.length(); i++) {
	 if (s.charAt(i) == '@') {
		decimal_position = i;	// a field with no '.' of its own has no decimals
		char c = s.charAt(i+1);
		if (c == '.') c = s.charAt(i+2);
		if (c == ' ') c = 'i';
		for (int j = i+1; j< s.length()+1; j++) {
			if (j == s.length()) {
				int width = j - i;
				String substitute = "xxxx";
				if (c == 'i') substitute = "%"+java_index+"$"+width+"d";
				if (c == 'a') substitute = "%"+java_index+"$"+width+"s";
				if (c == 's') substitute = "%"+java_index+"$"+width+"s";
				if (c == 'f') substitute = "%"+java_index+"$"+width+"."+(decimal_position > i ? j-decimal_position-1 : 0)+"f";
				if (c == 'e') substitute = "%"+java_index+"$"+width+"."+(decimal_position > i ? j-decimal_position-5 : 0)+"e";
				s = s.substring(0,i)+substitute+s.substring(j);
				java_index++;
				break;
			} else if (s.charAt(j) == '.') decimal_position = j;
			else if (s.charAt(j) != c) {
				if ((c != 'f' && c != 'e') || s.charAt(j) != '.') {
					int width = j - i;
					String substitute = "xxxx";
					if (c == 'i') substitute = "%"+java_index+"$"+width+"d";
					if (c == 'a') substitute = "%"+java_index+"$"+width+"s";
					if (c == 's') substitute = "%"+java_index+"$"+width+"s";
					if (c == 'f') substitute = "%"+java_index+"$"+width+"."+(decimal_position > i ? j-decimal_position-1 : 0)+"f";
					if (c == 'e') substitute = "%"+java_index+"$"+width+"."+(decimal_position > i ? j-decimal_position-5 : 0)+"e";
					s = s.substring(0,i)+substitute+s.substring(j);
					java_index++;
					break;
				}
				if (s.charAt(j) == '.') decimal_position = j;
			}
		} 
	 }
	}
	// Goes through PrintStream.printf, so col is not reset by this newline.
	printf(s+"\n",whatever);
}

}

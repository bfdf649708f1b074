import java.awt.Container;
import java.awt.Font;
import java.awt.TextArea;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.JFrame;

/** A small window that prints stuff.
*/

public class LimitedPrintWindow extends JFrame {
Container parent = null;
/**
 * Starts at 0 until the first println or printf sets it to 1.
 */
int col;
public String name;
public LimitedPrintStream lps;
public TextArea jta = new TextArea();

public LimitedPrintWindow(Container parent, int dx, int dy) { 
	// This form opens with a 22-point font and a read-only text area.
	this(dx,dy,22);
	this.parent = parent;
}

public LimitedPrintWindow(int dx, int dy, int ptsize) { this(dx,dy,ptsize,false); }

public LimitedPrintWindow(int dx, int dy, int ptsize, boolean edit) {
	jta.setSize(dx,dy);
	// With a monospaced font every character has the same width, so counting characters in col
	// matches the width on screen.
	jta.setFont(new Font("Monospaced",Font.PLAIN,ptsize));
	this.setSize(dx,dy);
	// Closing the window only hides it; the frame and its text remain.
	this.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
	this.setVisible(true);
	jta.setEditable(edit);
	this.add(jta);
	name = "System.out";
}

public static void main(String[] args) {
		try {
				LimitedPrintWindow lpw = new LimitedPrintWindow(100,100,24);
				lpw.ffln(" Hello, world "+52);
				lpw.ffln(" Goodbye, world ");
		} catch (Exception e) {
				e.printStackTrace(System.out);
		}
}

public void print(String s, int limit) { print(s,1,limit); }

public void print(String s) {
	// All output of this class ends up appended to the text area.
	jta.append(s);
	col += s.length();
}

public void print(String s, int column, int limit) {
 // Writes s no earlier than the 1-based column and keeps the line below limit. An entry wider than
 // limit - column goes on its own line, with a warning on System.err.
 if (col < column) {
	for (int k=0; k<column-col; k++) jta.append(" ");
	col = column;
 } 
 if (s.length() > limit - column) {
	println(" ");
	println(s);
	col = 1;
	System.err.println(" WARNING!  Entry longer than allowed line length -- writing it to overflow anyway.");
 } else if (col + s.length() <= limit) {
	jta.append( s );
	col += s.length();
 } else {
	println( " " ); col = 1;
	print(s,column,limit);
 }
}

public void printf(String s, Object ... whatever) {
	// The values are formatted by String.format before being appended. col returns to 1 whatever
	// the text ends with.
	print(String.format(s, whatever));
	col = 1;
}

public void println(String s, int column, int limit) {
	print(s,column,limit);
	// The line ends with a space before the newline.
	println( " " );
	col = 1;
}

public void println(String s, int limit) {
	println(s,1,limit);
}

public void println(String s) {
    print(s+"\n");
	col = 1;
}

/** Like ffln, but writes no newline at the end.
@param s the text to write; each '@' followed by a run of one letter (i integer, s or a string, f fixed point, e exponential;
 f and e may hold a '.' before the decimals) becomes a field as wide as the '@' and the run together.
@param whatever the values to be written, in order.
*/
public void ff(String s, Object ... whatever) {
	s = s.replace("%","%%");	// replace % by %%, so printf will still work in case someones wants to insert a fraction
	// Explicit indexes make the n-th '@' field take the n-th value. An unknown letter becomes the
	// literal xxxx but still uses up an index.
	int java_index = 1;
	int decimal_position = 0; 
	for (int i = 0; i<s.length(); i++) {
	 if (s.charAt(i) == '@') {
		decimal_position = i;	// a field with no '.' of its own has no decimals
		// An '@' as the last character makes charAt throw. "@ " is a one-wide integer field with
		// the space kept.
		char c = s.charAt(i+1);
		if (c == '.') c = s.charAt(i+2);
		if (c == ' ') c = 'i';
		// "@ff.ff" gives %1$6.2f, and "@iii" gives %1$4d.
		for (int j = i+1; j< s.length()+1; j++) {
			if (j == s.length() || s.charAt(j) != c) {
			  // A '.' stays inside an f or e run and marks where the decimals start.
			  if (j == s.length() || (c != 'f' && c != 'e') || s.charAt(j) != '.') {
				int width = j - i;
				String substitute = "xxxx";
				if (c == 'i') substitute = "%"+java_index+"$"+width+"d";
				if (c == 'a') substitute = "%"+java_index+"$"+width+"s";
				if (c == 's') substitute = "%"+java_index+"$"+width+"s";
				if (c == 'f') substitute = "%"+java_index+"$"+width+"."+(decimal_position > i ? j-decimal_position-1 : 0)+"f";
				// Four characters after the dot are kept for the exponent: "@e.eeeeee" gives
				// %1$9.2e.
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
	// This class's printf, so the text lands in the text area.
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
 // Takes the lines after the first line starting with "#"+marker, up to the next '#' line or the
 // end of input. Marker 1 also matches "#13".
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
		// Lines are joined with " \n".
		if (count > 0) buf.append(" \n");
		buf.append(s); count++;
	}
	// This runs after the block test, so the marker line does not end the block at once.
	if (s.startsWith("#"+marker)) start = true;
 }
 if (start == false) throw new Exception(" ERROR: Never found marker <#"+marker+"> in template file <"+filename+">");
 ffln(buf.toString(), whatever);
}

/** A C++ inspired shortcut to using format and println.
@param s the text to write; each '@' followed by a run of one letter (i integer, s or a string, f fixed point, e exponential;
 f and e may hold a '.' before the decimals) becomes a field as wide as the '@' and the run together.
@param whatever the values to be written, in order.
*/
public void ffln(String s, Object ... whatever) {
	s = s.replace("%","%%");	// replace % by %%, so printf will still work in case someones wants to insert a fraction
	// Same field rules as ff, except that a '.' never ends a run here.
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
	printf(s+"\n",whatever);
}

}

/*
 * Extracts named values from text files by matching each line against token patterns, and writes
 * one CSV row for each set of values found. The constructor takes a pattern file and data files
 * from the command line. readPattern parses the pattern file into OctoberPattern lines, and every
 * READ token registers a column name in the shared variables list as it is parsed.
 * readAllPatternVariables then writes the CSV header from that list, splits each data-file line
 * into tokens with the same parser, and hands them to findMatches, which tries pattern lines
 * against file lines in order and returns the values read. A pattern ending in / is conditional:
 * the patterns after it are tried on the following file line, and only when it matched. The
 * mask-based and Koffi methods form a separate path, driven by column masks and an intermediate
 * file.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Vector;
import java.util.regex.Pattern;

/*
 * This program is run as:
 * java Rof {patternfile} {argsetfile1 ... argfsetfileN}
 */

public class Rof {
    /**
     * Assigned only by readKoffi and read by writeCSV, so readKoffi must run before writeCSV.
     */
    private Koffi kof;                                                  // Koffi variables
    /**
     * Pattern lines in file order, tried in this order against each data line. readPattern ensures
     * there is at least one entry and that the last entry is not conditional.
     */
    private Vector <OctoberPattern> patterns = new Vector();            // Contents of pattern file
    private boolean patternFound = false;                               // Has user found a pattern?
    private String patternLine;                                         // Current pattern line in read mode output
    /**
     * Receives debug traces and the final message; data rows go to csv instead.
     */
    private LimitedPrintStream out = new LimitedPrintStream(System.out);// Stdout
    private LimitedPrintStream csv;                                     // CSV output (csv = comma separated value)
    /**
     * Column names taken from READ tokens in order of first appearance. A name's index here is its
     * variableNumber, its slot in every result row and its CSV column.
     */
    private Vector <String>variables = new Vector();                    // List of variables

    /**
     * These values also serve as element types in OctoberPatternElement. In readPatternVariable
     * they serve as a mask-line index and as checkAgainstMask results, where IGNORE (2) means the
     * mask line held the ident character.
     */
    private final int MATCH = 0, READ = 1, IGNORE = 2;                  // possible mask modes
    private final int COLUMNS = 0, TOKENS = 1;                          // Ways to match arguments
    private int mode = MATCH;                                           // How to match arguments

    public String patFile; // Pattern file
    public String fileMask; // File mask: the file we want to read
    /**
     * Data files in command-line order; CSV rows follow this order.
     */
    Vector<java.io.File> allFiles = new Vector(); // Files to read
    String suffix = ".out";        // Suffix of file we want to read

    //------------------------------------------------------------
    // Command line arguments used if called in run mode
    //------------------------------------------------------------
    private File[] files; // Array of files from command line
    private boolean overwrite = false; // Should we overwrite existing file
    private boolean neverOverwrite = false; // Never overwrite existing file
    private boolean overwriteAll = false; // Overwrite all existing files
    private int nDecimals = 5; // Number of decimal places
    /**
     * Set by readAllPatternVariables; writeCSV sizes its value columns from it, so it stays 0
     * until that method has run.
     */
    private int nfiles = 0; // How many files will we read?

    //------------------------------------------------------------
    // Variables read from command line and .kof
    //------------------------------------------------------------
    private String[][] patVar; // Variables the user has requested
    
    /**
     * Gates all diagnostic output. When false, only progress lines and the final message are
     * printed.
     */
    private boolean debug = false;

//------------------------------------------------------------
    public static void main(String args[]) {
        System.out.println(" Got here");
        try {
            // Echoes every argument with its index before any checking.
            for (int i = 0; i < args.length; i++)
                System.out.println(" " + i + " " + args[i]);
            // All work happens inside the constructor; the object is not kept.
            new Rof(args);
        }
        catch (KoffiKeywordNotFound e) {
            // Every failure is printed to standard output and main then returns normally.
            e.printStackTrace(System.out);
        }
        catch (IOException e) {
            System.out.println(" IOException");
            e.printStackTrace(System.out);
        }
        catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

//------------------------------------------------------------
    public Rof(String args[]) throws Exception {
        // The CSV stream is opened before the arguments are checked.
        csv = new LimitedPrintStream("rof.csv");

        System.out.println(" args length is "+args.length);
        // 1. Get the name of the pattern file from the command line
        patFile = args[0]; // 1st argument is the pattern file
        System.out.println(" patFile: "+patFile);

        // At least a pattern file and one data file are required.
        if (args.length < 2) {
            throw new Exception("ERROR: Syntax is 'patternFile file1 file2 ...'");
        }

        System.out.println(" suffix = <"+suffix+">");

        // 2. Open pattern file as a test (be kind to the user)
        java.io.File patFileIs = new java.io.File(patFile);
        // Opened only so that a missing pattern file fails early with FileNotFoundException,
        // reported by main's IOException branch, before any data file is read.
        java.io.FileInputStream fis1 = new java.io.FileInputStream(patFileIs);


        // 3. Collect the files to read from the command line
        for (int i=1; i<args.length; i++)
            allFiles.add(new File(args[i]));

        // Data files are not checked for existence here; a missing one fails later when
        // readAllPatternVariables opens it.
        System.out.println("\n\n Number of files found  = "+allFiles.size());
        System.out.println("\nReading pattern information from "+patFile+"...");

        //
        // Read the patterns from the pattern file
        readPattern(patFile);

        System.out.println("\nExtracting the variables...");
        // This must follow readPattern, because the CSV header and the width of each result row
        // come from the variables list filled while the pattern file was parsed.
        readAllPatternVariables();
    }

    //--------------------------------------------------------------------
    // Read all pattern variables
    //--------------------------------------------------------------------
    void readAllPatternVariables() 
           throws KoffiKeywordNotFound, KoffiNotEnoughData, IOException {
        nfiles = allFiles.size(); // How many files?

        // Header row of the output file
        csv.ff("File,");
        // Header columns follow the order of variables, which is the index findMatches uses for
        // each value.
        for (int v = 0; v<variables.size(); v++)
            csv.ff("@s,",variables.get(v).trim());
        csv.ffln("");

        for (int c=0; c<nfiles; c++) {
            java.io.File fi = allFiles.get(c);
            System.out.println(" File "+fi.getPath()+" ... ");
            FileInputStream fis = new FileInputStream(fi);
            BufferedReader br =new BufferedReader(new InputStreamReader(fis));
            Vector v = new Vector();

            // Each line has % turned into spaces and is tokenized by the pattern parser, so file
            // tokens are lowercased too and compare case-insensitively with pattern tokens.
            while (br.ready()) { // Read in file
                if (debug) out.ffln(" Got to 21");
                String purgedLine = purgePerCent(br.readLine());
                                if (debug) out.ffln(" Got to 22");
                if (debug) out.ff("RR<");
                if (purgedLine == null) out.ff("null");
                if (debug) for (int i=0; i<purgedLine      .length(); i++) {
                    out.ffln(""+(int)purgedLine.charAt(i));
                }
                if (debug) out.ff(""+purgedLine.length());
                if (debug) out.ffln(purgedLine+">");
                OctoberPattern ot = readOctoberPatternLine(purgedLine);
                if (debug) out.ffln(" Got to 23");
                if (debug) ot.print();
                if (debug) out.ffln(" Got to 24");
                v.add( ot );
                if (debug) out.ffln(" Got to 25");
            }
            if (debug) out.ffln(" Calling findMatches");
            // Each returned row is one set of values. Row n holds the n-th occurrence of each
            // variable, and cells never filled are null.
            String[][] s = findMatches(v, fi.getName());
            if (debug) out.ffln(" Back from findMatches");
            // A file with no matches still gets a row holding just its name, so every input file
            // appears in the CSV.
            if (s.length == 0) {
                csv.ff("@s,", fi.getName().trim());
                csv.ffln("");
            }
            else
                for (int i=0; i<s.length; i++) {
                    // Every row of values starts with the file name, so a file with several value
                    // sets produces several rows with the same name.
                    csv.ff("@s,", fi.getName().trim());
                    for (int j = 0; j<variables.size(); j++)
                        csv.ff("@s,",s[i][j]);
                    csv.ffln("");
                }


            if (debug) System.out.println("Got to 1");

        }
        out.ffln("\n Output EXCEL file written to Rof.CSV");
    }


//--------------------------------------------------------------------
    String readPatternVariable(Vector lines, MyPattern pn) 
           throws KoffiKeywordNotFound, KoffiNotEnoughData, IOException {
// Reads pattern variable
//--------------------------------------------------------------------
        String s = null; // Null represents default
        // This local shadows the field and holds the index of the next mask line to match. It only
        // advances, and returns to 0 after the last mask line matches.
        int mode = MATCH;
        String ss = null;
        for (int ii=0; ii<lines.size(); ii++) {
            String line = (String) lines.elementAt(ii);
            // checkAgainstMask returns 0 for a line shorter than the mask line or for a differing
            // literal column.
            int i = pn.checkAgainstMask(line, mode);
            // A non-matching line leaves mode unchanged, so consecutive mask lines may match file
            // lines with other lines between them.
            if (i != 0) {
                mode = mode + 1;
                if (i == IGNORE) {
                    // mode-1 is the mask line that just matched. The value is the span of the line
                    // from the first to the last ident column. Example: mask "Total = $$$$$" with
                    // ident '$' gives substring(8, 13), the five characters under the dollar
                    // signs.
                    String s2 = (String) pn.mask.elementAt(mode-1);
                    ss = line.substring
                        (s2.indexOf(pn.ident),s2.lastIndexOf(pn.ident)+1).trim();
                }
                // s takes the value only when the whole mask has matched, and a later complete
                // match overwrites it, so the last occurrence in the lines wins.
                if (mode == pn.mask.size()) {
                    mode = MATCH; // Go back to MATCH mode
                    s = ss;
                }
            }
        }
        // When no complete match happened, the result is a single space instead of null.
        if (s==null)
            s = " ";
        return s;
    }


    //--------------------------------------------------------------------
    String DoubletoString(double d) {
        //--------------------------------------------------------------------
        // Convenience utility
        return Double.toString(d);
    }

//--------------------------------------------------------------------
    void writeCSV() {
// Writes the Koffi variables to rof.csv
//--------------------------------------------------------------------
        try {
            PrintStream os = 
                new PrintStream(new FileOutputStream("rof.csv"));
            int n = kof.nKeyword();
            // One row per Koffi keyword. Column 0 holds the name and columns 1..nfiles hold one
            // value per input file; the table is printed transposed, one output line per file.
            String[][] ss = new String[n][nfiles+1];
            for (int i=0; i<n; i++) { // Fill array
                String name = kof.Keyword.elementAt(i);
                ss[i][0] = name;
                int ntok = kof.countTokens(name);
                // A value beginning with '[' is read as nfiles doubles, one per file.
                if (kof.readString(name).charAt(0) == '[') { // Double-precision array?
                    try {
                        double[] zz = kof.readDoubles(name, nfiles); // yes
                        for (int s=0; s<nfiles; s++) {
                            ss[i][s+1] = DoubletoString(zz[s]);
                        }
                    }
                    catch (ArrayIndexOutOfBoundsException e) {
                        e.printStackTrace(System.out);
                    }
                }
                else if (ntok == 1) {
                    String sss = kof.readString(name);
                    ss[i][1] = sss;         // Simplest case
                    for (int s=1; s<nfiles; s++) {
                        ss[i][s+1] = " ";
                    }
                }
                else if (ntok < nfiles) {
                    String[] sss = kof.readString(name, ntok);
                    for (int s=0; s<ntok; s++) {
                        ss[i][s+1] = sss[s];
                    }
                    for (int s=ntok; s<nfiles; s++) {
                        ss[i][s+1] = " ";
                    }
                }
                else {
                    String[] sss = kof.readString(name, nfiles);
                    for (int s=0; s<nfiles; s++) {
                        ss[i][s+1] = sss[s];
                    }
                }

            }
            // f == 0 is the header line naming the columns. f >= 1 maps to allFiles.get(f-1), so
            // lines follow the command-line file order.
            for (int f=0; f<nfiles+1; f++) {
                if (f == 0) os.print("Directory,File,");
                else {
                    java.io.File fi = allFiles.get(f-1);
                    os.print(fi.getParent().trim()+",");
                    os.print(fi.getName().trim()+",");
                }
                for (int i=0; i<n; i++) {
                    os.print(ss[i][f].trim()+","); // Fill in files
                }
                os.println("s");
            }
        }
        catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

//------------------------------------------------------------
    void readPattern(String ss) throws Exception {
// Read pattern file
//------------------------------------------------------------
        java.io.FileInputStream fis = new java.io.FileInputStream(ss);
        BufferedReader br =new BufferedReader(new InputStreamReader(fis));
        String purgedLine;
        OctoberPattern r;

        // Every line becomes a pattern, blank ones included. A blank line has no elements, so
        // findMatches treats it as matching any data line.
        while (br.ready()) { // Read in file
            purgedLine = br.readLine();
             
            r = readOctoberPatternLine(purgedLine);
            if (debug) out.ffln(" Got to 13");
            if (debug) r.print();

            // Parsing has already added this line's READ names to variables.
            patterns.add(r);
        }
        if (patterns.size() == 0)
            throw new Exception("Error; No patterns found. Nothing to do.");
        // Rejecting a trailing conditional guarantees that findMatches ends each pass over the
        // patterns with conditionalFound false, so no skip carries over into the next data line.
        if (patterns.get(patterns.size()-1).conditional)
            throw new Exception
              ("Error: Last pattern is a conditional (ends with /). This is not allowed.");
    }

    //--------------------------------------------------------------------
    OctoberPattern readOctoberPatternLine(String one) {
    // Purpose: Read one line, create an OctoberPatternLine from it
    // Note that we first tokenize, then sort the tokens: tokens starting
    // with &&, ## or $$ are read as variables, tokens starting with ? are
    // ignored, and a final / makes the pattern conditional
    //--------------------------------------------------------------------
        if (debug) out.ffln(" Got to 31");
        OctoberPattern o = new OctoberPattern();
        // Tokens are split on spaces only; the prefixes below are then read from each token's
        // start.
        String[] s = tokenizePattern(one);
        for (int i=0; i<s.length; i++) {
            if (debug) out.println(" OP token "+i+" is "+s[i]);
            // The two-character marker is stripped so the variable name becomes the token; &&, ##
            // and $$ all produce READ elements the same way. Example: "total = $$Sum /" yields
            // MATCH total, MATCH =, READ sum, and sets conditional.
            if (s[i].startsWith("&&")) {
                o.patel.add
                    (new OctoberPatternElement(s[i].substring(2),
                            READ));
            }
            else if (s[i].startsWith("##")) {
                o.patel.add
                    (new OctoberPatternElement(s[i].substring(2),
                            READ));
            }
            else if (s[i].startsWith("$$")) {
                o.patel.add
                    (new OctoberPatternElement(s[i].substring(2),
                            READ));
            }
            else if (s[i].startsWith("?")) {
                o.patel.add
                    (new OctoberPatternElement(s[i], IGNORE));
            }
            else if (i == s.length-1 && s[i].compareTo("/") == 0 ) {
                o.conditional = true;
            }
            else {
                o.patel.add(new OctoberPatternElement(s[i],MATCH));
            }
        }
        return o;
    }

    //--------------------------------------------------------------------
    String[] tokenizePattern(String str) {
    // One line from the file, return tokens in an array
    //--------------------------------------------------------------------
        if (debug) out.ffln("TP<"+str+">");
        Vector vv = new Vector();
        StringBuffer patt = new StringBuffer();
        // Only the space character separates tokens: runs of spaces collapse, and tabs stay inside
        // tokens. Example: "  a  b" gives [a, b], and an empty line gives an empty array.
        for (int i=0; i<str.length(); i++) {
            if (str.charAt(i) == ' ') {
                if (patt.length() != 0) {
                    vv.add(patt.toString());
                    patt = new StringBuffer();
                }
            }
            else {
                patt.append(str.charAt(i));
            }
        }
        // Flushes the last token, which has no trailing space to end it.
        if (patt.length() != 0) {
            vv.add(patt.toString());
        }
        String[] ss = (String[]) vv.toArray(new String[0]);
        for (int i=0; i<ss.length; i++)
            if (debug) System.out.println(" TokenizePattern "+i+" is <"+ss[i]+">");
        if (debug) out.ffln(" Got to 113");
        return ss;
    }

//------------------------------------------------------------
    void readPatternVariables() throws IOException {
//------------------------------------------------------------
        char id;
        int colonIndex;
        int type;
        MyPattern p = null;
        for (int i = 0; i < 1; i++) {
            String line = "Hello";
            char first = line.charAt(0);
            // A line starting with anything other than $, & or # is treated as a mask line and not
            // as a variable definition.
            if (first != '$' &&
                    first != '&' &&
                    first != '#')
                p.mask.addElement(line);
            else { // New pattern variable; turn off mask/data mode
                type = -1;
                colonIndex = line.indexOf(':');
                // Every variable line needs a colon; its position ends the name and locates the
                // optional ident character.
                if (colonIndex == -1) {
                    throw new IOException("\n  " +
                    "ERROR: No colon found on pattern variable line:\n" + line);
                }
                // Type codes: 0 for $, 1 for &, 2 for #; any other first character cannot reach
                // this switch.
                switch (first) {
                    case '#': // number is line number
                        type = 2;
                        break;
                    case '$': // number
                        type = 0;
                        break;
                    case '&': // string
                        type = 1;
                        break;
                    default:
                        break;
                }
                //----------------------------------------------------
                // Record pattern name
                //----------------------------------------------------
                String name = line.substring(2, colonIndex);
                //----------------------------------------------------
                // Record ID if present
                //----------------------------------------------------
                id = ' ';
                // An ident is taken from the character right after the colon only when at least
                // two characters follow the colon. Example: "$$x:#5" has colonIndex 3 and length 6
                // > 5, so id is '#' and the name is "x".
                if (line.length() > colonIndex + 2) {
                    id = line.charAt(colonIndex + 1);
                }
                //----------------------------------------------------
                // If no ID present, then the special default is the
                // same as the ID
                //----------------------------------------------------
                if (id == ' ')
                    id = first;
                // ? is refused because checkAgainstMask handles ? in a mask as a wildcard before
                // testing for the ident, so a ? ident could never mark a value column.
                if (id == '?')
                    throw new IOException("\n ERROR: Pattern identification" +
                        " not allowed to be ?\n     because this is reserved." +
                        "\n Offending line:\n" + line);
                //----------------------------------------------------
                // Create new pattern
                //----------------------------------------------------
                p = new MyPattern(name, type, id);
            }
        }
    }

    //--------------------------------------------------------------------
    void readKoffi(String ss) throws Exception {
        // Tentative read Koffi Warning: need to know # of files first
        //--------------------------------------------------------------------
        boolean record=false, gotKoffi=false;
        // Intermediate file in the working directory; its contents come from the block copied
        // below.
        String tempK="zzKoffi";
        java.io.FileInputStream fis = new java.io.FileInputStream(ss);
        PrintStream os = 
            new PrintStream(new FileOutputStream(tempK));
        BufferedReader br =new BufferedReader(new InputStreamReader(fis));
        String line;
        String ll;
        // Copies only the lines strictly between the opening and closing marker lines. A closing
        // marker ends reading even when no opening marker came before it.
        while (br.ready()) { // Read in file
            line = br.readLine();
            ll = line.trim();
            // The end test runs before the copy and the start test after it, so neither marker
            // line is written to the temporary file.
            if (ll.startsWith("end") && ll.endsWith("variables")) break;
            if (record) os.println(line);
            if (ll.startsWith("start") && ll.endsWith("variables")) {
                record = true;
                gotKoffi = true;
            }
        }
        // Closed before Koffi is constructed from the same file.
        os.close();
        // Both branches build Koffi from the temporary file; only the printed message differs.
        if (!gotKoffi) {
            System.out.println("\n      ***  No Koffi variables found  ***\n");
            kof = new Koffi(tempK);
        }
        else {
            kof = new Koffi(tempK);
        }
    }


//------------------------------------------------------------
    class MyPattern {
//------------------------------------------------------------
        String name; // Name of pattern
        /**
         * 0, 1 or 2 as assigned in readPatternVariables from the line's first character.
         */
        int type; // Type of pattern
        /**
         * Mask character marking the columns that hold the value.
         */
        char ident; // Character used to signify pattern
        /**
         * Mask lines, which readPatternVariable must match one after another in this order.
         */
        Vector mask = new Vector(); // Mask of pattern
        int whichMaskLine; // Which line is compared at the moment
        int startingColumn, endingColumn;
        MyPattern(String n, int i, char c) {
            name = n;
            type = i;
            ident = c;
        }
        void print() {
            System.out.println(" Name: "+name); 
            System.out.println(" Type: "+type); 
            System.out.println("   ID: "+ident);
            System.out.println("    Mask:");
            if (mask.size() == 0) System.out.println("  (no mask detected)");
            System.out.println(" There are "+mask.size()+" mask lines");
            for (int i=0; i<mask.size(); i++) {
                String s = (String) mask.elementAt(i);
                System.out.println("<"+s+">");
            }
        }

//------------------------------------------------------------
        int checkAgainstMask(String line, int maskMode) {
        // maskMode indicates which mask line we are checking against.
        // Returns 0 on failure, IGNORE if the mask contains the ident
        // character, 1 if the line is otherwise matched
//------------------------------------------------------------
            int i;
            int len = line.length(); // Length of line from file to match
            String m = (String) mask.elementAt(maskMode); // Line of mask to match
            if (debug) System.out.println(" Checking line\n<"+line+"> vs\n<"+m+">");
            int mlen = m.length(); // Length of line mask
            if (debug) System.out.println(" Lengths are "+len+" and "+mlen);
            int port = 1; // Matched
            // Mask columns are compared by position, so the line must reach the end of the mask;
            // characters beyond it are ignored.
            if (len < mlen) { // Line is too short for this mask
                if (debug) System.out.println("   FALSE because line shorter than mask");
                return 0;
            }
            if (debug) System.out.println(" ident is ("+ident+")");
            // Example with ident '#': mask "X=##" against "X=42" returns IGNORE, against "Y=42"
            // returns 0 at column 0, and mask "X=" against "X=42" returns 1.
            for (i=0; i<mlen; i++) { // Loop through mask
                if (m.charAt(i) == '?')
                    ;
                else {
                    // An ident column accepts any character and turns the result into IGNORE, but
                    // the loop continues, so later literal columns must still match.
                    if (m.charAt(i) == ident) {
                        port = IGNORE;
                    }
                    else if (line.charAt(i) != m.charAt(i)) { // No match
                        if (debug) System.out.println(" FALSE because character "+i+" is different <"+line.charAt(i)+"> vs <"+m.charAt(i)+">");
                        return 0;
                    }
                }
            }
            // Passed gauntlet. Return type
            return port;
        }
    }
//------------------------------------------------------------

    //--------------------------------------------------------------------
    static String patternTranslate(String s) {
    // This method converts command-line style patterns to filesearch patterns.
    //--------------------------------------------------------------------

        StringBuffer p = new StringBuffer();
        
        // Turns a shell-style file mask into a regular expression: * becomes .*, ? becomes .{1},
        // and every other character, including . and backslash, is copied as it is. Example:
        // "run*.out" becomes "run.*.out".
        for (int i=0; i<s.length(); i++) {
            if (s.charAt(i) == '.')
                p.append(".");
            else if (s.charAt(i) == '*') {
                p.append(".*");
            }
            else if (s.charAt(i) == '?')
                p.append(".{1}");
            else if (s.charAt(i) == '\\') {
                p.append("\\");
            }
            else p.append(s.charAt(i));
        }
        System.out.println("Translated mask <"+s+"> to pattern <"+p.toString()+">");
        return p.toString();
    }

//------------------------------------------------------------
    class MyFilter implements FilenameFilter {
// This class is to return all files in a given directory that match a pattern
//------------------------------------------------------------
        Pattern p;

        MyFilter(String pattern) {
            // The pattern is compiled once here; an invalid expression throws
            // PatternSyntaxException from the constructor.
            p = Pattern.compile(pattern);
        }

        @Override
        public boolean accept(File dir, String name) {
            // matches() requires the whole file name to match, not just a part of it.
            return p.matcher(name).matches();
        }

    }

    //--------------------------------------------------------------------
    String[][] findMatches(Vector<OctoberPattern> filePatterns, String fname) {
        // Result rows, each sized to the number of variables; a row is created the first time any
        // variable needs that row.
        Vector<String[]> ML = new Vector();                     // Return list
        // How many values have been read so far for each variable, indexed by variableNumber; this
        // picks the row for the next value.
        int[] counts = new int[variables.size()];               // How many tokens of each varible found?
        int i;
        int jFile, jPat;
        int ret_index;

        if (debug) out.ffln(" RET is size @iii ", variables.size());

        // True while the previous pattern was conditional and has not matched; while it is set,
        // patterns are skipped.
        boolean conditionalFound = false;

        for (jFile = 0; jFile < filePatterns.size(); jFile++) {
            OctoberPattern r = filePatterns.get(jFile);
            if (debug) out.ff(" File line "+jFile);
            if (debug) out.ffln(" Size @iii ", r.patel.size());
            for (jPat = 0; jPat < patterns.size(); jPat++) {
                if (debug) out.ff(" Pattern line "+jPat);
                OctoberPattern s = patterns.get(jPat);
                if (debug) out.ffln(" Size @iii ", s.patel.size());
                // A failed conditional skips the following patterns up to and including the next
                // non-conditional one, because each skipped pattern passes on its own flag.
                // Example: with P0 and P1 conditional and P2 and P3 plain, P0 failing skips P1 and
                // P2, and P3 is tried.
                if (conditionalFound) {
                    conditionalFound = s.conditional;
                    continue;
                }
                // The flag is set before the length test, so a conditional pattern too long for
                // the line also counts as failed.
                conditionalFound = s.conditional;
                // A file line may be longer than the pattern; only its first s.patel.size() tokens
                // are compared.
                if (r.patel.size() < s.patel.size()) {
                    if (debug) out.ffln("  File pattern too short to match. Moving on.");
                    continue; // Patterns not long enough to match
                }
                boolean matched = true;
                for (i=0; i<s.patel.size(); i++) {
                    OctoberPatternElement oof = r.patel.get(i);
                    OctoberPatternElement oop = s.patel.get(i);
                    if (debug) out.ffln("  Comparing @ss and @ss type @iii ", oof.token, oop.token, oop.type);
                    // Only MATCH elements are compared, by exact equality of the lowercased
                    // tokens; READ and IGNORE positions accept any token.
                    if (oop.type == MATCH) {
                        if (oop.token.compareTo(oof.token) == 0)
                            ;
                        else {
                            matched = false; // No match
                            if (debug) out.ffln("  Elements don't match. Moving on.");
                            break;
                        }
                    }
                }
                if (matched) {
                    if (debug) out.ffln("\n THEY MATCH!");
                    // A match clears any pending skip, so the next pattern is tried normally.
                    conditionalFound = false;
                    for (i=0; i<s.patel.size(); i++) {
                        OctoberPatternElement oof = r.patel.get(i);
                        OctoberPatternElement oop = s.patel.get(i);
                        if (oop.type == READ) {
                            // The n-th value read for a variable goes into row n, so values read
                            // together share a row. Example: sum read twice and n once gives row 0
                            // {sum, n} and row 1 {sum, null}.
                            ret_index = counts[oop.variableNumber];
                            counts[oop.variableNumber]++;
                            // Each count grows by one per read, so ret_index is at most ML.size()
                            // and adding one row is always enough.
                            if (ret_index > ML.size()-1)
                                ML.add(new String[variables.size()]);
                            ML.get(ret_index)[oop.variableNumber] = oof.token;
                            if (debug) out.ffln("  Setting variable @ii @s to @ss ", ret_index, oop.variableNumber, oof.token);
                        }
                    }
                    // After a conditional pattern matches, the following file line takes its
                    // place, so the remaining patterns are tried on that next line and the outer
                    // loop then moves on past it. Example: with P0 conditional and P1 plain, P1
                    // reads from the line after the one P0 matched. On the last line there is no
                    // next line, and the file is done.
                    if (s.conditional) {
                        jFile++;                                 // Get next matching line
                        if (jFile == filePatterns.size()) break;
                        r = filePatterns.get(jFile);
                        if (debug) out.ff(" File line "+jFile);
                        if (debug) out.ffln(" Size @iii ", r.patel.size());
                    }

                }
            }
        }
                if (debug) out.ffln("Variables for file "+fname);
            if (debug) for (int n=0; n<ML.size(); n++) {
            String [] z = ML.get(n);
            for (int h = 0; h<variables.size(); h++)
                out.ffln(" Variable @ss = @ss ",variables.get(h),z[h]);
    
            }
                // Copies the rows into a plain array; cells no match filled stay null.
                String [][] zz = new String[ML.size()][variables.size()];
                for (int n=0; n<ML.size(); n++) {
            String [] z = ML.get(n);
            for (int h = 0; h<variables.size(); h++)
                zz[n][h] = z[h];

            }

        return zz;
    }

    //------------------------------------------------------------
    class OctoberPattern {
        /**
         * Set only by a trailing / token in readOctoberPatternLine.
         */
        boolean conditional = false;
        /**
         * Elements in token order; element i of a pattern is compared with token i of a file line.
         */
        Vector<OctoberPatternElement> patel = new Vector();

        void print() {
            for (int i=0; i<patel.size(); i++) {
                OctoberPatternElement oo = patel.get(i);
                String s = "MATCH";
                if (oo.type == IGNORE) s = "IGNORE";
                if (oo.type == READ  ) s = "READ";
                out.ffln(" OctoberPattern @ii @s @i @ss ", i,s,oo.variableNumber,oo.token);
            }
            if (conditional) out.ffln("Conditional is true\n");
            if (debug) out.ffln(" Got to 11");
        }
    }

    class OctoberPatternElement {
        String token;
        int type;
        int variableNumber;

        OctoberPatternElement(String s, int t) {
            // Lowercasing here makes all token comparisons and variable names case-insensitive.
            token = new String(s.toLowerCase());
            type = t;
            // Non-READ elements keep -1; findMatches uses variableNumber only for READ elements.
            variableNumber = -1;
            if (type == READ) {
                // A READ name is registered in the shared variables list the first time it is
                // seen, so the same name in several patterns, in any letter case, maps to one
                // column.
                variableNumber = variables.indexOf(token);
                if (variableNumber < 0) {
                    variableNumber = variables.size();
                    variables.add(token);
                    if (debug) System.out.println(" Variable "+variableNumber+" is "+token); 
                }
            }
        }
    }
    
    /**
     * Applied only to data-file lines. Turning % into a space makes it a token separator, so "50%"
     * yields the token 50.
     */
    String purgePerCent(String s) {
        return s.replace('%',' ');
    }

}

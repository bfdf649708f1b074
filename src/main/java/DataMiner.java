/*
 * Pulls values out of a whitespace-tokenized text file by matching its rows against named masks
 * read from a second file. Each mask is a keyword plus a token pattern: literal tokens must match
 * exactly, tokens starting with * match anything, and a token starting with # marks the value to
 * capture. The shared line cursor ties calls together. findPattern with a start row scans forward
 * and leaves line on the match, skip and reset move the cursor, and the single-argument lookups
 * test only the row at line. main shows the order: find a marker, then step one row at a time
 * reading fields.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringTokenizer;

public class DataMiner {

    public int line;  // current line
    /**
     * Both arrays start with 100 slots, double in size whenever they fill while loading, and are
     * then trimmed to the count actually read.
     */
    String[][] input = new String[100][];
    Mask[] mask = new Mask[100];
    
    public static void main(String args[]) throws Exception {

        // args[0] names the mask file and args[1] the data file.
        DataMiner d1 = new DataMiner(args[0],args[1]);
        d1.findPattern("marker1", 0);
        System.out.println("  marker1 line " + d1.line);
        // do twenty times
        int i,mix[] = new int[20],iso[] = new int[20];
        double den[] = new double[20];
        // Each pass advances one row and applies three masks to that same row. Any exception, such
        // as a row no mask matches, ends the loop silently and main returns.
        try {
        for (i = 0; i < 20; i++) {
            d1.skip();
            mix[i] = d1.readInt("mixture");
            iso[i] = d1.readInt("isotope");
            den[i] = d1.readDouble("density");
            System.out.println(i+" mix iso den "+mix[i]+" "+iso[i]+" "+den[i]);
        }
        }
        catch (Exception e) {
            
        }
        
    }
    
    public DataMiner(String masks,String input) throws IOException {
        
        BufferedReader finMask,finInput;
        int k = 0;
        
        finMask = new BufferedReader(new FileReader(masks));
        // The mask file is read as pairs of lines, a keyword line followed by its pattern line.
        while (finMask.ready()) {
            mask[k] = new Mask(finMask.readLine(),finMask.readLine());
            ++k;
            if (k == mask.length) {
                mask = Arrays.copyOf(mask,2*k);
            }
        }
        mask = Arrays.copyOf(mask,k);
        
        finInput = new BufferedReader(new FileReader(input));
        k = 0;
        while (finInput.ready()) {
            StringTokenizer s = new StringTokenizer(finInput.readLine());
            this.input[k] = new String[20];
            int j = 0;
            while (s.hasMoreTokens()) {
                this.input[k][j++] = s.nextToken();
                if (j == this.input[k].length) {
                    this.input[k] = Arrays.copyOf(this.input[k],2*j);
                }
            }
            this.input[k] = Arrays.copyOf(this.input[k],j);
            ++k;
            if (k == this.input.length) {
                this.input = Arrays.copyOf(this.input,2*k);
            }
        }
        this.input = Arrays.copyOf(this.input,k);
        
    }
    
    public Mask findKeyword(String key) {
        int i;
        Mask m = null;
            
        for (i = 0; i < mask.length; i++) {
            m = mask[i];
            if (m.keyword.compareTo(key) == 0) return m;
        }
        
        return null;
    }
    
    public String findPattern(String key) {
        
        String result = null;
        Mask m;
        
        m = findKeyword(key);
        if (m == null) {
            return null;
        }
        // Only the row at line is tested. After a failed forward scan line equals input.length, so
        // this lookup then throws ArrayIndexOutOfBoundsException.
        if (match(m,input[line]) != null) {
            result = match(m,input[line]);
        }
        
        return result;
    }
    
    public String findPattern(String key, int from) {
        
        String result = null;
        Mask m;
        
        m = findKeyword(key);
        if (m == null) {
            return null;
        }
        if (from < 0) {
            from = 0;
        }
        // line is the loop variable, so a match leaves the cursor on the matched row for later
        // single-row lookups.
        for (line = from; line < input.length; line++) {
            if (match(m,input[line]) != null) {
                result = match(m,input[line]);
                return result;
            }
        }
        
        result = null;
        
        return result;
    }
    
    private String match(Mask m, String[] row) {
        
        int j;
        String result = null;
        
        // A row shorter than the pattern fails, while extra trailing row tokens are ignored. When
        // several # tokens appear the last captured value wins, and a match with no # returns the
        // text (none).
        if (row.length < m.token.length) {
            return null;
        }
        for (j = 0; j < m.token.length; j++) {
            if (!m.token[j].startsWith("*")) {
                if (m.token[j].startsWith("#")) {
                    result = row[j];
                } else if (m.token[j].compareTo(row[j]) != 0) {
                    return null;
                }
            }
        }
        
        if (result == null) {
            result = new String("(none)");
        }
        
        return result;
    }
    
    public void skip() {
        
        line++;
        
    }
    
    public int readInt(String key) {
        // A failed match gives null, which makes trim() throw NullPointerException; a (none)
        // result makes the parse throw NumberFormatException.
        return Integer.valueOf(findPattern(key).trim());
    }
    
    public int readInt(String key, int from) {
        return Integer.valueOf(findPattern(key,from).trim());
    }
    
    public double readDouble(String key) {
        return Double.valueOf(findPattern(key).trim());
    }
    
    public double readDouble(String key, int from) {
        return Double.valueOf(findPattern(key,from).trim());
    }
    
    public String readString(String key) {
        return findPattern(key).trim();
    }
    
    public String readString(String key, int from) {
        return findPattern(key,from).trim();
    }
    
    public void reset() {
        
        line = 0;
        
    }
    
    /**
     * Pairs a keyword with its pattern line, split on whitespace into tokens.
     */
    private class Mask {
        
        public String keyword;
        public String lineString;
        public String token[];
        
        public Mask(String k, String s) {
            
            int i;
            
            keyword = new String(k);
            lineString = new String(s);
            token = new String[20];
            i = 0;
            StringTokenizer t = new StringTokenizer(lineString);
            while (t.hasMoreTokens()) {
                token[i++] = t.nextToken();
                if (i == token.length) {
                    token = Arrays.copyOf(token, 2*i);
                }
            }
            token = Arrays.copyOf(token,i);
            
        }
        
        public void print() {
            
            int i;
            
            System.out.println("\n Mask: "+keyword);
            System.out.println("   Line: <"+lineString+">");
            System.out.println(" Tokens: <");
            for (i = 0; i < token.length; i++) {
                System.out.println("    <"+token[i]+">");
            }
            
        }
    }
    
}

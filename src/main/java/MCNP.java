import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarFile;

/*********************************************************************

  Class for MCNP objects
  */

public class MCNP
{
	/**
	 * Reads an MCNP input deck, from the file named by args[0], into surfaces, materials, cells
	 * and universes. The jar is passed only to the Material constructor.
	 */
	JarFile jar;
	/**
	 * One line of lookahead for nextLine: the last physical line read but not yet returned. It is
	 * static, so stripAndDeal clears it before reading a deck.
	 */
	static String prevLine = null;
	boolean lineup = false;
	boolean literal = false;

	String title;
	Universe globalUniverse;

	boolean debug = false;
	public static LimitedPrintStream outfile;

	Vector<String> cellLines = new Vector<String>();  // Contains text of unprocessed MCNP Cell lines
	Vector<String> surfaceLines = new Vector<String>();  // Contains text of unprocessed MCNP Surface lines
	Vector<String> dataLines = new Vector<String>();  // Contains text of unprocessed MCNP data lines

	Vector<Universe> universe = new Vector<Universe>();
	Vector<Cell> cells = new Vector<Cell>();
	Vector<MCNPCell> mcells = new Vector<MCNPCell>();
	Vector<MCNPSurface> surfaces = new Vector<MCNPSurface>();
    Vector<Material> materials = new Vector<Material>();

	// TODO:  set this differently
	public static double SMALL = 1.0E-6;
	public static double LARGE = 1.0E40;
	public static double VERYSMALL = 1.0E-20;

	// kcode line; without one the translation keeps these
	int gen = 100000;
	int npg = 1000;
	int nsk = 3;
	
	int increment = 1;
	int offset = 0;
	int globaloffset = 0;

	// Here for convenience
	static LimitedPrintStream screen = new LimitedPrintStream(System.out);

	///////////////////////////////  MAIN PART   //////////////////////////////////////////

	Cell currentCell;
	MCNPSurface currentSurface;
	Material currentMaterial;

	//////////////////////  Constructor/////////////////////////////////////////////////


	public static void main (String a[])
    {
		try
		{
			if (a.length < 1) throw new Exception(" Error.  Syntax: MCNP inputfilename");
			new MCNP(a, new JarFile("NE421.jar"));
		}
		catch (Exception e)
		{
			e.printStackTrace(screen);
		}
	}

    public MCNP(String args[], JarFile jar) throws Exception
	{
		this.jar = jar;

		// FIXME Get rid of unnecessary  universes
		globalUniverse = new Universe(0);
		universe.add(globalUniverse);

		outfile = new LimitedPrintStream("MCNPoutfile");
		String MCNP_filename = args[0];
		screen.println("  Input file: " + MCNP_filename);

	
		// Splits the file into the three line lists, which the read methods below then parse.
		// Cells are read last, so surfaces and materials are already in their lists when each
		// MCNPCell is built.
		this.stripAndDeal(MCNP_filename);

		// ***********************************************
		if (!this.readSurfaces()) throw new Exception("Stopping because of some problem reading MCNP surface section.");	
		// ***********************************************
		if (!this.readData()) throw new Exception("Stopping because of some problem reading MCNP data section.");	
		// ***********************************************
		if (!this.readCells()) throw new Exception("Stopping because of some problem reading MCNP cell section.");	
		// ***********************************************	

		// Get rid of all the redundancies
		
		System.out.println("  Cleaning up the interior lists");
		// Flattens nesting. For each positive interior cell j, j's own interiors are appended
		// negated, once each, and then each negated number cancels a matching positive earlier in
		// the list.
		// Example: interiors 5 7, with cell 5 holding 7, become 5 7 -7 and then 5, so only
		// directly nested cells remain.
		for (int lcv=0; lcv<mcells.size(); lcv++){
			MCNPCell mcell = (mcells.get(lcv));
			if ( mcell.interiorCell.size() > 0){
				System.out.print(" cell "+mcell.number+" has interiors:");
				for (int i=0; i<mcell.interiorCell.size(); i++){
					String interiorCellNumber = mcell.interiorCell.get(i);
					System.out.print( " "+interiorCellNumber);
				}
				System.out.println("");
				// Bounded by the live size, but appended entries are negative and skipped by the
				// j>0 test, so the list grows by only one level.
				for (int i=0; i<mcell.interiorCell.size(); i++){
					String interiorCellNumber = mcell.interiorCell.get(i);
					int j = Integer.parseInt(interiorCellNumber);
					if (j>0) {
						MCNPCell innerCell = findCellByNumber (j);
						for (int k=0; k<innerCell.interiorCell.size(); k++){
							int l = Integer.parseInt( innerCell.interiorCell.get(k));
							if (mcell.interiorCell.contains("-"+l)) continue;
							mcell.interiorCell.add("-"+l);
							System.out.println(" Because of "+interiorCellNumber+", adding -"+l);
						}
					}
				}
				System.out.print(" After this pass, the interiors are:");
				for (int i=0; i<mcell.interiorCell.size(); i++){
					String interiorCellNumber = mcell.interiorCell.get(i);
					System.out.print( " "+interiorCellNumber);
				}
				System.out.println("");
				// Negatives wipe out positives
				System.out.println(" Negatives wipe out positives");
				// Starts at 1 because a negative at index 0 has no earlier entry to cancel.
				for (int i=1; i<mcell.interiorCell.size(); i++){
					String puissantCellNumber =mcell.interiorCell.get(i);
					if ( puissantCellNumber.startsWith("-") ){
						for (int k=0; k<i; k++){
							String compare = mcell.interiorCell.get(k);
							if ( compare.compareTo( puissantCellNumber.substring(1) ) ==0 ){
								// Removes i before k; since k<i, removing k first would shift the
								// entry at i.
								mcell.interiorCell.remove(i);
								mcell.interiorCell.remove(k);
								// Restarts after every removal; the loop's i++ resumes at index 1.
								i=0;
								break;
							}
						}
					}
				}	
				System.out.print(" After this pass, the interiors are:");
				for (int i=0; i<mcell.interiorCell.size(); i++){
					String interiorCellNumber = mcell.interiorCell.get(i);
					System.out.print( " "+interiorCellNumber);
				}
				System.out.println("");
			}
		}
	}



	/**
	 * Each section ends at the first empty logical line. in.ready() serves as the end-of-file
	 * test.
	 */
	void stripAndDeal (String fileName) throws Exception
	{
		FileInputStream mcf = new FileInputStream(fileName);
		BufferedReader in = new BufferedReader(new InputStreamReader(mcf));

		title = in.readLine();
		System.out.println(" Title is "+title);

		//  Read cell lines
		
		System.out.println( "\n*************\n Now reading cell lines");
		String line = "bubba";
		prevLine = null;
		// Primes prevLine. The first call only stores the first cell line and returns it, and the
		// loop's next call returns it again with its continuations, so this result is discarded.
		line = nextLine(in);
		while (in.ready() && line.length() != 0 ){
			line = nextLine(in);
			System.out.println(line);
			cellLines.add (line);
		}
		// The loop stops after adding the empty separator line, so that line is dropped here.
		cellLines.remove(cellLines.size()-1);
		if (line.length() == 0) System.out.println(" That's all the cell liness");

		//  Read surface lines
		
		System.out.println( "\n*************\n Now reading surface lines");
		// Non-empty placeholder so the loop runs. No priming is needed, because prevLine already
		// holds the first surface line.
		line = "bubba";
		while (in.ready() && line.length() != 0 ){
			line = nextLine(in);
			System.out.println(line);
			surfaceLines.add (line);
		}
		surfaceLines.remove(surfaceLines.size()-1);
		if (line.length() == 0) System.out.println(" That's all the surface liness");

		//  Read data lines
		
		System.out.println( "\n*************\n Now reading data lines");
		line = "bubba";
		while (in.ready() && line.length() != 0 ){
			line = nextLine(in);
			System.out.println(line);
			dataLines.add (line);
		}
		// At end of file the final line is still in prevLine, since nextLine returns only the line
		// before its lookahead, so it is added by hand.
		System.out.println(prevLine);
		dataLines.add (prevLine);
		System.out.println(" That's all the data lines");
	}
	
	/**
	 * Skips comment lines ('c' followed by a blank, or 'c' alone) after lowercasing, so every
	 * later test sees lowercase text. Text from the first '$' on is removed. At the end of the
	 * file it returns an empty line.
	 */
	String getNonCommentLine (BufferedReader in) throws Exception
	{
	
		String nextline = "c ";
		while ( nextline.startsWith("c ") || (nextline.startsWith("c") && nextline.length()<2) ){
			nextline = in.readLine();
			if (nextline == null) return "";
			nextline = nextline.toLowerCase();
			
			// Strip out any dollar sign comments
			int n = nextline.indexOf('$');
			if (n>-1) nextline = nextline.substring(0,n);
		}
		return nextline;
	}
	
	/**
	 * Returns the previous logical line joined with its continuation lines, and keeps the next
	 * physical line, trimmed, in prevLine. Example: '1 0 -1' followed by '     2 -3' returns '1 0
	 * -1 2 -3'.
	 */
	String nextLine (BufferedReader in) throws Exception
	{

		int t = 0;

		String line = getNonCommentLine(in);  // Assume this isn't a comment line.
		String line0 = line;
		// Tabs become five blanks first, so a tab-indented line counts as a continuation.
		line = untab(line);
		
		if (t!=0) screen.println ("Dealing with <"+line+">");

		//Currently have a previous line.  Is the current line a new line?
		
		if ( prevLine == null ){
			prevLine = line;
			return line;
		} else {	
			// Continuation lines start with five blanks and are appended to the previous line
			StringBuffer data = new StringBuffer(prevLine);
			while (line.startsWith("     ")){
				data.append(" "+line.trim());
				line = untab(getNonCommentLine(in));
			}
			String result = data.toString();
			prevLine = line.trim();
			return result;
		}
	}


	String untab (String s)
	{
		StringBuffer sb = new StringBuffer();
		char c;
		for (int lcv = 0; lcv < s.length(); lcv++){
			c = s.charAt(lcv);
			// Each tab becomes exactly five blanks, whatever its column.
			if (c == '\t') sb.append("     ");
			else sb.append(c);
		}
		return sb.toString();
	}

	// TABLE OF CONTENTS

	public Material findMaterialByNumber (int number)
	{
		if (debug) screen.println (" Looking for <"+number+"> with materials length "+materials.size());
		for (int lcv=0; lcv<materials.size(); lcv++){
			Material matl = materials.get(lcv);
			if (debug) screen.println (lcv+"  Compare to +"+matl.number);
			if ( matl.number == number ) return matl;
		}
		return null;
	}
	
	public Universe findUniverse (int number)
	{
		Universe u = null;
		for (int lcv=0; lcv<universe.size(); lcv++){
			Universe v = universe.get(lcv);
			if ( v.number == number ) return v;
		}
		return null;
	}

	public MCNPSurface findSurfaceByNumber (int number)
	{
		for (int lcv=0; lcv<surfaces.size(); lcv++){
			MCNPSurface s = surfaces.get(lcv);
			if ( s.number == number ) return s;
		}
		return null;
	}

	/////////////////////////////    S U R F A C E   S E C T I O N /////////////////////////////////

	boolean readSurfaces () throws Exception
	{
		boolean ok = true;
		int lcv = -1;
		int count = 0;
		
		for (lcv = 0; lcv<surfaceLines.size(); lcv++){
			count ++;
			String surfaceLine = surfaceLines.get(lcv);
			screen.ffln("line <"+surfaceLine+">");
			screen.println("    Surface line");
			screen.println("<"+surfaceLine+">");
			
			// Make the surface
			MCNPSurface surface = new MCNPSurface(this, surfaceLine);
			surfaces.add (surface);
		}
		return ok;
	}

/////////////////////////////    C E L L  S E C T I O N /////////////////////////////////

	boolean readCells () throws Exception
	{
		System.out.println("\n\n In readCells\n\n");
		
		boolean ok = true;
		for (int lcv = 0; lcv<cellLines.size(); lcv++){
			String cellLine = cellLines.get(lcv);
			screen.ffln("line <"+cellLine+">");

			if ( cellLine.toLowerCase().startsWith("c ") ||   
					( cellLine.toLowerCase().startsWith("c") && cellLine.length() < 2) ){   // comment line
			} else {
				screen.println("    Cell line");
				screen.println("<"+cellLine+">");
				MCNPCell lcell = new MCNPCell(this, cellLine);
				mcells.add (lcell);
				
				// Now put this cell in a universe.  Find (or create) universe.
				Universe uu =  findUniverse(lcell.universe);
				// Universes are created on first use; universe 0 already exists from the
				// constructor.
				if (uu == null ){
					System.out.println(" Did not find universe, so creating a new universe "+lcell.universe);
					uu = new Universe(lcell.universe);
					universe.add (uu);
				}
				else System.out.println("  Universe "+lcell.universe+" already created.");
				uu.add (lcell);
			}
		}
		return ok;
	}

/////////////////////////////    DATA  SECTION /////////////////////////////////

	boolean readData () throws Exception
	{
		boolean ok = true;
		
		System.out.println("\n\n In readData\n\n");

		for (int lcv = 0; lcv<dataLines.size(); lcv++){
			String dataLine = dataLines.get(lcv);
			screen.println("    Data line");
			screen.println("<"+dataLine+">");

			// A material card starts with 'm' but not 'mt' or 'mode'; lines are already lowercase.
			if (dataLine.trim().startsWith("m") && (!(dataLine.trim().startsWith("mt")) && !(dataLine.trim().startsWith("mode")) ) ) {
				screen.println(" Found a material card ");
				
				Material m = new Material (dataLine, jar);
				
				materials.add( m );
				
			} else if ( dataLine.trim().startsWith("kcode")){
				// kcode  1000 1.0 100 1300
				StringTokenizer st = new StringTokenizer (dataLine.trim());
				// Tokens are kcode, npg, a skipped value, nsk and gen, so that example gives
				// npg=1000, nsk=100, gen=1300. A missing token or a non-integer in these places
				// throws out of the constructor.
				st.nextToken();
				npg = Integer.parseInt( st.nextToken() );
				st.nextToken();
				nsk  = Integer.parseInt( st.nextToken() );
				gen = Integer.parseInt( st.nextToken() );
				System.out.println("\n "+"******\n"+" gen = "+gen+"\n npg = "+npg+"\n nsk = "+nsk);
			}
		}
		return ok;
	}
	
	
	public static void printTrack (String s)
	{
		// Throws and catches at once only to print the current call stack under the message.
		try { throw new Exception ("Track: "+s); }
		catch (Exception e) { e.printStackTrace(System.out); }
	}

	MCNPCell findCellByNumber (int number)
	{
		for (int lcv=0; lcv<mcells.size(); lcv++){
			MCNPCell cc = mcells.get(lcv);
			if (cc.number == number) return cc;
		}
		return null;
	}
}

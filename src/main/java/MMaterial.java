import java.awt.Color;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarFile;

// MMaterial
/**
 *  Mixture of Nuclides <br>
 *  Material contains <br>
 *  a Name <br>
 *  a Vector of material lines
 */
public class MMaterial {
	
	// essential data for material creation
	/** Material card lines */
	public Vector<MMaterialLine> matLines=new Vector<MMaterialLine>();  
	
	/** User defined display color */	
	public java.awt.Color color=java.awt.Color.white;
	/** User defined material number */	
	public int number=0;
	/** User defined material name */	
	public String name;
	/** Atomic numbers */
	static int [] iawt = new int[4000];   // problem with big cases here
	/** Atomic weights */
	static double [] awt = new double[4000]; // something more dynamic?
	/** Number of entries in XSDIR template */
	static int nawt=0;

	/** Holds list of isotopes that make up this material */
	Vector <Isotope> isotopes = new Vector<Isotope>();
	/** Atom count */
	double atomCount = 0.0;
	/** Mass count */
	double massCount = 0.0;
	/** Atomic mass */
	double atomicMass = 0.0;
	/** Avogadro's number (times 1e-24) */
	double avogadro = 0.5970367; // times 1e-24

	/** Create a material <br>
	 * First line of new material must have material number
	 */
	public MMaterial(String name, JarFile xsdir) throws Exception  {
		// Only the first word becomes the name; the full card is kept in the material line.
		this.name = new StringTokenizer(name).nextToken();
		
		// The name must be one character followed by an integer, e.g. "m12" gives 12; anything
		// else throws NumberFormatException.
		number = Integer.parseInt(this.name.substring(1));
		
		matLines.add(new MMaterialLine(this,name));
		
		System.out.println(" New material <"+this.name+"> number <"+number+"> matline <"+matLines.get(0).line+">");
		
// Make the material
		
		System.out.println(" making material");
		
		if (matLines.size()!= 1) System.out.println("ERROR: material is supposed to be on one line!");
		
		// For debug, print the matLines vector
		
		for (int i=0; i<matLines.size(); i++) {                                                    
			System.out.println(" Line "+(i+1)+":"+matLines.get(i));
		}
		
		// Read XSDIR into arrays listing atomic numbers and weights
		
		if (nawt == 0) readXsdir(xsdir);       // read xsdir if we haven't done it yet

		// This must follow readXsdir, because every conversion below looks up atomic masses in
		// that table.
		processMaterial(matLines.get(0).line);

		return;
	}



	/** Process material description into atom fractions */
	void processMaterial(String m) throws Exception {
	    LimitedPrintStream lps = new LimitedPrintStream(System.out);
	    // Mass mode (byMass 1) holds only if no entry is positive; one positive entry switches the
	    // whole material to atom mode.
	    int byMass=1;
	    StringTokenizer tk = new StringTokenizer(m);
	    String name=tk.nextToken();  // first word is the material name
	    lps.println(" Material: "+name);
	    while (tk.hasMoreTokens()) {
	    	// Tokens after the name must come in ZAID/amount pairs; an odd count throws
	    	// NoSuchElementException, and a non-number throws NumberFormatException.
	    	int zaid = Integer.parseInt(tk.nextToken());
	    	double amount = Double.parseDouble(tk.nextToken());
	    	if(amount>0) byMass=0;
	    	lps.ffln(" Pair: @iiiii @e.eeeeeeeeee",zaid,amount);
	    	
	    	Isotope x = new Isotope(zaid, amount);
	    	isotopes.add(x);
	    }

	    if (byMass != 0) {
	    	// check for numberDensity entry by mass (negative numberDensity)
	    	System.out.println(" isotopes entered by mass");
	    	
	    	// 1. Find total of fractions by mass in weird units

	    	massCount = 0.0;
	    	// Mass entries are negative, so subtracting gives a positive total: -0.6 and -0.4 give
	    	// 1.0, and the fractions are 0.6 and 0.4.
	    	for (int i=0; i<isotopes.size(); i++) {      // sum total negative in case stuff is negative
	    		Isotope x = isotopes.get(i);
	    		massCount -= x.numberDensity; 
	    	}
	    	lps.println("\n Total relative mass count is "+massCount);
	    	
	    	// 2. Calculate ratios to get fractions by mass
	    	
	    	lps.println("Mass fractions:");
	    	for (int i=0; i<isotopes.size(); i++) {
	    		Isotope x = isotopes.get(i);
	    		x.massFraction = -x.numberDensity / massCount;
	    		lps.ffln("     @iiiii @.ffffff ",x.name,x.massFraction);
	    	}
	    	
	    	// 3. Find total of fractions by atom count in same weird units
	    	
	    	atomCount = 0.0;
	    	for (int i=0; i<isotopes.size(); i++) {      // add fractions by atom in weird units
	    		Isotope x = isotopes.get(i);
	    		// An unknown ZAID throws here and aborts the whole material.
	    		double atomicMass = findAtomicMass(x.name);
	    		// This sums mass over atomic mass; 0.6 at A=2 and 0.4 at A=4 give 0.3+0.1=0.4,
	    		// then atom fractions of 0.75 and 0.25. The total is later scaled by avogadro.
	    		atomCount -= x.numberDensity / atomicMass;    // change entry back to positive
	    	}
	    	lps.println("\n Atom count (original entry / isotope atomic mass is "+atomCount);
	       	
	       	// 4. Calculate ratios to get fractions by atom count
	    	
	       	lps.println("Atom fractions:");
	       	for (int i=0; i<isotopes.size(); i++) {
	       		Isotope x = isotopes.get(i);
	       		double atomicMass = findAtomicMass(x.name);
	       		x.atomFraction = -x.numberDensity / atomicMass / atomCount;
	       		lps.ffln("     @iiiii @.ffffff ",x.name,x.atomFraction);
	       	}
	       	
	       	// 5. Find atomic mass
	       	
	       	atomicMass = 0.0;
	       	for (int i=0; i<isotopes.size(); i++) {      // add fractions by atom in weird units
	       		Isotope x = isotopes.get(i);
	       		double nuclideAtomicMass = findAtomicMass(x.name);
	       		// Continuing the example: 0.75*2 + 0.25*4 = 2.5.
	       		atomicMass += x.atomFraction * nuclideAtomicMass;
	       	}
	       	lps.println("  Material atomic mass per nucleon is "+atomicMass);
	       	
	       	// 6. Convert to atoms per cc   
	       	atomCount *= avogadro;
	    	
	    } else {
	    	System.out.println(" isotopes entered by atoms");
	    	
	    	// 1. Find total of fractions by atom (regular units)
	    	
	    	atomCount = 0.0;
	    	for (int i=0; i<isotopes.size(); i++) {      // sum total, including factor for nucleon count
	    		Isotope x = isotopes.get(i);
	    		// Atom-mode entries are positive and are summed directly.
	    		atomCount += x.numberDensity; 
	    	}
	    	lps.println("\n Total relative atom count is "+atomCount);
	    	
	    	// 2. Calculate ratios to get fractions by atom
	    	
	    	lps.println("Atom fractions:");
	    	for (int i=0; i<isotopes.size(); i++) {
	    		Isotope x = isotopes.get(i);
	    		x.atomFraction = x.numberDensity / atomCount;
	    		lps.ffln("     @iiiii @.ffffff ",x.name,x.atomFraction);
	    	}
	    	
	    	// 3. Find atomic mass
	    	
	    	atomicMass = 0.0;
	    	for (int i=0; i<isotopes.size(); i++) {      // add fractions by atom in weird units
	    		Isotope x = isotopes.get(i);
	    		double nuclideAtomicMass = findAtomicMass(x.name);
	    		atomicMass += x.atomFraction * nuclideAtomicMass;
	    	}
	    	lps.println("  Material atomic mass per nucleon is "+atomicMass);
	    	
	    	// 4. Find total of fractions by mass
	    	
	    	massCount = 0.0;
	    	for (int i=0; i<isotopes.size(); i++) {      // add fractions by mass
	    		Isotope x = isotopes.get(i);
	           	double nuclideAtomicMass = findAtomicMass(x.name);
	           	// atomFraction*atomCount recovers the raw entry, since atomCount is not yet
	           	// scaled; 3 at A=1 and 1 at A=16 give 19.
	           	massCount += x.atomFraction * atomCount * nuclideAtomicMass; 
	           	}
	    	lps.println("\n Mass count (original entry x isotope atomic mass is "+massCount);
	    	
	    	// 5. Calculate ratios to get fractions by mass
	    	
	       	lps.println("Mass fractions:");
	       	for (int i=0; i<isotopes.size(); i++) {
	       		Isotope x = isotopes.get(i);
	       		double nuclideAtomicMass = findAtomicMass(x.name);
	       		// Continuing the example, the mass fractions are 3/19 and 16/19.
	       		x.massFraction = x.atomFraction * atomCount * nuclideAtomicMass / massCount;
	       		lps.ffln("  @iiiii @.ffffff ",x.name,x.massFraction);
	       	}
	       	
	       	// 6. Convert to atoms per cc       	
	       	atomCount *= avogadro;
	    	
	    }
		return;
	}


	/** Print materials description to the specified print stream */
	public void print(LimitedPrintStream lps) {                                          // print material card contents
		// This prints the raw card, not the computed fractions.
		lps.ffln("\n Material "+name+"\n\n<"+matLines.get(0).line+">");
		return;
	}

	/** Read XSDIR and find atomic weights */
	void readXsdir(JarFile xsdir) throws Exception {               	
		// The table is read from the jar entry named "xsdir".
		InputStream is = xsdir.getInputStream(xsdir.getJarEntry("xsdir"));
		BufferedReader br = new BufferedReader(new InputStreamReader(is));

		String line = br.readLine();
		boolean copy = false;
		int count = 0;
		while (line != null) {
		
		// if you see a slash, then the atomic weights are over
			
			if (line.indexOf("/")!=-1) copy = false;
			if (copy) {
				StringTokenizer tk = new StringTokenizer(line);
				boolean name = true;
				while (tk.hasMoreTokens()) {
					String tok = tk.nextToken();
					// Tokens alternate ZAID then weight within a line; count advances only on a
					// weight, so a ZAID left without a weight is overwritten by the next one.
					if (name) {
						iawt[count] = Integer.parseInt(tok);
					}
					else {
						awt[count] = Double.parseDouble(tok);
						// More than 4000 pairs overrun the static arrays and throw
						// ArrayIndexOutOfBoundsException.
						count++;
					}
					name = !name;  // toggle name flag
				}
			}
			// The flag is set after the copy test, so the "atomic" header itself is skipped and
			// data starts on the next line.
			if (line.trim().startsWith("atomic")) copy = true; // set the copy flag
			line = br.readLine();
		}
		// The table is static and shared by all materials; if it holds no pairs, nawt stays 0 and
		// every new material reads it again.
		nawt = count;           // set global number of atomic weights
		return;
	}

	/** Access atomic weights and return atomic weight of specified nuclide name */
	  double findAtomicMass(int name) throws Exception {
		  // This is a linear search, and the first match wins if a ZAID repeats.
		  for (int i=0; i<nawt; i++) {    	
			  if (name == iawt[i]) return awt[i];
		  }    	
		  throw new Exception("Error: No atomic mass for "+name+" in XSDIR");
	  }
} // end class MMaterial

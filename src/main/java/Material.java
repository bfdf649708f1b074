/*
 * Models one material as a list of isotopes with number densities and turns it into multigroup
 * macroscopic cross sections for neutron transport. Isotopes come from several input forms:
 * free-format cards whose names are looked up in a Koffi data file, single-line entries paired
 * with an atomic-mass table read from a jar, DataMiner records, or direct construction.
 * mixCrossSections (or readCrossSections, for the first isotope alone) sums each isotope's
 * MGNuclide data weighted by its number density, then derives absorption, removal, diffusion and
 * fission-emission arrays. Before mixing, ngm must be set and every isotope needs its nuc, which
 * relateIsotopesToLibraryNuclides or relateMaterialsToLibraryNuclides attach. createDistributions
 * then builds forward and adjoint sampling PDFs from those arrays, while collapse, smear and the
 * infinite-medium solves compute new results from them. The static atomic-mass table, output
 * streams, debug flag and screen are shared by all instances.
 */
import java.awt.Color;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarFile;

import javax.swing.JOptionPane;

public class Material {

	/**
	 * Supplies parseDouble, which takes a context label with each value, and is handed to each
	 * MaterialLine built from a card; constructors that take no Oktoc leave it null.
	 */
	Oktoc oktoc;
	/**
	 * Filled by processMaterial: atomCount is the summed relative atom count, multiplied by
	 * avogadro at the end, and massCount the summed relative mass; both are recomputed on each
	 * call.
	 */
	double atomCount = 0, massCount = 0;
	/**
	 * Atom-fraction-weighted average of the isotopes' atomic masses from the xsdir table, set by
	 * processMaterial.
	 */
	double atomicMass = 0;
	/**
	 * Multiplies atomCount at the end of processMaterial; the other mass-density conversions in
	 * this class use DrawnLine.avogadro instead.
	 */
	double avogadro = .5970367;
	public boolean specifiedByIsotope = false;
	/**
	 * Gates most diagnostic printing; when set, the three-argument Koffi constructor also
	 * redirects screen for every Material.
	 */
	public static boolean debug = false;
	public ConnectedPointFunction pointTotal, pointFission, pointScatter;
	/**
	 * When set, createDistributions builds each angular PDF on the endpoints of this material's
	 * PDF for the same group pair, so that material must already have run createDistributions on
	 * the macroScatter path with the same groups.
	 */
	public Material pdfMaterial = null;
	/**
	 * igm counts neutron groups, ipm gamma groups and ngm all groups; mixCrossSections places
	 * gamma totals after the neutron groups in total. Lmax is the highest Legendre order seen, and
	 * readCrossSections and mixCrossSections only ever raise it.
	 */
	public int igm, ipm, ngm, Lmax;
	/**
	 * Opened on momentout.dat the first time createDistributions writes moments, then shared by
	 * all materials.
	 */
	public static LimitedPrintStream momentout;
	/**
	 * Shared diagnostic stream; print1DCrossSections() wraps it in a new LimitedPrintStream.
	 */
	public static LimitedPrintStream screen = new LimitedPrintStream (System.out);
	public static boolean writeMoments = true;
	public static LimitedPrintStream pdfout;
	public static boolean writePDFs = false;
	public static boolean gridWritten = false;
	public static double varianceNum = 0, varianceDen = 0, maxDiff = 0;
	/**
	 * Length of the Legendre axis mixCrossSections gives scatter and of the per-pair angle buffers
	 * in createDistributions; a nuclide order above ndiv-1, or an angular distribution longer than
	 * ndiv, does not fit.
	 */
	public static int ndiv = 10;
	/**
	 * Static atomic-mass table from the xsdir jar entry: iawt holds ids, awt the mass at the same
	 * index, and nawt the filled count. readXsdir fills it once for all materials, with room for
	 * 4000 pairs.
	 */
	static int[] iawt = new int [4000];
	static double[] awt = new double [4000];
	static int nawt = 0;
	/**
	 * Source lines of the material; combineWith appends the other material's lines here.
	 */
	public Vector <MaterialLine> matLines = new Vector <MaterialLine> ();
	public Color color = Color.white;

	public int number = 0;

	public Koffi infile;
	public String name;
	/**
	 * Each Isotope carries an integer id in name, whose value divided by 1000 is compared with an
	 * element's Z, and a numberDensity; most constructors replace this Vector rather than add to
	 * it.
	 */
	public Vector<Isotope> isotopes = new Vector <> ();
	/**
	 * Per-group macroscopic arrays indexed from group 0, mostly sized ngm+1; absorption is total
	 * minus the P0 out-scatter row sum.
	 */
	public double[] absorption;
	double[] removal;
	double[] diffusion;
	double[] adjointAbsorption;
	/**
	 * Sized ngm, one shorter than the other group arrays; the total(int) accessor returns 0 while
	 * it is null.
	 */
	public double[] total;
	double[] Gj;
	double[] nusigf;
	double[] sigf;
	/**
	 * chi[from][to] is the share of fission emission from group from that lands in group to;
	 * readCrossSections and mixCrossSections normalize each row to sum to 1.
	 */
	public double[][] chi;
	public double[] chi0;
	/**
	 * scatter[from][to][l] is the order-l Legendre moment of transfer between groups; the l axis
	 * holds Lmax+1, ndiv or the nuclide's order plus one entries depending on which method
	 * allocated it.
	 */
	public double[][][] scatter;
	public double[] totalScatter;

	/**
	 * The three bias arrays are set by createDistributions and INVtotal, one over total, by
	 * readCrossSections or mixCrossSections; their accessors throw NullPointerException until
	 * then.
	 */
	double[] emissionBias, forwardCollisionBias, adjointCollisionBias, INVtotal;

	/**
	 * Last result of infiniteMediumForward, which overwrites it on each call and returns the same
	 * array.
	 */
	private double [] spectrum;
	/**
	 * Isotopic breakdown parsed from a card; each entry's atomFraction is normalized across the
	 * list before the cross-section-file step uses it.
	 */
	Vector <IsotopeMassFraction> imf = new Vector <IsotopeMassFraction>();
	/**
	 * Static stream opened on moments.csv by the first createDistributions call of any material.
	 */
	static LimitedPrintStream lps = null;

	/**
	 * Sampling PDFs indexed by the group a particle leaves (forward) or arrives in (adjoint),
	 * built by createDistributions; makeOneGroup sets only the forward scatter one.
	 */
	IntegerPDF[] forwardFissionEnergyPDF;
	IntegerPDF[] forwardScatterEnergyPDF;
	IntegerPDF[] adjointFissionEnergyPDF;
	IntegerPDF[] adjointScatterEnergyPDF;

	/**
	 * angularPDF[from][to] is allocated by readCrossSections, mixCrossSections or makeOneGroup,
	 * and filled by createDistributions only for pairs with nonzero P0 scatter when
	 * Oktoc.macroScatter is set.
	 */
	public AngularPDF[][] angularPDF;
	private static int directions = 3;

	private static double [] deflectionAngles = { -1., -.666667, -.333333, 0., .333333, .666667, 1. };
	private double [][] scatterIntegratedProbabilities;

	/**
	 * Allocated with room for 50 entries by the basic-line constructor, which also sets
	 * no_of_isotopes to 0.
	 */
	public int no_of_isotopes;
	public int[] isotope;
	public double[] density;

	public float Red, Green, Blue, Transparency;

	/**
	 * Appends other's isotopes after this material's own and other's lines after these, with no
	 * scaling and no merging of repeated isotopes. The Isotope objects end up shared with other,
	 * so a later change to a numberDensity shows in both.
	 */
	public void combineWith (Material other) {
		if (debug) screen.println (" Okay. In material.combineWith");
		if (debug) screen.println("  The original one is:");
		if (debug) print (screen);
		if (debug) screen.println("   and the one I want to incorporate is:");
		if (debug) other.print (screen);
		// A new Vector is built and swapped in, so code holding the old isotopes Vector does not
		// see the additions.
		Vector <Isotope> newList = new Vector <Isotope> ();
		for (int is=0 ; is < isotopes.size() ; is ++) {
			newList.add (isotopes.get (is));
		}
		for (int is=0 ; is < other.isotopes.size() ; is ++) {
			newList.add (other.isotopes.get (is));
		}
		isotopes = newList;
		for (int lineIndex=0 ; lineIndex < other.matLines.size() ; lineIndex ++) {
			matLines.add (other.matLines.get (lineIndex));
		}
		if (debug) screen.println (" And the combined material is now:");
		if (debug) print (screen);
	}

   /**
    * Reads a line of the form name number. With fewer than two tokens it returns early, leaving
    * the arrays, colours and matLines untouched; a non-integer number throws
    * NumberFormatException.
    */
   public Material (Oktoc macc, String line) {

		oktoc = macc;
		screen.ffln ("\n Reading basic line <" + line + ">");

		StringTokenizer tokenizer = new StringTokenizer (line);
		if (!tokenizer.hasMoreTokens ()) return ;
		name = tokenizer.nextToken();
		if (!tokenizer.hasMoreTokens ()) return ;
		number = Integer.parseInt (tokenizer.nextToken());
		no_of_isotopes = 0;
		Red = Green = Blue = -1f;
		Transparency = 1f;
		isotope = new int [50];
		density = new double [50];
		matLines.add (new MaterialLine (oktoc, line));
   }

	/**
	 * Builds an empty ngm-group material with no gamma groups, which collapse and smear fill with
	 * averaged data. scatter and the bias and PDF arrays stay null, so the caller allocates
	 * scatter with its own Legendre order.
	 */
	public Material (Oktoc macc, int ngm) throws Exception {
		oktoc = macc;
		this.igm = ngm;
		ipm = 0;
		this.ngm = igm + ipm;
		absorption = new double[this.ngm+1];
		totalScatter = new double[this.ngm+1];
		removal = new double[this.ngm+1];
		diffusion = new double[this.ngm+1];
		adjointAbsorption = new double[this.ngm+1];
		// total gets ngm entries while every other array gets ngm+1.
		total = new double[this.ngm];
		nusigf = new double[this.ngm+1];
		sigf = new double[this.ngm+1];
		Gj = new double[this.ngm+1];
		chi = new double[this.ngm+1][this.ngm+1];
		chi0 = new double[this.ngm+1];
	}

	/**
	 * Removes every parenthesis and keeps the other characters in order: "(fuel)" gives "fuel" and
	 * "uo2(no3)2" gives "uo2no32".
	 */
	String noParen (String original) {
		StringBuffer sb = new StringBuffer ();
		for (int ic=0 ; ic < original.length() ; ic++) {
			if (original.charAt(ic) == '(') continue;
			if (original.charAt(ic) == ')') continue;
			sb.append (original.charAt(ic));
		}
		return sb.toString();
	}

	/**
	 * Parses a card by token position: 0 is the name (or atom.../solution, which hand off and
	 * return), 1 the number, 2 a den= density or a volume fraction, 3 the temperature, and 4
	 * onward isotope/mass-percent pairs ending in end. It then replaces the isotopes with the
	 * named entry from infile scaled by the volume fraction, swaps in any isotopic breakdown, and
	 * finally rescales to a given density.
	 */
	public Material (final Oktoc mac, final Koffi infile, String commandLine, LimitedPrintStream ls) throws KoffiKeywordNotFound, KoffiNotEnoughData, Exception {

		oktoc = mac;
		matLines.add (new MaterialLine (oktoc, commandLine));

		StringTokenizer tokenizer = new StringTokenizer (commandLine);
		// This local density shadows the field. vf stays 0 unless a volume-fraction token is read,
		// and every density taken from infile is multiplied by it, so a card without one gives
		// all-zero densities.
		double vf = 0, density = 0;
		for (int token=0 ; tokenizer.hasMoreTokens() ; token++){
			String entry = tokenizer.nextToken().toLowerCase();
			// For first token, kill parentheses
			if (token == 0) {
				entry = noParen (entry);
			}
			screen.ffln (" Token " + token + " is  " + entry);
			if (token == 0) {
				// The rest of the token after atom becomes the name, so atomfuel gives fuel;
				// readAtom consumes the remaining tokens and the infile lookup below is skipped.
				if (entry.startsWith ("atom")) {
					name = new String (entry.substring (4));
					readAtom (tokenizer, infile);
					return ;
				} else if (entry.compareTo ("solution") == 0) {
					readSolution (tokenizer, infile);
					return ;
				} else {
					name = new String (entry);
					if (debug) screen.ffln ("   Material is " + name);
				}
			} else if (token == 1) {
				number = Integer.parseInt (entry);
				if (debug) screen.ffln ("   Material number is " + number);
			} else if (token == 2) {
				// Accepts den=10.5 in one token, or den= followed by the value as the next token.
				if (entry.startsWith ("den=")) {
					if (entry.length() > 4) {
						density = oktoc.parseDouble ("Material density > 4", entry.substring(4));
					} else {
						String rhostring =  tokenizer.nextToken().toLowerCase();
						density = oktoc.parseDouble ("Material density den=", rhostring);
					}
					// Resetting token to 1 makes the loop increment bring it back to 2, so the
					// next token is parsed again as a density or as the volume fraction.
					System.out.println ("  Specifie density is " + density);
					// The volume fraction follows the density entry
					token = 1;
				} else {
					// A zero in the volume-fraction slot makes the card a single isotope: the name
					// is read as an integer id or converted by DrawnLine.isoNumber, the next token
					// is its density, and the constructor returns without the file lookup or
					// rescaling. For example "92235 1 0 0.048" gives one isotope 92235 at 0.048.
					double trial = oktoc.parseDouble ("Material trial", entry);
					if (trial == 0) {
						isotopes = new Vector <> ();
						int isotopeToAssign;
						String mf = tokenizer.nextToken ();
						try {
							isotopeToAssign = Integer.parseInt (name);
						} catch (NumberFormatException e) {
							isotopeToAssign = DrawnLine.isoNumber (name);
						}
						Isotope iso = new Isotope (isotopeToAssign, oktoc.parseDouble ("Material with isotope input", mf));
						isotopes.add (iso);
						return ;
					} else {
						vf = oktoc.parseDouble ("Material volume fraction", entry);
					if (debug) screen.ffln ("   Volume fraction is " + vf);
					}
				}
			} else if (token == 3) {
				// The temperature is only checked against 290 to 310 for a warning; it is not
				// stored.
				double temperature = oktoc.parseDouble ("Temperature", entry);
				if (debug) screen.ffln ("   Temperature is " + temperature);
				if (temperature < 290 || temperature > 310) {
					screen.ffln ("\n WARNING: Temperature is set to room temperature \n");
				}
			} else if (token == 4) {
				// Consumes id/percent pairs until the entry end; each pair bumps token twice more,
				// so afterwards token is past 4 and later tokens match no branch. A card lacking
				// end throws NoSuchElementException from nextToken.
				double massFractionTotal = 0;
				while (entry.compareTo ("end") != 0) {
					int isotopeNumber = Integer.parseInt (entry);
					if (debug) screen.ff (" Isotope " + isotopeNumber);
					token ++;
					String mf = tokenizer.nextToken ();
					double fraction = oktoc.parseDouble ("Isotopic breakdown", mf);
					if (debug) screen.ffln (" has mass percentage " + fraction);
					IsotopeMassFraction im = new IsotopeMassFraction (isotopeNumber, fraction);
					imf.add (im);
					// atomFraction starts as percent over mass number and is normalized to sum to
					// 1 below. With 92235 at 20 and 92238 at 80: 20/235 = 0.0851 and 80/238 =
					// 0.3361, sum 0.4212, giving 0.202 and 0.798.
					massFractionTotal += im.atomFraction;
					token ++;
					entry = tokenizer.nextToken ();
				}
				for (int im=0 ; im < imf.size() ; im++) {
					imf.get(im).atomFraction /= massFractionTotal;
				}
			}
		}
		// Now, get the isotopes
		String errorMessage = "";

		// READ ISOTOPICS FROM CROSS SECTION FILE
			try {
				if (debug) screen.ffln (" Looking in cross section data file for material " + name);
				errorMessage = "ERROR! Material " + name + " not found in " + infile.fileName + "\n";
				// A result with one entry is taken as another name and followed until a list of
				// id/density pairs appears.
				String[] entries = infile.readStrings (name);

				while (entries.length == 1) {
					entries = infile.readStrings (entries[0]);
				}

				if (debug) screen.ffln (" Found it");
				if (debug) for (int ie=0 ; ie < entries.length ; ie++) {
					screen.ffln (" Entry " + ie + " is " + entries[ie]);
				}
				isotopes = new Vector <Isotope> ();
				// Ids go through Double.parseDouble before the int cast, so 92235.0 is accepted;
				// an odd trailing entry is dropped by the division by 2.
				for (int ii=0 ; ii < entries.length/2 ; ii++) {
					int iso = (int) Double.parseDouble (entries[2*ii]);
					double den = vf * oktoc.parseDouble ("Later in Material", entries[2*ii + 1]);
					Isotope isotope = new Isotope (iso, den);
					isotopes.add (isotope);
				}
			// With a breakdown on the card, the file's isotopes of that element are replaced by
			// the listed ones at the element's original mass density; isotopes of other elements
			// are kept.
			if (imf.size() != 0) {

			if (debug) screen.println (" Checking that no isotope is repeated in list of " + imf.size ());
			// Each entry is compared with every earlier one, so any repeated id is rejected.
			for (int imf1=1; imf1 < imf.size() ; imf1++) {
				IsotopeMassFraction i1 = imf.get(imf1);
				if (debug) screen.println ("  Checking " + i1.iso);
				for (int imf2=0; imf2 < imf1 ; imf2++) {
					IsotopeMassFraction i2 = imf.get(imf2);
					if (debug) screen.println ("     ..against " + i2.iso);
					if (i1.iso == i2.iso) {
						errorMessage = "ERROR in line: <" + commandLine + ">:\n\n Isotope " + i1.iso + " in material card appears more than once in the isotope list.";
						throw new Exception ();
					}
				}
			}
			if (debug) screen.println (" ...none does");

			if (debug) screen.println (" Checking that all isotopes beging with same z");
			// Z comes from the first entry and every later entry must match it.
			int z = -1;
			for (int im=0 ; im < imf.size() ; im ++)	{
				IsotopeMassFraction i = imf.get(im);
				if (im == 0) {
					z = i.z;
				} else {
					errorMessage = "ERROR: Isotopics in material card do not all have the same Z";
					if (i.z != z) throw new Exception ();
				}
			}
			if (debug) screen.println (" ...they do and that z is " + z);

			if (debug) screen.println (" Checking that all isotopes add up to 100");
			double percent = 0;
			for (int im=0 ; im < imf.size(); im++) {
				percent += imf.get (im).massFraction;
			}
			// Mass percentages must total 100 within 0.001.
			if (Math.abs (percent - 100) > .001) {
				errorMessage = "ERROR: Isotopics in material card do not add to 100.";
				throw new Exception ();
			}
			if (debug) screen.println (" ...they do");

			Vector <Isotope> newIsotopes = new Vector <Isotope> ();
			double z_count = 0;
			double z_mass = 0;
			// Isotopes whose id divided by 1000 equals that Z are folded into z_count (atoms) and
			// z_mass (atoms times atomic mass); the rest go straight into newIsotopes.
			for (int ii=0 ; ii < isotopes.size() ; ii++) {
				Isotope isotope = isotopes.get(ii);
				if (debug) screen.println (" For isotope " + isotope.name);
				if (debug) screen.println (" ...comparing " + isotope.name/1000 + " and " + z);
				if (isotope.name/1000 == z) {
					if (debug) screen.println (" ...it matches, so adding its numberDensity");
					z_count += isotope.numberDensity;
					z_mass += isotope.numberDensity * DrawnLine.findAtomicMass (isotope.name);
					if (debug) screen.println (" ...sum so far is " + z_count);
				} else {
					if (debug) screen.println (" ...it does not match, so adding the isotope as it is");
					newIsotopes.add (isotope);
				}
			}
			// newDensity and newMass are the element's mass density before and after the breakdown
			// for the same atom count, both through DrawnLine.avogadro; only their ratio is used
			// below.
			double newDensity = z_mass / DrawnLine.avogadro;
			System.out.println (" The density is " + (newDensity));

			// newIso is built only to read its name for the mass lookup.
			double newCount = 0;
			for (int im=0 ; im < imf.size() ; im ++) {
				IsotopeMassFraction i = imf.get(im);
				Isotope newIso = new Isotope (i.iso, i.atomFraction * z_count);
				newCount += i.atomFraction * DrawnLine.findAtomicMass (newIso.name) * z_count;
			}
			double newMass = newCount / DrawnLine.avogadro;
			System.out.println (" New atom mass is " + newMass);

			for (int im=0 ; im < imf.size() ; im ++) {
				IsotopeMassFraction i = imf.get(im);
				if (debug) screen.println ("Now adding isotope that IS in isotope list: " + i.iso +
						" with atom count " + i.atomFraction * z_count * newDensity / newMass);
				// Scaling by newDensity/newMass keeps the element's mass density fixed. With
				// z_count 1 and z_mass 238 replaced by atom fractions 0.202 and 0.798 at masses
				// 235 and 238, newCount is 237.4, so the atom count grows by 238/237.4 = 1.0025.
				newIsotopes.add (new Isotope (i.iso, i.atomFraction * z_count * newDensity / newMass));
			}

			// The breakdown isotopes end up after the kept isotopes of other elements.
			isotopes = new Vector <Isotope> ();
			for (int ii=0 ; ii < newIsotopes.size() ; ii++) {
				isotopes.add (newIsotopes.get(ii));
			}
			}

			} catch (Exception e) {
				// Any exception in the block, a parse failure included, is rethrown with whatever
				// errorMessage was set last, so each check sets its message before it can throw.
				throw new Exception (errorMessage);
			}

		double newDensity = 0;
			// newDensity first sums the current mass density, then each numberDensity is
			// multiplied by density*vf/newDensity. Densities from infile already carry vf, so the
			// result has mass density density*vf: a current 5.0 with den=10 and vf 0.5 scales by
			// 1.
			if (density > 0) {
			// User has supplied a density, then do that.
			for (int ii=0 ; ii < isotopes.size() ; ii++) {
				Isotope isotope = isotopes.get(ii);
				newDensity += isotope.numberDensity * DrawnLine.findAtomicMass (isotope.name);
			}
			newDensity /= DrawnLine.avogadro;
			System.out.println ("\n***** Setting to user supplied density");
			System.out.println ("   Density of original material is " + newDensity);

			System.out.println ("   Desired density is " + density);
			for (int ii=0 ; ii < isotopes.size() ; ii++) {
				Isotope isotope = isotopes.get(ii);
				isotope.numberDensity *= density * vf / newDensity;
			}
		}
	}

   /**
    * Reads the named entry from infile as id/density pairs with no scaling. A name whose count is
    * 1 is an alias whose single value is the next name to look up. number stays at its default and
    * oktoc stays null.
    */
   public Material (String name, Koffi infile) throws KoffiKeywordNotFound, KoffiNotEnoughData {
      this.infile = infile;
      this.name = name;
      int count = this.infile.count (this.name);
      while (count == 1) {
         this.name = this.infile.readString (this.name);
         count = this.infile.count (this.name);
      }
      String [] entry = this.infile.readStrings (this.name, count);
      isotopes = new Vector <Isotope> ();
      // Densities are parsed with Double.parseDouble; an odd trailing entry is ignored.
      for (int ii=0 ; ii < count/2 ; ii++) {
         int iso = (int) Double.parseDouble (entry[2*ii]);
         double den =  Double.parseDouble (entry[2*ii + 1]);
         Isotope isotope = new Isotope (iso, den);
         isotopes.add (isotope);
      } 
   }
	
   public Material (String line, JarFile jarf) throws Exception {
	   StringTokenizer st = new StringTokenizer (line);
	   name = st.nextToken ();
	   number = Integer.parseInt (name.substring (1));

	   matLines.add (new MaterialLine (this, line));
		System.out.println (" New material <" + name + "> number <" + number + "> matline <" + matLines.get(0).line + ">");
	   System.out.println (" making material");
      if (matLines.size() != 1) {
    	  System.out.println ("ERROR: material is supposed to be on one line!");
      }
      for (int im=0 ; im < matLines.size() ; im++) {
	      System.out.println (" Line " + (im+1) + ":" + matLines.get(im));
      }
      if (nawt == 0) readXsdir (jarf);
      processMaterial (matLines.get(0).line);
	}

	/**
	 * Same lookup as the two-argument constructor; with debug set it first replaces the shared
	 * static screen, which changes the output of every Material.
	 */
	public Material (String name, Koffi infile, LimitedPrintStream lps) throws KoffiKeywordNotFound, KoffiNotEnoughData {
		if (debug) Material.screen = lps;
		this.infile = infile;
		this.name = name;
		int count = this.infile.count (this.name);
		while (count == 1) {
			this.name = this.infile.readString (this.name);
			count = this.infile.count (this.name);
		}
		String [] entry = this.infile.readStrings (this.name, count);
		isotopes = new Vector <Isotope> ();
		for (int ii=0 ; ii < count/2 ; ii++) {
			int iso = (int) Double.parseDouble (entry[2*ii]);
			double den =  Double.parseDouble (entry[2*ii + 1]);
			Isotope isotope = new Isotope (iso, den);
			isotopes.add (isotope);
		} 
	}

	/**
	 * Same lookup, with each listed density multiplied by density.
	 */
	public Material (String name, Koffi infile, double density) throws KoffiKeywordNotFound, KoffiNotEnoughData {
		this.infile = infile;
		this.name = name;
		int count = this.infile.count (this.name);
		while (count == 1) {
			this.name = this.infile.readString (this.name);
			count = this.infile.count (this.name);
		}
		String [] entry = this.infile.readStrings (this.name, count);
		isotopes = new Vector <Isotope> ();
		for (int ii=0 ; ii < count/2 ; ii++) {
			int iso = (int) Double.parseDouble (entry[2*ii]);
			double den =  Double.parseDouble (entry[2*ii + 1]);
			Isotope isotope = new Isotope (iso, den * density);
			isotopes.add (isotope);
		} 
	}

	/**
	 * One isotope with density 1.0; the name is the id as text and bridge is not read.
	 */
	public Material (int isotopeNumber, boolean bridge) throws Exception {
		name = new String ("" + isotopeNumber);
		isotopes = new Vector <Isotope> ();
		for (int iso=0 ; iso < 1 ; iso++) {
			Isotope isotope = new Isotope (isotopeNumber, 1.0);
			isotopes.add (isotope);
		}
	}

	/**
	 * Reads mixtureNumber, then, after one skip, does a skip before each isonumber/isodensity pair
	 * until the DataMiner throws, which ends the list without error. Ids are reduced modulo
	 * 1,000,000, so 1092235 becomes 92235.
	 */
	public Material (DataMiner dm) {
		int materialNumber = dm.readInt ("mixtureNumber", dm.line);
		name = new String (""+materialNumber);
		if (debug) screen.println (" Found mixture number " + materialNumber);
		Vector <Isotope> mixtureIsotopes = new Vector <Isotope> ();
		try {
			dm.skip ();
			while (true) {
				dm.skip ();
				int nuclideId = dm.readInt ("isonumber");
				int isots = nuclideId - (nuclideId / 1000000) * 1000000;
				double density = dm.readDouble ("isodensity");
				if (debug) screen.println (" Iso, den " + isots + " " + density);
				mixtureIsotopes.add (new Isotope (isots, density));
			}
		} catch (Exception e) {
		}
		isotopes = new Vector <Isotope> ();
		for (int ii=0 ; ii < mixtureIsotopes.size() ; ii++) {
			isotopes.add (mixtureIsotopes.get(ii));
		}
	}

	/**
	 * Highest Legendre order over all isotopes, 0 for an empty list; each isotope must already
	 * have its nuc.
	 */
	int findMaximumLegendreOrder () {
		int lmaxAll = 0;
		for (int ii=0 ; ii < isotopes.size() ; ii++) {
			Isotope isotope = isotopes.get(ii);
			int lmax = isotope.nuc.getLegendreOrder ();
			if (lmax > lmaxAll) lmaxAll = lmax;
		}
		return lmaxAll;
	}

	/**
	 * Looks only at the first isotope, so the list must be non-empty; the result is never below 0.
	 */
	int readMaximumLegendreOrder () {
		int lmaxAll = 0;
		Isotope isotope = isotopes.get(0);
		int lmax = isotope.nuc.getLegendreOrder ();
		if (lmax > lmaxAll) lmaxAll = lmax;
		return lmaxAll;
	}

	/**
	 * Prints each nonzero scatter entry with 1-based group numbers, only when debug is set;
	 * scatter's Legendre axis must reach Lmax.
	 */
	public void print2DCrossSections () {
		for (int l=0 ; l < Lmax+1 ; l++) {
			if (debug) screen.println ("\n P" + l + " scattering matrix");
			for (int g=0 ; g < ngm; g++) {
				for (int gp=0 ; gp < ngm; gp++) {
					if (scatter[g][gp][l] != 0 && debug) {
						screen.println ("   From " + (g+1) + " to " + (gp+1) + " = " + scatter[g][gp][l]);
					}
				}
			}
		}
	}
		
	public void print1DCrossSections () {
		print1DCrossSections  (new LimitedPrintStream (screen));
	}

	/**
	 * One row per group: scat is the P0 out-scatter row sum and ChiAve the mean of the chi column
	 * for that group over all source groups.
	 */
	public void print1DCrossSections (LimitedPrintStream ls) {
		ls.println ("\n  1D Cross sections for material " + number);
		ls.ffln ("\n  Grp    Total      Scat    Absorp   Diffusion nuFission  Fission  ChiAve");
		ls.ffln (" NGM is " + ngm);
		double scat;
		for (int g=0 ; g < ngm; g++) {
			double chiave=0;
			scat = 0;
			for (int gp=0 ; gp < ngm; gp++) {
				chiave += chi[gp][g];
				scat += scatter[g][gp][0];
			}
			chiave /= ngm;
			ls.ffln (" @iii @ff.fffff @ff.fffff @ff.fffff @ff.fffff @ff.fffff @ff.fffff @ff.fffff ",
					g+1, total[g], scat, absorption[g], diffusion[g], nusigf[g], sigf[g], chiave);
		}
	}

	/**
	 * Uses the ngm field as the group count.
	 */
	public void createDistributions () throws Exception {
		createDistributions (ngm);
	}

	/**
	 * Builds collision biases and discrete sampling PDFs from total, nusigf, Gj, chi and P0
	 * scatter, so those arrays must already be filled. With macroScatter it also builds an angular
	 * PDF for each nonzero group pair from its Legendre moments, which needs angularPDF allocated.
	 */
	public void createDistributions (int ngm) throws Exception {
		if (lps == null) lps = new LimitedPrintStream ("moments.csv");

		// emissionBias is 1 in every group, so each collision bias reduces to nusigf (or Gj) plus
		// the P0 scatter sum, over total: nusigf 0.1, out-scatter 0.5 and total 1.0 give 0.6.
		emissionBias = new double [ngm+1];
		for (int gFrom=0 ; gFrom < ngm ; gFrom++) {
			emissionBias[gFrom] = 1;
		}

		forwardCollisionBias = new double [ngm+1];
		for (int gFrom=0 ; gFrom < ngm; gFrom++) {
			forwardCollisionBias[gFrom] = nusigf[gFrom];
			for (int gTo=0 ; gTo < ngm; gTo++) {
				forwardCollisionBias[gFrom] += scatter[gFrom][gTo][0] * emissionBias[gTo];
			}
			forwardCollisionBias[gFrom] /= total[gFrom];
		}

		// The adjoint bias uses Gj, the fission emission into the group, and the P0 scatter column
		// into it.
		adjointCollisionBias = new double [ngm+1];
		for (int gTo=0 ; gTo < ngm; gTo++) {
			adjointCollisionBias[gTo] = Gj[gTo];
			for (int gFrom=0 ; gFrom < ngm; gFrom++) {
				adjointCollisionBias[gTo] += scatter[gFrom][gTo][0] * emissionBias[gFrom];
			}
			adjointCollisionBias[gTo] /= total[gTo];
		}

		// One buffer is refilled for each group; its last entry stays 0.
		double [] vector = new double [ngm+1];

		// Forward fission sampling for a source group uses its chi row.
		forwardFissionEnergyPDF = new IntegerPDF [ngm+1];
		for (int gFrom=0 ; gFrom < ngm; gFrom++) {
			for (int gTo=0 ; gTo < ngm; gTo++) {
				vector[gTo] = chi[gFrom][gTo];
			}
			forwardFissionEnergyPDF[gFrom] = new IntegerPDF (vector, 0);
		}

		// For an arrival group, source groups are weighted by nusigf times the chi entry into it.
		adjointFissionEnergyPDF = new IntegerPDF [ngm+1];
		for (int gTo=0 ; gTo < ngm; gTo++) {
			for (int gFrom=0 ; gFrom < ngm; gFrom++) {
				vector[gFrom] = nusigf[gFrom] * chi[gFrom][gTo];
			}
			adjointFissionEnergyPDF[gTo] = new IntegerPDF (vector, 0);
		}

		double [][][] forwardBuffer = new double [ngm+1][ngm+1][ndiv];
		double [][][] cumulativeBuffer = new double [ngm+1][ngm+1][ndiv];
		double [][][] angleBuffer = new double [ngm+1][ngm+1][ndiv];

		// Forward scatter sampling for a source group uses its P0 scatter row.
		forwardScatterEnergyPDF = new IntegerPDF [ngm+1];
		for (int gFrom=0 ; gFrom < ngm; gFrom++) {
			double [] vescs = new double [ngm+1];
			for (int gTo=0 ; gTo < ngm; gTo++) {
				vescs[gTo] = scatter[gFrom][gTo][0];
			}
			forwardScatterEnergyPDF[gFrom] = new IntegerPDF (vescs, 0);
			// The angle work below runs only with the static Oktoc.macroScatter flag; the variance
			// counters are reset for every source group.
			if (Oktoc.macroScatter) {
				varianceDen = 0;
				varianceNum = 0;

				for (int gTo=0 ; gTo < ngm; gTo++) {
					if (vescs[gTo] == 0) continue;
					int dims = scatter[gFrom][gTo].length;
					double [] moments = new double [dims];
					for (int idim=0 ; idim < dims ; idim++) {
						// Moments are divided by the P0 term, so moments[0] is 1; pairs with zero
						// P0 were skipped above.
						moments[idim] = scatter[gFrom][gTo][idim]/scatter[gFrom][gTo][0];
					}
					if (writeMoments) {
						if (momentout == null) momentout = new LimitedPrintStream ("momentout.dat");
						momentout.ff ("@iii @iii @iii ", number, gFrom+1, gTo+1);
						for (int im=0 ; im < moments.length ; im++) {
							momentout.ff ("@e.eeeeeeeeeeee ", moments[im]);
						}
						momentout.println ("");
					}
							
					if (writePDFs) {
						if (pdfout == null) pdfout = new LimitedPrintStream ("pdfout.csv");
						pdfout.ff (" @iii @iii @iii ", number, gFrom+1, gTo+1);
					}

					// With a pdfMaterial, its PDF endpoints for the same pair are reused, so that
					// material must have a PDF at every pair that has nonzero scatter here.
					if (pdfMaterial == null) {
						angularPDF[gFrom][gTo] = new AngularPDF (null, moments, number, gFrom, gTo, 0);
					} else {
						angularPDF[gFrom][gTo] = new AngularPDF (
								pdfMaterial.angularPDF[gFrom][gTo].getDistribution().endpoint, moments, number, gFrom, gTo,
								pdfMaterial.angularPDF[gFrom][gTo].getDistribution().endpoint.length);
					}						
							
					// countMoments and momentScore are static tallies indexed by
					// AngularPDF.currentCountMoments after the PDF is built.
					AngularPDF.countMoments[AngularPDF.currentCountMoments]++;
							
					AngularPDF.momentScore[AngularPDF.currentCountMoments] +=	AngularPDF.currentMomentScore;
							
					// The distribution length ll must not exceed ndiv, the buffer length.
					int ll = angularPDF[gFrom][gTo].getDistribution().getLength();
					for (int im=0 ; im < ll ; im++) {
						forwardBuffer[gFrom][gTo][im] = angularPDF[gFrom][gTo].getDistribution().getPDF (im);
						angleBuffer[gFrom][gTo][im] = angularPDF[gFrom][gTo].getDistribution().getX (im);
					}	

					// Sort the buffer (with its angles) and make the cdf
					int ns = 1;
					// Swaps neighbours until a pass makes no swap, leaving the PDF values in
					// decreasing order with their angles moved alongside: {0.1, 0.5, 0.4} at
					// angles {a, b, c} becomes {0.5, 0.4, 0.1} at {b, c, a}.
					while (ns>0) {
						ns=0;
						for (int im=1; im < ll; im++) {
							if (forwardBuffer[gFrom][gTo][im] > forwardBuffer[gFrom][gTo][im-1]) {
								double tt = forwardBuffer[gFrom][gTo][im];
								forwardBuffer[gFrom][gTo][im] = forwardBuffer[gFrom][gTo][im-1];
								forwardBuffer[gFrom][gTo][im-1] = tt;
								double xx = angleBuffer[gFrom][gTo][im];
								angleBuffer[gFrom][gTo][im] = angleBuffer[gFrom][gTo][im-1];
								angleBuffer[gFrom][gTo][im-1] = xx;
								ns++;
							}
						}
					}
					// Running sums of the sorted values give the cumulative buffer, whose last
					// entry is the total of the PDF values.
					double sum = 0;
					for (int im=0 ; im < ll ; im++) {
						sum += forwardBuffer[gFrom][gTo][im];
						cumulativeBuffer[gFrom][gTo][im] = sum;
					}
				}
			}
		}
		// Adjoint scatter sampling for an arrival group uses the P0 scatter column into it.
		adjointScatterEnergyPDF = new IntegerPDF [ngm+1];
		for (int gTo=0 ; gTo < ngm; gTo++) {
			double [] vesct = new double [ngm+1];
			for (int gFrom=0 ; gFrom < ngm; gFrom++) {
				vesct[gFrom] = scatter[gFrom][gTo][0];
			}
			adjointScatterEnergyPDF[gTo] = new IntegerPDF (vesct, 0);
		}
	}

	/**
	 * Writes one composition line per isotope with the looked-up isotope name, offset as the
	 * mixture, and the number density, then rewrites each id as offset*1,000,000 plus the id
	 * modulo 1,000,000: 92235 with offset 2 becomes 2092235. Reducing first keeps a repeat call
	 * from stacking offsets.
	 */
	public void createCSASIInputLines (int offset, LimitedPrintStream ls) {
		IsotopeName in = new IsotopeName ();
		for (int ii=0 ; ii < isotopes.size() ; ii++) {
			Isotope isots = isotopes.get(ii);
			String name = in.findName (isots.name);
			ls.ffln ("@aaaaaaa @ii 0. @.eeeeeeeee 293 end", name, offset, isots.numberDensity);
			isots.name = isots.name - (isots.name/1000000) * 1000000;
			isots.name = isots.name + offset * 1000000;
		}
	}

	/**
	 * Prints the isotopes and the plain sum of their number densities.
	 */
	public void print (LimitedPrintStream ls) {
		ls.println (name + " =");
		double totalDensity = 0;
		for (int i=0 ; i < isotopes.size() ; i++) {
			isotopes.get(i).print (ls);
			totalDensity += isotopes.get(i).numberDensity;
		}
		ls.println ("\n  Total atom density " + totalDensity + " atoms per barn-cm");
	}

	/**
	 * Sums each chi row and passes the sums to the solver.
	 */
	public double [] infiniteMediumForward () {
		double [] chiTotal = new double [ngm];
		for (int g=0 ; g < ngm; g++) {
			chiTotal[g] = 0;
			for (int h=0 ; h < ngm; h++) {
				chiTotal[g] += chi[g][h];
			}
		}
		return infiniteMediumForward (chiTotal);
	}

	/**
	 * Power iteration for the infinite-medium spectrum: each outer pass builds the fission source
	 * normalized to 1, then solves the group balance in one sweep from group 0 to ngm-1, using
	 * values already updated in the same pass. It stops when every group's relative change is
	 * below 1e-7, and returns the spectrum field.
	 */
	double [] infiniteMediumForward (double [] chiTotal) {
		spectrum = new double [ngm];
		double [] source = new double [ngm+1];
		double [] old = new double [ngm];
		boolean fixedSource = false;
		double mu = 0;
		for (int g=0 ; g < ngm; g++) {
			spectrum[g] = 1;
			mu += nusigf[g];
		}
		// Without fission, a fixed unit source in group 0 drives the solve and keeff stays 0.
		if (mu == 0) {
			mu = 1;
			fixedSource = true;
		}
		for (int g=0 ; g < ngm; g++) {
			spectrum[g] /= mu;
		}
		double error = 1e30, eps = 1e-7;
		int outer=0;
		double keff = 0;
		while (error > eps) {
			outer++;
			for (int g=0 ; g < ngm; g++) {
				old[g] = spectrum[g];
			}
			if (fixedSource) {
				for (int to=0 ; to < ngm; to++) source[to] = 0;
				source[0] = 1;
			} else {
				// Determine the fission source
				keff = 0;
				// keff is the unnormalized fission-source total. One group with total 1.0,
				// self-scatter 0.6, nusigf 0.5 and chi 1 starts at spectrum 2, gives keff 1.0 and
				// spectrum 2.5, then keff 1.25 with no change, so it stops at 0.5/0.4.
				for (int to=0 ; to < ngm; to++) {
					source[to] = 0;
					for (int from=0 ; from < ngm; from++) {
						source[to] += chi[from][to] * spectrum[from] * nusigf[from];
					}
					keff += source[to];
				}
				for (int to=0 ; to < ngm; to++) {
					source[to] /= keff;
				}
			}
			// Solve for the neutron spectrum using Gauss-Seidel
			for (int to=0; to < ngm; to++) {
				// Within-group scatter is moved to the left side, so the divisor is total minus
				// self-scatter; a group where the two are equal divides by zero.
				double  fixed = source[to];
				for (int from=0 ; from < ngm; from++) {
					if (to == from) continue;
					fixed += scatter[from][to][0] * spectrum[from];
				}
				double down = total[to] - scatter[to][to][0];
				spectrum[to] = fixed / down;
			}
			error = 0;
			for (int g=0 ; g < ngm; g++) {
				double diff = Math.abs(1-spectrum[g]/old[g]);
				if (diff > error) error = diff;
			}
			if (error < eps) break;

		}
		Oktoc.screen.ffln (" Result of infinite medium forward calculation:\n" +
				"       Outer " + outer + ", error = " + error + ", k-effective =" + keff);
		Oktoc.screen.ffln (" Result of infinite medium forward calculation:\n" +
						"       Outer " + outer + ", error = " + error + ", k-effective =" + keff);
		return spectrum;
	}

	/**
	 * Same iteration for the adjoint: chi rows are first normalized in place, permanently changing
	 * this material's chi (a zero row becomes NaN), the source is nusigf times the chi-weighted
	 * adjoint, and the sweep runs from the last group down. There is no fixed-source fallback, so
	 * nusigf must be nonzero somewhere; the printed k is the last source total before
	 * normalization.
	 */
	public double [] infiniteMediumAdjoint () {
		double [] adjoint = new double [ngm+1];
		double [] source = new double [ngm+1];
		double [] old = new double [ngm+1];
		for (int g=0 ; g < ngm; g++) {
			double sum = 0;
			for (int gp=0 ; gp < ngm; gp++) {
				sum += chi[g][gp];
			}
			for (int gp=0 ; gp < ngm; gp++) {
				chi[g][gp] /= sum;
			}
		}
	
		double mu = 0;
		for (int g=0 ; g < ngm; g++) {
			adjoint[g] = 1;
			mu += nusigf[g];
		}
		for (int g=0 ; g < ngm; g++) {
			adjoint[g] /= mu;
		}
		double error = 1e30, eps = 1e-7;
		int outer=0;
		while (error > eps) {
			outer++;
			for (int g=0 ; g < ngm; g++) {
				old[g] = adjoint[g];
			}
			// Determine the fission source
			mu = 0;
			for (int g=0 ; g < ngm; g++) {
				source[g] = 0;
				for (int gp=0 ; gp < ngm; gp++) {
					source[g] += chi[g][gp] * adjoint[gp] * nusigf[g];
				}
				mu += source[g];
			}
			for (int g=0 ; g < ngm; g++) {
				source[g] /= mu;
			}
			// Solve for the adjoint spectrum using Gauss-Seidel
			for (int g=ngm-1; g>-1 ; g--) {
				// The scatter row scatter[g][gp] couples g to the groups it scatters into, the
				// transpose of the forward sweep; the one-group data above give 2.5 again.
				double  fixed = source[g];
				for (int gp=0 ; gp < ngm; gp++) {
					if (g == gp) continue;
					fixed += scatter[g][gp][0] * adjoint[gp];
				}
				double down = total[g] - scatter[g][g][0];
				adjoint[g] = fixed / down;
			}
			// Compute the maximum relative change
			error = 0;
			for (int g=0 ; g < ngm; g++) {
				double diff = Math.abs(1-adjoint[g]/old[g]);
				if (diff > error) error = diff;
			}
			if (error < eps) break;
		}
		Oktoc.screen.ffln (" Result of infinite medium adjoint calculation:\n" +
				"       Outer " + outer + ", error = " + error + ", k-effective =" + mu);
		Oktoc.screen.ffln (" Result of infinite medium adjoint calculation:\n" +
						"       Outer " + outer + ", error = " + error + ", k-effective =" + mu);
		return adjoint;
	}

	/**
	 * Mean of xs weighted by dx over dx's length; xs must be at least as long, and a zero total
	 * weight gives NaN.
	 */
	static double average1D (double [] xs, double [] dx) {
		double average = 0, length = 0;
		for (int ix=0 ; ix < dx.length ; ix++) {
			average += dx[ix] * xs[ix];
			length += dx[ix];
		}
		return average/length;
	}
   
	/**
	 * Writes OktocXS.in: a header whose parm depends on nitawl, a title, casepath, then a
	 * composition block in which material ip gets mixture ip+1 and has its isotope ids renumbered
	 * by createCSASIInputLines.
	 */
	public static void createCSASIInput (Material [] fuels, String casepath, boolean nitawl) throws Exception {
		LimitedPrintStream ls = new LimitedPrintStream ("OktocXS.in");
		String parm = "centrm";
		if (nitawl) parm = "nitawl";
		ls.ff ("=csasi parm=@aaaaa\nOktoc-created library generation\n" + casepath + "\n", parm);
		ls.ffln ("read composition");
		for (int ip=0 ; ip < fuels.length ; ip++) {
			if (debug) screen.println (" Making material " + fuels[ip].name);
			fuels[ip].createCSASIInputLines (ip + 1, ls);
		}
		ls.ff ("end composition\nEND DATA\nEND\n");
	}
	
   /**
    * Pairs material ip with the library nuclide whose id is ip+1, the mixture number
    * createCSASIInput assigns, and attaches it to that material's first isotope only. Returns true
    * if any material's nuclide is missing; each material needs at least one isotope.
    */
   public static boolean relateMaterialsToLibraryNuclides (MGLibrary library, Material [] materials) {
	   // This loop only prints the ids, and only in debug.
	   for (int ii=0 ; ii < library.getNumberOfNuclides() ; ii++) {
		   int nucid = library.getNuclideID (ii);
		   if (debug) screen.println (" >>>>> " + nucid);
	   }
	   boolean errorsAbound = false;
	   if (debug) screen.println ("Relating problem materials to library nuclides");
      for (int ip=0 ; ip < materials.length ; ip++) {
    	  Material fuel = materials[ip];
    	  screen.println (" For material " + ip + " (" + fuel.name + ")");
    	  Isotope isos = fuel.isotopes.get(0);
    	  int position = -1;
    	  int ii;
    	  for (ii=0 ; ii < library.getNumberOfNuclides() ; ii++) {
    		  int nucid = library.getNuclideID (ii);
    		  if (debug) screen.println (" >>>>> " + nucid);
    		  if (nucid == ip + 1) {
    		     position = ii;
    		     break;
    		  }
    	  }
    	  if (position  == -1) {
			  screen.println (" >>>>> " + (ip+1) + " was not found on AMPX library ==> ERROR");
    		  if (debug) screen.println (" was not found on AMPX library ==> ERROR");
    		  if (debug) screen.println (" was not found on AMPX library ==> ERROR");
    		  errorsAbound = true;
    	  } else {
    		  if (debug) screen.println (" corresponds to AMPX library nuclide " + library.getNuclideID (position));
    		  isos.nuc = library.getNuclide (position);
    	  }
    	  
      }
      return errorsAbound;
   }

   /**
    * Matching order: exact id first; then, for ids below 1,000,000, the library id modulo
    * 1,000,000; otherwise the nuclide whose reduced id is nearest the problem id's, reduced the
    * same way. For example, a problem isotope 92236 against 1092235 and 1092238 picks 92235,
    * which differs by 1, and 1092235 against 92235 picks 92235.
    */
   public static boolean relateIsotopesToLibraryNuclides (MGLibrary library, Vector <Material> materials) {
	   boolean errorsAbound = true;
	   if (debug) screen.println ("Relating problem isotopes to library nuclides");
     for (int mat=0 ; mat < materials.size() ; mat++) {
   	  Material fuel = materials.get (mat);
   	  if (fuel == null) continue;
   	  if (debug) screen.println (" For material " + mat + " (" + fuel.name + ")");
   	  for (int ii=0 ; ii < fuel.isotopes.size() ; ii++) {
   		  Isotope problemIsotope = fuel.isotopes.get(ii);
   		  if (debug) screen.println ("   Problem isotope " + problemIsotope.name);
   		  int position = -1;
   		  int i;
   		  for (i=0 ; i < library.getNumberOfNuclides() ; i++) {
   			  int nucid = library.getNuclideID (i);
   			  if (nucid == problemIsotope.name) {
   				  position = i;
   				  break;
   			  }
   		  }
   		  // A starting distance of 1,000,000 exceeds any difference between non-negative ids
   		  // already reduced modulo 1,000,000.
   		  int closest=-1;
   		  int closestd=1000000;
   		  if (position  == -1) {
   			  for (int ipart=0 ; ipart < library.getNumberOfNuclides() ; ipart++) {
   				  int nucid = library.getNuclideID (ipart);
  				  int ll = nucid - (nucid/1000000) * 1000000;
					if (ll == problemIsotope.name) {
						position = ipart;
						break;
					}

   				  int ll1 = problemIsotope.name - (problemIsotope.name/1000000) * 1000000;
   				  ll = Math.abs (ll - ll1);
   				  if (ll < closestd) {
   					  closestd = ll;
   					  closest = ipart;
   				  }
   			  }
   		  }
   		  // With no exact or reduced match, the nearest nuclide is used and the substitution is
   		  // printed whether or not debug is set.
   		  if (position == -1) {
   			  int nucid = library.getNuclideID (closest);
   			  int ll = nucid - (nucid/1000000) * 1000000;
				screen.println ("   Problem isotope " + problemIsotope.name + " was not found on AMPX library, so replacing with " + ll);
   			  problemIsotope.nuc = library.getNuclide (closest);
   		  } else {
   			  if (debug) screen.println (" corresponds to AMPX library nuclide " + library.getNuclideID (position));
   			  problemIsotope.nuc = library.getNuclide (position);
   		  }
   		  
   	  }
     }
     return errorsAbound;
  }

	/**
	 * Collapses to range.length groups. range holds, for each new group, the old 0-based group
	 * index one past its last member, and must end with ngm. For example, ngm=4 and range {2,4}
	 * put old groups 0 and 1 in new group 0 and old groups 2 and 3 in new group 1. Each reaction
	 * becomes sum(w*x)/sum(w): totals 2 and 4 with weights 3 and 1 give (6+4)/4 = 2.5; chi rows
	 * are weighted by w*nusigf instead. A new group whose weights sum to zero ends up NaN.
	 */
	public Material collapse (double [] weights, int [] range) throws Exception {
		// Each entry of range becomes one new group, so nr is the new group count.
		int nr = range.length;

		if (debug) screen.println ("\n Collapsing into " + (nr-1) + " groups,\n");

		if (weights.length != ngm) {
			throw new Exception ("Error: The number of collapsing weights (" + weights.length +
					") is not the same as the number of groups (" + ngm + ")");
		}
		if (range[nr-1] != ngm) {
			throw new Exception ("Error: The last number of range must be number of groups (" + ngm + ")");
		}
		for (int ir=1 ; ir < nr ; ir ++) {
			if (range[ir] <= range[ir-1]) {
				throw new Exception ("Error:  Collapsing range integers must be increasing.");
			}
		}

		// Prints each new group's 1-based span of old groups when debug is set.
		int lower = 1;
		for (int ir=0 ; ir< nr ; ir++) {
			if (debug) screen.println (" New group " + (ir+1) + " covers original groups " + lower + " to " + range[ir]);
			lower = range[ir]+1;
		}

		// The new material has nr neutron groups; its Lmax and scatter order copy this material's.
		Material newMaterial = new Material (oktoc, nr);
		newMaterial.name = name + " (Collapsed to " + nr + " groups)";
		double [] wght = new double [nr];

		newMaterial.Lmax = Lmax;
		newMaterial.scatter = new double [nr][nr][Lmax+1];
		if (debug) screen.println (" nr is " + nr);
		for (int nn=0 ; nn < nr ; nn++) {
			wght[nn] = 0;
		}
		for (int g=0 ; g < ngm ; g++) {
			// newGroup maps each old group to its new one; the sums here are divided by that new
			// group's weight total below.
			int ig = newGroup (g, range);
			newMaterial.total[ig] = newMaterial.total[ig] + total[g] * weights[g];
			newMaterial.absorption[ig] = newMaterial.absorption[ig] + absorption[g] * weights[g];
			newMaterial.totalScatter[ig] = newMaterial.totalScatter[ig] + totalScatter[g] * weights[g];
			newMaterial.sigf[ig] = newMaterial.sigf[ig] + sigf[g] * weights[g];
			newMaterial.nusigf[ig] = newMaterial.nusigf[ig] + nusigf[g] * weights[g];
			wght[ig] = wght[ig] + weights[g];
			for (int h=0 ; h < ngm ; h++) {
				int igp = newGroup (h, range);
				// chi is weighted by nusigf times weight, so each collapsed row is a
				// fission-production average once divided by the collapsed nusigf times wght; rows
				// whose collapsed nusigf is 0 are left undivided.
				newMaterial.chi[ig][igp] += chi[g][h] * nusigf[g] * weights[g];
				for (int l=0 ; l < Lmax+1 ; l++) {
					newMaterial.scatter[ig][igp][l] = newMaterial.scatter[ig][igp][l] + scatter[g][h][l] * weights[g];
				}
			}
		}
		for (int nu=0 ; nu < nr ; nu++) {
			newMaterial.total[nu] = newMaterial.total[nu] / wght[nu];
			newMaterial.absorption[nu] = newMaterial.absorption[nu] / wght[nu];
			newMaterial.totalScatter[nu] = newMaterial.totalScatter[nu] / wght[nu];
			newMaterial.sigf[nu] = newMaterial.sigf[nu] / wght[nu];
			newMaterial.nusigf[nu] = newMaterial.nusigf[nu] / wght[nu];
			for (int g=0 ; g < nr; g++) {
				if (newMaterial.nusigf[nu] != 0) newMaterial.chi[nu][g] /= newMaterial.nusigf[nu] * wght[nu];
				for (int l=0; l < Lmax+1; l++) {
					newMaterial.scatter[nu][g][l] = newMaterial.scatter[nu][g][l] / wght[nu];
				}
			}
		}
		// Absorption, removal, diffusion and the emission Gj are rebuilt from the collapsed totals,
		// scatter and fission rather than averaged. The diffusion line reads P1 scatter, so Lmax
		// must be at least 1.
		for (int g=0 ; g < nr ; g++) {
			newMaterial.absorption[g] = newMaterial.total[g];
			newMaterial.totalScatter[g] = 0;
			newMaterial.removal[g] = newMaterial.total[g] - newMaterial.scatter[g][g][0];
			newMaterial.diffusion[g] = 1./(3.*newMaterial.total[g] - newMaterial.scatter[g][g][1]);
			newMaterial.adjointAbsorption[g] = newMaterial.total[g];
			for (int gp=0 ; gp < nr ; gp++) {
				newMaterial.Gj[g] += newMaterial.nusigf[gp] * newMaterial.chi[gp][g];
				newMaterial.totalScatter[g] += newMaterial.scatter[g][gp][0];
				newMaterial.absorption[g] -= newMaterial.scatter[g][gp][0];
				newMaterial.adjointAbsorption[g] -= newMaterial.scatter[gp][g][0];
			}
		}
		return newMaterial;
	}

   /**
    * Card isotopic entry: the id splits into z = id/1000 and a = id mod 1000, and atomFraction
    * starts as mass percent over a, with a standing in for the mass. 92235 at 20 gives z 92, a 235
    * and 0.0851; an id ending in 000 has a = 0 and an infinite atomFraction.
    */
   class IsotopeMassFraction {
      int iso=0, z=0, a=0;
      double massFraction = 0, atomFraction = 0;
      boolean used = false;
      
      IsotopeMassFraction (int iso, double massFraction) {
         this.iso = iso;
         z = iso;
         z /= 1000;
         a = iso - 1000*z;
         this.massFraction = massFraction;
         atomFraction = this.massFraction / a;
			if (debug) screen.println (" IsotopeMassFraction made " + iso + " fraction " + massFraction);
			if (debug) screen.println (" z is " + z + " and a is " + a);
		}
   }
   
   /**
    * Returns the first new group whose bound exceeds i: with range {2,4}, 0 and 1 map to 0 and 2
    * and 3 to 1; a negative i, or one at or past the last bound, throws.
    */
   private static int newGroup (int i, int [] range) throws Exception {
   	int g = -1;
   	if (i > -1) {
   		for (int ir=0 ; ir < range.length ; ir ++) {
   			if (i < range[ir]) {
   				return ir;
   			}
   		}
   	}
   	throw new Exception (
   			"Error: The group passed to newGroup is out of range.\n" + "    Called group " + i + " not in range" +
   			" 0 to " + range[range.length-1]);
   }

	/**
	 * Does not read this material. The fractions are normalized in place, so the caller's array
	 * changes: {1,3} becomes {0.25,0.75}. Lmax is the smallest across materials, and diffusion is
	 * averaged directly rather than recomputed. Each chi row is averaged with the weights
	 * fraction times nusigf, so it stays a spectrum.
	 */
	public Material smear (double [] fraction, Material [] materials) throws Exception {

		if (debug) screen.println ("\n Smearing the cross sections\n");

		if (fraction.length != materials.length) {
			throw new Exception ("Error: The number of smearing fractions weights (" + fraction.length +
					") is not the same as the number of materials (" + materials.length + ")");
		}
		double total = 0;
		int ngm = materials[0].ngm;
		// Starts high so the smallest Lmax among the materials wins; scatter moments above it are
		// dropped.
		int lmax = 10000;
		for (int im=0 ; im < fraction.length ; im++) {
			total += fraction[im];
			Material m = materials[im];
			if (m.ngm != ngm) {
				throw new Exception ("Error: Material " +  m.name +
						" does not have the same number of groups (" + m.ngm + ") as the first material (" + ngm + ")");
			}
			if (lmax > m.Lmax) lmax = m.Lmax;
		}
		if (total == 0) {
			throw new Exception ("Error: Sum of smearing fractions is zero.");
		}
		for (int im=0 ; im < fraction.length ; im++) {
			fraction[im] /= total;
		}

		// The result has the first material's group count and no gamma groups; every field is
		// averaged directly, Gj and removal included.
		Material smears = new Material (oktoc, ngm);
		smears.Lmax = lmax;
		smears.scatter = new double [ngm][ngm][lmax+1];
		for (int im=0 ; im < fraction.length ; im++) {
			Material m = materials[im];
			if (debug) screen.println (" Material " + im + " fraction " + fraction[im]);
			if (debug) screen.println (m.toString());
			for (int g=0 ; g < ngm; g++) {
				if (debug) screen.println (" Group " + g);
				if (debug) screen.println (" Tot1 " + m.total[g]);
				smears.total[g] += m.total[g] * fraction[im];
				smears.absorption[g] += m.absorption[g] * fraction[im];
				smears.totalScatter[g] += m.totalScatter[g] * fraction[im];
				smears.removal[g] += m.removal[g] * fraction[im];
				smears.diffusion[g] += m.diffusion[g] * fraction[im];
				smears.sigf[g] += m.sigf[g] * fraction[im];
				smears.nusigf[g] += m.nusigf[g] * fraction[im];
				smears.adjointAbsorption[g] += m.adjointAbsorption[g] * fraction[im];
				smears.Gj[g] += m.Gj[g] * fraction[im];
				for (int gp=0 ; gp < ngm ; gp++) {
					// With equal fractions and nusigf 0.2 and 0, the division below leaves the
					// first material's chi row; a row whose smeared nusigf is 0 keeps its weighted
					// sums.
					smears.chi[g][gp] += m.chi[g][gp] * m.nusigf[g] * fraction[im];
					for (int l=0 ; l < lmax+1 ; l++) {
						smears.scatter[g][gp][l] += m.scatter[g][gp][l] * fraction[im];
					}
				}
			}
		}
		for (int g=0 ; g < ngm; g++) {
			for (int gp=0 ; gp < ngm ; gp++) {
				if (smears.nusigf[g] != 0) smears.chi[g][gp] /= smears.nusigf[g];
			}
		}
		return smears;
	}

	/**
	* Collapse a regular 1-D vector.
	*
	* @param weight - the weights to collapse with.
	* @param range - the boundaries of the new groups
	*             (must be increasing, ending with the length of the old vector)
	* @param vector - the old 1-D vector.
	*/
	public static double [] collapseVector (double [] weight, int [] range, double [] vector) throws Exception {
		// Same checks and grouping as collapse: vector {2,4} with weight {3,1} and range {2} gives
		// {(6+4)/4} = {2.5}; a new group with zero weight sum gives NaN.
		int nr = range.length;

		if (debug) screen.println ("\n Collapsing into " + (nr-1) + " groups,\n");

		if (weight.length != vector.length) {
			throw new Exception ("Error: The number of collapsing weights (" + weight.length +
					") is not the same as the length of vector (" + vector.length + ")");
		}
		if (range[nr-1] != vector.length) {
			throw new Exception ("Error: The last number of range must be vector length (" + vector.length + ")");
		}
		for (int ir=1 ; ir < nr ; ir ++) {
			if (range[ir] <= range[ir-1]) {
				throw new Exception ("Error:  Collapsing range integers must be increasing.");
			}
		}

		int lower = 1;
		for (int ir=0 ; ir< nr ; ir++) {
			if (debug) screen.println (" New group " + (ir+1) + " covers original groups " + lower + " to " + range[ir]);
			lower = range[ir]+1;
		}

		double [] smeared = new double [nr];
		double [] wght = new double [nr];
		if (debug) screen.println (" nr is " + nr);
		for (int nn=0 ; nn < nr ; nn++) {
			wght[nn] = 0;
		}
		for (int v=0 ; v < vector.length ; v++) {
			int iv = newGroup (v, range);
			smeared[iv] = smeared[iv] + vector[v] * weight[v];
			wght[iv] = wght[iv] + weight[v];
		}
		for (int nu=0 ; nu < nr ; nu++) {
			smeared[nu] = smeared[nu] / wght[nu];
		}
		return smeared;
	}

	/**
	 * Returns 0 while nusigf is unallocated; the other single-value accessors here, except total,
	 * throw NullPointerException in that case.
	 */
	public double nusigf (int group) {
		if (nusigf == null) return 0;
		return nusigf[group];
	}

	public double sigf (int group) {
		return sigf[group];
	}

	public double INVtotal (int group) {
		return INVtotal[group];
	}

	public double absorption (int group) {
		return absorption[group];
	}

	public double totalScatter (int group) {
		return totalScatter[group];
	}

	public double removal (int group) {
		return removal[group];
	}

	public double diffusion (int group) {
		return diffusion[group];
	}

	public double adjointAbsorption (int group) {
		return adjointAbsorption[group];
	}

	public double total (int group) {
		if (total == null) return 0;
		return total[group];
	}

	public double Gj (int group) {
		return Gj[group];
	}

	public double emissionBias (int group) {
		return emissionBias[group];
	}

	public double forwardCollisionBias (int group) {
		return forwardCollisionBias[group];
	}

	public double adjointCollisionBias (int group) {
		return adjointCollisionBias[group];
	}

	/**
	 * Decided by group 0 alone.
	 */
	public boolean isFissionable () {
		if (nusigf[0] > 0) return true;
		return false;
	}

	public double scatter (int from, int to, int legendre) {
		return scatter[from][to][legendre];
	}

	public double chi (int from, int to) {
		return chi[from][to];
	}

	public IntegerPDF forwardFissionEnergyPDF (int ii) {
		return forwardFissionEnergyPDF[ii];
	}

	public IntegerPDF forwardScatterEnergyPDF (int ii) {
		return forwardScatterEnergyPDF[ii];
	}

	public IntegerPDF adjointFissionEnergyPDF (int ii) {
		return adjointFissionEnergyPDF[ii];
	}

	public IntegerPDF adjointScatterEnergyPDF (int ii) {
		return adjointScatterEnergyPDF[ii];
	}

	public AngularPDF angularPDF (int from, int to) {
		return angularPDF[from][to];
	}

   /**
    * Builds cross sections from the first isotope's nuclide alone, without its number density,
    * then derives the same arrays as mixCrossSections. ngm and igm must be set, and total is
    * filled for igm groups. Returns Lmax, which can only grow here.
    */
   public int readCrossSections ()  throws Exception {
	   if (debug) screen.println (" readCrossSections for material " + name + " with ngm " + ngm);

	   // First, make arrays
	   
	   total  = new double [ngm];
	   
	   Gj = new double [ngm+1];
	   nusigf = new double [ngm+1];
	   sigf = new double [ngm+1];
	   chi = new double [ngm+1][ngm+1];
	   // chi0 is sized by igm, not ngm.
	   chi0 = new double [igm+1];
	   angularPDF = new AngularPDF [ngm+1][ngm+1];
	   
		// Sum up the cross sections...
		MGNuclide nuc = isotopes.get(0).nuc;

		if (debug) screen.ffln (" igm " + igm + ", igm " + igm + ", ipm " + ipm);

		// Record total
		MGReaction totalReaction = nuc.getNeutronXS (MT.NTOTAL);
		// A nuclide without a total reaction leaves total at 0, which makes INVtotal infinite
		// below.
		if (totalReaction != null) {
			double []tot = totalReaction.getXS ();
			for (int g=0 ; g < igm ; g++) {
				this.total[g] = tot[g];
			}
		}

		// Record scatter and chi and nusigF and Simga F

		MGReaction nuReaction = nuc.getNeutronXS (MT.NUBAR);

		if (nuReaction != null) {

			// When nu-bar exists, the chi spectrum is read without a null check, so the nuclide
			// must carry both.
			double []fissionSpectrum = nuc.getNeutronXS (MT.NCHI).getXS();
			double []nu = nuReaction.getXS ();
			MGReaction forReaction = nuc.getNeutronXS (MT.NFISSION);
			// A total fission reaction is used alone; otherwise up to four partial fission
			// reactions are each added to sigf, nusigf and chi.
			if (forReaction != null) {
				double []f = forReaction.getXS ();
				for (int g=0 ; g < igm ; g++) {
					nusigf[g] = f[g];
				}
				for (int g=0 ; g < igm ; g++) {
					sigf[g] = f[g];
				}
				for (int g=0 ; g < igm ; g++) {
					nusigf[g] *= nu[g];
					for (int gp=0 ; gp < igm ; gp++) {
						this.chi[g][gp] += nusigf[g] * fissionSpectrum[gp];
					}
				}
				// Normalization of chi is done below
			} else {
				MGReaction sigfReaction = nuc.getNeutronXS (MT.NFISSION1);
				if (sigfReaction != null) {
					double []sigf = sigfReaction.getXS ();
					for (int g=0 ; g < igm ; g++) {
						this.sigf[g] += sigf[g];
						nusigf[g] += nu[g] * sigf[g];
						for (int gp=0 ; gp < igm ; gp++) {
							this.chi[g][gp] += nu[g] * sigf[g] * fissionSpectrum[gp];
						}
					}
				}
				sigfReaction = nuc.getNeutronXS (MT.NFISSION2);
				if (sigfReaction != null) {
					double []sigf = sigfReaction.getXS ();
					for (int g=0 ; g < igm ; g++) {
						this.sigf[g] += sigf[g];
						nusigf[g] += nu[g] * sigf[g];
						for (int gp=0 ; gp < igm ; gp++) {
							this.chi[g][gp] += nu[g] * sigf[g] * fissionSpectrum[gp];
						}
					}
				}
				sigfReaction = nuc.getNeutronXS (MT.NFISSION3);
				if (sigfReaction != null) {
					double []sigf = sigfReaction.getXS ();
					for (int g=0 ; g < igm ; g++) {
						this.sigf[g] += sigf[g];
						nusigf[g] += nu[g] * sigf[g];
						for (int gp=0 ; gp < igm ; gp++) {
							this.chi[g][gp] += nu[g] * sigf[g] * fissionSpectrum[gp];
						}
					}
				}
				sigfReaction = nuc.getNeutronXS (MT.NFISSION4);
				if (sigfReaction != null) {
					double []sigf = sigfReaction.getXS ();
					for (int g=0 ; g < igm ; g++) {
						this.sigf[g] += sigf[g];
						nusigf[g] += nu[g] * sigf[g];
						for (int gp=0 ; gp < igm ; gp++) {
							this.chi[g][gp] += nu[g] * sigf[g] * fissionSpectrum[gp];
						}
					}
				}
			}
		}

		// scatter gets this nuclide's own order plus one on the Legendre axis; if Lmax is already
		// higher, the l < lmax+1 guard keeps reads and writes inside that axis.
		double [][][] scat = nuc.getScat();
		int lmax = nuc.getLegendreOrder ();

		scatter = new double [ngm+1][ngm+1][lmax+1];
		if (lmax > Lmax) Lmax = lmax;

		for (int g=0 ; g < ngm ; g++) {
			for (int gp=0 ; gp < ngm ; gp++) {
				for (int l=0 ; l < Lmax+1 ; l++) {
					if (l < lmax+1) scatter[g][gp][l] += scat[g][gp][l];
				}
			}
		}
		// Each chi row was accumulated as nusigf times spectrum, so dividing by nusigf and then by
		// the row sum normalizes it: nusigf 0.3 and spectrum {0.6, 0.4} give {0.18, 0.12}, then
		// {0.6, 0.4}. A row with a negative sum is left as is.
		for (int g=0 ; g < ngm ; g++) {
			double totalFrom = 0;
			for (int gp=0 ; gp < ngm ; gp++) {
				if (nusigf[g] != 0) this.chi[g][gp] /= nusigf[g];
				totalFrom += this.chi[g][gp];
			}
			if (totalFrom != 0) {
				if (totalFrom > 0) {
					for (int gp=0 ; gp < ngm ; gp++) {
						this.chi[g][gp] /= totalFrom;
					}
				}
			} else {
				// A row that sums to zero puts its whole weight in group 0.
				this.chi[g][0] = 1;
			}
		}

		// The derived arrays are allocated fresh, so the sums below start from 0.
		INVtotal = new double [ngm+1];
		absorption = new double[ngm+1];
		totalScatter = new double[ngm+1];
		removal = new double[ngm+1];
		diffusion = new double[ngm+1];
		adjointAbsorption = new double[ngm+1];
		// Set last ones
		if (debug) screen.println (" total length is " + total.length);
		if (debug) screen.println (" absorption length is " + absorption.length);
		// absorption is total minus the P0 out-scatter row sum and adjointAbsorption total minus
		// the column sum; removal subtracts only self-scatter. With total 1.0 and row {0.6, 0.2}
		// for group 0: absorption 0.2, removal 0.4.
		for (int g=0 ; g < ngm; g++) {
			this.absorption[g] = total[g];
			this.totalScatter[g] = 0;
			this.removal[g] = total[g] - scatter[g][g][0];
			// Reads the P1 self-scatter, so the scatter order must be at least 1.
			this.diffusion[g] = 1. / (3 * total[g] - scatter[g][g][1]) ;
			this.adjointAbsorption[g] = total[g];
			Gj[g] = 0;
			for (int gp=0 ; gp < ngm; gp++) {
				// Gj collects the fission emission into group g from every source group.
				Gj[g] += nusigf[gp] * chi[gp][g];
				absorption[g] -= scatter[g][gp][0];
				this.totalScatter[g] += scatter[g][gp][0];
				this.adjointAbsorption[g] -= scatter[gp][g][0];
			}
			INVtotal[g] = 1 / total[g];
		}
		return Lmax;
	}

	/**
	 * Mixes macroscopic cross sections from every isotope, each weighted by its numberDensity:
	 * scatter first, then total, fission, chi and gamma total, then the chi normalization and
	 * derived arrays. Every isotope needs its nuc, ngm must cover neutron plus gamma groups, igm
	 * and ipm are reset from the nuclide data, and Lmax is returned.
	 */
	public int mixCrossSections ()  throws Exception {
	   if (debug) screen.println (" mixCrossSections for material " + name + " with ngm " + ngm);

	   // First, make arrays
	   
	   total  = new double [ngm];
	   
	   Gj = new double [ngm+1];
	   nusigf = new double [ngm+1];
	   sigf = new double [ngm+1];
	   chi = new double [ngm+1][ngm+1];
	   chi0 = new double [igm+1];
	   angularPDF = new AngularPDF [ngm+1][ngm+1];
	   
		// Sum up the cross sections...

	   scatter = new double [ngm+1][ngm+1][ndiv];
		double [] fromScat = new double [ngm];

		for (int ii=0 ; ii < isotopes.size() ; ii++) {
			Isotope isotope = isotopes.get(ii);
			double conc = isotope.numberDensity;
			if (debug) screen.println(" iso.nuc " + isotope.nuc);
			if (debug) screen.ff(" Isotope " + ii + " is " + isotope.name + " with density " + conc);
			if (debug) screen.println(" and nuc " + (isotope.nuc));
			MGNuclide nuc = isotope.nuc;
			// A missing nuclide stops the mix with an error naming the isotope and material.
			if (nuc == null) throw new Exception ("ERROR: Cross section library does not have " + isotope.name + " from material " + number);
			// Reduces the nuclide's own id modulo 1,000,000 in place, which every material sharing
			// that nuclide sees; a second reduction leaves it unchanged.
			nuc.nucid = nuc.nucid - (nuc.nucid/1000000) * 1000000;
			if (debug) screen.println ("  " + ii  + " " + nuc.nucid + " N = " + conc);
			if (debug) screen.println ("  " + ii + " " + nuc.nucid + " N = " + conc);
			double [][][] scat = nuc.getScat();
			int lmax = nuc.getLegendreOrder ();
			if (lmax > Lmax) Lmax = lmax;
			for (int g=0 ; g < ngm ; g++) {
				for (int gp=0 ; gp < ngm ; gp++) {
					fromScat[g] += conc * scat [g][gp][0];
					for (int l=0 ; l < Lmax+1 ; l++) {
						// Each isotope's moments are added up to its own order; the axis length
						// ndiv caps the order that fits.
						if (l < lmax+1) scatter[g][gp][l] += conc * scat[g][gp][l];
					}
				}
			}
		}

		// Record total, chi, nusigF and Sigma F

		for (int ii=0 ; ii < isotopes.size() ; ii++) {
			Isotope isotope = isotopes.get(ii);
			double conc = isotope.numberDensity;
			if (debug) screen.println(" iso.nuc " + isotope.nuc);
			if (debug) screen.ff(" Isotope " + ii + " is " + isotope.name + " with density " + conc);
			if (debug) screen.println(" and nuc " + (isotope.nuc));
			MGNuclide nuc = isotope.nuc;
			nuc.nucid = nuc.nucid - (nuc.nucid/1000000) * 1000000;
			if (debug) screen.println ("  " + ii  + " " + nuc.nucid + " N = " + conc);
			if (debug) screen.println ("  " + ii + " " + nuc.nucid + " N = " + conc);
			// Record total in neutron and photon flavor
			MGReaction totalReaction = nuc.getNeutronXS (MT.NTOTAL);
			if (totalReaction != null) {
				double []tot = totalReaction.getXS ();
				// igm is reset from each nuclide's total length, so the last isotope with a total
				// reaction sets it, and the fission loops below use it.
				igm = tot.length;
				for (int g=0 ; g < igm ; g++) {
					this.total[g] += conc * tot[g];
				}
			}

			MGReaction nuReaction = nuc.getNeutronXS (MT.NUBAR);
			if (debug) screen.ff (" nu reaction is ");
			if (nuReaction != null) {

				double []fissionSpectrum = nuc.getNeutronXS (MT.NCHI).getXS();
				double []nu = nuReaction.getXS ();
				MGReaction forReaction = nuc.getNeutronXS (MT.NFISSION);
				if (forReaction != null) {
					double []f = forReaction.getXS ();
					for (int g=0 ; g < igm ; g++) {
						this.sigf[g] += conc * f[g];
						nusigf[g] += conc * f[g] * nu[g];
						if (debug) screen.ffln (" group " + g + " fission is " + f[g] + " den is " + conc + " nusigf " + nusigf[g]);
					}
					for (int g=0 ; g < igm ; g++) {
						for (int gp=0 ; gp < igm ; gp++) {
							// chi accumulates fission production times spectrum over isotopes, so
							// after normalization each row is the production-weighted spectrum:
							// production 0.3 with {1,0} and 0.1 with {0,1} give {0.75, 0.25}.
							this.chi[g][gp] += conc * f[g] * nu[g] * fissionSpectrum[gp];
						}
					}
					// Take care of the rest after looping through the isotopes...
				} else {
					MGReaction sigfReaction = nuc.getNeutronXS (MT.NFISSION1);
					if (sigfReaction != null) {
						double []sigf = sigfReaction.getXS ();
						for (int g=0 ; g < igm ; g++) {
							this.sigf[g] += conc * sigf[g];
							nusigf[g] += conc * nu[g] * sigf[g];
							for (int gp=0 ; gp < igm ; gp++) {
								this.chi[g][gp] += conc * nu[g] * sigf[g] * fissionSpectrum[gp];
							}
						}
					}
					sigfReaction = nuc.getNeutronXS (MT.NFISSION2);
					if (sigfReaction != null) {
						double []sigf = sigfReaction.getXS ();
						for (int g=0 ; g < igm ; g++) {
							this.sigf[g] += conc * sigf[g];
							nusigf[g] += conc * nu[g] * sigf[g];
							for (int gp=0 ; gp < igm ; gp++) {
								this.chi[g][gp] += conc * nu[g] * sigf[g] * fissionSpectrum[gp];
							}
						}
					}
					sigfReaction = nuc.getNeutronXS (MT.NFISSION3);
					if (sigfReaction != null) {
						double []sigf = sigfReaction.getXS ();
						for (int g=0 ; g < igm ; g++) {
							this.sigf[g] += conc * sigf[g];
							nusigf[g] += conc * nu[g] * sigf[g];
							for (int gp=0 ; gp < igm ; gp++) {
								this.chi[g][gp] += conc * nu[g] * sigf[g] * fissionSpectrum[gp];
							}
						}
					}
					sigfReaction = nuc.getNeutronXS (MT.NFISSION4);
					if (sigfReaction != null) {
						double []sigf = sigfReaction.getXS ();
						for (int g=0 ; g < igm ; g++) {
							this.sigf[g] += conc * sigf[g];
							nusigf[g] += conc * nu[g] * sigf[g];
							for (int gp=0 ; gp < igm ; gp++) {
								this.chi[g][gp] += conc * nu[g] * sigf[g] * fissionSpectrum[gp];
							}
						}
					}
				}
			}
			MGReaction totalGammaReaction = nuc.getGammaXS (MT.GTOTAL);

			if (totalGammaReaction != null) {
				double []gtot = totalGammaReaction.getXS ();
				// Gamma totals go after the neutron groups, so igm plus ipm must not exceed ngm,
				// the length of total.
				ipm = gtot.length;
				for (int g=0 ; g < ipm ; g++) {
					this.total[igm+g] += conc * gtot[g];
				}
			}
		}
		// Same chi normalization as readCrossSections.
		for (int g=0 ; g < ngm; g++) {
			double totalFrom = 0;
			for (int gp=0 ; gp < ngm; gp++) {
				if (nusigf[g] != 0) this.chi[g][gp] /= nusigf[g];
				totalFrom += this.chi[g][gp];
			}
			if (totalFrom != 0) {
				if (totalFrom > 0) {
					for (int gp=0 ; gp < ngm; gp++) {
						this.chi[g][gp] /= totalFrom;
					}
				}
			} else {
				this.chi[g][0] = 1;
			}
		}

		INVtotal = new double [ngm+1];
		absorption = new double[ngm+1];
		totalScatter = new double[ngm+1];
		removal = new double[ngm+1];
		diffusion = new double[ngm+1];
		adjointAbsorption = new double[ngm+1];
		// Set last ones
		for (int g=0 ; g < ngm; g++) {
			// Same derived quantities as readCrossSections; diffusion needs the mixed order to be
			// at least 1.
			this.absorption[g] = total[g];
			this.removal[g] = total[g] - scatter[g][g][0];
			this.diffusion[g] = 1. / (3 * total[g] - scatter[g][g][1]) ;
			this.adjointAbsorption[g] = total[g];
			Gj[g] = 0;
			for (int gp=0 ; gp < ngm; gp++) {
				Gj[g] += nusigf[gp] * chi[gp][g];
				absorption[g] -= scatter[g][gp][0];
				this.totalScatter[g] += scatter[g][gp][0];
				this.adjointAbsorption[g] -= scatter[gp][g][0];
			}
			INVtotal[g] = 1 / total[g];
		}
		return Lmax;
	}

   /**
    * Calls mixCrossSections on every non-null entry in order, so nuclides must already be
    * attached.
    */
   public static void mixAllCrossSections 	(MGLibrary h5, Vector <Material> materials
    		) throws Exception {
    	if (debug) screen.println ("Making macroscopic cross sections for all materials");
      for (int ip=0 ; ip < materials.size() ; ip++) {
    	  Material problem = materials.get(ip);

    	  if (problem != null) {
    		  if (debug) screen.println (" Making macro for material " + problem.name);
    		  problem.mixCrossSections ();
    	  }
      }
   }
   
   /**
    * Drops trailing zeros but always keeps index 0: {1,0,2,0,0} becomes {1,0,2} and {0,0} becomes
    * {0}.
    */
   double [] reduceZeros (double [] old) {
	   // Find the trailing zeros on old vector
	   int realSize = old.length;
	   for (int ii=old.length-1 ; ii>0 ; ii--) {
		   if (old[ii] == 0) {
			   realSize--;
		   } else {
			   break;
		   }
	   }
	   double [] New = new double [realSize];
	   for (int ii=0 ; ii < realSize ; ii++) {
		   New[ii] = old[ii];
	   }
	   return New;
   }

   /**
    * Replaces the group data with one group built from a total and a scatter value at Lmax 0;
    * nusigf, chi, Gj, removal, diffusion and the other PDFs keep whatever they held, and igm is
    * unchanged.
    */
   public void makeOneGroup (double totalXS, double scatterXS) throws Exception {
	   Lmax = 0;

	   ngm = 1;

	   total = new double[ngm];
	   total[0] = totalXS;
	   
	   absorption = new double [ngm];
	   totalScatter = new double [ngm];
	   absorption[0] = totalXS - scatterXS;
	   
	   scatter = new double[ngm][ngm][Lmax+1];
	   scatter[0][0][0] = scatterXS;
	   
	   totalScatter[0] = scatterXS;

	   forwardScatterEnergyPDF = new IntegerPDF[1];
	   double [] data = {1.};
	   forwardScatterEnergyPDF[0] = new IntegerPDF (data, 0);
	   
	   angularPDF = new AngularPDF [ngm][ngm];
	   // Moments 1 then zeros, the same form createDistributions passes after dividing by P0, with
	   // no higher-order terms.
	   double [] moment = { 1., 0., 0., 0., 0., 0., };
	   angularPDF[0][0] = new AngularPDF (null, moment, number, 0, 0, 0);
   }

   /**
    * Reads the xsdir jar entry into the static mass table. The list starts on the line after one
    * whose trimmed text begins with atomic and stops at the first line containing a slash, with
    * whole id/mass pairs on each line. More than 4000 pairs overrun the arrays.
    */
   void readXsdir (JarFile jarf) throws Exception {
	   InputStream is = jarf.getInputStream (jarf.getJarEntry ("xsdir"));
	   BufferedReader br = new BufferedReader (new InputStreamReader (is));
	   
	   String line = br.readLine ();
	   boolean inAwtList=false;
	   int count = 0;
	   while (line != null) {
		   // The slash test comes before parsing, so the line that ends the list is not parsed.
		   if (line.indexOf("/") != -1) {
			   inAwtList = false;
		   }
		   if (inAwtList) {
			   StringTokenizer st = new StringTokenizer (line);
			   boolean nuclide = true;
			   while (st.hasMoreTokens()) {
				   String token = st.nextToken();
				   // The id/mass toggle restarts on each line, so a pair must not span lines.
				   if (nuclide) {
					   iawt[count] = Integer.parseInt(token);
				   } else {
					   awt[count] = Double.parseDouble (token);
					   count++;
				   }
				   nuclide = !nuclide;
			   }
		   }
		   // Set after the parse step, so the atomic line itself is never read as data.
		   if (line.trim().startsWith("atomic")) {
			   inAwtList = true;
		   }
		   line = br.readLine();
	   }
	   nawt = count;
   }

   /**
    * Linear search of the xsdir table, which must already be loaded; DrawnLine.findAtomicMass is a
    * separate lookup used by the other methods.
    */
   double findAtomicMass (int isoNumber) throws Exception {
	   for (int ii=0 ; ii < nawt ; ii++) {
		   if (isoNumber == iawt[ii]) {
			   return awt[ii];
		   }
	   }
	   throw new Exception ("Error: No atomic mass for " + isoNumber + " in XSDIR");
   }

	/**
	 * Appends m's isotopes with densities multiplied by factor. The multiplication is done on the
	 * Isotope objects m still holds, so m's own densities change too.
	 */
	public void add (Material m, double factor) {
		if (debug) screen.println (" Isotopes before:");
		Vector <Isotope> isotopes1 = new Vector <> ();
		for (int ii=0 ; ii < isotopes.size() ; ii++) {
			isotopes1.add (isotopes.get(ii));
		}
		for (int ii=0 ; ii < m.isotopes.size() ; ii++) {
			isotopes1.add (m.isotopes.get(ii));
			isotopes1.get(isotopes1.size()-1).numberDensity *= factor;
		}
		isotopes = isotopes1;
	}

	/**
	 * Parses a name followed by id/value pairs, then fills each isotope's massFraction and
	 * atomFraction plus atomCount, massCount and atomicMass. If no value is positive, the values
	 * are taken as negated mass amounts, otherwise as atom amounts; numberDensity keeps the raw
	 * entry in both cases.
	 */
	void processMaterial (String line) throws Exception {
		LimitedPrintStream lps = new LimitedPrintStream (System.out);
		StringTokenizer st = new StringTokenizer (line);
		String materialName = st.nextToken();
		lps.println (" Material: " + materialName);
		boolean percentFlag = true;
		while (st.hasMoreTokens()) {
			String isotope = st.nextToken();
			// Each id must be followed by its value, or nextToken throws.
			String fraction = st.nextToken();
			int iso = Integer.parseInt (isotope);
			double pct = Double.parseDouble (fraction);
			if (pct > 0) percentFlag = false;
			lps.ffln (" Pair: @iiiii @e.eeeeeeeeee", iso, pct);
			isotopes.add (new Isotope (iso, pct));
		}

		if (percentFlag) {
			System.out.println (" isotopes entered by mass");
			// Enter the isotopes by mass fraction
			massCount = 0;
			// With -0.2 for 92235 and -0.8 for 92238 at masses 235 and 238: massCount 1, mass
			// fractions 0.2 and 0.8, atom counts 0.000851 and 0.003361, atom fractions 0.202 and
			// 0.798, atomicMass 237.4.
			for (int i=0 ; i < isotopes.size() ; i++) {
				Isotope isotope = isotopes.get(i);
				massCount += - isotope.numberDensity;
			}
			lps.println ("\n Total relative mass count is " + massCount);
			// First, set the mass fractions
			lps.println ("Mass fractions:");
			for (int i=0 ; i < isotopes.size() ; i++) {
				Isotope isotope = isotopes.get(i);
				isotope.massFraction = - isotope.numberDensity / massCount;
				lps.ffln ("     @iiiii @.ffffff ", isotope.name, isotope.massFraction);
			}
			// Next, determine the atom fractions
			atomCount = 0;
			for (int i=0 ; i < isotopes.size() ; i++) {
				Isotope isotope = isotopes.get(i);
				double tatma = findAtomicMass (isotope.name);
				atomCount += - isotope.numberDensity / tatma;
			}
			lps.println ("\n Atom count (original entry / isotope atomic mass is " + atomCount);
			lps.println ("Atom fractions:");
			for (int i=0 ; i < isotopes.size() ; i++) {
				Isotope isotope = isotopes.get(i);
				double tatma = findAtomicMass (isotope.name);
				isotope.atomFraction = - isotope.numberDensity / tatma / atomCount;
				lps.ffln ("     @iiiii @.ffffff ", isotope.name, isotope.atomFraction);
			}
			// Now, compute the total atomic mass
			atomicMass = 0;
			for (int i=0 ; i < isotopes.size() ; i++) {
				Isotope isotope = isotopes.get(i);
				double tatma = findAtomicMass (isotope.name);
				atomicMass += isotope.atomFraction * tatma;
			}
			lps.println ("  Material atomic mass per nucleon is " + atomicMass);
			atomCount *= avogadro;
		} else {
			System.out.println (" isotopes entered by atoms");
			// Enter the isotopes by atom fraction
			atomCount = 0;
			// With positive entries, atom fractions are the entries over their sum, and massCount
			// comes out as atomCount times atomicMass.
			for (int i=0 ; i < isotopes.size(); i++) {
				Isotope isotope = isotopes.get(i);
				atomCount += isotope.numberDensity;
			}
			lps.println ("\n Total relative atom count is " + atomCount);
			lps.println ("Atom fractions:");
			for (int i=0 ; i < isotopes.size() ; i++) {
				Isotope isotope = isotopes.get(i);
				isotope.atomFraction = isotope.numberDensity / atomCount;
				lps.ffln ("     @iiiii @.ffffff ", isotope.name, isotope.atomFraction);
			}
			// Now, compute the total atomic mass
			atomicMass = 0;
			for (int i=0 ; i < isotopes.size() ; i++) {
				Isotope isotope = isotopes.get(i);
				double tatma = findAtomicMass (isotope.name);
				atomicMass += isotope.atomFraction * tatma;
			}
			lps.println ("  Material atomic mass per nucleon is " + atomicMass);
			// Determine the mass density
			massCount = 0;
			for (int i=0 ; i < isotopes.size() ; i++) {
				Isotope isotope = isotopes.get(i);
				double tatma = findAtomicMass (isotope.name);
				massCount += isotope.atomFraction * atomCount * tatma;
			}
			lps.println ("\n Mass count (original entry x isotope atomic mass is " + massCount);
			lps.println ("Mass fractions:");
			for (int i=0 ; i < isotopes.size() ; i++) {
				Isotope isotope = isotopes.get(i);
				double tatma = findAtomicMass (isotope.name);
				isotope.massFraction = isotope.atomFraction * atomCount * tatma / massCount;
				lps.ffln ("  @iiiii @.ffffff ", isotope.name, isotope.massFraction);
			}
			atomCount *= avogadro;
		}

	}

	/**
	 * Handles the rest of a solution card: mix=, vol_frac= and rho[compound]=value set the number,
	 * volume fraction, compound name and concentration; temperature=, density=?, end and solution
	 * tokens are ignored, and anything else is taken as isotope/percent pairs. It then reads the
	 * compound from infile like the card constructor, scales it to the requested 92235
	 * concentration, and adds a water material holding the remaining volume to
	 * Oktoc.tempMaterials.
	 */
	void readSolution (StringTokenizer st, Koffi infile) throws Exception {

		System.out.println ("\n******** in Material.readSolution ****");
		System.out.println (" Remaining tokens are:");
      int ticker=0;
      
   	double vf = 0, rho = 0, solutionFraction = 0; 
   	Vector dummies = new Vector ();
   	while (st.hasMoreTokens()){
   		String entry = st.nextToken().toLowerCase();
   		
   		screen.ffln (" Token " + ticker + " is  " + entry);

   		// Tokens are already lowercase, so the keys match regardless of input case.
   		if (entry.startsWith ("mix=")) {
   			number = Integer.parseInt (entry.substring (4));
   			System.out.println ("   mixture number is " + number);

			} else if (entry.startsWith ("temperature=")) {
				System.out.println ("   Ignoring token <" + entry + ">");
			} else if (entry.startsWith ("density=?")) {
				System.out.println ("   Ignoring token <" + entry + ">");
			} else if (entry.startsWith ("end")) {
				System.out.println ("   Ignoring token <" + entry + ">");
			} else if (entry.startsWith ("solution")) {
				System.out.println ("   Ignoring token <" + entry + ">");
			} else if (entry.startsWith ("vol_frac=")) {
   			vf = Double.parseDouble (entry.substring (9));
				System.out.println ("   volume fraction is " + vf);
			} else if (entry.startsWith ("rho")) {
				// rho[uo2f2]=250 gives name uo2f2 and rho 250; the +2 skips the bracket and the
				// equals sign.
				int bracket1 = entry.indexOf ("[");
				int bracket2 = entry.indexOf ("]");
				name = entry.substring (bracket1+1, bracket2);
				// uo2(no3)2 is renamed uo2no32, the form noParen produces.
				if (name.compareTo ("uo2(no3)2") == 0) {
					name = "uo2no32";
				}
				System.out.println ("   name is <" + name + ">");
				rho = Double.parseDouble (entry.substring (bracket2+2));
				System.out.println ("   concentration is " + rho);
			} else {
				// Unmatched tokens are kept in order for pairing below; an odd leftover is
				// ignored.
				dummies.add (entry);
   		}
   		ticker++;
   	}

   	if (dummies.size() > 0) {
   		double massTotal = 0;
   		for (int id=0 ; id < dummies.size() ; id++) {
   			String i = (String)dummies.get(id);
   			System.out.println (" Isotope token " + id + " is <" + i + ">");
     		}
			// Same mass-percent to atom-fraction handling as the card constructor.
			for (int im=0 ; im < dummies.size()/2 ; im++) {
				int iso = Integer.parseInt ((String)dummies.get(2*im));
				if (debug) screen.ff (" Isotope " + iso);
				double mf = oktoc.parseDouble ("Isotopic breakdown from solutions", (String)dummies.get (2*im+1));
				if (debug) screen.ffln (" has mass percentage " + mf);
				IsotopeMassFraction im1 = new IsotopeMassFraction (iso, mf);
				imf.add (im1);
				massTotal += im1.atomFraction;
			}
			for (int im=0 ; im < imf.size() ; im++) {
				imf.get(im).atomFraction /= massTotal;
			}
   	}

		// READ ISOTOPICS FROM CROSS SECTION FILE
   		String errorMessage = "";
			// From here to the catch the steps match the card constructor: alias lookup, vf
			// scaling and the isotopic-breakdown replacement, with errors rethrown under
			// errorMessage.
			try {
				if (debug) screen.ffln (" Looking in cross section data file for material " + name);
				errorMessage = "ERROR! Material " + name + " not found in " + infile.fileName + "\n";
				String[] entries = infile.readStrings (name);

				while (entries.length == 1) {
					entries = infile.readStrings (entries[0]);
				}

				if (debug) screen.ffln (" Found it");
				if (debug) for (int ie=0 ; ie < entries.length ; ie++) {
					screen.ffln (" Entry " + ie + " is " + entries[ie]);
				}

				isotopes = new Vector <Isotope> ();
				for (int ii=0 ; ii < entries.length/2 ; ii++) {
					int iso = (int) Double.parseDouble (entries[2*ii]);
					double den = vf * oktoc.parseDouble ("Later in Material", entries[2*ii + 1]);
					Isotope isotope = new Isotope (iso, den);
					isotopes.add (isotope);
				}
			if (imf.size() != 0) {

			if (debug) screen.println (" Checking that no isotope is repeated in list of " + imf.size ());
			for (int imf1=1; imf1 < imf.size() ; imf1++) {
				IsotopeMassFraction i1 = imf.get(imf1);
				if (debug) screen.println ("  Checking " + i1.iso);
				for (int imf2=0; imf2 < imf1 ; imf2++) {
					IsotopeMassFraction i2 = imf.get(imf2);
					if (debug) screen.println ("     ..against " + i2.iso);
					if (i1.iso == i2.iso) {
						errorMessage = "ERROR in Material.readSolution:\n\n Isotope " + i1.iso + " in material card appears more than once in the isotope list.";
						throw new Exception ();
					}
				}
			}
			if (debug) screen.println (" ...none does");

			if (debug) screen.println (" Checking that all isotopes beging with same z");
			int z = -1;
			for (int im=0 ; im < imf.size() ; im ++)	{
				IsotopeMassFraction i = imf.get(im);
				if (im == 0) {
					z = i.z;
				} else {
					errorMessage = "ERROR: Isotopics in material card do not all have the same Z";
					if (i.z != z) throw new Exception ();
				}
			}
			if (debug) screen.println (" ...they do and that z is " + z);

			if (debug) screen.println (" Checking that all isotopes add up to 100");
			double percent = 0;
			for (int im=0 ; im < imf.size(); im++) {
				percent += imf.get (im).massFraction;
			}
			if (Math.abs (percent - 100) > .001) {
				errorMessage = "ERROR: Isotopics in material card do not add to 100.";
				throw new Exception ();
			}
			if (debug) screen.println (" ...they do");

			Vector <Isotope> newIsotopes = new Vector <Isotope> ();
			double z_count = 0;
			double z_mass = 0;
			for (int ii=0 ; ii < isotopes.size() ; ii++) {
				Isotope isotope = isotopes.get(ii);
				if (debug) screen.println (" For isotope " + isotope.name);
				if (debug) screen.println (" ...comparing " + isotope.name/1000 + " and " + z);
				if (isotope.name/1000 == z) {
					if (debug) screen.println (" ...it matches, so adding its numberDensity");
					z_count += isotope.numberDensity;
					z_mass += isotope.numberDensity * DrawnLine.findAtomicMass (isotope.name);
					if (debug) screen.println (" ...sum so far is " + z_count);
				} else {
					if (debug) screen.println (" ...it does not match, so adding the isotope as it is");
					newIsotopes.add (isotope);
				}
			}
			double newDensity = z_mass / DrawnLine.avogadro;
			System.out.println (" The density is " + (newDensity));

			double newCount = 0;
			for (int im=0 ; im < imf.size() ; im ++) {
				IsotopeMassFraction i = imf.get(im);
				Isotope newIso = new Isotope (i.iso, i.atomFraction * z_count);
				newCount += i.atomFraction * DrawnLine.findAtomicMass (newIso.name) * z_count;
			}
			double newMass = newCount / DrawnLine.avogadro;
			System.out.println (" New atom mass is " + newMass);

			for (int im=0 ; im < imf.size() ; im ++) {
				IsotopeMassFraction i = imf.get(im);
				if (debug) screen.println ("Now adding isotope that IS in isotope list: " + i.iso +
						" with atom count " + i.atomFraction * z_count * newDensity / newMass);
				newIsotopes.add (new Isotope (i.iso, i.atomFraction * z_count * newDensity / newMass));
			}

			isotopes = new Vector <Isotope> ();
			for (int ii=0 ; ii < newIsotopes.size() ; ii++) {
				isotopes.add (newIsotopes.get(ii));
			}
			}

			} catch (Exception e) {
				throw new Exception (errorMessage);
			}

		// Now, we have to adjust these for the amount of u235 in the system...
		System.out.println ("  Okay. I got this far in readSolution.\n The extra variables are:\n   concentration = " + rho +
				"\n  volumeFraction = " + vf);

		System.out.println ("    Left to itself, the material is:");
		print (screen);
		// Finds the 92235 number density; the mass density summed on the way covers only the
		// isotopes scanned up to it and is only printed.
		double u235Count = 0;
		double density = 0;
		for (int ii=0 ; ii < isotopes.size() ; ii++) {
			Isotope isotope = isotopes.get(ii);
			density += isotope.numberDensity * DrawnLine.findAtomicMass (isotope.name) / DrawnLine.avogadro;
			if (isotope.name == 92235) {
				u235Count = isotope.numberDensity;
				break;
			}
		}
		System.out.println (" The u235 atom count is: " + u235Count);
		double u235Density = u235Count * DrawnLine.findAtomicMass (92235) / DrawnLine.avogadro;
		System.out.println ("   which is a U235 density of " + u235Density + " g/cc");
		System.out.println ("   out of a total density of " + density + " g/cc");

		// Scales the compound so its 92235 mass density equals rho/1000 in the solution. The
		// isotopes already carry vf, so u235Density/vf is the pure compound's; for example, a
		// pure-compound 92235 density of 0.5 with rho 100 gives a fraction of 0.2. A compound with
		// no 92235 divides by zero here.
		solutionFraction = rho / 1000 / u235Density * vf;
		System.out.println (" The resulting volume fraction of the " + name + " is " + solutionFraction + ".  Applying it.");
		for (int ii=0 ; ii < isotopes.size() ; ii++) {
			isotopes.get(ii).numberDensity *= solutionFraction;
		}
		System.out.println (" Giving the rest to the water.");
		// rhoMutant divides the compound's fraction before it is taken from the water share; it
		// stays 1 for compounds other than the two fitted ones.
		double rhoMutant = 1;
		if (name.compareTo ("uo2no32") == 0) {
        	// A fifth-order fit in rho, replaced by 2.4 above 600; a modal dialog reports the
        	// value and blocks until it is closed.
        	rhoMutant = -1.36328e-13 * rho*rho*rho*rho*rho + 2.33511e-10*rho*rho*rho*rho - 1.51784e-07*rho*rho*rho + 4.615e-05*rho*rho -.00634133*rho + 2.7148;
   			if (rho > 600) {
   				rhoMutant = 2.4;
   			}
   			JOptionPane.showMessageDialog (null,
   					"SOLN: The U-235 density correct; water VF assumes " + ((int)(1000 * rhoMutant))/1000. + " compression of UO2(NO3)2 on a fit of DAC-100 data.",
   					"Approximate solution contents", 
   					JOptionPane.INFORMATION_MESSAGE);
   		}
   		// A fourth-order fit for this compound, replaced by 1 above 999, also reported in a modal
   		// dialog.
   		if (name.compareTo ("uo2f2") == 0) {
				rhoMutant = -8.2284e-12*rho*rho*rho*rho + 2.01781e-08*rho*rho*rho - 1.69883e-05*rho*rho + 0.00470323*rho + 1.3672;
   			if (rho > 999) {
   				rhoMutant = 1;
   			}
   			JOptionPane.showMessageDialog (null,
   					"SOLN: The U-235 density correct; water VF assumes " + ((int)(1000 * rhoMutant))/1000. + " compression of UO2F2 on a fit of DAC-100 data.",
   					"Approximate solution contents",
   					JOptionPane.INFORMATION_MESSAGE);
   		}

		// The water card gives the volume left after the compound, scaled by vf: solutionFraction
		// 0.1, rhoMutant 1 and vf 1 give 0.9. Parsed by the card constructor, its fields fall on
		// tokens 1 to 3, and end on token 4 closes the breakdown at once.
		String materialCard = new String ("h2o " + number + " " + (1 - solutionFraction/rhoMutant) * vf +  " 293 end");

		// The water is a separate Material with the same number, kept in the static
		// Oktoc.tempMaterials list.
		Material mater = new Material (oktoc, infile, materialCard, screen);
		Oktoc.tempMaterials.add (mater);
	}

	/**
	 * Reads number, mass density, an isotope count, that many id/density pairs, an added-density
	 * factor, a temperature that is not used further, and end, appending the isotopes to the
	 * current list; any other final token throws.
	 */
	void readAtom (StringTokenizer st, Koffi inp) throws Exception {

		System.out.println ("\n******** in Material.readAtom ****");
      number = Integer.parseInt (st.nextToken());
	   double density = Double.parseDouble (st.nextToken());
	   int numberIsos = Integer.parseInt (st.nextToken());
	   for (int is=0 ; is < numberIsos ; is++) {
	         Isotope isotope = new Isotope (Integer.parseInt (st.nextToken()), Double.parseDouble (st.nextToken()));
	         isotopes.add (isotope);
	   }
      double addDensityOfThisMaterial = Double.parseDouble (st.nextToken());
      double temperature = Double.parseDouble (st.nextToken());
      String endString = st.nextToken().toLowerCase();
      
      if (endString.compareTo ("end") != 0) {
    	  throw new Exception ("ERROR: In Material.readAtom, there are entries beyond temperature. Not coded yet.");
   	  } 
      // currentMassDensity sums the mass density. The scale factor makes the final
      // mass density density*addDensity; for example, a mass of 2.0 with density 4 and addDensity
      // 0.5 scales by 1.
      double currentMassDensity = 0;
   	for (int i=0 ; i < isotopes.size() ; i++) {
   		Isotope isotope = isotopes.get(i);
   		currentMassDensity += isotope.numberDensity * DrawnLine.findAtomicMass (isotope.name) / DrawnLine.avogadro;
   	}

      for (int ii=0 ; ii < isotopes.size() ; ii++) {
    	  	Isotope isotope = isotopes.get(ii);
    	  	isotope.numberDensity *= density / currentMassDensity * addDensityOfThisMaterial;
      }
	}
}

import java.io.PrintStream;
import java.util.Vector;

/*********************************************************************

  MGLibrary.java

  Multigroup library of cross sections and group data
  */
public class MGLibrary {

	boolean debug = false;
		
	/**
	 * Number of equal-width buckets across the log-energy range of each particle's group
	 * boundaries.
	 */
	final static int HASHLENGTH = 1000;
	double eNmin, eNmax, lNmin, lNmax;	// energy and lethargy, minimum and maximum for neutrons
	double ePmin, ePmax, lPmin, lPmax;	// energy and lethargy, minimum and maximum for photons

	int nnuc;   // Number of nuclides in the library
	int igm;    // Number of neutron groups
	public int iftg;   // Number of energy group structures
	int msn;    // Order of scattering (0=p0, 1=p1, etc.)
	int ipm;    // Number of photon groups

	MT mtlist = new MT();
	
	String title;
	Vector nuclides = new Vector();
	double[] neutronEnergyBoundaries;
	double[] photonEnergyBoundaries;
	double[] neutronLethargyBoundaries;
	double[] photonLethargyBoundaries;
	public double[] responseFunction;
	/**
	 * Bucket tables built lazily by setNHash and setPHash; each entry is a boundary index where
	 * the group search starts. They are built once, so replacing a boundary array later needs its
	 * table set back to null.
	 */
	int[] nhash, phash;
	
	static int MICRO =0, MACRO =1;
	public static int NEUTRON=0, PHOTON=1;

	public static void main(String[] args){
	}

	//////////////////////////  MCNP library reader////////////////////////

	
	public void readKOFFILibrary (PrintStream screen, String filename) throws Exception
	{
		Koffi kof = new Koffi(filename);
		throw new Exception (" ERROR: Not implemented yet.");
	}
	
	
	public int getNumberOfNuclides()
	{
		return nuclides.size();
	}
	
	public MGNuclide getNuclide(int n)
	{
		return (MGNuclide)(nuclides.get(n));
	}


	/**
	 * Returns the index in nuclides, not the ID, and -1 if absent.
	 */
	public int findNuclide (int ZAID)
	{
		for (int lcv=0; lcv<nuclides.size(); lcv++){
			MGNuclide lnuc = (MGNuclide)(nuclides.get(lcv));
			if( lnuc.nucid == ZAID) return lcv;
		}
		return -1;
	}	
	
	public String getNuclideName(int n)
	{
		// Only the upper end is checked; a negative n throws from Vector.get.
		if (n >= nuclides.size()) return "(beyond end of nuclide list)";
		MGNuclide nuc = (MGNuclide)(nuclides.get(n));
		return nuc.name;
	}	
	
	public int getNuclideID(int n)
	{
		if (n >= nuclides.size()) return -1;
		MGNuclide nuc = (MGNuclide)(nuclides.get(n));
		return nuc.nucid;
	}	

	public String getNuclideDescription(int n)
	{
		if (n >= nuclides.size()) return "(beyond end of nuclide list)";
		MGNuclide nuc = (MGNuclide)(nuclides.get(n));
		return nuc.description;
	}	
	
	public void printXS(int nuclideNumber, int xsID)
	{
		MGNuclide nuc =  (MGNuclide)(nuclides.get(nuclideNumber));
		MGReaction mgr = nuc.getNeutronXS(xsID);
		if (mgr != null) mgr.print(mtlist);
	}
	
	public double[] getXS (int nuclideIndex, int xsID)
	{
		MGNuclide nuc = (MGNuclide)(nuclides.get(nuclideIndex));
		MGReaction mgr = nuc.getNeutronXS(xsID);
		if (mgr != null) return mgr.getXS();
		else return null;
	}
	
	public double[] getTotal(int nuclideIndex)
	{
		return getXS(nuclideIndex, MT.NTOTAL);
	}

	public double[] getFission(int nuclideIndex)
	{
		return getXS(nuclideIndex, MT.NFISSION);
	}

	public double[] getChi(int nuclideIndex)
	{
		return getXS(nuclideIndex, MT.NCHI);
	}
	
	public double[] getNu(int nuclideIndex)
	{
		return getXS(nuclideIndex, MT.NUBAR);
	}
	
	public double[] getNufission(int nuclideIndex)
	{
		// Element-wise product, or null if either reaction is missing; nu must be at least as long
		// as fiss. Example: fission 2.0, 1.0 and nu 2.5, 2.4 give 5.0, 2.4.
		double[] fiss =  getXS(nuclideIndex, MT.NFISSION);
		double[] nu = getXS(nuclideIndex, MT.NUBAR);
		if (fiss == null || nu == null ) return null;
		double[] nuf = new double[fiss.length];
		for (int lcv=0; lcv<fiss.length; lcv++){
			nuf[lcv] = fiss[lcv] * nu[lcv];
		}
		return nuf;
	}
	
	public double[][][] getScat(int nuclideIndex)
	{
		MGNuclide nuc = (MGNuclide)(nuclides.get(nuclideIndex));
		return nuc.getScat();
	}
	
	
	public int getNumberOfNeutronGroups()
	{
		return igm;
	}
	
	public int getNumberOfPhotonGroups()
	{
		return ipm;
	}

	public int getNumberOfGroups()
	{
		// Neutron groups come first in the combined numbering; photon group p is index igm+p.
		return igm+ipm;
	}
	
	double[] getNeutronMidpointEnergies()
	{
		// Geometric mean of each group's bounds. Example: 1.0E6 and 1.0E4 give 1.0E5.
		double[] d = new double[neutronEnergyBoundaries.length-1];
		for (int lcv=0; lcv<d.length; lcv++){
			d[lcv] = Math.sqrt(neutronEnergyBoundaries[lcv]*neutronEnergyBoundaries[lcv+1]);
		}
		return d;
	}

	public double[] getPhotonEnergies()
	{
		return photonEnergyBoundaries;
	}

	public double[] getPhotonLethargies()
	{
		return photonLethargyBoundaries;
	}
	
	public double[] getNeutronEnergies()
	{
		return neutronEnergyBoundaries;
	}
	
	public double[] getNeutronLethargies()
	{
		return neutronLethargyBoundaries;
	}
	
	/**
	 * Boundaries are in descending order with index 0 highest, and group g lies between boundaries
	 * g and g+1. Energies above the top boundary go to group 0, and those below the bottom go to
	 * the last group. An energy equal to a boundary falls into the group below it. Returns -1 if
	 * the scan finds no group.
	 */
	public int getGroup( double energy, int particle) throws Exception 
	{
		int g=-1;
		if ( particle == NEUTRON ){
			if (nhash == null) setNHash();
			int NNG = neutronEnergyBoundaries.length;
			if (energy > neutronEnergyBoundaries[0]) return 0;
			if (energy < neutronEnergyBoundaries[NNG-1]) return NNG-2;

			g = getNHash(energy)+1;
			if (debug) System.out.println( " getGroup hash "+g );
			for (int i=g; i < NNG; i++){
				if ( energy > neutronEnergyBoundaries[i]) {
					// there it is
					return i-1;
				}
			}
		} else if (particle == PHOTON){
			if (phash == null) setPHash();
			int NPG = photonEnergyBoundaries.length;
			if (energy > photonEnergyBoundaries[0]) return igm;

			if (debug) System.out.println("**** mglibrary "+NPG+" low "+photonEnergyBoundaries[NPG-1]+" high "+photonEnergyBoundaries[0]+" energy "+energy);
			if (energy < photonEnergyBoundaries[NPG-1]) return neutronEnergyBoundaries.length + NPG-3;
			g = getPHash(energy)+1;
			// Photon groups are offset by igm in the combined numbering.
			for (int i=g; i < NPG; i++){
				if ( energy > photonEnergyBoundaries[i]) {
					// there it is
					return igm + i -1;
				}
			}
		} else throw new Exception (" Error in MGLibrary.getGroup.  Do not understand particle type "+particle);
		
		// I didn't successfully find it.
		return -1;
	}

	public void setNHash() throws Exception 
	{
		int j, lcv;
		double g, energy;
		nhash = new int[HASHLENGTH+2];
		int NNG = neutronEnergyBoundaries.length;
		for (lcv = 0; lcv< NNG; lcv++)if (debug) System.out.println(" i " + lcv + " " + neutronEnergyBoundaries[lcv] + " " + Math.log(neutronEnergyBoundaries[lcv]));

		eNmax = neutronEnergyBoundaries[0];     // Lethargies are flipped-spectrum
		lNmax = Math.log(eNmax);               // Lethargies are flipped-spectrum
		eNmin = neutronEnergyBoundaries[NNG-1];
		lNmin = Math.log(eNmin);
		if (debug) System.out.println(" min " + eNmin + " " + lNmin);
		if (debug) System.out.println(" max " + eNmax + " " + lNmax);

		// fill hashing array with energy boundary arrival info
		//    locate arrival site of incident energy "e"
		g = (lNmax-lNmin) / HASHLENGTH;
		// Bucket j stands for exp(lNmin + j*g), and nhash[j] is the index just before the first
		// boundary below it, so bucket 0, at the lowest boundary, maps to NNG-1. Boundaries must
		// be positive for the logarithm. Example: boundaries from 1.0E7 to 1.0E-5 span about 27.6
		// in log, so g is about 0.0276. The table runs two buckets past HASHLENGTH, since getNHash
		// picks bucket HASHLENGTH+1 for an energy at the top boundary.
		for (j=0; j < nhash.length; j++) {
			energy = Math.exp(lNmin + (j * g));
			for (lcv = 0; lcv < NNG-1; lcv++){
				if ( energy > neutronEnergyBoundaries[lcv+1]) break;    // found the energy group location
			}
			nhash[j] = lcv;      // store energy group location
			if (debug) System.out.println(" " + j + " " + nhash[j] + " " + neutronEnergyBoundaries[lcv] + " " + energy);
		}
	}
	
	int getNHash( double energy)
	{
		// The +1 picks the bucket at or above the energy, so its entry never points past the
		// energy's group.
		int a =  (int)((Math.log(energy) - lNmin)/(lNmax-lNmin)*HASHLENGTH)+1;
		if (debug) System.out.println( " in getNHash "+energy+" "+Math.log(energy)+" "+a+" "+nhash[a]);
		return nhash[a];
	}

	public void setPHash() throws Exception 
	{
		int j, lcv;
		double g, energy;
		phash = new int[HASHLENGTH+2];
		int NPG = photonEnergyBoundaries.length;
		for (lcv = 0; lcv< NPG; lcv++)if (debug) System.out.println(" i " + lcv + " " + photonEnergyBoundaries[lcv] + " " + Math.log(photonEnergyBoundaries[lcv]));
		ePmax = photonEnergyBoundaries[0];       // Lethargies are flipped-spectrum
		lPmax = Math.log(ePmax);               // Lethargies are flipped-spectrum
		ePmin = photonEnergyBoundaries[NPG-1];
		lPmin = Math.log(ePmin);
		if (debug) System.out.println(" min " + ePmin + " " + lPmin);
		if (debug) System.out.println(" max " + ePmax + " " + lPmax);

		// fill hashing array with energy boundary arrival info
		// locate arrival site of incident energy "e"
		g = (lPmax-lPmin) / HASHLENGTH;
		// Same layout as setNHash, over the photon boundaries.
		for (j=0; j < phash.length; j++) {
			energy = Math.exp(lPmin + (j * g));
			for (lcv = 0; lcv < NPG-1; lcv++){
				if ( energy > photonEnergyBoundaries[lcv+1]) break;    // found the energy group location
			}
			phash[j] = lcv;      // store energy group location
			if (debug) System.out.println(" " + j + " " + phash[j] + " " + photonEnergyBoundaries[lcv] + " " + energy);
		}
	}
	
	int getPHash( double energy)
	{
		int a = (int) ((Math.log(energy) - lPmin)/(lPmax-lPmin)*HASHLENGTH) +1;
		if (debug) System.out.println( " in getPHash "+energy+" "+Math.log(energy)+" "+a+" "+phash[a]);
		return phash[a];
	}


	/**
	 * Samples uniformly within group newG as upper - rand*(upper-lower). Example: bounds 2.0 and
	 * 1.0 with rand 0.25 give 1.75. The incoming energy is scaled by 1.0E6 and used only when a
	 * photon stays in its group.
	 */
	public double getEnergy (int oldG, int newG, double energy, int particle, double rand) throws Exception
	{
		int t = 0;
		
		if (t != 0) System.out.println(" Debug in MGLibrary.getEnergy is on");
		
		energy = energy * 1.0E6;
		if (t != 0) System.out.println(" energy in ev is "+energy);

		if ( particle == NEUTRON ) {
			
			if (t != 0) System.out.println("  Neutron");
			if (t!=0) System.out.println( " Groups changed from "+oldG+" to "+newG );
			if (t != 0) System.out.println("   so upper is "+neutronEnergyBoundaries[newG]);
			if (t != 0) System.out.println("  and lower is "+neutronEnergyBoundaries[newG+1]);
			return neutronEnergyBoundaries[newG] - 
			rand*(neutronEnergyBoundaries[newG]-neutronEnergyBoundaries[newG+1]);
		
		} else if (particle == PHOTON){
			
			if (t != 0) System.out.println("  Photon");
			// A photon that changes group samples across the whole new group.
			if (newG != oldG ){
				int newGp = newG - igm;   //Photon energy group
				if (t!=0) System.out.println( " Groups changed from "+oldG+" to "+newGp );
				if (t != 0) System.out.println("   so upper is "+photonEnergyBoundaries[newGp]);
				if (t != 0) System.out.println("  and lower is "+photonEnergyBoundaries[newGp+1]);
				return photonEnergyBoundaries[newGp] - 
				rand*(photonEnergyBoundaries[newGp]-photonEnergyBoundaries[newGp+1]);
			} else {
				// A photon that stays in its group samples between the scaled incoming energy and
				// the group's lower bound, so its energy never rises.
				int newGp = newG - igm;   //Photon energy group
				if (t!=0) System.out.println( " Groups remained from "+oldG+" to "+newGp );
				if (t != 0) System.out.println("   so upper is "+energy);
				if (t != 0) System.out.println("  and lower is "+photonEnergyBoundaries[newGp+1]);
				return energy - rand*(energy-photonEnergyBoundaries[newGp+1]);
			}
		
		} else throw new Exception (" Error in MGLibrary.getGroup.  Do not understand particle type "+particle);
	}

	/**
	 * Same sampling without the in-group case; newG uses the combined numbering, with photons
	 * offset by igm.
	 */
	public double getEnergy (int newG, int particle, double rand) throws Exception
	{
		if ( particle == NEUTRON ) {
			return neutronEnergyBoundaries[newG] - 
			rand*(neutronEnergyBoundaries[newG]-neutronEnergyBoundaries[newG+1]);
		}
		else if ( particle == PHOTON ) { 
			int newGp = newG - igm;   //Photon energy group
			return photonEnergyBoundaries[newGp] - 
			rand*(photonEnergyBoundaries[newGp]-photonEnergyBoundaries[newGp+1]);
		} else throw new Exception (" Error in MGLibrary.getGroup.  Do not understand particle type "+particle);
	}
}

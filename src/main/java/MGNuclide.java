import java.io.IOException;
import java.util.Vector;

// MGNuclide
/** Base class for macroscopic data, e.g., weight-averaged cross sections <br>
 *  Contains code that is invariant, e.g., doesn't depend on macro data format */
public abstract class MGNuclide extends Nuclide {
	// nuclide data
	/** Length of P-0 total scattering matrix */	 int lensct;
	/** Max length of any P-l array in total transfer matrix */	int maxlen;
	/** 1-D Neutron data vector */  Vector neutron1d = new Vector();
	/** 1-D Gamma data vector */	Vector gamma1d = new Vector();
	/** Scattering matrix */	double[][][] scatter;
	
	
	//=========== These methods are pretty much format and problem independent
    /** Print one-dimensional data */
	public void print1DCrossSections() {
	    // The counts are refreshed from the vector sizes here, so printParameters shows the values
	    // stored by the last call to this method.
	    num1dn = neutron1d.size(); num1dg = gamma1d.size();
	    System.out.println(" num1dn "+num1dn+" num1dg "+num1dg);
		if (num1dn>0) {   // neutron data exists
		    System.out.println("neutron 1d size "+neutron1d.size());
		    // Every element is cast to MGReaction, so any other type in the vector throws
		    // ClassCastException.
		    for (int i=0; i<neutron1d.size(); i++){
		        ((MGReaction)neutron1d.get(i)).print(mtlist);
		    }
		}
		if (num1dg>0) {   // gamma data exists
			for (int i=0; i<gamma1d.size(); i++){
				((MGReaction)gamma1d.get(i)).print(mtlist);
			}
		}
	}

	/** Print two-dimensional cross section data */
	public void print2DCrossSections() {
		LimitedPrintStream lps = new LimitedPrintStream(System.out);
		lps.println("\n\n  2D Scattering matrix");
		lps.ffln("From  To   Value");
		int newline=0;
		// Both indices run over lib.igm+lib.ipm groups, so scatter needs at least that size in its
		// first two dimensions and ipnorder+1 in its third.
		for (int i=0;i<lib.igm+lib.ipm;i++)
			for (int j=0;j<lib.igm+lib.ipm;j++) {
				// Pairs whose P-0 term is zero are skipped whole, even if higher-order terms are
				// nonzero.
				if (scatter[i][j][0]==0.0f) continue;
				lps.ff(" @ii @ii ",i+1,j+1);
				// The counter resets for each pair so its values start right after the From/To
				// columns.
				newline=0;
				for (int m=0; m<ipnorder+1; m++) {
					lps.ff("@ee.eeeeeeeee ",scatter[i][j][m]);
					newline++;
					// Output wraps after five values; with ipnorder 7 the eight values print as 5,
					// then 3 on an indented line.
					if (newline==5) {
						lps.ffln("");
						// The indent is skipped when the last value ends a line, so no blank
						// continuation line is started.
						if (m != ipnorder) lps.ff("         ");
						newline=0;
					}
				}
				if (newline != 0) lps.ffln("");
			}
	}
	
	/** @return  neutron scattering cross-section matrix */
	public double[][][] getScat() {
		// This returns the array itself, so changes made by a caller alter this nuclide's data.
		return scatter;
	}
	
	/** Print parameter values */
	public void printParameters() {
		System.out.println("\n ========================================================\n");
		type(nucid,"Nuclide number");
		type(description,"Nuclide description");
		type(name,"Nuclide name");
		type(ipnorder,"Scattering order");
		type(num1dn,"Number of 1D neutron processes");
		type(num1dg,"Number of 1D photon processes");
		type(aMass,"Atomic mass");
		type(za,"ZAID number");
		type(fispwr,"Fission power");
		type(cappwr,"Capture power");
		type(lensct,"Length of P-0 total scattering matrix");
		type(maxlen,"Max length of any P-l array in total transfer matrix");
		type(ifastn,"ENDF MAT for fast neutron data");
		type(ithrmn,"ENDF MAT for thermal neutron data");
		type(igamma,"ENDF MAT for gamma data");
		type(igmprd,"ENDF MAT for gamma production data");
		type(numrec,"Number of records in this set");
	}
	
	/**
	 * Each parameter prints as "  label: value".
	 */
	private void type(int i, String s) {System.out.print("  ");System.out.println(s+": "+i);}
	private void type(double f, String s) {System.out.print("  ");System.out.println(s+": "+f);}
	private void type(String t, String s) {System.out.print("  ");System.out.println(s+": "+t);}

	
	
	
	//=========== These methods require format and/or problem specific details
    /** Load MGNuclide parameters from specified source */
	public abstract void readParameters() throws IOException;
	
    /** Load one-dimensional cross section data */
	public abstract void read1DCrossSections() throws IOException;
	
    /** Load two-dimensional cross section data */
    public abstract void read2DCrossSections() throws IOException;
    
    /** Skip one-dimensional data */
    public abstract void skip1DCrossSections() throws IOException;
    
    /** Skip two-dimensional data */
    public abstract void skip2DCrossSections() throws IOException;
	
    /** @param mt
     * @return MGReaction based on mt */
	public abstract MGReaction getNeutronXS(int mt);
	
	
	/** @param mt
	 * @return MGReaction based on mt */
	public abstract MGReaction getGammaXS(int mt);
	
	
	
} // end class MGNuclide

/** Isotope with stoichiometric coefficient */
public class Isotope {
	/** Nuclide name (as ZAID) */  public int name;
	/** Multiplier for number density of isotopes */  public double numberDensity;
	/** Atom fraction */ public double atomFraction;
	/** Mass fraction */ public double massFraction;
	/** Its cross sections in the problem's library */ public MGNuclide nuc;
	
	/** Create isotope with nuclide name and multiplier for number density */
	public Isotope(int name, double numberDensity) {
	    // nuc is not set here and stays null until a caller assigns it.
	    this.name=name;
	    // numberDensity keeps the raw card entry, negative when the material was given by mass;
	    // the fractions stay zero until MMaterial.processMaterial sets them.
	    this.numberDensity=numberDensity;
	}
	
	/** Print description to specified destination */
	public void print(LimitedPrintStream lps) {
		// Only the ZAID and the raw entry are printed, not the fractions.
		lps.ffln("     @iiiiii @e.eeeeeeeee",this.name, this.numberDensity);
	}

}

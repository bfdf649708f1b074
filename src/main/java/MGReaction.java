/** Stores a multigroup cross section */
public class MGReaction {
    /** Holds reaction cross sections */
    double [] xs;
    /** Macroscopic reaction number */
    int mt;
    /** Number of cross section data points */
    int groups;
    /** Mode of interaction (NEUTRON, GAMMA, PHOTON) */
    int type;
    /** Neutron particle type specifier */
    static int NEUTRON=1;
    /** Gamma particle type specifier */
    static int GAMMA=2;
    /** Photon particle type specifier */    
	static int PHOTON=GAMMA;
    /** @return cross section array */
    public double[] getXS() {return xs;}
	/** Print cross section vector */
	void print(MT m) {
		// The title comes from the MT table passed in, looked up by this reaction's mt.
		System.out.println("\n  "+getType()+" Reaction type "+mt+" ("+MGReaction.getMT(m,mt)+")");
		// The first groups entries are printed, so xs must hold at least groups values.
		for (int i=0;i<groups;i++)System.out.println("  Group "+(i+1)+": "+xs[i]);
	}
	/** Translation from reaction number to reaction description */
    static String getMT(MT m, int n) {return m.getTitle(n);}
    /** @return Reaction type description */
	String getType() {
		if (type==NEUTRON) return new String("Neutron");
		// PHOTON equals GAMMA, so both print as "Photon".
		if (type==GAMMA) return new String("Photon");
		return new String("(Unknown particle)");
	}
} // end class  MGReaction

// Nuclide
/** Base class of a library nuclide: its identifiers and parameters, format independent.
 *  A reader such as AMPXNuclide fills the fields; MGNuclide adds the cross sections. */
public class Nuclide {
	/** Nuclide number on the library (its ZA, e.g. 92235) */	int nucid;
	/** Legendre order of the scattering matrices (1 means P0 and P1) */	int ipnorder;
	/** Number of 1-D neutron reactions */	int num1dn;
	/** Number of 1-D photon reactions */	int num1dg;
	/** ENDF MAT of the fast neutron data */	int ifastn;
	/** ENDF MAT of the thermal neutron data */	int ithrmn;
	/** ENDF MAT of the photon data */	int igamma;
	/** ENDF MAT of the photon production data */	int igmprd;
	/** Number of records in the nuclide's set */	int numrec;
	/** Free-text description */	String description;
	/** Short name */	String name;
	/** Atomic mass (in neutron masses) */	double aMass;
	/** ZA as a real */	double za;
	/** Energy released per fission */	double fispwr;
	/** Energy released per capture */	double cappwr;
	/** Library the nuclide was read from */	MGLibrary lib;
	/** Prints details while reading when true */	boolean print = false;
	/** Reaction titles by MT number, for printing */	MT mtlist = new MT();

	/** @return the Legendre order of the scattering matrices */
	public int getLegendreOrder() {
		// Returns ipnorder unchanged, the highest Legendre index rather than a count of moments: 1
		// stands for two moments, P0 and P1. It stays 0 until a reader fills the field.
		return ipnorder;
	}
} // end class Nuclide

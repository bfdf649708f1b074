import java.util.Vector;

// Provide definitions of some of the standard MT numbers.
// This is for information only.
// / The class uses a vector to store the MT data.
public class MT {
	// / Vector container for Table of Contents descriptors.
	Vector entry = new Vector();

	/**
	 * An instance of MTEntry class to hold MT descriptions
	 */
	private class MTEntry {
		/**
		 * An integer to hold MT number
		 */
		int number;
		/**
		 * A String to hold a short title of an MT reaction
		 */
		String shortTitle;
		/**
		 * A String to hold a long title of an MT reaction
		 */
		String longTitle;

		public MTEntry(int n, String sT, String lT) {
			number = n;
			shortTitle = sT;
			longTitle = lT;
		}
	}

	/**
	 * Entries are added in ascending MT order, and no MT number is added twice. getEntry, the
	 * index getters and printTOC all follow this insertion order, so inserting an entry elsewhere
	 * shifts every later index and the print order.
	 */
	public MT() {
		// build the Table of Contents Vector
		entry.add(new MTEntry(1, "Total",
				"Total cross section (redundant, equal to the sum of all partial cross sections)"));
		entry.add(new MTEntry(2, "Elastic scatter",
				"Elastic scattering cross section"));
		entry.add(new MTEntry(
				3,
				"Nonelastic",
				"Nonelastic cross section (redundant, equal to the sum of all partial cross sections except elastic scattering)"));
		entry.add(new MTEntry(
				4,
				"Inelastic",
				" Total inelastic cross section (redundant, equal to sum of MT = 51, 52, 53,..., 90, 91)"));
		entry.add(new MTEntry(6, "(n,2n) 1st excited",
				"(n,2n) cross section for first excited state (describes first neutron)"));
		entry.add(new MTEntry(7, "(n,2n) 2nd excited",
				"(n,2n) cross section for second excited state (describes first neutron)"));
		entry.add(new MTEntry(8, "(n,2n) 3rd excited",
				"(n,2n) cross section for third excited state (describes first neutron)"));
		entry.add(new MTEntry(9, "(n,2n) 4th excited",
				"(n,2n) cross section for fourth excited state (describes first neutron)"));
		entry.add(new MTEntry(
				16,
				"Total (n,2n)",
				"Direct (n,2n) cross section [total (n,2n) cross section is sum of MT 6, 7, 8, 9, and 16]"));
		entry.add(new MTEntry(17, "(n,3n)", "(n,3n) cross section"));
		entry.add(new MTEntry(18, "Fission",
				"Total fission cross section (sum of MT = 19, 20, 21, 38)"));
		entry.add(new MTEntry(19, "1st chance fission",
				"(n,f) cross section (first chance fission)"));
		entry.add(new MTEntry(20, "2nd chance fission",
				"(n,n'f) cross section (second chance fission)"));
		entry.add(new MTEntry(21, "3rd chance fission",
				"(n,2n'f) cross setion (third chance fission)"));
		entry.add(new MTEntry(22, "(n,n'a)", "(n,n'a) cross section"));
		entry.add(new MTEntry(23, "(n,2na)", "(n,2na) cross section"));
		entry.add(new MTEntry(24, "(n,2n'a", "(n,2n'a) cross section"));
		entry.add(new MTEntry(25, "(n,3na)", "(n,3na) cross section"));
		entry.add(new MTEntry(26, "(n,2n) isomeric",
				"(n,2n) isomeric state cross section"));
		entry.add(new MTEntry(
				27,
				"Absorption",
				"Absorption cross section (sum of MT = 18 and 101) includes particle reactions"));
		entry.add(new MTEntry(28, "(n,n'p)", "(n,n'p) cross section"));
		entry.add(new MTEntry(29, "(n,n'2a)", "(n,n'2a) cross section"));
		entry.add(new MTEntry(30, "(n,n2a)", "(n,n2a) cross section"));
		entry.add(new MTEntry(31, "Flag",
				"Used only in ENDF/B data as an LR flag to indicate that gamma-emission is the mode of decay of the residual nucleus formed in the primary reaction a"));
		entry.add(new MTEntry(32, "(n,n'd)", "(n,n'd) cross section"));
		entry.add(new MTEntry(33, "(n,n't)", "(n,n't) cross section"));
		entry.add(new MTEntry(34, "(n,n'3He)", "(n,n'3He)"));
		entry.add(new MTEntry(35, "(nn'd2a)", "(n,n'd2a) cross section"));
		entry.add(new MTEntry(36, "(n,n't2a)", "(n,n't2a) cross section"));
		entry.add(new MTEntry(37, "(n,4n)", "(n,4n) cross section"));
		entry.add(new MTEntry(38, "(n,3nf)", "(n,3nf) cross section (fourth chance fission)"));
		entry.add(new MTEntry(39, "Flag",
				"Used only in ENDF/B data to indicate that internal conversion is the mode of decay of the residual nucleus formed in the primary reaction a"));
		entry.add(new MTEntry(40, "Flag",
				"Used only in ENDF/B data to indicate that electron-positron pair formation is the mode of decay of the residual nucleus formed in the primary reaction a"));
		entry.add(new MTEntry(46, "2nd n from (n,2n) 1st ES",
				"Cross section for describing the second neutron from (n,2n) reaction for first excited state"));
		entry.add(new MTEntry(47, "2nd n from (n,2n) 2nd ES",
				"Cross section for describing the second neutron from (n,2n) reaction for second excited state"));
		entry.add(new MTEntry(48, "2nd n from (n,2n) 3rd ES",
				"Cross section for describing the second neutron from (n,2n) reaction for third excited state"));
		entry.add(new MTEntry(49, "2nd n from (n,2n) 4th ES",
				"Cross section for describing the second neutron from (n,2n) reaction for fourth excited state (Note: MT = 46, 47, 48, and 49 should not be included in the sum for the total (n,2n) cross section.)"));
		// This fills MT 51 to 90 with excited states 1 to 40; for example, 51 gives "(n,n') to
		// ES#1". MT 91 follows as the continuum.
		for (int i = 51; i < 91; i++) {
			entry.add(new MTEntry(i, "(n,n') to ES#" + (i - 50),
					"(n,n') to excited state " + (i - 50)));
		}
		entry.add(new MTEntry(91, "(n,n') to the continuum",
				"(n,n') to the continuum"));
		entry.add(new MTEntry(
				101,
				"Neutron disappearance",
				"Neutron disappearance (sum of all cross sections in which a neutron is not in the exit channel)"));
		entry.add(new MTEntry(102, "(n,g)", "(n,g) radiative capture cross section"));
		entry.add(new MTEntry(103, "(n,p)", "(n,p) cross section"));
		entry.add(new MTEntry(104, "(n,d)", "(n,d) cross section"));
		entry.add(new MTEntry(105, "(n,t)", "(n,t) cross section"));
		entry.add(new MTEntry(106, "(n,3He)", "(n,3He) cross section"));
		entry.add(new MTEntry(107, "(n,alpha)", "(n,a) cross section"));
		entry.add(new MTEntry(108, "(n,2alpha)", "(n,2a) cross section"));
		entry.add(new MTEntry(109, "(n,3alpha)", "(n,3a) cross section"));
		entry.add(new MTEntry(111, "(n,2p)", "(n,2p) cross section"));
		entry.add(new MTEntry(112, "(n,palpha)", "(n,pa) cross section"));
		entry.add(new MTEntry(113, "(n,t2alpha)", "(n,t2a) cross section"));
		entry.add(new MTEntry(114, "(n,d2alpha)", "(n,d2a) cross section"));
		entry.add(new MTEntry(120, "Target destruction",
				"Target destruction = nonelastic less total (n,n'g)"));
		entry.add(new MTEntry(151, "Resonance info",
				"General designation for resonance information"));
		entry.add(new MTEntry(203, "H production", "Total hydrogen production"));
		entry.add(new MTEntry(204, "D production", "Total deuterium production"));
		entry.add(new MTEntry(205, "T production", "Total tritium production"));
		entry.add(new MTEntry(206, "3He production", "Total 3He production"));
		entry.add(new MTEntry(207, "4He production", "Total 4He production"));
		entry.add(new MTEntry(
				251,
				"Mubar",
				"Mubar, the average cosine of the scattering angle (laboratory system) for elastic scattering"));
		entry.add(new MTEntry(252, "Xsi",
				"Xsi, the average logarithmic energy decrement for elastic scattering"));
		entry.add(new MTEntry(
				253,
				"Gamma",
				"Gamma, the average of the square of the logarithmic energy decrement for elastic scattering, divided by twice the average logarithmic decrement for elastic scattering"));
		// MT 301 to 450 describe the energy release for MT 1 to 150; for example, 318 gives
		// "Energy release for MT 18". The bound stops before 451, which is the header entry.
		for (int i = 301; i < 451; i++) {
			entry.add(new MTEntry(i, "Energy release for MT " + (i - 300),
					"Energy release rate parameters, E*sigma, for total and partial cross section MT "
							+ (i - 300)));
		}
		entry.add(new MTEntry(451, "Header",
				"Heading or title information (given only in File 1)"));
		entry.add(new MTEntry(452, "Nubar",
				"Nubar, average total (prompt plus delayed) number of neutrons released per fission event"));
		entry.add(new MTEntry(453, "Radioactive nuclide prod.",
				"Radioactive nuclide production"));
		entry.add(new MTEntry(454, "Fission product yield",
				"Fission product yield data"));
		entry
				.add(new MTEntry(455, "Delayed neutrons",
						"Delayed neutrons from fission"));
		entry.add(new MTEntry(456, "Prompt fission neutrons",
				"Prompt neutrons from fission"));
		entry.add(new MTEntry(457, "Radioactive decay",
				"Radioactive decay data"));
		entry.add(new MTEntry(458, "Fission energy",
				"Energy release in fission"));
		// Photoatomic MT numbers
		entry.add(new MTEntry(501, "Total photon",
				"Total photon interaction cross section"));
		entry.add(new MTEntry(502, "Photon coherent",
				"Photon coherent scattering"));
		entry.add(new MTEntry(504, "Photon incoherent",
				"Photon incoherent scattering"));
		entry.add(new MTEntry(515, "Pair produciton (electron)",
				"Pair production, electron field"));
		entry.add(new MTEntry(516, "Pair production",
				"Pair production, nuclear and electron field"
						+ " (i.e., pair plus triplet production)"));
		entry.add(new MTEntry(517, "Pair production (nuclear)",
				"Pair production, nuclear field"));
		entry.add(new MTEntry(518, "Photofission", "Photofission (g,f)"));
		entry
				.add(new MTEntry(522, "Photon abst",
						"Gamma-ray absorption processes (not sure vs 527)"));
		entry.add(new MTEntry(525, "Photon heating",
				"Sum of all gamma-ray heating processes"));
		entry.add(new MTEntry(527, "Photon absorption",
				"Sum of all gamma-ray absorption processes"));
		entry.add(new MTEntry(532, "Photoneutron (g,n)", "Photoneutron (g,n)"));
		entry.add(new MTEntry(533, "Total photonuclear", "Total photonuclear"));
		entry.add(new MTEntry(602, "Photoelectric", "Photoelectric"));

		entry.add(new MTEntry(700, "(n,p0)",
				"(n,p0) cross section (cross section for leaving"
						+ " the residual nucleus in the ground state)"));
		// This covers MT 701 to 717, proton states 1 to 17, between the ground state at 700 and
		// the continuum at 718.
		for (int i = 701; i < 718; i++) {
			entry.add(new MTEntry(i, "(n,p" + (i - 700) + ")",
					"(n,p" + (i - 700)
							+ ") cross section for 1st excited state"));
		}
		entry.add(new MTEntry(718, "(n,pc)",
				"(n,pc) cross section for continuum excited state"));
		entry.add(new MTEntry(719, "(n,p'c)",
				"(n,p'c) cross section for continuum"
						+ " specifically not included in a"
						+ " total (redundant, used for describing"
						+ " outgoing proton)"));
		entry.add(new MTEntry(720, "(n,d0)", "(n,d0) cross section for ground state"));
		// MT 721 to 737 give deuteron states 1 to 17, between the ground state at 720 and the
		// continuum at 738.
		for (int i = 721; i < 738; i++) {
			entry.add(new MTEntry(i, "(n,d" + (i - 720) + ")", "(n,d"
					+ (i - 720) + ") cross section for excited state #"
					+ (i - 720)));
		}
		entry.add(new MTEntry(738, "(n,dc)",
				"(n,dc) cross section for continuum excited state"));
		entry.add(new MTEntry(739, "(n,d'c)",
				"(n,d'c) Cross section for continuum"
						+ " specifically not included in total"
						+ " (redundant, used for describing outgoing deuteron)"));

		entry.add(new MTEntry(740, "(n,t0)", "(n,t0) cross section for ground state"));
		// MT 741 to 757 give triton states 1 to 17, ahead of the continuum at 758.
		for (int i = 741; i < 758; i++) {
			entry.add(new MTEntry(i, "(n,t" + (i - 740) + ")",
					"(n,t" + (i - 740)
							+ ") cross section for excited state " + (i - 740)));
		}
		entry.add(new MTEntry(758, "(n,tc)",
				"(n,tc) cross section for continuum excited state"));
		entry.add(new MTEntry(759, "(n,tc)",
				"(n,tc) cross section for continuum"
						+ " specifically not included in total"
						+ " (redundant, used for describing outgoing triton)"));

		entry.add(new MTEntry(760, "(n,3He0)", "(n,3He0) cross section for ground state"));
		// MT 761 to 777 give 3He states 1 to 17, ahead of the continuum at 778.
		for (int i = 761; i < 778; i++) {
			entry.add(new MTEntry(i, "(n,3He" + (i - 760) + ")",
					"(n,3He" + (i - 760)
							+ ") cross section for 1st excited state"));
		}
		entry.add(new MTEntry(778, "(n,3Hec)",
				"(n,3Hec) cross section for continuum"));
		entry.add(new MTEntry(779, "(n,3He'c)", "(n,3He'c) cross section for continuum"
				+ " specifically not included in total"
				+ " (redundant, used for describing outgoing 3He)"));
		entry.add(new MTEntry(780, "(n,alpha0)", "(n,a0) cross section for ground state"));
		// MT 781 to 797 give alpha states 1 to 17, ahead of the continuum at 798.
		for (int i = 781; i < 798; i++) {
			entry.add(new MTEntry(i, "(n,alpha" + (i - 780) + ")", "(n,a"
					+ (i - 780) + ") cross section for excited state #"
					+ (i - 780)));
		}
		entry.add(new MTEntry(798, "(n,alphac)",
				"(n,ac ) cross section for continuum"));
		entry.add(new MTEntry(799, "(n,alpha'c)",
				"(n,a'c) Cross section for continuum"
						+ " specifically not included in"
						+ " total (redundant, used to describe"
						+ " outgoing alpha"));
		entry.add(new MTEntry(800, "(n,alpha) GS",
				"(n,a) Cross section for alpha"
						+ " production with original left in ground state"));
		// MT 801 to 849 give residual excited states 1 to 49.
		for (int i = 801; i < 850; i++) {
			entry.add(new MTEntry(i, "(n,alpha) ES#" + (i - 800),
					"(n,a) with residual left in excited state #"
							+ (i - 800)));
		}

		// standard thermal data
		entry.add(new MTEntry(1000, "Transport from outscatter",
				"Transport cross section based on the outscatter approximation."));
		entry.add(new MTEntry(1001, "Transport from inscatter",
				"Transport cross section based on the inscatter approximation."));
		entry.add(new MTEntry(1007, "Thermal scattering matrix",
				"Thermal scattering matrix"));
		entry.add(new MTEntry(1008, "Elastic scattering matrix",
				"Elastic part of thermal scattering matrix"));
		entry.add(new MTEntry(1018, "Fission spectrum", "Fission spectrum"));
		entry
				.add(new MTEntry(1021, "Body of l=0 resonance",
						"Bodies of the l=0 resonance"));
		entry
				.add(new MTEntry(1022, "L=0 body of fission resonance",
						"Fission body of the l=0 resonance"
								+ " data which is analogous to the MT = 1021 data"));
		entry.add(new MTEntry(1023, "L=0 body of elastic resonance",
				"Elastic scattering body of the l=0 resonance"
						+ " data which is analogous to the MT = 1021 data"));
		entry.add(new MTEntry(1099, "Flux",
				"Group integral of the weight function"));
		entry
				.add(new MTEntry(1452, "Nu*Fission",
						" Product of nu times the fission cross section"));
		entry.add(new MTEntry(1500, "MT=1000 with photon",
				"Same as 1000 except for gamma-ray cross sections"));
		entry.add(new MTEntry(1501, "MT=1001 with photon",
				"Same as 1001 except for gamma-ray cross sections"));
		entry.add(new MTEntry(1527, "Photon E absorption coefs",
				"Gamma-ray energy absorption coefficient factors"));

		// dosimetry MT data
		entry.add(new MTEntry(9001, "Hurst neutron DRF",
				"Hurst dose factors (mrad/h)/(n/cm2/s)"));
		entry.add(new MTEntry(9002, "Snyder-Neufel neutron DRF",
				"Snyder-Neufeld dose factors (mrad/h)/(n/cm2/s)"));
		entry
				.add(new MTEntry(9026, "Snyder-Neufeld neutron biol. DRF",
						"Snyder-Neufeld conversion from flux to biological dose (mrem/h)/(n/cm2/s)"));
		entry.add(new MTEntry(9027, "Henderson neutron DRF",
				"Henderson conversion from neutron flux to"
						+ " absorbed dose rate in tissue (rad/h)/(n/cm2/s)"));
		entry.add(new MTEntry(9028, "Straker-Morrison neutron DRF",
				"Straker-Morrison conversion factors (mrem/h)/(n/cm2/s)"));
		entry.add(new MTEntry(9029, "ANSI neutron DRF",
				"ANSI standard neutron flux-to-dose-rate factors (rem/h)/(n/cm2/s)"));
		entry.add(new MTEntry(9501, "Straker-Morrison photon DRF",
				"Straker-Morrison conversion factors (mr/h)/(gamma-ray/cm2/s"));
		entry.add(new MTEntry(9502, "Henderson photon DRF",
				"Henderson conversion factors (rad/h)/(photons/cm2/s)"));
		entry.add(new MTEntry(9503, "Claiborne-Trubey photon DRF",
				"Claiborne-Trubey conversion factors (rad/h)/(photons/cm2/s)"));
		entry
				.add(new MTEntry(9504, "ANSI photon DRF",
						"ANSI standard gamma-ray flux-to-dose-rate factors (rem/h)/(photons/cm2/s)"));
	}

	/**
	 * These constants are plain MT numbers. NONABSORPTION (2002) and HEATING (9999) have no table
	 * entry, so getTitle returns "(Reaction type unknown)" for them.
	 */
	public static final int NTOTAL = 1;
	public static final int NELASTIC = 2;
	public static final int N2N = 16;
	public static final int N3N = 17;
	public static final int NFISSION = 18;
	public static final int NFISSION1 = 19;
	public static final int NFISSION2 = 20;
	public static final int NFISSION3 = 21;
	public static final int NABSORPTION = 27;
	public static final int NFISSION4 = 38;
	// the mt number for the data description for the number of fission
	// neutrons released, nuBar
	public static final int NUBAR = 452;
	/**
	 * This has the same value as NUBAR; both name MT 452.
	 */
	public static final int NU = 452;
	public static final int NCHI = 1018;
	public static final int NONABSORPTION = 2002;
	public static final int HEATING = 9999;
	public static final int NGAMMA = 102;
	public static final int GTOTAL = 501;

	/**
	 * Convert MT short name to appropriate mt number.
	 * 
	 * @param shortTitle
	 *            string that is a MT title
	 * @return the mt number associated with some mt title.
	 */
	public int getNumber(String shortTitle) {

		// This scans in insertion order, and the first exact, case-sensitive match wins. Several
		// entries share a short title, such as "Flag" for 31, 39 and 40 or "(n,tc)" for 758 and
		// 759, so such a title always yields the lowest of them.
		for (int i = 0; i < entry.size(); i++) {
			MT.MTEntry mte = (MTEntry) entry.get(i);

			// A null shortTitle throws NullPointerException here.
			if (shortTitle.compareTo(mte.shortTitle) == 0) {
				return mte.number;
			}
		}
		// 0 means not found, since no entry uses MT 0.
		return 0;
	}

	/**
	 * Convert MT number to appropriate short title string.
	 * 
	 * @param number
	 *            MT number whose description is desired; numbers between
	 *            3000 and 4000 denote infinite dilution data.
	 * @return String description of MT number.
	 */
	public String getTitle(int number) {
		boolean infiniteDilution = false;
		// numbers between 3000 and 4000 are infinite dilution data for
		// MT number - 3000; the title then says "Infinite Dilution"
		if (number > 3000 && number < 4000) {
			// Only 3001 to 3999 count as infinite dilution; 3000 and 4000 are looked up as they
			// stand. For example, 3018 becomes 18 and yields "Fission(Infinite Dilution)".
			number -= 3000;
			infiniteDilution = true;
		}
		// search mt numbers corresponding to one of the mt specified
		// number
		for (int i = 0; i < entry.size(); i++) {
			MTEntry mte = (MTEntry) entry.get(i);

			if (number == mte.number) {
				if (infiniteDilution == false) {
					return mte.shortTitle;
				} else {
					// The suffix is appended with no separating space.
					return mte.shortTitle + "(Infinite Dilution)";
				}
			}
		}
		// otherwise if it is an "infinite dilution" data
		// search for 4 digits, infinite dilution mt number
		if (infiniteDilution) {
			// The second try looks in the four-digit range. For example, 3099 has no MT 99, so
			// 1099 is tried and gives "Flux(Infinite Dilution)". MT n is tried before 1000+n, so
			// 3001 names Total and never reaches 1001.
			number = number + 1000;
			for (int i = 0; i < entry.size(); i++) {
				MTEntry mte = (MTEntry) entry.get(i);

				if (number == mte.number) {
					return mte.shortTitle + "(Infinite Dilution)";
				}
			}
		}
		// This is reached for every unlisted number, including zero and negatives.
		return new String("(Reaction type unknown)");
	}

	/**
	 * Find the entry number associated with an mt number.
	 * 
	 * @param [IN] int mt number
	 * @return int index into MT Table of Contents vector, or -1 if not found.
	 */
	public int getEntry(int number) {

		// This returns the first matching index. A result of -1 must be checked before passing it
		// to the index getters.
		for (int i = 0; i < entry.size(); i++) {
			if (number == (((MTEntry) entry.get(i)).number)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Convert MT reaction entry in MT Table Of Contents to int number.
	 * 
	 * @param [IN] int index: index into MT Table of Contents vector.
	 * @return int MT number.
	 */
	public int getMTNumber(int index) {
		// index must be 0 to entry.size()-1. Anything else, including -1 from getEntry, makes
		// Vector.get throw ArrayIndexOutOfBoundsException.
		return ((MTEntry) entry.get(index)).number;
	}

	/**
	 * Convert MT reaction entry in MT Table Of Contents to short title.
	 * 
	 * @param [IN] int index: index into MT Table of Contents vector.
	 * @return String description short title.
	 */
	public String getMTShortTitle(int index) {
		return ((MTEntry) entry.get(index)).shortTitle;
	}

	/**
	 * Convert MT reaction entry in MT Table Of Contents to long title.
	 * 
	 * @param [IN] int index: index into MT Table of Contents vector.
	 * @return String description long title.
	 */
	public String getMTLongTitle(int index) {
		return ((MTEntry) entry.get(index)).longTitle;
	}

	/**
	 * Print the MT Table of Contents to standard output.
	 */
	public void printTOC() {
		for (int i = 0; i < entry.size(); i++) {
			MTEntry entryTemp = (MTEntry) entry.get(i);
			// Width 5 right-aligns every number in the table, the largest being 9504.
			System.out.printf("%5d %s%n", entryTemp.number, entryTemp.shortTitle);
		}
	}
}

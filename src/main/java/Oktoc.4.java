import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Stack;
import java.util.Vector;

public class Oktoc
{
	public static boolean printTracks = false;

	public static boolean debug = false;

	boolean forward = true;
	
	double histInLeak, histOutLeak;

	double tme = 1.e6;

	// keff
	Vector<Cell> cells = new Vector<Cell>();
	Vector<Unit> units = new Vector<Unit>();
	LimitedPrintWindow lpw;
	static boolean debugpause = false;

	String firstLine, title;

	Vector<String> lines = new Vector<String>();

	
	
	public static double VERYSMALL = 1.e-20;

	boolean convergingSeparately = false;

	double [] lmid;
	
	BufferedReader CSAS25file;
	
	public static LimitedPrintStream outfile;

	// Variables for controlling output
	
	String infileName;

	public static LimitedPrintStream screen = new LimitedPrintStream(System.out);


	static long startTime;

	long startScoringTime = 0;

	boolean adjointFluxCalc;

	boolean stopOnDemand = false;

	// For computation of figure of merit
	
	double [] fom;
	
	static MyRandom rand = new MyRandom(92345678);

	boolean mainConverged = false;

	boolean collided = false;

	Cell cellPrevious;

	int histories = 1000;

	int generation = 0;

	int history = 0;

	MGLibrary mglib;
	
	// Variables for running the history.

	static Stack bank = new Stack();

	double[] sc;
	public Vector<Material> materials = new Vector<Material>();

	Hole currentHole = null;

	Unit currentUnit = null;
	
	public Unit globalUnit = null;

	Cell currentCell;

	int g;

	double x, y, z, mu, eta, xsi;

	double[] weight;

	double wwlow, wwhigh;

	double rrProb;

	double INVrrProb;
	
	double sigmaDesired = 0.0;

	double elapsedTime = 0.0;

	double elapsedScoringTime = 0.0;

	// Variables for running the eigenvalue calculation

	boolean [] converged;

	int perturbations = 1;

	Tally [] difTally;

	// difTally holds the results of scoring the difference
	// between the perturbed k_eff and the base case k_eff.
	  
	double [] wt;
	  
	boolean convergeOnDeltas = false;

	Vector<FissionSite> fissBank = new Vector<FissionSite>();

	Vector<FissionSite> newFissBank = new Vector<FissionSite>();

	double rakbar = 0.6;

	double [] keffAverage;
	double [] deltaKeffAverage;
	double [] keffSD;
	double [] deltaKeffSD;
	
	int generations = 203;

	int skipTest;

	int nfb = 1000;

	int skipped = 3;

	double[] genMult;

	double[] genWeight;

	double genFMAbs, genNFMAbs;

	double genFiss, genLeth, genLeak;

	double[] histMult;

	double histFMAbs, histNFMAbs, histLeak;
	
	double histFiss, histLeth;

	double[] histWeight;

	Tally [] multiplicationRate;

	Tally nuTally = new Tally("Average nu");

	// Tally of neutrons born per fission.

	Tally lethTally = new Tally("Average lethargy");

	Tally fissileMaterialAbsorption = 
		new Tally("Fissile material absorption");
// Neutrons absorbed by fissile materials per
// starting fission neutron.

	Tally inLeak = new Tally("Fissile material in-leakage");

	Tally outLeak = new Tally("Fissile material out-leakage");

	Tally netLeak = new Tally("Fissile material net leakage");

	Tally nonFissileMaterialAbsorption = 
		new Tally("Nonfissile material absorption");
// Neutrons absorbed by nonfissile materials per
// starting fission neutron.


	public void setupProblem() throws Exception
	{
		// perturbations must already be set, because every per-case array is sized from it.
		converged = new boolean[perturbations];
		for (int i = 0; i < perturbations; i++) converged[i] = false;

		if (debug) printInBox(screen, "--- CREATING THE DISTRIBUTIONS ---");
		printInBox(outfile,"--- CREATING THE DISTRIBUTIONS ---");

		for (int i = 0; i < materials.size(); i++) {
		  Material material =
		    (Material)materials.get(i);
		  if (debug) screen.ffln("     ..." + material.name);
		  outfile.ffln("\n     ..." + material.name);
		  AngularPDF.firstMomentChangePrint = true;
		  material.createDistributions();

		  outfile.ffln("  Number of scattering transfers " +
				"with all moments matched ==> " +
				AngularPDF.countMoments[0]
		    		);
		  // countMoments[j] counts transfers matched in all but j moments. The slots come from
		  // AngularPDF statics filled by createDistributions.
		  for (int j = 1; j < 10; j++) {
		    if (AngularPDF.countMoments[j] > 0)
		      outfile.ffln("    Transfers with all but " +
		    		j + " moments matched ==> " +
				AngularPDF.countMoments[j]);
		  }
		  int scoreScores = 0;
		  double scores = 0;
		  for (int j = 0; j < 10; j++) {
		    if (AngularPDF.momentScore[j] > 0)
		      outfile.ffln("    Average of moment " +
		    		j + " is " + 
				(AngularPDF.momentScore[j] /
				AngularPDF.countMoments[j]));
		    scores += AngularPDF.momentScore[j];
		    scoreScores += AngularPDF.countMoments[j];
		    
		  }
		  // Average is total score over total transfers. For example, 30 over 10 transfers gives 6
		  // - 3 = 3 out of 6. With no transfers the division gives NaN.
		  outfile.ffln("\n    Average moment matching = " +
		    (6. - scores/scoreScores) + " out of 6");
		}

		// Add tallies to the cells.

		multiplicationRate = new Tally[perturbations];
		for (int i = 0; i < perturbations; i++)
		  multiplicationRate[i] = new Tally("Multiplication rate");

		for (int i = 0; i < units.size(); i++) {
		  Unit unit = (Unit)units.get(i); 
		  for (int i2 = 0; i2 < unit.cells.size(); i2++) {
		    // Passes one fewer than the number of neutron energies, for example 239 energies give
		    // 238.
		    unit.cells.get(i2). setupFluxTallies( 
		      mglib.getNeutronEnergies().length -1);
		    if (debug) screen.println(" Setting up flux tallies for iu "
		      + i + " ic " + i2);
		  }
		}
	}

	public void readInput() throws Exception {

		if (debug) printInBox(screen,"--- READING PROBLEM INPUT ---");
		if (debug) printInBox(screen,"Reading Special Parameters");

		forward = true;
		if (forward) {
		  if (debug) screen.ffln("\n  FORWARD problem\n");
		  outfile.ffln("\n  FORWARD problem\n");
		}
		else {
		  if (debug) screen.ffln("\n  ADJOINT problem\n");
		  outfile.ffln("\n  ADJOINT problem\n");
		}

		// Read in the CSAS25 deck.  The first line and the title
		// were already read.

		String s = "no";
		
		// firstLine and title must already be read, and they stay as the first two entries of
		// lines.
		lines.add(firstLine.trim());
		lines.add(title.trim());
		
		while(CSAS25file.ready()) {
		  // Input is lowercased before the comment tests. Lines starting "c " or "'" are dropped,
		  // and reading continues while the reader reports ready.
		  s = CSAS25file.readLine().toLowerCase();
		  // Now skip CSAS25 comments.
		  if (!s.startsWith("c ") && !s.startsWith("'"))
		  lines.add(s.trim());
		  if (debug) screen.println("<" + s + ">");
		}
		if (debug) screen.ffln(" Read in the CSAS25 deck");
		
		screen.ffln(" Reading Koffi from " +
		  	infileName);

		readKENOParameters(lines);

		// Adjust some inputs.

		outfile.ffln(" Running problem");
		outfile.ffln(" generations is " + generations);
		outfile.ffln(" histories is " + histories);
		outfile.ffln(" skipped is " + skipped);
		outfile.ffln(" sigmaDesired is " + sigmaDesired);
		outfile.ffln(" tme is " + tme);
		// Equal to generations but capped at 200. For example, 203 gives 200.
		skipTest = generations;

		if (skipTest > 200)
			skipTest = 200;
		outfile.ffln(" skipTest is " + skipTest);
		
		// The initial bank gets one site per history, so the first generation uses every site in
		// order.
		nfb = histories;

		readStart(lines);

	}

	////////////////////////////////////////////////////////
	// Relates each material to a nuclide in the cross
	// section library. Returns true if one was not found.
	////////////////////////////////////////////////////////

	public boolean relateMaterialsToLibraryNuclides() throws Exception
	{
		boolean failed = false;
		
		if (debug) printInBox(screen, "Relating materials to library nuclides");

		for (int in = 0; in < mglib.getNumberOfNuclides(); in++) {
			mglib.getNuclideID(in);
		}

		for (int i = 0; i < materials.size(); i++) {
			Material material = materials.get(i);
			if (debug) screen.ffln(" For material " + i + " ("
					+ material.name + ")");
			outfile.ffln(" For material " + i + " ("
					+ material.name + ")");
			// The material name is parsed as an integer nuclide ID, and the first matching library
			// entry wins.
			int imatName = parseInt(
					" For material " + i + " ("
							+ material.name + ")", material.name);
			System.out.println(" imatName is " + imatName);
			// Only the first isotope gets the nuclide, so each material must hold at least one.
			Isotope isotope = material.isotopes.get(0); // Just
			// for
			// nuc
			int found = -1;
			for (int j = 0; j < mglib.getNumberOfNuclides(); j++) {
				int k = mglib.getNuclideID(j);
				if (debug) screen.ffln("  Looking for isotope " + imatName + " checking against " + k);
				if (k == imatName) {
					found = j;
					break;
				}
			}
			if (found == -1) {
				if (debug) screen.ffln(" was not found on"
						+ " cross section library ==> ERROR");
				outfile.ffln(" was not found on"
						+ " cross section library ==> ERROR");
				// Failure is recorded but the loop continues, so every unmatched material gets
				// reported.
				failed = true;
			}
			else {
				if (debug) screen.ffln(" corresponds to library nuclide "
						+ mglib.getNuclideID(found));
				outfile.ffln(" corresponds to AMPX library nuclide "
						+ mglib.getNuclideID(found));
				isotope.nuc = mglib.getNuclide(found);
			}
		}
		return failed;
	}

	public static void runCommand(String cmd) throws IOException, Exception {
	    Process process = Runtime.getRuntime().exec(cmd );
	    InputStream stdout = process.getInputStream ( );
	    BufferedReader reader = new BufferedReader(new InputStreamReader (stdout));
	    String line;
	    // Standard output is read to its end before waitFor, so the child cannot stall on a full
	    // pipe.
	    while ((line = reader.readLine()) != null) {
	      screen.println(line);
	    }
	    try {
		    process.waitFor();
	    } catch (InterruptedException e) {
	    	reader.close();
		  throwException("ERROR: SCALE run was interrupted");
		}
	    
	    screen.ffln(" SCALE terminated with code @ii", process.exitValue());
	    outfile.ffln(" SCALE terminated with code @ii", process.exitValue());
	    
	    // Any nonzero exit code is reported through throwException after the reader is closed.
	    if (process.exitValue() != 0) {
	    	reader.close();
	    	throwException("ERROR: SCALE run did not end normally");
	    }
	    reader.close();

	}

	/////////////////////////////////////////////////////////
	// This method runs a generation and returns true if it
	// was run, false if the calculation should stop.
	/////////////////////////////////////////////////////////

	public boolean runKeffGeneration() throws Exception {

		bank.clear();

		// Instead of relying on all of the runs converging
		// simultaneously, we repeat the base case until all
		// cases converge.

		double d = 0.;
		// The base case counts as converged only after skipped + 10 generations. It also needs its
		// SD below sigmaDesired or a scoring time past tme, and once set it stays set.
		if (generation > skipped + 10
				&& (keffSD[0] < sigmaDesired || elapsedScoringTime > tme)) {
			mainConverged = true;
		}
		// Once the base case has converged, d stays 0. From then on, only unconverged
		// perturbations tracked with convergingSeparately can hold the run open.
		if (!mainConverged)
			d = keffSD[0];
		for (int j = 1; j < perturbations; j++) {
			if (!converged[j]) {
				if (convergingSeparately
						&& keffSD[j] > d)
					d = keffSD[j];
				if (convergeOnDeltas) {
					if (generation > skipped + 10
							&& deltaKeffSD[j] < sigmaDesired
							&& convergingSeparately)
						converged[j] = true;
				}
				else if (generation > skipped + 10
						&& keffSD[j] < sigmaDesired
						&& convergingSeparately)
					converged[j] = true;
			}
		}
		// d is the largest SD still being tracked. The time test here uses total elapsed time,
		// while the base case convergence test uses scoring time.
		if (stopOnDemand
				|| (generation > skipped + 10 && (d < sigmaDesired || elapsedTime > tme))) {
			if (d < sigmaDesired) {
				screen
						.ffln("\n Stopping because desired standard deviation reached.\n");
				outfile
						.ffln("\n Stopping because desired standard deviation reached.\n");

			} else if (tme < elapsedTime) {
				screen
						.ffln("\n Stopping because desired cpu time reached.\n");
				outfile
						.ffln("\n Stopping because desired cpu time reached.\n");

			} else if (stopOnDemand) {
				screen.ffln("\n Stopped by user pressing 'q'.\n");
				outfile.ffln("\n Stopped by user pressing 'q'.\n");

			}
			return false;
		}

		newFissBank.clear();

		// Recomputed only after skipped + 3 generations. For example, an average of 1.000 with a
		// sample SD of 0.002 gives 1.000 - 5 * 0.002 = 0.990.
		if (generation > skipped + 3)
			rakbar = keffAverage[0] - 5
					* multiplicationRate[0].getSampleSD();

		if (debug) screen.println("  Running next generation");

		for (int i = 0; i < perturbations; i++) {
			genMult[i] = 0.0;
			genWeight[i] = 0.0;
		}
		genFMAbs = 0.0;
		genNFMAbs = 0.0;
		genFiss = 0.0;
		genLeth = 0.0;
		genLeak = 0.0;

		FissionSite fs1;

		// Do a history.

		history = 0;
		while (history < histories) {
			histOutLeak = 0.0;
			if (debug) screen.ffln(" History " + history);
			fs1 = (FissionSite)fissBank.get(0);

			FissionSite fs; 
			// When the bank holds exactly one site per history, each site is used once, in order.
			// Otherwise sites are drawn uniformly with replacement. For example, with 1200 sites,
			// k = (int)(r * 1200) lies in 0..1199 because nextDouble is below 1.
			if (fissBank.size() == histories)
				fs = (FissionSite)fissBank.get(history);
			else {
				int k = (int)(rand.nextDouble() * fissBank.size());
				fs = (FissionSite)fissBank.get(k);
			}

			if (adjointFluxCalc)
				AdjointSource.clear();

			for (int i = 0; i < perturbations; i++)
				histMult[i] = 0.0;
			histFMAbs = 0.0;
			histNFMAbs = 0.0;
			histFiss = 0.0;
			histLeth = 0.0;
			histLeak = 0.0;
			if (debug) screen
					.println("\n *************************************\n");
			if (debug) screen.println(" Running history " + history);
			if (debug) fs.print();
			runKeffHistory(fs);

			// runKeffHistory reads the next particle from the bank whenever the bank is not empty,
			// so fs is used only when the bank is empty. Each pass takes one banked particle, and
			// the loop ends once every particle banked by this history has been run.
			while (!bank.empty()) {
				if (debug) screen
						.println("\n ************************************\n");
				if (debug) screen
						.println(" Running banked particle from history "
								+ history);
				if (adjointFluxCalc)
					AdjointSource.clear();

				runKeffHistory(fs);
				if (debug) screen
						.println("\n *************************************\n");
				if (debug) screen
						.println(" Running history " + history);
				if (debug) fs.print();
			}

			// score for each history

			for (int i = 0; i < perturbations; i++) {
				if (!converged[i])
					genMult[i] += histMult[i];
				// Remnants below VERYSMALL are dropped before they are added into genWeight.
				if (histWeight[i] < VERYSMALL)
					histWeight[i] = 0.0;
				genWeight[i] += histWeight[i];
			}
			genFiss += histFiss;
			genLeth += histLeth;
			genFMAbs += histFMAbs;
			genNFMAbs += histNFMAbs;
			genLeak += histLeak;
			if (generation >= skipped)
				endFluxHistories();
		    // The leakage tallies are scored every history, including skipped generations.
		    inLeak.score(histInLeak);
		    outLeak.score(histOutLeak);
		    netLeak.score(histOutLeak - histInLeak);
			
			history++;
		}

		// Score at end of cycle

		fissileMaterialAbsorption.score(genFMAbs / genWeight[0]);
		nonFissileMaterialAbsorption.score(genNFMAbs / genWeight[0]);

		// scoring only after skipped generations

		for (int i = 0; i < perturbations; i++) {
			// k_eff is scored from generation skipped + 1, but flux tallies start at skipped. With
			// skipped = 3, flux scoring starts at generation 3 and k_eff at 4.
			if (generation > skipped && !converged[i]) {
				multiplicationRate[i]
						.score(genMult[i] / genWeight[i]);
				keffAverage[i] = multiplicationRate[i]
						.getAverage();
				keffSD[i] = multiplicationRate[i].getSD();
				if (i == 0) {
				    // Neutrons produced per fission in the base case this generation.
				    nuTally.score(genMult[0] / genFiss);
				    lethTally.score(genLeth / genFiss);				    
				}
			}
		}

		elapsedTime = (System.currentTimeMillis() - startTime)
				/ 1000.0;
		elapsedScoringTime = (System.currentTimeMillis() - startScoringTime) / 1000.0;

		if (generation >= skipped) {
			// Index 0 is the base case, so differences start at 1.
			for (int i = 1; i < perturbations; i++) {
				if (!converged[i]) {
					// Difference between the perturbed and base multiplication for the same
					// generation. For example, 1.003 - 1.000 gives 0.003.
					sc[i] = genMult[i] / genWeight[i]
							- genMult[0] / genWeight[0];
					// Keep track of k_eff differences
					difTally[i].score(sc[i]);
					difTally[i].endHistory();
					// Figure of merit 1 / (SD^2 * t). For example, SD 0.001 and 100 s give 1 /
					// (1e-6 * 100) = 10000.
					fom[i] = 1 / (keffSD[i] * keffSD[i] * elapsedScoringTime);
				}
			}
		}

		for (int i = 0; i < perturbations; i++) {
			if (generation > skipped && !converged[i]) {
				deltaKeffAverage[i] = difTally[i]
						.getAverage();
				deltaKeffSD[i] = difTally[i].getSD();
			}
		}

		printGenerationResults("");
		if (lpw != null) printGenerationResultsToWindow("",lpw);

		// Make new fission sites
		modifyFissionSites();

		return true;
	}

	// This runs a history, but knows whether to start a new one.

	public void runKeffHistory(FissionSite fs) throws Exception {

		if (debug) {
			System.out.println(" In runKeffHistory. fs is ");
			fs.print();
		}
		
		// An empty bank means a fresh source neutron from fs. A banked particle instead needs
		// setLocal to place it in the geometry.
		if (bank.empty()) {
			if (debug) screen.ffln(" Reading initial fission neutron");
			findInitialFissionNeutron(fs);
			if (printTracks) printParticleState(" Initial fission neutron");
		}
		else {
			if (debug) screen.ffln(" Reading banked particle");
			readParticleFromBank();
			setLocal();
			if (printTracks) printParticleState(" From bank");
		}

		if (debug) {
			screen.println("   Starting neutron energy group: " + g);
			screen
					.println("   Starting neutron position: " + x + " "
							+ y + " " + z);
			screen.println("   Starting neutron direction: " + mu + " "
					+ eta + " " + xsi);
			screen.ffln(" in unit @sssssssssssss ", currentUnit.name);
			screen.ffln(" in cell @iii ", currentCell.number);
			if (currentHole != null)
				screen.ffln(" in hole @iii ",
						currentHole.holeNumber);
			if (debugpause)
				pause(2.0);
		}

		// Now start this history

		if (checkForBank()) return;

		while (true) {

			if (adjointFluxCalc && forward) {
				double r = Math.sqrt(x*x + y*y + z*z); 
				new AdjointSource(currentCell, g, weight[0],
						histMult[0],r).add();
			}

			cellPrevious = currentCell;

			// Find next collision site

			collided = false;
			// A true result means the particle left the system. histLeak is assigned, not summed,
			// the weight at escape.
			while (!collided) {
				if (findNextCollisionSite()) {
					histLeak = weight[0];
					return;
				}
			}

			// Converged perturbations keep their weights unchanged. A perturbation with no
			// material in this cell gets zero weight for the rest of the history.
			for (int i = 0; i < perturbations; i++) {
				if (!converged[i]) {
					if (currentCell.material[i] != null)
						weight[i] *=
								currentCell.material[i].INVtotal(g);
					else
						weight[i] = 0.0;
				}
			}

			// Score some variance reduction tallies for the base case.

			if (currentCell.material[0].isFissionable())
				histFMAbs += currentCell.material[0].absorption(g)
						* weight[0];
			else
				histNFMAbs += currentCell.material[0].absorption(g)
						* weight[0];

			if (generation >= skipped)
			cellPrevious.collisionFlux(g).score(weight[0]);

			// Fission?

			if (currentCell.material[0].isFissionable()) {

				contributeToNewFissionNeutrons();
				histFiss += currentCell.material[0]
						.sigf(g)
						* weight[0];
				histLeth += currentCell.material[0]
						.sigf(g)
						* weight[0] * lmid[g];
			}

			// Scatter, play Russian Roulette

			double ee = 0.0;
			int g1 = findNewEnergyAfterScatter();
			// Roulette comes after the new group is chosen and before any deflection. A true
			// result ends the history with g left unchanged.
			if (playRussianRoulette()) break;
			// The azimuth is uniform in [0, 2π).
			deflect(findDeflectionCosine(g1), 2
					* Math.PI * rand.nextDouble());

			// g still holds the pre-scatter group while findDeflectionCosine(g1) runs, and it
			// changes only here.
			g = g1;

			if (debug) {
				screen.println("   Scattered neutron energy group; " + g);
				screen.println("   Scattered neutron direction; " + mu
						+ " " + eta + " " + xsi);
				if (debugpause) pause(2.0);
			}
			printStatus("After deflection");

			if (checkForBank()) return;
		} // end while inside history loop

	}

	public void runKeffProblem() throws Exception {

		// With convergeOnDeltas the base case counts as converged from the start, so only the
		// perturbation differences decide when to stop.
		if (convergeOnDeltas) mainConverged = true;

		difTally = new Tally[perturbations];
		for (int i = 0; i < perturbations; i++)
			difTally[i] = new Tally("Dif tally for perturbation "
					+ i, true);

		if (forward) {
			wwlow = 0.1;
			wwhigh = 2.0;
		} else {
			wwlow = 0.01;
			wwhigh = 1.0;
		}
		if (debug) screen.ffln(
				"\n  weightLow = @.ffffff\n weightHigh = @fff.fff\n",
				wwlow, wwhigh);
		outfile.ffln(
				"\n  weightLow = @.ffffff\n weightHigh = @fff.fff\n",
				wwlow, wwhigh);

		rrProb = 0.1;
		// Cached reciprocal of rrProb, 1 / 0.1 = 10.
		INVrrProb = 1.0 / rrProb;

		if (debug) screen.ffln(" Running problem");
		if (debug && debugpause)
			pause(2.0);

		for (int i = 0; i < perturbations; i++)
			wt[i] = 1.0;

		System.out.println(" Looking for fissile cells");
		Vector vector = new Vector();
		Vector vector1 = globalUnit.findFissileCells(vector, 0.0,
				0.0, 0.0);
		if (vector1.size() == 0) throw new Exception("ERROR: Could not find "
			+ "a fissile cell");
		System.out.println(" Fissile material boxes:");
		for (int i = 0; i < vector1.size(); i++) {
			Range range = (Range)vector1.get(i);
			screen.ffln(" @i @fff.fff to  @fff.fff "
					+ " @fff.fff to  @fff.fff "
					+ " @fff.fff to  @fff.fff ", i,
					range.xmin, range.xmax, range.ymin,
					range.ymax, range.zmin, range.zmax);
		}

		// Find the initial fission bank locations.

		fissBank.clear();
		if (debug) screen.println(" Perturbations is "
				+ perturbations);

		if (debug) screen
				.ffln("\n Finding the initial fission locations."
						+ " Sometimes this takes awhile for"
						+ " small fissile units and large NPG.\n");

		FissionSite fs = null;
		Range range = null; 
		// Each site is retried until a sampled point gives a site, so this never ends if no box
		// holds a position with nonzero nusigf in group 0.
		for (int i = 0; i < nfb; i++) {
			if (debug) screen
				.ffln("\n**************************\n"
						+ " Looking for fission site " + i
						+ " ****************\n");
			fs = null;
			while (fs == null) {
				range = (Range)vector1
				.get((int)(rand.nextDouble() * vector1
						.size()));
				// Each box is picked with equal chance regardless of its size, then a point is
				// taken uniformly inside it.
				x = range.xmin + (range.xmax - range.xmin) * rand.nextDouble();
				y = range.ymin + (range.ymax - range.ymin) * rand.nextDouble();
				z = range.zmin + (range.zmax - range.zmin) * rand.nextDouble();
				if (debug) System.out
				.println("   In range " + vector1 + " pos "
						+ x + " " + y + " " + z);
				fs = setFissionSite(0, wt, debug);
				if (debug && fs == null)	
					System.out.println(" Not fissile. Skip it.");
			} // find a spot in a cell containing
			// fissile material in the unit
			fissBank.add(fs);
		}

		newFissBank.clear();
		// Allocated before the first generation, because histories write weight[i] for each
		// perturbation.
		weight = new double[perturbations];
		currentUnit = globalUnit;

		// Initialize tallies

		keffAverage = new double[perturbations];
		keffSD = new double[perturbations];
		deltaKeffAverage = new double[perturbations];
		deltaKeffSD = new double[perturbations];
		fom = new double[perturbations];
		
		// An SD of 1.0 keeps every convergence test failing until real scores exist.
		for (int i = 0; i < perturbations; i++) {
			keffAverage[i] = 1.0;
			keffSD[i] = 1.0;
		}

		if (debug) screen.ff(" Running problem");

		generation = 0;
		while (generation < generations) {
			if (debug) screen.ffln(" Generation " + generation);
			// A value of 0 means unset, so the scoring clock starts once, at the first generation
			// that reaches skipped.
			if (startScoringTime == 0 && generation >= skipped)
				startScoringTime = System.currentTimeMillis();
			if (!runKeffGeneration())
				break;
			generation++;
		}

		// An early stop breaks before the increment, so equality holds only when every generation
		// ran.
		if (generation == generations) {
			screen.ffln(
					"\n Stopped because number of generations reached\n");
			outfile.ffln(
					"\n Stopped because number of generations reached\n");
		}
		return;
		// end main problem loop
	}

	/////////////////////////////////////////////////////////////////////
	// This returns a FissionSite if there is one in the
	// current cell and null if not, given weight.
	////////////////////////////////////////////////////////////////////

	public FissionSite setFissionSite(int g, double[] wt, boolean debug)
	throws Exception {

		setLocal();

		// The g and debug parameters shadow the fields of the same names. A site is made only
		// where the base material has nonzero nusigf in that group.
		if (currentCell != null &&
				currentCell.material[0] != null &&
				currentCell.material[0].nusigf(g)
				!= 0.0) {
			Point absolute = getAbsolute();
			FissionSite fs = new FissionSite();
			fs.set(absolute.x, absolute.y, absolute.z, g, identify(wt));
			return fs;
		}
		return null;
	}
	
	/**
	 * Returns the text before the first '.', for example "abc.def" gives "abc", and unchanged text
	 * when there is no dot.
	 */
	public static String strip (String item) throws Exception {
		int i1 = item.indexOf('.');

		if (i1 == -1)
			return item;
		else
			return item.substring(0, i1);
	}

	public static void pause(double d) throws Exception {
		// Seconds to milliseconds, for example 2.0 gives 2000. An interruption is printed and not
		// rethrown.
		long d2 = (int)(d * 1000); 
		try {
		      Thread.sleep(d2);
			} catch (Exception e) {screen.println(e.getMessage());}
	}

	// Debugging hook; does nothing.

	public void printStatus(String title) throws Exception {
	}
	////////////////////////////////////////////////////////////

	public void endFluxHistories() throws Exception {
		// Walks the cells vector, not the cells held in each unit.
		for (int i = 0; i < cells.size(); i++) {
			Cell cell = (Cell)cells.get(i);
			cell.endHistories();
		}
	}
}

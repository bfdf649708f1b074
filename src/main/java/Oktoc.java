import java.io.BufferedReader;
import java.io.ObjectOutputStream;
import java.util.GregorianCalendar;
import java.util.Stack;
import java.util.Vector;
import java.util.jar.JarFile;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.awt.Font;
import javax.swing.UIManager;

// A Monte Carlo particle transport code for testing Monte Carlo ideas in a quick
// and easy computational environment. This is not a production code.
public class Oktoc{
	/**
	 * Materials built by readMaterials before duplicate mixture numbers are merged; readMaterials
	 * replaces this vector and then assigns it to materials, so afterwards both names refer to the
	 * same vector.
	 */
	static Vector<Material> tempMaterials=new Vector<Material>();
	public int           ix, iy, iz;
	/** print particle histories (debug) */
	public static boolean printTracks=false;
	/** When in development mode, you can set debug to true to get more printing.
	 */
	public static boolean debug=false;
	// Cumulative in-leakage weight into fissionable cells
	// Cumulative out-leakage weight from fissionable cells
	double               histInLeak, histOutLeak;
	/** Used for reading ## and && variables */
	Koffi                variables=null;
	/** Input holding the available material keywords */
	Koffi                pnnlInput;
	/**
	 * Time limit in seconds: readKENOParameters stores the input value times 60, and
	 * runKeffGeneration marks the base case converged or stops once the scoring time or the
	 * elapsed time passes it. The default is 1E06 seconds.
	 */
	double               tme=1E06;
	// vector of arrays
	Vector<Array>        arrays=new Vector<Array>();
	// list of all cells
	Vector<Cell>         cells=new Vector<Cell>();
	Vector<Mesh>         meshes=new Vector<Mesh>();
	// list of all holes
	Vector<Hole>         holes=new Vector<Hole>();
	// vector of definitions
	Vector<Unit>         units=new Vector<Unit>();
	/** Keep track of errors in the input */
	boolean              inputErrors=false, geometryErrors=false, materialErrors=false;
	/**
	 * Optional output window; runProblem stores its argument here, main passes null, and the
	 * result printers write to it only when it is non-null.
	 */
	LimitedPrintWindow   lpw;
	/**
	 * Archive opened by the constructor; wysiwyg takes its 'Formats' templates from it, and
	 * readMaterials opens the material keyword data through it.
	 */
	public static JarFile jar;
	static boolean       debugpause=false;
	/**
	 * Set by fileSetup, which reads the first non-comment line and the line after it; readInput
	 * then puts both at the front of lines.
	 */
	String               firstLine, title;
	// forced starting group when > -1
	// forced starting cosine bin when > -1
	int                  originalEnergy=-1, originalCosine=-1;
	/**
	 * Index of the material token, used as an implicit argument: readCSAS25Units sets it before
	 * calling getMaterialArray and resumes parsing from matToke+1.
	 */
	int                  matToke=0;
	ConnectedPointFunction rfmesh;
	/**
	 * Trimmed input lines kept by readInput: the first line, the title, then every later line not
	 * starting with 'c ' or a quote, lowercased. Each read* parser scans this whole vector for its
	 * own block.
	 */
	Vector<String>       lines=new Vector<String>();
	/**
	 * SMALL is the distance tolerance for deciding that a particle sits on an outer face, and the
	 * slack on the upper weight window; LARGE is the starting minimum in
	 * findDistanceToClosestCell; history start weights below VERYSMALL count as zero.
	 */
	public static double SMALL=1e-06;
	public static double LARGE=1E40;
	public static double VERYSMALL=1e-20;
	/**
	 * When false, perturbed cases never get their own converged flag and never raise the standard
	 * deviation that runKeffGeneration tests for stopping.
	 */
	boolean              convergingSeparately=false;
	/**
	 * Lethargy group boundaries from the library and their midpoints; lmid[g] weights the fission
	 * rate when the average lethargy of fission is scored.
	 */
	double[]             lbound, lmid;
	// top energy, used to convert average lethargy to energy
	double               etop;
	int                  librarySource=0;
	// reader for the input file
	BufferedReader       CSAS25file;
	// the output file
	public static LimitedPrintStream outfile;
	// the input file
	String               infileName;
	static ObjectOutputStream emerge;
	// the screen
	public static LimitedPrintStream screen=new LimitedPrintStream(System.out);
	/**
	 * Set by runProblem just before the generations start; elapsedTime is measured from it.
	 */
	static long          startTime;
	/**
	 * Stays zero until the first generation with index at least skipped, when runKeffProblem
	 * records the clock; elapsedScoringTime, used for the remaining-time estimate and the figures
	 * of merit, counts from here.
	 */
	long                 startScoringTime=0L;
	long                 currentTime;
	// setting this false runs the code backward
	boolean              forward=true, infiniteMedium=true, adjointFluxCalc=false, stopOnDemand=false;
	/**
	 * Figure of merit per case, 1/(time*sd*sd); a run twice as long at the same efficiency halves
	 * sd squared and keeps the same value.
	 */
	double[]             fom;
	// general reflection albedo
	double               reflection=1.;
	/**
	 * Single generator for all sampling in the run, built with a fixed seed.
	 */
	static MyRandom      rand=new MyRandom(92345678L);
	boolean              nitawl=false, inputError=false, mainConverged=false;
	public static boolean macroScatter=true;
	// the (relative) name of the scale cross-section library
	String               scaleLibrary;
	/**
	 * Set by findNextCollisionSite: true when the flight ended in a collision inside the cell,
	 * false when it reached a surface; runKeffHistory keeps flying until it is true.
	 */
	boolean              collided=false;
	/**
	 * Face order is xmin, xmax, ymin, ymax, zmin, zmax. Codes: 1 mirror, 2 periodic, 3 new
	 * direction about the face axis.
	 */
	// 0/1/2/3 = void/reflected/periodic/white, per face x-, x+, y-, y+, z-, z+
	static int[]         boundaryConditions={0,0,0,0,0,0};
	boolean              bcOK=true;
	// the Global Cell
	Cell                 globalCell=null;
	/**
	 * While reading geometry, the most recently created cell, to which a following hole token
	 * attaches; while tracking, the cell in which the latest collision happened, used for
	 * collision flux scoring.
	 */
	Cell                 cellPrevious;
	// Number of neutron histories per generation
	int                  histories=1000;
	int                  Lmax;
	// current generation
	// this keeps track of the histories
	int                  generation=0, history=0;
	/**
	 * Start option from 'read start': -1 when the block is absent; 6 samples the initial sites
	 * uniformly in the xsm..xsp, ysm..ysp, zsm..zsp box, and any other value samples the fissile
	 * boxes.
	 */
	int                  nst=-1;
	/**
	 * Start box bounds and tf values read by readStart; runKeffProblem samples starting points
	 * inside the box when nst is 6.
	 */
	double               xsm, xsp, ysm, ysp, zsm, zsp, tfx, tfy, tfz;
	int                  neutronGroups,photonGroups;
	double[]             neutronEnergyBoundaries,neutronEnergy,photonEnergyBoundaries,photonEnergy;
	/** Most recent distance computed during particle travel. */
	double               dd;
	MGLibrary            mglib;
	boolean              kenoAngles=true,legAngles=false;
	String               mode="forward";
	/**
	 * Static stack of split particles: checkForBank pushes copies of an overweight particle,
	 * runKeffHistory pops one whenever the bank is non-empty, and runKeffGeneration clears it at
	 * the start of each generation and drains it after each history.
	 */
	static Stack         bank=new Stack();
	/**
	 * Per case, the difference between that case's generation multiplication and the base case's,
	 * scored into difTally.
	 */
	double[]             sc;
	/** Vector of materials in this geometry. */
    public Vector<Material>     materials=new Vector<Material>();
	// the hole above the current unit
	Hole                 currentHole=null;
	// the current unit
	Unit                 currentUnit=null;
	/** Use globalUnit to set up the geometry and hold the highest unit
	from which the descendant cells and units are derived.
	 */
	public Unit          globalUnit=null;
	// current cell
	Cell                 currentCell;
	// energy group
	int                  g;
	// position and direction
	/** current particle direction is (mu, eta, xsi)
	 */
	double               x, y, z, mu, eta, xsi;
	double               energy;
	// particle weight per perturbation
	double[]             weight, weightTemp;
	/**
	 * Weight window: runKeffProblem sets 0.1 and 2.0 for forward runs and 0.01 and 1.0 otherwise;
	 * weights under wwlow face Russian roulette and weights reaching wwhigh are split.
	 */
	double               wwlow, wwhigh;
	/**
	 * Survival probability in Russian roulette and its inverse, the weight multiplier applied to
	 * survivors.
	 */
	double               rrProb, INVrrProb;
	// distance to closest cell or hole
	double               distanceToClosestCell;
	// index of closest cell
	int                  flagNextCell;
	int                  printCount=0;
	int                  igm, ipm;
	/**
	 * Target standard deviation of k; the default 0 can never be undercut, so stopping then
	 * depends on time or on the generation count.
	 */
	double               sigmaDesired=0.0;
	/**
	 * Seconds since startTime and since startScoringTime, refreshed at the end of each generation.
	 */
	double               elapsedTime=0.0, elapsedScoringTime=0.0;
	double[]             prevPar=new double[6];
	// holds true if converged already
	boolean[]            converged;
	// number of perturbations = 1 (for starters)
	int                  perturbations=1;
	// difTally holds the results of scoring the difference
	// between the perturbed k_eff and the base case k_eff.
	Tally[]              difTally;
	/**
	 * Per-case scratch arrays: fisw0 holds the weights of one split fission site, wt the banked
	 * weights and the initial site weights, and fisw the fission production of the current
	 * collision.
	 */
	double[]             fisw0, wt, fisw;
	/**
	 * Result buffer of the static deflect; every call overwrites it, so callers must copy the
	 * three values out before the next call.
	 */
	static double[]      retDeflect=new double[3];
	/**
	 * When true, runKeffProblem starts with the base case marked converged, and perturbed cases
	 * converge on the standard deviation of their differences from it.
	 */
	boolean              convergeOnDeltas=false;
	static boolean       keffCalc=true;
	FissionSite          fs0;
	NeutronBankItem      nbi;
	/**
	 * Sites that start this generation's histories.
	 */
	Vector<FissionSite>  fissBank=new Vector<FissionSite>();
	/**
	 * Sites made during this generation; modifyFissionSites copies them into fissBank for the next
	 * one.
	 */
	Vector<FissionSite>  newFissBank=new Vector<FissionSite>();
	/**
	 * Base weight per fission site used by addFissionSite. It starts at 0.6, and after skipped+3
	 * generations runKeffGeneration sets it to keffAverage[0] minus five sample standard
	 * deviations, which keeps the expected site count near the number of histories.
	 */
	double               rakbar=0.6;
	/**
	 * Per-case running k average and standard deviation, and the same for the k differences;
	 * runKeffProblem sets the k values to 1.0 before the first generation.
	 */
	double[]             keffAverage, deltaKeffAverage, keffSD, deltaKeffSD;
	/**
	 * The defaults leave 200 active generations after 3 skipped.
	 */
	// total generations and skipped generations
	int                  generations=203;
	/**
	 * Generation count capped at 200, set by readInput.
	 */
	int                  skipTest;
	/**
	 * Number of initial fission sites; readInput sets it equal to histories.
	 */
	int                  nfb=1000;
	/**
	 * Generations before scoring: multiplication is scored from generation skipped+1, flux from
	 * generation skipped.
	 */
	int                  skipped=3;
	/**
	 * Per-case sums over one generation of fission production and of starting weight;
	 * genMult/genWeight is that generation's k estimate, e.g. 980 produced over 1000 started gives
	 * 0.98.
	 */
	double[]             genMult, genWeight;
	double               genFMAbs, genNFMAbs, genFiss, genLeth, genLeak;
	/**
	 * Fission production of the current history per case, including its banked copies.
	 */
	double[]             histMult;
	double               histFMAbs, histNFMAbs, histLeak, histFiss, histLeth;
	// starting weight of the history
	double[]             histWeight;
	/**
	 * Per-case tally of generation k values; its average and standard deviation become keffAverage
	 * and keffSD.
	 */
	Tally[]              multiplicationRate;
	// Tally of neutrons born per fission.
	Tally                nuTally=new Tally("Average nu");
	/**
	 * Fission-weighted mean lethargy per generation; printResults turns its average into an energy
	 * through etop.
	 */
	Tally                lethTally=new Tally("Average lethargy");
	// Neutrons absorbed by fissile materials per
	// starting fission neutron.
	Tally                fissileMaterialAbsorption=new Tally("Fissile material absorption");
	/**
	 * Per-history sums of base weight entering (histInLeak) and leaving (histOutLeak) cells with
	 * fissionable base material, scored in every generation.
	 */
	Tally                inLeak=new Tally("Fissile material in-leakage");
	Tally                outLeak=new Tally("Fissile material out-leakage");
	Tally                netLeak=new Tally("Fissile material net leakage");
	// Neutrons absorbed by nonfissile materials per
	// starting fission neutron.
	Tally                nonFissileMaterialAbsorption=new Tally("Nonfissile material absorption");
	/**
	 * At each collision in fissionable base material the MFP tally gets weight/total cross section
	 * and the flux tally gets the weight; printResults reports the ratio of their averages as a
	 * mean free path.
	 */
	Tally                fissileMaterialMFP=new Tally("Fissile material mean free path");
	Tally                fissileMaterialFlux=new Tally("Fissile material flux");
	Source               src;
	// Finite volume mesh tally:
	Mesh                 mesh;

/////////////////////////////////////////////////////////////////////
	public static void main(String[] ss){
		try{
			screen.ffln("  Now executing Oktoc   ");
			Oktoc oktoc=new Oktoc(ss);
			// The constructor sets geometryErrors back to false after reading, so in practice the
			// run is blocked by inputErrors or materialErrors.
			if(!oktoc.inputErrors&&!oktoc.materialErrors&&!oktoc.geometryErrors)
				oktoc.runProblem(null);
			else screen.ffln("Not running case because of input errors");
		}catch(Exception e){
			// Any exception from reading or running ends the program here and is printed to
			// standard output and, once fileSetup has opened it, to the output file.
			e.printStackTrace(System.out);
			if(outfile!=null)e.printStackTrace(outfile);
		}
	}
/////////////////////////////////////////////////////////////////////
	public Oktoc(String[] ss)throws Exception{
		// Opened from the working directory before anything else, since fileSetup and the printers
		// take their format templates from it; a missing file throws out of the constructor.
		jar=new JarFile("NE421.jar");
		if(debug)screen.ffln(" Calling fileSetup");
		// fileSetup opens outfile and reads the first line and the title, so it must precede
		// printHeader and readInput.
		fileSetup(ss);
		printHeader();
		GregorianCalendar calendar=new GregorianCalendar();
		// GregorianCalendar months count from zero, hence the +1.
		outfile.wysiwyg(4,"Formats",jar,calendar.get(GregorianCalendar.MONTH)+1,
			calendar.get(GregorianCalendar.DAY_OF_MONTH),calendar.get(GregorianCalendar.YEAR),
			calendar.get(GregorianCalendar.HOUR_OF_DAY),calendar.get(GregorianCalendar.MINUTE),
			calendar.get(GregorianCalendar.SECOND));
		if(debug)screen.ffln(" Back from Oktoc constructor. Calling readInput");
		// The order matters: readInput fills lines and the run parameters, readMaterialData builds
		// the materials and the library, and readGeometryData needs those materials to build its
		// cells.
		readInput();
		readMaterialData(lines);
		readGeometryData(lines);
		printInBox(outfile,"Problem units");
		geometryErrors=false;
		for(int i=0;i<units.size();i++){
			Unit unit=units.get(i);
			// Each unit prints itself and checks its cells for intersections before cell volumes
			// are computed in a second pass over all units.
			unit.print(outfile);
			unit.checkIntersections();
		}
		for(int i=0;i<units.size();i++)units.get(i).calculateCellVolumes();
	}
/////////////////////////////////////////////////////////////////////
	void runProblem(LimitedPrintWindow lpw)throws Exception{
		// A null window means output goes only to the screen and the output file.
		this.lpw=lpw;
		if(debug){
			System.out.println(" Back from readInput");
			screen.ffln(" Calling setupProblem");
		}
		// setupProblem allocates converged and builds the scattering distributions and flux
		// tallies that runKeffProblem needs.
		setupProblem();
		mainConverged=false;
		// startTime and startScoringTime are reset here so that elapsed times count only the
		// generations.
		startTime=System.currentTimeMillis();
		startScoringTime=0L;
		runKeffProblem();
		printResults();
	}

/////////////////////////////////////algorithms/////////////////////////////////////////////		

	  						   
	void addFissionSite(double[] weight) throws Exception{
		if(debug)System.out.println("*******\n in addFissionSite");
		// Turns fission production weights into sites of unit base weight. Each full bar of base
		// weight in max makes one site whose case weights are weight*bar/max/bar, that is
		// weight/max, and the remaining fraction max/bar becomes one more site with that
		// probability. Example: weight[0]=1.5 and bar=0.6 give two sure sites (max drops 1.5, 0.9,
		// 0.3) and a third with probability 0.5, so 2.5 sites are expected, equal to 1.5/0.6.
		double max=0.0, bar;
		max=weight[0];
		bar=rakbar;
		if(debug)screen.println(" The probability of fission neutron is "+max+
								" compared to bar of "+bar);
		
		// Sites are stored in global coordinates because each later history relocates them with
		// setLocal from the global unit.
		Point a=getAbsolute();
		
		while(max>bar){
			// Split the excess weight off into extra fission sites.
			for(int lat=0;lat<perturbations;lat++){
				if(debug)screen.println(" For perturbation "+lat+
									", max bar "+max+" "+bar);
				if(debug)screen.println("    Previous wt is "+weight[lat]);
				if(!converged[lat]){
				fisw0[lat]=weight[lat]*bar/max;
				weight[lat]-=fisw0[lat];
				if(debug)screen.print("    remaining wt is "+fisw0[lat]);
				fisw0[lat]/=bar;
				if(debug)screen.println(" adjusted to "+fisw0[lat]);
				if(debug)screen.println("   and new wt is "+weight[lat]);
				}
			}
			// Each pass consumes one bar of base weight; every case weight was reduced by the same
			// fraction bar/max, so their ratios to the base case are kept.
			max-=bar;
			fs0=new FissionSite();
			fs0.set(a.x, a.y,a.z, g,identify(fisw0));
			newFissBank.add(fs0);
		}
		// How much of max is left not part of a new fission site?
		if(debug)screen.println(" max/bar is now "+max/bar);
		// Dividing by the remaining max scales the last site's base weight to 1, the same as the
		// split sites.
		if(max/bar>rand.nextDouble()){
			for(int lat=0;lat<perturbations;lat++)
				if(!converged[lat])weight[lat]/=max;
			fs0=new FissionSite();
			fs0.set(a.x, a.y,a.z, g,identify(weight));
			if(debug){
				screen.println("\n Saving fission site with properties:");
				fs0.print();
				if(debugpause)pause(2);
			}
			newFissBank.add(fs0);
		}
	}

/////////////////////////////////////////////////////////////	
/**
If the largest weight exceeds the upper weight window, split the particle
into equal parts and push them on the bank stack, to play later.
*/
	public boolean checkForBank()throws Exception{
		// First find the max weight of nonconverged lattices
		double wmax=-1.e-20;
		for(int lat=0;lat<perturbations;lat++){
			if(!converged[lat]){
				double wtb=Math.abs(weight[lat]);
				if(wtb>wmax)wmax=wtb;
			}
		}
		// Only weights reaching wwhigh plus SMALL are split; otherwise tracking goes on unchanged.
		if(wmax<wwhigh+SMALL)return false;
		if(debug)screen.println("\n  in checkForBank\n"+
			   "     Banking all particles.  wmax "+
			   wmax+"                           wwhigh "+wwhigh);
		// h is the number of copies: wmax=5 and wwhigh=2 give h=3, each copy carrying 5/3, below
		// the top of the window.
		int h=(int)(wmax/wwhigh)+1;
		for(int lat=0;lat<perturbations;lat++)
			if(!converged[lat])wt[lat]=weight[lat]/h;
		Point a=getAbsolute();
		// The item is built from global coordinates so that readParticleFromBank can relocate it
		// with setLocal.
		nbi=new NeutronBankItem(wt,g,a.x,a.y,a.z,mu,eta,xsi);
		if(debug){
			screen.ffln(" Writing bank parameters (@ii times): ",h);
			for(int j=0;j<wt.length;j++)
				screen.ffln(" wt @ii @.fffff ",j,wt[j]);
			screen.ffln(" g @ii ",g);
			screen.ffln(" x y z @ff.fff @ff.fff @ff.fff ",x,y,z);
			screen.ffln(" mu eta xsi @f.fffff @f.fffff @f.fffff ",mu,eta,xsi);
			screen.ffln(" in unit @sssssssssssss ",currentUnit.name);
			screen.ffln(" in cell @iii ",currentCell.number);
			currentHole.print(screen);
			currentCell.print(screen);}
		// The same item is pushed h times; returning true makes runKeffHistory end this flight,
		// and the copies run from the bank under the same history.
		for(int j=0;j<h;j++)bank.push(nbi);
		return true;
	}
//////////////////////////////////////////////////////////////////////
	public void contributeToNewFissionNeutrons()throws Exception{
		// Fission production of this collision per case: the weight, already divided by the total
		// cross section at the collision, times nu-sigma-f forward or times Gj adjoint; a void
		// case material produces nothing.
		for(int lat=0;lat<perturbations;lat++){
			if(!converged[lat]){
				if(currentCell.material[lat]!=null){
//    Forward treatment
				if(forward){
					fisw[lat]=weight[lat]*
						currentCell.material[lat].nusigf(g);
					if(debug)screen.println(" Fission weight "+lat+" is "+fisw[lat]);
				}
//    Adjoint treatment
				if(!forward){
					fisw[lat]=weight[lat]*currentCell.material[lat].Gj(g);
				}}
				else fisw[lat]=0.;
			}
		}
		// histMult collects the production for the k estimate before addFissionSite turns it into
		// sites for the next generation.
		for(int lat=0;lat<perturbations;lat++)
			if(!converged[lat])histMult[lat]+=fisw[lat];
		addFissionSite(fisw);
	}
//////////////////////////////////////////////////////////////////////
/**
 * Determine treatment of surface
 */
	public boolean dealWithBoundaries()throws Exception{
		// A true result means no boundary condition applied, and dealWithEscape then treats the
		// particle as leaked; the shape selects the routine: 0 sphere, 1 cuboid, 2 cylinder.
		boolean reenter=true;
		// Shapes 0 to 2 are handled. Any other shape returns true: no condition applies.
		switch(globalCell.shape){
			case 0:reenter=dealWithSphereBoundary();break;
		    case 1:reenter=dealWithCuboidBoundary();break;
		    case 2:reenter=dealWithCylinderBoundary();
		}
		return reenter;
	 }			
/////////////////////////////////////////////////////////////////////
	/**
	Sample the distance to the next collision, adjust the weights of the
	perturbed lattices, score the track length and move the particle.
	@param pUncollided probability of reaching the boundary uncollided
	@param distanceToBoundary not used here
	@throws Exception
	*/ 
	public void dealWithCollision(double pUncollided, double distanceToBoundary)throws Exception{
		// Select step length
		double r=-Math.log(1.-rand.nextDouble()*(1.-pUncollided));
		
		// Recorded so runKeffHistory scores the collision flux in the cell where this collision
		// happens.
		cellPrevious=currentCell;
		// The flight is sampled with the base case's total cross section; the other cases are
		// corrected through their weights below.
		double unpe=currentCell.material[0].total(g);
		double invUnpe=currentCell.material[0].INVtotal(g);

		// r is an exponential sample cut off at the cell boundary: with pUncollided=exp(-tau),
		// 1-U(1-pUncollided) lies in (pUncollided,1], so r lies in [0,tau). E.g. tau=2 and U=0.5
		// give r of about 0.57 mean free paths, and dd=r/total.
		dd=r*invUnpe;
	 	if(debug)screen.println(" Distance travelled (dd) is  "+dd);
		if(debug)screen.println(" Number of mfp is "+r);
		// Each case's weight gets the ratio of its collision density to the base one,
		// exp(-dd*(perte-unpe))*perte/unpe; for the base case both factors are 1, and a void case
		// gets weight 0.
		for(int lat=0;lat<perturbations;lat++){
			if(!converged[lat]){
				double perte=0.0;
				if(currentCell.material[lat]!=null)
					perte=currentCell.material[lat].total(g);
				weight[lat]*=Math.exp(-dd*(perte-unpe));
				if(debug)screen.println("   After transport part "+weight[lat]);
				weight[lat]*=perte*invUnpe;
				if(debug)screen.println(" After collision, lat "+lat+" wt is "+weight[lat]);
			}
		}

		// The track length flux of the whole segment uses the base weight, scored before the
		// particle moves.
		currentCell.trackLengthFlux(g).score(weight[0]*dd);
		// Only for fissionable base material: the flux tally gets the weight and the MFP tally
		// weight/total, whose averages printResults divides.
		if(currentCell.material[0].isFissionable()){
			currentCell.material[0].nusigf(g);
			double perte=currentCell.material[0].total(g);
			fissileMaterialFlux.score(weight[0]);
			fissileMaterialMFP.score(weight[0]/perte);}

//		Score to mesh tally, if we have one
		if(mesh!=null)mesh.score(x,y,z,mu,eta,xsi,energy,dd);
	
		// The position is advanced last, after all scoring at the start of the segment.
		x+=dd*mu;
		y+=dd*eta;
		z+=dd*xsi;
		if(debug)screen.println(" New position  "+x+" "+y+" "+z);
	}
/////////////////////////////////////////////////////////////////////
	/**
	Apply the boundary conditions of a cuboid global cell
	(1 mirror, 2 periodic, 3 new direction sampled about the face axis).
	*/	

public boolean dealWithCuboidBoundary() throws Exception{
  		// Each of the eighteen checks below is independent: it fires when the particle moves
  		// toward a face, that face has the given mode, and the particle lies within SMALL of it,
  		// so a particle at an edge or corner can be treated for several faces. The casts require a
  		// CuboidCell global cell.
  		boolean reenter=true;
  		if(globalCell!=null){
  		// Mode 1 multiplies the unconverged weights by reflection and reverses the direction
  		// component normal to the face; reenter=false tells the caller the particle stays in the
  		// problem.
  		if(mu<0.&&boundaryConditions[0]==1&&Math.abs
  		(((CuboidCell)globalCell).xmin-x)<SMALL){
  			for(int lat=0;lat<perturbations;lat++)
  				if(!converged[lat])weight[lat]*=reflection;
  			mu=-mu;
  			reenter=false;}
  		if(mu>0.&&boundaryConditions[1]==1&&Math.abs
  		(((CuboidCell)globalCell).xmax-x)<SMALL){
  			for(int lat=0;lat<perturbations;lat++)
  				if(!converged[lat])weight[lat]*=reflection;
  			mu=-mu;
  			reenter=false;}
  		if(eta<0.&&boundaryConditions[2]==1&&Math.abs
  		(((CuboidCell)globalCell).ymin-y)<SMALL){
  			for(int lat=0;lat<perturbations;lat++)
  				if(!converged[lat])weight[lat]*=reflection;
  			eta=-eta;
  			reenter=false;}
  		if(eta>0.&&boundaryConditions[3]==1&&Math.abs
  		(((CuboidCell)globalCell).ymax-y)<SMALL){
  			for(int lat=0;lat<perturbations;lat++)
  				if(!converged[lat])weight[lat]*=reflection;
  			eta=-eta;
  			reenter=false;}
  		if(xsi<0.&&boundaryConditions[4]==1&&Math.abs
  		(((CuboidCell)globalCell).zmin-z)<SMALL){
  			for(int lat=0;lat<perturbations;lat++)
  				if(!converged[lat])weight[lat]*=reflection;
  			xsi=-xsi;
  			reenter=false;}
  		if(xsi>0.&&boundaryConditions[5]==1&&Math.abs
  		(((CuboidCell)globalCell).zmax-z)<SMALL){
  			for(int lat=0;lat<perturbations;lat++)
  				if(!converged[lat])weight[lat]*=reflection;
  			xsi=-xsi;
  			reenter=false;}
		// Mode 2 keeps the direction and moves the coordinate to the opposite face: leaving x=xmin
		// with mu<0 puts the particle at xmax, still moving in -x.
		if(mu<0.&&boundaryConditions[0]==2&&Math.abs
				(((CuboidCell)globalCell).xmin-x)<SMALL){
  			for(int lat=0;lat<perturbations;lat++)
  				if(!converged[lat])weight[lat]*=reflection;
  			x=((CuboidCell)globalCell).xmax;
  			reenter=false;}
  		if(mu>0.&&boundaryConditions[1]==2&&Math.abs
				(((CuboidCell)globalCell).xmax-x)<SMALL){
  			for(int lat=0;lat<perturbations;lat++)
  				if(!converged[lat])weight[lat]*=reflection;
  			x=((CuboidCell)globalCell).xmin;
  			reenter=false;}
  		if(eta<0.&&boundaryConditions[2]==2&&Math.abs
				(((CuboidCell)globalCell).ymin-y)<SMALL){
  			for(int lat=0;lat<perturbations;lat++)
  				if(!converged[lat])weight[lat]*=reflection;
  			y=((CuboidCell)globalCell).ymax;
  			reenter=false;}
  		if(eta>0.&&boundaryConditions[3]==2&&Math.abs
				(((CuboidCell)globalCell).ymax-y)<SMALL){
  			for(int lat=0;lat<perturbations;lat++)
  				if(!converged[lat])weight[lat]*=reflection;
  			y=((CuboidCell)globalCell).ymin;
  			reenter=false;}
  		if(xsi<0.&&boundaryConditions[4]==2&&Math.abs
  		(((CuboidCell)globalCell).zmin-z)<SMALL){
  			for(int lat=0;lat<perturbations;lat++)
  				if(!converged[lat])weight[lat]*=reflection;
  			z=((CuboidCell)globalCell).zmax;
  			reenter=false;}
  		if(xsi>0.&&boundaryConditions[5]==2&&Math.abs
  		(((CuboidCell)globalCell).zmax-z)<SMALL){
  			for(int lat=0;lat<perturbations;lat++)
  				if(!converged[lat])weight[lat]*=reflection;
  			z=((CuboidCell)globalCell).zmin;
  			reenter=false;}
  		// Boundary condition 3: sample a new direction about the face axis
  		if(mu<0.&&boundaryConditions[0]==3&&Math.abs
				(((CuboidCell)globalCell).xmin-x)<SMALL){
  			for(int lat=0;lat<perturbations;lat++)
  				if(!converged[lat])weight[lat]*=reflection;
  			// Mode 3 draws a cosine on (-1,0] about the outward normal, so the new direction
  			// points back inward: a cosine of -1 at xmin gives (1,0,0). newmu is the shared
  			// retDeflect buffer.
  			double cp2=2*Math.PI*rand.nextDouble();
  			double[]newmu=deflect(-1.,0.,0.,-rand.nextDouble(),cp2);
  			mu=newmu[0];eta=newmu[1];xsi=newmu[2];
  			reenter=false;}
  		if(mu>0.&&boundaryConditions[1]==3&&Math.abs
				(((CuboidCell)globalCell).xmax-x)<SMALL){
  			for(int lat=0;lat<perturbations;lat++)
  				if(!converged[lat])weight[lat]*=reflection;
  			double cp2=2*Math.PI*rand.nextDouble();
  			double[]newmu=deflect(1.,0.,0.,-rand.nextDouble(),cp2);
  			mu=newmu[0];eta=newmu[1];xsi=newmu[2];
  			reenter=false;}
  		if(eta<0.&&boundaryConditions[2]==3&&Math.abs
				(((CuboidCell)globalCell).ymin-y)<SMALL){
  			for(int lat=0;lat<perturbations;lat++)
  				if(!converged[lat])weight[lat]*=reflection;
  			double cp2=2*Math.PI*rand.nextDouble();
  			double[]newmu=deflect(0.,-1.,0.,-rand.nextDouble(),cp2);
  			mu=newmu[0];eta=newmu[1];xsi=newmu[2];
  			reenter=false;}
  		if(eta>0.&&boundaryConditions[3]==3&&Math.abs
				(((CuboidCell)globalCell).ymax-y)<SMALL){
  			for(int lat=0;lat<perturbations;lat++)
  				if(!converged[lat])weight[lat]*=reflection;
  			double cp2=2*Math.PI*rand.nextDouble();
  			double[]newmu=deflect(0.,1.,0.,-rand.nextDouble(),cp2);
  			mu=newmu[0];eta=newmu[1];xsi=newmu[2];
  			reenter=false;}
  		if(xsi<0.&&boundaryConditions[4]==3&&Math.abs
				(((CuboidCell)globalCell).zmin-z)<SMALL){
  			for(int lat=0;lat<perturbations;lat++)
  				if(!converged[lat])weight[lat]*=reflection;
  			double cp2=2*Math.PI*rand.nextDouble();
  			double[]newmu=deflect(0.,0.,-1.,-rand.nextDouble(),cp2);
  			mu=newmu[0];eta=newmu[1];xsi=newmu[2];
  			reenter=false;}
  		if(xsi>0.&&boundaryConditions[5]==3&&Math.abs
				(((CuboidCell)globalCell).zmax-z)<SMALL){
  			for(int lat=0;lat<perturbations;lat++)
  				if(!converged[lat])weight[lat]*=reflection;
  			double cp2=2*Math.PI*rand.nextDouble();
  			double[]newmu=deflect(0.,0.,1.,-rand.nextDouble(),cp2);
  			mu=newmu[0];eta=newmu[1];xsi=newmu[2];
  			reenter=false;}}
  		// reenter stays true only if no check fired.
  		return reenter;
  	}


	public boolean dealWithCylinderBoundary() throws Exception {
		boolean didNothing = true;
		if (globalCell == null)
			return didNothing;
		// The boundaryConditions indices are 0 for the radial surface, 1 for zmin and 2 for zmax.
		// Mode 1 changes the direction from the surface normal, and mode 3 (white) draws a random
		// direction. Each check is independent, so a particle on an edge can be handled, and have
		// its weight scaled, more than once. globalCell must be a CylinderCell, or the casts
		// throw.
		if(boundaryConditions[0] == 1)
			{
			// Radial mirror: xr,yr is the offset from the cylinder base in x and y, and a hit
			// within SMALL of the radius reflects the x,y direction about the unit radial normal n
			// as v-2(v.n)n, leaving xsi unchanged.
			double xr=x-((CylinderCell)globalCell).xbase;
			double yr=y-((CylinderCell)globalCell).ybase;
                	if(Math.abs(Math.sqrt(xr*xr+yr*yr)-((CylinderCell)globalCell).rad)<SMALL){
                    	for (int i=0; i<perturbations; i++) if (!converged[i]) weight[i]*=reflection;
			double xrh=xr;
			double yrh=yr;

			double rrh=Math.sqrt(xrh*xrh+yrh*yrh);
			xrh/=rrh;	
			yrh/=rrh;	

			// Example: n=(1,0), mu=0.6 and eta=0.8 give gim=-1.2, so mu becomes -0.6 and eta stays
			// 0.8.
			double gim=-(mu*xrh+eta*yrh)*2.;
			mu+=gim*xrh;
			eta+=gim*yrh;
                    	didNothing = false;		
			}
		}
		if(boundaryConditions[1] == 1)
			{
       		   if (Math.abs(((CylinderCell)globalCell).zmin - z) < SMALL){ 
                    	for (int i=0; i<perturbations; i++) if (!converged[i]) weight[i]*=reflection;
			xsi=-xsi;
                   	didNothing = false;		
	    		}
		}
		if(boundaryConditions[2] == 1)
			{
       		   if (Math.abs(((CylinderCell)globalCell).zmax - z) < SMALL){ 
                    	for (int i=0; i<perturbations; i++) if (!converged[i]) weight[i]*=reflection;
			xsi=-xsi;
                   	didNothing = false;		
	    		}
		}
		if(boundaryConditions[0] == 3)
        		{
			double xr=x-((CylinderCell)globalCell).xbase;
			double yr=y-((CylinderCell)globalCell).ybase;
                	if(Math.abs(Math.sqrt(xr*xr+yr*yr)-((CylinderCell)globalCell).rad)<SMALL){
                    	for (int i=0; i<perturbations; i++) if (!converged[i]) weight[i]*=reflection;
			double phi=2*Math.PI*rand.nextDouble();
			// The cosine is drawn uniformly on (-1, 0] about the outward axis given, so the new
			// direction points inward.
			double newMu=-rand.nextDouble();
        		// The outward axis need not be unit length, since deflect normalizes it; the
        		// result is read from retDeflect.
        		deflect(xr , yr , 0., newMu, phi);
			mu=retDeflect[0];
			eta=retDeflect[1];
			xsi=retDeflect[2];
                    	didNothing = false;		
			}
		}
		if(boundaryConditions[1] == 3)
        		{
        		   if (Math.abs(((CylinderCell)globalCell).zmin - z) < SMALL){ 
                    		for (int i=0; i<perturbations; i++) if (!converged[i]) weight[i]*=reflection;
				double phi=2*Math.PI*rand.nextDouble();
				double newMu=-rand.nextDouble();
                   		deflect( 0. , 0. , -1., newMu ,phi);
				mu=retDeflect[0];
				eta=retDeflect[1];
				xsi=retDeflect[2];
                    		didNothing = false;		
	    			}
			}
		if(boundaryConditions[2] == 3)
        		{
        		   if (Math.abs(((CylinderCell)globalCell).zmax - z) < SMALL){ 
                    		for (int i=0; i<perturbations; i++) if (!converged[i]) weight[i]*=reflection;
	    			double phi=2*Math.PI*rand.nextDouble();
				double newMu=-rand.nextDouble();
                   		deflect( 0. , 0. , 1. ,  newMu, phi);
				mu=retDeflect[0];
				eta=retDeflect[1];
				xsi=retDeflect[2];
                    		didNothing = false;		
                		}
         		 }

		return didNothing;
	}
	
	public boolean dealWithEscape() throws Exception {
		// false means the particle is still inside its unit or an enclosing cell, and tracking
		// goes on from the new cell.
		if (!escapedCell()) return false;
		// escapedCell left the particle 1e-4 past the face of the global cell: back onto the face,
		// where the boundary conditions apply, and find its cell there.
		x-=0.0001*mu; y-=0.0001*eta; z-=0.0001*xsi;
		// If no boundary condition applies, the particle has leaked; if one applies but setLocal
		// then finds no cell, it is also lost.
		if (dealWithBoundaries() || setLocal()) return true;
		// Re-entering through a boundary counts as in-leakage when the new cell's base material is
		// fissionable.
		if (currentCell.material!=null&&currentCell.material[0]!=null&&currentCell.material[0].isFissionable())histInLeak+=weight[0];
		return false;
	}
	
	public boolean dealWithSphereBoundary() throws Exception {
		boolean didNothing = true;
    if (debug) screen.println(globalCell.toString());
    if (debug) screen.println(" Position "+ x + " "+ y + " "+ z);
    if (debug) screen.println(" Direction "+ mu + " "+ eta + " "+ xsi);
		if (globalCell == null)
			return didNothing;

		if (debug) System.out.println(" bc 0 "+ boundaryConditions[0]);
		if(boundaryConditions[0] == 1)
		{
			// Offsets from the sphere centre; a mirror hit within SMALL of the radius reflects the
			// full direction about the unit radial normal, as for the cylinder but in three
			// dimensions.
			double xr=x-((SphereCell)globalCell).xcen;
			double yr=y-((SphereCell)globalCell).ycen;
			double zr=z-((SphereCell)globalCell).zcen;

			if(Math.abs(Math.sqrt(xr*xr+yr*yr+zr*zr)-((SphereCell)globalCell).rad)<SMALL){
				for (int i=0; i<perturbations; i++) if (!converged[i]) weight[i]*=reflection;

				double xrh=xr;
				double yrh=yr;
				double zrh=zr;
				double rrh=Math.sqrt(xrh*xrh+yrh*yrh+zrh*zrh);
				xrh/=rrh;	
				yrh/=rrh;	
				zrh/=rrh;	

				// gim is -2(v.n): for v=(0,0,1) at the top point, n=(0,0,1), gim=-2 and xsi
				// becomes -1.
				double gim=-(mu*xrh+eta*yrh+xsi*zrh)*2.;
				mu+=gim*xrh;
				eta+=gim*yrh;
				xsi+=gim*zrh;
				didNothing = false;	

      }
    }
		// Unlike mode 1, this white branch (mode 3) does not check the distance to the surface. The
		// negative cosine about the outward radius gives a direction pointing inward.
		if(boundaryConditions[0] == 3){
			double xr=x-((SphereCell)globalCell).xcen;
			double yr=y-((SphereCell)globalCell).ycen;
			double zr=z-((SphereCell)globalCell).zcen;

      double rr=Math.sqrt(xr*xr+yr*yr+zr*zr);

      if(debug) screen.println(" xr " + xr + " yr " + yr + " zr " + zr);
      if(debug) screen.println(" rr " + rr + " " + ((SphereCell)globalCell).rad + " " + SMALL);

      for (int i=0; i<perturbations; i++) if (!converged[i]) weight[i]*=reflection;
      double phi=2*Math.PI*rand.nextDouble();
      double newMu=-rand.nextDouble();
      // xr,yr,zr serve as the outward axis; deflect normalizes them and leaves the result in
      // retDeflect.
      deflect( xr , yr , zr , newMu, phi);
      mu=retDeflect[0];
      eta=retDeflect[1];
      xsi=retDeflect[2];
      didNothing = false;	
      if(debug) screen.println(" New direction " + mu + " " + eta + " " + xsi);
    }
		return didNothing;
	}
	
	///// deflects the direction (mu, eta, xsi) by a given deflection cosine
	///// and azimuth
	public void deflect (double deflectionCosine, double deflectionAzimuth) throws Exception {
		// Rotates the current direction by the polar cosine and azimuth and stores it back in mu,
		// eta, xsi, using a rotation that divides by sqrt(1-xsi*xsi). Example: (1,0,0) with cosine
		// 0 and azimuth 0 becomes (0,0,-1).
		double deflectionSine = Math.sqrt(1.-deflectionCosine*deflectionCosine);
		if (deflectionCosine< -1.) throwException("deflect: deflectionCosine < -1. not allowed: "+deflectionCosine);
		if (deflectionCosine>  1.) throwException("deflect: deflectionCosine > 1. not allowed: "+deflectionCosine);
    double x = deflectionSine*Math.cos(deflectionAzimuth);
    double y = deflectionSine*Math.sin(deflectionAzimuth);
    double z = Math.sqrt(1.-xsi*xsi);
    double xx = mu/z;
    double yy = eta/z;
    mu     =-yy*y + xx*xsi*x + mu*deflectionCosine;
    eta    = xx*y + yy*xsi*x + eta*deflectionCosine;
    xsi    =-z*x  +    xsi*deflectionCosine;
  }

	///// deflects the normalized direction (xr, yr, zr) by a given cosine and azimuth;
	///// the result is stored in the shared array retDeflect
	public static  double[] deflect (double xr, double yr, double zr,
                                double deflectionCosine, double deflectionAzimuth) throws Exception{
    double xm,ym,zm;
    // The axis is normalized first, so any nonzero vector, such as an unnormalized surface offset,
    // can be passed; the same rotation as the two-argument form then applies, e.g. axis (-1,0,0)
    // with cosine -1 gives (1,0,0).
    double r=Math.sqrt(xr*xr+yr*yr+zr*zr);
    xm=xr/r;ym=yr/r;zm=zr/r;

    double s=Math.sqrt(1.-deflectionCosine*deflectionCosine);
    double x = s*Math.cos(deflectionAzimuth);
    double y = s*Math.sin(deflectionAzimuth);
    double z = Math.sqrt(1.-zm*zm);
    // About the z axis itself the azimuth is taken from the x axis.
    if (z == 0.) {retDeflect[0]=x; retDeflect[1]=y; retDeflect[2]=zm*deflectionCosine; return retDeflect;}
    double xx = xm/z;
    double yy = ym/z;
    retDeflect[0]=-yy*y + xx*zm*x + xm*deflectionCosine;
    retDeflect[1]= xx*y + yy*zm*x + ym*deflectionCosine;
    retDeflect[2]=-z*x  +    zm*deflectionCosine;
    return retDeflect;
  }

	public static void duplicateInput(LimitedPrintStream listfile, String infileName) throws Exception {
		// Re-reads the input file by name and copies every line to the listing, stopping at end of
		// file; an exception while reading closes the readers and ends the copy without passing
		// the error on.
		FileReader inForDupe = new FileReader(infileName);
		BufferedReader tempDupe = new BufferedReader (inForDupe);
		try {
			while (true) {
				String line = tempDupe.readLine();
				if (line == null) return;
				listfile.ffln(line);
			}
		} catch (Exception e) {tempDupe.close();inForDupe.close();}
	}

  /**
   * Moves the particle by the distance to the closest surface, scores track length flux and
   * fissile out-leakage, then picks the next cell from flagNextCell. A unit's cells are ordered
   * inside to outside with number as list index, so -1 steps to number+1 and -2 to number-1
   * without relocating; leaving the unit's last cell, entering a cell holding an array, or
   * entering a hole relocates from global coordinates. Returns true when setLocal finds no cell.
   */
  public boolean escapedCell() throws Exception {

    // moves the particle to the next cell
    dd=distanceToClosestCell;

    // score track-length flux
    currentCell.trackLengthFlux(g).score(weight[0]*dd);

	// Out-leakage counts every crossing out of a fissionable cell, including moves into a
	// neighbouring fissionable cell, and each entry counts as in-leakage, so netLeak is the
	// balance of the two.
	if (currentCell.material!=null&&currentCell.material[0]!=null&&currentCell.material[0].isFissionable())histOutLeak+=weight[0];
    x+=dd*mu; y+=dd*eta; z+=dd*xsi;	

    if (flagNextCell==-1){
        // next cell is outside of unit and inside another cell
        if(currentCell.number!=currentUnit.cells.size()-1) {
          currentCell=currentUnit.cells.get(currentCell.number+1);
          if(printTracks) printParticleState("Escaped current cell to an outside cell still in the unit");
      if (currentCell.material!=null&&currentCell.material[0]!=null&&currentCell.material[0].isFissionable())histInLeak+=weight[0];
          return false;
        }
        if(printTracks) printParticleState("Escaped current cell which is the last cell in the unit");
    } else if(flagNextCell==-2){
        // next cell is inside of unit
        currentCell=currentUnit.cells.get(currentCell.number-1);
        if(currentCell.array==null) {
          if(printTracks) printParticleState("Escaped current cell to an inside cell (not containing an array) still in the unit");
      if (currentCell.material!=null&&currentCell.material[0]!=null&&currentCell.material[0].isFissionable())histInLeak+=weight[0];
          return false;
        }
        if(printTracks) printParticleState("Escaped current cell to an inside cell containing an array");
    }
    
    // relocate from the absolute position, nudged along the direction of flight
    Point absolute = getAbsolute();
    // The 0.0001 nudge along the flight puts the point just past the surface, so findCell picks
    // the cell being entered rather than the one being left.
    x = absolute.x+0.0001*mu;
    y = absolute.y+0.0001*eta;
    z = absolute.z+0.0001*xsi;
    if (setLocal()) {
    	if(printTracks) System.out.println(" setLocal cannot find the next cell. Must have left the problem.");
    	return true;
    }else{
      if(printTracks) printParticleState(" setLocal found the next cell");
    }
    
	if (currentCell.material!=null&&currentCell.material[0]!=null&&currentCell.material[0].isFissionable())histInLeak+=weight[0];
    return false;
  }
 
  public void fileSetup(String[] args) throws Exception {
    if(debug) screen.println(" Got to fileSetup");

    // throwException only prints, so with no argument the args[0] access below throws, and main
    // reports it.
    if (args.length < 1) {
      throwException(
          " ERROR: Syntax is: \n"+
          "    Oktoc filein library  OR\n"+
          "    Oktoc filein fileout");
    }

    String candidateName = new String(" ");

    // The base name is args[0] up to its first dot and the output goes to base.out; e.g.
    // run.v2.txt gives the base run, so run.inp, run.in and then run are tried as input.
    String strippedName = strip(args[0]);
    String outfileName = new String(strippedName + ".out");

    FileInputStream fis;
    try {
      candidateName = strippedName + ".inp";
      fis = new FileInputStream(candidateName);
    } catch (FileNotFoundException temp) {
      candidateName = strippedName + ".in";
      try {
        fis = new FileInputStream(candidateName);
      } catch (FileNotFoundException temp2) {
        candidateName = strippedName;
        fis = new FileInputStream(candidateName);
      }
    }

    infileName = candidateName;
    outfile = new LimitedPrintStream(outfileName);

    CSAS25file  = new BufferedReader(new InputStreamReader(fis));

    outfile.ffln("[---- Beginning of OKTOC run using input file (" + infileName + ") ----]\n");

	firstLine="'test";		// forces at least one line to be read; comment lines start with '
	while(firstLine.startsWith("'"))
		firstLine=CSAS25file.readLine().trim();
	title=CSAS25file.readLine();
	// duplicateInput opens the file again by name, so the copy to the listing does not disturb
	// CSAS25file's position.
	duplicateInput(outfile, infileName);
	outfile.ffln("[---- End of input file ----]\n\n");

	// find scale cross-section library
	scaleLibrary = CSAS25file.readLine().trim();
	while(scaleLibrary.startsWith("'")) scaleLibrary=CSAS25file.readLine().trim();
        screen.ffln("\n Cross section library = "+ scaleLibrary); outfile.ffln("\n Cross section library = "+ scaleLibrary);

	// Any other library name is replaced, so the run always uses that one library file.
	if(scaleLibrary.compareTo("NE421.lib")!=0){
		 scaleLibrary = "NE421.lib";
         	 screen.ffln("\n    WARNING! Cross section library replaced by "+ scaleLibrary+"\n");
         	 outfile.ffln("\n    WARNING! Cross section library replaced by "+ scaleLibrary+"\n");
	}

    screen	         .wysiwyg(3, "Formats", jar, infileName,  outfileName);
    outfile.wysiwyg(3, "Formats", jar, infileName,  outfileName);
  }

	///// samples a deflection cosine for a scatter to group i
	///// and adjusts the weights of the perturbations
	public double findDeflectionCosine(int i) throws Exception {
		// Samples the scattering cosine for the transfer g to i (i to g adjoint) from the base
		// material's discrete angular PDF; every other case multiplies its weight by its own PDF
		// at the chosen item over the base PDF, and a void case material zeroes its weight.
		double ret = 0.;
        DiscretePDF dist = null;
		if(forward) dist = currentCell.material[0].angularPDF(g, i).getDistribution();
		if(!forward) dist = currentCell.material[0].angularPDF(i, g).getDistribution();

		int item = dist.chooseItem(rand.nextDouble(), rand.nextDouble());
		ret = dist.getX(item);
 
  	if (perturbations>1) {
   		double factor = 1./dist.getPDF(item);
    		for (int ii=1; ii<perturbations; ii++)
	  		if (!converged[ii]) {
	   			if (currentCell.material[ii]!=null) {
	    				if(forward) weight[ii]*=factor*(currentCell.material[ii].angularPDF(g,    i).getDistribution().getPDF(item));
	    				if(!forward) weight[ii]*=factor*(currentCell.material[ii].angularPDF(i,    g).getDistribution().getPDF(item));
	    		} else weight[ii]=0.;
    		}
  	}

		return ret;
	}

	///// finds nearest boundary
	public int findDistanceToClosestCell(double xx, double yy, double zz, double mm, double ee, double xi) throws Exception {
		// Finds the nearest surface along the flight and its kind, storing the distance in
		// distanceToClosestCell. The current cell's outer surface and the enclosing cells of the
		// current and stacked holes give -1, the unit's next inner cell gives -2, and the outer
		// cell of each hole's unit gives that hole's index. Negative distances count as zero, and
		// since only a strictly smaller distance replaces the minimum, the earlier check wins a
		// tie.
		int closestCellID=-999;
		double distMin=LARGE,dd;
		if (debug) screen.println(" Debugging findDistanceToClosestCell");
		if (debug) screen.println("  Position "+ xx +" "+ yy +" "+ zz);
		if (debug) screen.println("  Direction "+ mm +" "+ ee +" "+ xi);

		// check current cell
		dd = currentCell.distanceTo(xx, yy, zz, mm, ee, xi, true);
		if(debug) screen.println(" Result of currentCell.distanceTo is "+ dd +" for cell");
		if(debug) currentCell.print(screen);
		if(dd<0)dd=0;
		if (distMin>dd) {closestCellID=-1;distMin=dd;}

		// check current hole
		if (currentHole!=null) {
        	 		double xHoleOff = currentHole.x;
        	 		double yHoleOff = currentHole.y;
        	 		double zHoleOff = currentHole.z;
		      	   if(debug) System.out.println(" CurrentHold offset is "+currentHole.x+" "+currentHole.y+" "+currentHole.z);
        		Cell contCell = currentHole.cell;
			   if(debug) System.out.println(" \n The enclosing cell:");
	if(debug) contCell.print(System.out);
		if(debug) printParticleState("Checking enclosing cell distance");

	if(debug) System.out.println(" I am sending position: "+ (xx+xHoleOff) +" "+ (yy+yHoleOff) +" "+ (zz+zHoleOff));
        		 // The position is shifted by the hole offset into the frame of the unit holding
        		 // the enclosing cell, the inverse of the subtraction in setLocal.
        		 dd = contCell.distanceTo(xx+ xHoleOff ,yy+ yHoleOff,zz+ zHoleOff, mm, ee, xi, true);
			if(debug) System.out.println("  dist is "+dd);
			if (dd<0)dd=0;
			if (distMin>dd){ closestCellID=-1;distMin=dd;}
			if (debug) System.out.println(" distMin is "+ distMin);

	// check stack of holes if there is a hole
	for (int s=Hole.stack.size()-1; s>=0; s--) {
		Hole hole=Hole.stack.get(s);
		// Offsets add up through the nested holes, innermost (top of the stack) first. With two
		// stacked holes, the point is shifted by currentHole plus stack[1], then plus stack[0].
		xHoleOff += hole.x;
		yHoleOff += hole.y;
		zHoleOff += hole.z;
		Cell cell=hole.cell;
		dd = cell.distanceTo(xx+ xHoleOff, yy+ yHoleOff, zz+ zHoleOff , mm, ee, xi, true);
			if(debug) System.out.println("  dist is "+dd);
			if(dd<0.) dd=0.;
			if (distMin>dd) {closestCellID=-1;distMin=dd;}
			if (debug) System.out.println(" distMin is "+ distMin);
	}
}
		// check for boundaries
		if(debug) screen.println("  Current Cell number is "+ currentCell.number);
		if(currentCell.number>0) {

			// check previous cell
			dd=currentUnit.cells.get(currentCell.number-1).distanceTo(xx, yy, zz, mm, ee, xi, false);if(debug) screen.println(" Result of currentCell[previous].distanceTo is "+ dd +" for cell:");if(debug) currentUnit.cells.get(currentCell.number-1).print(screen);
			if(dd<0)dd=0;
			if (distMin>dd) {closestCellID=-2;distMin=dd;}
				
		}
		// check holes in current cell
		for (int h=0; h<currentCell.hole.size(); h++) {
			     Hole hole = currentCell.hole.get(h);
		        	 Unit unit = hole.unit;
					Cell cell=unit.cells.get(unit.cells.size()-1);
					// Into the hole unit's frame the offset is subtracted; only distances above
					// -EPSILON count, so a hole just behind the particle is ignored.
					dd = cell.distanceTo(xx-hole.x , yy-hole.y, zz-hole.z, mm, ee, xi, false);
					if(debug) screen.ffln("  Distance to internal unit "+ h +" is "+ dd +", for cell:");
					if(debug) cell.print(screen);
					if (dd>-Cell.EPSILON && distMin>dd) {closestCellID=h;distMin=dd;}
		}
		// check all boundaries
		if (distMin<0.) distMin=0.;
		distanceToClosestCell=distMin;
		// -999 survives only if every distance was LARGE or more, that is nothing lies ahead along
		// the flight; a NonfatalException is thrown after the state is printed.
		if (closestCellID<-998.){
			Point a=getAbsolute();
			screen.ffln(" xx gen @iii hist @iii rel @ff.fff @ff.fff @ff.fff abs @fff.fff @fff.fff @fff.fff dir @f.ffff @f.ffff @f.ffff",generation, history,xx,yy,zz,a.x,a.y,a.z, mm, ee, xi);
			throw new NonfatalException("Non-fatal error occured. I got confused. Go on.");
		}
		return closestCellID;
	}
	
	///// sets the initial position, direction and energy of a fission site
	public void findInitialFissionNeutron(FissionSite fissionSite) throws Exception {
		// set location
		x=fissionSite.x;y=fissionSite.y;z=fissionSite.z;
		// Sites hold global coordinates; setLocal converts them and sets the current cell, hole
		// and unit.
		if (setLocal()) throw(new NonfatalException("Non-fatal error occured in setLocal."));
		if(debug) screen.println(" x,y,z "+x+" "+y+" "+z);

		// provide some output
		if(debug)	currentCell.print(screen);
		if(debug && currentHole!=null)	currentHole.print(screen);
		if(debug) screen.ffln(" in unit @sssssssssssss ",currentUnit.name);
		if(debug) screen.ffln(" in cell @iii ",currentCell.number);
		if(debug) currentUnit.print(screen);
		
		// set weight and histories weight
		for (int i=0; i<perturbations; i++) if (!converged[i]) {
			weight[i]=fissionSite.weight[i];
			// Weights below 1e-10 are raised to 1e-10, and histWeight keeps the start weight for
			// the generation's k denominator.
			if(weight[i]<1.e-10) weight[i]=1.e-10;
			histWeight[i]=weight[i];
		}
		
		// define particle energy and update weight
    IntegerPDF dist = null;
    double xf = 1.;
    
		try {
      // The group is drawn from the base material's fission spectrum for the site's original
      // group; xf=1/pdf undoes the sampling bias in the weights below.
      if(forward) dist =  currentCell.material[0].forwardFissionEnergyPDF(fissionSite.gOrig);
      if(!forward) dist = currentCell.material[0].adjointFissionEnergyPDF(fissionSite.gOrig);
      g     = dist.chooseItem(rand.nextDouble(), rand.nextDouble());
      // eg0 from the input forces every source neutron into that group, still weighted by 1/pdf of
      // that group.
      if(originalEnergy>-1) g=originalEnergy;
      xf    = 1./dist.getPDF(g);
		} catch (Exception e) {
			// If the spectrum cannot be sampled, the group falls back to a fixed value and xf
			// stays 1.
			g=5;
		}

    for (int i=0; i<perturbations; i++) if (!converged[i]) {
        // The forward weight is multiplied by chi/pdf, which is 1 for the base case when the PDF
        // is its own chi row; the adjoint weight is replaced by nu-sigma-f times chi over Gj.
        if(forward) weight[i]*=xf*currentCell.material[i].chi(fissionSite.gOrig,g);
        if(!forward) weight[i]=(currentCell.material[i].nusigf(g)*currentCell.material[i].chi(g,fissionSite.gOrig) /currentCell.material[i].Gj(fissionSite.gOrig))*xf;
    }
	
		// set direction
		xsi = 2.*rand.nextDouble() - 1.;	// isotropic direction cosine
		double phi = 2*Math.PI * rand.nextDouble();	// isotropic direction, azimuthal angle in radians
		double sp2 = Math.sqrt(1.-xsi*xsi);
		mu	= sp2 * Math.cos(phi); 
		eta	= sp2 * Math.sin(phi);
    
    // dir0 from the input restricts the start direction, by rejection, to cosines with the
    // position vector in [-1+0.1n, -0.9+0.1n]; e.g. n=19 accepts only 0.9 to 1.0, nearly straight
    // outward.
    if(originalCosine>-1){
      double cosine = -2.;
      while(cosine<-1.+0.1*originalCosine||cosine>-0.9+0.1*originalCosine) {

        xsi = 2.*rand.nextDouble() - 1.;	// isotropic direction cosine
        phi = 2*Math.PI * rand.nextDouble();	// isotropic direction, azimuthal angle in radians
        sp2 = Math.sqrt(1.-xsi*xsi);
        mu	= sp2 * Math.cos(phi); 
        eta	= sp2 * Math.sin(phi);

        cosine = (x*mu + y*eta + z*xsi)/Math.sqrt(x*x+y*y+z*z) ; 
      }
    }
    
	}

  /**
   * Largest Legendre order over all materials, or 0 when there are none.
   */
  public int findMaximumLegendreOrder() throws Exception {
    int maxL = 0, temp;
    
    for (int i=0; i<materials.size(); i++) {
      Material mat = materials.get(i);
      screen.ffln("     ..."+mat.name);
      temp = mat.findMaximumLegendreOrder();
        screen.ffln(" max, ret "+temp+" "+maxL);
      if (temp>maxL) maxL = temp;
    }
    
    return maxL;
  }


  /**
   * Samples the outgoing group from the base material's scatter PDF for g and multiplies each case
   * weight by its scatter cross section for that transfer over the PDF; a void case gets weight 0.
   * If the PDF is the base row divided by its sum, the base factor is that sum, so together with
   * the earlier division by the total the weight carries the scattering probability.
   */
  public int findNewEnergyAfterScatter() throws Exception {
    IntegerPDF newEnergy = null;
    int newGroup = 0;
    if (forward) {
      newEnergy = currentCell.material[0].forwardScatterEnergyPDF(g);
    }
    if (!forward) {
      newEnergy = currentCell.material[0].adjointScatterEnergyPDF(g);
    }
    newGroup = newEnergy.chooseItem(rand.nextDouble(), rand.nextDouble());
    double inversePDF = 1.0 / newEnergy.getPDF(newGroup);
    for (int lat = 0; lat < perturbations; ++lat) {
      if (!converged[lat]) {
        if (currentCell.material[lat] != null) {
          if (forward) {
            weight[lat] *= inversePDF * currentCell.material[lat].scatter(g, newGroup, 0);
          }
          if (!forward) {
            weight[lat] *= inversePDF * currentCell.material[lat].scatter(newGroup, g, 0);
          }
        } else {
          weight[lat] = 0.0;
        }
      }
      if (debug) {
        screen.println("   Weight after scatter,element " + lat + " is " + weight[lat]);
      }
    }
    return newGroup;
  }

  /**
   * One flight: finds the nearest surface and then, with the base case's probability exp(-tau) of
   * reaching it uncollided, either crosses it through dealWithEscape or collides inside through
   * dealWithCollision. Returns true only when the particle has left the problem.
   */
  public boolean findNextCollisionSite() throws Exception {
    // True tracking
    flagNextCell = findDistanceToClosestCell(x, y, z, mu, eta, xsi);
    double mfpToNextCell = 0.0;
    double escapeProb = 1.0;
    // A void base material gives tau 0, so escapeProb stays 1 and the flight goes to the surface.
    if (currentCell.material[0] != null) {
      mfpToNextCell = distanceToClosestCell * currentCell.material[0].total(g);
      if (debug) {
        screen.println(" total is " + currentCell.material[0].total(g));
      }
      escapeProb = Math.exp(-mfpToNextCell);
    }
    if (debug) {
      screen.println("  Distance to closest cell " + distanceToClosestCell);
      screen.println("       MFP to closest cell " + mfpToNextCell);
      screen.println("            Prob of escape " + escapeProb);
      screen.ffln(" in unit @sssssssssssss ", currentUnit.name);
      screen.ffln(" in cell @iii ", currentCell.number);
      if (flagNextCell == -2) {
        screen.println("                   Type: inner cell");
      }
      if (flagNextCell == -1) {
        screen.println("                   Type: outer cell");
      }
      if (flagNextCell > -1) {
        screen.println("                     Type: interior unit " + flagNextCell);
      }
    }

    // A collision happens with probability 1-exp(-tau), and dealWithCollision then samples the
    // distance from the exponential cut at the surface, so the two steps together give the uncut
    // flight distribution.
    if (rand.nextDouble() < escapeProb) {
      // Reached the next surface without colliding
      if (debug) {
        screen.println("\n  ***  Reached next surface ***");
      }
      collided = false;
      dd = distanceToClosestCell;
      if (mesh != null) {
        mesh.score(x, y, z, mu, eta, xsi, energy, dd);
      }

      // Correct the perturbed weights for their difference in total cross section
      double totalCurrent = 0.0;
      if (currentCell.material[0] != null) {
        totalCurrent = currentCell.material[0].total(g);
      }
      for (int lat = 0; lat < perturbations; ++lat) {
        double totalCell = 0.0;
        if (currentCell.material[lat] != null) {
          totalCell = currentCell.material[lat].total(g);
        }
        if (!converged[lat]) {
          if (debug) {
            screen.println(" wt " + weight[lat] + " " + dd + " " + totalCell + " " + totalCurrent);
          }
          // Crossing without collision: each case's weight gets exp(-dd*(its total minus the base
          // total)), the ratio of uncollided probabilities; a void case with a non-void base gains
          // weight.
          weight[lat] *= Math.exp(-dd * (totalCell - totalCurrent));
          if (debug) {
            screen.println("  Weight of Lat element " + lat + " now " + weight[lat]);
          }
        }
      }
    } else {
      collided = true;
    }
    // dd is cleared here; escapedCell and dealWithCollision each set their own distance.
    dd = 0.0;
    if (collided) {
      if (debug) {
        screen.println("\n  ***  Collided before reaching next surface ***");
      }
      dealWithCollision(escapeProb, distanceToClosestCell);
      if (printTracks) {
        printParticleState("Collided inside current cell");
      }
    } else {
      if (dealWithEscape()) {
        return (true);
      }
    }
    return (false);
  }

  public Material getMaterialFromName(String name) throws Exception {
    // 'void' in any case means no material; other names must match exactly, and an unknown name is
    // reported and gives null.
    if (name.toLowerCase().compareTo("void") == 0) {
      return (null);
    }
    for (Material material : materials) {
      if (name.compareTo(material.name) == 0) {
        return (material);
      }
    }
    throwException(" ERROR!  No material named " + name + " found");
    return (null); // Get rid of compiler error
  }

  public Material[] getMaterialsFromNames(String names[], int line) throws Exception {
    Material material[], subMaterial[] = new Material[100];
    int i = line;
    char firstLetter;
    firstLetter = names[i].toLowerCase().charAt(0);
    int count = 0;
    // Collects consecutive names from names[line] while the first letter is a-z after lowercasing;
    // a token starting with a digit or sign ends the list, so the names must be followed by such a
    // token before the array ends. At most 100 names fit the buffer.
    while (firstLetter >= 'a' && firstLetter <= 'z') {
      subMaterial[count] = getMaterialFromName(names[i]);
      ++count;
      i++;
      firstLetter = names[i].toLowerCase().charAt(0);
    }
    material = new Material[count];
    for (int j = 0; j < count; ++j) {
      material[j] = subMaterial[j];
    }
    return (material);
  }

  /**
   * Replaces the source with this generation's sites, warning when fewer sites than histories were
   * made; whenever the count differs from histories, runKeffGeneration samples the source at
   * random.
   */
  public void modifyFissionSites() throws Exception {
    if (newFissBank.size() < histories) {
      screen.ffln("    WARNING: There were only " + newFissBank.size() + " new fission sites");
      outfile.ffln("    WARNING: There were only " + newFissBank.size() + " new fission sites");
    }
    fissBank.clear();
    for (int i = 0; i < newFissBank.size(); ++i) {
      fissBank.add(newFissBank.elementAt(i));
    }
  }

  public boolean playRussianRoulette() throws Exception {
    double maxWt = -1.e-20;
    for (int lat = 0; lat < perturbations; ++lat) {
      if (!converged[lat]) {
        double absoluteValueWt = Math.abs(weight[lat]);
        if (absoluteValueWt > maxWt) {
          maxWt = absoluteValueWt;
        }
      }
    }
    // Roulette applies only when every unconverged case weight is below wwlow; e.g. a weight 0.05
    // with rrProb 0.1 survives one time in ten at 0.5, keeping the expected weight at 0.05.
    // Returns true when the particle is killed.
    if (maxWt < wwlow) {
      double rand2 = rand.nextDouble();
      if (debug) {
        screen.println(" RR compare " + rand2 + " " + rrProb);
      }
      if (rand2 < rrProb) {
        for (int lat = 0; lat < perturbations; ++lat) {
          if (!converged[lat]) {
            weight[lat] *= INVrrProb;
          }
        }
      } else {
        if (debug) {
          screen.println("\n  ***  Lost Russian Roulette game ***");
          if (debugpause) {
            pause(2.0);
          }
        }
        return (true);
      }
    }
    return (false);
  }

  public void printConditions(String line) throws Exception {
  }

  public void printGenerationResults(String line) throws Exception {
    for (int lat = 0; lat < perturbations; ++lat) {
      // generation/20*20==generation holds on multiples of 20 by integer division (0, 20, 40), so
      // the header repeats every 20 generations.
      if (generation / 20 * 20 == generation && lat == 0) {
        screen.println("\n" + title);
        screen.ffln("\n      Gen Case    k-eff      k-ave         sigma     CPU-sec   Left"
            + "\n     ==== ====  =========  =========     =========  ======== ======");
      }
      screen.ff(line);
      if (lat == 0) {
        if (!mainConverged) {
          // Since variance falls as 1/time, reaching sigmaDesired needs time*(sd^2/sigma^2) in
          // all, so the remaining time is time*(sd^2/sigma^2-1): sd 0.002, sigma 0.001 and 100 s
          // give 300 s. With sigmaDesired 0 and a positive scoring time the ratio is infinite and
          // the int cast gives Integer.MAX_VALUE, leaving the other two limits to decide.
          int timeLeftVariance = (int) (((keffSD[lat] * keffSD[lat]) / (sigmaDesired * sigmaDesired) - 1.0) * elapsedScoringTime);
          // Remaining generations times the time per generation: generation 50 of 203 after 100 s
          // gives about 306 s.
          int timeLeftRuns = (int) (((double) generations / generation - 1.0) * elapsedScoringTime);
          if (timeLeftRuns < timeLeftVariance) {
            timeLeftVariance = timeLeftRuns;
          }
          // The third limit is the time left before tme; the smallest of the three is printed.
          int timeLeftTotal = (int) (tme - elapsedTime);
          if (timeLeftTotal < timeLeftVariance) {
            timeLeftVariance = timeLeftTotal;
          }
          // Covers the early generations, including generation 0, where generations/generation is
          // infinite.
          if (generation < skipped + 3) {
            timeLeftVariance = 0; //Until we get three results    
          }
          screen.ffln("     @iii @iii @f.fffffff @f.fffffff"
              + " +/- @.fffffff  @ffff.ff @iiiii",
              generation + 1, lat, genMult[lat] / genWeight[lat], keffAverage[lat],
              keffSD[lat], elapsedTime, timeLeftVariance);
        } else {
          screen.ffln("     @iii @iii          @f.fffffff"
              + " +/- @.fffffff  @ffff.ff",
              generation + 1, lat, keffAverage[lat],
              keffSD[lat], elapsedTime);
        }
      } else {
        screen.ffln("          @iii  Delta:  @f.fffffff +/- @.fffffff          ",
            lat, deltaKeffAverage[lat], deltaKeffSD[lat]);
      }
      if (generation / 20 * 20 == generation && lat == 0) {
        outfile.ffln("\n      Gen Case    k-eff      k-ave         sigma     CPU-sec   FOM"
            + "\n     ==== ====  =========  =========     =========  ======== ========");
      }
      outfile.ff(line);
      if (lat == 0) {
        if (!mainConverged) {
          // This FOM uses the total elapsed time, while runKeffGeneration uses the scoring time
          // for the perturbed cases.
          fom[lat] = 1.0 / (elapsedTime * keffSD[lat] * keffSD[lat]);
          outfile.ffln("     @iii @iii @f.fffffff @f.fffffff +/- @.fffffff  @ffff.ff @ffff.ff",
              generation + 1, lat, genMult[lat] / genWeight[lat], keffAverage[lat],
              keffSD[lat], elapsedTime, fom[lat]);
        } else {
          fom[lat] = 1.0 / (elapsedTime * keffSD[lat] * keffSD[lat]);
          outfile.ffln("     @iii @iii            @f.fffffff +/- @.fffffff  @ffff.ff @ffff.ff",
              generation + 1, lat, keffAverage[lat],
              keffSD[lat], elapsedTime, fom[lat]);
        }
      } else {
        if (converged[lat]) {
          outfile.ffln("          @iii          @f.fffffff +/- @.fffffff           @ffff.ff ",
              lat, keffAverage[lat], keffSD[lat], fom[lat]);
          if (generation >= skipped) {
            outfile.ffln("                       (@f.fffffff +/- @.fffffff)         ",
                deltaKeffAverage[lat], deltaKeffSD[lat]);
          }
        } else {
          outfile.ffln("          @iii @f.fffff @f.fffffff +/- @.fffffff           @ffff.ff ",
              lat, genMult[lat] / genWeight[lat], keffAverage[lat], keffSD[lat], fom[lat]);
          if (generation >= skipped) {
            // Recomputes the same generation difference that runKeffGeneration scored into
            // difTally.
            sc[lat] = (genMult[lat] / genWeight[lat]) - genMult[0] / genWeight[0];
            outfile.ffln("              (@f.fffffff @f.fffffff +/- @.fffffff)         ", sc[lat], deltaKeffAverage[lat], deltaKeffSD[lat]);
          }
        }
      }
    }
  }

  /**
   * Writes the screen rows to the window instead, followed by the same output-file rows as
   * printGenerationResults.
   */
  public void printGenerationResultsToWindow(String line, LimitedPrintWindow lpw) throws Exception {
    for (int lat = 0; lat < perturbations; ++lat) {
      if (generation / 20 * 20 == generation && lat == 0) {
        lpw.println("\n" + title);
        lpw.ffln("\n      Gen Case    k-eff      k-ave         sigma     CPU-sec   Left"
            + "\n     ==== ====  =========  =========     =========  ======== ======");
      }
      lpw.ff(line);
      if (lat == 0) {
        if (!mainConverged) {
          int timeLeftVariance = (int) (((keffSD[lat] * keffSD[lat]) / (sigmaDesired * sigmaDesired) - 1.0) * elapsedScoringTime);
          int timeLeftRuns = (int) (((double) generations / generation - 1.0) * elapsedScoringTime);
          if (timeLeftRuns < timeLeftVariance) {
            timeLeftVariance = timeLeftRuns;
          }
          int timeLeftTotal = (int) (tme - elapsedTime);
          if (timeLeftTotal < timeLeftVariance) {
            timeLeftVariance = timeLeftTotal;
          }
          if (generation < skipped + 3) {
            timeLeftVariance = 0; //Until we get three results    
          }
          lpw.ffln("     @iii @iii @f.fffffff @f.fffffff"
              + " +/- @.fffffff  @ffff.ff @iiiii",
              generation + 1, lat, genMult[lat] / genWeight[lat], keffAverage[lat],
              keffSD[lat], elapsedTime, timeLeftVariance);
        } else {
          lpw.ffln("     @iii @iii          @f.fffffff"
              + " +/- @.fffffff  @ffff.ff",
              generation + 1, lat, keffAverage[lat],
              keffSD[lat], elapsedTime);
        }
      } else {
        lpw.ffln("          @iii  Delta:  @f.fffffff +/- @.fffffff          ",
            lat, deltaKeffAverage[lat], deltaKeffSD[lat]);
      }
      if (generation / 20 * 20 == generation && lat == 0) {
        outfile.ffln("\n      Gen Case    k-eff      k-ave         sigma     CPU-sec   FOM"
            + "\n     ==== ====  =========  =========     =========  ======== ========");
      }
      outfile.ff(line);
      if (lat == 0) {
        if (!mainConverged) {
          fom[lat] = 1.0 / (elapsedTime * keffSD[lat] * keffSD[lat]);
          outfile.ffln("     @iii @iii @f.fffffff @f.fffffff +/- @.fffffff  @ffff.ff @ffff.ff",
              generation + 1, lat, genMult[lat] / genWeight[lat], keffAverage[lat],
              keffSD[lat], elapsedTime, fom[lat]);
        } else {
          fom[lat] = 1.0 / (elapsedTime * keffSD[lat] * keffSD[lat]);
          outfile.ffln("     @iii @iii            @f.fffffff +/- @.fffffff  @ffff.ff @ffff.ff",
              generation + 1, lat, keffAverage[lat],
              keffSD[lat], elapsedTime, fom[lat]);
        }
      } else {
        if (converged[lat]) {
          outfile.ffln("          @iii          @f.fffffff +/- @.fffffff           @ffff.ff ",
              lat, keffAverage[lat], keffSD[lat], fom[lat]);
          if (generation >= skipped) {
            outfile.ffln("                       (@f.fffffff +/- @.fffffff)         ",
                deltaKeffAverage[lat], deltaKeffSD[lat]);
          }
        } else {
          outfile.ffln("          @iii @f.fffff @f.fffffff +/- @.fffffff           @ffff.ff ",
              lat, genMult[lat] / genWeight[lat], keffAverage[lat], keffSD[lat], fom[lat]);
          if (generation >= skipped) {
            sc[lat] = (genMult[lat] / genWeight[lat]) - genMult[0] / genWeight[0];
            outfile.ffln("              (@f.fffffff @f.fffffff +/- @.fffffff)         ", sc[lat], deltaKeffAverage[lat], deltaKeffSD[lat]);
          }
        }
      }
    }
  }

  /**
   * Fixed banner written to outfile, which fileSetup must already have opened.
   */
  public void printHeader() throws Exception {
    outfile.ffln("************************************************************************");
    outfile.ffln("*                                                                      *");
    outfile.ffln("*                     OOO  K   K TTTTT  OOO   CCCC                     *");
    outfile.ffln("*                    O   O K  K    T   O   O C                         *");
    outfile.ffln("*                    O   O KKK     T   O   O C                         *");
    outfile.ffln("*                    O   O K  K    T   O   O C                         *");
    outfile.ffln("*                     OOO  K   K   T    OOO   CCCC                     *");
    outfile.ffln("*                                                                      *");
    outfile.ffln("************************************************************************");
    outfile.ffln("*                                                                      *");
    outfile.ffln("*  A Java-based Monte Carlo code originally written by Alex B.Sampler  *");
    outfile.ffln("*  for use in testing Monte Carlo transport ideas in a quick and easy  *");
    outfile.ffln("*  computational environment.                                          *");
    outfile.ffln("*                                                                      *");
    outfile.ffln("*  This is NOT a production neutronics code and should NOT be used     *");
    outfile.ffln("*  for safety calculations.                                            *");
    outfile.ffln("*                                                                      *");
    outfile.ffln("************************************************************************");
  }

  public static void printInBox(LimitedPrintStream pps, String s) throws Exception {
    // Draws a 72-wide box of asterisks with s centred on its middle line: each side gets
    // (70-len)/2 blanks and an odd length one more on the left. E.g. 'Problem units' (13
    // characters) gives 29 blanks, the text and 28 blanks, filling the 70 inner columns.
    int len = 72;
    pps.ffln(" ");
    for (int i = 0; i < len; ++i) {
      pps.ff("*");
    }
    pps.ff("\n*");
    for (int i = 0; i < len - 2; ++i) {
      pps.ff(" ");
    }
    pps.ff("*\n*");
    for (int i = 0; i < (len - 2 - s.length()) / 2; ++i) {
      pps.ff(" ");
    }
    if (2 * (s.length() / 2) != s.length()) {
      pps.ff(" ");
    }
    pps.ff(s);
    for (int i = 0; i < (len - 2 - s.length()) / 2; ++i) {
      pps.ff(" ");
    }
    pps.ff("*\n*");
    for (int i = 0; i < len - 2; ++i) {
      pps.ff(" ");
    }
    pps.ff("*\n");
    for (int i = 0; i < len; ++i) {
      pps.ff("*");
    }
    pps.ffln(" ");
  }

  public void printResults() throws Exception {
    printInBox(outfile, "--- FINAL STATISTICS ---");
    // Marking every case converged switches printGenerationResults to the final-row layout,
    // without a per-generation k.
    for (int lat = 0; lat < perturbations; ++lat) {
      converged[lat] = true;
    }
    mainConverged = true;
    printGenerationResults("FINAL");
    if (lpw != null) {
      printGenerationResultsToWindow("FINAL", lpw);
    }
    if (debug) {
      screen.ffln(" check k =" + keffAverage[0] + " +/- " + keffSD[0]);
    }
    if (debug) {
      nuTally.print(screen);
    }
    if (debug) {
      lethTally.print(screen);
    }
    double alf = lethTally.getAverage();
    double alfSD = lethTally.getSD();
    // Lethargy counts down from etop as E=etop*exp(-u), so the average lethargy of fission gives
    // an energy, and its spread is the energy at one SD lower lethargy minus the mean; e.g. etop
    // 2e7 and u 10 give about 908.
    double ealf = etop * Math.exp(-alf);
    double ealfSD = (etop * Math.exp(-alf + alfSD)) - ealf;
    if (debug) {
      screen.println(" EALF " + ealf + " +/- " + ealfSD);
    }
    double nubar = nuTally.getAverage();
    double nubarSD = nuTally.getSD();
    if (debug) {
      screen.println(" nubar is " + nubar + " +/- " + nubarSD);
    }
    if (debug) {
      screen.ffln("\n\n");
    }
    // The balance terms are divided by keffAverage[0] to express them per neutron produced; the
    // templates come from the jar's Formats entries 1 and 2.
    screen.wysiwyg(1, "Formats", jar, title,
        keffAverage[0], keffSD[0], keffAverage[0] + 2.0 * keffSD[0],
        ealf, ealfSD, nubar, nubarSD,
        fissileMaterialMFP.getAverage() / fissileMaterialFlux.getAverage(),
        fissileMaterialMFP.getSD() / fissileMaterialFlux.getAverage(),
        fissileMaterialAbsorption.getAverage()/keffAverage[0],
       fissileMaterialAbsorption.getSD()/keffAverage[0],
        netLeak.getAverage()/keffAverage[0],
        netLeak.getSD()/keffAverage[0],
        outLeak.getAverage()/keffAverage[0],
        outLeak.getSD()/keffAverage[0],
        inLeak.getAverage()/keffAverage[0],
        inLeak.getSD()/keffAverage[0]);
    screen.wysiwyg(2, "Formats", jar, elapsedTime / 60.0);
    outfile.ffln("\n\n");
    outfile.wysiwyg(1, "Formats", jar, title,
        keffAverage[0], keffSD[0], keffAverage[0] + 2.0 * keffSD[0],
        ealf, ealfSD, nubar, nubarSD,
        fissileMaterialMFP.getAverage() / fissileMaterialFlux.getAverage(),
        fissileMaterialMFP.getSD() / fissileMaterialFlux.getAverage(),
        fissileMaterialAbsorption.getAverage()/keffAverage[0],
       fissileMaterialAbsorption.getSD()/keffAverage[0],
        netLeak.getAverage()/keffAverage[0],
        netLeak.getSD()/keffAverage[0],
        outLeak.getAverage()/keffAverage[0],
        outLeak.getSD()/keffAverage[0],
        inLeak.getAverage()/keffAverage[0],
        inLeak.getSD()/keffAverage[0]);
    outfile.wysiwyg(2, "Formats", jar, elapsedTime / 60.0);
    if (lpw != null) {
      lpw.ffln("\n\n");
      lpw.wysiwyg(1, "Formats", jar, title,
          keffAverage[0], keffSD[0], keffAverage[0] + 2.0 * keffSD[0],
          ealf, ealfSD, nubar, nubarSD,
          fissileMaterialMFP.getAverage() / fissileMaterialFlux.getAverage(),
          fissileMaterialMFP.getSD() / fissileMaterialFlux.getAverage(),
        fissileMaterialAbsorption.getAverage()/keffAverage[0],
       fissileMaterialAbsorption.getSD()/keffAverage[0],
        netLeak.getAverage()/keffAverage[0],
        netLeak.getSD()/keffAverage[0],
        outLeak.getAverage()/keffAverage[0],
        outLeak.getSD()/keffAverage[0],
        inLeak.getAverage()/keffAverage[0],
        inLeak.getSD()/keffAverage[0]);
      lpw.wysiwyg(2, "Formats", jar, elapsedTime / 60.0);
    }
  }

  public void readParticleFromBank() throws Exception {
    nbi = (NeutronBankItem) bank.pop();
    
    // Only unconverged weights are restored; the stored position is global, and setLocal rebuilds
    // the local frame, throwing if no cell holds it.
    for( int i=0; i<perturbations; ++i ){
      if( !converged[i] )
        weight[i] = nbi.weight[i];
    }


    g = nbi.group;
    x = nbi.x;
    y = nbi.y;
    z = nbi.z;
    mu = nbi.mu;
    eta = nbi.eta;
    xsi = nbi.xsi;

    if (setLocal()) {
      throw new NonfatalException("Non-fatal error occured in setLocal.");
    }

    if (debug) {
      screen.ffln(" Reading bank parameters: ");
      for (int wgt = 0; wgt < wt.length; ++wgt) {
        screen.ffln(" wt @ii @.fffff ", wgt, wt[wgt]);
      }
      screen.ffln(" g @ii ", g);
      screen.ffln(" x y z @ff.fff @ff.fff @ff.fff ", x, y, z);
      screen.ffln(" mu eta xsi @f.fffff @f.fffff @f.fffff ", mu, eta, xsi);
      screen.ffln(" in unit @sssssssssssss ", currentUnit.name);
      screen.ffln(" in cell @iii ", currentCell.number);
      currentHole.print(screen);
      currentCell.print(screen);
    }
  }



	public void setupProblem() throws Exception
	{
		// All cases start unconverged; runKeffGeneration and printResults change the flags later.
		converged = new boolean[perturbations];
		for (int i = 0; i < perturbations; i++) converged[i] = false;

		if (debug) printInBox(screen, "--- CREATING THE DISTRIBUTIONS ---");
		printInBox(outfile,"--- CREATING THE DISTRIBUTIONS ---");

		for (int i = 0; i < materials.size(); i++) {
		  Material material =
		    materials.get(i);
		  if (debug) screen.ffln("     ..." + material.name);
		  outfile.ffln("\n     ..." + material.name);
		  // createDistributions runs for each material, after which the static AngularPDF counters
		  // are printed: transfers with all moments matched, transfers missing j moments, and the
		  // average score per moment.
		  AngularPDF.firstMomentChangePrint = true;
		  material.createDistributions();

		  outfile.ffln("  Number of scattering transfers " +
				"with all moments matched ==> " +
				AngularPDF.countMoments[0]
		    		);
		  for (int j = 1; j < 10; j++) {
		    if (AngularPDF.countMoments[j] > 0)
		      outfile.ffln("    Transfers with all but " +
		    		j + " moments matched ==> " +
				AngularPDF.countMoments[j]);
		  }
		  int transferCount = 0;
		  double scores = 0;
		  for (int j = 0; j < 10; j++) {
		    if (AngularPDF.momentScore[j] > 0)
		      outfile.ffln("    Average of moment " +
		    		j + " is " + 
				(AngularPDF.momentScore[j] /
				AngularPDF.countMoments[j]));
		    scores += AngularPDF.momentScore[j];
		    transferCount += AngularPDF.countMoments[j];
		    
		  }
		  // Printed as 6 minus the momentScore total over the transfer count.
		  outfile.ffln("\n    Average moment matching = " +
		    (6. - scores/transferCount) + " out of 6");
		}

		// Add tallies to the cells.

		multiplicationRate = new Tally[perturbations];
		for (int i = 0; i < perturbations; i++)
		  multiplicationRate[i] = new Tally("Multiplication rate");

		for (int i = 0; i < units.size(); i++) {
		  Unit unit = units.get(i); 
		  for (int i2 = 0; i2 < unit.cells.size(); i2++) {
		    // One flux tally per group: the library gives group boundaries, one more than the
		    // number of groups.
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

		// forward is set true here, so this path always writes the FORWARD heading.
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
		
		lines.add(firstLine.trim());
		lines.add(title.trim());
		
		// Remaining lines are lowercased and trimmed, and lines starting with 'c ' or a quote are
		// dropped; the first line and the title, already read, go in trimmed but not lowercased.
		while(CSAS25file.ready()) {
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
		// skipTest is the generation count capped at 200.
		skipTest = generations;

		if (skipTest > 200)
			skipTest = 200;
		outfile.ffln(" skipTest is " + skipTest);
		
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
			// The material name itself must be the numeric nuclide ID; a non-number is reported
			// through parseInt, which returns 1. Only the first isotope receives the matching
			// library nuclide.
			int imatName = parseInt(
					" For material " + i + " ("
							+ material.name + ")", material.name);
			System.out.println(" imatName is " + imatName);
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
		// true if any material's ID is missing from the library.
		return failed;
	}

	public static void runCommand(String cmd) throws IOException, Exception {
	    // Runs an external command, echoing its standard output to the screen before waiting, so
	    // the child is not blocked on a full output pipe; an interruption or a nonzero exit code
	    // is reported through throwException.
	    Process process = Runtime.getRuntime().exec(cmd );
	    InputStream stdout = process.getInputStream ( );
	    BufferedReader reader = new BufferedReader(new InputStreamReader (stdout));
	    String line;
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

		// Banked copies never carry over into the next generation.
		bank.clear();

		// Instead of relying on all of the runs converging
		// simultaneously, we repeat the base case until all
		// cases converge.

		double d = 0.;
		// The base case converges once more than skipped+10 generations have run and its sd is
		// below sigmaDesired or the scoring time has passed tme.
		if (generation > skipped + 10
				&& (keffSD[0] < sigmaDesired || elapsedScoringTime > tme)) {
			mainConverged = true;
		}
		// d becomes the largest sd still to be driven down: the base sd until it converges, plus
		// those of unconverged cases when convergingSeparately is set.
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
		// Stops on user request, or after skipped+10 generations once d is below sigmaDesired or
		// the total elapsed time passes tme; the message names the first matching reason, and
		// false tells runKeffProblem to leave its loop.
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

		// After skipped+3 generations the site weight follows k: keffAverage 1.0 with sample sd
		// 0.01 gives rakbar 0.95.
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
		// histories counts source neutrons only; banked copies run inside the same pass and do not
		// add to the count.
		while (history < histories) {
			histOutLeak = 0.0;
			histInLeak = 0.0;
			if (debug) screen.ffln(" History " + history);
			fs1 = fissBank.get(0);

			FissionSite fs; 
			// With exactly histories sites each is used once in order; otherwise sites are drawn
			// uniformly with replacement, e.g. 900 sites for 1000 histories.
			if (fissBank.size() == histories)
				fs = fissBank.get(history);
			else {
				int k = (int)(rand.nextDouble() * fissBank.size());
				fs = fissBank.get(k);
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

			// Copies split off by checkForBank run under the same history: a non-empty bank makes
			// runKeffHistory pop a copy instead of using fs, and copies may split again until the
			// bank is empty.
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
				// Start weights below VERYSMALL are dropped from the denominator.
				if (histWeight[i] < VERYSMALL)
					histWeight[i] = 0.0;
				genWeight[i] += histWeight[i];
			}
			genFiss += histFiss;
			genLeth += histLeth;
			genFMAbs += histFMAbs;
			genNFMAbs += histNFMAbs;
			genLeak += histLeak;
			// Flux tallies close their history only from generation skipped on, matching the
			// collision flux scoring in runKeffHistory.
			if (generation >= skipped)
				endFluxHistories();
		    // Leakage tallies are scored per history in every generation, the skipped ones
		    // included.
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
			// The generation with index skipped is itself not scored: with skipped=3 the first k
			// score comes from generation 4, the fifth one run.
			if (generation > skipped && !converged[i]) {
				multiplicationRate[i]
						.score(genMult[i] / genWeight[i]);
				keffAverage[i] = multiplicationRate[i]
						.getAverage();
				keffSD[i] = multiplicationRate[i].getSD();
				if (i == 0) {
				    // nu is the production over the fission rate, and the lethargy average is
				    // fission-weighted.
				    nuTally.score(genMult[0] / genFiss);
				    lethTally.score(genLeth / genFiss);				    
				}
			}
		}

		elapsedTime = (System.currentTimeMillis() - startTime)
				/ 1000.0;
		elapsedScoringTime = (System.currentTimeMillis() - startScoringTime) / 1000.0;

		if (generation >= skipped) {
			for (int i = 1; i < perturbations; i++) {
				if (!converged[i]) {
					sc[i] = genMult[i] / genWeight[i]
							- genMult[0] / genWeight[0];
					// Keep track of k_eff differences
					difTally[i].score(sc[i]);
					difTally[i].endHistory();
					// The perturbed-case FOM uses the scoring time only.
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
		
		// An empty bank means a fresh source neutron from fs. A banked particle is placed in the
		// geometry by readParticleFromBank.
		if (bank.empty()) {
			if (debug) screen.ffln(" Reading initial fission neutron");
			findInitialFissionNeutron(fs);
			if (printTracks) printParticleState(" Initial fission neutron");
		}
		else {
			if (debug) screen.ffln(" Reading banked particle");
			readParticleFromBank();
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

		// Each pass is one collision: fly until a collision or loss, weight, score, bank fission
		// sites, scatter, play roulette, deflect, then split if heavy.
		while (true) {

			// Forward runs computing an adjoint flux record the current cell, group, weight,
			// production and radius at every collision.
			if (adjointFluxCalc && forward) {
				double r = Math.sqrt(x*x + y*y + z*z); 
				new AdjointSource(currentCell, g, weight[0],
						histMult[0],r).add();
			}

			cellPrevious = currentCell;

			// Find next collision site

			collided = false;
			// Surface crossings repeat until a collision; a true return means the particle left
			// the problem, and its base weight is kept as the history's leakage.
			while (!collided) {
				if (findNextCollisionSite()) {
					histLeak = weight[0];
					return;
				}
			}

			// Division by the total cross section makes the weight an expected-value estimate at
			// the collision; the particle is never absorbed, and its weight shrinks by the scatter
			// factor until leakage or roulette ends it.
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

			// cellPrevious is the cell in which dealWithCollision sampled this collision.
			if (generation >= skipped)
			cellPrevious.collisionFlux(g).score(weight[0]);

			// Fission?

			if (currentCell.material[0].isFissionable()) {

				// Fission sites are taken from the collision weight before scattering changes it.
				contributeToNewFissionNeutrons();
				histFiss += currentCell.material[0]
						.sigf(g)
						* weight[0];
				histLeth += currentCell.material[0]
						.sigf(g)
						* weight[0] * lmid[g];
			}

			// Scatter, play Russian Roulette

			int g1 = findNewEnergyAfterScatter();
			// Roulette follows the energy weighting, since the scatter factor has just lowered the
			// weight.
			if (playRussianRoulette()) break;
			// The angular PDF is looked up for the transfer from the old group g to g1, so g is
			// updated only afterwards.
			deflect(findDeflectionCosine(g1), 2
					* Math.PI * rand.nextDouble());

			g = g1;

			if (debug) {
				screen.println("   Scattered neutron energy group; " + g);
				screen.println("   Scattered neutron direction; " + mu
						+ " " + eta + " " + xsi);
				if (debugpause) pause(2.0);
			}
			printStatus("After deflection");

			// A split after a collision ends this flight, and the copies continue from the bank.
			if (checkForBank()) return;
		} // end while inside history loop

	}

	public void runKeffProblem() throws Exception {

		// With convergeOnDeltas the base case counts as converged from the start, so only the
		// perturbed cases drive stopping.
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
		INVrrProb = 1.0 / rrProb;

		if (debug) screen.ffln(" Running problem");
		if (debug && debugpause)
			pause(2.0);

		// Every initial site gets weight 1 in each case.
		for (int i = 0; i < perturbations; i++)
			wt[i] = 1.0;

		System.out.println(" Looking for fissile cells");
		Vector vector = new Vector();
		// findFissileCells, started from the global unit at zero offset, returns bounding boxes of
		// fissile cells as Range objects; none means there is nothing to start from.
		Vector fissileBoxes = globalUnit.findFissileCells(vector, 0.0,
				0.0, 0.0);
		if (fissileBoxes.size() == 0) throw new Exception("ERROR: Could not find "
			+ "a fissile cell");
		System.out.println(" Fissile material boxes:");
		for (int i = 0; i < fissileBoxes.size(); i++) {
			Range range = (Range)fissileBoxes.get(i);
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
		for (int i = 0; i < nfb; i++) {
			if (debug) screen
				.ffln("\n**************************\n"
						+ " Looking for fission site " + i
						+ " ****************\n");
			fs = null;
			// Rejection sampling: points are drawn until setFissionSite finds a base material with
			// nonzero nu-sigma-f in group 0 there; when nst is not 6 a box is first chosen
			// uniformly, regardless of its size.
			while (fs == null) {
				if (nst == 6) { // read start: the point is taken uniformly in its box
					x = xsm + (xsp - xsm) * rand.nextDouble();
					y = ysm + (ysp - ysm) * rand.nextDouble();
					z = zsm + (zsp - zsm) * rand.nextDouble();
				} else {
					range = (Range)fissileBoxes
					.get((int)(rand.nextDouble() * fissileBoxes
							.size()));
					x = range.xmin + (range.xmax - range.xmin) * rand.nextDouble();
					y = range.ymin + (range.ymax - range.ymin) * rand.nextDouble();
					z = range.zmin + (range.zmax - range.zmin) * rand.nextDouble();
				}
				if (debug) System.out
				.println("   In range " + fissileBoxes + " pos "
						+ x + " " + y + " " + z);
				fs = setFissionSite(0, wt, debug);
				if (debug && fs == null)	
					System.out.println(" Not fissile. Skip it.");
			} // find a spot in a cell containing
			// fissile material in the unit
			fissBank.add(fs);
		}

		newFissBank.clear();
		// weight is allocated only after the sites are sampled, since they use wt instead.
		weight = new double[perturbations];
		currentUnit = globalUnit;

		// Initialize tallies

		keffAverage = new double[perturbations];
		keffSD = new double[perturbations];
		deltaKeffAverage = new double[perturbations];
		deltaKeffSD = new double[perturbations];
		fom = new double[perturbations];
		
		// Starting values, shown in the rows printed before scoring replaces them.
		for (int i = 0; i < perturbations; i++) {
			keffAverage[i] = 1.0;
			keffSD[i] = 1.0;
		}

		if (debug) screen.ff(" Running problem");

		generation = 0;
		while (generation < generations) {
			if (debug) screen.ffln(" Generation " + generation);
			// Scoring time starts with the first generation whose flux is scored.
			if (startScoringTime == 0 && generation >= skipped)
				startScoringTime = System.currentTimeMillis();
			if (!runKeffGeneration())
				break;
			generation++;
		}

		// Only a loop that ran to the end reports the generation limit; an earlier stop was
		// reported by runKeffGeneration.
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

		// The position fields must hold the global point; setLocal's result is not needed because
		// a failed search leaves currentCell null, which the test below rejects.
		setLocal();

		// The g parameter hides the field g; runKeffProblem passes group 0, and the site is stored
		// at global coordinates.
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
	
	public static String strip (String item) throws Exception {
		// Cuts at the first dot: 'deck.v2.inp' gives 'deck', and a name without a dot comes back
		// unchanged.
		int i1 = item.indexOf('.');

		if (i1 == -1)
			return item;
		else
			return item.substring(0, i1);
	}

	public static void pause(double d) throws Exception {
		// Sleeps d seconds, e.g. 2.0 for 2000 ms; an interruption is printed and ignored.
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
		// Closes the current history in every cell's flux tallies.
		for (int i = 0; i < cells.size(); i++) {
			Cell cell = cells.get(i);
			cell.endHistories();
		}
	}


  void readKENOParameters(Vector kenoInput) throws Exception {
    // Resets the run parameters to their defaults, then reads them from the block between a 'read
    // par...' line and an 'end para...' line, finding each keyword anywhere in the line by
    // substring. E.g. 'read parameter gen=300 npg=500 end parameter' opens and closes the block on
    // one line, and since the end test runs first inside the block, its keywords still apply: 300
    // generations of 500.
    boolean inProlog = false;
    generations = 203;
    int i, j;
    histories = 1000;
    sigmaDesired = 0.0;
    skipped = 3;

    for( i = 0; i < kenoInput.size() ; i++) {
      String kenoString = ((String) kenoInput.get(i)).trim().toLowerCase();
      // lines starting with a quote are comments
      if( !kenoString.startsWith("\'")) {
        if( !inProlog) {
          //  read parameters
          j = kenoString.indexOf("read ");
          // readString returns the rest of the line without blanks, so 'read parameter' yields a
          // string beginning 'parameter'.
          if ( ( j != -1) && ( readString( kenoString, j).startsWith("par") )) {
            inProlog = true;
          }
        }
        if( inProlog) {
          j = kenoString.indexOf("end ");
          if ( ( j != -1) && ( readString( kenoString, j).startsWith("para") )) {
            inProlog = false;
          }
          j = kenoString.indexOf("fni");
          if( j != -1) {

          }
          j = kenoString.indexOf("gen");
          if( j != -1) {
            generations = readInt( kenoString, j);
          }
          j = kenoString.indexOf("npg");
          if( j != -1) {
            histories = readInt( kenoString, j);
          }
          j = kenoString.indexOf("sig");
          if( j != -1) {
            sigmaDesired = readDouble( kenoString, j);
          }
          j = kenoString.indexOf("eg0");
          if( j != -1) {
            originalEnergy = (int)readDouble( kenoString, j);
          }
          j = kenoString.indexOf("dir0");
          if( j != -1) {
            originalCosine = (int)readDouble( kenoString, j);
          }
          j = kenoString.indexOf("nsk");
          if( j != -1) {
            skipped = readInt( kenoString, j);
          }

          // time limit is given in minutes
          j = kenoString.indexOf("tme");
          if( j != -1) {
            tme = readDouble( kenoString, j) * 60.0;
          }
        }
      }
    }
  }


  void readKENOBoundaryConditions(Vector kenoInput) throws Exception {
    // Reads gen, npg, sig, nsk and tme in the same way, but from a block opened by 'read bound...'
    // and closed by 'end bound...'.
    boolean inProlog = false;
    int i, j;

    for( i = 0; i < kenoInput.size() ; i++) {
      String kenoString = ((String) kenoInput.get(i)).trim().toLowerCase();
      // lines starting with a quote are comments
      if( !kenoString.startsWith("\'")) {
        if( !inProlog) {
          j = kenoString.indexOf("read ");
          if ( ( j != -1) && ( readString( kenoString, j).startsWith("bound") )) {
            inProlog = true;
          }
        }
        if( inProlog) {
          j = kenoString.indexOf("end ");
          if ( ( j != -1) && ( readString( kenoString, j).startsWith("bound") )) {
            inProlog = false;
          }
          j = kenoString.indexOf("gen");
          if( j != -1) {
            generations = readInt( kenoString, j);
          }
          j = kenoString.indexOf("npg");
          if( j != -1) {
            histories = readInt( kenoString, j);
          }
          j = kenoString.indexOf("sig");
          if( j != -1) {
            sigmaDesired = readDouble( kenoString, j);
          }
          j = kenoString.indexOf("nsk");
          if( j != -1) {
            skipped = readInt( kenoString, j);
          }

          j = kenoString.indexOf("tme");
          if( j != -1) {
            tme = readDouble( kenoString, j) * 60.0;
          }
        }
      }
    }
  }

  // Returns the rest of the line after the keyword at position j and its separators, with blanks removed
  String readString( String s, int j) {
    // Skips the keyword at j up to a blank or '=', then any run of blanks and '=', and returns the
    // rest with blanks removed: for 'read geom x y' with j=0 it returns 'geomxy'. A keyword at the
    // very end of the line gives a single blank.
    StringBuffer sb = new StringBuffer();

    int k =j;
    while( (k < s.length()) && (s.charAt(k) != ' ') && (s.charAt(k) != '=' ) ) {
      k++;
    }
    k++;
    if( k > s.length()) {
      return " ";
    }
    while( (k < s.length()) && ( (s.charAt(k) == ' ') || (s.charAt(k) == '=') )) {
      k++;
    }
    if( k > s.length()) {
      return " ";
    }

    while( (k < s.length()) ) {
      if( s.charAt(k) != ' ') {
        sb.append( s.charAt(k) );
      }
      k++;
    }
    return sb.toString();
  }

  // Reads the integer value following the keyword at position j
  int readInt( String s, int j) throws Exception {
    // Same skipping as readString, but collects only the next blank-free word: in 'npg = 500
    // gen=2' with j=0 it reads '500'. A keyword at the end of the line is reported, and the empty
    // string is then parsed, which parseInt reports and turns into 1.
    StringBuffer sb = new StringBuffer();

    int k =j;
    while( (k < s.length()) && (s.charAt(k) != ' ')&& (s.charAt(k) != '=')) {
      k++;
    }
    k++;
    if( k > s.length()) {
      throwException(" Error: Could not find integer in line:\n" + s + "\n    beginning at character " + j);
    }
    while( (k < s.length()) && ( (s.charAt(k) == ' ') || (s.charAt(k) == '=') )) {
      k++;
    }
    if( k > s.length()) {
      throwException(" Error: Could not find integer in line:\n" + s + "\n    beginning at character " + j);
    }

    while( (k < s.length()) && (s.charAt(k) != ' ') ) {
      sb.append( s.charAt(k) );
      k++;
    }
    return parseInt( s, sb.toString() );

  }

  // Reads the double value following the keyword at position j
  double readDouble( String s, int j) throws Exception {
    // Same as readInt for a real value, passed through parseDouble, so '1.5-3' reads as 0.0015.
    StringBuffer sb = new StringBuffer();

    int k =j;
    while( (k < s.length()) && (s.charAt(k) != ' ')&& (s.charAt(k) != '=')) {
      k++;
    }
    k++;
    if( k > s.length()) {
      throwException(" Error: Could not find double in line:\n" + s+ "\n    beginning at character " + j);
    }
    while( (k < s.length()) && ( (s.charAt(k) == ' ') || (s.charAt(k) == '=') )) {
      k++;
    }
    if( k > s.length()) {
      throwException(" Error: Could not find double in line:\n" + s + "\n    beginning at character " + j);
    }

    while( (k < s.length()) && (s.charAt(k) != ' ') ) {
      sb.append( s.charAt(k) );
      k++;
    }
    return parseDouble( s , sb.toString() );

  }

  //  read the composition block and merge materials sharing a mixture number
  boolean readMaterials( Vector<String> kenoInput ) throws Exception {
    // Builds one Material per composition entry between 'read comp' and 'end comp', then merges
    // entries with the same mixture number; returns true when any entry failed to parse.
    boolean errors = false;
    boolean readingMaterials = false;
    // The material keywords come from a data file inside the jar.
    pnnlInput = new Koffi( "NE421.dat", jar);

    int i,j;

    if( debug) screen.ffln(" Got into ReadMaterials");

    tempMaterials = new Vector<Material>();

    for( i = 0; i < kenoInput.size() ; i++) {
      String kenoString = kenoInput.get(i);
      String origString = kenoString;
      kenoString = kenoString.trim().toLowerCase();
      if( !readingMaterials) {
        //  Even though we don't see the 'read comp' marker, assume we're reading composition input lines anyway
        if( origString.endsWith(" end") ) {
          System.out.println(
              "Looks like this input deck does not include the \'read comp\' line. Poor form. Start reading anyway.");
          readingMaterials = true;
        }

      }
      if(debug)  outfile.ffln(" Trying line: " + origString);
      if(debug) screen.ffln(" Line: <" + origString + ">");
      if ( kenoString.startsWith("end comp") ) {
        //break at end comp
          break;
        }

        if (  readingMaterials ) {
          if(debug) screen.ffln("   That is a composition line");
          Material m;
          String compLine = origString;
          // a composition may continue over several lines
          while( (!compLine.endsWith("end") ) && ( !compLine.endsWith("solution") ) ) {
            // An entry continues over the following lines until it ends with 'end' or 'solution';
            // advancing i here makes the outer loop skip the lines consumed.
            i++;
            if(debug)  screen.ffln(" Extended line: <" + kenoInput.get(i) + ">");
              compLine = compLine.concat(" " + kenoInput.get(i).trim().toLowerCase());
              if(debug)  screen.ffln(" After concat, line: <" + compLine + ">");

            }
            if ( debug)  screen.ffln(" Dealing with material line <" + compLine + ">");
              m = null;
              try {
                // A failing entry prints the error and the available material keywords, and
                // parsing goes on with the next entry.
                m = new Material( this, pnnlInput, compLine, screen);
              } catch (Exception e) {
                screen.ffln( e.toString() );

                showMaterialsAvailable();
                errors = true;
              }

              if( m != null) {
                tempMaterials.add( m);
              }

            }
            // Tested after the line is processed, so the 'read comp' line itself is not taken as
            // an entry.
            if( kenoString.startsWith("read comp")) {
              readingMaterials = true;
            }

          }
          if(debug)screen.println(" Got here, tempMaterials size is " + tempMaterials.size());
          // Each later entry whose number matches an earlier one is combined into the earlier one
          // and removed; i-- then i++ keeps i on the entry that slid into its place. E.g. numbers
          // 1, 2, 1 leave 1, holding both parts, and 2.
          i = 1;
          while( i < tempMaterials.size()) {
            Material thisMaterial = tempMaterials.get(i);
            if(debug)screen.println(" Mat1 is " + thisMaterial.number);
            screen.println(" First material to check for  is:");
            thisMaterial.print( screen);

            for ( j = 0; j < i; j++ ) {
              Material otherMaterial = tempMaterials.get(j);
              screen.println(" Second is:");
              otherMaterial.print( screen);

              screen.println(" Comparing " + thisMaterial.number + " and " + otherMaterial.number);
              if(debug)screen.println(" Comparing " + thisMaterial.number + " and " + otherMaterial.number);
              if ( thisMaterial.number == otherMaterial.number ) {
                if(debug)screen.println(" Matched, so incorporating:");
                if(debug)thisMaterial.print( screen);
                if(debug)screen.println("\n into:");
                if(debug)otherMaterial.print( screen);
                otherMaterial.combineWith( thisMaterial);
                if(debug)screen.println("\n to get:");
                if(debug)otherMaterial.print( screen);
                tempMaterials.remove(i);
                i--;
                break;
              }
            }
            i++;
          }
          // The static debug flag is cleared here, turning debug output off for the rest of the
          // run.
          debug = false;
          materials = tempMaterials;
          // Reported when neither 'read comp' nor an ' end' line ever started reading.
          if( !readingMaterials) {
            throwException("ERROR: No READ COMP line found");
          }

          return errors;

        }

        /**
         * Index of the first material with the mixture number, or -1.
         */
        int getMixtureIndex( Vector materials, int mixtureNumber) {
          int i;

          for(i = 0; i < materials.size(); i++) {
            Material m = (Material) materials.get(i);
            if(debug)screen.println(" comparing " + m.number + " and " + mixtureNumber);
            if( m.number == mixtureNumber) {
              return i;
            }
          }
          return -1;
        }

      // case-insensitive bubble sort, repeated until no swaps occur
      public void bubble(Vector<String> v) {
        // swaps counts the swaps made in one pass, and sorting stops after a pass with none. The
        // starting 5 only makes the loop run once. Strings that are equal when lowercased are
        // never swapped, so their order is kept.
        int i, swaps = 5;

        while ( swaps > 0) {
          swaps = 0;
          for( i = 1; i < v.size(); i++) {
            // E.g. ['b','A','c'] swaps once into ['A','b','c'], and the next pass makes no swap
            // and ends the sort.
            if( v.get(i-1).toLowerCase().compareTo( v.get(i).toLowerCase()) > 0) {
              String ts = v.get(i-1);
              v.set(i-1, v.get(i));
              v.set(i,ts);
              swaps++;
            }
          }
        }
      }


	public void readCSAS25Units (Vector commands) throws Exception
	{
		// Joins the lines after 'read geom' up to the first line starting with 'end ', with repeat
		// codes expanded by fidoExpand, into one token list, then walks the tokens: 'unit' and
		// 'global unit' start units, shape tokens add cells to the current unit, and hole and
		// array tokens nest other units. Quote and 'com=' lines are skipped.
		StringBuffer structureInput = new StringBuffer ();

		boolean started = false;
		int count = 0;
        for (int i = 0; i < commands.size(); i ++)
		{
			String line = ((String) commands.get (i)).trim ().toLowerCase ();

			if (line.startsWith ("'")) continue; 	// comment
			if (line.startsWith ("com=")) continue; // comment

			// The 'read geom' line only switches collection on and is not itself collected.
			if (started == false)
			{
				// Look for next group.  Search for pertinent keywords
				int readLoc = line.indexOf ("read ");
				if (readLoc != -1)
				{
					String secondWord = readString (line, readLoc);
					if (secondWord.startsWith ("geom") == true)
					{
						started = true;
					}
				}
			}
			else // started == true
			{
				line = fidoExpand (line);

				if (debug) screen.println ("Line <" + line + ">");

 	 			// The first line starting with 'end ', such as 'end geom', closes the block.
 	 			if (line.startsWith ("end ") == true) break;

				structureInput.append (line + " ");

				count = count + 1;
			}
		}

		// No collected line, whether 'read geom' is missing or directly followed by 'end ', stops
		// the run with a thrown exception.
		if (count == 0) throw new Exception ("ERROR: Never found a 'read geom' line. Stopping.");

		Vector <String> tokensV = new Vector <String> ();
		StringTokenizer ts = new StringTokenizer (structureInput.toString ());
		String parseLocation = "Unit tokens: " + structureInput.toString ();
		while (ts.hasMoreTokens () == true)
		{
			tokensV.add (ts.nextToken ());
		}

		for (int i = 0; i < tokensV.size (); i ++)
		{
			String toke = tokensV.get (i);

			if (debug) screen.println (" Dealing with token " + i + " of " + tokensV.size () + " = " + toke);

			// 'global unit NAME' marks the unit as the global one; every later cell goes into the
			// most recent unit.
			if (toke.compareTo ("global") == 0 || toke.compareTo ("unit") == 0)
			{
 				boolean isGlobal = false;
				if (toke.compareTo ("global") == 0)
				{
					isGlobal = true;
					i = i + 1;
					toke = tokensV.get (i);
					if (toke.compareTo ("unit") != 0) throwException (" ERROR: global must be followed by unit.");
				}

				i = i + 1;

				toke = tokensV.get (i);
				currentUnit = new Unit (toke);
				units.add (currentUnit);

				if (isGlobal == true) currentUnit.isGlobal = true;

				if (isGlobal == true) globalUnit = currentUnit;


				if (debug)
				{
					screen.println (" Adding unit :" + currentUnit.toString ());
				}
			}
			else if (toke.compareTo ("hole") == 0)
			{
				i = i + 1;
				toke = tokensV.get (i);
				String name = toke;

				i = i + 1;
				toke = tokensV.get (i);
				double hx = parseDouble (parseLocation, toke);
				i = i + 1;
				toke = tokensV.get (i);
				double hy = parseDouble (parseLocation, toke);
				i = i + 1;
				toke = tokensV.get (i);
				double hz = parseDouble (parseLocation, toke);

				if (debug) screen.println (" Creating hole");
				// A hole attaches to the cell created just before it, with its offset in that
				// cell's unit frame; holeNumber is its index in holes, and its unit is resolved by
				// name in setUnits once every unit is known.
				currentHole = new Hole (this, hx, hy, hz, name, cellPrevious);
				currentHole.holeNumber = holes.size ();

				holes.add (currentHole);
				cellPrevious.hole.add (currentHole);
				if (debug) screen.println (" Back from creating hole");
			}
			else if (toke.compareTo ("sphere") == 0)
			{
				if (debug) screen.println (" found sphere");

				i = i + 1;
				// matToke marks the material token for getMaterialArray; parsing resumes after it,
				// and the token right after the material is skipped, so the radius is the second
				// token after the material.
				matToke = i;
				Material [] mats = getMaterialArray (parseLocation, tokensV);
				for (int ii = 0; ii < mats.length; ii ++)
				{
					if (debug) screen.println (" Mat " + ii);
					if (debug) mats [ii].print (screen);
				}
				i = matToke + 1;

				i = i + 1;
				double radius = parseDouble (parseLocation, tokensV.get (i));
				double xi = 0;
				double yi = 0;
				double zi = 0;
				// An optional 'ori...' token followed by three numbers gives the centre; otherwise
				// the centre is the unit origin.
				if (tokensV.size () > (i+1))
				if (tokensV.get (i+1).toLowerCase ().startsWith ("ori") == true)
				{
					// Need to move x, y, z

					i = i + 2;
					// These use Double.parseDouble directly, so a bad origin value throws without
					// the parseLocation context.
					xi = Double.parseDouble (tokensV.get (i));
					i = i + 1;
					yi = Double.parseDouble (tokensV.get (i));
					i = i + 1;
					zi = Double.parseDouble (tokensV.get (i));
				}

				// Center point is <xi, yi, zi>

				SphereCell sc = new SphereCell (this, xi, yi, zi, radius, mats, currentUnit);
				cellPrevious = sc;
				cells.add (sc);
			}
			else if (toke.compareTo ("cuboid") == 0)
			{
				if (debug) screen.println (" found cuboid");

				i = i + 1;
				matToke = i;
				Material [] mats = getMaterialArray (parseLocation, tokensV);
				for (int ii = 0; ii < mats.length; ii ++)
				{
					if (debug) screen.println (" Mat " + ii);
					if (debug && mats [ii] != null) mats [ii].print (screen);
				}
				i = matToke + 1;

				i = i + 1;

				// Six numbers are needed; with fewer, a message is printed and the token loop
				// ends, leaving the rest unread.
				if (tokensV.size () < (i+6))
				{
					System.out.println ("Error: Not enough entries. Check in of this series: " + parseLocation);
					break;
				}

				// The tokens give each axis's maximum before its minimum; going by the CuboidCell
				// calls in readGeometryData, the constructor takes minimum then maximum, hence xd1
				// is passed before xd0.
				double xd0 = parseDouble (parseLocation, tokensV.get (i));

				i = i + 1;
				double xd1 = parseDouble (parseLocation, tokensV.get (i));

				i = i + 1;
				double yd0 = parseDouble (parseLocation, tokensV.get (i));

				i = i + 1;
				double yd1 = parseDouble (parseLocation, tokensV.get (i));

				i = i + 1;
				double zd0 = parseDouble (parseLocation, tokensV.get (i));

				i = i + 1;
				double zd1 = parseDouble (parseLocation, tokensV.get (i));

				CuboidCell cc = new CuboidCell (this, xd1, xd0, yd1, yd0, zd1, zd0, mats, currentUnit);
				cells.add (cc);
				cellPrevious = cc;
			}
			else if (toke.startsWith ("array") == true)
			{
				String arrayNumber = "";

				// 'array=N' or 'array N', then the origin. The holding cell is a void cuboid of
				// zero size at that origin; readGeometryData later grows it to the array's total
				// size and fills it with one hole per element.
				if (toke.startsWith ("array=") == true && toke.length () > "array=".length ())
				{
					arrayNumber = toke.substring ("array=".length ());
				}
				else
				{
					i = i + 1;
					arrayNumber = tokensV.get (i);
				}

				i = i + 1;
				double ox = parseDouble (parseLocation, tokensV.get (i));

				i = i + 1;
				double oy = parseDouble (parseLocation, tokensV.get (i));

				i = i + 1;
				double oz = parseDouble (parseLocation, tokensV.get (i));

				if (debug) screen.ffln ("  ARRAY HOLDER is cell " + cells.size ());
				Material [] mats = new Material [1];
				mats [0] = null;

				CuboidCell cc = new CuboidCell (this, ox, ox, oy, oy, oz, oz, mats, currentUnit);
				cells.add (cc);

				int value = parseInt (parseLocation, arrayNumber);
				if (debug) screen.ffln ("      the array is number " + value);
				Array a = findArray (value);
				// Unit and cell both keep the array, and readGeometryData expects it in the unit's
				// first cell; arrays were read before the geometry, and findArray gives null for
				// an unknown number.
				cc.array = a;
				currentUnit.array = a;
				if (a == null)
				{
					if (debug) screen.ffln (" array null");
				}
				else
				{
					if (debug) screen.ffln ("  array " + a.toString ());
				}

				cellPrevious = cc;
			}
			else if (toke.endsWith ("cylinder") == true)
			{
				int xyz = 3;

				// The axis is 1 for an x prefix, 2 for y and 3 otherwise.
				if (toke.startsWith ("x") == true) xyz = 1;
				if (toke.startsWith ("y") == true) xyz = 2;



				if (debug) screen.println (" found cylinder");
				i = i + 1;
				matToke = i;
				Material [] mats = getMaterialArray (parseLocation, tokensV);
				for (int ii = 0; ii < mats.length; ii ++)
				{
					if (debug) screen.println (" Mat " + ii);
					if (ii == 0)
					{
						if (debug) screen.ffln ("    (Void)");
					}
					else if (debug)
					{
						mats [ii].print (screen);
					}
				}
				i = matToke + 1;

				// Going by the CylinderCell call in readGeometryData (radius, two base
				// coordinates, axial minimum, axial maximum), the three numbers are the radius,
				// the axial maximum and the axial minimum, and the optional origin gives the base.
				i = i + 1;
				double cx = parseDouble (parseLocation, tokensV.get (i));

				i = i + 1;
				double cy = parseDouble (parseLocation, tokensV.get (i));

				i = i + 1;
				double cr = parseDouble (parseLocation, tokensV.get (i));

				double xi = 0;
				double yi = 0;
				if (tokensV.size () > (i+1))
				if (tokensV.get (i+1).toLowerCase ().startsWith ("ori") == true)
				{
					// Need to move x, y

					i = i + 2;
					xi = Double.parseDouble (tokensV.get (i));
					i = i + 1;
					yi = Double.parseDouble (tokensV.get (i));
				}

				CylinderCell cc = new CylinderCell (this, cx, xi, yi, cr, cy, mats, currentUnit, xyz);
				cellPrevious = cc;
				cells.add (cc);
			}
			else if (toke.endsWith ("hexagon") == true)
			{
				int xyz = 3;

				if (toke.startsWith ("x") == true) xyz = 1;
				if (toke.startsWith ("y") == true) xyz = 2;

				if (debug) screen.println (" found hexagon");

				i = i + 1;
				matToke = i;
				Material [] mats = getMaterialArray (parseLocation, tokensV);
				for (int ii = 0; ii < mats.length; ii ++)
				{
					if (debug) screen.println (" Mat " + ii);
					if (ii == 0)
					{
						if (debug) screen.ffln ("    (Void)");
					}
					else if (debug)
					{
						mats [ii].print (screen);
					}
				}
				i = matToke + 1;

				i = i + 1;
				double cx = parseDouble (parseLocation, tokensV.get (i));

				i = i + 1;
				double cy = parseDouble (parseLocation, tokensV.get (i));

				i = i + 1;
				double cr = parseDouble (parseLocation, tokensV.get (i));

				double xi = 0;
				double yi = 0;
				if (tokensV.size () > (i+1))
				if (tokensV.get (i+1).toLowerCase ().startsWith ("ori") == true)
				{
					// Need to move x, y

					i = i + 2;
					xi = Double.parseDouble (tokensV.get (i));
					i = i + 1;
					yi = Double.parseDouble (tokensV.get (i));
				}

				// Hexagons are read with the same token layout and argument order as cylinders.
				HexagonCell hc = new HexagonCell (this, cx, xi, yi,  cr, cy, mats, currentUnit, xyz);
				cellPrevious = hc;
				cells.add (hc);
			}
			else if (toke.compareTo ("replicate") == 0 || toke.compareTo ("reflector") == 0)
			{
				screen.println (" found reflector");

				i = i + 1;
				toke = tokensV.get (i);

				if (debug) screen.println ("  Material token is " + toke);

				Material [] mats = new Material [1];
				mats [0] = null;
				// Material number 0 means void; a number with no material is reported.
				if (toke.compareTo ("0") != 0)
				{
					int matNumber = parseInt (" Replicate entry " + toke, toke);
					mats [0] = findMaterialByNumber (matNumber);
					if (mats[0] == null) throwException (" ERROR: Could not find material mat" + toke +
						"\n\n  NOTE: It sometimes fails here if another case is running.  Look at Task Manager.");

					if (debug) screen.println ("  After translation, material is " + mats [0].number);
				}

				// The token after the material is skipped; the numbers after it are collected
				// until the first non-number, whose index is restored by i-1 below so the outer
				// loop reads it next.
				i = i + 1;

				Vector reflectorParams = new Vector ();
				System.out.println ("\n Reflector tokens read:");
				for (i = i + 1; i < tokensV.size (); i ++)
				{
					toke = tokensV.get (i);
					System.out.println ("   <" + toke + ">");
					try
					{
						Double.parseDouble (toke);
						reflectorParams.add (toke);
					}
					catch (NumberFormatException nfe)
					{
						break;
					}
				}
				i = i - 1; // i is now too high, back down.

				// The last collected number is the count of reflector cells; each gets the same
				// material and parameters, and readGeometryData replaces them with grown copies of
				// the cell before.
				int nn = Integer.parseInt ((String) reflectorParams.get (reflectorParams.size () - 1));
				System.out.println ("   nn is " + nn);

				for (int k = 0; k < nn; k ++)
				{
					System.out.println (" For k = " + k);
					ReflectorCell rc = new ReflectorCell (this, mats, currentUnit, reflectorParams);
					cellPrevious = rc;
					cells.add (rc);

					rc.print (null);
					System.out.println (" After adding reflector, currentUnit is:");
					currentUnit.print ();
				}
			}
			else
			{
				StringBuffer message = new StringBuffer ();
				message.append ("ERROR: Under READ GEOMETRY, token " + (i+1) + " is " + toke + ".  I don't know how to deal with it.\n  Complete list:\n");
				for (int ii = 0; ii < tokensV.size (); ii ++)
				{
					String xx = tokensV.get (ii);
					message.append ((ii+1) + ": " + xx + "\n");
				}

				throwException (message.toString ());
			}
		}



        // Hole units are resolved only now, so a hole may name a unit defined later in the input.
        setUnits ();
    }

	/**
	 * First material with the number, or null.
	 */
	public Material findMaterialByNumber (int number)
	{
		if (debug) screen.println (" Looking for <" + number + "> with materials length " + materials.size ());

		for (int i = 0; i < materials.size (); i ++)
		{
			Material m = materials.get (i);
			if (debug) screen.println (i + "  Compare to +" + m.number);

			if (m.number == number) return m;
		}

		return null;
	}

	/**
	 * Exact-name match; an unknown name is reported and gives null.
	 */
	public Material findMaterialByName1 (String name) throws Exception
	{
		if (debug) 			screen.println (" Looking for <" + name + "> with materials length " + materials.size ());

		for (int i = 0; i < materials.size (); i ++)
		{
			Material m = materials.get (i);

			if (debug) screen.println (i + "  Compare to +" + m.number);

			if (m.name.compareTo (name) == 0)
			{
				return m;
			}
		}

		if (debug) screen.println (" Looking for <" + name + "> with materials length " + materials.size ());

		for (int i = 0; i < materials.size (); i ++)
		{
			Material m = materials.get (i);

			if (debug) screen.println (i + "  Compare to +" + m.number);

			if (m.name.compareTo (name) == 0)
			{
				return m;
			}
		}

		throwException ("ERROR: No material <" + name + "> found");

		return null;
	}

/* Provide objects and information about the geometry of the heterogeneous region
*/


  /** Expand repeat notation in textO.  A token 'NrX', 'N*X' or 'N$X' is replaced with
*   N copies of X, 'NpX' with N copies of X alternating in sign, 'Nz' with N zeroes,
*   and 'NqM' with N more copies of the M tokens before it.  Expansion is repeated
*   until nothing is left to expand.
*/
  String fidoExpand (String textO) {
    String text=textO;
    char code='r';
    int  ichar=text.indexOf(code);

    while(ichar != -1) {
      if(debug) screen.println("\n has "+code+" <"+text+">");
      // start is the beginning of the word holding the code letter, and the part before the letter
      // must be an integer count: '3r2.5' becomes '2.5 2.5 2.5 '.
      int start=text.lastIndexOf(' ',ichar)+1;
      if(debug) screen.println(" Earlier part of string is <"+text.substring(start,ichar)+">");

      try {
        // A code letter without a numeric prefix, like the r in 'array=1' or 'ori', fails the
        // parse, and the search moves on to the next occurrence.
        int irep=Integer.parseInt(text.substring(start,ichar));
        if(debug) screen.println("  Found one!  irep is "+irep);
        int end=text.indexOf(' ',ichar);
        if(end == -1) end=text.length();
        String ls=text.substring(ichar+1,end);
        if(debug) screen.println(" Later part of string is <"+ls+">");
        StringBuffer sb=new StringBuffer();

        // Get up to the first blank
        sb.append(text.substring(0,start));
        if(debug) screen.println(" sb starts as <"+sb.toString()+">");
        for(int j=0; j< irep; ++j) {
          sb.append(ls+" ");
          if(debug) screen.println(" After addition "+(j+1)+" it is <"+sb.toString()+">");
        }
        // The text after the expanded word is kept; a count of zero or less simply drops the word.
        if(text.length() > end+1) sb.append(text.substring(end+1));
        if(debug) screen.println(" Final is <"+sb.toString()+">");
        // Expansion restarts on the new text, so several codes and counts in one line are all
        // expanded in turn.
        return fidoExpand(sb.toString());
      } catch (Exception e) {
        ichar=text.indexOf('r',ichar+1);
      }

    }
    // 'N*X' and 'N$X' are expanded exactly like 'NrX'.
    code='*';
    ichar=text.indexOf(code);

    while(ichar != -1) {
      if(debug) screen.println("\n has "+code+" <"+text+">");
      int start=text.lastIndexOf(' ',ichar)+1;
      if(debug) screen.println(" Earlier part of string is <"+text.substring(start,ichar)+">");

      try {
        int irep=Integer.parseInt(text.substring(start,ichar));
        if(debug) screen.println("  Found one!  irep is "+irep);
        int end=text.indexOf(' ',ichar);
        if(end == -1) end=text.length();
        String ls=text.substring(ichar+1,end);
        if(debug) screen.println(" Later part of string is <"+ls+">");
        StringBuffer sb=new StringBuffer();

        // Get up to the first blank
        sb.append(text.substring(0,start));
        if(debug) screen.println(" sb starts as <"+sb.toString()+">");
        for(int j=0; j< irep; ++j) {
          sb.append(ls+" ");
          if(debug) screen.println(" After addition "+(j+1)+" it is <"+sb.toString()+">");
        }
        if(text.length() > end+1) sb.append(text.substring(end+1));
        if(debug) screen.println(" Final is <"+sb.toString()+">");
        return fidoExpand(sb.toString());
      } catch (Exception e) {
        ichar=text.indexOf(code,ichar+1);
      }

    }





    code='$';
    ichar=text.indexOf(code);

    while(ichar != -1) {
      if(debug) screen.println("\n has "+code+" <"+text+">");
      int start=text.lastIndexOf(' ',ichar)+1;
      if(debug) screen.println(" Earlier part of string is <"+text.substring(start,ichar)+">");

      try {
        int irep=Integer.parseInt(text.substring(start,ichar));
        if(debug) screen.println("  Found one!  irep is "+irep);
        int end=text.indexOf(' ',ichar);
        if(end == -1) end=text.length();
        String ls=text.substring(ichar+1,end);
        if(debug) screen.println(" Later part of string is <"+ls+">");
        StringBuffer sb=new StringBuffer();

        // Get up to the first blank
        sb.append(text.substring(0,start));
        if(debug) screen.println(" sb starts as <"+sb.toString()+">");
        for(int j=0; j< irep; ++j) {
          sb.append(ls+" ");
          if(debug) screen.println(" After addition "+(j+1)+" it is <"+sb.toString()+">");
        }
        if(text.length() > end+1) sb.append(text.substring(end+1));
        if(debug) screen.println(" Final is <"+sb.toString()+">");
        return fidoExpand(sb.toString());
      } catch (Exception e) {
        ichar=text.indexOf(code,ichar+1);
      }

    }




    code='p';
    ichar=text.indexOf(code);

    while(ichar != -1) {
      if(debug) screen.println("\n has "+code+" <"+text+">");
      int start=text.lastIndexOf(' ',ichar)+1;
      if(debug) screen.println(" Earlier part of string is <"+text.substring(start,ichar)+">");

      try {
        int irep=Integer.parseInt(text.substring(start,ichar));
        if(debug) screen.println("  Found one!  irep is "+irep);
        int end=text.indexOf(' ',ichar);
        if(end == -1) end=text.length();
        String ls=text.substring(ichar+1,end);
        if(debug) screen.println(" Later part of string is <"+ls+">");
        StringBuffer sb=new StringBuffer();

        // Get up to the first blank
        sb.append(text.substring(0,start));
        if(debug) screen.println(" sb starts as <"+sb.toString()+">");
        boolean negative=false;
        // Alternates signs starting from the given one: '3p1' gives '1 -1 1 ' and '2p-2' gives '-2
        // 2 '.
        for(int j=0; j< irep; ++j) {
          if(negative) {
            if(ls.startsWith("-")) sb.append(ls.substring(1)+" ");
            else sb.append("-"+ls+" ");
          } else {
            sb.append(ls+" ");
          }
          negative=!negative;
          if(debug) screen.println(" After addition "+(j+1)+" it is <"+sb.toString()+">");
        }
        if(end < text.length()) sb.append(text.substring(end+1));
        if(debug) screen.println(" Final is <"+sb.toString()+">");
        return fidoExpand(sb.toString());
      } catch (Exception e) {
        ichar=text.indexOf(code,ichar+1);
      }

    }



    // Put zeroes for 'Nz' tokens
    code='z';
    ichar=text.indexOf(code);

    while(ichar != -1) {
      if(debug) screen.println("\n has "+code+" <"+text+">");
      int start=text.lastIndexOf(' ',ichar)+1;
      if(debug) screen.println(" Earlier part of string is <"+text.substring(start,ichar)+">");

      String ls;
      try {
        int irep=Integer.parseInt(text.substring(start,ichar));
        if(debug) screen.println("  Found one!  irep is "+irep);
        int end=text.indexOf(' ',ichar);
        if(end == -1) end=text.length();
        ls=text.substring(ichar+1,end);
        if(debug) screen.println(" Later part of string is <"+ls+">");
        // Only a bare 'Nz' expands: '3z' gives '0 0 0 ', while '3z5' is left as it is.
        if(ls.length()==0) {
          StringBuffer sb=new StringBuffer();

          // Get up to the first blank
          sb.append(text.substring(0,start));
          if(debug) screen.println(" sb starts as <"+sb.toString()+">");
          for(int j=0; j< irep; ++j) {
            sb.append("0 ");
            if(debug) screen.println(" After addition "+(j+1)+" it is <"+sb.toString()+">");
          }
          if(text.length() > end+1) sb.append(text.substring(end+1));
          if(debug) screen.println(" Final is <"+sb.toString()+">");
          if(debug) screen.println(" Returning expansion of <"+sb.toString()+">");
          return fidoExpand(sb.toString());
        }
      } catch (Exception e) {
      }
      ichar=text.indexOf(code,ichar+1);
    }




    // Repeat the preceding tokens
    code='q';
    ichar=text.indexOf(code);

    while(ichar != -1) {
      if(debug) screen.println(" The q is at character "+ichar);
      if(debug) screen.println("\n has "+code+" <"+text+">");
      int start=text.lastIndexOf(' ',ichar)+1;
      if(debug) screen.println(" The previous blank plus one was at character "+start);
      if(debug) screen.println(" Earlier part of string is <"+text.substring(start,ichar)+">");

      try {
        int irep=Integer.parseInt(text.substring(start,ichar));
        if(debug) screen.println("  Found one!  irep is "+irep);
        int end=text.indexOf(' ',ichar);
        if(end == -1) end=text.length();
        String ls=text.substring(ichar+1,end);
        if(debug) screen.println(" Later part of string is <"+ls+">");

        // Figure out how many tokens back
        int tokensBack=Integer.parseInt(ls);
        if(debug) screen.println(" The number of tokens back is "+tokensBack);
        int icount=0;
        int e=start-1;
        int next=0;
        // Walks back blank by blank from the blank before this word until tokensBack non-empty
        // tokens have been passed; next ends on the blank before the earliest of them.
        while(icount < tokensBack) {
          if(debug) screen.println(" Start looking back for tokens at blank character "+e);
          next=text.lastIndexOf(' ',e-1);
          if(debug) screen.println(" The previous blank was at character "+next);
          // Adjacent blanks, as in "a  b", give an empty token, which is not counted toward tokensBack.
          if(next == e-1) {
            if(debug) screen.println("  Doesn't count. it was the character before.");
            e=next;
            continue;
          }
          icount++;
          if(debug) screen.println(" Found one: <"+text.substring(next+1,e)+">");
          e=next;
        }
        // nbs runs from just after the blank that opens the tokensBack-th token back to the blank before
        // this token. For "1 2 3 2q2", nbs is "2 3" and the result is "1 2 3 2 3 2 3 ".
        String nbs=text.substring(next+1,start-1);
        if(debug) screen.println(" Got it. The total String to be replaced is <"+nbs+">");
        StringBuffer sb=new StringBuffer();

        // Get up to the first blank
        sb.append(text.substring(0,start));
        if(debug) screen.println(" sb starts as <"+sb.toString()+">");
        for(int j=0; j< irep; ++j) {
          sb.append(nbs+" ");
          if(debug) screen.println(" After addition "+(j+1)+" it is <"+sb.toString()+">");
        }
        if(text.length() > end+1) sb.append(text.substring(end+1));
        if(debug) screen.println(" Final is <"+sb.toString()+">");
        return fidoExpand(sb.toString());
      } catch (Exception e) {
        ichar=text.indexOf(code,ichar+1);
      }

    }


    if(debug) screen.println(" Returning original <"+text+">");
    return text;

  }





  /**
   * Mixes the macroscopic cross sections of all materials from mglib, which must already be
   * loaded.
   */
  public void readMaterialCrossSections () throws Exception {

    if(debug) screen.ffln(" In readMaterialCrossSections\n   calling mixAllCrossSections");

    Material.mixAllCrossSections(mglib,materials);
  }

  /** Read the specification of a material.  The token at matToke should be an integer,
*    the number of a defined material, or 0 for no material.  A token starting with '['
*    asks for multiple perturbations, which are disabled.
*/
  Material[] getMaterialArray(String parseLocation, Vector v) throws Exception {

    String toke=(String)v.get(matToke);
    if(debug) screen.println(" toke is "+toke);
    Material[] mats;

    if( toke.startsWith("[")) {
      throwException("ERROR: Multiple perturbations is disabled. This is in Oktoc.getMaterialArray.");
      mats=null;
    } else {
      mats=new Material[1];
      mats[0]=null;
      // '0' means void and stays null; other tokens are mixture numbers looked up among the merged
      // materials, with ## variables allowed through parseInt.
      if(toke.compareTo("0") != 0) {
        mats[0]=findMaterialByNumber(parseInt(parseLocation,toke));
        if(mats[0]==null) {
          throwException(" ERROR: Could not find material mat"+toke);
        }
      }
    }
    return mats;

  }

  /**
   * Returns the very array passed in, without a copy, so a site set with it receives the caller's
   * array object.
   */
  double[] identify(double[] m) throws Exception {
    return m;
  }


  /**
   * Reads the 'read start' to 'end start' block: nst must be 0 or 6, and the box bounds xsm..zsp
   * and tfx..tfz are read by keyword. Returns whether the block was found; a found block is
   * printed, and a box whose maximum is below its minimum is reported.
   */
  boolean readStart(Vector<String> linesV) throws Exception {
    boolean found=false;

    boolean reading=false;
    for(int ii=0; ii<linesV.size(); ++ii) {
      String line=linesV.elementAt(ii).trim().toLowerCase();

      // Skip lines starting with a quote
      if(line.startsWith("'")) continue;

      if(!reading) {
        int loc=line.indexOf("read ");
        if(loc != -1) {
          String t1=readString(line,loc);
          if(t1.startsWith("start")) {
            reading=true;
            found=true;
          }
        }
      }

      if(reading) {
        int loc=line.indexOf("end ");
        if(loc != -1) {
          String endstart=readString(line,loc);
          if(endstart.startsWith("start")) reading=false;
        }

        loc=line.indexOf("nst");
        if(loc != -1) {
          nst=readInt(line,loc);
          if(nst !=0 && nst != 6) throwException("ERROR! Under 'read start' I only know how to do NST=0 and NST=6.");
        }

        loc=line.indexOf("tfx");
        if(loc != -1) tfx=readDouble(line,loc);
        loc=line.indexOf("tfy");
        if(loc != -1) tfy=readDouble(line,loc);
        loc=line.indexOf("tfz");
        if(loc != -1) tfz=readDouble(line,loc);

        loc=line.indexOf("xsm");
        if(loc != -1) xsm=readDouble(line,loc);
        loc=line.indexOf("xsp");
        if(loc != -1) xsp=readDouble(line,loc);
        loc=line.indexOf("ysm");
        if(loc != -1) ysm=readDouble(line,loc);
        loc=line.indexOf("ysp");
        if(loc != -1) ysp=readDouble(line,loc);
        loc=line.indexOf("zsm");
        if(loc != -1) zsm=readDouble(line,loc);
        loc=line.indexOf("zsp");
        if(loc != -1) zsp=readDouble(line,loc);

      }

    }

    if(found) {
      outfile.ffln("\n  Special start parameters:\n");
      outfile.ffln("    nst = @ii ",nst);
      outfile.ffln("    xsm = @f.fff  Minimum x ",xsm);
      outfile.ffln("    xsp = @f.fff  Maximum x ",xsp);
      outfile.ffln("    ysm = @f.fff  Minimum y ",ysm);
      outfile.ffln("    ysp = @f.fff  Maximum y ",ysp);
      outfile.ffln("    zsm = @f.fff  Minimum z ",zsm);
      outfile.ffln("    zsp = @f.fff  Maximum z ",zsp);
      if(xsp < xsm || ysp < ysm || zsp < zsm) {
        throwException("ERROR: 'read start' parameters have maximum less than minimum for some dimension(s)");
      }
    }
    return found;

  }


  /**
   * Reads the array block from the line after ii up to a line starting 'end' that contains
   * 'array', splitting lines into tokens (whole 'com' lines kept as one entry), then builds arrays
   * from 'ara=N', 'nux=', 'nuy=', 'nuz=' and 'fill ... end fill'. Returns the index of the closing
   * line, so readGeometryData continues after it.
   */
  int readArrays(Vector<String> linesV, int ii) throws Exception {
    StringBuffer arraybuf=new StringBuffer();

    Vector v=new Vector();

    if(debug) screen.ffln(" Reading arrays");
    ++ii;
    String line=fidoExpand(linesV.elementAt(ii).trim().toLowerCase());
    boolean reading=true;
    while(reading) {
      if(debug) screen.ffln(" New arrayline: <"+line+">");
      if(line.startsWith("com")) {
        v.add(line);
      } else {
        StringTokenizer stk=new StringTokenizer(line);
        while(stk.hasMoreTokens()) {
          String s=stk.nextToken();
          v.add(s);
        }
      }
      // Each line is expanded with fidoExpand before it is tokenized.
      line=fidoExpand((linesV.elementAt(++ii)).trim().toLowerCase());

      // Stop at the 'end array' line
      if(line.startsWith("end") && line.indexOf("array") >-1) reading=false;
    }
    if(debug) screen.ffln(" last arrayline was <"+line+">");


    Array currentArray=null;
    StringBuffer sb=new StringBuffer();
    for(int j=0; j<v.size(); ++j) {
      String s=((String)v.elementAt(j)).toLowerCase();
      sb.append(s+" ");
    }
    String lin=sb.toString();

    for(int i=0; i< v.size(); ++i) {
      String toke=((String)v.elementAt(i)).toLowerCase();
      if(debug) screen.ffln(" Token "+i+" is <"+toke+">");

      // Label of array
      if(toke.startsWith("ara")) {
        if(toke.length()==3) throwException(" ERROR in readArray: 'ara' all by itself.  Need 'ara=###'");
        if(toke.length()==4) throwException(" ERROR in readArray: 'ara=' all by itself.  Need 'ara=###'");
        Array a=new Array(this);
        arrays.add(a);
        currentArray=a;

        // The number follows the four characters 'ara=', e.g. 'ara=12' gives 12.
        a.number=parseInt(lin,toke.substring(4).trim());
        if(debug) screen.ffln(" array number "+a.number);
      }

      // Array x dimension
      if(toke.startsWith("nux")) {
        if(toke.length()==3) throwException(" ERROR in readArray: 'nux' all by itself.  Need 'nux=###'");
        if(toke.length()==4) throwException(" ERROR in readArray: 'nux=' all by itself.  Need 'nux=###'");
        if(debug) screen.println(" tok "+toke);
        currentArray.nux=parseInt(lin,toke.substring(4).trim());
        if(debug) screen.ffln(" nux is "+currentArray.nux);
      }

      // Array y dimension
      if(toke.startsWith("nuy")) {
        if(toke.length()==3) throwException(" ERROR in readArray: 'nuy' all by itself.  Need 'nuy=###'");
        if(toke.length()==4) throwException(" ERROR in readArray: 'nuy=' all by itself.  Need 'nuy=###'");
        currentArray.nuy=parseInt(lin,toke.substring(4).trim());
        if(debug) screen.ffln(" nuy is "+currentArray.nuy);
      }

      // Array z dimension
      if(toke.startsWith("nuz")) {
        if(toke.length()==3) throwException(" ERROR in readArray: 'nuz' all by itself.  Need 'nuz=###'");
        if(toke.length()==4) throwException(" ERROR in readArray: 'nuz=' all by itself.  Need 'nuz=###'");
        currentArray.nuz=parseInt(lin,toke.substring(4).trim());
        if(debug) screen.ffln(" nuz is "+currentArray.nuz);
      }

      // filling (end fill)
      if(toke.startsWith("end")) {
        if(debug) screen.ffln(" Got to 'end' that should be followed by 'fill'");
        // An 'end' must be followed by 'fill'; an 'end' as the last token ends reading.
        ++i;
        if(i >= v.size() ) return ii;
        if(!((String)v.elementAt(i)).toLowerCase().startsWith("fill") )
          throwException(" ERROR in readArray: 'end' not followed by 'fill'");
        toke="";
        if(debug) screen.ffln("   had 'end fill' so now setting up to read next one");
      }
      if(toke.startsWith("fill")) {
        if(currentArray.nux <1 || currentArray.nuy <1 || currentArray.nuz <1)
          throwException(" ERROR in readArray: Got to a 'fill' with improper nux,nuy,nuz ("+currentArray.nux+","+currentArray.nuy+","+currentArray.nuz+")");
        currentArray.map=new String[currentArray.nux][currentArray.nuy][currentArray.nuz];
        String fillToke=null;

        toke=((String)v.elementAt(++i)).toLowerCase();
        if(debug) screen.ffln(" fill toke "+i+" is now <"+toke+">");
        boolean endis=false;
        // Entries fill x fastest, then y, then z: a 2 by 2 by 1 array with 'fill 1 2 3 4' gets
        // map[0][0][0]=1, [1][0][0]=2, [0][1][0]=3 and [1][1][0]=4.
        for(int iz=0; iz< currentArray.nuz; ++iz) {
          for(int iy=0; iy< currentArray.nuy; ++iy) {
            for(int ix=0; ix< currentArray.nux; ++ix) {

              if(endis) throwException("ERROR: While in READ ARRAY, ran out of entries.");
              if(fillToke == null) {
                // A token 'fNAME' fills this and every remaining position with NAME.
                if(toke.startsWith("f")) {
                  fillToke=toke.substring(1).trim();
                }
                if(fillToke == null) {
                  currentArray.map[ix][iy][iz]=toke;
                  ++i;
                  if(i >= v.size()) {
                    endis=true;
                  } else {
                    toke=((String)v.elementAt(i)).toLowerCase();
                    if(i >= v.size() )
                      throwException("ERROR: While in READ ARRAY, ran out of entries.");
                    if(debug) screen.println(" I have read "+ix+" "+iy+" "+iz+" am now reading the next one");
                    if(debug) screen.println("   it is "+toke);
                    if(debug) screen.ffln(" toke "+i+" 2 is now <"+toke+">");
                    // Stepping back one lets the outer loop's increment land on the 'end' token
                    // that closes the fill.
                    if(toke.startsWith("end")) --i;
                  }
                }
              }
              if(fillToke != null) currentArray.map[ix][iy][iz]=fillToke;
              if(debug) screen.ffln("  Array element "+ix+" "+iy+" "+iz+" = "+currentArray.map[ix][iy][iz]);
            }
          }
        }
        if(debug) screen.ffln("\n  NOW AT POINT TO make the array a unit filled with holes\n");
        if(debug) screen.ffln(" adding currentArray");
        if(debug) screen.ffln(" array count is now "+arrays.size());
      }
    }
    return ii;
  }




    /* ----------------------------------------------------------------------
     Takes the number of a unit and searches through the unit vector for it. */

    Unit findUnit( int nameNumber ) {
        // Unit with the given number, or null.
        Unit u = null;
        for ( int iu=0; iu<units.size(); iu++ ){
            u = units.get( iu );
            if ( u.number == nameNumber ) return u;
        }
        return null;
    }









    /* --------------------------------------------------------
     Reads the boundary conditions from the 'read bnds' block. */
 
    void readBnds( Vector <String> lines_ ) throws Exception {
        // Collects the lines from a 'read ... bnds' line through one ending 'end bnds', tokenizes
        // them and applies (faces, condition) pairs to boundaryConditions. E.g. 'read bnds
        // all=mirror end bnds' becomes [all=, mirror] once the opening and closing two tokens are
        // dropped, setting all six faces to 1. Later pairs override earlier ones for the same
        // face.
        boolean useBnds = false;
        boolean boundariesFound = false;
        StringBuffer sb = new StringBuffer();
        for ( int ii=0; ii< lines_.size(); ii++ ){
            String line = (lines_.get(ii)).trim().toLowerCase();

            if ( line.startsWith("read ") && line.indexOf("bnds")!=-1 ){
                screen.ffln("  Found 'read bnds' ");
                useBnds = true;
                boundariesFound = true;
            }
            if ( useBnds ) {
                sb.append( line+" " );
                screen.ffln(" line: <"+line+">");
            }
            if ( line.endsWith("end bnds") ) break;
        }
        if ( !boundariesFound ) return;
        String s = sb.toString();
        screen.ffln(" Boundary condition line is <"+s+">");
        screen.ffln("  with tokens:");
        Vector <String> v = new Vector <String>();
        StringTokenizer st = new StringTokenizer(s);
        while(st.hasMoreTokens()) v.add
            (st.nextToken());
        for ( int ii=0; ii< v.size(); ii++ ){
            String t =v.get(ii);
            // 'key=value' is split into 'key=' followed by the inserted 'value', so each pair is
            // two tokens; the loop then meets the inserted value, which holds no '='.
            int eqIndex = t.indexOf("=");
            if ( eqIndex>-1 && eqIndex <t.length()-1 ){
                v.add(ii+1,t.substring(eqIndex+1));
                v.set(ii,t.substring(0,eqIndex+1));
                t =v.get(ii);
            }
        }
        // remove the leading and trailing two tokens of the block
        v.remove(0); v.remove(0);
        v.remove( v.size()-1 );
        v.remove( v.size()-1 );
        for ( int ii=0; ii< v.size(); ii++ ){
            String t =v.get(ii);
            screen.ffln(" "+ii+" "+t);
        }
        for ( int ii=0; ii< v.size()/2; ii++ ){
            String t = v.get(2*ii);
            int b[] = new int[6]; // faces this specification applies to
            // Face flags index x-, x+, y-, y+, z-, z+: '-' marks minimum faces and '+' or '&'
            // maximum ones, 'all' every face, 'xfc' both x faces, 'xyf' all x and y faces, and a
            // sign before two axes the faces of that sign on both axes.
            if      ( t.startsWith("-xb") ) { b[0]=1; }
            else if ( t.startsWith("+xb") ) { b[1]=1; }
            else if ( t.startsWith("&xb") ) { b[1]=1; }
            else if ( t.startsWith("-yb") ) { b[2]=1; }
            else if ( t.startsWith("+yb") ) { b[3]=1; }
            else if ( t.startsWith("&yb") ) { b[3]=1; }
            else if ( t.startsWith("-zb") ) { b[4]=1; }
            else if ( t.startsWith("+zb") ) { b[5]=1; }
            else if ( t.startsWith("&zb") ) { b[5]=1; }
            else if ( t.startsWith("all") ) {
                for ( int i2=0; i2< 6; i2++ ) b[i2] = 1;
            } else if ( t.startsWith("xfc") ) {
                b[0] = 1; b[1] = 1;
            } else if ( t.startsWith("yfc") ) {
                b[2] = 1; b[3] = 1;
            } else if ( t.startsWith("zfc") ) {
                b[4] = 1; b[5] = 1;
            } else if ( t.startsWith("-fc") ) {
                b[0] = 1; b[2] = 1; b[4] = 1;
            } else if ( t.startsWith("+fc") ) {
                b[1] = 1; b[3] = 1; b[5] = 1;
            } else if ( t.startsWith("&fc") ) {
                b[1] = 1; b[3] = 1; b[5] = 1;
            } else if ( t.startsWith("xyf") ) {
                b[0] = 1; b[1] = 1; b[2] = 1; b[3] = 1;
            } else if ( t.startsWith("xzf") ) {
                b[0] = 1; b[1] = 1; b[4] = 1; b[5] = 1;
            } else if ( t.startsWith("yzf") ) {
                b[2] = 1; b[3] = 1; b[4] = 1; b[5] = 1;
            } else if ( t.startsWith("+xy") ||
                        t.startsWith("+yx") ) {
                b[1] = 1; b[3] = 1;
            } else if ( t.startsWith("&xy") ||
                        t.startsWith("&yx") ) {
                b[1] = 1; b[3] = 1;
            } else if ( t.startsWith("+xz") ||
                        t.startsWith("+zx") ) {
                b[1] = 1; b[5] = 1;
            } else if ( t.startsWith("&xz") ||
                        t.startsWith("&zx") ) {
                b[1] = 1; b[5] = 1;
            } else if ( t.startsWith("+yz") ||
                        t.startsWith("+zy") ) {
                b[3] = 1; b[5] = 1;
            } else if ( t.startsWith("&yz") ||
                        t.startsWith("&zy") ) {
                b[3] = 1; b[5] = 1;
            } else if ( t.startsWith("-xy") ||
                        t.startsWith("-yx") ) {
                b[0] = 1; b[2] = 1;
            } else if ( t.startsWith("-xz") ||
                        t.startsWith("-zx") ) {
                b[0] = 1; b[4] = 1;
            } else if ( t.startsWith("-yz") ||
                        t.startsWith("-zy") ) {
                b[2] = 1; b[4] = 1;
            } else throwException(
                "ERROR: Do not know how to deal with "+
                "boundary condition specification <"+t+">");
            // Conditions: spe, mir or refl give 1, vac or void 0, per 2 and whi 3.
            String cond = v.get(2*ii+1);
            if      ( cond.startsWith("spe") ||
                    cond.startsWith("mir") ||
                    cond.startsWith("refl") ){
                for ( int i2=0; i2< 6; i2++ ){
                    if ( b[i2] == 1 )  {
                        boundaryConditions[i2] = 1;
                    }
                }
            }
            else if ( cond.startsWith("vac") ||
                    cond.startsWith("void") ) {
                for ( int i2=0; i2< 6; i2++ ){
                    if ( b[i2] == 1 )  boundaryConditions[i2] = 0;
                }
            }
            else if ( cond.startsWith("per") ) {
                for ( int i2=0; i2< 6; i2++ ){
                    if ( b[i2] == 1 )  boundaryConditions[i2] = 2;
                }
            }
            else if ( cond.startsWith("whi") ) {
                for ( int i2=0; i2< 6; i2++ ){
                    if ( b[i2] == 1 )  boundaryConditions[i2] = 3;
                }
            }
            else throwException(
                "ERROR: Do not know how to deal with "+
                "boundary condition <"+cond+">");
        }
    }

    /* ------------------------------------------------------------------
     Returns the part of the string before its first blank. */

    String toBlank( String s ){
        // 'abc def' gives 'abc'; a string without a blank is returned whole.
        int n1 = s.indexOf(" ");
        if ( n1<0 ) return s;
        else        return s.substring(0,n1);
    }

    /* -----------------------------------------------------------------------
     Reads the materials, sets up the AMPX library and mixes the
     cross sections of all materials. */

    void readMaterialData( Vector <String> lines ) throws Exception {
        // Library setup, group data and mixing run only when every composition entry parsed.
        printInBox( outfile, "Reading Materials" );
        materialErrors = readMaterials   ( lines );

        if ( !materialErrors ) {
            // Read the multigroup data file(s)
            printInBox( outfile, "--- SETTING UP THE AMPX LIBRARY ---" );
            outfile.ffln( "Reading library from " + scaleLibrary );
            mglib = new AMPXLibrary( outfile, scaleLibrary );

            // set up arrays for converting lethargy to median energy
            double[] En = mglib.getNeutronEnergies();
             lbound     = mglib.getNeutronLethargies();
             // Midpoint lethargies, one per group: boundaries 0, 1, 3 give 0.5 and 2.
             lmid = new double[lbound.length-1];
             for ( int i=0; i<lmid.length; i++ )
                 lmid[i] = (lbound[i]+lbound[i+1])/2.;

             // En and lbound hold the group boundaries; print out energies
             outfile.ffln( " Neutron energy boundaries:" );
             for( int myEg=0; myEg < En.length; myEg++ )
                 outfile.ffln( "@ii @ffffff.fffff (@ff.ffff )",
                     myEg, En[myEg], lbound[myEg] );

            // etop=En[0]*exp(lbound[0]) is the energy at lethargy 0, inverting u=ln(etop/E) at the
            // first boundary; with lbound[0]=0 it equals En[0].
            etop = Math.exp( lbound[0]+Math.log( En[0] ) );
            outfile.ffln( "\n Energy corresponding to u=0 is "+etop );

            // Assume there are only two types of particles
            int ngroups = mglib.getNumberOfGroups();

            // Find the neutron and photon groups boundaries
            neutronGroups= mglib.getNumberOfNeutronGroups();
            photonGroups = mglib.getNumberOfPhotonGroups();

            outfile.ffln( " Group "+ngroups+", n "+neutronGroups+
            ", g "+photonGroups );
            // Relate each isotope to its library nuclide
            Material.relateIsotopesToLibraryNuclides( mglib, materials );

            // some more program parameters
            for ( int im=0; im< materials.size(); im++ ){
                Material m = materials.get(im);
                // Every material receives the library group counts.
                m.igm  = neutronGroups;
                m.ipm  = photonGroups;
                m.ngm  = neutronGroups + photonGroups;
            }

            // print the material data
            for ( int iMat=0; iMat < materials.size(); iMat++ ){
                Material mat = materials.get(iMat);
                outfile.ffln( iMat+" Material "+mat.number+" is "+mat.name );
                outfile.ffln( "\n       Nuclide   atom/barn/cm" );
                outfile.ffln( "       -------   ------------" );
                for ( int ii=0; ii< mat.isotopes.size(); ii++ ){
                    Isotope isotope = mat.isotopes.get(ii);
                    // Right-aligns names to five digits by adding a blank per missing digit: a
                    // three-digit name gets two.
                    if ( isotope.name< 10000 ) outfile.ff(" ");
                    if ( isotope.name< 1000  ) outfile.ff(" ");
                    if ( isotope.name< 100   ) outfile.ff(" ");
                    if ( isotope.name< 10    ) outfile.ff(" ");
                    outfile.ff(  "        "+ isotope.name );
                    outfile.ffln("     "+ isotope.numberDensity );
                } // end print isotope data
            } // end print materials
            
            // Mix the macroscopic cross sections of all materials
            Material.mixAllCrossSections( mglib, materials );

            // printCrossSections
            for ( int iMat=0; iMat < materials.size(); iMat++ )
                materials.get(iMat).print1DCrossSections( outfile );
        }
    }
 
 
    /* ---------------------------------------------------------------------------------
     Reads the arrays and units of the geometry, places the array elements and the
     reflectors, then reads the boundary conditions. */

    void readGeometryData( Vector <String> lines ) throws Exception {

        // make a vector of array objects
        for ( int ii=0; ii< lines.size(); ii++ ) {
            // Arrays are read first because readCSAS25Units looks them up by number while building
            // the holding cells.
            String line = (lines.get(ii)).trim().toLowerCase();
            if ( line.startsWith("read ") &&
                 (line.indexOf("array")!=-1) ) {
                if ( debug) screen.ffln(" FOUND AN ARRAY!");
                // readArrays returns the index of the closing line, so scanning continues after
                // the array block.
                ii = readArrays( lines,ii );
                if ( debug )  arrays.get(arrays.size()-1).print(screen);
            }
        }
        if ( debug )  printAllArrays(screen);

        // Read geometry units.
        printInBox( outfile, "Reading Geometry" );
        if ( debug ) screen.println(" reading geometry");
   
        readCSAS25Units( lines );
        if ( debug ) screen.println(" back from reading geometry");
           
        // Once all cells exist, every cell's materials are expanded to the perturbation count.
        expandMaterials( perturbations );
        if ( debug ) screen.println("\n Adding arrays into the geometry");

        for ( int ii=0; ii< units.size(); ii++ ) {
            Unit unit = units.get(ii);
            if ( debug) screen.println(" unit "+ii);
            // Only units holding an array: its holding cell must be the unit's first cell, and it
            // grows from zero size to fit the elements.
            if ( unit.array != null ){
                if ( debug) screen.println("   This has one! It should be in the first cell");
                Cell cell = unit.cells.get(0);
                if ( debug && cell.array != null ) screen.println("   Yes, the first cell holds one!");
                Array array = cell.array;
                if ( debug) screen.print(" Size is "+array.nux+" "+array.nuy+" "+array.nuz);
                   
                if ( array == null) throw new Exception( " I am confused. I thought cell "+
                    (cell.number+1)+" of unit "+unit.name+" holds an array, but there is something"+
                    " wrong with its specification. (Maybe not the first cell?)");
                   
                array.tdx = 0.0;
                array.dx = new double [array.nux];
                array.dy = new double [array.nuy];
                array.dz = new double [array.nuz];
                boolean errorReported = false;
                // Column widths come from the first row along each axis: dx[jj] is the x extent of
                // the outer cell of the unit in map[jj][0][0], and likewise for y and z, so
                // elements in a column must share its width. E.g. three units 2 cm wide give tdx
                // 6.
                for ( int jj=0; jj<array.nux; jj++ ) {
                    if ( debug) screen.println(" on first y and z, x = "+jj+" has map entry "+array.map[jj][0][0]);
                    Unit elUnit = findUnit(
                    parseInt( "Array element "+(jj+1)+" 1 1",
                        array.map[jj][0][0]));
                    Cell elCell = elUnit.cells.get( elUnit.cells.size()-1 );
                    if ( debug) screen.println(" This unit as range of "+elCell.xmin+" to "+elCell.xmax);
                    array.dx[jj] = elCell.xmax - elCell.xmin;
                    array.tdx += array.dx[jj];
                }
                if ( debug) screen.println(" ...for a total array width of "+array.tdx);
                array.tdy = 0.0;
                for ( int jj=0; jj<array.nuy; jj++ ) {
                    if ( debug) screen.println(" on first x and z, y = "+jj+" has map entry "+array.map[0][jj][0]);
                    Unit elUnit = findUnit(
                        parseInt( "Array element 1 "+(jj+1)+" 1 ",
                            array.map[0][jj][0]));
                    Cell elCell = elUnit.cells.get( elUnit.cells.size()-1 );
                    if ( debug) screen.println(" This unit as range of "+elCell.ymin+" to "+elCell.ymax);
                    array.dy[jj] = elCell.ymax - elCell.ymin;
                    array.tdy += array.dy[jj];
                }
                if ( debug) screen.println(" ...for a total array depth of "+array.tdy);
                   
                array.tdz = 0.0;
                for ( int jj=0; jj<array.nuz; jj++ ) {
                    if ( debug) screen.println(" on first x and y, k = "+jj+" has map entry "+array.map[0][0][jj]);
                    Unit elUnit = findUnit(
                        parseInt( "Array element 1 1 "+(jj+1),
                            array.map[0][0][jj]));
                    Cell elCell = elUnit.cells.get( elUnit.cells.size()-1 );
                    if ( debug) screen.println(" This unit as range of "+elCell.zmin+" to "+elCell.zmax);
                    array.dz[jj] = elCell.zmax - elCell.zmin;
                    array.tdz += array.dz[jj];
                }
                if ( debug) screen.println(" ...for a total array height of "+array.tdz);
                   
                // Now I will make a final cube that contains the array, using lengths computed above
                cell.xmax = cell.xmin +array.tdx;
                cell.ymax = cell.ymin +array.tdy;
                cell.zmax = cell.zmin +array.tdz;
                   
                // put every array element into the cell as a hole
                cell.hole.clear();
                // Holes are made x fastest, then y, then z, and firstHoleNumber records where they
                // start in holes, so element (i,j,k) is hole firstHoleNumber+i+j*nux+k*nux*nuy,
                // the formula findArrayElement uses.
                int holeNum=0;
                double za = cell.zmin;
                array.firstHoleNumber = holes.size();
                for ( int jk =0; jk<array.nuz; jk++ ){
                    double ya = cell.ymin;
                    for ( int jj =0; jj<array.nuy; jj++ ){
                        double xa = cell.xmin;
                        for ( int ji =0; ji<array.nux; ji++ ){
                            // Array elements are looked up by unit number here, while plain holes
                            // are resolved by unit name in setUnits.
                            Unit elUnit = findUnit(
                            parseInt( "Array element "+(ji+1)+" "+(jj+1)+
                                      " "+(jk+1), array.map[ji][jj][jk]));
                            Cell elCell = elUnit.cells.get( elUnit.cells.size()-1 );
                            if ( !errorReported && (elCell.shape != Cell.CUBOID) ) {
                                System.out.println("ERROR: The unit in  array position "+
                                ji +" "+ jj +" "+ jk +" is not a CUBOID, which is required. \n"+
                                " (There may be more, but I am not going to keep popping this up)");
                                errorReported = true; // stop popping up this string
                                inputErrors = true;
                            }
                            // The offset places the element unit's outer-cell minimum corner at
                            // the running corner xa, ya, za.
                            cell.hole.add( new Hole( this, (xa-elCell.xmin),
                                 (ya-elCell.ymin), (za-elCell.zmin),
                                 array.map[ji][jj][jk], cell, true,ji,jj,jk) );
                            cell.hole.get(holeNum).holeNumber = holes.size();
                            holes.add( cell.hole.get(holeNum) );
                            if ( debug) screen.println("   Putting array element "+ji+" "+jj+" "+jk+
                                " at position "+(xa-elCell.xmin)+" "+(ya-elCell.ymin)+" "+(za-elCell.zmin));
                            holeNum++;
                            xa += array.dx[ji];
                        }
                        ya += array.dy[jj];
                    }
                    za += array.dz[jk];
                }
            }
        }

        // Deal with the reflectors, if any
  
        for ( int ii=0; ii< units.size(); ii++ ){
            Unit unit = units.get(ii);
            System.out.println("\n*** Dealing with reflectors in unit "+unit.number);
            unit.print();
            Cell oldCell = null;
            for ( int jj=0; jj<unit.cells.size(); jj++ ) {
                Cell cell = unit.cells.get(jj);
                // A reflector cell is replaced by a copy of the preceding cell's shape grown by
                // its parameters; since oldCell then becomes the new cell, several reflector cells
                // stack outward, e.g. a 5 cm sphere with two reflectors of params[0]=1 gives radii
                // 6 and 7.
                if ( cell.isReflector ) {
                    System.out.println("Found a cell that is a reflector:");
                    cell.print(System.out);
                    System.out.println(" The previous cell was:");
                    oldCell.print(System.out);
                    String className = oldCell.getClass().getName();
                    System.out.println("   previous cell was type <"+className+">");
                    if ( className.endsWith("SphereCell") ) {
                        System.out.println(" It is a sphere");
                        int num = cells.indexOf(cell);
                        System.out.println(" Making a new sphere");
                        cell = new SphereCell( this, oldCell.xcen, oldCell.ycen, oldCell.zcen,
                            (oldCell.rad+cell.params[0]),cell.material, unit );
                        // drop the unit's last cell and put the new one in place of the reflector
                        unit.cells.remove( unit.cells.size()-1 );
                        unit.cells.set( jj,cell );
                        cell.number= jj;
                        cells.set( num,cell );
                        oldCell = cell;
                        System.out.println(" Unit is now:");
                        unit.print();
                    }
                    else if ( className.endsWith("CylinderCell") ) {
                        System.out.println(" It is a cylinder");
                        int num = cells.indexOf(cell);
                        System.out.println(" Making a new cylinder");
                        // Cylinder params: [0] adds to the radius, [1] extends the axial maximum
                        // and [2] the axial minimum. The base and axial limits are passed as the
                        // constructor takes them for the cylinder's direction.
                        int dir = oldCell.cylinderDirection;
                        cell = new CylinderCell( this, (oldCell.rad+cell.params[0]),
                            (dir==1 ? oldCell.ybase : oldCell.xbase), (dir==3 ? oldCell.ybase : oldCell.zbase),
                            (dir==1 ? oldCell.xmin : dir==2 ? oldCell.ymin : oldCell.zmin)-cell.params[2],
                            (dir==1 ? oldCell.xmax : dir==2 ? oldCell.ymax : oldCell.zmax)+cell.params[1],
                            cell.material, unit, dir );
                        unit.cells.remove( unit.cells.size()-1 );
                        unit.cells.set( jj,cell );
                        cell.number= jj;
                        cells.set( num,cell );
                        oldCell = cell;
                        System.out.println(" Unit is now:");
                        unit.print();
                    }
                    else if ( className.endsWith("CuboidCell") ) {
                        System.out.println(" It is a cuboid");
                        int num = cells.indexOf(cell);
                        System.out.println(" Making a new cuboid");
                        // Cuboid parameters grow the faces in the order +x, -x, +y, -y, +z, -z.
                        cell = new CuboidCell( this,
                            (oldCell.xmin-cell.params[1]),
                            (oldCell.xmax+cell.params[0]),
                            (oldCell.ymin-cell.params[3]),
                            (oldCell.ymax+cell.params[2]),
                            (oldCell.zmin-cell.params[5]),
                            (oldCell.zmax+cell.params[4]),
                            cell.material, unit);
                        unit.cells.remove( unit.cells.size()-1 );
                        unit.cells.set( jj,cell );
                        cell.number= jj;
                        cells.set( num,cell );
                        oldCell = cell;
                        System.out.println(" Unit is now:");
                        unit.print();
                    }
                    System.out.println("  new cell parameters:");
                    cell.print(System.out);
                }
                oldCell = cell;
       
      }
      // Volumes are recomputed after the replacements.
      unit.calculateCellVolumes();
    }
        // Each unit's bounds are those of its last, outermost cell.
        for ( int ii=0; ii<units.size(); ii++ ){
            Unit unit = units.get(ii);
            if ( unit.cells.size() < 1 ) throw new Exception(
                "ERROR: Unit "+unit.number+" has no cells ");
            Cell lastCell = unit.cells.get(unit.cells.size() - 1 );
            unit.xmin = lastCell.xmin;
            unit.xmax = lastCell.xmax;
            unit.ymin = lastCell.ymin;
            unit.ymax = lastCell.ymax;
            unit.zmin = lastCell.zmin;
            unit.zmax = lastCell.zmax;
        }

        // The per-case work arrays are sized here, before setupProblem and runKeffProblem use
        // them.
        int perturb = perturbations;

        fisw0      = new double[perturb];
           if( debug) screen .println(" wt allocated to "+perturb);
        wt         = new double[perturb];
        fisw       = new double[perturb];
        genMult    = new double[perturb];
        genWeight  = new double[perturb];
        histMult   = new double[perturb];
        histWeight = new double[perturb];
        sc         = new double[perturb];

        // set the global unit
        if ( globalUnit == null ) {
            globalUnit = units.get(0);
            if (debug) screen.ffln("\n NOTE: No global unit found, so assuming "+
                globalUnit.name+ " is the global unit.\n");
        }
    
        readBnds(lines); // boundary conditions
  
        // The global cell is the outermost cell of the global unit; the boundary routines act on
        // its surface.
        globalCell = globalUnit.cells.get( globalUnit.cells.size()-1 );

        try {
            if ( boundaryConditions[0] + boundaryConditions[1] +
                 boundaryConditions[2] + boundaryConditions[3] +
                 boundaryConditions[4]+ boundaryConditions[5] >0 &&
                 globalCell.shape != Cell.CUBOID ) {
                throwException(
                "ERROR:  Non-vacuum boundary conditions require a CUBOID outer cell." );
            }
        }
        catch (Exception e) {}
    
        outfile.ffln( "\n\n     Boundary conditions (0/1/2/3=void/reflected/periodic/white)" );
        // The printout follows the shape: a sphere has one radial entry, a cuboid six faces, a
        // cylinder the radial surface and two axial ends, matching the indices the boundary
        // routines use.
        switch( globalCell.shape ){
        case 0:
            outfile.ffln( "        r  = @i",boundaryConditions[0] );
            break;
        case 1:
            outfile.ffln( "        x- = @i",boundaryConditions[0] );
            outfile.ffln( "        x+ = @i",boundaryConditions[1] );
            outfile.ffln( "        y- = @i",boundaryConditions[2] );
            outfile.ffln( "        y+ = @i",boundaryConditions[3] );
            outfile.ffln( "        z- = @i",boundaryConditions[4] );
            outfile.ffln( "        z+ = @i\n\n",boundaryConditions[5] );
            break;
        case 2:
            outfile.ffln( "        r  = @i",boundaryConditions[0] );
            outfile.ffln( "        z- = @i",boundaryConditions[1] );
            outfile.ffln( "        z+ = @i",boundaryConditions[2] );
            break;
        default:
            screen.ffln( "\n Boundary conditions for shape "+globalCell.shape+
                         " not yet defined." );
        } // end of switch

        outfile.ffln("\n Maximum number of materials per cell: "+
           perturbations );

    }

    /* ------------------------------------------------------------------------------
     Prints all the arrays. */

    public void printAllArrays(LimitedPrintStream pstream){
        for ( int ii=0; ii<arrays.size(); ii++ ) {
            arrays.get(ii).print(pstream);
        }
    }

    /** Gain access to any user-specified Array by finding the object's number.
    */
    public Array findArray(int arrayNumber) {
        // First array with the number, or null.
        for (int ii = 0; ii<arrays.size(); ii++) {
            Array array = arrays.get(ii);
            if (debug) screen.ffln(" in Array.find, looking for <" + arrayNumber +"> "
               + "#" + ii +" is <" + array.number + ">");
            if (array.number == arrayNumber) {
                if (debug) screen.ffln("    which is "  + array.toString());
                return array;
            }
        }
        if (debug) screen.ffln("     returning null");
        return null;
    }

    /**
       Expand the materials of every cell for the given number of
       perturbations.
    */
    void expandMaterials(int perturbationAmount) {
        // cv.expand sizes each cell's material array for the case count.
        for (int ia = 0; ia<cells.size(); ia++) {
            Cell cv = cells.get(ia);
            if (debug) screen.println(" Cell.expandMaterials: Expanding cell " + ia);
            if (debug) screen.println(" # of perturbations is "+perturbationAmount);

            cv.expand(perturbationAmount);
            if (debug) cv.print(screen);
        }
    }

    /** Set the unit for each hole from the hole's unit name.
    */
    public void setUnits() throws Exception {
        // Every hole made while reading units must name an existing unit; a missing one is
        // reported.
        for (int ia = 0; ia<holes.size(); ia++) {
            Hole hole = holes.get(ia);
            hole.unit = findUnit(hole.unitName);

            if (hole.unit == null) {
                throwException(" Error: Hole uses unit "+hole.unitName+
                    ", but there is no such unit in deck.");
             }
        }
    }

    /** Gain access to any user-specified Unit by finding it by name.
        Returns null if there is no such unit.
    */
    public Unit findUnit(String unitName) {
        // Exact-name match, or null.
        for (int ii = 0; ii<units.size(); ii++) {
            Unit unit = units.get(ii);
            if (unit.name.compareTo(unitName) == 0) return unit;
        }

        return null;
    }


    /** Prints the message; does not actually throw. */
    static void throwException(String message) throws Exception {
        // Only prints; execution continues after the call, so callers such as getMaterialFromName
        // go on to return a fallback value.
        System.out.println(message);
    }

    /** It is possible that the user will enter a parameter in an input file
        specified by a ##something variable, which is read from the
        variables input. Otherwise the atom is parsed as an integer.
    */
     int parseInt(String parseLocation, String atom) {

        int result = 1;
        String msg = "Error reading integer from <" + atom + "> in  <"
            + parseLocation + ">";

        // '##name' reads the integer variable name from variables; if variables was never loaded,
        // the call throws a NullPointerException, which is reported like any other failure. Every
        // failure sets inputErrors and returns 1.
        if (atom.startsWith("##")) {

            try {
                screen.ffln(" Reading variable " + atom);
                String varName = atom.substring(2);
                screen.ffln(" Chopped down to <" + varName + ">");
                result = variables.readInts(varName, 1)[0];
                screen.ffln(" The variable is <" + result + ">");
            } catch (Exception ee) {
                System.out.println(msg + "\n\n" + ee.toString());
                inputErrors = true;
            }
        } else {
            try {
                result = Integer.parseInt(atom);
            } catch (Exception ee) {
                System.out.println(msg
                    + "\n\n Setting to 1 for plotting purposes");
                inputErrors = true;
            }
        }
        return result;
    }


    /** It is possible that the user will enter a parameter in an input file
        specified by a &&something variable, which is read from the
        variables input. Otherwise the atom is parsed as a real number;
        a form like 1.5-3 is translated to 1.5e-3 first.
    */
     double parseDouble(String parseLocation, String atom) {

        double result = 1.0;

        atom = atom.toLowerCase();
        int index1, index2;

        // A minus after the first character in a string without 'e' is taken as an exponent sign:
        // '1.5-3' becomes '1.5e-3' (0.0015), while '-2.5' keeps its leading sign. '&&name' reads a
        // real variable instead; failures set inputErrors and give 1.0.
        if ((index1 = atom.indexOf("-")) > 0 ) {
                        
            if ((index2 = atom.indexOf("e")) == -1) {
                System.out.print(" Translating <" + atom + "> to <");
                atom = atom.substring(0,index1) + "e" + atom.substring(index1);
                System.out.println(atom + ">");
            }
        }

        String msg = "Error reading real number from <" + atom + "> in  <"
            + parseLocation + ">";

        msg += "\n\n Setting to 1.00 for plotting purposes";

        if (atom.startsWith("&&")) {

            try {
                screen.ffln(" Reading variable " + atom);
                String varName = atom.substring(2);
                screen.ffln(" Chopped down to <" + varName + ">");
                result = variables.readDoubles(varName, 1)[0];
                screen.ffln(" The variable is <" + result + ">");
            } catch (Exception ee) {
                System.out.println(msg + "\n\n" + ee.toString());
                MCNP.printTrack(" From Oktoc.parseDouble");
                inputErrors = true;
            }
        } else {
            try {
                result = Double.parseDouble(atom);
            } catch (Exception ee) {

                System.out.println(msg);
                inputErrors = true;
            }
        }

        return result;
    }

    public void showMaterialsAvailable() {
        StringBuffer listing = new StringBuffer();
        String[] availableKeywords = pnnlInput.readKeywords();
        int keywordCount = 0;
        listing.append("\n Materials available:\n\n");

        /** We sort the materials alphabetically before printing them on the
            screen in 4 columns
         */

        Vector v = new Vector<>();
        for (int a1 = 0; a1<availableKeywords.length; a1++) {
            // Keywords starting with 'pn' are left out of the list and summarized by the final
            // line.
            if (!availableKeywords[a1].startsWith("pn")) {
                v.add(availableKeywords[a1]);
            }
        }

        // Four columns filled down each column: with 10 keywords maxRow is 3, so the rows list
        // indices 0 3 6 9, then 1 4 7, then 2 5 8, each padded to 22 characters.
        int maxRow = (v.size()/4) + 1;
        bubble(v);

        /**
           print the keywords on the screen, each padded to a width of 22.
         */
        for (int a1 = 0; a1 < ((v.size()/4) + 1); a1++) {

            for (int a2 = 0; a2<4; a2++) {
                int a3 = a1 + a2 * maxRow;

                StringBuffer s2 = new StringBuffer();

                if (a3 < v.size())  {
                    s2.append((String) v.get(a3));
                    for (int a4 = s2.length(); a4<22; a4++) s2.append(" ");
                }
                listing.append(s2.toString());
            }
            listing.append("\n");
        }
        listing.append("\n Plus pn001 through pn372 from PNNL-15870 Rev. 1\n");
        UIManager.put("OptionPane.messageFont", new Font("Monospaced",
            Font.PLAIN, 16));

        System.out.println(listing.toString());

    }


    /** print out current information about the location and direction of the
        particle.
    */
    void printParticleState(String where) throws Exception {

        // Dumps generation, history, unit, cell, hole path, local and global position, direction
        // and base weight to standard output for track printing.
        System.out.println("**********************************\n");
        System.out.println(where);
        System.out.println(" Generation: " + generation);
        System.out.println("    History: " + history);
        System.out.println("  Current unit: " + currentUnit.name);
        System.out.println("  Current cell position in unit: " + currentCell.number);
        System.out.println("  Current cell number: " + currentCell.cellNumber);

        if (currentHole == null) System.out.println("  Current hole: (none)");
        else System.out.println("  Current hole: " + currentHole.holeNumber);

        if (Hole.stack.isEmpty()) System.out.println("  Current hole stack is empty");
        else {
            System.out.print("  Current hole stack holds holes: ");
            for (int ll = 0; ll<Hole.stack.size() ; ll++) {
                System.out.print(Hole.stack.get(ll).holeNumber + " ");
            }
            System.out.println();
        }

        System.out.println(" Local Position: " + x + " " + y + " " + z);

        Point pd = getAbsolute();

        System.out.println("   Abs Position: " + pd.x + " " + pd.y + " " + pd.z);

        System.out.println("   Direction: " + mu + " " + eta + " " + xsi);
        System.out.println("   Particle weight: " + weight[0]);
        System.out.println("  Most recent dd: " + dd);
        System.out.println("**********************************\n");
    }

    /** Find the array element the particle is entering after a small
        advance along its direction, and move into its hole: push the
        current hole on the stack, switch hole, unit and cell, and shift
        the local coordinates by the hole offset. Nothing happens if the
        position lies outside the array.
     */
    void findArrayElement() throws Exception {

        // The 0.0001 look-ahead along the flight picks the element being entered when the particle
        // sits on a shared face.
        double xtemp = x + .0001*mu;
        double ytemp = y + .0001*eta;
        double ztemp = z + .0001*xsi;

        if (debug) screen.println(" Temporary advance to " + xtemp + " " +
            ytemp + " " + ztemp);

        int i = 0;
        double x0 = currentCell.xmin;

        if (debug) screen.println(" Initial x0, xtemp is " + x0 + " " + xtemp);

        // i is the first column whose far edge lies beyond xtemp: with dx 2, 2, 2 from xmin 0 and
        // xtemp 3.1, the edges are 2 then 4, so i=1; i equal to nux means the point lies past the
        // array.
        while (i < currentCell.array.nux) {
            x0 += currentCell.array.dx[i];

            if (debug) screen.println(" Current x0, xtemp is " + x0 + " " + xtemp);

            if (xtemp < x0) {
                if (debug) screen.println("   Found it!");
                break;
            } else {
                if (debug) screen.println("   Nope. Increment it.");
                i += 1;
            }
        }

        if (debug) {
            screen.println(" The i address of the cell is " + i);

        }

        if (i < currentCell.array.nux && i >= 0 ) {

            int j = 0;
            double y0 = currentCell.ymin;

            if (debug) screen.println(" Initial y0, ytemp is " + y0 + " " + ytemp);

            while (j < currentCell.array.nuy) {
                y0 += currentCell.array.dy[j];

                if (debug) screen.println(" Current y0, ytemp is " + y0 + " " +
                    ytemp);

                if (ytemp < y0) {
                    if (debug) screen.println("   Found it!");
                    break;
                } else {
                    if (debug) screen.println("   Nope. Increment it.");
                    j++;
                }
            }

            if (debug) screen.println(" The j address of the cell is " + j);

            if (j < currentCell.array.nuy && j >= 0 ) {

                int k = 0;
                double z0 = currentCell.zmin;

                if (debug) screen.println(" Initial z0, ztemp is " + z0 + " " + ztemp);

                while (k < currentCell.array.nuz) {
                    z0 += currentCell.array.dz[k];

                    if (debug) screen.println(" Current z0, ztemp is " + z0 + " " + ztemp);

                    if (ztemp < z0) {
                        if (debug) screen.println("   Found it!");
                        break;
                    } else {
                        if (debug) screen.println("   Nope. Increment it.");
                        k += 1;
                    }
                }

                if (debug) screen.println(" The k address of the cell is " + k);

                if (k < currentCell.array.nuz  && k >= 0 ) {

                    // Same numbering as the holes created in readGeometryData.
                    int hc = currentCell.array.firstHoleNumber +
                        i + j * currentCell.array.nux +
                        k * currentCell.array.nux * currentCell.array.nuy;

                    if (debug) screen.println("  The new hole is number " + hc);

                    /** Report a hole index beyond the list of holes */
                    if (hc >= holes.size()) {
                        screen.ffln(" Problem in generation " + generation +
                            " history "  + history);
                    }

                    // The outer hole is pushed before currentHole is replaced, because getAbsolute
                    // adds the offsets of the current hole and every stacked hole to recover
                    // global coordinates. At the top level there is no hole to push.
                    if (currentHole != null) Hole.stack.add(currentHole);
                    currentHole = holes.get(hc);

                    if (debug) currentHole.print(screen);

                    currentUnit  = currentHole.unit;

                    if (debug) currentUnit.print(screen);

                    if (debug) screen.println("   with unit:");

                    if (debug) screen.println("   and current Cell:");

                    currentCell =  currentUnit.cells.get(currentUnit.cells.size() -1);

                    if (currentCell.material != null) {
                        if (currentCell.material[0] != null) {
                            if (currentCell.material[0].isFissionable() ) {
                                histInLeak += weight[0];
                            }
                        }
                    }

                    if (debug) currentCell.print(screen);

                    // Local coordinates move into the element unit's frame by subtracting the hole
                    // offset.
                    x -= currentHole.x;
                    y -= currentHole.y;
                    z -= currentHole.z;

                    if (debug) screen.println(" Stopping for now at place 2");
                    if (printTracks) printParticleState(" ... the currentCell cell an array");

                }
            }
        }
    }

    /** Find the cell of the particle from the global unit and set the
        current cell, hole and unit, converting the position to local
        coordinates. Returns true if no cell holds the particle.
    */

    boolean setLocal() throws Exception {

        boolean result = false; // particle found in a cell

        if (debug) {
            screen.println(" In setLocal");
        }

        if (debug) {
            screen.println(" setLocal called with " + x + " " + y + " " + z);
        }

        /** A call to setLocal resets all of the current geometry objects */
        Hole.stack.clear();
        // x, y, z must be global here, since the search starts from the global unit.
        currentCell = globalUnit.findCell(x, y, z);
        if (debug) {
            System.out.println("      currentCell is " + currentCell);
        }

        // When no cell is found, the position is left in global coordinates.
        if (currentCell == null)  {

            /** No cell holds the particle. */

            return true;

        } else {

            if (debug) {
                screen.ffln(" Now address of cell is " + currentCell);
            }

            if (debug) {
                screen.println(" currentCell " + currentCell.cellNumber);
                currentCell.print(screen);
                if (currentCell.material[0] != null) {
                    screen.println(" material " + currentCell.material[0].name);
                    currentCell.material[0].print(screen);
                }
            }

            /** Take the current hole from the hole stack, if any. */
            if (Hole.stack.empty()) {
                currentHole = null;
            } else {
                // The hole on top of Hole.stack after findCell becomes currentHole; its offset and
                // those of the holes left on the stack are subtracted below, and getAbsolute adds
                // them back.
                currentHole = Hole.stack.pop();
                if (debug)
                    screen.println(" currentHole " + currentHole.holeNumber);
            }

            /** Load up the currentUnit reference with
                currentCell.unit; */
            currentUnit = currentCell.unit;

            if (debug) screen.println(" currentUnit " + currentUnit.name);

            if (currentHole != null) {

                /** adjust the local coordinates */
                x -= currentHole.x;
                y -= currentHole.y;
                z -= currentHole.z;

                if (Hole.stack != null) {
                    for (int ll = 0; ll<Hole.stack.size() ; ll++) {
                        Hole tempHole = Hole.stack.get(ll);
                        x -= tempHole.x;
                        y -= tempHole.y;
                        z -= tempHole.z;
                    }
                }
            }

            result = false;
        }
        return result;
    }

    /** Return the position of the particle in global space, translated
        by the current hole and the holes on the stack. <br> getAbsolute
        does not change x, y, and z.
    */
    Point getAbsolute() throws Exception {
        // Without a current hole the local point is already global and the stack is not consulted.
        // Example: local (1,1,1) in a hole at (10,0,0) with one stacked hole at (5,5,0) gives
        // (16,6,1).
        Point absolutePoint = new Point(x, y, z);
        if (currentHole != null) {

        if (debug) System.out.println(" Hole coordinates: " +
            currentHole.x + " " + currentHole.y + " " + currentHole.z);

            absolutePoint.x += currentHole.x;
            absolutePoint.y += currentHole.y;
            absolutePoint.z += currentHole.z;
            if (!Hole.stack.isEmpty()) {
                for (int ll = 0; ll<Hole.stack.size() ; ll++) {
                    Hole tempHole = Hole.stack.get(ll);
                    absolutePoint.x += tempHole.x;
                    absolutePoint.y += tempHole.y;
                    absolutePoint.z += tempHole.z;
                }
            }
        }
        return absolutePoint;
    }

}    //  ~~~~~~~~~~~~~~ end class Oktoc

import java.io.BufferedReader;
import java.io.ObjectOutputStream;
import java.util.GregorianCalendar;
import java.util.Stack;
import java.util.Vector;
import java.util.jar.JarFile;

public class Oktoc{
	static Vector<Material> tempMaterials=new Vector<Material>();
	public int           ix, iy, iz;
	public static boolean printTracks=false;
	public static boolean debug=false;
	double               histInLeak, histOutLeak;
	Koffi                variables=null;
	Koffi                pnnlInput;
	double               tme=1E06;
	Vector<Array>        arrays=new Vector<Array>();
	Vector<Cell>         cells=new Vector<Cell>();
	Vector<Mesh>         meshes=new Vector<Mesh>();
	Vector<Hole>         holes=new Vector<Hole>();
	Vector<Unit>         units=new Vector<Unit>();
	boolean              inputErrors=false, geometryErrors=false, materialErrors=false;
	LimitedPrintWindow   lpw;
	public static JarFile jar;
	static boolean       debugpause=false;
	String               firstLine, title;
	int                  originalEnergy=-1, originalCosine=-1;
	int                  matToke=0;
	ConnectedPointFunction rfmesh;
	Vector<String>       lines=new Vector<String>();
	public static double SMALL=1e-06;
	public static double LARGE=1E40;
	public static double VERYSMALL=1e-20;
	boolean              convergingSeparately=false;
	double[]             lbound, lmid;
	double               etop;
	int                  librarySource=0;
	BufferedReader       CSAS25file;
	public static LimitedPrintStream outfile;
	String               infileName;
	static ObjectOutputStream emerge;
	public static LimitedPrintStream screen=new LimitedPrintStream(System.out);
	static long          startTime;
	long                 startScoringTime=0L;
	long                 currentTime;
	boolean              forward=true, infiniteMedium=true, adjointFluxCalc=false, stopOnDemand=false;
	double[]             fom;
	double               reflection;
	static MyRandom      rand=new MyRandom(92345678L);
	boolean              nitawl=false, inputError=false, mainConverged=false;
	public static boolean macroScatter=true;
	String               scaleLibrary;
	boolean              collided=false;
	/**
	 * Face order is xmin, xmax, ymin, ymax, zmin, zmax. Codes: 1 mirror, 2 periodic, 3 new
	 * direction about the face axis.
	 */
	static int[]         boundaryConditions={0,0,0,0,0,0};
	boolean              bcOK=true;
	Cell                 globalCell=null;
	Cell                 cellPrevious;
	int                  histories=1000;
	int                  Lmax;
	int                  generation=0, history=0;
	int                  nst=-1;
	double               xsm, xsp, ysm, ysp, zsm, zsp, tfx, tfy, tfz;
	int                  neutronGroups,photonGroups;
	double[]             neutronEnergyBoundaries,neutronEnergy,photonEnergyBoundaries,photonEnergy;
	double               dd;
	MGLibrary            mglib;
	boolean              kenoAngles=true,legAngles=false;
	String               mode="forward";
	static Stack         bank=new Stack();
	double[]             sc;
    public Vector<Material>     materials=new Vector<Material>();
	Hole                 currentHole=null;
	Unit                 currentUnit=null;
	public Unit          globalUnit=null;
	Cell                 currentCell;
	int                  g;
	double               x, y, z, mu, eta, xsi;
	double               energy;
	double[]             weight, weightTemp;
	double               wwlow, wwhigh;
	double               rrProb, INVrrProb;
	double               distanceToClosestCell;
	int                  flagNextCell;
	int                  printCount=0;
	int                  igm, ipm;
	double               sigmaDesired=0.0;
	double               elapsedTime=0.0, elapsedScoringTime=0.0;
	double[]             prevPar=new double[6];
	boolean[]            converged;
	int                  perturbations=1;
	Tally[]              difTally;
	double[]             fisw0, wt, fisw;
	static double[]      retDeflect=new double[3];
	boolean              convergeOnDeltas=false;
	static boolean       keffCalc=true;
	FissionSite          fs0;
	NeutronBankItem      nbi;
	Vector<FissionSite>  fissBank=new Vector<FissionSite>();
	Vector<FissionSite>  newFissBank=new Vector<FissionSite>();
	double               rakbar=0.6;
	double[]             keffAverage, deltaKeffAverage, keffSD, deltaKeffSD;
	int                  generations=203;
	int                  skipTest;
	int                  nfb=1000;
	int                  skipped=3;
	double[]             genMult, genWeight;
	double               genFMAbs, genNFMAbs, genFiss, genLeth, genLeak;
	double[]             histMult;
	double               histFMAbs, histNFMAbs, histLeak, histFiss, histLeth;
	double[]             histWeight;
	Tally[]              multiplicationRate;
	Tally                nuTally=new Tally("Average nu");
	Tally                lethTally=new Tally("Average lethargy");
	Tally                fissileMaterialAbsorption=new Tally("Fissile material absorption");
	Tally                inLeak=new Tally("Fissile material in-leakage");
	Tally                outLeak=new Tally("Fissile material out-leakage");
	Tally                netLeak=new Tally("Fissile material net leakage");
	Tally                nonFissileMaterialAbsorption=new Tally("Nonfissile material absorption");
	Tally                fissileMaterialMFP=new Tally("Fissile material mean free path");
	Tally                fissileMaterialFlux=new Tally("Fissile material flux");
	Source               src;
	Mesh                 mesh;

/////////////////////////////////////////////////////////////////////
	public static void main(String[] ss){
		try{
			screen.ffln("  Now executing Oktoc   ");
			Oktoc oktoc=new Oktoc(ss);
			if(!oktoc.inputErrors&&!oktoc.materialErrors&&!oktoc.geometryErrors)
				oktoc.runProblem(null);
			else screen.ffln("Not running case because of input errors");
		}catch(Exception e){
			e.printStackTrace(System.out);
			if(outfile!=null)e.printStackTrace(outfile);
		}
	}
/////////////////////////////////////////////////////////////////////
	public Oktoc(String[] ss)throws Exception{
		jar=new JarFile("NE421.jar");
		if(debug)screen.ffln(" Calling fileSetup");
		fileSetup(ss);
		printHeader();
		GregorianCalendar calendar=new GregorianCalendar();
		// Calendar months are zero-based, hence the +1.
		outfile.wysiwyg(4,"Formats",jar,calendar.get(GregorianCalendar.MONTH)+1,
			calendar.get(GregorianCalendar.DAY_OF_MONTH),calendar.get(GregorianCalendar.YEAR),
			calendar.get(GregorianCalendar.HOUR_OF_DAY),calendar.get(GregorianCalendar.MINUTE),
			calendar.get(GregorianCalendar.SECOND));
		if(debug)screen.ffln(" Back from Oktoc constructor. Calling readInput");
		readInput();
		readMaterialData(lines);
		readGeometryData(lines);
		printInBox(outfile,"Problem units");
		geometryErrors=false;
		for(int i=0;i<units.size();i++){
			Unit unit=units.get(i);
			unit.print(outfile);
			unit.checkIntersections();
		}
		for(int i=0;i<units.size();i++)units.get(i).calculateCellVolumes();
	}
/////////////////////////////////////////////////////////////////////
	void runProblem(LimitedPrintWindow lpw)throws Exception{
		this.lpw=lpw;
		if(debug){
			System.out.println(" Back from readInput");
			screen.ffln(" Calling setupProblem");
		}
		setupProblem();
		mainConverged=false;
		// The timer starts after setupProblem, so setup time is not counted. The start is static
		// and shared by all instances.
		startTime=System.currentTimeMillis();
		startScoringTime=0L;
		runKeffProblem();
		printResults();
	}

/////////////////////////////////////algorithms/////////////////////////////////////////////		

	  						   
	void addFissionSite(double[] weight) throws Exception{
		if(debug)System.out.println("*******\n in addFissionSite");
		int latitude=0;
		double max=0.0, bar;
		// Lattice 0 sets the number of fission sites made. The perturbed lattices only keep their
		// weight ratio to it.
		max=weight[0];
		bar=rakbar;
		if(debug)screen.println(" The probability of fission neutron is "+max+
								" compared to bar of "+bar);
		
		// Every site from this collision is placed at the same absolute point, taken once before
		// the loop.
		Point a=getAbsolute();
		
		// Each pass makes one site and removes one bar of weight. With weight[0]=1.5 and bar 0.6,
		// two passes leave max=0.3, and a third site is kept with probability 0.3/0.6=0.5. That
		// gives an expected 2.5 sites, which is 1.5/0.6.
		while(max>bar){
			// Split the excess weight off into extra fission sites.
			for(int lat=0;lat<perturbations;lat++){
				if(debug)screen.println(" For perturbation "+lat+
									", max bar "+max+" "+bar);
				if(debug)screen.println("    Previous wt is "+weight[lat]);
				if(!converged[lat]){
				// A share of bar/max is taken from each lattice, so their ratios to lattice 0 stay
				// the same after the split.
				fisw0[lat]=weight[lat]*bar/max;
				weight[lat]-=fisw0[lat];
				if(debug)screen.print("    remaining wt is "+fisw0[lat]);
				// Dividing by bar gives weight[lat]/max. Lattice 0 therefore always carries weight
				// 1 per site and the others carry their ratio to it. The same fisw0 array is
				// filled again on every pass.
				fisw0[lat]/=bar;
				if(debug)screen.println(" adjusted to "+fisw0[lat]);
				if(debug)screen.println("   and new wt is "+weight[lat]);
				}
			}
			// The loop ends with 0 <= max <= bar. If weight[0] is zero or below bar, no site is
			// made here.
			max-=bar;
			fs0=new FissionSite();
			fs0.set(a.x, a.y,a.z, g,identify(fisw0));
			newFissBank.add(fs0);
		}
		// How much of max is left not part of a new fission site?
		if(debug)screen.println(" max/bar is now "+max/bar);
		// The leftover weight is played by Russian roulette, so the expected number of sites still
		// equals weight[0]/bar.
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
		// Only lattices not yet converged count. If all have converged, wmax stays negative and
		// nothing is banked.
		for(int lat=0;lat<perturbations;lat++){
			if(!converged[lat]){
				double wtb=Math.abs(weight[lat]);
				if(wtb>wmax)wmax=wtb;
			}
		}
		// Below the upper window (plus SMALL) the particle is left whole.
		if(wmax<wwhigh+SMALL)return false;
		if(debug)screen.println("\n  in checkForBank\n"+
			   "     Banking all particles.  wmax "+
			   wmax+"                           wwhigh "+wwhigh);
		// This split count always makes each part fall below wwhigh. For example, wmax=2.5 with
		// wwhigh=1 gives h=3, and each part is 2.5/3.
		int h=(int)(wmax/wwhigh)+1;
		for(int lat=0;lat<perturbations;lat++)
			if(!converged[lat])wt[lat]=weight[lat]/h;
		Point a=getAbsolute();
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
		// The same NeutronBankItem object is pushed h times onto the shared static stack.
		for(int j=0;j<h;j++)bank.push(nbi);
		return true;
	}
//////////////////////////////////////////////////////////////////////
	public void contributeToNewFissionNeutrons()throws Exception{
		for(int lat=0;lat<perturbations;lat++){
			if(!converged[lat]){
				// A lattice with no material in this cell makes no fission neutrons. Adjoint runs
				// weight by Gj instead of nusigf.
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
		// histMult is added to before addFissionSite, because that call rescales fisw in place.
		for(int lat=0;lat<perturbations;lat++)
			if(!converged[lat])histMult[lat]+=fisw[lat];
		addFissionSite(fisw);
	}
//////////////////////////////////////////////////////////////////////
/**
 * Determine treatment of surface
 */
	public boolean dealWithBoundaries()throws Exception{
		boolean reenter=false;
		// Shapes 0 to 2 are handled. Any other shape returns false.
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
		
		cellPrevious=currentCell;
		double unpe=currentCell.material[0].total(g);
		double invUnpe=currentCell.material[0].INVtotal(g);

		// r is drawn from an exponential cut off below -ln(pUncollided), so the collision always
		// falls short of the boundary. With pUncollided=0.25, r < ln 4, about 1.386 mfp. The
		// distance uses the unperturbed cross section of lattice 0.
		dd=r*invUnpe;
	 	if(debug)screen.println(" Distance travelled (dd) is  "+dd);
		if(debug)screen.println(" Number of mfp is "+r);
		for(int lat=0;lat<perturbations;lat++){
			if(!converged[lat]){
				double perte=0.0;
				if(currentCell.material[lat]!=null)
					perte=currentCell.material[lat].total(g);
				// The perturbed weight is scaled by the ratio of the collision densities,
				// exp(-dd*(perte-unpe))*perte/unpe. For lattice 0 both factors are 1. A null
				// material gives perte=0, which sets the weight to zero.
				weight[lat]*=Math.exp(-dd*(perte-unpe));
				if(debug)screen.println("   After transport part "+weight[lat]);
				weight[lat]*=perte*invUnpe;
				if(debug)screen.println(" After collision, lat "+lat+" wt is "+weight[lat]);
			}
		}

		// All track-length, fissile and mesh tallies use weight[0] only and are scored at the
		// start point.
		currentCell.trackLengthFlux(g).score(weight[0]*dd);
		if(currentCell.material[0].isFissionable()){
			currentCell.material[0].nusigf(g);
			double perte=currentCell.material[0].total(g);
			fissileMaterialFlux.score(weight[0]);
			fissileMaterialMFP.score(weight[0]/perte);}

//		Score to mesh tally, if we have one
		if(mesh!=null)mesh.score(x,y,z,mu,eta,xsi,energy,dd);
	
		// The particle is moved only after scoring, so tallies never see the new position.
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
  		// Returns true when no face condition applied, and false once any did. Every face is
  		// tested in turn, so a corner can trigger two faces. Each one multiplies the weights by
  		// reflection again.
  		boolean reenter=true;
  		if(globalCell!=null){
  		// A face acts only when the particle is within SMALL of it and moving outward. A mirrored
  		// component then fails the later checks for that face.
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
		// Periodic moves the particle to the opposite face and keeps its direction, so the same
		// face cannot fire twice.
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
  			// All three direction cosines are replaced, so the later tests on other faces use the
  			// new direction.
  			double cp2=2*Math.PI*rand.nextDouble();
  			double[]newmu=deflect(-1.,0.,0.,rand.nextDouble(),cp2);
  			mu=newmu[0];eta=newmu[1];xsi=newmu[2];
  			reenter=false;}
  		if(mu>0.&&boundaryConditions[1]==3&&Math.abs
				(((CuboidCell)globalCell).xmax-x)<SMALL){
  			for(int lat=0;lat<perturbations;lat++)
  				if(!converged[lat])weight[lat]*=reflection;
  			double cp2=2*Math.PI*rand.nextDouble();
  			double[]newmu=deflect(1.,0.,0.,rand.nextDouble(),cp2);
  			mu=newmu[0];eta=newmu[1];xsi=newmu[2];
  			reenter=false;}
  		if(eta<0.&&boundaryConditions[2]==3&&Math.abs
				(((CuboidCell)globalCell).ymin-y)<SMALL){
  			for(int lat=0;lat<perturbations;lat++)
  				if(!converged[lat])weight[lat]*=reflection;
  			double cp2=2*Math.PI*rand.nextDouble();
  			double[]newmu=deflect(0.,-1.,0.,rand.nextDouble(),cp2);
  			mu=newmu[0];eta=newmu[1];xsi=newmu[2];
  			reenter=false;}
  		if(eta>0.&&boundaryConditions[3]==3&&Math.abs
				(((CuboidCell)globalCell).ymax-y)<SMALL){
  			for(int lat=0;lat<perturbations;lat++)
  				if(!converged[lat])weight[lat]*=reflection;
  			double cp2=2*Math.PI*rand.nextDouble();
  			double[]newmu=deflect(0.,1.,0.,rand.nextDouble(),cp2);
  			mu=newmu[0];eta=newmu[1];xsi=newmu[2];
  			reenter=false;}
  		if(xsi<0.&&boundaryConditions[4]==3&&Math.abs
				(((CuboidCell)globalCell).zmin-z)<SMALL){
  			for(int lat=0;lat<perturbations;lat++)
  				if(!converged[lat])weight[lat]*=reflection;
  			double cp2=2*Math.PI*rand.nextDouble();
  			double[]newmu=deflect(0.,0.,-1.,rand.nextDouble(),cp2);
  			mu=newmu[0];eta=newmu[1];xsi=newmu[2];
  			reenter=false;}
  		if(xsi>0.&&boundaryConditions[5]==3&&Math.abs
				(((CuboidCell)globalCell).zmax-z)<SMALL){
  			for(int lat=0;lat<perturbations;lat++)
  				if(!converged[lat])weight[lat]*=reflection;
  			double cp2=2*Math.PI*rand.nextDouble();
  			double[]newmu=deflect(0.,0.,1.,rand.nextDouble(),cp2);
  			mu=newmu[0];eta=newmu[1];xsi=newmu[2];
  			reenter=false;}}
  		return reenter;
  	}

}    //  ~~~~~~~~~~~~~~ end class Oktoc

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.Vector;
import java.util.jar.JarFile;

public class Oktoc {
  public static boolean printTracks = false;
  public static boolean debug = false;
	
	double histInLeak;							//Cumulative in-leakage weight into fissionable cells
	double histOutLeak;							//Cumulative out-leakage weight from fissionable cells
	public static JarFile jar;

  String firstLine;	
	String title;
	int originalEnergy = -1;					// forced starting group when > -1
	int originalCosine = -1;					// forced starting cosine bin when > -1
	public static double SMALL = 1e-06;
	public static double LARGE = 1E40;
	BufferedReader CSAS25file;					// reader for the input file
	public static LimitedPrintStream outfile;	// the output file	
	//
	///// general inputs /////
	String infileName;							// the input file
	public static LimitedPrintStream screen = new LimitedPrintStream(System.out);	// the screen
	boolean forward = true;						// setting this false runs the code backward
	double reflection; 							// general reflection albedo
	/**
	 * The fixed seed makes runs repeatable.
	 */
	static MyRandom rand = new MyRandom(92345678L);
	String scaleLibrary;						// the (relative) name of the scale cross-section library
	
	///// problem-dependent inputs /////
	static int[] boundaryConditions = new int[]{0,0,0,0,0,0};
	Cell globalCell = null;						// the Global Cell
	int generation = 0;							// current generation
	int history = 0;							// this keeps track of the histories
	
	///// other inputs /////

  double dd;
	
	///// inputs that involve pointers and unknowns /////
	public Vector<Material> materials = new Vector<Material>();
	Hole currentHole = null;					// the hole above the current unit
	Unit currentUnit = null;					// the current unit
	
	///// this section makes visible the fly-along particle temps /////
	Cell currentCell;							// current cell
	int g;								// energy group
	double x, y, z, mu, eta, xsi;				// position and direction
	double[] weight;							// particle weight per perturbation
	double distanceToClosestCell;				// distance to closest cell or hole
	int flagNextCell;							// index of closest cell
	boolean[] converged;						// holds true if converged already
	int perturbations = 1;						// number of perturbations = 1 (for starters)

	/**
	 * Shared result buffer of the static deflect. Every call overwrites it, so callers copy the
	 * three components out before the next call.
	 */
	static double[] retDeflect = new double[3];
	double[] histWeight;						// starting weight of the history

	public boolean dealWithCylinderBoundary() throws Exception {
		boolean didNothing = true;
		if (globalCell == null)
			return didNothing;
		// The boundaryConditions indices are 0 for the radial surface, 1 for zmin and 2 for zmax.
		// Mode 1 changes the direction from the surface normal, and mode 2 draws a random
		// direction. Each check is independent, so a particle on an edge can be handled, and have
		// its weight scaled, more than once. globalCell must be a CylinderCell, or the casts
		// throw.
		if(boundaryConditions[0] == 1)
			{
			double xr=x-((CylinderCell)globalCell).xbase;
			double yr=y-((CylinderCell)globalCell).ybase;
                	// The direction is changed only when the position lies within SMALL of the
                	// surface. Only perturbations that have not converged are scaled by the
                	// albedo.
                	if(Math.abs(Math.sqrt(xr*xr+yr*yr)-((CylinderCell)globalCell).rad)<SMALL){
                    	for (int i=0; i<perturbations; i++) if (!converged[i]) weight[i]*=reflection;
			double xrh=xr;
			double yrh=yr;

			double rrh=Math.sqrt(xrh*xrh+yrh*yrh);
			xrh/=rrh;	
			yrh/=rrh;	

			double gim=+(mu*xrh+eta*yrh)*2.;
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
		if(boundaryConditions[0] == 2)
        		{
			double xr=x-((CylinderCell)globalCell).xbase;
			double yr=y-((CylinderCell)globalCell).ybase;
                	if(Math.abs(Math.sqrt(xr*xr+yr*yr)-((CylinderCell)globalCell).rad)<SMALL){
                    	for (int i=0; i<perturbations; i++) if (!converged[i]) weight[i]*=reflection;
			double phi=2*Math.PI*rand.nextDouble();
			// The cosine is drawn uniformly on [0, 1) about the axis given.
			double newMu=rand.nextDouble();
        		deflect(xr , yr , 0., newMu, phi);
			mu=retDeflect[0];
			eta=retDeflect[1];
			xsi=retDeflect[2];
                    	didNothing = false;		
			}
		}
		if(boundaryConditions[1] == 2)
        		{
        		   if (Math.abs(((CylinderCell)globalCell).zmin - z) < SMALL){ 
                    		for (int i=0; i<perturbations; i++) if (!converged[i]) weight[i]*=reflection;
				double phi=2*Math.PI*rand.nextDouble();
				double newMu=rand.nextDouble();
                   		deflect( 0. , 0. , -1., newMu ,phi);
				mu=retDeflect[0];
				eta=retDeflect[1];
				xsi=retDeflect[2];
                    		didNothing = false;		
	    			}
			}
		if(boundaryConditions[2] == 2)
        		{
        		   if (Math.abs(((CylinderCell)globalCell).zmax - z) < SMALL){ 
                    		for (int i=0; i<perturbations; i++) if (!converged[i]) weight[i]*=reflection;
	    			double phi=2*Math.PI*rand.nextDouble();
				double newMu=rand.nextDouble();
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
		if (escapedCell()) return true;
		return false;
	}
	
	public boolean dealWithSphereBoundary() throws Exception {
		boolean didNothing = true;
    screen.println(globalCell.toString());
    screen.println(" Position "+ x + " "+ y + " "+ z);
    screen.println(" Direction "+ mu + " "+ eta + " "+ xsi);
		if (globalCell == null)
			return didNothing;

		if (debug) System.out.println(" bc 0 "+ boundaryConditions[0]);
		// globalCell must be a SphereCell here.
		if(boundaryConditions[0] == 1)
		{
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

				double gim=+(mu*xrh+eta*yrh+xsi*zrh)*2.;
				mu+=gim*xrh;
				eta+=gim*yrh;
				xsi+=gim*zrh;
				didNothing = false;	

      }
    }
		// Unlike mode 1, this branch does not check the distance to the surface. The negative
		// cosine about the outward radius gives a direction pointing inward.
		if(boundaryConditions[0] == 2){
			double xr=x-((SphereCell)globalCell).xcen;
			double yr=y-((SphereCell)globalCell).ycen;
			double zr=z-((SphereCell)globalCell).zcen;

      double rr=Math.sqrt(xr*xr+yr*yr+zr*zr);

      if(debug) screen.println(" xr " + xr + " yr " + yr + " zr " + zr);
      if(debug) screen.println(" rr " + rr + " " + ((SphereCell)globalCell).rad + " " + SMALL);

      for (int i=0; i<perturbations; i++) if (!converged[i]) weight[i]*=reflection;
      double phi=2*Math.PI*rand.nextDouble();
      double newMu=-rand.nextDouble();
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
		double deflectionSine = Math.sqrt(1.-deflectionCosine*deflectionCosine);
		// The square root above is taken before the range checks; a cosine outside [-1, 1] still
		// ends in an exception, not a NaN direction.
		if (deflectionCosine< -1.) throwException("deflect: deflectionCosine < -1. not allowed: "+deflectionCosine);
		if (deflectionCosine>  1.) throwException("deflect: deflectionCosine > 1. not allowed: "+deflectionCosine);
    // The local x, y and z hide the position fields here; this method changes only the direction
    // (mu, eta, xsi).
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
    // The axis is normalized first, so any non-zero (xr, yr, zr) of any length can be passed.
    double r=Math.sqrt(xr*xr+yr*yr+zr*zr);
    xm=xr/r;ym=yr/r;zm=zr/r;

    double s=Math.sqrt(1.-deflectionCosine*deflectionCosine);
    double x = s*Math.cos(deflectionAzimuth);
    double y = s*Math.sin(deflectionAzimuth);
    double z = Math.sqrt(1.-zm*zm);
    double xx = xm/z;
    double yy = ym/z;
    retDeflect[0]=-yy*y + xx*zm*x + xm*deflectionCosine;
    retDeflect[1]= xx*y + yy*zm*x + ym*deflectionCosine;
    retDeflect[2]=-z*x  +    zm*deflectionCosine;
    return retDeflect;
  }

	public static void duplicateInput(LimitedPrintStream listfile, String infileName) throws Exception {
		// Lines are copied until end of file; the readers are closed only on the exception path.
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

  public boolean escapedCell() throws Exception {

    // moves the particle to the next cell
    dd=distanceToClosestCell;

    // score track-length flux
    currentCell.trackLengthFlux(g).score(weight[0]*dd);

	// Out-leakage is counted while currentCell is still the cell being left. Moving this after the
	// cell changes would count the wrong cell.
	if (currentCell.material!=null&&currentCell.material[0]!=null&&currentCell.material[0].isFissionable())histOutLeak+=weight[0];
    x+=(double)dd*mu; y+=(double)dd*eta; z+=(double)dd*xsi;	

    // The codes come from findDistanceToClosestCell. -1 means leave outward to cell number+1, -2
    // means go inward to number-1, and a value of 0 or more is a hole index. The last cell of the
    // unit, an inner cell holding an array, and any hole all fall through to the absolute
    // relocation below.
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
    x = absolute.x+0.0001*mu;
    y = absolute.y+0.0001*eta;
    z = absolute.z+0.0001*xsi;
    // A true return from setLocal means no cell holds the point; it is reported as an escape from
    // the problem.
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

    if (args.length < 1) {
      throwException(
          " ERROR: Syntax is: \n"+
          "    Oktoc filein library  OR\n"+
          "    Oktoc filein fileout");
    }

    String trueInfileName = new String(" "), momInfileName = new String(" ");

    String strippedName = strip(args[0]);
    String outfileName = new String(strippedName + ".out");

    FileInputStream fis;
    try {
      // The input is tried as name.inp, then name.in, then the bare name; only the last failure
      // propagates.
      momInfileName = strippedName + ".inp";
      fis = new FileInputStream(momInfileName);
    } catch (FileNotFoundException temp) {
      momInfileName = strippedName + ".in";
      try {
        fis = new FileInputStream(momInfileName);
      } catch (FileNotFoundException temp2) {
        momInfileName = strippedName;
        fis = new FileInputStream(momInfileName);
      }
    }

    infileName = momInfileName;
    outfile = new LimitedPrintStream(outfileName);

    CSAS25file  = new BufferedReader(new InputStreamReader(fis));

    outfile.ffln("[---- Beginning of OKTOC run using input file (" + infileName + ") ----]\n");

	// Leading lines that start with ' are skipped. The title is the next line, taken as it stands
	// without trimming or comment skipping.
	firstLine="'test";		// forces at least one line to be read; comment lines start with '
	while(firstLine.startsWith("'"))
		firstLine=CSAS25file.readLine().trim();
	title=CSAS25file.readLine();
	// The file is reopened by name, so the position of CSAS25file is not affected.
	duplicateInput(outfile, infileName);
	outfile.ffln("[---- End of input file ----]\n\n");

	// find scale cross-section library
	scaleLibrary = CSAS25file.readLine().trim();
	while(scaleLibrary.startsWith("'")) scaleLibrary=CSAS25file.readLine().trim();
        screen.ffln("\n Cross section library = "+ scaleLibrary); outfile.ffln("\n Cross section library = "+ scaleLibrary);

	// Any other library name is replaced, so NE421.lib is always used.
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
		double ret = 0.;
        DiscretePDF dist = null;
		// Forward mode samples the table for group g to i; adjoint mode swaps the indices.
		if(forward) dist = (DiscretePDF)((currentCell.material[0].angularPDF(g, i)).getDistribution());
		if(!forward) dist = (DiscretePDF)((currentCell.material[0].angularPDF(i, g)).getDistribution());

		int item = dist.chooseItem(rand.nextDouble(), rand.nextDouble());
		ret = dist.getX(item);
 
  	if (perturbations>1) {
   		// Each perturbation weight is multiplied by p_ii(item) / p_0(item), because the cosine was
   		// sampled from material 0. For example, with p_0 = 0.25 and p_1 = 0.5, weight[1] doubles.
   		// Weight 0 is left unchanged, and a perturbation with no material gets weight 0.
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
        		 // The hole offset moves the local position into the enclosing unit's frame.
        		 dd = contCell.distanceTo(xx+ xHoleOff ,yy+ yHoleOff,zz+ zHoleOff, mm, ee, xi, true);
			if(debug) System.out.println("  dist is "+dd);
			if (dd<0)dd=0;
			if (distMin>dd){ closestCellID=-1;distMin=dd;}
			if (debug) System.out.println(" distMin is "+ distMin);

	// check stack of holes if there is a hole
	for (int s=0; s<Hole.stack.size(); s++) {
		Hole hole=(Hole)Hole.stack.get(s);
		// Offsets add up through the nested holes. With two levels, for example, the point is
		// shifted by currentHole plus stack[0] plus stack[1].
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
					// Subtracting the hole offset moves the point into the hole unit's frame; the
					// hole's outermost cell is its boundary. Distances below -EPSILON are rejected
					// here rather than clamped.
					dd = cell.distanceTo(xx-hole.x , yy-hole.y, zz-hole.z, mm, ee, xi, false);
					if(debug) screen.ffln("  Distance to internal unit "+ h +" is "+ dd +", for cell:");
					if(debug) cell.print(screen);
					if (dd>-Cell.EPSILON && distMin>dd) {closestCellID=h;distMin=dd;}
		}
		// check all boundaries
		if (distMin<0.) distMin=0.;
		distanceToClosestCell=distMin;
		// The ID stays -999 only if every distance was at least LARGE, so no boundary was found
		// ahead.
		if (closestCellID<-998.){
			screen.ffln(" xx gen @iii hist @iii rel @ff.fff @ff.fff @ff.fff abs @fff.fff @fff.fff @fff.fff dir @f.ffff @f.ffff @f.ffff",generation, history,xx,yy,zz,xx+ currentHole.x, yy+ currentHole.y, zz+currentHole.z, mm, ee, xi);
			throw new NonfatalException("Non-fatal error occured. I got confused. Go on.");
		}
		return closestCellID;
	}
	
	///// sets the initial position, direction and energy of a fission site
	public void findInitialFissionNeutron(FissionSite fissionSite) throws Exception {
		// set location
		x=fissionSite.x;y=fissionSite.y;z=fissionSite.z;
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
			// Starting weights are floored at 1e-10.
			if(weight[i]<1.e-10) weight[i]=1.e-10;
			histWeight[i]=weight[i];
		}
		
		// define particle energy and update weight
    IntegerPDF dist = null;
    double xf = 1.;
    
		try {
      if(forward) dist =  currentCell.material[0].forwardFissionEnergyPDF(fissionSite.gOrig);
      if(!forward) dist = currentCell.material[0].adjointFissionEnergyPDF(fissionSite.gOrig);
			int temp			= dist.chooseItem(rand.nextDouble(), rand.nextDouble());
      g     = temp;
      if(originalEnergy>-1) g=originalEnergy;
      // xf = 1/p(g) offsets the sampling probability, including when originalEnergy forces the
      // group. For example, p(g) = 0.2 gives xf = 5.
      xf    = 1./dist.getPDF(g);
		} catch (Exception e) {
			// If the spectrum cannot be used, group 5 is taken with xf left at 1.
			g=5;
		}

    for (int i=0; i<perturbations; i++) if (!converged[i]) {
        if(forward) weight[i]*=xf*currentCell.material[i].chi(fissionSite.gOrig,g);
        // In adjoint mode the weight set above is replaced, not multiplied.
        if(!forward) weight[i]=(currentCell.material[i].nusigf(g)*currentCell.material[i].chi(g,fissionSite.gOrig) /currentCell.material[i].Gj(fissionSite.gOrig))*xf;
    }
	
		// set direction
		xsi = 2.*rand.nextDouble() - 1.;	// isotropic direction cosine
		double phi = 2*Math.PI * rand.nextDouble();	// isotropic direction, azimuthal angle in radians
		double sp2 = Math.sqrt(1.-xsi*xsi);
		mu	= sp2 * Math.cos(phi); 
		eta	= sp2 * Math.sin(phi);
    
    if(originalCosine>-1){
      double cosine = -2.;
      // Directions are redrawn until their cosine to the position vector lies in [-1 + 0.1k, -0.9
      // + 0.1k], where k is originalCosine. For example, k = 0 gives [-1, -0.9] and k = 19 gives
      // [0.9, 1.0].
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
   * Returns 0 when there are no materials.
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
}

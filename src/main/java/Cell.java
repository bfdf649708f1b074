/*
 * Cell is the abstract base for the shaped regions of a geometry. Subclasses supply the inside
 * tests, the distance to the boundary, the separation test, point choice and printing. The base
 * class holds the axis-aligned extent, holes, per-group flux tallies and sizing. sizeIt sets the
 * extent in one of two ways: it grows this cell from a replicated deltaCell, or it lays out an
 * array's units as holes in a grid. Flux tallies must be created by setupFluxTallies before the
 * tally getters are used.
 */
import java.io.PrintStream;
import java.util.Vector;

/*   Cell.java

     This class is the supertype for all of the specific kinds of 
     Cell, such as Sphere, Cuboid, etc.
*/
public abstract class Cell
{
	public boolean isReflector=false;
	public static boolean debug=false;
	public Oktoc oktoc;
	public static int volsurf=0;
	/**
	 * VOLUME, VOL and VOLUMETRIC are aliases for 0, and SURFACE, SURF and SUR are aliases for 1.
	 */
	public static int VOLUME=0,VOL=0,VOLUMETRIC=0,SURFACE=1,SURF=1,SUR=1;
	double BIG=10000.;
	public static LimitedPrintStream screen=new LimitedPrintStream(System.out);
	public boolean sized=false;
	public Cell deltaCell=null;
	public int cellNumber=0;
	/**
	 * These shape codes are compared against deltaCell.shape in sizeIt to choose how replication
	 * grows the cell.
	 */
	static public int SPHERE=0,CUBOID=1,CYLINDER=2,YCYLINDER=3,HEXAGON=4,REFLECTOR=5;
	public static double EPSILON=1.e-9;
	public Array array=null;
	public Unit unit;
	public int number;				// cell number (value, not index)
	public int shape;
	public Material material[];
	public Vector <Hole>  hole=new Vector<Hole>();	// holes contained by this Cell (not holes surrounding this Cell!)
	public Vector <Cell>  extraBound=new Vector<Cell>();	// directions and distances to another cell that shares the same hole
	Tally collisionFlux[];
	Tally trackLengthFlux[];
	Tally adjointFlux[];
	Tally adjointWeight[];

	public double volume=1,INVvolume=1,externalVolume=1,origin[]=new double[3];
	public double xmin=0,xmax=20;
	public double ymin=-10,ymax=10;
	public double zmin=-10,zmax=10;
	public double xcen,ycen,zcen,xbase,ybase,zbase,rad,hypo;
	public int cylinderDirection=3,chordDirection=0;
	public double chord=0;
	public double params[];

	public static void main(String args[])
	{
		// Test routine for circleRectangleSeparate
		/*  Starting point  */
		double xi = -8;
		double yi = -8;
		double bi = 10;
	}
	  
	public abstract boolean isInside(double x,double y,double z);
	public abstract void print(PrintStream str);
	public abstract double distanceTo(double x,double y,double z,double u,double v,double w,boolean b);
	public abstract boolean isInside(Cell c,double x,double y,double z); 
	public abstract boolean isSeparatedFrom(Cell cell,double x,double y,double z);
	public abstract Point choosePoint(double x,double y,double z); 

	/**
	 * Returns false if the circle centre lies strictly inside the rectangle, or if any edge line
	 * cuts the circle with a chord that overlaps that edge; otherwise it returns true. For
	 * example, take the rectangle 0..10 by 0..10 and a circle at (-2,5) with r=3. The left edge
	 * x=0 lies inside the span (-5,1), so the half chord is sqrt(9-4)=2.236. The chord then starts
	 * at y=2.76, which is inside 0..10, so the method returns false.
	 */
	public static boolean circleRectangleSeparate(double xi, double xf, double yi, double yf, double cx, double cy, double r){
		/*  Circle centre located inside Rectangle  */
		if (cx > xi && cx < xf && cy > yi && cy < yf){
			return false;
		}
		/*  Left Boundary  */
		if (xi > cx - r + EPSILON && xi + EPSILON < cx + r){
			/*  Intersected  */
			double lLeftBoundary = Math.sqrt (r*r - (cx - xi)*(cx - xi));
			/*  Shoots through entire Rect  */
			if (cy - lLeftBoundary < yi && cy + lLeftBoundary > yf){
				return false;
			}
			/*  Starts inside Rectangle  */
			if (cy - lLeftBoundary < yf && cy - lLeftBoundary > yi){
				return false;
			}
			/*  Ends inside Rectangle  */
			if (cy + lLeftBoundary < yf && cy + lLeftBoundary > yi){
				return false;
			}
		}
		/*  Right Boundary  */
		if (xf > cx - r + EPSILON && xf + EPSILON < cx + r){
		    /*  Intersected  */
			double lRightBoundary = Math.sqrt(r*r - (cx - xf)*(cx - xf));
			if (cy - lRightBoundary < yi && cy + lRightBoundary > yf){
				return false;
			}
			if (cy - lRightBoundary < yf && cy - lRightBoundary > yi){
				return false;
			}
			if (cy + lRightBoundary < yf && cy + lRightBoundary > yi){
				return false;
			}
		}
		/*  Top Boundary  */
		if (yi > cy - r + EPSILON && yi + EPSILON < cy + r){
			/*  Intersected  */
			double lTopBoundary = Math.sqrt(r*r - (cy - yi)*(cy - yi));
			if (cx - lTopBoundary < xi && cx + lTopBoundary > xf){
				return false;
			}
			if (cx - lTopBoundary < xf && cx - lTopBoundary > xi){
				return false;
			}
			if (cx + lTopBoundary < xf && cx + lTopBoundary > xi){
				return false;
			}
		}
		/*  Bottom Boundary  */
		if (yf > cy - r + EPSILON && yf + EPSILON < cy + r){
			/*  Intersected  */
			double lBottomBoundary = Math.sqrt(r*r - (cy - yf)*(cy - yf));
			if (cx - lBottomBoundary < xi && cx + lBottomBoundary > xf){
				return false;
			}
			if (cx - lBottomBoundary < xf && cx - lBottomBoundary > xi){
				return false;
			}
			if (cx + lBottomBoundary < xf && cx + lBottomBoundary > xi){
				return false;
			}
		}	
		return true;
	}
	
	// Set up flux tallies for the Group Macro-Vectors
	public void setupFluxTallies(int igm)
	{
		// Index igmx holds group igmx+1, so the labels run from 1 while the array runs from 0.
		collisionFlux=new Tally[igm];		// 1 tally for each group
		trackLengthFlux=new Tally[igm];	
		adjointFlux=new Tally[igm];	
		adjointWeight=new Tally[igm];	
		if(debug)screen.println(" Setting up flux tallies for igm = "+igm);
		for(int igmx=0;igmx<igm;igmx++)
		{	
			collisionFlux[igmx]=new Tally("Group "+(igmx+1),true);
			trackLengthFlux[igmx]=new Tally("Group "+(igmx+1),true);
			adjointFlux[igmx]=new Tally("Group "+(igmx+1),true);
			adjointWeight[igmx]=new Tally("Group "+(igmx+1),true);
		}
	}
	/**
	 * These getters throw NullPointerException if setupFluxTallies has not run yet.
	 */
	public Tally collisionFlux(int igm){return collisionFlux[igm];}
	public Tally trackLengthFlux(int igm){return trackLengthFlux[igm];}
	public Tally adjointFlux(int igm){return adjointFlux[igm];}
	public Tally adjointWeight(int igm){return adjointWeight[igm];}
	public void endHistories()throws Exception
	{
		// Send collision and track length fluxes for each group to their collision and track length tallies.
		if(collisionFlux!=null)for(int i=0;i<collisionFlux.length;i++)collisionFlux[i].endHistory();
		if(trackLengthFlux!=null)for(int i=0;i<trackLengthFlux.length;i++)trackLengthFlux[i].endHistory();
	}
    void expand(int nx)
	{
		// Pads material to length nx by repeating its last entry, so [A,B] with nx=4 becomes
		// [A,B,B,B]. A shorter or equal nx changes nothing, and an empty array with nx>0 throws.
		if (nx<=material.length)  return;
		Material newMaterial[]=new Material[nx];
		for (int ix=0;ix<material.length;ix++)  newMaterial[ix]=material[ix];
		for (int ix=material.length;ix<newMaterial.length;ix++)
			newMaterial[ix]=material[material.length-1];
		material=newMaterial;
	}
	public void sizeIt()throws Exception
	{
		// The sized flag makes each later call return at once, so a cell is sized only once.
		if (sized)
			{if(debug)screen.ffln("  Already sized.  Looks like this:");
			 if(debug)print(screen);return;}
		sized=true;
		print(screen);

	  /**************** Replicate ********************/
	  if (deltaCell!=null)
		{ 
		if(debug)screen.ffln(" REPLICATE found");
		if(debug)screen.ffln(" Shape is "+deltaCell.shape+" 0/1/2 = SPH/CUB/CYL");
		// With replication, a sphere copies its centre from deltaCell and adds its own rad. A
		// cuboid sets each min to deltaCell's min minus its own and adds deltaCell's max to its
		// own. For example, xmin=1, xmax=2 with delta xmin=0, xmax=5 gives x from -1 to 7.
		if(deltaCell.shape==SPHERE)
			{xcen=deltaCell.xcen;
			 ycen=deltaCell.ycen;
			 zcen=deltaCell.zcen;
			 rad+=deltaCell.rad;}
		else if(deltaCell.shape==CUBOID)
			{xmin=deltaCell.xmin-xmin;
			 xmax+=deltaCell.xmax;
			 ymin=deltaCell.ymin-ymin;
			 ymax+=deltaCell.ymax;
			 zmin=deltaCell.zmin-zmin;
			 zmax+=deltaCell.zmax;}
		else if(deltaCell.shape==CYLINDER) // Cylinder
			{xbase=deltaCell.xbase;
		     ybase=deltaCell.ybase;
			 zmin=deltaCell.zmin-zmin;  // for cylinder, zmin and zmax store z0 and height
			 zmax+=deltaCell.zmax;
			 rad+=deltaCell.rad;}
		else if(deltaCell.shape==HEXAGON) // Hexagon
			{xbase=deltaCell.xbase;
		     ybase=deltaCell.ybase;
			 zmin=deltaCell.zmin-zmin;
			 zmax+=deltaCell.zmax;
			 rad+=deltaCell.rad;}
		if(debug)screen.ffln(" After putting in replication, it looks like this:");
		if(debug)print(screen);
		return;
		}
	  /**************** Array ********************/
	  if (array!=null)
		{
		if(debug)screen.ffln(" size cell holding array");
		// The array, and with it its units, must be sized before its widths dx, dy and dz and its
		// totals tdx, tdy and tdz are read.
		array.sizeIt();
		// x, y and z accumulate the widths of earlier columns, rows and layers. With dx={2,3}, the
		// unit at ix=1 starts 2 past xmin.
		double x=0.;
		for (int ix=0;ix<array.nux;ix++)
		{	
			double y=0.;
			for (int iy=0;iy<array.nuy;iy++)
			{
				double z=0.;
				for (int iz=0;iz<array.nuz;iz++)
				{
				
					{Unit newUnit=oktoc.findUnit(array.map[ix][iy][iz]);
					 // Subtracting the unit's own min places that unit's min corner exactly at the
					 // running grid offset inside this cell.
					 Hole hole=new Hole(
						oktoc,
						xmin+x-newUnit.xmin,ymin+y-newUnit.ymin,zmin+z-newUnit.zmin,
						newUnit.name,this);	// another hole! now associated with this Cell
					  this.hole.add(hole);
					if(debug)screen.ffln("**********\n Sizing array "+ix+" "+iy+" "+iz+", unit "+newUnit.name);
					newUnit.sizeIt();
					}
					z+=array.dz[iz];
				}
				y+=array.dy[iy];
			}
			x+=array.dx[ix];
		}
		// The cell's far faces come from the array totals, so the cell spans the whole grid from
		// its min corner.
		xmax=xmin+array.tdx;
		ymax=ymin+array.tdy;
		zmax=zmin+array.tdz;
	 	print(screen);
		return;
		}
	  throw new Exception(" Do not know how to size an unsized cell");
	}
	public void findAddress(double u,double v,double w){}
	/**
	 * Tests whether this box, shifted by (dx,dy,dz), fits inside cell's box. EPSILON lets faces
	 * touch or overlap slightly, so xmin=0 shifted by dx=5 still fits inside cell.xmin=5.
	 */
	public boolean boundInsideBound(Cell cell,double dx,double dy,double dz)
	{
		if(xmin+dx+EPSILON<cell.xmin)return false;
		if(xmax+dx-EPSILON>cell.xmax)return false;
		if(ymin+dy+EPSILON<cell.ymin)return false;
		if(ymax+dy-EPSILON>cell.ymax)return false;
		if(zmin+dz+EPSILON<cell.zmin)return false;
		if(zmax+dz-EPSILON>cell.zmax)return false;
		return true;
	}
}

/*
 * Parses one surface card line into a shape code and a parameter array, then answers geometry
 * questions about that shape. The string constructor splits and lowercases the tokens, drops an
 * optional integer second token, and fills params in an order fixed for each type. pointSense,
 * bounds, cylinderDirection and putOut all read params by index, so each type's layout must stay
 * the same across all of them. pointSense sorts a point into outside, on or inside using a 0.0001
 * tolerance, bounds gives an axis-aligned box, and putOut writes cuboids, cylinders and spheres as
 * cell lines. A second constructor builds axis-aligned planes numbered from a shared counter and
 * adds them to the owning MCNP object's surface list.
 */
import java.io.PrintStream;
import java.util.StringTokenizer;

public class MCNPSurface {

     /**
      * Only the string constructor uses this stream, through ffln, to echo each token and
      * parameter as the card is parsed.
      */
     LimitedPrintStream screen=new LimitedPrintStream(System.out);

    double BIG=10000.;

    /**
     * Shape codes stored in type. pointSense, putOut, print and bounds all branch on them.
     */
    public static int CUBOID=0;
    public static int CYLINDER=1;
    public static int SPHERE=2;
    public static int HEX=3;
    public static int NUMBEROFMACROS=4;

    public static int PLANE=4;  //arbitrary plane
    public static int CX=5;
    public static int CY=6;
    public static int CZ=7;
    public static int PX=8;
    public static int PY=9;
    public static int PZ=10;

    static int NUMBEROFSHAPES=11;

    public int type=-1;
    public double params[];
    /**
     * Indexed by the type codes, so the order of these names must follow the codes' values. putOut
     * uses it to name a type it cannot write.
     */
    public static String typeName[]=
    {"CUBOID","CYLINDER","SPHERE","HEX","PLANE","CX","CY","CZ","PX","PY","PZ","Total"};

    Cell cell;
    MCNP mcnp;
    int number;
    /**
     * Shared by all instances: each plane built by the three-argument constructor takes the
     * current value as its number, starting at 1001, and then increments it.
     */
    static int countFake=1001;

    /**
     * Builds sample cards and prints pointSense for chosen points. For example, with sphere "sph
     * 3. 4. 5. 6." the point (0,4,5) gives d = 9 + 0 + 0 = 9, which is below 36, so the result is
     * -1.
     */
    public static void main(String argv[]) {
      try {
	MCNPSurface surface;
	surface=new MCNPSurface(null,"1 sph 3. 4. 5. 6.");
	{double x=0.,y=4.,z=5.;System.out.println("  sense of "+x+" "+y+" "+
        z+" is "+surface.pointSense(x,y,z));}
	{double x=11.,y=12.,z=13.;System.out.println("  sense of "+x+" "+y+" "+
        z+" is "+surface.pointSense(x,y,z));}
	//point on the sphere surface
	{double x=4.,y=0.,z=5.+Math.sqrt(19.);
	 System.out.println("  sense of "+x+" "+y+" "+
        z+" is "+surface.pointSense(x,y,z));}
	surface=new MCNPSurface(null,"1 rcc 3 4 5 0 0 13 5");
	{double x=2.,y=3.,z=7.;System.out.println("  sense of "+x+" "+y+" "+
	 z+" is "+surface.pointSense(x,y,z));}
	{double x=3.,y=4.,z=3.;System.out.println("  sense of "+x+" "+y+" "+
	 z+" is "+surface.pointSense(x,y,z));}
	{double x=4.,y=5.,z=5.;System.out.println("  sense of "+x+" "+y+" "+
	 z+" is "+surface.pointSense(x,y,z));}//0
	{double x=9.,y=1.,z=-1.;System.out.println("  sense of "+x+" "+y+" "+
	 z+" is "+surface.pointSense(x,y,z));}
	{double x=4.,y=5.,z=18.;System.out.println("  sense of "+x+" "+y+" "+
	 z+" is "+surface.pointSense(x,y,z));}
	{double x=3.,y=4.,z=19.;System.out.println("  sense of "+x+" "+y+" "+
	 z+" is "+surface.pointSense(x,y,z));}
	{double x=-2.,y=4.,z=5.;System.out.println("  sense of "+x+" "+y+" "+
	 z+" is "+surface.pointSense(x,y,z));}
	{double x=2.,y=5.,z=5.;System.out.println("  sense of "+x+" "+y+" "+
	 z+" is "+surface.pointSense(x,y,z));}
	// The same cylinder as before, with its axis along y instead of z. Each point is passed as
	// (x,z,y), so every result should match the matching z-axis case above.
	surface=new MCNPSurface(null,"1 rcc 3 5 4 0 13 0 5");
	{double x=2.,y=3.,z=7.;
	 System.out.println("  sense of "+x+" "+z+" "+y+" is "+surface.pointSense(x,z,y));}
	{double x=3.,y=4.,z=3.;
	 System.out.println("  sense of "+x+" "+z+" "+y+" is "+surface.pointSense(x,z,y));}
	{double x=4.,y=5.,z=5.;
	 System.out.println("  sense of "+x+" "+z+" "+y+" is "+surface.pointSense(x,z,y));}//0
	{double x=9.,y=1.,z=-1.;
	 System.out.println("  sense of "+x+" "+z+" "+y+" is "+surface.pointSense(x,z,y));}
	{double x=4.,y=5.,z=18.;
	 System.out.println("  sense of "+x+" "+z+" "+y+" is "+surface.pointSense(x,z,y));}
	{double x=3.,y=4.,z=19.;
	 System.out.println("  sense of "+x+" "+z+" "+y+" is "+surface.pointSense(x,z,y));}
	{double x=-2.,y=4.,z=5.;
	 System.out.println("  sense of "+x+" "+z+" "+y+" is "+surface.pointSense(x,z,y));}
	{double x=2.,y=5.,z=5.;
	 System.out.println("  sense of "+x+" "+z+" "+y+" is "+surface.pointSense(x,z,y));}
	{double x=2.,y=5.,z=5.;
	 System.out.println("  sense of "+x+" "+z+" "+y+" is "+surface.pointSense(x,z,y));}
	// The same cylinder again, with its axis along x. Points are passed as (z,x,y); base (5,3,4)
	// maps onto the earlier base (3,4,5), so the results should match again.
	surface=new MCNPSurface(null,"1 rcc 5 3 4 13 0 0 5");
	{double x=2.,y=3.,z=7.;
	 System.out.println("  sense of "+z+" "+x+" "+y+" is "+surface.pointSense(z,x,y));}
	{double x=3.,y=4.,z=3.;
	 System.out.println("  sense of "+z+" "+x+" "+y+" is "+surface.pointSense(z,x,y));}
	{double x=4.,y=5.,z=5.;
	 System.out.println("  sense of "+z+" "+x+" "+y+" is "+surface.pointSense(z,x,y));}
	{double x=9.,y=1.,z=-1.;
	 System.out.println("  sense of "+z+" "+x+" "+y+" is "+surface.pointSense(z,x,y));}
	{double x=4.,y=5.,z=18.;
	 System.out.println("  sense of "+z+" "+x+" "+y+" is "+surface.pointSense(z,x,y));}
	{double x=3.,y=4.,z=19.;
	 System.out.println("  sense of "+z+" "+x+" "+y+" is "+surface.pointSense(z,x,y));}
	{double x=-2.,y=4.,z=5.;
	 System.out.println("  sense of "+z+" "+x+" "+y+" is "+surface.pointSense(z,x,y));}
	{double x=2.,y=5.,z=5.;
	 System.out.println("  sense of "+z+" "+x+" "+y+" is "+surface.pointSense(z,x,y));}
	// Cuboid params are xmin xmax ymin ymax zmin zmax. (7,15,18) lies within all three ranges with
	// x equal to xmax, so it prints 0, while (8,15,18) is past xmax and prints 1.
	surface=new MCNPSurface(null,"1 rpp 4 7 11 32 15 25");
	{double x=5.,y=15.,z=18.;
	 System.out.println("  sense of "+x+" "+y+" "+z+" is "+surface.pointSense(x,y,z));}
	{double x=8.,y=15.,z=18.;
	 System.out.println("  sense of "+x+" "+y+" "+z+" is "+surface.pointSense(x,y,z));}
	{double x=5.,y=8.,z=18.;
	 System.out.println("  sense of "+x+" "+y+" "+z+" is "+surface.pointSense(x,y,z));}
	{double x=5.,y=15.,z=28.;
	 System.out.println("  sense of "+x+" "+y+" "+z+" is "+surface.pointSense(x,y,z));}
	{double x=5.,y=15.,z=15.;
	 System.out.println("  sense of "+x+" "+y+" "+z+" is "+surface.pointSense(x,y,z));}
	{double x=7.,y=15.,z=18.;
	 System.out.println("  sense of "+x+" "+y+" "+z+" is "+surface.pointSense(x,y,z));}
	{double x=5.,y=15.,z=25.;
	 System.out.println("  sense of "+x+" "+y+" "+z+" is "+surface.pointSense(x,y,z));}
	{double x=6.,y=31.,z=24.;
	 System.out.println("  sense of "+x+" "+y+" "+z+" is "+surface.pointSense(x,y,z));}
        surface=new MCNPSurface(null,"1 px 12");
	{double x=5.,y=5.,z=5.;
	 System.out.println("  sense of "+x+" "+y+" "+z+" is "+surface.pointSense(x,y,z));}
	{double x=15.,y=15.,z=18.;
	 System.out.println("  sense of "+x+" "+y+" "+z+" is "+surface.pointSense(x,y,z));}
	{double x=12.,y=12.,z=12.;
	 System.out.println("  sense of "+x+" "+y+" "+z+" is "+surface.pointSense(x,y,z));}
        surface=new MCNPSurface(null,"1 py 12");
	{double x=5.,y=5.,z=5.;
	 System.out.println("  sense of "+x+" "+y+" "+z+" is "+surface.pointSense(x,y,z));}
	{double x=15.,y=15.,z=18.;
	 System.out.println("  sense of "+x+" "+y+" "+z+" is "+surface.pointSense(x,y,z));}
	{double x=12.,y=12.,z=12.;
	 System.out.println("  sense of "+x+" "+y+" "+z+" is "+surface.pointSense(x,y,z));}
        surface=new MCNPSurface(null,"1 pz 12");
	{double x=5.,y=5.,z=5.;
	 System.out.println("  sense of "+x+" "+y+" "+z+" is "+surface.pointSense(x,y,z));}
	{double x=15.,y=15.,z=18.;
	 System.out.println("  sense of "+x+" "+y+" "+z+" is "+surface.pointSense(x,y,z));}
	{double x=12.,y=12.,z=12.;
	 System.out.println("  sense of "+x+" "+y+" "+z+" is "+surface.pointSense(x,y,z));}
        // General plane 1x + 2y + 0z = 4. (2,1,0) gives 2 + 2 = 4, so it prints 0, and (0,0,0)
        // gives 0 < 4, so it prints -1.
        surface=new MCNPSurface(null,"1 p 1 2 0 4");
	{double x=0.,y=0.,z=0.;
	 System.out.println("  sense of "+x+" "+y+" "+z+" is "+surface.pointSense(x,y,z));}      //-1
	{double x=1.,y=5.,z=4.;
	 System.out.println("  sense of "+x+" "+y+" "+z+" is "+surface.pointSense(x,y,z));}
	{double x=2.,y=1.,z=0.;
	 System.out.println("  sense of "+x+" "+y+" "+z+" is "+surface.pointSense(x,y,z));}      //0
	{double x=4.,y=0.,z=0.;
	 System.out.println("  sense of "+x+" "+y+" "+z+" is "+surface.pointSense(x,y,z));}
	{double x=0.,y=8.,z=13.;
	 System.out.println("  sense of "+x+" "+y+" "+z+" is "+surface.pointSense(x,y,z));}
	{double x=0.,y=2.,z=4.;
	 System.out.println("  sense of "+x+" "+y+" "+z+" is "+surface.pointSense(x,y,z));}      //0
	{double x=4.,y=0.,z=2.;
	 System.out.println("  sense of "+x+" "+y+" "+z+" is "+surface.pointSense(x,y,z));}
	      } catch (Exception error) {
        error.printStackTrace(System.out);
     }
	}

    /**
     * Builds the plane coordinate[dim] = val as a PLANE with params {a,b,c,d}. dim 0, 1 or 2 picks
     * x, y or z; for example dim 1 with val 3 gives {0,1,0,3}, the plane y = 3. mcnp must not be
     * null, because the new surface is added to its surfaces list.
     */
    public MCNPSurface(MCNP mcnp,int dim,double val) throws Exception {

        //make fake surface

         System.out.println(" Creating fake with dim "+dim+" and val "+val);
             this.mcnp=mcnp;
             type=PLANE;
             number=countFake;
             this.mcnp.surfaces.add(this);
             countFake++;
             params=new double[4];
             params[0]=0.;
             params[1]=0.;
             params[2]=0.;
	     params[3]=val;
             // Placed after the zero fill, so the chosen axis gets the unit normal while the other
             // two stay zero.
             params[dim]=1.;

    }


    /**
     * Leaves type at -1 and params null. The caller must set both before calling pointSense,
     * print, bounds or putOut.
     */
    public MCNPSurface(MCNP  mcnp) throws Exception {
        this.mcnp=mcnp;

    }

    /**
     * Reads a card of the form "number [integer] keyword values...". The keyword chooses the type
     * and how many numbers go into params. An unknown keyword throws, and too few values or a
     * non-numeric value fails in the parse calls.
     */
    public MCNPSurface(MCNP  mcnp,String line) throws Exception {
	this.mcnp=mcnp;
        screen.ffln("\n*****************\n\n"+"  Making surface from line <"+line+">");
        StringTokenizer tokenizer=new StringTokenizer(line);
        int count=0;
        String parsed[] = new String[tokenizer.countTokens()];

        // reads in and counts the number of tokens

        for(int ip=0;ip<parsed.length;ip++){
            // Tokens are lowercased here, so keywords match in any case; "RPP" is handled the same
            // as "rpp".
            parsed[ip]=tokenizer.nextToken().toLowerCase();
            screen.ffln(" Token "+ count+" is <"+parsed[ip]+">");
            count++;
        }
        // The first token must be an integer; if it is not, the NumberFormatException leaves the
        // constructor.
        number=Integer.parseInt(parsed[0]);
        //should test here to make sure if first parsed string is a number
	// if not then first word is a comment

	screen.ffln(" Number "+number);
        // If the second token is an integer, it is removed and the number is kept, so "5 2 px 3"
        // is handled as "5 px 3". The line must have at least two tokens, or parsed[1] is out of
        // range.
        try {Integer.parseInt(parsed[1]);//test to see if the second parsed is a number
	    String newparsed[]=new String[parsed.length-1];
	    newparsed[0]=parsed[0];
	    for(int i=1;i<newparsed.length;i++)  newparsed[i]=parsed[i+1];
	    parsed=newparsed;
	    } catch (NumberFormatException error) {}
            // Params for this type: xmin xmax ymin ymax zmin zmax. pointSense, bounds and putOut
            // depend on this order.
            if (parsed[1].compareTo("rpp")==0){
                type=CUBOID;
                params=new double[6];
                for(int ip=0;ip<6;ip++){
                    params[ip]=Double.parseDouble(parsed[ip+2]);
		    screen.ffln("  Parameter "+ip+" is <"+params[ip]+">");

                }
            } else if (parsed[1].compareTo("rcc")==0) {
                // Params for this type: base point x y z, axis vector dx dy dz, then radius. The
                // height along the axis is the single nonzero component.
                type=CYLINDER;
                params=new double[7];
                for (int ip=0;ip<7;ip++){
                    params[ip]=Double.parseDouble(parsed[ip+2]);
		    screen.ffln("  Parameter "+ip+" is <"+params[ip]+">");
                }
                //  make sure direction is x,y, or z
		int checkDir=0;
		// Exactly one axis component may be nonzero. cylinderDirection and pointSense pick the
		// axis from that single component. A negative one is made positive from the other end,
		// so "1 rcc 0 0 10 0 0 -20 5" is kept as "1 rcc 0 0 -10 0 0 20 5".
		for(int ip=3;ip<6;ip++){
                  if (params[ip]!=0) checkDir++;
                  if (params[ip]<0) {params[ip-3]+=params[ip]; params[ip]=-params[ip];}
		  }
                if(checkDir!=1) {throw new Exception(
		" In MCNPSurface constructor: "+
                  "only cylinders parallel to the  x,y, or z axes are allowed ");
		  }
		Material material[]=new Material[1];
		material[0]=null;


            }else if (parsed[1].compareTo("cx")==0) {
                // The CX, CY and CZ types store only a radius. pointSense treats them as infinite
                // cylinders whose axis passes through the origin.
                type=CX;
                params=new double[1];
                for (int ip=0;ip<1;ip++){
                    params[ip]=Double.parseDouble(parsed[ip+2]);
		    screen.ffln("  Parameter "+ip+" is <"+params[ip]+">");
                }
		Material material[]=new Material[1];
		material[0]=null;


            }else if (parsed[1].compareTo("cy")==0) {
                type=CY;
                params=new double[1];
                for (int ip=0;ip<1;ip++){
                    params[ip]=Double.parseDouble(parsed[ip+2]);
		    screen.ffln("  Parameter "+ip+" is <"+params[ip]+">");
                }
		Material material[]=new Material[1];
		material[0]=null;


            }else if (parsed[1].compareTo("cz")==0) {
                type=CZ;
                params=new double[1];
                for (int ip=0;ip<1;ip++){
                    params[ip]=Double.parseDouble(parsed[ip+2]);
		    screen.ffln("  Parameter "+ip+" is <"+params[ip]+">");
                }
		Material material[]=new Material[1];
		material[0]=null;


            }else if (parsed[1].compareTo("sph")==0) {
            // Params for this type: centre x y z, then radius.
            type=SPHERE;
            params=new double[4];
            for(int ip=0;ip<4;ip++){
                params[ip]=Double.parseDouble(parsed[ip+2]);
		    screen.ffln("  Parameter "+ip+" is <"+params[ip]+">");

            }
		Material material[]=new Material[1];
		material[0]=null;


            } else if (parsed[1].compareTo("sy")==0) {
                // "sy" gives a centre on the y axis and a radius. Only y and the radius are read;
                // the centre's x and z stay at the array's default of zero, so the result fits the
                // same four-value sphere layout.
                type=SPHERE;
                params=new double[4];
		params[1]=Double.parseDouble(parsed[2]);
		params[3]=Double.parseDouble(parsed[3]);
		for(int ip=0;ip<4;ip++) screen.ffln("  Parameter "+ip+" is <"+params[ip]+">");
		Material material[]=new Material[1];
		material[0]=null;
		  

            }else if (parsed[1].compareTo("so")==0) {
                // "so" gives only a radius. The centre stays at the origin.
                type=SPHERE;
                params=new double[4];
		params[3]=Double.parseDouble(parsed[2]);
		for(int ip=0;ip<4;ip++)  screen.ffln("  Parameter "+ip+" is <"+params[ip]+">");
		Material material[]=new Material[1];
		material[0]=null;
	    
            } else if (parsed[1].compareTo("px")==0) {
                // The PX, PY and PZ types store one coordinate value, the plane where that
                // coordinate equals it.
                type=PX;
		params=new double[1];
		params[0]=Double.parseDouble(parsed[2]);
      		for(int ip=0;ip<1;ip++) screen.ffln(" p Parameter "+ip+" is <"+params[ip]+">");
           
            } else if (parsed[1].compareTo("py")==0) {
                type=PY;
		params=new double[1];
		params[0]=Double.parseDouble(parsed[2]);
     		for(int ip=0;ip<1;ip++) screen.ffln(" p Parameter "+ip+" is <"+params[ip]+">");
            
            } else if (parsed[1].compareTo("pz")==0) {
                type=PZ;
		params=new double[1];
		params[0]=Double.parseDouble(parsed[2]);
     		for(int ip=0;ip<1;ip++) screen.ffln(" p Parameter "+ip+" is <"+params[ip]+">");
            
            } else if (parsed[1].compareTo("p")==0) {
	        // Stores A B C D for the plane Ax + By + Cz = D. pointSense compares Ax + By + Cz
	        // against D.
	        type=PLANE;
		params=new double[4];
		for(int ip=0;ip<4;ip++) params[ip]=Double.parseDouble(parsed[ip+2]);
		for(int ip=0;ip<4;ip++) screen.ffln(" p Parameter "+ip+" is <"+params[ip]+">");
            
            }else  {
                throw new Exception ("ERROR: Do not know how to deal with MCNP surface type of <"+parsed[1]+">");
            }

              screen.ffln(" Type "+type+"  0/1/2/3=CUBOID/CYLINDER/SPHERE/PLANE");

    }

    public void print(){
        print(System.out);
    }

    /**
     * Shape names are printed only for cuboid, sphere, cylinder and plane; other types print just
     * the number and parameters. Parameters are numbered from 1.
     */
    public void print(PrintStream stream){
        stream.println(" Surface: "+number);
        if (type==CUBOID) stream.println("    Shape: CUBOID");
        if (type==SPHERE) stream.println("    Shape: SPHERE");
        if (type==CYLINDER) stream.println("    Shape: CYLINDER");
        if (type==PLANE) stream.println("    Shape: PLANE");
       

        for(int j=0;j<params.length;j++){
            stream.println(" Parameter "+(j+1)+" = "+params[j]);
        }


    }

    /**
     * Returns 1 for outside, 0 for on the surface and -1 for inside. For planes, "inside" means
     * the side where the expression is less than the stored value. The result depends on type and
     * the params layout set by the constructors, and the method throws for any type it does not
     * handle.
     */
    int pointSense(double x,double y,double z) throws Exception {
    //test side of we are on
    // 1 means point is outside
    // 0 means point is on surface
    // -1 means point is inside
        double zas=0.;
        double eps=0.0001;
        // Any coordinate beyond a face by more than eps returns 1 before the face checks run. So a
        // point that is within the box can only return 0 or -1. For example, (5,15,25) in the box
        // 4 7 11 32 15 25 returns 0 because z equals zmax.
        if(type==CUBOID){
            if (x<params[0]-eps) return  1;
            if (x>params[1]+eps) return  1;
            if (y<params[2]-eps) return  1;
            if (y>params[3]+eps) return  1;
            if (z<params[4]-eps) return  1;
            if (z>params[5]+eps) return  1;
            if(Math.abs(x-params[0])<eps) return 0;
            if(Math.abs(x-params[1])<eps) return 0;
            if(Math.abs(y-params[2])<eps) return 0;
            if(Math.abs(y-params[3])<eps) return 0;
            if(Math.abs(z-params[4])<eps) return 0;
            if(Math.abs(z-params[5])<eps) return 0;
            return -1;
      } else if (type==CYLINDER) {
           double dx=params[3];
           double dy=params[4];
           double dz=params[5];
           // Only one axis component is nonzero after the constructor, so exactly one branch runs.
           // The length test along the axis comes first, then the radial test.
           if (dx!=0.){
                   if (x<params[0]-eps) return 1;
                   if (x>params[0]+dx+eps) return 1;
                   // rad2 is compared with radius² ± eps, so the tolerance works on the squared
                   // distance. With radius 5 the band is about 0.00001 wide in distance.
                   double rad2=(y-params[1])*(y-params[1])+(z-params[2])*(z-params[2]);
      		   if(rad2<params[6]*params[6]-eps) {
		       // A point inside the radius but at either end cap counts as on the surface. For
		       // example, (4,5,5) in rcc 3 4 5 0 0 13 5 has rad2 = 2 < 25 and z equal to the base,
		       // so it returns 0.
		       if (Math.abs(x-params[0])       <eps) return 0;
		       if (Math.abs(x-params[0]-dx)    <eps) return 0;
		       return -1;
                       } else if (rad2>params[6]*params[6]+eps) {
		       return 1;
                       } else return 0;
              } else if (dy!=0.) {
                   if (y<params[1]-eps) return 1;
                   if (y>params[1]+dy+eps) return 1;
                   double rad2=(x-params[0])*(x-params[0])+(z-params[2])*(z-params[2]);
      		   if(rad2<params[6]*params[6]-eps) {
		       if (Math.abs(y-params[1])               <eps) return 0;
		       if (Math.abs(y-params[1]-dy)            <eps) return 0;
		       return -1;
                       } else if (rad2>params[6]*params[6]+eps) {
		       return 1;
                       } else return 0;
              } else if (dz!=0.) {
                   if (z<params[2]-eps) return 1;
                   if (z>params[2]+dz+eps) return 1;
                   double rad2=(x-params[0])*(x-params[0])+(y-params[1])*(y-params[1]);
      		   if(rad2<params[6]*params[6]-eps) {
		       if (Math.abs(z-params[2])               <eps) return 0;
		       if (Math.abs(z-params[2]-dz)            <eps) return 0;   
		       return -1;
                       } else if (rad2>params[6]*params[6]+eps) {
		       return 1;
                       } else return 0;
              }
        } else if(type==SPHERE) {
             // Compares the squared distance from the centre with radius². For sph 3 4 5 6, the
             // point (4,0,5+√19) gives 1 + 16 + 19 = 36, so it returns 0.
             double d=(x-params[0])*(x-params[0])+(y-params[1])*(y-params[1])+(z-params[2])*(z-params[2]);
	     System.out.println(" d is "+d+" and rad^2 is "+params[3]*params[3]);
             if (d<params[3]*params[3]-eps) return -1;
             if (d>params[3]*params[3]+eps) return 1;
             return 0;
        } else if(type==PLANE) {
             double d=params[0]*x+params[1]*y+params[2]*z;
             if (d<params[3]-eps) return -1;
             if (d>params[3]+eps) return 1;
             return 0;
        } else if(type==PX || type==PY || type==PZ) {
             // Picks the coordinate named by the type. For "px 12", (12,12,12) returns 0, (5,5,5)
             // returns -1 and (15,15,18) returns 1.
             double d=(type==PX) ? x : (type==PY) ? y : z;
             if (d<params[0]-eps) return -1;
             if (d>params[0]+eps) return 1;
             return 0;
        } else if(type==CX || type==CY || type==CZ) {
             // Squared distance from the coordinate axis through the origin named by the type. The
             // x axis uses y² + z².
             double rad2=(type==CX) ? y*y+z*z : (type==CY) ? x*x+z*z : x*x+y*y;
             if (rad2<params[0]*params[0]-eps) return -1;
             if (rad2>params[0]*params[0]+eps) return 1;
             return 0;
        }
        // HEX is not tested above and ends here.
        throw new Exception("In MCNPSurface.pointSense:  Not supposed to get here");



    }

    /**
     * Writes one cell line for this shape: the keyword, matNumber, the literal 1, then the sizes.
     * Other types print an error to System.out and write nothing to the stream.
     */
    public void putOut(LimitedPrintStream stream,int matNumber) {
      if (type==CUBOID){
        // Each axis is written high bound first, then low bound. rpp 4 7 11 32 15 25 becomes
        // "cuboid m 1 7.0 4.0 32.0 11.0 25.0 15.0".
        stream.print("   cuboid "+ matNumber +" 1 ");
        stream.print( params[1] +" ");
        stream.print( params[0] +" ");
        stream.print( params[3] +" ");
        stream.print( params[2] +" ");
        stream.print( params[5] +" ");
        stream.print( params[4] +" ");
        stream.println("");
      } else if (type==CYLINDER){
       int direction=cylinderDirection();
       if(direction==1){
         // Writes the radius, the top end (base + length) and the bottom end along the axis. The
         // other two base coordinates follow as an origin only when they are not both zero.
         stream.print("   xcylinder "+ matNumber +" 1 "+params[6]);
         stream.print(" "+(params[0]+params[3])+" "+params[0]);
         if(!(params[2]==0 && params[1]==0))stream.print(" origin "+params[1]+" "+params[2]);
         stream.println("");
       } else if(direction==2){
         stream.print("   ycylinder "+ matNumber +" 1 "+params[6]);
         stream.print(" "+(params[1]+params[4])+" "+params[1]);
         if(!(params[0]==0 && params[2]==0)) stream.print(" origin "+params[0]+" "+params[2]);
         stream.println("");
       } else if(direction==3){
         stream.print("   cylinder "+ matNumber +" 1 "+params[6]);
         stream.print(" "+(params[2]+params[5])+" "+params[2]);
         if(!(params[0]==0 && params[1]==0)) stream.print(" origin "+params[0]+" "+params[1]);
         stream.println("");
	} else {
	  System.out.println("\n I do not know how to put in a cylinder with direction "
		+direction);
	}
      } else if (type==SPHERE) {
        stream.print("   sphere "+ matNumber +" 1 "+params[3]);
         // The origin is written only when the centre is not at (0,0,0). A sphere at the origin
         // gets just its radius.
         if(!(params[0]==0 && params[1]==0 && params[2]==0)){
	      stream.print(" "+"origin ");
              for (int k=0;k<3;k++){
      		  stream.print(params[k]+" ");
      	      }
	 }
	stream.println("");
      } else {
      System.out.println("ERROR in MCNPSurface.putOut: Do not know how to make a KENO cell from type "
	 +typeName[type]);
      }
    }
   
    /**
     * Returns xmin xmax ymin ymax zmin zmax. Types other than cuboid, sphere and cylinder get all
     * zeros.
     */
    double [] bounds(){
    double result[]=new double[6];
	if (type==CUBOID){
	 // For a cuboid the stored params array itself is returned. A caller that writes into the
	 // result changes this surface.
	 result=params;
	} else if (type==SPHERE) {
	 result[0]=params[0]-params[3];
	 result[1]=params[0]+params[3];
	 result[2]=params[1]-params[3];
	 result[3]=params[1]+params[3];
	 result[4]=params[2]-params[3];
	 result[5]=params[2]+params[3];
	} else if(type==CYLINDER) {
	   // The axis range runs from the base to base + length, and the other two ranges are the base
	   // ± radius. For example, rcc 3 4 5 0 0 13 5 gives -2 8 -1 9 5 18.
	   if(cylinderDirection()==1) {
	     result[0]=params[0];
	     result[1]=params[0]+params[3];
	     result[2]=params[1]-params[6];
	     result[3]=params[1]+params[6];
	     result[4]=params[2]-params[6];
	     result[5]=params[2]+params[6];
           } else if(cylinderDirection()==2) {
	     result[0]=params[0]-params[6];
	     result[1]=params[0]+params[6];
	     result[2]=params[1];
	     result[3]=params[1]+params[4];
	     result[4]=params[2]-params[6];
	     result[5]=params[2]+params[6];
		} else if(cylinderDirection()==3) {
	     result[0]=params[0]-params[6];
	     result[1]=params[0]+params[6];
	     result[2]=params[1]-params[6];
	     result[3]=params[1]+params[6];
	     result[4]=params[2];
	     result[5]=params[2]+params[5];
	   }  
	  }
	 return result;	 
	}
    /**
     * Returns 1, 2 or 3 for an x, y or z axis and 0 for non-cylinders. It takes the first nonzero
     * axis component and falls back to z, which relies on the constructor allowing only one
     * nonzero component.
     */
    int cylinderDirection(){
       if(type!=CYLINDER) return 0;
       if(params[3]!=0.) return 1;
       if(params[4]!=0.) return 2;
       return 3;
    }   

}

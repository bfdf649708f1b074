/**
 * A grid of nux by nuy by nuz unit names, with map indexed [x][y][z]. sizeIt works out the width
 * of each column, row and layer.
 */
public class Array  {
  
  public Oktoc oktoc;
  public boolean sized = false;
  
  public int number=-1;
  public int nux=-1, nuy=-1, nuz=-1;
  public String[][][] map;
  public double tdx = 0, tdy = 0, tdz = 0;
  public double[] dx, dy, dz;
  public int unitNumber=-1;
  public Unit parent = null;     // The parent of the array. Should be null only if it is a zerth, root array
  public int firstHoleNumber=0;
  
  static LimitedPrintStream screen = new LimitedPrintStream( System.out);
  
  
  /** Constructor keeps oktoc and sets the dimensions to 1
    */
  public Array(Oktoc oktoc) {
    // map is not allocated here and must be filled before sizeIt or print is called.
    this.oktoc = oktoc;
    nux = 1;
    nuy=1;
    nuz=1;
  }
  
  /** Sizes the units in the array, then the widths along each axis.
    */
  public void sizeIt() throws Exception {
    // First return if already called here.
    if (sized)   return;
    // Set before the work, so a second or re-entrant call returns at once. If sizing throws
    // partway, later calls also return without finishing.
    sized = true;
    
    //************** NOW SIZE the units in the array **************
    Unit unit;
    for (int ix=0; ix<nux; ix++) {
      for (int iy=0; iy<nuy; iy++) {
        for (int iz=0; iz<nuz; iz++) {
          screen.ffln("**********\n Sizing array "+ix+" "+iy+" "+iz+", unit "+map[ix][iy][iz]);
          unit = oktoc.findUnit(map[ix][iy][iz]);
          screen.ffln("**********\n Sizing array "+ix+" "+iy+" "+iz+", unit "+unit.name);
          // Units are sized first so that their bounds are set before the widths below are taken
          // from them.
          unit.sizeIt();
        }
      }
    }
    
    //************** NOW DO THE ARRAY STUFF **************
    screen.ffln("\n Filling out array unit "+number+" with dims "+nux+" "+nuy+" "+nuz);
    
    /** Figure out what the dx,dy,dz values should be
    * Keep them separate for each entry for general flexibility.
    * <br>
    */
    screen.ffln("\n Figuring out what the dx, dy, and dz values are");
    Unit child;
    dx = new double[nux];
    tdx = 0;
    for (int ix=0; ix<nux; ix++) {
      // Each x width comes only from the unit at y=0, z=0, so all units in one x column are taken
      // to share that width; the same holds for y and z below.
      child = oktoc.findUnit(map[ix][0][0]);
      dx[ix] = child.xmax - child.xmin;
      // tdx is the total x extent; for example, widths 1.5 and 2.0 give 3.5.
      tdx = tdx + dx[ix];
      screen.ffln(" for x "+ix+" width is "+dx[ix]);
    }
    screen.ffln(" total dx is "+tdx+"\n");
    
    // now for the y
    dy = new double[nuy];
    tdy = 0;
    for (int iy=0; iy<nuy; iy++) {
      child = oktoc.findUnit(map[0][iy][0]);
      dy[iy] = child.ymax - child.ymin;
      tdy = tdy + dy[iy];
      screen.ffln(" for y "+iy+" width is "+dy[iy]);
    }
    screen.ffln(" total dy is "+tdy+"\n");
    
    // now for the z
    dz = new double[nuz];
    tdz = 0;
    for (int iz=0; iz<nuz; iz++) {
      child = oktoc.findUnit(map[0][0][iz]);
      dz[iz] = child.zmax - child.zmin;
      tdz = tdz + dz[iz];
      screen.ffln(" for z "+iz+" width is "+dz[iz]);
    }
    screen.ffln(" total dz is "+tdz+"\n");
  }
  
  
  public void print(LimitedPrintStream uout) {
    uout.ffln("****************\n Array "+this.toString());
    uout.ffln(" number "+number);
    uout.ffln(" nux "+nux);
    uout.ffln(" nuy "+nuy);
    uout.ffln(" nuz "+nuz);
    uout.ffln(" unitNumber "+unitNumber);
    for (int iz=0; iz<nuz; iz++) {
      uout.ffln(" Map Layer "+iz);
      for (int iy=0; iy<nuy; iy++) {
        // Prints one layer per z and one line per y, with the names in x order.
        uout.ff(""+iy+" = ");
        for (int ix=0; ix<nux; ix++) {
          uout.ff("@ss ",map[ix][iy][iz]);
        }
        uout.ffln("");
      }
    }
  }   // end print
  
}  // end Array.java

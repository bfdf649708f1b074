/*
 * A Unit is an ordered list of cells, each expected to lie inside the next, with the last cell as
 * its outer boundary; a cell may hold holes that place another unit at an offset. One constructor
 * turns a unit description read through DataMiner into script lines. sizeIt sizes each cell,
 * resolves every hole's unit by name through oktoc, recurses into those units and copies the outer
 * cell's bounds. findCell, calculateCellVolumes, checkIntersections and findFissileCells all
 * follow hol.unit and compare cells with their neighbours or with the outer cells of hole units,
 * converting between local coordinates and hole offsets.
 */
import java.io.PrintStream;
import java.util.Vector;

public class Unit
{
  boolean 	debug = false;
  Oktoc 		oktoc;
  /**
   * -1 until a constructor sets it; the name constructor parses it from the name.
   */
  int     	number = -1;
  boolean 	isGlobal = false;
  /**
   * Set at the start of sizeIt so each unit is sized once.
   */
  public boolean 	sized = false;
  
  static int printcount = 0;
  
  public  String 	description = "";
  public  String 	name;
  public  Array  	array = null;
  public  Vector<Cell> 		cells = new Vector<Cell>();
  
  /**
   * Bounding box of the outer cell, copied in sizeIt and zero until then.
   */
  public double xmin, ymin, zmin, xmax, ymax, zmax;
  {xmin=0; ymin=0; zmin=0; xmax=0; ymax=0; zmax=0;}
    
  Material smear = null;

  /**
   * One stream shared by all units for sizing and error output.
   */
  static LimitedPrintStream screen = new LimitedPrintStream(System.out);
  
public Unit(String name) {
  this.name = name;
  // The name must be a decimal integer, or Integer.parseInt throws NumberFormatException.
  number = Integer.parseInt(this.name);
}

public Unit(DataMiner data, LimitedPrintStream script, int skipLine) {
  // The number is read from the line after the current one.
  number = data.readInt("unitNumber",(data.line+1));
  System.out.println(" Found unit number " + number + " on line " + data.line);
  // A unit whose number sits right after skipLine is named globalunitN, any other unitN; that name
  // heads the script block.
  if((data.line)==skipLine+1) {
    name = new String("globalunit" + number);    
  } 
  else {
    name = new String("unit" + number);
  }
  
  script.println(name + " =");
  
  try {
    data.skip();  //material
    data.skip();  //description
    try {
      // A successful read here is discarded; the loop below reads the next shape.
      data.readString("cellShape");
    }
    catch(Exception e) {
      data.skip(); //Always skip the number of vertices and the non-origin
      data.skip(); //points vertices.
    }
    //assume we have a cuboid or sphere, if we fail skip non-origin
    //points.
    while(true) {  
      // The loop ends only on an empty shape string or on an exception, which the outer catch
      // reduces to one message, leaving the script block as far as it got.
      String d = data.readString("cellShape");
      if(d.length()==0) break;
        // Each branch writes one script line, with material 0 written as void and any other as
        // matN; cuboid values keep their read order.
        if(d.startsWith("cuboid")) {
          System.out.println(" Read a cuboid");
          int cbmat = data.readInt("material");
          double cbxp = data.readDouble("cuboidXp");
          double cbxm = data.readDouble("cuboidXm");
          double cbyp = data.readDouble("cuboidYp");
          double cbym = data.readDouble("cuboidYm");
          double cbzp = data.readDouble("cuboidZp");
          double cbzm = data.readDouble("cuboidZm");        
          if(cbmat!=0) script.println("  cuboid mat" + cbmat + " " + cbxp + " " + 
                                    cbxm + " " + cbyp + " " + cbym + " " + cbzp + " " + cbzm);
          if(cbmat==0) script.println("  cuboid void "  + cbxp + " " + 
                                    cbxm + " " + cbyp + " " + cbym + " " + cbzp + " " + cbzm);
        }
        else if(d.startsWith("sphere")) {
          System.out.println(" Read a sphere");
          int mat = data.readInt("material");
          double r = data.readDouble("sphereR");
          double x = data.readDouble("sphereX");
          double y = data.readDouble("sphereY");
          double z = data.readDouble("sphereZ");
          // The sphere radius is read first but written last, after x, y, z.
          if(mat!=0) script.println("  sphere mat" + mat + " " + x + " " + 
                                    y + " " + z + " " + r);
          if(mat==0) script.println("  sphere void "  + x + " " + 
                                    y + " " + z + " " + r);
          
        }
        else if(d.startsWith("cylinder")) {
          System.out.println(" Read a cylinder");
          int cbmat = data.readInt("material");
          System.out.println(" cbmat is " + cbmat);
          double r = data.readDouble("cylinderR");
          System.out.println(" r " + r);
          double zp = data.readDouble("cylinderZp");
          double zm = data.readDouble("cylinderZm");        
          double x = data.readDouble("cylinderX");
          double y = data.readDouble("cylinderY");
          // Cylinder values are written as x, y, zp, zm, r, not in the order read.
          if(cbmat!=0) script.println("  cylinder mat" + cbmat + " " + x + " " + 
                                    y + " " + zp + " " + zm + " " + r);
          if(cbmat==0) script.println("  cylinder void "  + x + " " + 
                                    y + " " + zp + " " + zm + " " + r);
          
        }
        else if(d.startsWith("number")) {
          // An entry starting with number is a hole placing unit holeunit at the given offset.
          System.out.println(" Read a hole");
          int holeunit = data.readInt("holeunit");
          double x = data.readDouble("holeX");
          double y = data.readDouble("holeY");
          double z = data.readDouble("holeZ");
          script.println("  hole unit" + holeunit + " " + x + " " + 
                                    y + " " + z);
        }
      // Two entries after every shape, including unrecognised ones, are skipped.
      data.skip();
      data.skip();
      }
  }
  catch(Exception e) {
    System.out.println(" exception of some sort");
  }

}
/**
 * <code>addCell</code> adds a cell (see {@link Cell}) to a unit.
 *
 * @param c a <code>Cell</code> that lies inside the unit
 */
public void addCell(Cell c) {
  
  cells.add(c);
  
}

public void print() {print(System.out);}

public void print(PrintStream stream) 
{
  Cell cel;
  // A null stream sends the same listing to System.out.
  if(stream==null) {
    System.out.println("\nUnit: "+ name + " contains the cells:");
    if(array!=null) System.out.println("   and holds an array") ;
    for (int i = 0; i < cells.size(); i++) {
      System.out.println("\n   Cell "+ i + ": ");
      cel = cells.get(i);
      cel.print(System.out);
    }
  }
  else {
    stream.println("\nUnit: "+ name + " contains the cells:");
    if(array!=null) stream.println("   and holds an array") ;
    for (int i = 0; i < cells.size(); i++) {
      stream.println("\n   Cell "+ i + ": ");
      cel = cells.get(i);
      cel.print(stream);
    }
  }
}

public Cell findCell(double x, double y, double z) {
  
  // This local shadows the debug field, so the tracing below stays off.
  boolean debug = false;
  if(debug) System.out.println(" In Unit.findCell with pos " + x + " " + y + " " + z);
  
  // Cells are tried in list order and the first one containing the point wins; null means the
  // point is in none.
  for(int i=0;i<cells.size();i++) {
    Hole hol;
    Cell cel;
    cel = cells.get(i);
    if(debug) System.out.println(" Checking if inside cell " + i +
                          " ranges " + 
                          cel.xmin + "=" + cel.xmax + " " +
                          cel.ymin + "=" + cel.ymax + " " +
                          cel.zmin + "=" + cel.zmax);
    if(cel.isInside(x,y,z)) {
      if(debug) System.out.println("  It is!");
      if(debug) System.out.println(" Now looking in the " + cel.hole.size() + " holes");
      if(cel.hole.size()>0) {
        for(int j=0;j<cel.hole.size();j++) {
          hol = cel.hole.get(j);
          if(debug) System.out.println(" Hole " + j + " is:");
          Unit uni = hol.unit;
          if(debug) System.out.println(" Which holds unit: "  + 
                                      uni.number + " " + uni.name +
                                       " ranges " + 
                                       uni.xmin + "=" + uni.xmax + " " +
                                       uni.ymin + "=" + uni.ymax + " " +
                                       uni.zmin + "=" + uni.zmax);
          if(debug) System.out.println("  So now checking IT at position " + 
                     (x-hol.x) +
                     " " + (y-hol.y) +
                     " " + (z-hol.z));
          // The point is moved into the hole unit's frame by subtracting the hole offset and
          // tested against that unit's last cell: point (5,0,0) with a hole at (3,0,0) is tested
          // at (2,0,0).
          if(uni.cells.get(uni.cells.size()-1).isInside(x-hol.x,y-hol.y,z-hol.z)) {
            // Each descent pushes its hole onto the static Hole.stack before recursing, so nested
            // calls stack up the holes leading to the returned cell.
            Hole.stack.push(hol);
            if(debug) System.out.println("  Inside this unit so pushing to stack:");
            Cell cell = uni.findCell(x-hol.x,y-hol.y,z-hol.z);
            if(debug) System.out.println("   and returning cell: " + cell.cellNumber);
            if(debug) screen.ffln(" Hmm. address of cell is " + cell);
            return cell;
          }
          else {
            if(debug) System.out.println("  Point is not inside");
          }
        }
      }
      // No hole of the containing cell held the point, so the cell itself is returned.
      return cel;
    }
    else {
      if(debug) System.out.println("  It isn't.");
    }
  }
  
  return null;
  
}

public void calculateCellVolumes() {
  
  Cell cel;
  Cell cel2;
  Hole hol;
  for(int i=0;i<cells.size();i++) {
    // Walks from the last cell to the first.
    int c = cells.size()-i-1;
    cel = cells.get(c);
    cel.volume = cel.externalVolume;
    if(c!=0) {
      cel2 = cells.get(c-1);
      // Each cell keeps its external volume less that of the cell before it: external volumes 10
      // and 30 give 10 for cell 0 and 20 for cell 1.
      cel.volume = cel.volume - cel2.externalVolume;
    }
    for(int j=0;j<cel.hole.size();j++) {
      hol = cel.hole.get(j);
      if(debug) System.out.println("cel " + cel.toString());
      if(debug) System.out.println("hol " + hol.toString());
      if(debug) System.out.println("hol.unit " + hol.unit.toString());
      if(debug) System.out.println("cells.size() " + hol.unit.cells.size());
      if(debug) hol.unit.print(null);
      if(debug) System.out.println("hol.unit.cells.get(hol.unit.cells.size()-1) " + hol.unit.cells.get(hol.unit.cells.size()-1).toString());
      // Each hole also removes its unit's outer-cell external volume, so a hole of 4 in cell 1
      // above leaves 16.
      cel.volume = cel.volume - hol.unit.cells.get(hol.unit.cells.size()-1).externalVolume;
    }
    // A zero volume gives Infinity under double division rather than throwing.
    cel.INVvolume = 1.0/cel.volume;
  }
  
}

 /**
  * Returns true only if a hole check fails; the first pass prints and shows dialogs for badly
  * nested cells but leaves the flag unchanged.
  */
 boolean checkIntersections() {
      
 boolean error = false;
      
  //check if the cells are properly included in each other
  for(int i=0;i<(cells.size()-1);i++) { 
    // Each cell must lie inside the next one; with fewer than two cells this loop does not run.
    if(cells.get(i).isInside(cells.get(i+1),
                                0,0,0)) continue;

    StringBuffer sb = new StringBuffer();
    sb.append("\nERROR: In unit " + name + ", cell " + (i+1) + " is not inside cell " + (i+2) );
    sb.append("\n (See screen output for more information)");
    cells.get(i).print(screen);
    cells.get(i+1).print(screen);
                                  
    System.out.println("\nWARNING: In unit " + name + ", cell " + i + " is not inside cell " + (i+2) );
    // showMessageDialog is modal, so every failure found blocks until the user dismisses it.
    javax.swing.JOptionPane.showMessageDialog(null,sb.toString(),
                                              "Oktoc Geometry Error",
                                              javax.swing.JOptionPane.INFORMATION_MESSAGE);
    this.print(null);
    Oktoc.outfile.println("\n" + "WARNING: In unit " + name + ", cell " + i + " intersects with enclosing cell " + (i+1) );
    this.print(Oktoc.outfile);
  }
  
  //now check if any holes overlap the bounding cell
            
  for(int i=0;i<cells.size();i++) {
    Cell cel = cells.get(i);
    for(int j=0;j<cel.hole.size();j++) {
      Hole hol = cel.hole.get(j);
      Unit uni = hol.unit;
      // The hole unit's outer cell, shifted by the hole offset, must lie inside the cell that
      // holds the hole.
      if(uni.cells.get(uni.cells.size()-1).isInside(cel,hol.x,hol.y,hol.z)) continue;
        System.out.println("\nERROR: Unit " + name + ", cell " + (i+1) + ", hole " + j + " intersects with enclosing cell " );
        javax.swing.JOptionPane.showMessageDialog(null,"\nERROR: Unit " + name + ", cell " + (i+1) + ", hole " + (j+1) + " is not inside the enclosing cell ", "Oktoc Geometry Error",  javax.swing.JOptionPane.INFORMATION_MESSAGE);
        Oktoc.outfile.println("\n" + "ERROR: Unit " + name + ", cell " + i + ", hole " + j+ " intersects with enclosing cell " );
        this.print(null);
        this.print(Oktoc.outfile);
        error = true;
    }
  }
  
  //now check if any holes overlap other holes
  
  for(int i=0;i<cells.size();i++) {
    Cell cel = cells.get(i);
    for(int j=0;j<cel.hole.size();j++) {
      Hole hol1 = cel.hole.get(j);
      Unit uni1 = hol1.unit;
      // Starting k at j+1 tests each unordered pair of holes in a cell once, using the difference
      // of their offsets.
      for(int k=j+1;k<cel.hole.size();k++) {
        Hole hol2 = cel.hole.get(k);
        Unit uni2 = hol2.unit;
        if(uni1.cells.get(uni1.cells.size()-1).isSeparatedFrom(uni2.cells.get(uni2.cells.size()-1),hol1.x-hol2.x,hol1.y-hol2.y,hol1.z-hol2.z)) continue;
          screen.ffln(
            "\nERROR: Unit " + name +
          	", cell " + i +
          	",hole " + j +
              	" intersects hole " + k);
          javax.swing.JOptionPane.showMessageDialog(null,
            "\nERROR: Unit " + name +
            		", cell " + i +
            		",hole " + j +
                    " intersects hole " + k, 
                    "Oktoc Geometry Error",  javax.swing.JOptionPane.INFORMATION_MESSAGE);
          Oktoc.outfile.ffln("\n" +
            "ERROR: Unit " + name +
                  	", cell " + i +
                  	",hole " + j +
                    " intersects hole " + k);
          hol1.print(screen);
          hol1.print(Oktoc.outfile);
              
          uni1.print(screen);
          uni1.print(Oktoc.outfile);
          hol2.print(screen);
          hol2.print(Oktoc.outfile);
          uni2.print(screen);
          uni2.print(Oktoc.outfile);
          error = true;
      }
    }
  }

  return error;
}

public void sizeIt() throws Exception {
  
  // A unit reached again, by another hole or through its own holes, only prints itself and
  // returns, which also stops endless recursion.
  if(sized) {
    screen.ffln("  Unit already sized.  Looks like this:");
    print(screen);
    return;
  }
  // Set before sizing, so if a cell or hole throws the unit still counts as sized.
  sized = true;
  screen.ffln(" Sizing unit " + name);
  screen.ffln("  which has " + cells.size() + " cells");

  for(int i=0;i<cells.size();i++) {
    Cell cel = cells.get(i);
    screen.ffln("**********\n Sizing cell " + cel.cellNumber);
    if(cel.array==null) {
      screen.ffln("   with array null ");
    }
    else {
      screen.ffln("   with array " + cel.array.number);
    }
    cel.sizeIt();
    screen.ffln("  Now sizing the " + cel.hole.size() + " holes in the cell");
    
    for(int k=0;k<cel.hole.size();k++) {
      Hole hol = cel.hole.get(k);
      // The hole's unit is looked up by name and stored on the hole, where the other geometry
      // methods read it.
      hol.unit = oktoc.findUnit(hol.unitName);
      Unit uni = hol.unit;
      screen.ffln("**********\n Sizing hole unit " + uni.name);
      uni.sizeIt();
    }
    
    // Only the last cell's bounds become the unit's bounds.
    if(i==cells.size()-1) {
      xmin = cel.xmin;
      xmax = cel.xmax;
      ymin = cel.ymin;
      ymax = cel.ymax;
      zmin = cel.zmin;
      zmax = cel.zmax;
    }
  }  
 
}

/**
 * Appends a bounding Range for each cell whose first material is fissionable, shifted by the
 * accumulated offset x, y, z, and returns the same vector.
 */
Vector<Range> findFissileCells(Vector<Range> vec, double x, double y, double z) {

  if(debug) System.out.println("\n***** Looking for fissile cells in unit " + name);

  
  for(int i=0;i<cells.size();i++) {                
    Cell cel = cells.get(i);
    if(debug) System.out.println("  Looking inside its cell " + cel.number);
    if(cel.material[0]!=null && cel.material[0].isFissionable()) {  //need to check all materials
      if(debug) System.out.println("********************\n\n Found a fissile cell:");
      if(debug) cel.print(System.out);
      if(debug) System.out.println(" And offsets are " + x + " " + y + " " + z);
      if(debug) System.out.println("   x range: "
                        + (cel.xmin+x) + " "
                        + (cel.xmax+x) );
      if(debug) System.out.println("   y range: "
                        + (cel.ymin+y) + " "
                        + (cel.ymax+y) );
      if(debug) System.out.println("   z range: "
                        + (cel.zmin+z) + " "
                        + (cel.zmax+z) );
      // A cell spanning x 0 to 2, in a unit placed by a hole at x 5 inside a top unit searched at
      // offset 0, yields the range 5 to 7.
      vec.add(new Range(cel.xmin+x,cel.xmax+x,
                        cel.ymin+y,cel.ymax+y,
                        cel.zmin+z,cel.zmax+z));      
    }
    if(cel.hole.size()>0) {
      for(int j=0;j<cel.hole.size();j++) {  
        Hole hol = cel.hole.get(j);
        // Each hole's offset is added to the running one, so nested holes accumulate their
        // offsets.
        hol.unit.findFissileCells(vec,hol.x+x,hol.y+y,hol.z+z);
      }
    }
  }
      
  return vec;

}

}

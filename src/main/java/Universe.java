import java.io.PrintStream;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * Holds the cells assigned to one universe and finds, or builds and registers, the single cell
 * that bounds all of them.
 */
public class Universe {
  int number; // universe number
  public Vector<MCNPCell> cells = new Vector<MCNPCell>(); // cells assigned to the universe
  static LimitedPrintStream screen = new LimitedPrintStream(System.out);
  MCNPCell boundingCell;
  /**
   * Tolerance for matching a cell's bounds to the overall bounds.
   */
  double EPSILON = .0001;
  boolean used = true;
  
  //-----------------------------------------------------------------
  
  public Universe(int number) {
    this.number = number;
  }
  
  public void add(MCNPCell cell) {
    cells.add(cell);
  }
  
  public void addCell(MCNPCell cell) {
    cells.add(cell);
  }
  
  public void print() {print(System.out);}
  
  public void print(PrintStream ps) {
    ps.print("\n Universe "+number+" contains MCNPCells: ");
    for (int i=0; i<cells.size(); i++) ps.print(" "+cells.get(i).number);
    ps.println("");
  }
  
  //-----------------------------------------------------------------
  // This finds the single bounding cell for the universe, and marks it.
  // It works by finding a cell for which none of the other cells uses it as a parent.
  // Another scheme is below this.
  
  void findBoundingCellOld() {
    System.out.println("\n **** Finding the bounding cell for universe "+number);
    boolean done=false;
    // Walks outward: whenever a cell lists the current candidate as interior, that cell becomes
    // the candidate and the scan restarts. Interior entries must parse as integers. An empty
    // universe throws here.
    boundingCell=cells.get(0);
    while (!done) {
      done=true;
      for (int i=0; i<cells.size(); i++) {
        MCNPCell c=cells.get(i);
        for (int j=0; j<c.interiorCell.size(); j++) {
          if (Integer.parseInt(c.interiorCell.get(j))==boundingCell.number) {
            done=false;
            boundingCell=c;
            break;
          }
        }
      }
    }
    System.out.println(" ... boundingCell is number "+boundingCell.number);
  }
  
  //-----------------------------------------------------------------
  // Another approach to finding the bounding cell. Based on the bounding surface
  // in each cell, we find the overall bounds.
  
  void findBoundingCell() throws Exception {
    System.out.println("\n************ in Universe.findBoundingCell ****************");
    // Sentinels of plus or minus 1e10 make the first bounding surface found set every limit; order
    // is xmin, xmax, ymin, ymax, zmin, zmax.
    double [] a = new double[6];
    a[0] = 1.e10;  // xmin
    a[1] = -1.e10; // xmax
    a[2] = 1.e10;  // ymin
    a[3] = -1.e10; // ymax
    a[4] = 1.e10;  // zmin
    a[5] = -1.e10; // zmax
    System.out.println("\n **** Finding the bounding cell for universe "+number);

    // We loop looking for the overall xyz bounds, as given by the bounding
    // surface in each cell
    
    for (int i=0; i<cells.size(); i++) {
      MCNPCell c=cells.get(i);
      MCNPSurface s=c.boundingSurface;
      // Cells without a bounding surface are skipped.
      
      if (s!=null) {
        double [] b = s.bounds();
        System.out.print("       Cell "+c.number+" limits are:");
        for (int j=0; j<6; j++) System.out.print(" "+b[j]);
        System.out.println("");
        if (b[0]<a[0]) a[0] = b[0];
        if (b[1]>a[1]) a[1] = b[1];
        if (b[2]<a[2]) a[2] = b[2];
        if (b[3]>a[3]) a[3] = b[3];
        if (b[4]<a[4]) a[4] = b[4];
        if (b[5]>a[5]) a[5] = b[5];
        System.out.print("   Overall limits are now:");
        for (int j=0; j<6; j++) System.out.print(" "+a[j]);
        System.out.println("");
      }
    }
    
    // Now we loop again to find cells with xyz bounds that match the overall bounds.
    // There may not be any, or there may be more than one. If there is already one,
    // we call it the bounding cell. If not, we'll make one.
    
    boolean done=false;
    boundingCell=null;
    for (int i=0; i<cells.size(); i++) {
      MCNPCell c=cells.get(i);
      MCNPSurface s=c.boundingSurface;

      // Cells without a bounding surface are skipped.
      
      if (s!=null) {
        double [] b = s.bounds();
        // A cell qualifies only if all six of its bounds lie within EPSILON of the overall bounds.
        if (
            (Math.abs(b[0]-a[0]) > EPSILON) ||
            (Math.abs(b[1]-a[1]) > EPSILON) ||
            (Math.abs(b[2]-a[2]) > EPSILON) ||
            (Math.abs(b[3]-a[3]) > EPSILON) ||
            (Math.abs(b[4]-a[4]) > EPSILON) ||
            (Math.abs(b[5]-a[5]) > EPSILON)
        ) continue;
        // Only the first matching cell is kept; later matches are just reported.
        if (boundingCell!=null) {
          JOptionPane.showMessageDialog(null,
            "\n\n  There appear to be two or more cells that bound universe "
            +number+". First was cell "+boundingCell.number+". Cell "+c.number+
            " also works. Keeping the first one.",
            "Duplicate bounding MCNP cells",
            JOptionPane.INFORMATION_MESSAGE);
        } else boundingCell = c;
      }
    }
    if (boundingCell!=null) {
      System.out.println("\n ***** Bounding cell for universe "+number+" is existing cell "+boundingCell.number);
      boundingCell.print();
    } else {
      JOptionPane.showMessageDialog(null,
          "\n\n  There was no existing cell that bounds universe "
          +number+", so making one.",
          "Creating a bounding cell for universe "+number,
          JOptionPane.INFORMATION_MESSAGE);
      // When we make one, we have to add it to the mcnp
      StringBuffer buff = new StringBuffer();
      // New surface and cell both take number 9000+universe, e.g. universe 5 gives "9005 rpp xmin
      // xmax ymin ymax zmin zmax".
      buff.append(""+(9000+number)+" rpp ");
      buff.append(a[0]+" "+a[1]+" ");
      buff.append(a[2]+" "+a[3]+" ");
      buff.append(a[4]+" "+a[5]+" ");
      // An empty universe throws here, because nothing matched above and there is no first cell to
      // take the MCNP model from.
      MCNP mcnp = cells.get(0).mcnp;
      MCNPSurface s2 = new MCNPSurface(mcnp,buff.toString());
      s2.print();
      mcnp.surfaces.add(s2);
      
      StringBuffer buff2 = new StringBuffer();
      // Cell line is number, material 0, surface, then "#n" for every cell with importance above
      // zero, so those cells are complemented out of the box.
      buff2.append(""+(9000+number)+" 0 "+(9000+number)+" ");
      for (int i=0; i<cells.size(); i++) {
        MCNPCell c=cells.get(i);
        if (c.importance>0.) buff2.append("#"+c.number+" ");
      }
      buff2.append(" imp:n=1 ");
      System.out.println(" Making a new MCNPCell using line <"+buff2.toString()+">");
      boundingCell = new MCNPCell(mcnp,buff2.toString());
      // The new cell is registered both in the model and in this universe, and tagged with its
      // number, so later lookups find it either way.
      boundingCell.boundingSurface = s2;
      mcnp.mcells.add(boundingCell);
      cells.add(boundingCell);
      boundingCell.universe = number;
      System.out.println(" \n Finished in Universe.java. New cell:");
      boundingCell.print(System.out);
    }

  }
  
}

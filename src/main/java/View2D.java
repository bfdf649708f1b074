/*
 * Builds a flat picture of a nested 3D layout of units and cells, projected onto one coordinate
 * plane, and draws it with its axis labels. The constructor walks the master unit recursively.
 * Each cell becomes one or more View2DShape objects, and each hole pulls in another unit at an
 * added offset. A static stack of UnitStack entries carries each nesting level's offset and clip
 * box, narrowed to its parent's box. Drawing sorts shapes by area, fills them largest first, then
 * draws outlines, while normalize fits the shapes' extent to the frame and stores the scale in the
 * shared Metric.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.util.Stack;
import java.util.Vector;

class View2D
//-----------------
{
  boolean debug = false;
  Metric metric;
  /**
   * Two letters naming the view plane: the first is the horizontal axis and the second the
   * vertical, as used by the projection code in add and by the axis labels in plot.
   */
  String orientation = "xy";
  /**
   * Filled in traversal order by add; plot and insertDimensions never reorder this list and go
   * through the order permutation instead.
   */
  Vector <View2DShape> shapes = new Vector <View2DShape> ();
  /**
   * Bounding box of all shape vertices as xmin, xmax, ymin, ymax in view-plane coordinates,
   * refilled by getLimits.
   */
  double [] limit = new double [4];
  /**
   * Permutation of indices into shapes, largest area first; it stays null until setOrder runs, and
   * setOrder is called lazily by plot and insertDimensions.
   */
  int [] order;
  boolean global = false;
  //  The UnitStack stuff keeps track of the current unit as we 
  //    step through the nested unit system
  static Stack <UnitStack> us = new Stack <UnitStack> ();
  LimitedPrintStream screen = new LimitedPrintStream (System.out);

  /**
   * Adds the master unit at zero offset, so its stack entry is the first one on the static unit
   * stack. The debug message reads the unit name from metric.currentUnit, not from u.
   */
  View2D (Metric metric2, String orientation2, Unit u) throws Exception
  //--------------------
  //  'u' is the master unit.
  //  'u' is in global coordinates, and it will have an offset of (0, 0, 0) from it.
  //  Note that there is a little trickiness under Hole. When we use one of those,
  //   the hole we want to insert is offset from the master.
  //  That offset is added in at the appropriate entry in the Cell array.
  //  Then the followunit is given that offset. 
  {
    metric = metric2;
    orientation = orientation2;
    if (debug) screen.ffln (" Putting in unit " + metric.currentUnit.name);
    // The whole recursive expansion runs here, so every shape exists as soon as construction
    // returns.
    add (u, 0.d, 0.d, 0.d);
  }

  void print ()
  {
    if (debug)
    {
      screen.println ("\n\n Print view");
      screen.println ("    Orientation is " + orientation);
      screen.println ("    There are " + shapes.size () + " shapes within the view ");
      for (int i = 0; i < shapes.size (); i++)
      {
        // Shapes are printed in stored order here, not in the sorted order, so j and i are always
        // equal.
        int j = i;
        screen.ffln ("****************************\n  shape " + j + "  original " + i);
        shapes.get (j).print ();
      }
    }
  }

  /**
   * Fills order with the identity permutation and then bubble-sorts it so larger areas come first.
   * Because plot draws in this order, smaller shapes are painted last and end up on top. The
   * shapes list itself is left untouched.
   */
  void setOrder ()
    //--------------
    //  In default mode, the smaller shapes are on top.
  {
    order = new int [shapes.size ()];
    for (int i = 0; i < order.length; i++) order [i] = i;

    if (debug) screen.ffln ("\n\n  BEFORE\n");
    if (debug) print ();

    //  Bubble sort, largest area first
    int count = 10;
    int kount;
    double eps = 0.0001;
    // count starts at 10 only so that the loop is entered; each pass resets it, and the loop ends
    // after the first pass that makes no swap.
    while (count > 0)
    {
      count = 0;
      for (int i = 1; i < order.length; i++)
      {
        View2DShape sI = shapes.get (order [i]);
        View2DShape sIm = shapes.get (order [i - 1]);
        // Strict comparison, so shapes with equal area keep their relative insertion order, which
        // makes the sort stable.
        if (sI.area > sIm.area)
        {
          if (debug) screen.ffln (" Switching " + i + " and " + (i - 1));
          kount = order [i - 1];
          order [i - 1] = order [i]; 
          order [i] = kount;
          count++;
        }
      }
      if (debug) screen.ffln (" count is " + count);
    }

    if (debug) screen.ffln ("\n\n  AFTER\n");
    if (debug) print ();
  } 

  /**
   * Drops every drawn line that belongs to the current unit and orientation pair, leaving the
   * lines of other views in metric.draw.
   */
  void removeDimensions ()
  {
    for (int i = 0; i < metric.draw.size (); i++)
    {
      DrawnLine line = metric.draw.get (i);
      if (line.unit != metric.iunit || line.orient != metric.iorient) continue;
      metric.draw.remove (i);
      // Step back after a removal because the next element has shifted into index i and would
      // otherwise be skipped.
      i--;
    }
  }

  /**
   * Appends dimension lines for the current unit and orientation to metric.draw and then requests
   * a repaint. Lines that are already there are counted and reported but not removed first.
   */
  void insertDimensions ()
    //-----------------------
    //  A radius line on each circle and a horizontal and a vertical line across each
    //  other region, nested regions getting lines at different fractions.
  {
    int nHere = 0;
    for (int i = 0; i < metric.draw.size (); i++)
    {
      DrawnLine line = metric.draw.get (i);
      if (line.unit == metric.iunit && line.orient == metric.iorient) nHere++;
    }
    screen.ffln ("  i selected. There are currently " + nHere + " dimensions in this view");

    // Dimension placement follows the area order, so the largest region gets the line nearest its
    // minimum.
    if (order == null) setOrder ();
    int nNew = 0;
    for (int i = 0; i < shapes.size (); i++) if (!shapes.get (i).isHole) nNew++;
    screen.ffln ("  i selected. There are " + nNew + " non-hole regions in this view");
    // Example with three non-hole regions: xlessFactor is 0.25, so successive boxes place
    // their lines 1/4, 1/2 and 3/4 of the way from the minimum.
    double xlessFactor = 1.0 / (1.0 * nNew + 1);
    // One turn divided among all non-hole shapes; rectangles count toward nNew too, so the radius
    // lines are spaced as if every region were a circle.
    double radFactor = 1.0 / (1.0 * nNew);
    double gap = 1.0;
    // Fraction of a full turn for the next circle's radius line, starting at angle zero.
    double prad = 0.0;

    for (int i = 0; i < shapes.size (); i++)
    {
      // Holes are skipped, so only solid regions receive dimension lines.
      View2DShape shape = shapes.get (order [i]);
      if (shape.isHole) continue;
      if (shape.radius > 0)
      {
        // Each circle gets a radius line at a new angle, advancing 1/nNew of a turn per circle.
        double angle = Math.PI * 2 * prad;
        metric.draw.add (new DrawnLine (shape.xcen, shape.ycen, shape.xcen + Math.cos (angle) * shape.radius,
            shape.ycen + Math.sin (angle) * shape.radius, Color.blue, metric));
        prad += radFactor;
      }
      else
      {
        // param holds the x,y vertex pairs of the region.
        double xmin = shape.param [0], xmax = xmin, ymin = shape.param [1], ymax = ymin;
        // Scans every x,y pair of the vertex list to get the axis-aligned bounding box of the
        // region.
        for (int k = 0; k < shape.param.length; k += 2)
        {
          xmin = Math.min (xmin, shape.param [k]);
          xmax = Math.max (xmax, shape.param [k]);
          ymin = Math.min (ymin, shape.param [k + 1]);
          ymax = Math.max (ymax, shape.param [k + 1]);
        }
        // xless is the weight given to the minimum: with gap at 1 and xlessFactor at 0.25, xless
        // is 0.75, so yv = 0.75*ymin + 0.25*ymax, a quarter of the way up.
        double xless = gap - xlessFactor;
        double yv = ymin * xless + (1.0 - xless) * ymax;
        metric.draw.add (new DrawnLine (xmin, yv, xmax, yv, Color.blue, metric));
        double xv = xmin * xless + (1.0 - xless) * xmax;
        metric.draw.add (new DrawnLine (xv, ymin, xv, ymax, Color.blue, metric));
        // Only rectangular regions advance gap, so circles do not use up a slot in the
        // line-spacing sequence.
        gap -= xlessFactor;
      }
    }
    metric.repaint ();
  }

  /**
   * Fills all shape areas unless outline mode is set, then draws every outline in black, and
   * finally draws the two axis arrows with their letters. Areas are all painted before any
   * outline, so a later fill never covers an earlier outline.
   */
  void plot (Graphics g)
    //-------------------
  {
    if (debug) screen.println ("    Plotting the " + shapes.size () + " shapes within the view ");
    // Builds the area order on first use; shapes added after that are not covered by the existing
    // order array.
    if (order == null) setOrder ();

    // Plot the area
    if (!metric.outline) 
      for (int i = 0; i < shapes.size (); i++)
      {
        int j = order [i];
        shapes.get (j).plotArea (g);
      }

    // Plot the outline
    g.setColor (Color.black);
    for (int i = 0; i < shapes.size (); i++)
    {
      int j = order [i];
      shapes.get (j).plotOutline (g);
    }

    //----------------------------------------------------------------------
    //  Here's where we need the labels:
    //                  |
    //      limits are xmin, xmax, ymin, ymax
    //                  |
    getLimits ();
    double xref = limit [0] - 10.d;
    double yref = limit [2] - 10.d;
    int iref = (int) (metric.a * xref + metric.b);
    int jref = (int) (metric.c * yref + metric.d);
    //  The axis labels go in the lower left corner of the frame
    iref = 10; 
    // The label origin sits 10 pixels from the left edge and 60 pixels above the bottom of the
    // frame, so the screen values derived just above are not used for placement.
    jref = metric.jframe.getHeight() - 60;
    g.setClip (-100, -100, 10000, 10000);  //  the last shape left its clip behind
    g.drawLine (iref, jref, iref, jref - 50);
    g.setFont (g.getFont().deriveFont (Font.BOLD, 12.0F));
    // The vertical arrow is labelled with the second letter of orientation, for example 'y' for
    // "xy".
    DrawnLine.drawString (g, orientation.substring (1),  iref - 1, jref - 55);
    Point2D [] p = DrawnLine.arrowHead (iref, jref, iref, jref - 50.d);
    g.drawLine ( (int) p [0].x, (int) p [0].y, iref, jref - 50);
    g.drawLine ( (int) p [1].x, (int) p [1].y, iref, jref - 50);

    // The horizontal arrow runs 50 pixels to the right and is labelled with the first letter of
    // orientation.
    g.drawLine (iref, jref, iref + 50, jref);
    DrawnLine.drawString (g, orientation.substring (0, 1), iref + 55, jref + 7);
    p = DrawnLine.arrowHead (iref, jref, iref + 50.d, jref);
    g.drawLine ( (int) p [0].x, (int) p [0].y, iref + 50, jref);
    g.drawLine ( (int) p [1].x, (int) p [1].y, iref + 50, jref);
    //------------------------------------------------------------------------
  } 


  /**
   * Pushes a stack entry for this unit, narrows its box to the enclosing unit's box, adds every
   * cell, and recurses into each hole's unit at the summed offset. It pops the entry at the end so
   * that sibling cells see the parent's box again.
   */
  void add (Unit unit, double offx, double offy, double offz) throws Exception
    //--------------------------------------------------------
  {
    //  Expand out and add in all the cells contained within this unit.
    //    Note that the Unit is in global coordinates. 
    us.push (new UnitStack (unit, offx, offy, offz));

    // The master entry has no parent, so trimming is done only when there is an enclosing entry to
    // intersect with.
    if (us.size () > 1) trimLastUnitStack ();
    if (debug) printUnitStack ();

    // Cells are visited from last to first, so shapes enter the list in reverse cell order.
    for (int i = unit.cells.size () - 1; i > -1; i--)
    {
      Cell c = unit.cells.get (i);
      if (debug) screen.ffln ("1 Adding cell " + c.cellNumber);
      if (debug) c.print (screen);
      // force2DSphereCircular is always false for cells reached through a unit.
      add (c, offx, offy, offz, false);
      if (c.hole.size () > 0)
      {
        if (debug) screen.ffln ("  Cell has holes!");
        for (int j = 0; j < c.hole.size (); j++)
        {
          int ihole = j;
          if (debug) screen.ffln (" Putting in hole " + ihole);
          Hole h = c.hole.get (ihole);
          // Hole offsets add to the current offset. For example, a unit at (5, 0, 0) with a hole
          // at (1, 2, 0) expands the hole's unit at (6, 2, 0), and that unit's shapes come after
          // the cell that owns the hole.
          add (h.unit, offx + h.x, offy + h.y, offz + h.z);
        }
      }
    }

    // If a nested add throws, this pop is skipped and the entry stays on the shared static stack.
    us.pop ();
  }


  /**
   * Convenience form that never forces circular rendering.
   */
  void add (Cell cell, double offx, double offy, double offz) throws Exception
    //-----------------------------------------------------
  {
    add (cell, offx, offy, offz, false);
  }

  /**
   * Projects one cell onto the view plane as one or more View2DShape objects. The position is the
   * cell coordinate plus the unit offset plus the cell origin, and each shape is clipped to the
   * box of the unit on top of the stack. A shape type that none of the four branches matches adds
   * nothing. An orientation other than xy, xz or yz throws an exception for spheres, cuboids,
   * hexagons and cylinders.
   */
  void add (Cell cell, double offx, double offy, double offz, boolean force2DSphereCircular) throws Exception
    //-----------------------------------------------------
  {
    // Spheres
    //
    if (cell.shape == Cell.SPHERE)
    {
      SphereCell sphere = (SphereCell) cell;
      // chordDirection 0 is reported as a true sphere; any other value is reported as a hemisphere
      // and passed on to the circle through ori.
      if (sphere.chordDirection == 0)
      {
        if (debug) screen.ffln ("  Plotting a true sphere");
      } else
      {
        if (debug) screen.ffln ("  Plotting a hemisphere as a sphere. Details:");
        if (debug) screen.ffln ("    Orientation " + sphere.chordDirection);
        if (debug) screen.ffln ("          Chord " + sphere.chord);
      }
      //  note that the center, origin, etc. is in global coordinates
      if (orientation.compareTo ("xy") == 0)
      {
        // Chord directions are mapped to view axes: a chord along the horizontal axis becomes plus
        // or minus 1, one along the vertical axis becomes plus or minus 2, and a chord along the
        // axis normal to this view leaves ori at 0. For xy, x keeps 1 and y keeps 2.
        int ori = 0;
        if (sphere.chordDirection == -1) ori = -1;
        if (sphere.chordDirection == 1) ori = 1;
        if (sphere.chordDirection == -2) ori = -2;
        if (sphere.chordDirection == 2) ori = 2;
        // Circle form of the constructor: centre x, centre y and radius.
        View2DShape v2s = new View2DShape (metric, sphere.xcen + offx + sphere.origin [0],
          sphere.ycen + offy + sphere.origin [1], sphere.rad, 
          force2DSphereCircular, sphere, ori);
        UnitStack us3 = us.get (us.size () - 1);
        // The top of the stack is the entry pushed by the enclosing add(Unit) call and already
        // trimmed to its parent's box.
        v2s.clipRange = new Range2D (us3.xmin, us3.ymin, us3.xmax, us3.ymax);
        add (v2s);
      } else if (orientation.compareTo ("xz") == 0)
      {
        // In the xz view z is the vertical axis, so chord direction 3 becomes 2 while direction 2
        // gives ori 0.
        int ori = 0;
        if (sphere.chordDirection == -1) ori = -1;
        if (sphere.chordDirection == 1) ori = 1;
        if (sphere.chordDirection == -3) ori = -2;
        if (sphere.chordDirection == 3) ori = 2;
        View2DShape v2s = new View2DShape (metric, sphere.xcen + offx + sphere.origin [0],
          sphere.zcen + offz + sphere.origin [2], sphere.rad, force2DSphereCircular,
          sphere, ori);
        UnitStack us3 = us.get (us.size () - 1);
        v2s.clipRange = new Range2D (us3.xmin, us3.zmin, us3.xmax, us3.zmax);
        add (v2s);
      } else if (orientation.compareTo ("yz") == 0)
      {
        // In the yz view y is horizontal, so chord direction 2 becomes 1 and direction 3 becomes
        // 2, while direction 1 gives ori 0.
        int ori = 0;
        if (sphere.chordDirection == -2) ori = -1;
        if (sphere.chordDirection == 2) ori = 1;
        if (sphere.chordDirection == -3) ori = -2;
        if (sphere.chordDirection == 3) ori = 2;
        View2DShape v2s = new View2DShape (metric, sphere.ycen + offy + sphere.origin [1],
          sphere.zcen + offz + sphere.origin [2], sphere.rad, force2DSphereCircular,
          sphere, ori);
        UnitStack us3 = us.get (us.size () - 1);
        v2s.clipRange = new Range2D (us3.ymin, us3.zmin, us3.ymax, us3.zmax);
        add (v2s);
      } else
      {
        throw new Exception ("Error: Cannot deal with orientation " + orientation);
      }
    }

    //  Cuboids
    //
    if (cell.shape == Cell.CUBOID)
    {
      // A cuboid always projects to an axis-aligned rectangle built from the two extents that lie
      // in the view plane; the rectangle form takes x1, x2, y1, y2.
      if (orientation.compareTo ("xy") == 0)
      {
        CuboidCell csc = (CuboidCell) cell;
        //  note that the origin is in global coordinates
        View2DShape v2s = new View2DShape (metric, csc.xmin + offx + csc.origin [0],
          csc.xmax + offx + csc.origin [0], csc.ymin + offy + csc.origin [1],
          csc.ymax + offy + csc.origin [1], 
          force2DSphereCircular, csc, 0);
        UnitStack us3 = us.get (us.size () - 1);
        v2s.clipRange = new Range2D (us3.xmin, us3.ymin, us3.xmax, us3.ymax);
        if (debug)
        {
          System.out.println (" DEBUG PRINT\n Made this cuboid:");
          if (debug) csc.print (System.out);
          System.out.println (" *** and clipped it to ");
          if (debug) us3.print ();
          System.out.println (" *** end of DEBUG PRINT *** \n");
        }
        add (v2s);
      } else if (orientation.compareTo ("xz") == 0)
      {
        CuboidCell csc = (CuboidCell) cell;
        View2DShape v2s = new View2DShape (metric, csc.xmin + offx + csc.origin [0],
          csc.xmax + offx + csc.origin [0], csc.zmin + offz + csc.origin [2],
          csc.zmax + offz + csc.origin [2], 
          force2DSphereCircular, csc, 0);
        UnitStack us3 = us.get (us.size () - 1);
        v2s.clipRange = new Range2D (us3.xmin, us3.zmin, us3.xmax, us3.zmax);
        add (v2s);
      } else if (orientation.compareTo ("yz") == 0)
      {
        CuboidCell csc = (CuboidCell) cell;
        View2DShape v2s = new View2DShape (metric, csc.ymin + offy + csc.origin [1],
          csc.ymax + offy + csc.origin [1], csc.zmin + offz + csc.origin [2],
          csc.zmax + offz + csc.origin [2], 
          force2DSphereCircular, csc, 0);
        UnitStack us3 = us.get (us.size () - 1);
        v2s.clipRange = new Range2D (us3.ymin, us3.zmin, us3.ymax, us3.zmax);
        add (v2s);
      } else
      {
        throw new Exception ("Error: Cannot deal with orientation " + orientation);
      }
    }

    //  Hexagons
    //
    if (cell.shape == Cell.HEXAGON)
    {
      if (orientation.compareTo ("xy") == 0)
      {
        // In the xy view a hexagon goes through a separate constructor that takes its base point
        // and rad; the other two views build rectangles instead.
        HexagonCell hc = (HexagonCell) cell;
        //  note that the origin is in global coordinates
        View2DShape v2s = new View2DShape (metric, hc.xbase + offx + hc.origin [0],
          hc.ybase + offy + hc.origin [1], hc.rad, 
          force2DSphereCircular, hc, 3, true);
        UnitStack us3 = us.get (us.size () - 1);
        v2s.clipRange = new Range2D (us3.xmin, us3.ymin, us3.xmax, us3.ymax);
        if (debug)
        {
          System.out.println (" DEBUG PRINT\n Made this cuboid:");
          if (debug) hc.print (System.out);
          System.out.println (" *** and clipped it to ");
          if (debug) us3.print ();
          System.out.println (" *** end of DEBUG PRINT *** \n");
        }
        add (v2s);
      } else if (orientation.compareTo ("xz") == 0)
      {
        HexagonCell hc = (HexagonCell) cell;
        // In the xz view the hexagon becomes two rectangles that meet at the x midpoint; each has
        // its own clip range set from the same stack entry.
        View2DShape v2s = new View2DShape (metric, hc.xmin + offx + hc.origin [0],
          0.5 * (hc.xmin + hc.xmax) + offx + hc.origin [0],
          hc.zmin + offz + hc.origin [2],
          hc.zmax + offz + hc.origin [2], 
          force2DSphereCircular, hc, 0);
        UnitStack us3 = us.get (us.size () - 1);
        v2s.clipRange = new Range2D (us3.xmin, us3.zmin, us3.xmax, us3.zmax);
        add (v2s);
        v2s = new View2DShape (metric, 0.5 * (hc.xmin + hc.xmax) + offx + hc.origin [0],
          hc.xmax + offx + hc.origin [0],
          hc.zmin + offz + hc.origin [2],
          hc.zmax + offz + hc.origin [2], 
          force2DSphereCircular, hc, 0);
        us3 = us.get (us.size () - 1);
        v2s.clipRange = new Range2D (us3.xmin, us3.zmin, us3.xmax, us3.zmax);
        add (v2s);
      } else if (orientation.compareTo ("yz") == 0)
      {
        HexagonCell hc = (HexagonCell) cell;
        // In the yz view the y span is cut at one quarter and three quarters, so for ymin 0 and
        // ymax 4 the three rectangles cover 0 to 1, 1 to 3 and 3 to 4.
        View2DShape v2s = new View2DShape (metric, hc.ymin + offy + hc.origin [1],
          0.75 * hc.ymin + 0.25 * hc.ymax + offy + hc.origin [1],
          hc.zmin + offz + hc.origin [2],
          hc.zmax + offz + hc.origin [2], 
          force2DSphereCircular, hc, 0);
        UnitStack us3 = us.get (us.size () - 1);
        v2s.clipRange = new Range2D (us3.ymin, us3.zmin, us3.ymax, us3.zmax);
        add (v2s);
        v2s = new View2DShape (metric, 0.75 * hc.ymin + 0.25 * hc.ymax + offy + hc.origin [1],
          0.25 * hc.ymin + 0.75 * hc.ymax + offy + hc.origin [1],
          hc.zmin + offz + hc.origin [2],
          hc.zmax + offz + hc.origin [2], 
          force2DSphereCircular, hc, 0);
        us3 = us.get (us.size () - 1);
        v2s.clipRange = new Range2D (us3.ymin, us3.zmin, us3.ymax, us3.zmax);
        add (v2s);
        v2s = new View2DShape (metric, 0.25 * hc.ymin + 0.75 * hc.ymax + offy + hc.origin [1],
          hc.ymax + offy + hc.origin [1],
          hc.zmin + offz + hc.origin [2],
          hc.zmax + offz + hc.origin [2], 
          force2DSphereCircular, hc, 0);
        us3 = us.get (us.size () - 1);
        v2s.clipRange = new Range2D (us3.ymin, us3.zmin, us3.ymax, us3.zmax);
        add (v2s);
      } else
      {
        throw new Exception ("Error: Cannot deal with orientation " + orientation);
      }
    }

    //  Cylinder
    //
    if (cell.shape == Cell.CYLINDER)
    {
      // cylinderDirection picks the axis: 1 is x, 2 is y and 3 is z. If the axis lies in the view
      // plane the cylinder is drawn as a rectangle base plus or minus rad across its length. If
      // the axis is normal to the plane it is drawn as a circle. Any other value adds nothing.
      CylinderCell cy = (CylinderCell) cell;
      if (debug)
      {
        screen.ffln ("  THis is a cylinder with direction " + cy.cylinderDirection);
        screen.ffln ("  and chordDirection " + cy.chordDirection);
        screen.ffln ("  and chord " + cy.chord);
      }
      if (orientation.compareTo ("xy") == 0)
      {
        int ori = 0;
        if (cy.chordDirection == -1) ori = -1;
        if (cy.chordDirection == 1) ori = 1;
        if (cy.chordDirection == -2) ori = -2;
        if (cy.chordDirection == 2) ori = 2;
        if (debug) screen.println (" cylinder orientation " + cy.cylinderDirection);
        if (cy.cylinderDirection == 1)
        {
          // Axis along x: the rectangle spans xmin to xmax and covers ybase minus rad to ybase
          // plus rad.
          View2DShape v2s = new View2DShape (metric, cy.xmin + offx + cy.origin [0],
            cy.xmax + offx + cy.origin [0],
            cy.ybase - cy.rad + offy + cy.origin [1],
            cy.ybase + cy.rad + offy + cy.origin [1],
            force2DSphereCircular, cy, ori);
          UnitStack us3 = us.get (us.size () - 1);
          v2s.clipRange = new Range2D (us3.xmin, us3.ymin, us3.xmax, us3.ymax);
          add (v2s);
        } else if (cy.cylinderDirection == 2)
        {
          View2DShape v2s = new View2DShape (metric, cy.xbase - cy.rad + offx + cy.origin [0],
            cy.xbase + cy.rad + offx + cy.origin [0],
            cy.ymin + offy + cy.origin [1],
            cy.ymax + offy + cy.origin [1],
            force2DSphereCircular, cy, ori);
          UnitStack us3 = us.get (us.size () - 1);
          v2s.clipRange = new Range2D (us3.xmin, us3.ymin, us3.xmax, us3.ymax);
          add (v2s);
          if (debug) cy.print (System.out);
        } else if (cy.cylinderDirection == 3)
        {
          // Axis along z, normal to the xy plane, so the cylinder shows as a circle around its
          // base point.
          View2DShape v2s = new View2DShape (metric, cy.xbase + offx + cy.origin [0],
            cy.ybase + offy + cy.origin [1],
            cy.rad,
            force2DSphereCircular, cy, ori);
          UnitStack us3 = us.get (us.size () - 1);
          v2s.clipRange = new Range2D (us3.xmin, us3.ymin, us3.xmax, us3.ymax);
          add (v2s);
        }
      } else if (orientation.compareTo ("xz") == 0)
      {
        // Same chord-to-axis mapping as for spheres in the xz view.
        int ori = 0;
        if (cy.chordDirection == -1) ori = -1;
        if (cy.chordDirection == 1) ori = 1;
        if (cy.chordDirection == -3) ori = -2;
        if (cy.chordDirection == 3) ori = 2;
        if (debug) screen.println (" orientation" + cy.cylinderDirection);
        if (debug) screen.println (" and 2d ori " + ori);
        if (cy.cylinderDirection == 1)
        {
          View2DShape v2s = new View2DShape (metric, cy.xmin + offx + cy.origin [0],
            cy.xmax + offx + cy.origin [0],
            cy.zbase - cy.rad + offz + cy.origin [2],
            cy.zbase + cy.rad + offz + cy.origin [2],
            force2DSphereCircular, cy, ori);
          UnitStack us3 = us.get (us.size () - 1);
          v2s.clipRange = new Range2D (us3.xmin, us3.zmin, us3.xmax, us3.zmax);
          add (v2s);
        } else if (cy.cylinderDirection == 2)
        {
          if (debug) screen.ffln ("  in xz with cylinderDirection 2");
          if (debug) screen.ffln ("     cell ori is " + ori);
          if (debug) screen.ffln ("   chord is " + cy.chord);
          // In the xz view a y-directed cylinder is seen end-on and becomes a circle at xbase,
          // zbase.
          View2DShape v2s = new View2DShape (metric, cy.xbase + offx + cy.origin [0],
            cy.zbase + offz + cy.origin [2],
            cy.rad,
            force2DSphereCircular, cy, ori);
          UnitStack us3 = us.get (us.size () - 1);
          v2s.clipRange = new Range2D (us3.xmin, us3.zmin, us3.xmax, us3.zmax);
          add (v2s);
          if (debug) cy.print (System.out);
        } else if (cy.cylinderDirection == 3)
        {
          View2DShape v2s = new View2DShape (metric, cy.xbase - cy.rad + offx + cy.origin [0],
            cy.xbase + cy.rad + offx + cy.origin [0],
            cy.zmin + offz + cy.origin [2],
            cy.zmax + offz + cy.origin [2],
            force2DSphereCircular, cy, ori);
          UnitStack us3 = us.get (us.size () - 1);
          v2s.clipRange = new Range2D (us3.xmin, us3.zmin, us3.xmax, us3.zmax);
          add (v2s);
        }
      } else if (orientation.compareTo ("yz") == 0)
      {
        int ori = 0;
        if (cy.chordDirection == -2) ori = -1;
        if (cy.chordDirection == 2) ori = 1;
        if (cy.chordDirection == -3) ori = -2;
        if (cy.chordDirection == 3) ori = 2;
        if (cy.cylinderDirection == 1)
        {
          // In the yz view an x-directed cylinder is seen end-on and becomes a circle at ybase,
          // zbase.
          View2DShape v2s = new View2DShape (metric, cy.ybase + offy + cy.origin [1],
            cy.zbase + offz + cy.origin [2],
            cy.rad,
            force2DSphereCircular, cy, ori);
          UnitStack us3 = us.get (us.size () - 1);
          v2s.clipRange = new Range2D (us3.ymin, us3.zmin, us3.ymax, us3.zmax);
          add (v2s);
        } else if (cy.cylinderDirection == 2)
        {
          View2DShape v2s = new View2DShape (metric, cy.ymin + offy + cy.origin [1],
            cy.ymax + offy + cy.origin [1],
            cy.zbase - cy.rad + offz + cy.origin [2],
            cy.zbase + cy.rad + offz + cy.origin [2],
            force2DSphereCircular, cy, ori);
          UnitStack us3 = us.get (us.size () - 1);
          v2s.clipRange = new Range2D (us3.ymin, us3.zmin, us3.ymax, us3.zmax);
          add (v2s);
          if (debug) cy.print (System.out);
        } else if (cy.cylinderDirection == 3)
        {
          View2DShape v2s = new View2DShape (metric, cy.ybase - cy.rad + offy + cy.origin [1],
            cy.ybase + cy.rad + offy + cy.origin [1],
            cy.zmin + offz + cy.origin [2],
            cy.zmax + offz + cy.origin [2],
            force2DSphereCircular, cy, ori);
          UnitStack us3 = us.get (us.size () - 1);
          v2s.clipRange = new Range2D (us3.ymin, us3.zmin, us3.ymax, us3.zmax);
          add (v2s);
        }
      } else
      {
        throw new Exception ("Error: Cannot deal with orientation " + orientation);
      }
    }

  } 


  /**
   * Appends without duplicate checking, and an existing order array is not extended to include the
   * new shape.
   */
  void add (View2DShape v2s)
  {
    shapes.add (v2s);
  } 


  /**
   * Recomputes the view-plane bounding box over every vertex pair of every shape. It starts from
   * plus and minus 1e32, so with no shapes the limits stay at those sentinels.
   */
  void getLimits ()
    //---------------
  {
    limit [0] = 1.e32;
    limit [1] = -1.e32;
    limit [2] = 1.e32;
    limit [3] = -1.e32;

    for (int j = 0; j < shapes.size (); j++)
    {
      View2DShape v2s = shapes.get (j);
      // param holds x,y pairs, so an odd trailing entry would be ignored.
      int n = v2s.param.length / 2;
      for (int i = 0; i < n; i++)
      {
        if (limit [0] > v2s.param [i * 2]) limit [0] = v2s.param [i * 2];
        if (limit [1] < v2s.param [i * 2]) limit [1] = v2s.param [i * 2];
        if (limit [2] > v2s.param [i * 2 + 1]) limit [2] = v2s.param [i * 2 + 1];
        if (limit [3] < v2s.param [i * 2 + 1]) limit [3] = v2s.param [i * 2 + 1];
      }
    }

  }


  /**
   * Computes the linear map from view coordinates to pixels, i = a*x + b and j = c*y + d, which
   * fits the shapes' bounding box into the frame with the same scale on both axes and then records
   * it for the current unit and orientation.
   */
  void normalize ()
    //---------------
  {
    getLimits ();

    if (debug) screen.ffln (" in normalize()  X limits are " + limit [0] + " and " + limit [1]);
    if (debug) screen.ffln ("  Y limits are " + limit [2] + " and " + limit [3]);

    //  Note that the y axis in java is down, while in "normal people" math
    //    the positive y axis is up
    metric.width = metric.jframe.getWidth();
    // The drawing box is 5% to 85% of the frame in each direction.
    metric.height = metric.jframe.getHeight();
    metric.ilimit [0] = metric.width * .05;
    metric.ilimit [1] = metric.width * .85;
    metric.ilimit [2] = metric.height * .05;
    metric.ilimit [3] = metric.height * .85;

    if (debug) screen.ffln ("  I limits are " + metric.ilimit [0] + " and " + metric.ilimit [1]);
    if (debug) screen.ffln ("  J limits are " + metric.ilimit [2] + " and " + metric.ilimit [3]);

    //  Now normalize
    metric.a = ( (metric.ilimit [1] - metric.ilimit [0]) / (limit [1] - limit [0]));
    // b places xmin at the left edge of the pixel box.
    metric.b = metric.ilimit [0] - metric.a * limit [0];
    // c is negative because pixel rows grow downward: ymin maps to the bottom row ilimit[3] and
    // ymax to the top row ilimit[2].
    metric.c = (metric.ilimit [3] - metric.ilimit [2]) / (limit [2] - limit [3]);
    metric.d = metric.ilimit [3] - metric.c * limit [2];

    //  Use the smaller scale on both axes and center along the other axis
    if (metric.a > -metric.c)
    {
      // The x scale is the larger one, so it is reduced to the y scale and x is centred. For
      // example, a 1000 by 500 frame gives an x box of 50 to 850 and a y box of 25 to 425. With
      // data from 0 to 10 on both axes, a is 80 and c is -40. So a becomes 40, and b = 450 - 40*5
      // = 250, mapping x 0 to 250 and x 10 to 650.
      metric.a = -metric.c;
      metric.b = (metric.ilimit [0] + metric.ilimit [1]) / 2.
        - metric.a * (limit [0] + limit [1]) / 2.;
    } else
    {
      // Otherwise y takes the x scale and is centred vertically in the same way.
      metric.c = -metric.a;
      metric.d = (metric.ilimit [2] + metric.ilimit [3]) / 2.
        - metric.c * (limit [2] + limit [3]) / 2.;
    }

    if (debug) screen.ffln ("  a = " + metric.a);
    if (debug) screen.ffln ("  b = " + metric.b);
    if (debug) screen.ffln ("  c = " + metric.c);
    if (debug) screen.ffln ("  d = " + metric.d);

    //  Keep tabs on the scaling parameters
    metric.aold [metric.iunit] [metric.iorient] = metric.a;
    // These arrays are indexed by unit and orientation, so each view keeps its own scale.
    metric.bold [metric.iunit] [metric.iorient] = metric.b;
    metric.cold [metric.iunit] [metric.iorient] = metric.c;
    metric.dold [metric.iunit] [metric.iorient] = metric.d;
  }

  /**
   * One nesting level of the traversal: the unit, its accumulated offset, and its box in global
   * coordinates, which trimLastUnitStack later narrows.
   */
  class UnitStack 
    //=====================
    //  This class exists just to allow us to propagate our unit
    //   limits. These limits are in global coordinates.
{
    Unit unit;
    double offx;
    double offy;
    double offz;
    double xmin, xmax;
    double ymin, ymax;
    double zmin, zmax;

  /**
   * The box is the unit's own extent shifted by the offset. A unit named "0" instead gets a box
   * from -1e6 to 1e6 on every axis, so its shapes are effectively unclipped.
   */
  UnitStack (Unit unit1, double offx1, double offy1, double offz1)
  {
    unit = unit1;
    offx = offx1;
    offy = offy1;
    offz = offz1;
    xmin = offx + unit.xmin; 
    xmax = offx + unit.xmax;
    ymin = offy + unit.ymin;
    ymax = offy + unit.ymax;
    zmin = offz + unit.zmin;
    zmax = offz + unit.zmax;
    if ("0".equals (unit.name))
    {
      xmin = -1.e+6; 
      xmax = 1.e+6;
      ymin = -1.e+6;
      ymax = 1.e+6;
      zmin = -1.e+6;
      zmax = 1.e+6;
    }
  }

  void print ()
    //-----------
  {
    // Prints the unit number, the offset and the current box through the formatted ffln call of
    // LimitedPrintStream.
    screen.ffln (" Unit @ii offset @fff.fff @fff.fff @fff.fff  Range @fff.fff @fff.fff * @fff.fff @fff.fff * @fff.fff @fff.fff ",
      unit.number, offx, offy, offz, xmin, xmax, ymin, ymax, zmin, zmax);
  }
}

  /**
   * Dumps every stack entry from the master unit outward; it is static because the stack is shared
   * by all views.
   */
  static void printUnitStack ()
    //-----------------------------
  {
    System.out.println ("\n*****  Current unit stack   ***");
    for (int i = 0; i < us.size (); i++) us.get (i).print ();
  }

  /**
   * Intersects the newest entry's box with its parent's box on all three axes. It needs at least
   * two entries, which add guarantees by calling it only when the stack size is above one.
   */
  void trimLastUnitStack ()
    //-----------------------------
  {
    //  Clip the limits of the newest unit to those of the enclosing unit.
    UnitStack last = us.get(us.size() - 1);
    // The parent has already been trimmed against its own parent, so each box lies inside every
    // enclosing box.
    UnitStack entry = us.get(us.size() - 2);
    if(entry.xmin > last.xmin) last.xmin = entry.xmin;
    if(entry.ymin > last.ymin) last.ymin = entry.ymin;
    if(entry.zmin > last.zmin) last.zmin = entry.zmin;
    if(entry.xmax < last.xmax) last.xmax = entry.xmax;
    if(entry.ymax < last.ymax) last.ymax = entry.ymax;
    if(entry.zmax < last.zmax) last.zmax = entry.zmax;
  }

}

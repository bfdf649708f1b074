import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;

//--------------------------------------------------------------------
// Shapes can be specified by supplying a variety of parameters,
// depending on the shape.
//
// xmin, xmax, ymin, ymax, isHole
//
// --or--
//
// xcen, ycen, radius, isHole
//
// Finally, there is an isInside(x,y) method that returns true if a point
// is in the solid area of a shape. This algorithm is for arbitrary shapes,
// not just rectangles.

class View2DShape {

  boolean debug;
  Metric metric;
  boolean convertToPolygon = true;
  int resolutionOfCircle = 100;

  double[] param = new double[1];
  double xcen, ycen, radius; // For a circle or ellipse

  boolean isHole;
  Cell cell;

  double area = 0.0;
  int orientation = 0;
  double chord = 0;

  Polygon basePoly;
  
  Range2D clipRange = null;

  /**
   * The param array is shared with s2, not copied. Centre and radius stay -1, so no centre marker
   * is drawn, and area, basePoly and clipRange are not carried over.
   */
  View2DShape(View2DShape s2) {
    xcen = -1;
    ycen = -1;
    radius = -1;
    isHole = false;
    metric = s2.metric;
    param = s2.param;
    isHole = s2.isHole;
    cell = s2.cell;
    orientation = s2.orientation;
    chord = s2.chord;
  }

  View2DShape(
      Metric metric, double xmin, double xmax, double ymin, double ymax,
      boolean isHole, Cell cell, int orientation
  ) throws Exception {
    xcen = -1;
    ycen = -1;
    radius = -1;
    this.isHole = false;
    this.metric = metric;
    chord = cell.chord;
    this.orientation = orientation;
    this.cell = cell;
    this.isHole = isHole;
    param = new double[4];
    param[0] = xmin;
    param[1] = xmax;
    param[2] = ymin;
    param[3] = ymax;

    // The area is taken from the bounds before param is replaced by corner pairs.
    area = (xmax - xmin) * (ymax - ymin);
    if (convertToPolygon) convertRectangleToPolygon();

  } // View2DShape constructor
  
  /**
   * Corners go (xmin,ymin), (xmin,ymax), (xmax,ymax), (xmax,ymin). After this, param holds x,y
   * pairs, and basePoly truncates them to ints.
   */
  void convertRectangleToPolygon() throws Exception {
    double [] x = new double[8];
    x[0] = param[0];
    x[1] = param[2];
    
    x[2] = param[0];
    x[3] = param[3];

    x[4] = param[1];
    x[5] = param[3];

    x[6] = param[1];
    x[7] = param[2];
    
    param = x;
    basePoly = new Polygon();
    for (int i=0; i<param.length/2; i++) basePoly.addPoint((int)param[2*i], (int)param[2*i+1]);
  }
  
  /**
   * Trapezoid sum over every edge, including the closing edge from the last vertex back to the
   * first, so param must hold x,y vertex pairs. The sign depends on vertex order. For the
   * rectangle 0..2 by 0..1 in convertRectangleToPolygon order, only the top edge adds anything:
   * 1*2 = 2.
   */
  double findArea() {
    double sum = 0.;
    for (int i=0; i<param.length/2-1; i++) {
      double dx = param[2*i+2] - param[2*i];
      sum += (param[2*i+1]+param[2*i+3])/2 * dx;
    }
    double dx = param[0] - param[param.length-2];
    sum += (param[1] + param[param.length-1])/2 * dx;
    return sum;
  }
  
  /**
   * Expects param as xcen, ycen, radius. The negative step traces the points clockwise, starting
   * half a step above angle 0: for 100 points the step is 3.6 degrees and the start is 1.8.
   */
  void convertCircleToPolygon() throws Exception {
    double [] x = new double[2*resolutionOfCircle];
    double theta = -2*Math.PI/resolutionOfCircle;
    double phi = -theta/2.;
    for (int i=0; i<resolutionOfCircle; i++) {
      x[2*i] = param[0] + param[2]*Math.cos(phi);
      x[2*i+1] = param[1] + param[2]*Math.sin(phi);
      phi += theta;
    }
    param = x;
    basePoly = new Polygon();
    for (int i=0; i<param.length/2; i++) basePoly.addPoint((int)param[2*i], (int)param[2*i+1]);
  }
  
  // Constructor for circles
  
  View2DShape(
      Metric metric, double xcen, double ycen, double radius,
      boolean isHole, Cell cell, int orientation
  )
  throws Exception {
    this.metric = metric;
    chord = cell.chord;
    this.orientation = orientation;
    if (debug) metric.screen.ffln(" y Orientation is "+this.orientation);
    if (debug) metric.screen.ffln(" y Chord is "+chord);
    this.cell = cell;
    this.isHole = isHole;
    param = new double[3];
    param[0] = xcen;
    param[1] = ycen;
    param[2] = radius;
    
    this.xcen = xcen;
    this.ycen = ycen;
    this.radius = radius;
    area = Math.PI * radius * radius;
    // Any nonzero orientation halves the area, though the polygon still traces the full circle.
    if (this.orientation != 0.) area /= 2.;
    if (convertToPolygon) convertCircleToPolygon();

  } // View2DShape Constructor for Circle
  
  // Constructor for a hexagon, drawn as a six-sided outline.
  // The boolean argument only selects this constructor.
  View2DShape(
      Metric metric, double xcen, double ycen, double radius,
      boolean isHole, Cell cell, int orientation, boolean isHexagon
  )
  throws Exception {
    this.metric = metric;
    chord = cell.chord;
    this.orientation = orientation;
    if (debug) metric.screen.ffln(" y Orientation is "+this.orientation);
    if (debug) metric.screen.ffln(" y Chord is "+chord);
    this.cell = cell;
    this.isHole = isHole;

    this.xcen = xcen;
    this.ycen = ycen;
    // All six vertices lie at distance h = 2r/sqrt(3) from the centre, with flat sides at x =
    // centre plus or minus r. For r=1, h is about 1.155 and the area 3*r*h is about 3.464, the
    // regular hexagon value 2*sqrt(3)*r*r.
    double h = radius*Math.sqrt(4./3.);
    param = new double[12];
    int i=0*2; param[i] = this.xcen - radius; param[i+1] = this.ycen + h/2.; i+=2;
    i=1*2; param[i] = this.xcen; param[i+1] = this.ycen + h; i+=2;
    i=2*2; param[i] = this.xcen + radius; param[i+1] = this.ycen + h/2.; i+=2;
    i=3*2; param[i] = this.xcen + radius; param[i+1] = this.ycen - h/2.; i+=2;
    i=4*2; param[i] = this.xcen; param[i+1] = this.ycen - h; i+=2;
    i=5*2; param[i] = this.xcen - radius; param[i+1] = this.ycen - h/2.; i+=2;
    basePoly = new Polygon();
    for (i=0; i<param.length/2; i++) basePoly.addPoint((int)param[2*i], (int)param[2*i+1]);
    area = 3.*radius*h;

  } // View2DShape Constructor for hexagon

  // -------------------------------------------------------------
  // Print the shape. Useful for debugging.

  void print() {
    for (int i=0; i<param.length; i++)
      metric.screen.ffln("     Parameter @ii is @fff.ffff ",i+1,param[i]);
    metric.screen.ffln("    Area: "+area);
  } // print

  //------------------------------------------------------------------
  // set clip to the clipRange

  boolean setClip(Graphics g) {
    if (clipRange==null) {
      if (debug) System.out.println(" clipRange is null");
      g.setClip(-100,-100,10000,10000); // default
      return true;
    }
    if (debug) System.out.println(" DEBUG PRINT IN VIEW2DSHAPE for shape:");
    if (debug) print();
    if (debug) System.out.println("  with clip ranges of "+
        clipRange.xmin+" "+clipRange.xmax+" "+clipRange.ymin+" "+clipRange.ymax);
    // The top edge comes from ymax. ny = c*(ymin-ymax) is positive only when c is negative. The
    // two extra pixels widen the clip.
    int x1 = (int)(metric.a*clipRange.xmin + metric.b);
    int y1 = (int)(metric.c*clipRange.ymax + metric.d);
    int nx = (int)(metric.a*(clipRange.xmax-clipRange.xmin));
    int ny = (int)(metric.c*(clipRange.ymin-clipRange.ymax));
    if (debug) System.out.println(" xmin "+clipRange.xmin+" ymax "+clipRange.ymax+" a "+metric.a+" c "+metric.c);
    g.setClip(x1,y1,nx+2,ny+2);
    if (debug) System.out.println(" Setting clip to "+x1+" "+y1+" "+nx+" "+ny);
    // Always true in this code, so the early returns in the plot methods are never taken.
    return true;
  }

  // -------------------------------------------------------------
  // For debugging and to see the overall geometry, we can plot a
  // generic outline for the shape.
  
  void plotOutline(Graphics g) {
    if (!setClip(g)) return;
    if (debug) metric.screen.ffln("  Plotting outline of next shape ");
    Polygon p = new Polygon();
    for (int i=0; i<param.length/2; i++)
      p.addPoint((int)(metric.a*param[2*i]+metric.b),
                 (int)(metric.c*param[2*i+1]+metric.d));
    g.setColor(Color.black);
    g.drawPolygon(p);
    if (metric.showLittleCircles) {
      // A centre of -1 marks shapes built without one, namely rectangles and copies.
      if (xcen!=-1) {
        g.setColor(Color.black);
        g.drawOval(
            (int)(metric.a*xcen + metric.b)-5,
            (int)(metric.c*ycen + metric.d - 5.),10,10);
      }
    }
  } // plotOutline

  // -------------------------------------------------------------
  // Plot the filled area of the shape

  void plotArea(Graphics g) {
    if (!setClip(g)) return;
    if (debug) metric.screen.ffln("  Plotting next shape ");
    Polygon p = new Polygon();
    for (int i=0; i<param.length/2; i++)
      p.addPoint((int)(metric.a*param[2*i]+metric.b),
                 (int)(metric.c*param[2*i+1]+metric.d));

    Color c = Color.white;
    if (cell.material!=null) if (cell.material[0]!=null) c = cell.material[0].color;
    // White is drawn opaque. Other colours take alpha 255*bright, so bright must stay within 0..1
    // or Color throws.
    if (c==Color.white) g.setColor(c);
    else g.setColor(new Color(c.getRed(),c.getGreen(),c.getBlue(),(int)(255.*metric.bright)));
    g.fillPolygon(p);
  } // plotArea

  // -------------------------------------------------------------
  // isInside method
  // returns true if (xx, yy) is inside the solid part of a shape.
  // this is a very general algorithm, not just for rectangles.

  boolean isInside(double xx, double yy) {
// To find if a point (x0,y0) is in the interior of a shape, use this
// algorithm. Pick any point p on the perimeter of the shape. Move
// around the perimeter lines until you get back to p. Count the number of
// times the perimeter crosses the horizontal line through (x0,y0) to the
// right of (x0,y0).
// If the count is even, then (x0,y0) is outside the shape. If odd, it is inside.

    if (debug) System.out.println("\n************\nIsInside for "+xx+" "+yy);
    double x1=0.,y1=0.,x2,y2; int ncross=0;
    if (debug) System.out.println("  param length is "+param.length);
    // Runs one step past the vertex count so the last edge wraps back to the first vertex. Node 0
    // only loads the starting point.
    for (int node=0; node<param.length/2+1; node++) {
      if (debug) System.out.println("    i = "+node);
      x2 = param[0]; y2 = param[1];
      if (node<param.length/2) {x2 = param[2*node]; y2 = param[2*node+1];}
      if ((node>0)) { if (debug)System.out.println("  Checking "+x1+" "+y1+" "+x2+" "+y2);
        // A horizontal edge lying on yy gives f = 0/0 = NaN, and the NaN comparison below is
        // false, so such an edge is never counted.
        if ((y1-yy)*(y2-yy)<=0.) {
          if (debug) System.out.println("      Between the ys");
          double f = (yy-y1)/(y2-y1);
          double xcomp = x1 + f*(x2-x1);
          if (xcomp>xx) ncross++;
          if (debug) System.out.println("  frac is "+f+" so xcomp is "+xcomp);
          if (debug) System.out.println("  count is now "+ncross);
        }
      }
      x1 = x2; y1 = y2;
    }
    // An even crossing count means outside.
    if (ncross==ncross/2*2) return false;
    else return true;
  } // View2DShape.isInside

  //-------------------------
} // View2DShape

/*
 * Displays two-dimensional cuts of the units read from a criticality input deck in a Swing window
 * and lets the user measure and annotate them. When the first non-quoted line of the deck does not
 * start with a recognised =csas header, the deck is treated as MCNP and first translated into a
 * csas25-style deck. restart builds everything in a fixed order: the input name, the colors, the
 * Oktoc model, the material colors, the per-unit pixel mappings, the frame and its listeners, and
 * finally an optional saved .metric session. Model coordinates map to pixels as pixel x = a*x + b
 * and pixel y = c*y + d. The key handlers pan and zoom by changing a, b, c and d and copying them
 * into aold, bold, cold and dold for the current unit and orientation; paint inverts the mapping
 * to snap the cursor and rebuild the red selected markup, while the mouse handlers move markups
 * between drawnLine and the blue list draw.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.Vector;
import java.util.jar.JarFile;

import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The panel is both the drawing surface and the holder of all viewer state. The key and mouse
 * listeners created in restart read and write its fields directly, and paint reads the same
 * fields, so any change to the mapping or the markup lists shows on the next repaint.
 */
class Metric extends JPanel {
  /**
   * Set only by translateMCNPtoOktoc. Holds the parsed MCNP cells, materials and universes that
   * the deck-writing helpers below work from.
   */
  MCNP mcnp;
  /**
   * One Lattice for each MCNP cell with latticeType 1, built by buildLattices and cleared at the
   * start of each translation. putOutUnit looks lattices up by number, and the array block of the
   * translated deck walks this list.
   */
  Vector<Lattice> lattice = new Vector<Lattice>();
  /**
   * Records each (MCNP material, density) pair already given a mixture number by getUniqueNumber.
   * It is cleared at the start of each translation so numbering starts fresh.
   */
  Vector <KenoMat> km     = new Vector<KenoMat>();
  /**
   * The cursor in model coordinates, computed in paint and replaced by the snap point pclose
   * whenever one exists. The double-click recentering uses the value left by the last paint.
   */
  double rposx, rposy;
  boolean showLittleCircles = false;


  /**
   * The selected markup is never in this list. Selecting one removes it from here into drawnLine,
   * and committing, cycling or selecting another puts the old one back with a blue color.
   */
  Vector<DrawnLine> draw = new Vector<DrawnLine>();  // holds the list of lines drawn
  /**
   * lpwA is the menu window opened by 'a' and lpwK the output window created by RunOktoc. Closing
   * the main frame disposes whichever of the two exists.
   */
  LimitedPrintWindow lpwA, lpwK;
  Metric me; // a surrogate for "this" that can be passed to other class constructors

  String[] argsOriginal;  // so they can be used to restart the case
  Oktoc oktoc;
  /**
   * Opened from "NE421.jar" relative to the working directory on every restart. It supplies the
   * Material.colors table and is handed to the MCNP reader.
   */
  public JarFile jar; // The collection of all input files
  boolean showDimensions = true,
          csas5 = true;

  Rectangle clip0; // Used by the "debug paint" to see where the clip is
  String latestTitle; // Only changes when a different metric file is selected.

  /**
   * The alpha applied by changeAlpha to every color slot except 0, kept between 0.05 and 1. It is
   * also the starting scale in generateColors and is saved to the metric file.
   */
  float bright = 1.f;
  DrawnLine closestDrawnLine, drawnLine, lastDrawRemoved;   // drawnLine is red; others are blue
  /**
   * outline is toggled by 'c'. baseOnCenter is cleared at the start of each closestSurfacePoint
   * call.
   */
  boolean outline = false, baseOnCenter = false;
  /**
   * dlcount is the index in draw where the last n/N cycle stopped; it is set to -1 so the next
   * step starts from the ends of the list. but is the mouse button of the current press, and -1
   * once the button is released.
   */
  int dlcount = 0, but = -1;
  JFrame jframe;  // needed inside paint
  /**
   * snap turns on the surface-snapping circle and the straightening of nearly horizontal or
   * vertical lines while dragging. drawingArrow, toggled by 't', turns that straightening off and
   * changes the title text.
   */
  boolean snap = true, drawingArrow = false;
  /**
   * Cached View2D objects indexed [unit][orientation]. Only the 'x' key stores into this cache;
   * 'y', 'Y' and 'g' build a new view each time.
   */
  View2D view[][]; // different views of every unit
  /**
   * getUnique scans only the first nUnique entries and answers 0 when no entry matches.
   */
  int unique[] = new int[1000], nUnique = 0;
  /**
   * Slot 0 is white and slots 1 and up are generated or read colors. Material at list index i is
   * given slot i+1, both in setColorsBasedOnMaterials and in readMetricFile.
   */
  Color colors[] = new Color[100]; // They are set to be up-to-100 material numbers
  /**
   * RGB components of each color slot without alpha. changeAlpha rebuilds colors from these rows
   * with the current bright as alpha, and 'w' saves them, so the rows must match the slots of
   * colors.
   */
  float original[][] = new float[100][3];
  int fontSize = 12;

  int iunit = 0; // the initial view will be of the global unit
  /**
   * The nearest surface point or circle center in model coordinates, recomputed by every paint. It
   * is null when nothing lies within 5 pixels, and a press while it is set starts a new markup at
   * that point.
   */
  Point2D pclose = null;
  String title;
  /**
   * orientArray is indexed by iorient and cycled by 'x'. measureArray is indexed by each markup's
   * measure field, which 'd' cycles through 0, 1, 2 and back to 0.
   */
  String orientArray[] = {"xy", "xz", "yz"},
         measureArray[] = {"cm", "in", "ft"};
  /**
   * Running product of the zoom factors applied in each orientation. Each ctrl-up multiplies it by
   * 1.1 and each ctrl-down by 1/1.1, so equal numbers of both return it to 1.
   */
  double orientMult[] = {1., 1., 1.};
  int imeasure = 0, // which type of measurement unit to show
      iorient = 0;
  double pixelLength = 0.;


  /**
   * Must be kept in step with iorient; the 'x' handler updates both together. With iorient
   * starting at 0 this starts as "xy".
   */
  String orient = orientArray[this.iorient];

  /**
   * rootx and rooty offset the screen center computed in paint from half the frame size.
   */
  int rootx = 0, rooty = 0, posx = 0, posy = 0;  // posx and posy are the mouse position in pixels
  double posxSmooth, posySmooth,   // the edge of the snap
         basex = 0, basey = 0;  // start of the current movement
  /**
   * Read from the frame, not the panel, at every paint. Zooming and double-click recentering use
   * half of these as the screen center.
   */
  int width = 0, height = 0;
  int xcenter = 0, ycenter = 0;
  double factor = 1.;
  boolean debug = false, dragging = false;
  Hole currentHole = null;
  Unit currentUnit = null;
  Cell currentCell;
  Cell cellPrevious;
  int matToke = 0;

  public LimitedPrintStream screen = new LimitedPrintStream(System.out);

  int perturbations = 1;
  int CIRCLE = 0,
          RECTANGLE = 1,
          POLYGON = 2;

  View2D currentView;


  double ilimit[] = new double[4];

  // pixel x = a*x + b, pixel y = c*y + d; the *old arrays keep them for every unit and orientation
  double a, b, c, d,
         aold[][], bold[][], cold[][], dold[][];


  /**
   * Any exception while building the viewer is printed and the process exits with status 0.
   */
  public static void main(String args[]) {

    try {
      new Metric(args);
    }
    catch (Exception e) {
      e.printStackTrace(System.out);
      System.exit(0);
    }
  }

  /**
   * args[0] must name the input deck, with or without extension. An empty array fails inside
   * restart, and main then prints the exception and exits.
   */
  Metric(String args[]) throws Exception { // constructor

    // Inside the anonymous listeners "this" means the listener, so they use me when a Metric must
    // be passed to View2D.
    me = this;
    // Sized once here. restart copies the given arguments into it, so 'f' can pass it back in to
    // reload the deck under the names first given.
    this.argsOriginal = new String[args.length];
    restart(args);

  }


  /**
   * The steps run in a fixed order: colors before the model so material colors have defaults, the
   * model before the per-unit arrays whose size is the unit count, and the frame before normalize
   * and the saved session. Each call builds a new frame with new key and window listeners, while
   * the mouse listeners on the panel are added only once.
   */
  void restart(String args[]) throws Exception {// read the input file(s) and start over
    int i;
    for (i = 0; i < args.length; i++) {
      this.argsOriginal[i] = args[i]; // save them copy them
    }
    args = args.clone(); // the names below change in the copy, so 'f' reloads the deck as given
    // Opening the jar is required. A missing jar throws, which ends the program when called from
    // the constructor and is silently ignored when 'f' calls this.
    this.jar = new JarFile("NE421.jar");
    // The expanded name is the window title and the base of the .metric file read below. For
    // example, an argument "core" with only core.inp on disk gives "core.inp" and the session file
    // "core.inp.metric".
    String inputFile = Metric.expandInputFile(args[0]);

    // Generated before the model is read because setColorsBasedOnMaterials falls back to
    // colors[i+1] for any material it cannot find in the table.
    this.colors = this.generateColors(100, this.bright);

    // args[0] now holds the expanded name; argsOriginal keeps the name as given.
    args[0] = Metric.expandInputFile(args[0]);

    // Only the first line that does not start with an apostrophe decides the type; anything not
    // starting with one of the recognised =csas prefixes is handled as MCNP.
    String csasType = findCSASType(args[0]);
    if (csasType.compareTo("mcnp") == 0) {

      JOptionPane.showMessageDialog(null, "\n\n  This appears to be an MCNP input file. Attempting to translate MCNP input"
              , "Switching to MCNP-to-KENO translation", JOptionPane.INFORMATION_MESSAGE);
      // The translated deck is written to disk and its name replaces args[0], so the Oktoc model
      // below is built from the translated file rather than the MCNP one.
      args[0] = this.translateMCNPtoOktoc(args); // args in, and write the translated oktoc input format
      this.oktoc = new Oktoc(args);
    }
    else {
      this.oktoc = new Oktoc(args);
    }


    System.out.println("\n *********** Back from Oktoc input read ****\n");
    Vector<Color> colorList = new Vector<Color>();
    // Reset here after any translation, so both the title and the default .metric name follow the
    // deck name as given.
    this.title = inputFile;
    this.latestTitle = title;
    try {
      // Looks up each material by name in the Material.colors table inside the jar. A failure here
      // only shows a dialog; materials keep their generated colors.
      this.setColorsBasedOnMaterials(new Koffi("Material.colors", this.jar));
    }
    catch (Exception e) {
      this.screen.ffln("\n" + e.toString());

      JOptionPane.showMessageDialog(null, "\n\n" + e.toString()
              + "\n\n  (This is NOT fatal.  I just can't set colors as well. Press OK to continue.)"
              , "Error in setting material colors", JOptionPane.INFORMATION_MESSAGE);

    }

    if (this.debug) {
      System.out.println(" There are " + this.oktoc.units.size() + " units");
    }
    for (i = 0; i < this.oktoc.units.size(); i++) {
      if (this.debug) {
        this.oktoc.units.get(i).print(this.screen);
      }
    }
    this.screen.ffln("\n\n **********  BACK FROM PRINTING UNITS ***********");

    // Just in case the user wants to collect a,b,c,d of an entire run, collect all of them here, using large negative numbers as defaults
    this.view = new View2D[this.oktoc.units.size()][3]; // 3 for the xy,xz,yz orientation
    // Indexed [unit][orientation]. A value above -999999 in aold marks a saved mapping for that
    // cut; only aold is tested before reuse.
    this.aold = new double[this.oktoc.units.size()][3];
    this.bold = new double[this.oktoc.units.size()][3];
    this.cold = new double[this.oktoc.units.size()][3];
    this.dold = new double[this.oktoc.units.size()][3];

    // -1000000 acts as the "never shown" marker that the 'x' and 'y' handlers test against,
    // choosing normalize instead of reusing a mapping.
    for (int ii = 0; ii < this.oktoc.units.size(); ii++) {
      for (int j = 0; j < 3; j++) {
        this.aold[ii][j] = -1000000.;
        this.bold[ii][j] = -1000000.;
        this.cold[ii][j] = -1000000.;
      }
    }

    // Stops with iunit and currentUnit at the global unit, so the first cut shown is of the whole
    // model.
    for (this.iunit = 0; this.iunit < this.oktoc.units.size(); this.iunit++) { // start out with the global unit
      this.currentUnit = this.oktoc.units.get(this.iunit);
      if (this.currentUnit == this.oktoc.globalUnit) {
        break;
      }
    }

    // This first view is not stored in the view cache; a later 'x' builds and caches its own.
    this.currentView = new View2D(this.me, this.orient, this.currentUnit); // displays one of the units as an xy, xz or yz cut

    // On a reload the old frame and its key listeners are dropped with it, so the listeners added
    // below are not doubled.
    if (this.jframe != null) {
      this.jframe.dispose();  // so it can be re-started
    }
    this.jframe = new JFrame("Image processing");
    this.jframe.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    this.setVisible(true);
    this.jframe.add(this);
    this.jframe.setSize(1200, 800);
    this.jframe.setVisible(true);
    // Runs after the frame is visible and sized; a saved mapping from the .metric file then
    // overwrites only the saved arrays.
    this.currentView.normalize();
    try {
      // A missing file is expected and ignored. readMetricFile also swallows its own errors, so a
      // damaged file leaves whatever it had loaded before the failure.
      this.readMetricFile(inputFile + ".metric"); // might restore earlier metric session
    }
    catch (java.io.FileNotFoundException e2) {
      // Don't worry. It just isn't there.
    }

    // close the auxiliary print windows together with the main frame
    jframe.addWindowListener(
            new WindowAdapter() {
              // Only the two auxiliary windows are closed here; the frame itself is disposed by
              // its close operation.
              public void windowClosing(WindowEvent e) {
                if (lpwA != null) {
                  lpwA.dispose();
                }
                if (lpwK != null) {
                  lpwK.dispose();
                }
              }
            });

    // Listens on the frame, not the panel. keyTyped handles the letter commands and keyPressed the
    // arrows and Delete; the letter tests are separate ifs, and every key ends with a repaint.
    this.jframe.addKeyListener(// define what happens when you type a key
            new KeyListener() {
              public void keyTyped(KeyEvent e) {
                int q;

                char key = e.getKeyChar();
                // Each press opens a new window, and lpwA then refers only to the newest one.
                if (key == 'a') { // show the menu

                  StringBuffer sb = new StringBuffer();

                  sb.append("  a    Show this menu\n");
                  sb.append("  b    Reduce ALL material color density by 5% (but no lower than 5%)\n");
                  sb.append("  B    Increase ALL material color density by 5% (but no higher than 100%)\n");
                  sb.append("  c    Add/remove colors\n");
                  sb.append("  d    Change the units between cm, in, and ft\n");
                  sb.append("  e    Add/remove the little circles that mark the center of circles\n");
                  sb.append("  f    Reload the input file\n");
                  sb.append("  g    Switch back to the global unit\n");
                  sb.append("  h\n");
                  sb.append("  i\n");
                  sb.append("  j    Hide/Show markup (dimension and arrows)\n");
                  sb.append("  J    Permanently remove markup (dimension and arrows)\n");
                  sb.append("  k    Perform an Oktoc calculation\n");
                  sb.append("  l    For the cell pointed to ==> Adjust color\n");
                  sb.append("  m    Show the available materials\n");
                  sb.append("  n    Toggle to next markup\n");
                  sb.append("  N    Toggle to previous markup\n");
                  sb.append("  o    Delete the current markup\n");
                  sb.append("  p    Make the current markup permanent\n");
                  sb.append("  q\n");
                  sb.append("  r    Read the measurements and colors from a saved file\n");
                  sb.append("  s    Turn snap on/off\n");
                  sb.append("  t    Toggle between markup type (dimension or material arrows)\n");
                  sb.append("  u    Show the unit number being pointed to\n");
                  sb.append("  v\n");
                  sb.append("  w    Write the measurements and colors to a saved file\n");
                  sb.append("  x    Toggle between (x,y)=>(x,z)=>(y,z) views\n");
                  sb.append("  y    Show the next unit\n");
                  sb.append("  Y    Show the previous unit\n");
                  sb.append("  z    Recover the last measurement erased by an 'o'\n\n");
                  sb.append("  left-arrow    Move display to the left (i.e., move object to the right)\n");
                  sb.append("  right-arrow   Move display to the right\n");
                  sb.append("  up-arrow      Move display up\n");
                  sb.append("  down-arrow    Move display down\n");
                  sb.append("                (For all arrows, if a markup is selected (red), its message will move)\n");
                  sb.append("                (For all arrows, pressing the SHIFT key makes the move larger)\n");
                  sb.append("  ctrl-up-arrow Zoom in\n");
                  sb.append("  ctrl-dn-arrow Zoom out\n");

                  lpwA = new LimitedPrintWindow(950, 800, 16);
                  lpwA.setVisible(true);
                  lpwA.ffln(sb.toString());

                }

                // Each press moves the alpha by 0.05 within the range 0.05 to 1, rebuilding slots
                // 1 and up; slot 0 stays opaque white.
                if (key == 'b') {
                  changeAlpha(-0.05);
                }
                if (key == 'B') {
                  changeAlpha(0.05);
                }
                if (key == 'c') {
                  outline = !outline;
                }
                // Cycles cm, in, ft. With a markup selected only that one changes; otherwise every
                // markup of the current unit and orientation advances one step, so markups that
                // differed keep differing.
                if (key == 'd') {
                  if (drawnLine != null) { // only change this one
                    drawnLine.measure++;
                    if (drawnLine.measure >= measureArray.length) {
                      drawnLine.measure = 0;
                    }
                  }
                  else {
                    for (int n = 0; n < draw.size(); n++) { // advance every markup of this view
                      DrawnLine dl = draw.get(n);
                      if (dl.unit == iunit && dl.orient == iorient) {
                        dl.measure++;
                        if (dl.measure >= measureArray.length) {
                          dl.measure = 0;
                        }
                      }
                    }

                  }

                }
                if (key == 'e') {
                  showLittleCircles = !showLittleCircles;
                  repaint();
                }

                // Reloads with the saved arguments after edits to the deck. Any failure during the
                // reload is swallowed.
                if (key == 'f') { // restart after making changes to the input file
                  try {
                    restart(argsOriginal);
                  }
                  catch (Exception e2) {
                  }
                }
                // Only currentUnit changes here; the y/Y/g block further down also moves iunit,
                // builds the view and restores the mapping.
                if (key == 'g') { // global unit
                  currentUnit = oktoc.globalUnit;
                }
                if (key == 'j') { // toggle off/on hiding the markup
                  showDimensions = !showDimensions;
                  repaint();
                }


                // Removes every stored markup of the current unit and orientation. The n-- keeps
                // the index on the element that slid into the removed slot, so adjacent matches
                // are not skipped. A selected markup is not in draw and survives.
                if (key == 'J') { // PERMANENTLY remove the markup
                  for (int n = 0; n < draw.size(); n++) {
                    DrawnLine dl = draw.get(n);
                    if (dl.unit == iunit && dl.orient == iorient) {
                      draw.remove(n);
                      n--;
                    }
                  }
                  repaint();
                }

                // The run is refused while any of the three error flags of the model is set,
                // listing each flagged kind in the dialog.
                if (key == 'k') { // perform an Oktoc calculation

                  if (oktoc.inputErrors || oktoc.materialErrors || oktoc.geometryErrors) { // open a Dialog box and tell the user that these errors occurred

                    StringBuffer sb = new StringBuffer();
                    sb.append("Not running case because of input errors:\n");
                    if (oktoc.materialErrors) {
                      sb.append("    Material error(s)\n");
                    }
                    if (oktoc.geometryErrors) {
                      sb.append("    Geometry error(s)\n");
                    }
                    if (oktoc.inputErrors) {
                      sb.append("    Other input error(s)\n");
                    }
                    JOptionPane.showMessageDialog(null, sb.toString(), "Oktoc Input Errors", JOptionPane.INFORMATION_MESSAGE);

                  }
                  else {
                    screen.ffln("  Now executing Oktoc   ");
                    // The calculation runs on its own thread, so the viewer stays live while the
                    // output window fills.
                    RunOktoc kCalc = new RunOktoc();
                    // As a daemon the calculation does not keep the JVM alive once all other
                    // threads end, and the low priority favours the event thread.
                    kCalc.setPriority(Thread.MIN_PRIORITY);
                    kCalc.setDaemon(true);
                    Thread.yield();
                    kCalc.start();
                  }

                }

                if (key == 'l') { // change color of THIS material

                  // Uses the topmost shape under the cursor. mouseMaterial answers 0 when no shape
                  // with a material is there, and that number is passed to findMaterialByNumber
                  // unchanged.
                  int matPointedTo = mouseMaterial();
                  Material m = oktoc.findMaterialByNumber(matPointedTo);
                  Color c = null;
                  c = JColorChooser.showDialog(null, "Choose Color for material " + m.number, m.color);
                  if (c != null) {
                    m.color = c; // change the color
                  }
                }
                if (key == 'm') {
                  oktoc.showMaterialsAvailable();
                }

                // The selected markup goes back into draw at the end for 'n' or the front for 'N',
                // and dlcount becomes -1 so stepping starts from an end. dlcount then moves one
                // step with wraparound and keeps moving until it reaches a markup of the current
                // unit and orientation. Example: draw holds 3 markups, only indices 0 and 2 match,
                // dlcount is 0; 'n' tries 1, which fails, then stops at 2.
                if (key == 'n' || key == 'N') { // cycle forward ('n') or backward ('N') through the markups of this view
                  if (debug) {
                    screen.ffln(" Cycle " + (key == 'n' ? "forward" : "backwards"));
                  }
                  if (drawnLine != null) { // throw this one into the mix
                    drawnLine.color = Color.blue;
                    if (key == 'n') {
                      draw.add(drawnLine);
                    }
                    else {
                      draw.add(0, drawnLine);
                    }
                    dlcount = -1; // pick it up and start with the FIRST blue (or the NEXT one)
                  }

                  int countMine = 0;
                  for (q = 0; q < draw.size(); q++) {
                    if (draw.get(q).orient == iorient && draw.get(q).unit == iunit) {
                      countMine++;
                    }
                  }
                  if (debug) {
                    screen.ffln(" countMine is " + countMine);
                  }
                  // Without a match in this view the stepping loops below could never stop, so
                  // they run only when countMine is positive.
                  if (countMine > 0) {
                    if (key == 'n') {
                      dlcount++;
                      if (dlcount >= draw.size()) {
                        dlcount = 0;
                      }
                      if (debug) {
                        screen.ffln(" checking draw " + dlcount);
                      }
                      while (draw.get(dlcount).orient != iorient || draw.get(dlcount).unit != iunit) {
                        dlcount++;
                        if (dlcount >= draw.size()) {
                          dlcount = 0;
                        }
                        if (debug) {
                          screen.ffln(" checking draw " + dlcount);
                        }
                      }
                    }
                    else {
                      dlcount--;
                      if (dlcount < 0) {
                        dlcount = draw.size() - 1;
                      }
                      if (debug) {
                        screen.ffln(" checking draw " + dlcount);
                      }
                      while (draw.get(dlcount).orient != iorient || draw.get(dlcount).unit != iunit) {
                        dlcount--;
                        if (dlcount < 0) {
                          dlcount = draw.size() - 1;
                        }
                        if (debug) {
                          screen.ffln(" checking draw " + dlcount);
                        }
                      }
                    }
                    if (debug) {
                      screen.ffln((key == 'n' ? " Next" : " Previous") + " one in this orientation is " + dlcount);
                    }

                    // The chosen markup becomes red and leaves draw; lastDrawRemoved keeps it so
                    // 'z' can return it if it is later dropped.
                    drawnLine = draw.get(dlcount);
                    drawnLine.color = Color.red;
                    lastDrawRemoved = draw.get(dlcount); // so it can be restored
                    draw.remove(dlcount);
                  }

                } // end of n/N


                // A selected markup is simply dropped and is not kept for 'z'. Otherwise the last
                // entry of draw goes, whatever its unit or orientation, and is kept for 'z'.
                if (key == 'o') {
                  if (drawnLine != null) {  // remove the selected markup first
                    drawnLine = null;
                  }
                  else {
                    if (draw.size() > 0) {
                      lastDrawRemoved = draw.get(draw.size() - 1); // so it can be restored
                      draw.remove(draw.size() - 1);
                    }

                  }

                }
                // Commits the selected markup as blue at the end of draw, leaving nothing
                // selected.
                if (key == 'p') { // make permanent
                  if (drawnLine != null) {
                    drawnLine.color = Color.blue;
                    draw.add(drawnLine);
                    drawnLine = null;
                  }

                }

                if (key == 'r') {
                  maybeReadMetricFile();
                }
                if (key == 's') {
                  snap = !snap;
                }

                if (key == 't') { // toggle between measure-arrow and arrow-to-material
                  drawingArrow = !drawingArrow;
                }

                if (key == 'u') { // show the name of the unit it is in
                  try {
                    JOptionPane.showMessageDialog(null, "\n\nPointing to unit " + mouseUnit(), "Pointed unit", JOptionPane.INFORMATION_MESSAGE);
                  }
                  catch (Exception ex) {
                    JOptionPane.showMessageDialog(null, "(No unit at that point)", "No unit", JOptionPane.INFORMATION_MESSAGE);
                  }

                }
                // The selected markup is committed first so it is written too. Yes writes to
                // latestTitle.metric; No asks for a name, adds ".metric" and makes that name the
                // new latestTitle; Cancel or a blank or cancelled prompt writes nothing.
                if (key == 'w') { // write a "metric" file to checkpoint the markup and colors
                  if (drawnLine != null) {
                    drawnLine.color = Color.blue;
                    draw.add(drawnLine);
                    drawnLine = null;
                  }
                  try {
                    int yesno = 0;
                    int reply = JOptionPane.CANCEL_OPTION; // JOptionPane.YES_OPTION, JOptionPane.NO_OPTION, or JOptionPane.CANCEL_OPTION
                    reply = JOptionPane.showConfirmDialog(null, "\n\n Do you want to write the measurements data to " + latestTitle + ".metric?", "Writing metric data", JOptionPane.YES_NO_CANCEL_OPTION);

                    String filename = latestTitle + ".metric";
                    if (reply == JOptionPane.YES_OPTION) {
                      yesno = 1;
                    }
                    if (reply == JOptionPane.NO_OPTION) {
                      filename = JOptionPane.showInputDialog("Input the name of the file (.metric will be added).\n\n LEAVE BLANK TO CANCEL.");
                      if (filename != null && filename.length() > 0) { // null: the prompt was cancelled
                        yesno = 1;
                        filename += ".metric";
                        latestTitle = filename.substring(0, filename.length() - ".metric".length());

                      }
                    }
                    if (yesno == 0) {
                      screen.ffln(" Cancelled");
                    }
                    else try (LimitedPrintStream lps = new LimitedPrintStream(filename)) { // closed at the end, also on an error

                      // Each of the a, b, c and d blocks has one line per unit holding the three
                      // orientations in xy, xz, yz order; readMetricFile reads each block back as
                      // a flat array indexed unit*3 + orientation.
                      lps.ffln("a = ");
                      for (int unit = 0; unit < oktoc.units.size(); unit++) {
                        lps.ffln(" @f.fffff @f.fffff @f.fffff ", aold[unit][0], aold[unit][1], aold[unit][2]);
                      }
                      lps.ffln("b = ");
                      for (int unit = 0; unit < oktoc.units.size(); unit++) {
                        lps.ffln(" @f.fffff @f.fffff @f.fffff ", bold[unit][0], bold[unit][1], bold[unit][2]);
                      }
                      lps.ffln("c = ");
                      for (int unit = 0; unit < oktoc.units.size(); unit++) {
                        lps.ffln(" @f.fffff @f.fffff @f.fffff ", cold[unit][0], cold[unit][1], cold[unit][2]);
                      }
                      lps.ffln("d = ");
                      for (int unit = 0; unit < oktoc.units.size(); unit++) {
                        lps.ffln(" @f.fffff @f.fffff @f.fffff ", dold[unit][0], dold[unit][1], dold[unit][2]);
                      }

                      // Each markup writes its own numbers; readMetricFile rebuilds one markup
                      // from every 10 numbers, in the same order as the messages below.
                      lps.ffln("draw = ");
                      for (q = 0; q < draw.size(); q++) {
                        DrawnLine dline = draw.get(q);
                        dline.write(lps);
                      }
                      // One quoted line per markup, in draw order, with each newline stored as the
                      // two characters backslash and n. readMetricFile refuses the file when this
                      // count differs from the count of draw entries.
                      lps.ffln("arrowMessages = ");
                      for (q = 0; q < draw.size(); q++) {
                        DrawnLine dline = draw.get(q);
                        lps.print("'");
                        String split[] = dline.arrowMessage.split("\n");
                        for (String s : split) {
                          lps.print(s);
                          lps.print("\\n");
                        }
                        lps.println("'");

                      }

                      // Four numbers per color slot, with alpha always written as 1; the real
                      // alpha is saved once as bright.
                      lps.ffln("colors = ");
                      // Material i is drawn in its own color, which is saved in slot i+1.
                      for (q = 0; q < oktoc.materials.size(); q++) {
                        // Copies each material's current color, including any chosen with 'l',
                        // into the row of its slot, so material q is saved in row q+1.
                        original[q + 1] = oktoc.materials.get(q).color.getRGBColorComponents(null);
                      }
                      for (q = 0; q < colors.length; q++) {
                        colors[q].getComponents(null);
                        lps.ffln(" @.fffff @.fffff @.fffff @.fffff", original[q][0], original[q][1], original[q][2], 1.f);

                      }
                      lps.ffln("bright = " + bright);
                      // A print stream reports write failures only through checkError, so this
                      // turns a failed write into the dialog below; the file is closed either way.
                      if (lps.checkError()) throw new Exception("Could not write " + filename);
                    }
                  }
                  catch (Exception ex) {
                    JOptionPane.showMessageDialog(null, "\n\n" + ex, "The metric file was not written", JOptionPane.INFORMATION_MESSAGE);
                  }

                }
                // Cycles xy, xz, yz and back to xy. The selected markup is dropped rather than
                // returned to draw, the view comes from the cache or is built and cached, and a
                // saved mapping is reused or the view is normalized.
                if (key == 'x') {
                  iorient++;
                  if (iorient >= orientArray.length) {
                    iorient = 0; // return to the beginning
                  }
                  drawnLine = null;

                  orient = orientArray[iorient];
                  try {
                    if (view[iunit][iorient] == null) {
                      view[iunit][iorient] = new View2D(me, orient, currentUnit); // uses that unit and that orientation
                    }
                    currentView = view[iunit][iorient];
                    if (aold[iunit][iorient] > -999999) {
                      a = aold[iunit][iorient];
                      b = bold[iunit][iorient];
                      c = cold[iunit][iorient];
                      d = dold[iunit][iorient];
                      if (debug) {
                        screen.ffln("  Using previous a,b,c,d");
                      }
                    }
                    else {
                      if (debug) {
                        screen.ffln(" renormalizing");
                      }
                      currentView.normalize();
                    }
                  }
                  catch (Exception ex) {
                    JOptionPane.showMessageDialog(null, "\n\nError", "Some sort of error in 'x' option", JOptionPane.INFORMATION_MESSAGE);

                    ex.printStackTrace(screen);
                  }
                }

                // 'y' and 'Y' step through the units with wraparound and 'g' jumps to the global
                // unit. A new View2D is built every time, a saved mapping for this unit and
                // orientation is reused when present, and any error leaves the previous view
                // shown.
                if (key == 'y' || key == 'Y' || key == 'g') { // next unit
                  if (key == 'y') {
                    iunit++;
                    if (iunit >= oktoc.units.size()) {
                      iunit = 0;  // wrap around to the beginning
                    }

                    currentUnit = oktoc.units.get(iunit);
                  }
                  if (key == 'Y') {
                    iunit--;
                    if (iunit < 0) {
                      iunit = oktoc.units.size() - 1;
                    }

                    currentUnit = oktoc.units.get(iunit);
                  }
                  if (key == 'g') {
                    // 'g' finds the global unit by identity in the unit list so iunit indexes the
                    // saved mapping arrays correctly.
                    iunit = oktoc.units.indexOf(oktoc.globalUnit);
                    currentUnit = oktoc.units.get(iunit);
                  }
                  if (debug) {
                    screen.ffln("\n Changing to unit " + iunit + " " + currentUnit.name);
                  }
                  try {
                    currentView = new View2D(me, orient, currentUnit);
                    if (aold[iunit][iorient] > -999999.) {
                      a = aold[iunit][iorient];
                      b = bold[iunit][iorient];
                      c = cold[iunit][iorient];
                      d = dold[iunit][iorient];
                      if (debug) {
                        screen.ffln("  Using previous a,b,c,d");
                      }
                    }
                    else {
                      if (debug) {
                        screen.ffln(" renormalizing");
                      }
                      currentView.normalize();
                    }
                  }
                  catch (Exception ex) {
                  }
                  repaint();

                }
                // Returns the last removed markup as blue. lastDrawRemoved is cleared afterwards,
                // so a second 'z' does nothing.
                if (key == 'z') { // restore the last removed markup
                  if (lastDrawRemoved != null) {
                    lastDrawRemoved.color = Color.blue;
                    draw.add(lastDrawRemoved);
                  }

                  lastDrawRemoved = null;
                }
                repaint();
              }

              // Handles keys that produce no character. Shift chooses the larger pan step; with a
              // markup selected the arrows move its label instead, and ctrl with up or down zooms.
              public void keyPressed(KeyEvent e) {

                int keyCode = e.getKeyCode();

                int shift = 0, ctrl = 0;
                if (e.isShiftDown()) {
                  shift = 1;
                }
                if (e.isControlDown()) {
                  ctrl = 1;
                }

                // This behaves like the 'o' key.
                if (keyCode == KeyEvent.VK_DELETE) { // delete key: remove the current markup
                  if (drawnLine != null) { // This one doesn't restore it
                    drawnLine = null;

                  }
                  else {
                    if (draw.size() > 0) {
                      lastDrawRemoved = draw.get(draw.size() - 1); // so it can be restored
                      draw.remove(draw.size() - 1);
                    }

                  }
                }

                // Without a selection, lowering b moves the drawing 5 pixels left, or 50 with
                // shift, and the mapping is saved for this unit and orientation.
                if (keyCode == KeyEvent.VK_LEFT) { // move display or text left
                  if (drawnLine == null) {
                    if (shift != 0) {
                      b -= 50;
                      bold[iunit][iorient] = b;
                    }
                    else {
                      b -= 5;
                      bold[iunit][iorient] = b;
                    }
                    aold[iunit][iorient] = a;
                    bold[iunit][iorient] = b;
                    cold[iunit][iorient] = c;
                    dold[iunit][iorient] = d;

                  }
                  else {
                    if (shift != 0) {
                      // The label position is in model units, so dividing by a turns pixels into
                      // model units: with a = 20 pixels per cm, 5 pixels is 0.25 cm. Here shift
                      // gives the smaller step of 1 pixel.
                      drawnLine.xmess -= 1. / a;
                    }
                    else {
                      drawnLine.xmess -= 5. / a;
                    }

                  }
                }

                if (keyCode == KeyEvent.VK_RIGHT) { // move display or text right
                  if (drawnLine == null) {
                    if (shift != 0) {
                      b += 50;
                    }
                    else if (drawnLine == null) {
                      b += 5;
                    }
                    aold[iunit][iorient] = a;
                    bold[iunit][iorient] = b;
                    cold[iunit][iorient] = c;
                    dold[iunit][iorient] = d;
                  }
                  else {
                    if (shift != 0) {
                      drawnLine.xmess += 1. / a;
                    }
                    else {
                      drawnLine.xmess += 5. / a;
                    }
                  }
                }
                // Zooms by 1.1 about the screen center. xnow is the model x at the center, and b
                // is shifted so it stays there. Example: width 1200, a = 10, b = 100 gives xnow =
                // 50; b becomes 100 + 50*10*(1 - 1.1) = 50 and a becomes 11, and 11*50 + 50 = 600,
                // still the center.
                if (keyCode == KeyEvent.VK_UP) { // move up, or zoom in with ctrl
                  if (ctrl != 0) {
                    double factor = 1.1;
                    double xnow = (width / 2 - b) / a;
                    double ynow = (height / 2 - d) / c;
                    b += xnow * a * (1. - factor);
                    a *= factor;

                    d += ynow * c * (1. - factor);
                    c *= factor;
                    aold[iunit][iorient] = a;
                    bold[iunit][iorient] = b;
                    cold[iunit][iorient] = c;
                    dold[iunit][iorient] = d;
                    orientMult[iorient] *= factor; // used to convert back to cm
                    // Every stored markup and the selected one get the same factor through adjustX
                    // and adjustY, in step with the new a and c.
                    for (int n = 0; n < draw.size(); n++) {
                      DrawnLine dl = draw.get(n);
                      dl.adjustX(factor);
                      dl.adjustY(factor);

                    }
                    if (drawnLine != null) {
                      drawnLine.adjustX(factor);

                      drawnLine.adjustY(factor);
                    }

                  }
                  else {
                    // Without a selection, lowering d moves the drawing up; with a selection the
                    // label's y grows, scaled by 1/a.
                    if (drawnLine == null) {
                      if (shift != 0) {
                        d -= 50;
                      }
                      else {
                        d -= 5;
                      }
                    }
                    else {
                      if (shift != 0) {
                        drawnLine.ymess += 1. / a;
                      }
                      else {
                        drawnLine.ymess += 5. / a;
                      }
                    }
                  }
                  aold[iunit][iorient] = a;
                  bold[iunit][iorient] = b;
                  cold[iunit][iorient] = c;
                  dold[iunit][iorient] = d;
                }
                if (keyCode == KeyEvent.VK_DOWN) { // move down, or zoom out with ctrl
                  if (ctrl != 0) {
                    // The inverse of 1.1, so one ctrl-down undoes one ctrl-up.
                    double factor = 0.9090909090909091;
                    double xnow = (width / 2 - b) / a;
                    double ynow = (height / 2 - d) / c;
                    b += xnow * a * (1. - factor);
                    a *= factor;

                    d += ynow * c * (1. - factor);
                    c *= factor;

                    orientMult[iorient] *= factor; // used to convert back to cm
                    for (int n = 0; n < draw.size(); n++) {
                      DrawnLine dl = draw.get(n);
                      dl.adjustX(factor);
                      dl.adjustY(factor);

                    }
                    if (drawnLine != null) {
                      drawnLine.adjustX(factor);
                      drawnLine.adjustY(factor);
                    }
                  }
                  else {

                    if (drawnLine == null) {
                      if (shift != 0) {
                        d += 50;
                      }
                      else {
                        d += 5;
                      }
                    }
                    else {
                      if (shift != 0) {
                        drawnLine.ymess -= 1. / a;
                      }
                      else {
                        drawnLine.ymess -= 5. / a;
                      }
                    }
                  }

                  // Saved after either branch, so panning and zooming out are both remembered for
                  // this unit and orientation.
                  aold[iunit][iorient] = a;
                  bold[iunit][iorient] = b;
                  cold[iunit][iorient] = c;
                  dold[iunit][iorient] = d;
                }
                repaint();
              }

              public void keyReleased(KeyEvent e) {
              }
            });


    // restart reuses this panel, so the check keeps each reload from stacking another listener
    // that would handle every press twice.
    if (getMouseListeners().length == 0) addMouseListener( // once: 'f' restarts on this same panel
            new MouseAdapter() {
              public void mousePressed(MouseEvent e) {

                but = e.getButton();

                if (but == MouseEvent.BUTTON1) {
                  // A double click recenters on the point from the last paint, which is the snap
                  // point when one was found.
                  if (e.getClickCount() > 1) { // double click: recenter on the pointed position

                    if (debug) {
                    }
                    screen.println(e.toString());
                    screen.println(" center is at " + xcenter + " " + ycenter);
                    screen.println(" click is at " + e.getX() + " " + e.getY());
                    screen.println(" width is at " + width + " height " + height);
                    screen.println(" a " + a + " b " + b);
                    screen.println(" c " + c + " d " + d);
                    screen.println(" which corresponds to real coordinates: " + (e.getX() - b) / a + " " + (e.getY() - d) / c);
                    screen.println("    COMPARE TO " + rposx + " " + rposy);

                    // Solves rposx*a + b = width/2 for b, putting that point at the screen center.
                    // Example: a = 10, rposx = 30, width = 1200 gives b = 600 - 300 = 300. d is
                    // found the same way from c and the height.
                    b -= rposx * a + b - width / 2;
                    d -= rposy * c + d - height / 2;

                    xcenter = width / 2;
                    ycenter = height / 2;
                    if (debug) {
                    }
                    screen.println(" New center is at " + xcenter + " " + ycenter);
                    screen.println(" New width is at " + width + " height " + height);
                    screen.println(" New a " + a + " b " + b);
                    screen.println(" New c " + c + " d " + d);
                    aold[iunit][iorient] = a;
                    bold[iunit][iorient] = b;
                    cold[iunit][iorient] = c;
                    dold[iunit][iorient] = d;

                  }

                  else {
                    // noLabelHit becomes 0 when the press lands inside an arrow's label box (pixel
                    // bounds). That selects the arrow and skips the line search below.
                    int noLabelHit = 1;
                    // Only arrow markups have label boxes; their bounds are in pixels, so the
                    // press coordinates are compared directly.
                    for (int n = 0; n < draw.size(); n++) { // See if anything is there
                      DrawnLine dl = draw.get(n);
                      if (dl.isArrow == 1) { // look to see if it hit the text
                        if (e.getX() > dl.xLabelMin && e.getX() < dl.xLabelMax && e.getY() > dl.yLabelMin && e.getY() < dl.yLabelMax) {
                          // Any previously selected markup is returned to draw as blue before the
                          // hit one becomes selected and red.
                          if (drawnLine != null) { // put the selected one back
                            drawnLine.color = Color.blue;
                            draw.add(drawnLine);
                          }
                          drawnLine = dl;
                          drawnLine.color = Color.red;

                          draw.remove(drawnLine);
                          noLabelHit = 0;
                          break;
                        }
                      }
                    }

                    // Start looking for an arrow or the closest point
                    // if there is a pclose point, the new markup starts at that point

                    if (noLabelHit == 1 && pclose == null) {


                      // With no label hit and no snap point, the press records the raw cursor as
                      // the base of a possible new line and then looks for a markup near the
                      // press.
                      basex = e.getX();
                      basey = e.getY();



                      closestDrawnLine = findClosestDrawnLine(e.getX(), e.getY());

                      if (closestDrawnLine != null) {
                        if (drawnLine != null) { // put the selected one back
                          drawnLine.color = Color.blue;
                          draw.add(drawnLine);
                        }
                        drawnLine = closestDrawnLine;
                        drawnLine.color = Color.red;

                        draw.remove(drawnLine);

                      }

                    }
                    else {
                      // With a snap point, the new markup starts exactly at that point, converted
                      // back to pixels with the current mapping.
                      if (pclose != null) {
                        basex = a * pclose.x + b;
                        basey = c * pclose.y + d;
                      }
                    }
                  }
                }
                repaint();
              }

              // Ends any drag. A markup built while dragging stays selected in drawnLine until
              // committed, replaced or dropped.
              public void mouseReleased(MouseEvent e) {
                dragging = false;
                repaint();
                but = -1;
              }
            });

    if (getMouseMotionListeners().length == 0) addMouseMotionListener(
            new MouseAdapter() {

              public void mouseMoved(MouseEvent e) {
                posx = e.getX();
                posy = e.getY();

                repaint();
              }


              // A drag becomes a line only if some drag event finds a snap point; once set,
              // dragging stays true until release.
              public void mouseDragged(MouseEvent e) {

                posx = e.getX();
                posy = e.getY();

                if (pclose != null) {
                  dragging = true;
                }
                repaint();
              }
            });
    repaint();
  }

  /**
   * Each repaint updates the title from the cursor, clears the panel, draws the current cut,
   * recomputes the snap point and then draws the markup. Pixels become model coordinates by the
   * inverse mapping x = (pixel - b)/a and y = (pixel - d)/c.
   */
  public void paint(Graphics g) {

    // Only the first clip seen is kept, for the debug output.
    if (clip0 == null) {
      clip0 = g.getClipBounds();
      if (this.debug) {
        this.screen.ffln(" Clip dimensions:\n x,y = " + clip0.x + "," + clip0.y);
      }
      if (this.debug) {
        this.screen.ffln("  h,w = " + clip0.height + "," + clip0.width);
      }
    }

    // Example: cursor at pixel 350 with a = 10 and b = 100 gives x = 25.
    rposx = (posx - b) / a; // real x,y position of the cursor in cm
    rposy = (posy - d) / c;

    if (pclose != null) {//already set in mouse draw

      rposx = pclose.x;
      rposy = pclose.y;
    }

    String sx = String.format("%1$1.3f ", rposx),
            sy = String.format("%1$1.3f ", rposy),
            snapMessage = "snap ON";



    if (!snap) {
      snapMessage = "snap OFF";
    }

    String arrowYesNo = "Measuring";
    if (drawingArrow) {
      arrowYesNo = "Pointing to materials";
    }


    // The global unit is titled by name, other units by number; both show the cell's unit and the
    // material under the cursor.
    if (currentUnit.isGlobal) {

      if (mouseCell() != null && mouseCell().unit != null) {

        this.jframe.setTitle("Input file: " + this.title + "  Unit: " + currentUnit.name + "  Orientation: " + orient + "  (" + sx + "," + sy + ") Unit: " + mouseCell().unit.number + " Mat: " + mouseMaterial() + "  " + snapMessage + "  " + arrowYesNo);
      }
      else {
        this.jframe.setTitle("Input file: " + this.title + "  Unit: " + currentUnit.name + "  Orientation: " + orient + "  (" + sx + "," + sy + ") Unit: (none) Mat: " + mouseMaterial() + "  " + snapMessage + "  " + arrowYesNo);

      }
    }

    else {
      if (mouseCell() != null && mouseCell().unit != null) {
        this.jframe.setTitle("Input file: " + title + "    Unit: " + currentUnit.number + "  Orientation: " + orient + "  (" + sx + "," + sy + ") Unit: " + mouseCell().unit.number + " Mat: " + mouseMaterial() + "  " + snapMessage + "  " + arrowYesNo);

      }
      else {
        this.jframe.setTitle("Input file: " + title + "    Unit: " + currentUnit.number + "  Orientation: " + orient + "  (" + sx + "," + sy + ") Unit: (non)  Mat: " + mouseMaterial() + "  " + snapMessage + "  " + arrowYesNo);
      }

    }

    g.clearRect(0, 0, this.getWidth(), this.getHeight());

    g.setColor(Color.black);

    // The frame size, not the panel size, sets the center used by zooming and recentering.
    width = jframe.getWidth();
    height = jframe.getHeight();



    int w = width / 2 + rootx - 1, h = height / 2 + rooty - 1;
    xcenter = width / 2 + rootx;
    ycenter = height / 2 + rooty;

    // Opens the clip wide before plotting so an earlier narrow clip cannot hide parts of the cut.
    g.setClip(-100, -100, 10000, 10000); // reset it

    currentView.plot(g);
    g.setClip(-100, -100, 10000, 10000); // on the off chance the plot method failed to reset it



    if (debug) {
      screen.ffln(" pixels " + posx + " " + posy);
    }
    double x = (posx - b) / a,
            y = (posy - d) / c;


    try {
      // If the search throws, pclose keeps its previous value.
      pclose = closestSurfacePoint(x, y); // pclose is surface point
      if (debug) {
        screen.ffln("closest to " + x + " " + y + " is " + pclose.x + " " + pclose.y);
      }
    }
    catch (Exception e) {
    }

    g.setColor(Color.red);
    int circleR = 4;

    // With markup hidden, neither the snap circle nor any markup is drawn, and dragging does not
    // build a new line.
    if (showDimensions) {//  the selected one is ALWAYS red
      // This if sets posxSmooth and posySmooth
      g.setColor(Color.red);

      // when snapping, an almost horizontal or vertical line is made exactly horizontal or vertical
      if (dragging) {
        // The line end starts at the cursor and, with snapping on and not drawing arrows, moves to
        // the snap point and is then straightened.
        posxSmooth = posx;
        posySmooth = posy;
        if (!drawingArrow && snap) {
          if (pclose != null) {
            posxSmooth = a * pclose.x + b;
            posySmooth = c * pclose.y + d;
          }
          // vertical stays 1 when the vertical extent is at least the horizontal one. In that
          // case an x offset under 10 pixels is removed so the line becomes exactly vertical;
          // otherwise a y offset under 10 pixels is removed. Example: base (100,100) and cursor
          // (106,180) give an end at (100,180).
          int vertical = 1;
          if (Math.abs(posxSmooth - basex) > Math.abs(posySmooth - basey)) {

            vertical = 0;

          }
          if (vertical == 1 && Math.abs(posxSmooth - basex) < 10.) {
            posxSmooth = basex;
          }
          if (vertical == 0 && Math.abs(posySmooth - basey) < 10.) {
            posySmooth = basey;
          }
          if (pclose != null) {
            g.drawOval((int) posxSmooth - circleR, (int) posySmooth - circleR, 2 * circleR, 2 * circleR);
          }
        }
        // Rebuilt on every repaint during a drag, from the base pixel to the current end, both
        // turned into model coordinates.
        drawnLine = new DrawnLine((basex - b) / a, (basey - d) / c, (posxSmooth - b) / a, (posySmooth - d) / c, Color.red, this);

        // A press and release at one spot leaves no zero-length markup.
        if (basex == posxSmooth && basey == posySmooth) {
          drawnLine = null; // don't leave this line if a single mouse "click" is used
        }
      }
      else {
        if (snap) {
          if (pclose != null) {
            g.drawOval((int) (a * pclose.x + b) - circleR, (int) (c * pclose.y + d) - circleR, 2 * circleR, 2 * circleR);
          }

        }

      }

      // The selected markup is drawn with the true flag, then the stored markups of this unit and
      // orientation with false.
      if (drawnLine != null) {
        drawnLine.draw(g, true);  // The drawnLine MUST stay set to red!
      }
      g.setColor(Color.blue);
      for (int i = 0; i < draw.size(); i++) {
        DrawnLine dl = draw.get(i);
        if (dl.unit == iunit && dl.orient == iorient) {
          dl.draw(g, false);
        }

      }

    }

  }

  /**
   * Skips to the first space or '=', then past any run of spaces and '=', and returns the rest
   * with every space removed. Example: "bright = 0.5 " gives "0.5". Text with neither delimiter
   * returns a single space; text ending at a delimiter returns an empty string.
   */
  String readString(String text, int posstart) {//starts at posstart.
    int pos;
    StringBuffer sb = new StringBuffer();
    for (pos = posstart; pos < text.length() && text.charAt(pos) != ' ' && text.charAt(pos) != '='; pos++) {
      ;
    }
    pos++;
    if (pos > text.length()) {
      return " ";
    }

    for (; pos < text.length() && (text.charAt(pos) == ' ' || text.charAt(pos) == '='); pos++) {
      ;
    }

    if (pos > text.length()) {
      return " ";
    }

    for (; pos < text.length(); pos++) {
      if (text.charAt(pos) != ' ') {
        sb.append(text.charAt(pos));
      }
    }

    return sb + ""; // returns BLANK if nothing else
  }

  /**
   * check holds the smallest distance found, in model units. A circle shape's center is one
   * candidate, and every edge of every shape's vertex list is projected across horizontally and
   * vertically. On a circle shape the edge point is moved onto the circle. The result is kept only
   * if check*a is at most 5 pixels.
   */
  Point2D closestSurfacePoint(double x, double y) throws Exception {
    // Given an x,y pair, this finds the nearest point on a shape edge, or a circle center.
    // Returns null if that point is more than 5 pixels away.

    int i, position, position2, shape;
    double slope, target, find, offset, check = 1e34;

    if (debug) {
      screen.ffln("\n********************* \nStart of closestSurfacePoint " + x + " " + y);
    }

    // With no shapes check stays at 1e34 and the threshold turns the starting point into null.
    Point2D pclose = new Point2D(0., 0.);

    this.baseOnCenter = false;
    for (shape = 0; shape < this.currentView.shapes.size(); shape++) { // loop through shapes
      if (this.debug) {
        this.screen.ffln("\n Checking shape " + shape);
      }
      View2DShape cell = this.currentView.shapes.get(shape);

      if (cell.radius > 0.) {
        // accept closest of (1) the surface or (2) center of the circle
        double minDistance = Math.sqrt((x - cell.xcen) * (x - cell.xcen) + (y - cell.ycen) * (y - cell.ycen));
        if (debug) {
          System.out.println("Checking center, radius " + minDistance);
        }
        if (minDistance < check) {
          if (debug) {
            System.out.println(" Lower than check " + check + "so it is the winner so far");
          }
          check = minDistance;
          pclose.x = cell.xcen;
          pclose.y = cell.ycen;
        }
      }
      // The vertex list holds x,y pairs and forms a closed outline. Example: 8 values give 4
      // vertices, and i = 3 pairs vertex 6,7 with vertex 0,1.
      for (i = 0; i < cell.param.length / 2; i++) { // loop through the vertices

        position = 2 * i;
        position2 = position + 2;
        if (i == cell.param.length / 2 - 1) {
          position2 = 0;
        }
        if (this.debug) {
          this.screen.ffln(i + " Checking closeness " + x + " " + y + " to ");
          this.screen.ffln(shape + " " + cell.param[position] + " " + cell.param[position + 1] + " " + cell.param[position2] + " " + cell.param[position2 + 1]);
        }
        // The strict inequalities leave out edges whose two ends share a y, so the slope below
        // never divides by zero; the x test further down excludes edges sharing an x in the same
        // way.
        if (y > Math.min(cell.param[position + 1], cell.param[position2 + 1]) && y < Math.max(cell.param[position + 1], cell.param[position2 + 1])) {// within the edge's range along the Y direction

          // slope is dx/dy along the edge, and target is the edge's x at the cursor's y. Example:
          // edge (0,0) to (2,4) gives slope 0.5, so y = 2 gives target 1.
          slope = ((cell.param[position2] - cell.param[position]) / (cell.param[position2 + 1] -
                  cell.param[position + 1]));

          target = slope * y + (cell.param[position]
                  - slope * cell.param[position + 1]);// the x that x,y lands on

          find = Math.abs(x - target); // x in units of cm

          if (find < check) {
            check = find;
            pclose.x = target;
            pclose.y = y;

            // Of the two circle points at this x, the one nearer the cursor's y is kept.
            if (cell.radius > 0.) { // move the point onto the circle at this x
              offset = target - cell.xcen;
              double y0 = cell.ycen + Math.sqrt(cell.radius * cell.radius - offset * offset);
              double y1 = cell.ycen - Math.sqrt(cell.radius * cell.radius - offset * offset);
              pclose.y = y0;
              if (Math.abs(y - y1) < Math.abs(y - y0)) {
                pclose.y = y1;
              }
            }

          }
        }
        // Now reverse the roles of y and x
        if (x > Math.min(cell.param[position], cell.param[position2]) && x < Math.max(cell.param[position], cell.param[position2])) {// within the edge's range along the X direction
          slope = ((cell.param[position2 + 1] - cell.param[position + 1]) / (cell.param[position2] -
                  cell.param[position]));
          target = slope * x + (cell.param[position + 1]
                  - slope * cell.param[position]);// the y that x,y lands on
          find = Math.abs(y - target); //  y in cm
          if (find < check) {
            check = find;
            pclose.y = target;
            pclose.x = x;

            if (cell.radius > 0.) { // move the point onto the circle at this y
              offset = target - cell.ycen;
              double x0 = cell.xcen + Math.sqrt(cell.radius * cell.radius - offset * offset);
              double x1 = cell.xcen - Math.sqrt(cell.radius * cell.radius - offset * offset);
              pclose.x = x0;
              if (Math.abs(x - x1) < Math.abs(x - x0)) {
                pclose.x = x1;
              }
            }

          }
        }
        if (debug) {
          screen.ffln("Check is now " + check);
        }
      }
    }

    if (debug) {
      screen.ffln(" check is " + check);
    }

    // Turns the model distance into pixels with the x scale. Example: a = 20 keeps a distance of
    // 0.2 cm (4 pixels) and rejects 0.3 cm (6 pixels).
    if (check * a > 5.) {
      pclose = null; // return null if the nearest point is above 5 pixels
    }
    return pclose;
  }





  /**
   * Scans shapes through the view's order from the last entry back, so the first shape containing
   * the cursor wins. That shape's first material number is returned, or 0 when it has no cell or
   * no first material; lower shapes are not tried.
   */
  int mouseMaterial() {// which material is pointed to?  (To be colored by 'l')

    int i;
    double x = (posx - b) / a,
            y = (posy - d) / c;

    if (this.debug) {
      screen.ffln("\n\n mouseMaterial length is " + this.currentView.shapes.size());
    }

    if (this.debug) {
      screen.ffln(" posx and posy is " + this.posx + " " + this.posy);
    }
    if (this.debug) {
      screen.ffln(" x and y is " + x + " " + y);
    }

    // The order is built lazily on first use.
    if (this.currentView.order == null) {
      this.currentView.setOrder();
    }

    for (i = this.currentView.shapes.size() - 1; i > -1; i--) {
      int shapeNo = this.currentView.order[i];
      if (this.debug) {
        this.screen.ffln("  i " + i + " is shape " + shapeNo);
      }
      View2DShape cell2 = this.currentView.shapes.get(shapeNo);
      if (cell2.isInside(x, y)) {
        if (cell2.cell != null && cell2.cell.material[0] != null) {
          return cell2.cell.material[0].number;
        }
        else {
          return 0;
        }
      }
    }
    return 0; // nothing found
  }

  /**
   * Same scan as mouseMaterial. The topmost shape containing the cursor answers alone: its cell if
   * the cell has a first material, otherwise null.
   */
  Cell mouseCell() {// which cell is pointed to?

    int i;
    double x = (posx - b) / a,
            y = (posy - d) / c;

    if (this.debug) {
      screen.ffln("\n\n mouseMaterial length is " + this.currentView.shapes.size());
    }

    if (this.debug) {
      screen.ffln(" posx and posy is " + this.posx + " " + this.posy);
    }
    if (this.debug) {
      screen.ffln(" x and y is " + x + " " + y);
    }

    if (this.currentView.order == null) {
      this.currentView.setOrder();
    }

    for (i = this.currentView.shapes.size() - 1; i > -1; i--) {
      int shapeNo = this.currentView.order[i];
      if (this.debug) {
        this.screen.ffln("  i " + i + " is shape " + shapeNo);
      }
      View2DShape cell2 = this.currentView.shapes.get(shapeNo);
      if (cell2.isInside(x, y)) {
        if (cell2.cell != null && cell2.cell.material[0] != null) {
          return cell2.cell;
        }
        else {
          return null;
        }
      }
    }
    return null; // nothing found
  }

  /**
   * Used by 'u'. A hit shape with no cell makes the unit lookup throw, and the 'u' handler then
   * shows "(No unit at that point)".
   */
  String mouseUnit() {// which unit was pointed to?
    int i;
    double x = (posx - b) / a,
            y = (posy - d) / c;

    if (this.debug) {
      screen.ffln("\n\n mouseMaterial length is " + this.currentView.shapes.size());
    }

    if (this.debug) {
      screen.ffln(" posx and posy is " + this.posx + " " + this.posy);
    }
    if (this.debug) {
      screen.ffln(" x and y is " + x + " " + y);
    }

    if (this.currentView.order == null) {
      this.currentView.setOrder();
    }

    for (i = this.currentView.shapes.size() - 1; i > -1; i--) {
      int shapeNo = this.currentView.order[i];
      if (this.debug) {
        this.screen.ffln("  i " + i + " is shape " + shapeNo);
      }
      View2DShape cell2 = this.currentView.shapes.get(shapeNo);
      if (cell2.isInside(x, y)) {
        if (cell2.cell.unit == null) {
          return "(Unit not found)";
        }
        else {
          return cell2.cell.unit.name;
        }
      }
    }
    return "(Unit not found)"; // nothing found
  }



  /**
   * Slot 0 is white. Slots 1 and up cycle through six base colors, each component blended toward
   * white as 1 - (1 - C)*scale, and scale shrinks by 1.2 after each full cycle. Example: with
   * bright 1, slot 1 is (1, 0.2, 0.2) and slot 7 uses scale 1/1.2, giving (1, 0.333, 0.333). Rows
   * of original are written for every slot, so n may not exceed 100.
   */
  public Color[] generateColors(int n, float bright) {
    Color[] colors = new Color[n];
    int loop;
    // Six base colors: red-green-blue-yellow-magenta-cyan
    float red[] = {1.f, .2f, .2f, 1.f, .2f, 1.f},
            green[] = {.2f, 1.f, .2f, 1.f, 1.f, .2f},
            blue[] = {.2f, .2f, 1.f, .2f, 1.f, 1.f};

    int i;
    float scale;
    scale = bright;// intensity between 0 and 1
    i = 0; // color iterator
    colors[0] = new Color(1.f, 1.f, 1.f); // 0 is WHITE
    this.original[0][0] = 1.f;
    this.original[0][1] = 1.f;
    this.original[0][2] = 1.f;
    for (loop = 1; loop < n; loop++) {
      // a fraction of the base color is applied: 1-(1-C)*scale
      original[loop][0] = 1 - (1 - red[i]) * scale;
      original[loop][1] = 1 - (1 - green[i]) * scale;
      original[loop][2] = 1 - (1 - blue[i]) * scale;

      colors[loop] = new Color(original[loop][0], original[loop][1], original[loop][2], 1.f);
      i++;
      if (i == red.length) {
        i = 0;
        scale = scale / 1.2f; // varies the scale in a ratio of 1.2
      }
    }
    return colors;
  }// end of generateColors


  // --------------------------------------------------------------------------------------------------
  Cell findCell(double x, double y) {// for x and y position, return the Cell, with closest in top

    // Uses the raw shape list from its end, not the view's drawing order used by mouseMaterial.
    for (int i = this.currentView.shapes.size() - 1; i > -1; i--) {
      View2DShape cell = this.currentView.shapes.get(i);
      if (cell.isInside(x, y)) {
        return cell.cell;
      }
    }

    return null;
  }


  /**
   * deficit is added to bright, which is clamped to the range 0.05 to 1. Example: bright 0.05 and
   * another 'b' stays at 0.05. Slots 1 and up are rebuilt from original with the new alpha; slot 0
   * stays opaque.
   */
  void changeAlpha(double deficit) {
    int i;
    if (this.debug) {
      this.screen.ffln(" Starting changeAlpha with deficit " + deficit + " colors " + this.colors.length);
    }

    this.bright += deficit;
    if (this.bright < 0.05f) {
      this.bright = 0.05f;
    }
    if (this.bright > 1.f) {
      this.bright = 1.f;
    }

    if (this.debug) {
      this.screen.ffln(" bright is now " + this.bright);
    }

    float scale = this.bright;
    for (i = 1; i < this.colors.length; i++) {
      this.colors[i] = new Color(this.original[i][0],
              this.original[i][1],
              this.original[i][2],
              this.bright);
    }

  } // end of changeAlpha

  /**
   * Each material first gets its generated slot color i+1, then the table row named after the
   * material, if present, overrides it. Entries 1 to 3 of the row are 0 to 255 values; for example
   * 255, 128, 0 gives (1.0, 0.502, 0.0). A missing row keeps the default.
   */
  void setColorsBasedOnMaterials(Koffi koffi) throws Exception {
    // Read the .colors file and use those RGB values to set the corresponding color
    int i;
    double data[];
    for (i = 0; i < this.oktoc.materials.size(); i++) {
      System.out.println(" for material element "+i);
      Material m = this.oktoc.materials.get(i);
      System.out.println("  Name is "+m.name);
      System.out.println(" Number is "+m.number);
      m.color = this.colors[i + 1];
      try {
        data = koffi.readDoubles(m.name);
        System.out.println(" Found in list with color "+data[1]+" "+data[2]+" "+data[3]);
        m.color = new Color((float) (data[1] / 255), (float) (data[2] / 255), (float) (data[3] / 255));
      }
      catch (Exception e) {
        System.out.println(" Did not find in list");
      }

    }
  }

  /**
   * Returns the index of the material among the first nUnique entries, or 0 when it is not there.
   */
  int getUnique(int matToke) { // Which of the unique colors is this?
    int i;
    if (this.debug) {
      this.screen.ffln(" Finding the unique place for material " + matToke);
    }

    for (i = 0; i < this.nUnique; i++) {
      if (this.debug) {
        this.screen.ffln("   Comparing " + i + " which is " + this.unique[i] + " to " + matToke);
      }
      if (this.unique[i] == matToke) {
        if (this.debug) {
          this.screen.ffln(" Found it!");
        }
        return i;
      }
    }
    return 0; // use color white if this material is not recognized
  }

  /**
   * Same Yes, No and Cancel choices as writing. A cancelled name prompt makes the length test
   * throw, and the outer catch ends the call without reading anything.
   */
  void maybeReadMetricFile() {
    try {
      int yesno = 0;
      int reply = JOptionPane.CANCEL_OPTION; // JOptionPane.YES_OPTION, JOptionPane.NO_OPTION, or JOptionPane.CANCEL_OPTION
      reply = JOptionPane.showConfirmDialog(null, "\n\n Do you want to read the measurements data from " + this.latestTitle + ".metric?", "Writing metric data", JOptionPane.YES_NO_CANCEL_OPTION);

      String filename = this.latestTitle + ".metric";
      if (reply == JOptionPane.YES_OPTION) {
        yesno = 1;
      }
      if (reply == JOptionPane.NO_OPTION) {
        filename = JOptionPane.showInputDialog("Input the name of the file (.metric will be added).\n\n LEAVE BLANK TO CANCEL.");
        if (filename.length() > 0) {
          yesno = 1;
          filename += ".metric";
          this.latestTitle = filename.substring(0, filename.length() - ".metric".length());

        }
      }
      if (yesno == 0) {
        this.screen.ffln(" Cancelled");
      }
      else {
        this.screen.ffln(" Reading from " + filename);
        this.readMetricFile(filename);
      }
    }
    catch (Exception e) {
    }
  }

  /**
   * Sections are applied in order: mapping, markups, colors, bright, then material colors. Every
   * error is swallowed, so a failure partway keeps the sections already applied; in particular
   * draw is emptied before the markups are read.
   */
  void readMetricFile(String filename) throws Exception {

    int i, unit;
    double data[], colors[];
    try {
      Koffi koffi = new Koffi(filename); // reads from filename to retrieve the markup DATA (data)
      data = koffi.readDoubles("a");
      double datb[] = koffi.readDoubles("b");
      double datc[] = koffi.readDoubles("c");
      double datd[] = koffi.readDoubles("d");

      // Each block is flat with three values per unit in orientation order, matching how 'w'
      // writes them.
      for (unit = 0; unit < this.oktoc.units.size(); unit++) {
        for (i = 0; i < 3; i++) { // loop through the three orientations
          this.aold[unit][i] = data[unit * 3 + i];
        }
        for (i = 0; i < 3; i++) {
          this.bold[unit][i] = datb[unit * 3 + i];
        }
        for (i = 0; i < 3; i++) {
          this.cold[unit][i] = datc[unit * 3 + i];
        }
        for (i = 0; i < 3; i++) {
          this.dold[unit][i] = datd[unit * 3 + i];
        }
      } // end read a,b,c,d

      this.draw = new Vector<DrawnLine>();
      String line[] = koffi.readStrings("arrowMessages");
      data = koffi.readDoubles("draw");
      // Each markup takes 10 numbers, and each must have exactly one message line.
      if (data.length / 10 != line.length) {
        throw new Exception("ERROR: In the .metric file the number of entries in the 'draw' (" + data.length / 10 + ") and 'arrowMessages' (" + line.length + ") keywords are not the same.");
      }
      for (i = 0; i < data.length / 10; i++) {
        DrawnLine dl = new DrawnLine(data, i * 10, this);
        draw.add(dl);
        dl.arrowMessage = line[i];
      }

      colors = koffi.readDoubles("colors");

      // Four numbers per slot; the saved alpha is ignored and replaced by bright below.
      this.colors = new Color[colors.length / 4];
      for (i = 0; i < this.colors.length; i++) {
        this.original[i][0] = (float) colors[i * 4];
        this.original[i][1] = (float) colors[i * 4 + 1];
        this.original[i][2] = (float) colors[i * 4 + 2];
        this.colors[i] = new Color(this.original[i][0], this.original[i][1], this.original[i][2], 1.f);
      }
      this.bright = (float) koffi.readDouble("bright", 1.);
      // Applies the loaded bright to the fresh colors, so writing and then reading restores the
      // same look.
      this.changeAlpha(0.); // effectively reset, so 'w' then 'r' restores colors
      // Material i again takes slot i+1, as in setColorsBasedOnMaterials.
      for (i = 0; i < this.oktoc.materials.size(); i++) { // the drawing uses the material colors
        this.oktoc.materials.get(i).color = this.colors[i + 1];
      }

    } // end try a,b,c,d
    catch (Exception e) {
      // No worries. If it isn't there, just do the defaults
    }

  }

  /**
   * Also resets the current selection and records the press as the base of a new line. Markups are
   * matched by orientation only, not by unit; a label hit wins at once, otherwise the first line
   * within 5 pixels is returned.
   */
  DrawnLine findClosestDrawnLine(int x, int y) {
    // Only used in the left mouse button. Returns a markup of this orientation whose label or line is hit.

    int j;

    if (drawnLine != null) { // put the selected one back
      drawnLine.color = Color.blue;
      draw.add(drawnLine);
      drawnLine = null;
    }
    basex = x;
    basey = y;

    if (debug) {
      screen.ffln("\n Checking " + x + " " + y);
    }
    for (j = 0; j < draw.size(); j++) {
      DrawnLine dl = draw.get(j);
      if (dl.orient == iorient) { // only active if the orientations are the same
        if (dl.onLabel(x, y)) {   // jumps out right away
          return dl;
        }

        // this is the pixel distance to the line
        double norm = dl.closest(x, y);
        if (norm < 5.) {
          return dl;
        }
      }
    }


    return null; // nothing
  }



  // -------------------------------------------------------
  public static String expandInputFile(String s) throws Exception {
    // Find the input file: exactly as given, or (with no extension) with ".inp" or ".in" added
    String toke;

    // A name containing a period must exist as given, or the FileNotFoundException goes to the
    // caller.
    if (s.indexOf(".") != -1) { // There is already a period, so just go from there
      FileReader fr = new FileReader(s);
      fr.close();

      return s; // just return exactly what WAS input
    }

    // Without a period the bare name, then name.inp, then name.in are tried, and only the last
    // failure propagates. Example: "core" with only core.in on disk returns "core.in".
    FileReader fr;
    try {
      toke = s;
      fr = new FileReader(s);
      fr.close();
      return toke;
    }
    catch (FileNotFoundException e) { // try the next extension
    }

    try {
      toke = s + ".inp";
      fr = new FileReader(toke);
      fr.close();
      return toke;
    }
    catch (FileNotFoundException e) { // try the next extension
    }

    toke = s + ".in";
    fr = new FileReader(toke);
    fr.close();
    return toke;

  }// end of expandInputFile



  /**
   * Lines starting with an apostrophe are skipped; the first other line is lowercased and checked
   * for prefixes. "=csas25" is reported as csas5 and any other line as mcnp.
   */
  String findCSASType(String filename) throws Exception {
    // If a CSAS type of file, return its type, otherwise MCNP
    String line;

    FileReader fr = new FileReader(filename);
    BufferedReader bfr = new BufferedReader(fr);

    line = "'";

    while (line.startsWith("'")) {
      line = bfr.readLine().toLowerCase(); // ignore all of the quoted lines

    }
    if (line.startsWith("=csas5")) { // found
      return ("csas5");
    }
    else if (line.startsWith("=csas25")) {
      return ("csas5");
    }
    else if (line.startsWith("=csas1")) {

      return ("csas1");
    }
    else {
      return ("mcnp");
    }
  }// end of findCSASType

  /**
   * Opens the output window and runs the calculation off the event thread; any failure is printed
   * to standard output.
   */
  public class RunOktoc extends Thread {

    public void run() {
      try {
        lpwK = new LimitedPrintWindow(1500, 800, 18);
        oktoc.runProblem(lpwK);
      }
      catch (Exception e) {
        e.printStackTrace(System.out);
      }

    }
  }

  /**
   * Writes a csas25 deck from the MCNP model: a composition block built from the cells' materials,
   * the parameter line, then geometry. Geometry is tried in three passes; if they succeed, units,
   * holes and lattice arrays are written, otherwise one sphere per cell. Returns the name of the
   * file written.
   */
  public String translateMCNPtoOktoc(String args[]) throws Exception {

    mcnp = new MCNP(args, this.jar);

    System.out.println("\n *********** Back from MCNP input read ****\n");
    Vector<Color> colorList = new Vector<Color>();
    this.title = args[0];
    this.latestTitle = title;
    int i;

    // The new deck sits beside the original, named from its stripped name plus "OKTOC.in".
    String outputFileName = Oktoc.strip(args[0]) + "OKTOC.in";
    LimitedPrintStream lps = new LimitedPrintStream(outputFileName);
    System.out.println(" Making translated file: " + outputFileName);
    lps.println("=csas25 parm=centrm"); // assume no optional parameters
    lps.println(mcnp.title + " (Oktoc)");
    lps.println("44GROUPNDF5");
    lps.println("read composition");

    this.km.clear();
    this.lattice.clear();

    for (i = 0; i < mcnp.mcells.size(); i++) {
      MCNPCell cl = mcnp.mcells.get(i);
      // Cells with importance 0 are dropped from the cell list and from their universe, so they
      // are absent from every later pass. Stepping i back keeps the next cell from being skipped.
      if (cl.importance == 0.) { // eliminate from further consideration
        mcnp.mcells.remove(i);
        mcnp.findUniverse(cl.universe).cells.remove(cl);
        i--;
        continue;
      }
      System.out.println(" Putting in material for cell " + cl.number + " with mat number " + cl.matNumber);
      if (cl.matNumber != 0) {
        Material mat = mcnp.findMaterialByNumber(cl.matNumber);
        System.out.println(" The density is " + cl.density);
        lps.println("c  \nc Material " + cl.matNumber + " at density " + cl.density + " from cell " + cl.number + "\nc ");
        double density = cl.density;
        // A negative density is converted by dividing by the material's atomic mass and
        // multiplying by DrawnLine.avogadro; the signed original still decides the mixture number
        // below.
        if (density < 0) {
          density = -density / mat.atomicMass * DrawnLine.avogadro;
        }
        // A negative answer means this material and density already had a mixture, so its isotopes
        // are not written twice.
        int matNo = getUniqueNumber(cl.matNumber, cl.density); // negative if not new
        if (matNo > 0) { // output it
          for (int j = 0; j < mat.isotopes.size(); j++) {
            Isotope iso = mat.isotopes.get(j);
            System.out.println("     " + iso.name + " atom fraction  " + iso.atomFraction + " mass fraction " + iso.massFraction);

            // Each isotope line holds the name, the mixture number, 0, the atom fraction times the
            // density, 293 and end.
            lps.println(iso.name + " " + matNo + " 0 " + iso.atomFraction * density + " 293 end");
          }
        }
        // The cell keeps the positive mixture number from here on, so the geometry and sphere
        // output use mixture numbers.
        cl.matNumber = Math.abs(matNo); // override the MCNP material with KENO mixture number

      }

    }// end of going through all cells
    lps.println("end composition");

    lps.println("read param gen=" + mcnp.gen + " sig=0.001 npg=" + mcnp.npg + " nsk=" + mcnp.nsk + " tme=1 end param");
    lps.println("read geometry");

    // Superfluous bounding surfaces are first absorbed into macrobodies;
    // if that fails, an artificial geometry is written instead
    int works = 1;

    // The first pass only checks whether any cell still has surfaces that do not fit its
    // description.
    for (int m = 0; m < mcnp.mcells.size(); m++) {
      MCNPCell cellb = mcnp.mcells.get(m);
      if (cellb.extraneousSurface.size() > 0) {
        works = 0;
      }
    }
    // The second pass lets each such cell absorb them with setMacroInteriors, then checks again.
    if (works == 0) {
      works = 1; // checking to see if it still doesn't work
      for (int m = 0; m < mcnp.mcells.size(); m++) {
        MCNPCell cellb = mcnp.mcells.get(m);
        if (cellb.extraneousSurface.size() > 0) {
          cellb.setMacroInteriors();
        }
        if (cellb.extraneousSurface.size() > 0) {
          works = 0;
        }
      }
    }

    // maybe found usable macrobodies?
    if (works == 0) {
      // The third pass turns the remaining cells into macrobodies, resetting macroCount for each
      // cell; any cell that fails sends the translation to the sphere fallback.
      works = 1;
      for (int m = 0; m < mcnp.mcells.size(); m++) {
        MCNPCell cell = mcnp.mcells.get(m);
        if (cell.extraneousSurface.size() != 0) {
          System.out.println("\n*********** in Metric--translate cell " + cell.number + " to macrobodies, if necessary");
          MCNPCell.macroCount = 0;
          if (!cell.translateToMacro()) {
            works = 0;
          }
        }
      }
      System.out.println("\n********** in Metric--through translating to macrobodies");

    }

    if (works != 0) {
      System.out.println("\n **********  Got through third pass  ***");

      System.out.println("\n **********  Finding the bounding cell for each universe  ***");
      // Bounding cells are found first because the lattice build, the surface correction and the
      // unit output all read them.
      for (int u = 0; u < mcnp.universe.size(); u++) {
        mcnp.universe.get(u).findBoundingCell();
      }

      this.buildLattices(); // cell numbers and universe numbers

      System.out.println("\n **********  Correct the outer surfaces of held cells  ***");
      // The flags keep each held bounding cell from being changed twice when several lattice cells
      // fill with the same universe.
      for (int n = 0; n < mcnp.mcells.size(); n++) {
        mcnp.mcells.get(n).alreadyAdjusted = false;
      }

      for (int m = 0; m < mcnp.mcells.size(); m++) {
        MCNPCell outsideCell = mcnp.mcells.get(m);
        if (debug) {
          System.out.println(" metric Checking cell " + outsideCell.number + ". It has " + outsideCell.fill.size() + " filling universes");
        }
        // For a lattice cell, the bounding cell of every filling universe takes the holder's
        // bounding surface. Any overlap category other than 1 throws, which ends the translation
        // and reaches the caller.
        if (outsideCell.latticeType > 0) { // the bounding surface of the held cell is replaced by that of the holder
          for (int n = 0; n < outsideCell.fill.size(); n++) {
            int universe = Integer.parseInt(outsideCell.fill.get(n));
            if (debug) {
              System.out.println(" metric   Filling universe " + n + " is " + universe);
            }
            MCNPCell insideCell = mcnp.findUniverse(universe).boundingCell;
            if (debug) {
              System.out.println(" metric     Inside cell is " + insideCell.number);
            }
            if (insideCell.alreadyAdjusted) {
              if (debug) {
                System.out.println("   Already adjusted, so go on");
              }

              continue;
            }

            if (debug) {
              System.out.println(" metric  Categorize the overlap");
            }
            int overlap = categorizeOverlap(outsideCell.boundingSurface.bounds(), insideCell.boundingSurface.bounds());
            if (debug) {
              System.out.println(" metric     case is " + overlap);
            }

            if (overlap != 1) {
              throw new Exception("ERROR; In Metric, cannot deal with categorizeOverlap cases other than 1. This one was: " + overlap + " when outer cell is " + outsideCell.number + " and interior cell is " + insideCell.number);

            }

            if (debug) {
              System.out.println(" Bounding cell of holding is");
            }
            outsideCell.print();

            if (debug) {
              System.out.println(" Bounding cell of held is ");
            }
            if (debug) {
              insideCell.print();
            }
            // Both cells now share one surface object.
            insideCell.boundingSurface = outsideCell.boundingSurface; // same surface
            if (debug) {
              System.out.println("  After replacing the insideCell bounding surface:");
            }
            if (debug) {
              insideCell.print();
            }
            insideCell.alreadyAdjusted = true;
          } // end of lattice cells with fills

        } // end of checking contained units

      } // end of checking all units

      System.out.println(" First, see if I can just make a global unit from universe 0 cells");
      Universe universe = mcnp.findUniverse(0);
      // The bounding cell of universe 0 becomes the global unit of the deck.
      MCNPCell bigCell = mcnp.findUniverse(0).boundingCell;
      System.out.println(" The big cell in universe 0 is " + bigCell.number);
      bigCell.print();

      // Printed without a line end, so the " unit N" line written by putOutUnit continues it as "
      // global unit N".
      lps.print(" global");
      this.putOutUnit(lps, bigCell);

      // Now put out the other cells of the used universes
      for (int n = 0; n < mcnp.mcells.size(); n++) {

        // Only cells of used universes that have a bounding cell are written, and the global cell
        // is skipped since it is already out.
        MCNPCell cell = mcnp.mcells.get(n);
        Universe univ = mcnp.findUniverse(cell.universe);
        if (univ.used) {
          System.out.println(" Testing cell " + cell.number);
          System.out.println(" Its universe is " + cell.universe);
          System.out.println(" Its bounding cell is:");
          if (univ.boundingCell != null) univ.boundingCell.print();
          if (cell != bigCell && univ.boundingCell != null) {// wasn't already used
            putOutUnit(lps, cell);
          }
        }
      } // end of all cells

      lps.println("end geometry");
      if (this.lattice.size() > 0) { // otherwise, why write it?
        lps.println("read array");
      }

      for (int n = 0; n < this.lattice.size(); n++) {

        Lattice lat = this.lattice.get(n);
        // The ranges are inclusive. Example: xmin -2 and xmax 2 give 5 elements.
        int xsizeAll = lat.xmax - lat.xmin + 1,
                ysizeAll = lat.ymax - lat.ymin + 1,
                zsizeAll = lat.zmax - lat.zmin + 1;

        lps.println("ara=" + lat.number + " nux=" + xsizeAll + " nuy=" + ysizeAll + " nuz=" + zsizeAll
                + " fill");
        lps.print("     ");
        System.out.println(" At the point of building arrays. Holding cell is:");
        lat.cell.print();
        MCNPSurface box = lat.cell.boundingSurface;
        System.out.println(" bounding surface is " + box);
        box.print();
        // Planes are written by z, rows by y, and x within each row, with an index reversed when
        // the lattice cell runs backwards in that direction. The flat map index is xx + yy*nx +
        // zz*nx*ny; for example nx = 3, ny = 2 puts (1,1,0) at 4. Each universe number is written
        // as its bounding cell's number.
        for (int z = 0; z < zsizeAll; z++) {
          int zz = z;
          if (lat.cell.zbackwards) {
            zz = zsizeAll - z - 1;
          }
          for (int y = 0; y < ysizeAll; y++) {
            int yy = y;
            if (lat.cell.ybackwards) {
              yy = ysizeAll - y - 1;
            }
            int count = 0;
            for (int x = 0; x < xsizeAll; x++) {
              int xx = x;
              if (lat.cell.xbackwards) {
                xx = xsizeAll - x - 1;
              }
              int u = lat.map[xx + yy * xsizeAll + zz * xsizeAll * ysizeAll];
              int cellNo = mcnp.findUniverse(u).boundingCell.number;
              lps.ff("@i ", cellNo);
              count++;
            }
            lps.print("\n     ");
          }
          if (zz != zsizeAll - 1) {
            lps.print("\n     ");
          }
        }
      }
      if (this.lattice.size() > 0) { // otherwise, why write it?
        lps.println("end array");
      }
      lps.println("end data");
      lps.println("end");
    } // end of works!=0

    // Fallback geometry: one unit holding concentric spheres of radius 10, 20, 30 and so on, one
    // per cell in list order, so every material can still be checked.
    if (works == 0) {// use concentric spheres, one per cell
      JOptionPane.showMessageDialog(null, "Geometry processing failed, so making an artificial concentric circle geometry so materials can be checked.", "Making concentric circles geometry", JOptionPane.INFORMATION_MESSAGE);

      lps.println(" global unit 1");
      int mat;
      MCNPCell cell;
      double r = 10.;
      for (int n = 0; n < mcnp.mcells.size(); n++) {
        cell = mcnp.mcells.get(n);
        mat = cell.matNumber;
        if (cell.matNumber == 0) {
          mat = 0;
        }

        lps.println("  sphere " + mat + " 1 " + r); // one unit only
        r += 10.;
      }

      lps.println("end geometry");
      lps.println("end data");
      lps.println("end ");
    }
    return outputFileName;

  }

  /**
   * Both bounds arrays hold xmin, xmax, ymin, ymax, zmin, zmax, judging by how the corners are
   * built. Returns 1 when none of the tested outer corners is outside the inner box, 2 when none
   * is inside it, and 3 otherwise.
   */
  int categorizeOverlap(double outerBounds[], double innerBounds[]) { //  1=inside; 2=outside; 3=overlapped

    System.out.println(" in categorizeOverlap");
    for (int w = 0; w < 6; w++) {
      System.out.print(" " + outerBounds[w]);
    }
    System.out.println("");
    for (int w = 0; w < 6; w++) {
      System.out.print(" " + innerBounds[w]);
    }
    System.out.println("");

    int returnValue = -999;

    Point pp[] = new Point[8]; // corners of the outer box
    pp[0] = new Point(outerBounds[0], outerBounds[2], outerBounds[4]);
    pp[1] = new Point(outerBounds[0], outerBounds[2], outerBounds[5]);
    pp[2] = new Point(outerBounds[0], outerBounds[3], outerBounds[4]);
    pp[3] = new Point(outerBounds[0], outerBounds[3], outerBounds[5]);
    pp[4] = new Point(outerBounds[1], outerBounds[2], outerBounds[4]);
    pp[5] = new Point(outerBounds[1], outerBounds[2], outerBounds[5]);
    pp[6] = new Point(outerBounds[1], outerBounds[3], outerBounds[4]);
    pp[7] = new Point(outerBounds[1], outerBounds[3], outerBounds[5]);

    int ok = 1;
    for (int m = 0; m < 6; m++) {
      if (pp[m].isOutside(innerBounds)) {
        System.out.println(" Checking inside.    Point " + m + " failed");
        ok = 0;
        break;
      }
    }
    if (ok == 1) {
      System.out.println(" Checking inside passed");
      return 1;
    }
    ok = 1;
    for (int m = 0; m < 6; m++) {
      if (pp[m].isInside(innerBounds)) {
        System.out.println(" Checking outside   Point " + m + " failed");
        ok = 0;
        break;
      }
    }
    if (ok == 1) {
      System.out.println(" Checking outside passed");
      return 2;
    }

    System.out.println(" Must be a 3");
    return 3;
  } // end of categorize overlap

  /**
   * An exact match of MCNP number and density returns that mixture number negated. Otherwise the
   * first use of a material keeps its MCNP number, and a later density of the same material gets
   * 1001 plus the list size. Example: 5 at -2.7 gives 5, then 5 at -1.0 gives 1002, then 5 at -2.7
   * again gives -5.
   */
  int getUniqueNumber(int matNo, double density) { // returns the KENO mixture number, negated if already made
    int loop, matTag = matNo;
    KenoMat kenoMat;

    for (loop = 0; loop < km.size(); loop++) {
      kenoMat = km.get(loop);
      if (matNo == kenoMat.mcnpNumber && (density == kenoMat.density)) {
        return -kenoMat.matNumber; // no output because it has already been found
      }
      if (matNo == kenoMat.mcnpNumber) { // same material at another density gets a new number
        matTag = 1001 + km.size();
      }

    }

    kenoMat = new KenoMat(matTag, matNo, density);
    km.add(kenoMat);

    return kenoMat.matNumber;
  }

  /**
   * One mixture record: the mixture number written to the deck, the MCNP material it came from,
   * and the density that made it distinct.
   */
  class KenoMat {

    int matNumber, mcnpNumber;
    double density;

    public KenoMat(int matNumber, int mcnpNumber, double density) {
      this.matNumber = matNumber;
      this.mcnpNumber = mcnpNumber;
      this.density = density;

    }
  }

  /**
   * Starts with the universe's first cell. When a later cell lists the current winner among its
   * interior cells, that cell becomes the winner and the scan starts again from the second cell,
   * since earlier cells may contain the new winner.
   */
  MCNPCell findBigCell(Universe universe) { // the cell of the universe that contains the other ones

    int i, j;
    MCNPCell currentBigCell = universe.cells.get(0); // IF there is only one, then (by definition) it is the biggest one
    System.out.println("  Looking for the big cell in universe " + universe.number);
    System.out.println("    Start out assuming it is the first one: cell " + currentBigCell.number);
    MCNPCell bigCell = currentBigCell;
    currentBigCell.print();
    MCNPCell c2;
    for (i = 1; i < universe.cells.size(); i++) {
      c2 = universe.cells.get(i);
      System.out.println(" See if cell " + c2.number + " contains the current bigCell");
      for (j = 0; j < c2.interiorCell.size(); j++) {
        String st = c2.interiorCell.get(j);
        MCNPCell cc = mcnp.findCellByNumber(Integer.parseInt(st));
        if (cc.number == currentBigCell.number) {
          System.out.println(" Yes, it does. It is the new bigCell");
          currentBigCell = c2;
          i = 0; // Start over because earlier cells may contain the new one
          break;
        }
      }
    }
    bigCell = currentBigCell;
    System.out.println(" Final winner is cell " + bigCell.number);

    return bigCell;

  }

  /**
   * A lattice cell itself writes nothing. A cell filled with one universe whose bounding cell is a
   * lattice writes a unit that places that array, plus its own surface. Any other cell with a
   * bounding surface writes a unit, its surface and a hole for each interior cell.
   */
  void putOutUnit(LimitedPrintStream lps, MCNPCell currentUnit) { // outputs a unit, with the arrays, and holes

    boolean found;
    System.out.println("\n**** Putting out cell " + currentUnit.number);
    if (currentUnit.latticeType == 1) {
      System.out.println(" Cell " + currentUnit.number + " contains a lattice");
      currentUnit.print();
      return;
    }
    if (currentUnit.fill.size() == 1) { // check to see if it holds a lattice
      System.out.println(" Cell " + currentUnit.number + " MIGHT hold a cell that holds a lattice");
      int heldUniverse = Integer.parseInt(currentUnit.fill.get(0));
      System.out.println("   The cell holds universe " + heldUniverse);
      Universe insideUniverse = mcnp.findUniverse(heldUniverse);
      System.out.println("   The bounding cell of that universe is " + insideUniverse.boundingCell.number);
      if (insideUniverse.boundingCell.latticeType > 0) {// YES, so put out that lattice as an array
        found = false;
        System.out.println("   check to see if any of the lattices are that number");
        for (int i = 0; i < this.lattice.size(); i++) {
          Lattice lat = this.lattice.get(i);

          System.out.println("   Lattice " + i + " is number " + lat.number);
          if (lat.number == insideUniverse.boundingCell.number) { // found it!

            MCNPCell insideCell = insideUniverse.boundingCell;
            MCNPSurface surf = currentUnit.boundingSurface;
            MCNPSurface arraySurf = insideCell.boundingSurface;

            System.out.println(" The individual array cell bounding surface is:");
            for (int jj = 0; jj < 6; jj++) {
              System.out.println(" Fill range " + jj + " is " + insideCell.fillRange[jj]);
            }
            arraySurf.print(System.out);

            double originX,
                    originY,
                    originZ;
            double minMinus1 = 0.0;
            // The element width is params[0] - params[1] and the origin is stepped back from the
            // element by the fill index. Example: params 5 and -5 give width 10, and fillRange[0]
            // = -2 gives originX = 5 - (-2)*10 = 25.
            double deltaX = arraySurf.params[0] - arraySurf.params[1];
            System.out.println(" xwidth " + deltaX);

            // The origin comes from fillRange and the element width params[0]-params[1], and the
            // lattice cell's backwards flag (its index grows toward -x) chooses which end is used.
            // y and z follow the same rule with params 2, 3 and 4, 5.
            if (!insideCell.xbackwards) {// Getting the lower left corner has to allow for negative arrays positions
              originX = arraySurf.params[0] - insideCell.fillRange[0] * deltaX;
            }
            else {
              originX = arraySurf.params[0] + insideCell.fillRange[1] * deltaX;
            }

            minMinus1 = 0.0;
            double deltaY = arraySurf.params[2] - arraySurf.params[3];
            System.out.println(" xwidth " + deltaY);
            if (!insideCell.ybackwards) {// Getting the lower left corner has to allow for negative arrays positions
              originY = arraySurf.params[2] - insideCell.fillRange[2] * deltaY;
            }
            else {
              originY = arraySurf.params[2] + insideCell.fillRange[3] * deltaY;
            }

            minMinus1 = 0.0;
            double deltaZ = arraySurf.params[4] - arraySurf.params[5];
            System.out.println(" xwidth " + deltaZ);
            if (!insideCell.zbackwards) {// Getting the lower left corner has to allow for negative arrays positions
              originZ = arraySurf.params[4] - insideCell.fillRange[4] * deltaZ;
            }
            else {
              originZ = arraySurf.params[4] + insideCell.fillRange[5] * deltaZ;
            }

            lps.println(" unit " + currentUnit.number);
            lps.println("   array " + lat.number + " " + originX + " " + originY + " " + originZ);
            found = true;

            break;
          }
        }


        // The holder's surface is written even when no matching lattice was found.
        currentUnit.boundingSurface.putOut(lps, currentUnit.matNumber);

        if (found != true) {
          System.out.println(" Strange. It holds an array, but I cannot find it");
        }
        return;
      } // end of it IS an array holder

      System.out.println("    ...No. False alarm.");
    }

    System.out.println(" Regular cell, so just putting it out");
    if (currentUnit.boundingSurface != null) {

      lps.println(" unit " + currentUnit.number);
      currentUnit.boundingSurface.putOut(lps, currentUnit.matNumber);
      for (int holeCell = 0; holeCell < currentUnit.interiorCell.size(); holeCell++) {

        MCNPCell heldCell = mcnp.findCellByNumber(Integer.parseInt(currentUnit.interiorCell.get(holeCell)));
        // Every hole is placed at the origin of the unit.
        lps.println("   hole " + heldCell.number + " 0 0 0 ");
      }
    }

    else { // no bounding surface, so do nothing
      System.out.println(" ... No, skipping because it has no bounding surface.");

    }

  } // end putOutUnit


  /**
   * Each lattice cell gets a map with one entry per element of its inclusive fill ranges, read in
   * order from the fill list. Example: ranges -1..1, 0..1 and 0..0 give 3*2*1 = 6 entries. A cell
   * with latticeType 2 throws.
   */
  void buildLattices() throws Exception {// build a Lattice for every cell holding one
    int loop, m, n, verbose;

    Lattice latNew;
    MCNPCell ce;


    // Fixed at 0, so the per-lattice printing below stays off.
    verbose = 0;


    for (loop = 0; loop < mcnp.mcells.size(); loop++) { // check every cell with a lattice
      ce = mcnp.mcells.get(loop);
      if (ce.latticeType == 1) {
        if (verbose != 0) {
          System.out.println(" Creating lattice for cell " + ce.number + ", universe " + ce.universe + " lattice number " + ce.number);
        }
        latNew = new Lattice(ce, ce.number,
                ce.fillRange[0],
                ce.fillRange[1],
                ce.fillRange[2],
                ce.fillRange[3],
                ce.fillRange[4],
                ce.fillRange[5]);

        n = (ce.fillRange[1] - ce.fillRange[0] + 1) * (ce.fillRange[3] - ce.fillRange[2] + 1) * (ce.fillRange[5] - ce.fillRange[4] + 1);
        latNew.map = new int[n];
        for (m = 0; m < n; m++) {// assume the header was read in correctly
          latNew.map[m] = Integer.parseInt(ce.fill.get(m));
          if (verbose != 0) {
            System.out.println("   map " + m + " is " + latNew.map[m]);
          }
        }
        this.lattice.add(latNew);
      } // end of easy case
      else if (ce.latticeType == 2) {
        throw new Exception("ERROR: Do not know how to make LatticeType " + ce.latticeType+". Maybe just put in holes (after checking boundaries.");
      }
    }
  }
}

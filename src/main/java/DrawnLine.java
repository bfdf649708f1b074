/*
 * Draws a measuring line or a labelled arrow on a plot. Endpoints are kept in world coordinates
 * and mapped to pixels with metric.a and metric.b for x, and metric.c and metric.d for y. draw
 * puts the endpoints in pixels into shared statics, builds the label text, measures it and draws
 * it; for arrows boxit then moves the base point onto the label box before the line and heads are
 * drawn. Hit tests and adjustX/adjustY use the fields and label size left by the last draw. Static
 * helpers look up atomic masses parsed from the jar's xsdir entry and convert between Z*1000+A
 * isotope numbers and symbol-mass names.
 */
import static java.lang.Math.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

class DrawnLine {
    /**
     * Element symbols indexed by atomic number minus one, loaded on first use by words or
     * isoNumber.
     */
    static String symbols[];
    /**
     * Parallel tables filled by readXsdir: iawt holds isotope numbers and awt the matching atomic
     * masses at the same index; at most 4000 pairs fit.
     */
    static int iawt[] = new int[4000];
    static double awt[] = new double[4000];
    /**
     * Divisor that turns summed number density times atomic mass into the density draw reports in
     * g/cm3.
     */
    static double avogadro = 0.5970367;
    /**
     * Count of valid entries in iawt/awt; zero means the table is not loaded yet, which
     * findAtomicMass uses as its trigger.
     */
    static int nawt = 0;
    Metric metric;
    /**
     * Static, so every instance shares them: draw sets both pairs from the current line's
     * endpoints in pixels and boxit then moves basex/basey onto the label box.
     */
    static double basex, basey;	// these will change throughout the process
    static double posxSmooth, posySmooth;
    double x0, y0;       // beginning of line
    double x1, y1;       // end of line
    Color color;       // color of line
    int unit;       // unit setting taken from the metric
    int orient;       // orientation setting taken from the metric
    /**
     * Also selects the divisor draw applies to the length: 0, 1 and 2 are handled; any other value
     * leaves the length in pixels.
     */
    int measure = 0;     // index into metric.measureArray
    /**
     * World coordinates; the label's pixel position is b + xmess*a, d + ymess*c.
     */
    double xmess=0.0, ymess=0.0;  // location of readout label
    /**
     * Pixel bounds of the box boxit last drew around an arrow label, padding included.
     */
    double xLabelMin=0., xLabelMax=0., yLabelMin=0., yLabelMax=0.;  // box-in area
    /**
     * Label height and width in pixels, recomputed on every draw; onLabel and adjustX/adjustY read
     * them.
     */
    int htMess = 0;                     // characteristics of the readout label
    int widthMess = 0;
    /**
     * 0 for a measuring line (length label, heads at both ends), 1 for an arrow (boxed message,
     * head at the end point only).
     */
    int isArrow = 0;
    /**
     * Last message built for this arrow; draw reuses it whenever the arrow is not being dragged in
     * red.
     */
    String arrowMessage = "No message yet";
    LimitedPrintStream screen = new LimitedPrintStream(System.out);
    static boolean debug = false;

    /**
     * Picks whichever of three gaps is smallest in magnitude: label right edge to the line's lower
     * x, label left edge to its upper x, or label centre to line centre. It scales that gap by
     * 1/globalFactor and adds an offset for the label width, which stays fixed in pixels. Example:
     * line x 0..10, label at -3 one unit wide, factor 2: gaps -2, -13, -7.5, so d=-2, offset 0.5,
     * and xmess moves to -1.5.
     */
    void adjustX (double globalFactor) {  // Moves the label when zooming so it
                                          // keeps its place relative to the
                                          // nearest of line start, end or center.
        double d, width;
        if (debug) metric.screen.ffln("**************************\n Finding closest");
        if (debug) metric.screen.ffln("  factor is "+globalFactor);

        double xmin = x0;
        double xmax = x1;

        if (xmax < xmin) {
            xmin = x1;
            xmax = x0;
        }
        if (debug) metric.screen.ffln(" xmess "+xmess+" width "+widthMess);

        if (debug) metric.screen.ffln(" xmin "+xmin);
        // Label width converted from pixels to world units so it can be compared with x0 and x1.
        double labelWidth = widthMess / metric.a;
        double xOffset;
        // The labelled blocks only group the three candidates; nothing breaks out of them, so each
        // runs in order and a later candidate replaces d only when strictly closer.
        widthreposition: {
            xOffset = labelWidth*(1.0-1.0/globalFactor);
            if (debug) metric.screen.ffln(" width move is "+xOffset);
            d = xmess + labelWidth - xmin;
            if (debug) metric.screen.ffln(" distance is " + d + ", which is "+(int)((d)*metric.a)+" pixels");
            if (debug) metric.screen.ffln(" xmax "+xmax);
            if (debug) metric.screen.ffln(" Starting d at "+d);
        }

        endreposition: {
        double d1 = xmess - xmax;
        if (debug) metric.screen.ffln(" distance is " + d1 + ", which is "+(int)((d1)*metric.a)+" pixels");
        if (abs(d1) < abs(d)) {
            d = d1;
            if (debug) metric.screen.ffln(" changed d to "+d);
            // The left edge is xmess itself, so no width correction is needed.
            xOffset = 0.0;
            if (debug) metric.screen.ffln(" width move is "+xOffset);
        }
        }
        if (debug) metric.screen.ffln(" x1 "+xmax);
        centerreposition: {
            double xcenter = (x0 + x1) / 2.;
            width = labelWidth;
            double d2 = xmess + 0.5 * width - xcenter;

            if (debug) metric.screen.ffln(" center is " + xcenter);
            if (debug) metric.screen.ffln(" distance is " + d2+", which is "+(int)(d2*metric.a)+" pixels");
            if (abs(d2) < abs(d)) {
                d = d2;
                if (debug) metric.screen.ffln(" changed d to "+d);
                // Half the width correction keeps the label's centre, not an edge, at the scaled
                // gap.
                xOffset = width*(1.0-1.0/globalFactor)/2.;
                if (debug) metric.screen.ffln(" width move is "+xOffset);
            }
            // Used only by the debug output; the same expression is applied on the next statement.
            double reposition = d*((1./globalFactor)-1.);
            if (debug) metric.screen.ffln(" When smoke clears, d is "+d+" adjusted to "+reposition);
        }
        xmess += d*((1./globalFactor)-1.) + xOffset;
        if (debug) metric.screen.ffln(" moving xmess to "+xmess);
    }
    /**
     * Mirrors adjustX with the label height in place of its width, without debug output.
     */
    void adjustY (double globalFactor) {  // same as adjustX, along y

        double d;
        double ymin = y0;
        double ymax = y1;
        if (ymax < ymin) {
            ymin = y1;
            ymax = y0;
        }
        double width = htMess / metric.a;
        double yOffset = width*(1.0-1.0/globalFactor);
        d = ymess + width - ymin;

        double d1 = ymess - ymax;
        if (abs(d1) < abs(d)) {
            d = d1;
            yOffset = 0.0;
        }

        double ycenter = (y0 + y1) / 2.;
        double d2 = ymess + 0.5 * width - ycenter;

        if (abs(d2) < abs(d)) {
            d = d2;
            yOffset = width*(1.0-1.0/globalFactor)/2.;
        }
        ymess += d*((1./globalFactor)-1.) + yOffset;
    }

    /**
     * True when (x, y) lies within a distance of 10 of the start point, measured in the same
     * coordinates as x0, y0.
     */
    boolean atBase(double x, double y) {
        double d=0.0;
        double xd = x-x0;
        double yd = y-y0;
        d = sqrt(xd*xd+yd*yd);
        if (d < 10.0) return true;
        return false;
    }
    /**
     * Same test as atBase, against the end point.
     */
    boolean atEnd(double x, double y) {
        double d=0.0;
        double xd = x-x1;
        double yd = y-y1;
        d = sqrt(xd*xd+yd*yd);
        if (d < 10.0) return true;
        return false;
    }
    /**
     * Pixel hit test against the label as last measured: it spans widthMess to the right of the
     * label point and htMess upward from it, edges included.
     */
    boolean onLabel(int x, int y) {
        if (x < metric.b + xmess * metric.a) return false;
        if (x > metric.b + xmess * metric.a + widthMess) return false;
        if (y > metric.d + metric.c * ymess) return false;
        if (y < metric.d + metric.c * ymess - htMess) return false;
        return true;
    }
    /**
     * Maps the pixel position to world coordinates, projects it onto the segment and returns the
     * perpendicular distance in pixels, or 99.0 when the foot falls beyond either end. Example
     * with a=c=2, b=d=0, line (0,0)-(10,0), mouse at pixel (10,6): world point (5,3), r = 50/100 =
     * 0.5, foot (5,0), distance 3 units, returned as 6.
     */
    double closest (int uxpos, int uypos){
        double r;
        double pos_x, pos_y;
        double xpos =  (uxpos - metric.b) / metric.a;
        double ypos =  (uypos - metric.d) / metric.c;
        double xL0 = x1 - x0;
        double yL0 = y1 - y0;
        double pixelLength = metric.a * sqrt (xL0 * xL0 + yL0 * yL0);
        double  xxx = (xpos - x0) * xL0 + (ypos - y0) * yL0;
        // r is the fraction along the segment from the start point to the foot of the
        // perpendicular.
        r = xxx / (xL0 * xL0 + yL0 * yL0);
        if(r<0.0 || r>1.0)
            return 99.0;
        pos_x = x0 + r * (x1 - x0);
        pos_y = y0 + r * (y1 - y0);
        xxx = xpos - pos_x;
        double yyy = ypos - pos_y;
        if (debug) metric.screen.ffln(" line "+x0+" "+y0+" "+x1+" "+y1+" is "+r);
        return metric.a* sqrt (xxx * xxx + yyy * yyy);
    }

    /**
     * Reads ten consecutive values from index on, in the order write emits them: endpoints, unit,
     * orient, measure, label position, isArrow; integer settings arrive as doubles and are
     * truncated. ivar must hold at least index+10 entries.
     */
    DrawnLine(double ivar[], int index, Metric imetric){
        metric = imetric;
        int iv = 0;
        color = Color.blue;
        x0 = ivar[index+iv];
        iv++;
        y0 = ivar[index+iv];
        iv++;
        x1 = ivar[index+iv];
        iv++;
        y1 = ivar[index+iv];
        iv++;
        unit =  (int) ivar[index+iv];
        iv++;
        orient =  (int) ivar[index+iv];
        iv++;
        measure =  (int) ivar[index+iv];
        iv++;
        xmess = ivar[index+iv];
        iv++;
        ymess = ivar[index+iv];
        iv++;
        isArrow = (int) ivar[index+iv];
        iv++;
    }

    /**
     * New lines take unit and orientation from the metric and put the label at the end point; when
     * the metric is drawing an arrow, the label starts at the start point instead.
     */
    DrawnLine(double x0in, double y0in,
              double x1in, double y1in,
              Color icolin,
              Metric imetric){
        metric = imetric;
        unit = metric.iunit;
        orient = metric.iorient;
        x0 = x0in;
        y0 = y0in;
	x1 = x1in;
        y1 = y1in;
	xmess = x1;
	ymess = y1;
	color = icolin;
	if (metric.drawingArrow) {
	    isArrow = 1;
	    xmess = x0;
	    ymess = y0;
        }
    }

    /**
     * Writes the same ten fields in the order the array constructor reads them back.
     */
    void write(LimitedPrintStream outfile) {
        outfile.ffln(" @ff.fffff @ff.fffff @ff.fffff @ff.fffff "+
                     "@i @i @i @ff.fffff @ff.fffff @s ",
                     x0, y0, x1, y1, unit, orient, measure,
                     xmess, ymess, isArrow);
    }
    /**
     * Order matters: pixel endpoints and direction first, then the label text, its measured size,
     * the label drawing and, for arrows, boxit; the line and heads are drawn last from the
     * possibly moved base point.
     */
    void draw( Graphics g, boolean printing){

	basex = x0*metric.a + metric.b ;
	basey = y0*metric.c + metric.d ;
	posxSmooth =x1*metric.a + metric.b ;
	posySmooth = y1*metric.c+ metric.d ;

	g.setColor(color);
        // On screen the line is black unless the metric is in outline mode; printing always uses
        // the line's own colour.
        if (! metric.outline && ! printing) g.setColor(Color.black);
        // line direction in pixels, taken before boxit moves the base point
        double dx = posxSmooth-basex;
        double dy = posySmooth-basey;
        double pixelLength = sqrt(dx*dx + dy*dy);
        // Kept in pixels on the metric because the local value is converted to the chosen measure
        // just below, while the arrow drawing needs pixels.
        metric.pixelLength = pixelLength;
        double arrly=10.;	// pixel size of the arrow
	double arrwy=2.;
        double angle = atan2(posySmooth-basey, posxSmooth-basex);
        int adjX = (int) (1.0*posxSmooth  + 5.0*cos(angle) - 5.0*sin(angle));
        int adjY = (int) (1.0*posySmooth  + 5.0*sin(angle) - 5.0*cos(angle));
        g.setFont( g.getFont().deriveFont(Font.BOLD, metric.fontSize));

	// From here pixelLength holds the length in the chosen measure: world units for 0, that
	// divided by 2.54 for 1 and by 2.54*12 for 2.
	if (measure == 0) pixelLength /= metric.a;
	if (measure == 1) pixelLength /= metric.a*2.54;
	if (measure == 2) pixelLength /= metric.a*2.54*12;

	// The length scaled to five decimals and rounded, used below to drop trailing zeros from the
	// readout.
	int pixNow = (int)(pixelLength*100000+0.5);

        String s = "This is an arrow";

        if (isArrow == 0) {
            s = String.format("%1$1.5f "+metric.measureArray[measure], pixelLength);
        } else {
            // Only an arrow being dragged and drawn in red recomputes its report; the colour test
            // compares references with Color.red.
            if (metric.dragging && color == Color.red) {
                StringBuffer sb = new StringBuffer();
                try {
                    int mati = metric.mouseMaterial();
                    Cell c = metric.mouseCell();
                    if (mati == 0) {
                        sb.append("Void \n");
                    } else {
                        Material mat = metric.oktoc.findMaterialByNumber(mati);
                        double afrac[] = new double[mat.isotopes.size()];
                        double atc = 0;
                        double anHyd = 0;
                        double anU235 = 0;
                        for (int i = 0; i < mat.isotopes.size(); i++) {
                            Isotope iso = mat.isotopes.get(i);
                            atc += iso.numberDensity;
                            afrac[i] = iso.numberDensity;
                            // Isotopes are numbered Z*1000+A; 92235 is summed into anU235, and
                            // 1001 and 1000 into anHyd.
                            if (iso.name == 92235) anU235 += iso.numberDensity;
                            if (iso.name == 1001) anHyd += iso.numberDensity;

                            if (iso.name == 1000) anHyd += iso.numberDensity;
                        }
                        screen.println("\n Total atom count is " + atc);
                        for (int i = 0; i < mat.isotopes.size(); i++) {
                            // afrac becomes each isotope's share of the total atom count; if the
                            // densities sum to zero the fractions are NaN.
                            afrac[i] /= atc;
                        }

                        double mfrac[] = new double[mat.isotopes.size()];
                        double tmass = 0;
                        double uranMass = 0.;
                        double u235Mass = 0;
                        double mass;
                        for (int i = 0; i < mat.isotopes.size(); i++) {
                            Isotope iso = mat.isotopes.get(i);
                            // Throws when the isotope has no mass in the xsdir table; the catch
                            // below turns that into text in the message.
                            double amass = findAtomicMass(iso.name);
                            mfrac[i] = iso.numberDensity * amass;
                            // The integer part of name/1000 is Z, so 92 selects uranium, and name
                            // - Z*1000 is the mass number: 92235 gives Z 92 and A 235.
                            if ( (int) (iso.name/1000.) == 92) {
                                uranMass += iso.numberDensity * amass;
                                mass = iso.name - (int) (iso.name / 1000.)*1000;
                                if ((int) (mass) == 235) {
                                    u235Mass +=
                                        iso.numberDensity * amass;
                                }
                            }
                            tmass += iso.numberDensity * amass;
                        }
                        screen.println("Mass fractions:");
                        for (int i = 0; i < mat.isotopes.size(); i++) {
                            Isotope iso = mat.isotopes.get(i);
                            mfrac[i] /= tmass;
                            screen.ffln("  @iiiii @.ffffff ", iso.name,
                                        mfrac[i]);
                        }
System.out.println(" Got to 1");
                        // Mass density from the summed number density times atomic mass;
                        // atomicDensity stays the plain sum of number densities.
                        double density = tmass / avogadro;
                        double atomicDensity = atc;
                        sb.append("Material " + mat.number);
                        String out;
                        out = String.format("\n  Density: %1$8.5f g/cm3",
                                            density);
System.out.println(" Got to 2");
                        sb.append(out);
                        // c.volume over 1000 gives the litre figure; the mass is density times
                        // that same quotient, shown as kilograms.
                        sb.append( String.format("\n   Volume: %1$10.3f L", c.volume/1000.) );
System.out.println(" Got to 3");
                        sb.append(
                            String.format("\n     Mass: %1$10.3f kg",
                                          (density*c.volume/1000.)));
                        sb.append(
                            String.format("\n Atom den: %1$8.5f atoms/barn/cm",
                                          atomicDensity));
                        // Enrichment is U-235 mass over all uranium mass, shown only when 92235 is
                        // present; H/X, the atom ratio of hydrogen to 92235, additionally needs
                        // hydrogen.
                        if (anU235 != 0.) {
                            sb.append(
                                String.format("\n  Enrich: %1$8.3f per cent",
                                              (u235Mass / uranMass)*100.));
                            if (anHyd != 0) {
                                sb.append(String.format(
                                    "\n     H/X: %1$8.5f ",
                                    (anHyd / anU235)));
                            }
                        }
                        sb.append(
                            "\n      Iso      Atom%   (a/b/c)  Mass%  (g/cc)     kg\n");
                        sb.append(" ------------ ------- -------- ------- -------- --------\n");
System.out.println(" Got to 4");
                        for (int i = 0; i < mat.isotopes.size(); i++) {
                            Isotope iso = mat.isotopes.get(i);
                            String newOut;
                            System.out.println(" Got to 5 "+i);
                            System.out.println(" Got to name "+iso);
                            System.out.println(" Got to name "+iso.name);
                            System.out.println(" Got to words name "+words(iso.name));
                            System.out.println(" Got to afrac "+afrac[i]);
                            System.out.println(" Got to mfrac "+mfrac[i]);
                            System.out.println(" Got to cvol "+c.volume);
                            // Four layouts choose the notation for the atom-density and
                            // mass-density columns: fixed decimals above 0.001, %8.2e otherwise,
                            // so 0.0005 prints as 5.00e-04.
                            if (afrac[i]*atomicDensity > 0.001 && mfrac[i]*density > 0.001) {
                              newOut = String.format("%1$6s %2$6d %3$7.3f "+
                                                     "%4$8.6f %5$7.3f %6$8.6f %7$8.3f  \n",
                                                     words(iso.name), iso.name,
                                                     (afrac[i]*100.),
                                                     (afrac[i]*atomicDensity),
                                                     (mfrac[i]*100),
                                                     (mfrac[i]*density),
                                                     (mfrac[i]*density*c.volume/1000.));

                            } else if (afrac[i]*atomicDensity > 0.001) {

                              newOut = String.format("%1$6s %2$6d %3$7.3f "+
                                                     "%4$8.6f %5$7.3f %6$8.2e %7$8.3f  \n",
                                                     words(iso.name), iso.name,
                                                     (afrac[i]*100.),
                                                     (afrac[i]*atomicDensity),
                                                     (mfrac[i]*100),
                                                     (mfrac[i]*density),
                                                     (mfrac[i]*density*c.volume/1000.));
                            } else if (mfrac[i]*density > 0.001) {
                              newOut = String.format("%1$6s %2$6d %3$7.3f "+
                                                     "%4$8.2e %5$7.3f %6$8.6f %7$8.3f  \n",
                                                     words(iso.name), iso.name,
                                                     (afrac[i]*100.),
                                                     (afrac[i]*atomicDensity),
                                                     (mfrac[i]*100),
                                                     (mfrac[i]*density),
                                                     (mfrac[i]*density*c.volume/1000.));
                            } else {
                              newOut = String.format("%1$6s %2$6d %3$7.3f "+
                                                     "%4$8.2e %5$7.3f %6$8.2e %7$8.3f  \n",
                                                     words(iso.name), iso.name,
                                                     (afrac[i]*100.),
                                                     (afrac[i]*atomicDensity),
                                                     (mfrac[i]*100),
                                                     (mfrac[i]*density),
                                                     (mfrac[i]*density*c.volume/1000.));
                            }
System.out.println(" Got to 6 "+i);
                            sb.append(newOut);
                        }
                    }
                } catch (Exception e) {
                    sb.append(e.toString());
                    MCNP.printTrack("Some problem in DrawnLine.draw");
                }
                s = sb.toString();
                arrowMessage = s;
            } else {
                s = arrowMessage;
            }
        }
	g.setFont(new Font("Monospaced",Font.PLAIN,14));
	FontMetrics fm = g.getFontMetrics();
	// Measured in the same Monospaced font that drawString uses, so onLabel and adjustX work with
	// the drawn size: the width of the widest line, as drawString and boxit place them, and the
	// height of one line. For lines the width comes from the five-decimal text set earlier, before
	// trailing zeros are dropped.
	htMess = fm.getHeight();
	widthMess = 0;
	for (String line : s.split("\n")) widthMess = max(widthMess, fm.stringWidth(line));

        if (isArrow == 0) {
            // Lengths above 0.01 print in fixed notation with trailing zeros trimmed; smaller
            // ones, zero included, use exponent notation.
            if (log10(pixelLength) > -2.0) {
                s = String.format("%1$1.5f "+metric.measureArray[this.measure], pixelLength);
                // Each test checks whether pixNow is divisible by a further power of ten and, if
                // so, drops one more decimal. Example: 2.5 gives pixNow 250000, divisible by 10
                // through 10000 but not 100000, so the readout is "2.5"; 3.0 goes on to "3".
                if( (pixNow - (pixNow / 10) *10) == 0)
                    s = String.format("%1$1.4f "+metric.measureArray[this.measure], pixelLength);
                if( (pixNow - (pixNow / 100) *100) == 0)
                    s = String.format("%1$1.3f "+metric.measureArray[this.measure], pixelLength);
                if( (pixNow - (pixNow / 1000) *1000) == 0)
                    s = String.format("%1$1.2f "+metric.measureArray[this.measure], pixelLength);
                if( (pixNow - (pixNow / 10000) *10000) == 0)
                    s = String.format("%1$1.1f "+metric.measureArray[this.measure], pixelLength);
                if( (pixNow - (pixNow / 100000) *100000) == 0)
                    s = String.format("%1$1.0f "+metric.measureArray[this.measure], pixelLength);
	    } else {
                s = String.format("%1$8.5e "+metric.measureArray[this.measure], pixelLength);
            }
        }

        // Label point converted to pixels; drawString places the text relative to it.
        drawString(g, s, (int)(metric.b + xmess * metric.a), (int)( metric.d + ymess * metric.c));
        // Only arrows get a box, and boxit also moves basex/basey so the arrow starts from the
        // box.
        if (isArrow == 1) {
	    boxit(g, s, (int)(metric.b + xmess * metric.a), (int)( metric.d + ymess * metric.c));
        }

	// Longer than 20 pixels: draw the segment with a head at the end, and for a measuring line a
	// second head at the start.
	if( metric.pixelLength > 2.*arrly ){
	    g.drawLine((int)basex, (int)basey, (int)posxSmooth, (int)posySmooth);
            Point2D[] arrowhead = arrowHead(basex, basey, posxSmooth, posySmooth);
	    g.drawLine((int)arrowhead[0].x, (int)arrowhead[0].y, (int)posxSmooth, (int)posySmooth);
	    g.drawLine((int)arrowhead[1].x, (int)arrowhead[1].y, (int)posxSmooth, (int)posySmooth);

            if (isArrow == 0) {
                arrowhead = arrowHead(posxSmooth, posySmooth, basex, basey);
                g.drawLine((int)arrowhead[0].x, (int)arrowhead[0].y, (int)basex, (int)basey);
                g.drawLine((int)arrowhead[1].x, (int)arrowhead[1].y, (int)basex, (int)basey);
            }
	} else {

	    // Too short for heads inside the segment: draw 20-pixel stubs pointing outward past each
	    // end, each with a 10-pixel head pointing back at its endpoint; the segment itself is not
	    // drawn.
	    g.drawLine((int)(posxSmooth+2*arrly*dx/metric.pixelLength),
		       (int)(posySmooth+2*arrly*dy/metric.pixelLength),
		       (int)(posxSmooth), (int)(posySmooth));
	    g.drawLine((int)(basex-2*arrly*dx/metric.pixelLength),
		       (int)(basey-2*arrly*dy/metric.pixelLength),
		       (int)(basex), (int)(basey));
	    double arrxv, arryv;
	    arrxv = posxSmooth+arrly*dx/metric.pixelLength;
	    arryv = posySmooth+arrly*dy/metric.pixelLength;
	    g.drawLine((int)(arrxv+arrwy*dy/metric.pixelLength),
		       (int)(arryv-arrwy*dx/metric.pixelLength),
		       (int)(posxSmooth), (int)(posySmooth));
	    g.drawLine((int)(arrxv-arrwy*dy/metric.pixelLength),
		       (int)(arryv+arrwy*dx/metric.pixelLength),
		       (int)(posxSmooth), (int)(posySmooth));
	    arrxv = basex-arrly*dx/metric.pixelLength;
	    arryv = basey-arrly*dy/metric.pixelLength;
	    g.drawLine((int)(arrxv+arrwy*dy/metric.pixelLength),
		       (int)(arryv-arrwy*dx/metric.pixelLength),
		       (int)(basex), (int)(basey));
	    g.drawLine((int)(arrxv-arrwy*dy/metric.pixelLength),
		       (int)(arryv+arrwy*dx/metric.pixelLength),
		       (int)(basex), (int)(basey));
	}
    }
    /**
     * Draws each line of s one font height apart, with the first baseline 3 pixels above ypos; the
     * first line is centred within the widest line's width and the rest start at xpos. Example:
     * ypos 100 and height 17 put baselines at 97, 114, 131.
     */
    static void drawString(Graphics g, String s, int xpos, int ypos) {
        FontMetrics fm = g.getFontMetrics();
        int maxWidth = 0;
        String[] lines = s.split("\n");
        for (String line : lines) {
            int v = fm.stringWidth(line);
            if ( v > maxWidth) maxWidth = v;
        }

        int ht = fm.getHeight();
        int yadj = ypos - (ht + 3);
        int count = 0;
        for (String line : s.split("\n")) {
            if (count == 0) {
                g.drawString(line,
                             xpos + (maxWidth - fm.stringWidth(line)) /2, yadj+=ht);
            } else {
                g.drawString(line,
                             xpos, yadj+=ht);
            }
            count++;
        }
    }
    /**
     * Draws a box 5 pixels beyond the text drawString placed at the same point, records its pixel
     * bounds, and moves the static base point to the box centre, or to the box edge on the side
     * where the end point lies outside it. Example: box from x 95 to 205 and end point at x 300
     * puts basex at 205.
     */
    void boxit(Graphics g, String s, int xpos, int ypos) {
        FontMetrics fm = g.getFontMetrics();
        int ht = fm.getHeight();
        int hts = 0;
        int wds = 0;
        // After n lines ypositi is ypos + (n-1)*ht, so the box top ypositi - hts - ydiff comes to
        // ypos - ht - 5 for any line count.
        int ypositi = ypos - ht;
        for (String line : s.split("\n")) {
            hts += ht;
            ypositi += ht; // message gets lower with each line
            int v = fm.stringWidth(line);
            if ( v> wds) wds = v;
        }
        int xdiff = 5;
        int ydiff = 5;
        g.drawRect(xpos-xdiff, ypositi-hts-ydiff, wds + 2*xdiff , hts + 2*ydiff);
        xLabelMin = xpos-xdiff;
        yLabelMin = ypositi-hts-ydiff;
        xLabelMax = xLabelMin + wds + 2*xdiff;
        yLabelMax = yLabelMin + hts + 2*ydiff;
        basex = xpos-xdiff + wds/2 + xdiff;
        if (posxSmooth < xpos-xdiff) basex = xpos-xdiff;
        if (posxSmooth > xpos-xdiff + wds + 2*xdiff) {
            basex = xpos-xdiff + wds + 2*xdiff;
        }
        basey = ypositi-hts-ydiff + hts/2 + ydiff;
        if (posySmooth < ypositi-hts-ydiff) {
            basey = ypositi-hts-ydiff;
        }
        if (posySmooth > ypositi-hts-ydiff + hts + 2*ydiff) {
            basey = ypositi-hts-ydiff + hts + 2*ydiff;
        }
    }
    /**
     * Returns the two back corners of a head whose tip is (x2, y2): both lie 12 pixels back along
     * the line from the tip and 3 pixels to either side. Example: (0,0) to (100,0) gives (88,-3)
     * and (88,3).
     */
    static Point2D[] arrowHead(double x1, double y1, double x2, double y2) {
	double arrly=12.;	// pixel size of the arrow
	double arrwy=3.;
        double c, xa, ya, xb, yb, xc1, yc1;
        c = sqrt((x2-x1)*(x2-x1)+(y2-y1)*(y2-y1));
        xc1 = x1 + (x2-x1)/c*(c - arrly);
        yc1 = y1 + (y2-y1)/c*(c - arrly);
        xa = xc1 + (y2-y1)/c*arrwy;
        ya = yc1 - (x2-x1)/c*arrwy;
        xb = xc1 - (y2-y1)/c*arrwy;
        yb = yc1 + (x2-x1)/c*arrwy;
        Point2D[] arrowhead = new Point2D[2];
        arrowhead[0] = new Point2D(xa, ya);
        arrowhead[1] = new Point2D(xb, yb);
        return arrowhead;
    }
    /**
     * Loads the table on first use, then searches it linearly; an unlisted isotope raises an
     * exception. If loading finds no entries, nawt stays 0 and each call reads the file again.
     */
    static double findAtomicMass(int iso) throws Exception {
        if (nawt == 0) {
            readXsdir(Oktoc.jar);
        }
        for (int i = 0; i < nawt; i++) {
            if (iso == iawt[i]) return awt[i];
        }
        throw new Exception("Error: No atomic mass for " + iso + " in XSDIR");
    }
    /**
     * Reads the xsdir entry from Oktoc.jar. Lines after the one starting with "atomic" are read as
     * pairs of isotope number and atomic mass until a line containing "/" ends the section; the
     * header line itself is never parsed. A line "1001 1.0 1002 2.0" adds two entries.
     */
    static void readXsdir(JarFile jar) throws Exception {
        JarEntry entry = Oktoc.jar.getJarEntry("xsdir");
        InputStream is =  Oktoc.jar.getInputStream(entry);

        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        String line;
        String token;

        line = in.readLine();
        boolean doNums = false;
        int count = 0;
        while (line != null) {
            if (line.indexOf("/") != -1) doNums = false;
            if (doNums) {
                StringTokenizer stok = new StringTokenizer(line);
                boolean isIso = true;
                while (stok.hasMoreTokens()) {
                    token = stok.nextToken();
                    // Pairs must sit on one line, since isIso restarts as true for each line;
                    // count advances only once a mass is stored.
                    if (isIso) {
                        iawt[count] = Integer.parseInt(token);
                    } else {
                        awt[count] =Double.parseDouble(token);
                        count++;
                    }
                    isIso = ! isIso;
                }
            }
            if (line.trim().startsWith("atomic")) doNums = true;
            line = in.readLine();
        }
        nawt = count;
    }
    /**
     * Turns Z*1000+A into symbol-mass text using symbols[Z-1]; 92235 gives the symbol at index 91
     * followed by "-235".
     */
    static String words(int iso) throws Exception {
        if (symbols == null) {
            symbols = (new Koffi("z.dat", Oktoc.jar)).readStrings("data");
        }
        return symbols[iso / 1000 - 1] + '-' + (iso-(iso/1000)*1000);
    }
    /**
     * Inverse of words: "d" maps straight to 1002, a name without a dash gives Z*1000, and
     * otherwise the text before the dash picks Z and the text after it is parsed as A. Symbols are
     * lowercased before the comparison but the input is not, so only lowercase input matches.
     */
    static int isoNumber(String isos) throws Exception {
        if (isos.compareTo("d") == 0) {
            return 1002;
        }
        if (debug) System.out.println(" Translating iso from <"+isos+">");
        if (symbols == null) {
            symbols = (new Koffi("z.dat", Oktoc.jar)).readStrings("data");
        }
        int i = isos.indexOf("-");
        int mass = 0;
        int z = 0;
        if (debug) System.out.println(" "+i+" "+mass+" "+z+" "+symbols.length);
        if (i == -1) {
            for (z = 0; z < symbols.length; z++) {
                if (debug) System.out.println(" Comparing <"+symbols[z].toLowerCase()+"> to <"+isos+">");
                if ( symbols[z].toLowerCase().compareTo(isos) == 0) break;
            }
            // z is an index, so adding one gives Z; if no symbol matches, the loop ends at
            // symbols.length and the result is (symbols.length+1)*1000.
            z++;
            mass = 0;
            if (debug) System.out.println(" Returning "+(z*1000+mass));
            return z*1000 + mass;
        }
        String words = isos.substring(0,i);
        // A mass part that is not an integer throws NumberFormatException.
        mass = Integer.parseInt(isos.substring(i+1));
        if (debug) System.out.println(" The isotope name is "+words);
        if (symbols == null) {
            symbols = (new Koffi("z.dat", Oktoc.jar)).readStrings("data");
        }
        for (z = 0; z < symbols.length; z++) {
            if (symbols[z].toLowerCase().compareTo(words) == 0) break;
        }
        z++;
        if (debug) System.out.println(" Returning "+(z*1000+mass));
        return z*1000 + mass;
    }
}

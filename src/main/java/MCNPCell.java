import java.io.PrintStream;
import java.util.StringTokenizer;
import java.util.Vector;

/** This class contains data about MCNP Cells.

    Finds the "bounding surface", the negative-sense macro,
    which is interpreted as the outside surface by KENO, too.
    If there is more than one such surface the cell is rejected. */

public class MCNPCell {
    /**
     * Keyword aliases: the VOLUME names are all 0 and the SURFACE names are all 1.
     */
    public static int volsurf = 0,
                            VOLUME = 0,
                            VOL = 0,
                            VOLUMETRIC = 0,
                            SURFACE = 1,
            SURF = 1,
            SUR = 1;

    double BIG = 10000.;

    /**
     * Set from the bounding shape by translateToMacro, setBox or findCuboidLimits; 0 until then.
     */
    double xmin, xmax, ymin, ymax, zmin, zmax;
    int number;
    int matNumber;
    double density;

    MCNPSurface boundingSurface = null;    ///< The negative-sense macro surface of the cell.
    /**< It is the surface that is "going to become"
       the exterior of the unit when this is put
       in KENO. */

    Vector<String> interiorCell = new Vector<String >(); ///< Cell numbers of interior cells by name
    /**
     * Surfaces on the cell card not yet turned into the bounding surface or into interior cells.
     */
    Vector<SurfaceInCell> extraneousSurface = new Vector<SurfaceInCell>();
    SurfaceInCell currentSurfaceInCell;
    boolean alreadyAdjusted = false;

    int category = -999;

    static int macroCount = 0;  ///< to prevent an infinite loop in conversion.
    public static int MACROS = 0 ;

    int numberOfSurfaces = 0;

    MCNP mcnp;

    int universe = 0;

    double importance = 1;

    /**
     * 0 means the cell is not a lattice.
     */
    int latticeType = 0;

    double outerVolume = 0.;

    // The universe numbers that fill this cell. For a laid-out lattice they are
    // in the order where x varies the fastest, then y, then z.
    Vector<String> fill = new Vector <String>();
    /**
     * Lattice index limits in the order xmin, xmax, ymin, ymax, zmin, zmax as read from the fill
     * card; all 0 unless given.
     */
    int[] fillRange = new int[6];

    /**
     * Set by setBox when a negative-sense plane follows its positive partner.
     */
    boolean xbackwards = false, ybackwards = false, zbackwards = false;



    public MCNPCell(MCNP m, String s) throws Exception {

        mcnp = m;

        // Splitting before tokenizing lets "-1:2" and "u=3" reach the parser as separate tokens.
        s = expand(s);

        StringTokenizer st = new StringTokenizer(s);

        number = Integer.parseInt(st.nextToken());
        System.out.println( "\n\n********************\n********************\n New cell " + number);
        matNumber = Integer.parseInt(st.nextToken());
        // A cell with material 0 has no density token, so density stays 0.
        if ( matNumber != 0) density = Double.parseDouble(st.nextToken());

        // Collect remaining tokens into a vector.

        Vector<String> tokens = new Vector<String>();
        while (st.hasMoreTokens()) tokens.add(st.nextToken());

        // Read the lattice type first, since reading the fill depends on it.
        for ( int token = 0; token < tokens.size(); token++ ) {
            String nextToken = tokens.get(token);
            // Scanned in a pass of its own because the fill branch below needs the lattice type to
            // know whether index ranges come before the universe list, and "lat" may appear after
            // "fill" on the card.
            if ( ! nextToken.startsWith("lat")) continue;
            // Get the lattice type.
            token++;
            String s2 = tokens.get(token);
            System.out.println( " Token after lat is <" + s2 + ">");
            if ( ! s2.startsWith("=")) throw new Exception("I am confused. A lat was not followed by an = " );
            token++;
            s2 = tokens.get(token);
            System.out.println( " Token after that is <" + s2 + ">");
            latticeType = Integer.parseInt(s2);
            System.out.println( " latticeType is " + latticeType );
            break;
        }


        // Go through the remaining tokens to read the surfaces.
        for ( int token = 0; token < tokens.size(); token++ ) {
            String nextToken = tokens.get(token);
            System.out.println( " === in MCNPCell constructor  next token " + nextToken);
            if ( nextToken.startsWith("#")) {
                // This is an interior cell. Mark for later examination.
                interiorCell.add(nextToken.substring(1));
                System.out.println( "    Added to list of interior cells:" + nextToken);
            } else if ( nextToken.startsWith("lat")) {
                // Get the lattice type.
                token++;
                // The lattice type is parsed again here only so that "lat", "=" and the value are
                // stepped over; otherwise the value would fall through to the surface-number
                // branch.
                String s2 = tokens.get(token);
                System.out.println( " Token after lat is <" + s2 + ">");
                if ( ! s2.startsWith("=")) throw new Exception("I am confused. A lat was not followed by an = " );
                token++;
                s2 = tokens.get(token);
                System.out.println( " Token after that is <" + s2 + ">");
                latticeType = Integer.parseInt(s2);
                System.out.println( " latticeType is " + latticeType );
            } else if ( nextToken.startsWith("imp")) {
                // Get the importance.
                token++; nextToken = tokens.get(token);
                System.out.println( " Token after imp is <" + nextToken + ">");
                // expand splits "imp:n=1" into "imp : n = 1", so the value is the fourth token
                // after "imp"; the particle letter and separators are skipped unchecked.
                token++; nextToken = tokens.get(token);
                System.out.println( " Token after that is <" + nextToken + ">");
                token++; nextToken = tokens.get(token);
                System.out.println( " Token after that is <" + nextToken + ">");
                token++; nextToken = tokens.get(token);
                System.out.println( " Token after that is <" + nextToken + ">");
                importance = Double.parseDouble(nextToken);
                System.out.println( " Importance is " + importance );
            } else if ( nextToken.startsWith("u")) {
                token++; nextToken = tokens.get(token);
                System.out.println( " Token after u is <" + nextToken + ">");
                if ( ! nextToken.startsWith("=")) throw new Exception("I am confused. A u was not followed by an = " );
                token++; nextToken = tokens.get(token);
                System.out.println( " Token after that is <" + nextToken + ">");
                universe = Integer.parseInt(nextToken);
                System.out.println( " Universe is " + universe );
            } else if ( nextToken.startsWith(":")) {
                // An OR: mark it on the preceding surface.
                currentSurfaceInCell.connector = SurfaceInCell.OR;
                System.out.println( " Found a colon.");
            } else if ( nextToken.startsWith("(")) {
                // ignore.
            } else if ( nextToken.startsWith(")")) {
                // ignore.
            } else if ( nextToken.startsWith("fill")) {
                // Read the rest of the string as the fill list.
                // Check for :

                token++; nextToken = tokens.get(token);
                System.out.println( " Token after fill is <" + nextToken + ">");
                if ( ! nextToken.startsWith("=")) throw new Exception("I am confused. A fill was not followed by an = " );

                System.out.println( " Found fill so starting to read");

                // If it is a lattice, here we need to read the index
                // ranges first.
                if ( latticeType != 0 ) {
                    // After expand, "fill=0:2 0:1 0:0 ..." reads "fill = 0 : 2 0 : 1 0 : 0 ...",
                    // so with token on "=" a colon two tokens ahead means explicit ranges;
                    // otherwise one universe number follows.
                    if ( (tokens.size() > token + 2) &&  tokens.get(token+2).startsWith(":")) {
                        // Looks like the lattice is laid out.
                        System.out.println( "   Looks from the colon that the lattics is laid out");
                        // Read min max backwards or forwards.
                        token++; nextToken = tokens.get(token);
                        fillRange[0] = Integer.parseInt(nextToken);
                        token++; nextToken = tokens.get(token);
                        if ( ! nextToken.startsWith(":")) throw new Exception("I am confused. A fill range did not have : as token " + token);
                        token++; nextToken = tokens.get(token);
                        fillRange[1] = Integer.parseInt(nextToken);
                        token++; nextToken = tokens.get(token);
                        fillRange[2] = Integer.parseInt(nextToken);
                        token++; nextToken = tokens.get(token);
                        if ( ! nextToken.startsWith(":")) throw new Exception("I am confused. A fill range did not have : as token " + token);
                        token++; nextToken = tokens.get(token);
                        fillRange[3] = Integer.parseInt(nextToken);
                        token++; nextToken = tokens.get(token);
                        fillRange[4] = Integer.parseInt(nextToken);
                        token++; nextToken = tokens.get(token);
                        if ( ! nextToken.startsWith(":")) throw new Exception("I am confused. A fill range did not have : as token " + token);
                        token++; nextToken = tokens.get(token);
                        fillRange[5] = Integer.parseInt(nextToken);
                        System.out.println( "    The fill range is " + fillRange[0] + ":" + fillRange[1] + " "
                                + fillRange[2] + ":" + fillRange[3] + " "
                                + fillRange[4] + ":" + fillRange[5] );
                        // Now read the layout, would be in numbers, and have to be put in one long vector, in the
                        // order where x varies the fastest, then y, then z.
                        int nfill = (fillRange[1] - fillRange[0] + 1) * (fillRange[3] - fillRange[2] + 1) * (fillRange[5] - fillRange[4] + 1);
                        // Exactly nfill tokens are consumed; a shorter list makes Vector.get throw
                        // ArrayIndexOutOfBoundsException rather than stopping early.
                        for ( int fillnum = 0; fillnum < nfill; fillnum++) {
                            token++; nextToken = tokens.get(token);
                            fill.add(nextToken);
                        }
                    } else {
                        System.out.println( "    No colon, so the lattice must have only one repeating universe");
                        token++; nextToken = tokens.get(token);
                        System.out.println(" Adding <" + nextToken + "> to fill");
                        fill.add(nextToken);
                    }

                } else {
                    // Read the fill as one number
                    System.out.println( " This is not a lattice, so just make it a single fill");
                    token++; nextToken = tokens.get(token);
                    System.out.println(" Adding <" + nextToken + "> to fill");
                    fill.add(nextToken);
                }



            } else {

                // Every token not claimed above must be an integer surface number, or parseInt
                // throws and the whole cell is rejected.
                int nextSurfNumber = Integer.parseInt(nextToken);
                System.out.println("****************\n\n Adding surface " + nextSurfNumber);
                currentSurfaceInCell = new SurfaceInCell(mcnp, nextSurfNumber);

                extraneousSurface.add(currentSurfaceInCell);
            }
        }

        // If there is a fill list, print it for debugging.
        if ( fill.size() > 0 ) {
            System.out.println( " Lattice fill information:");
            // Wraps the debug listing at about 50 characters per line.
            int lineLength = 0;
            for (int i = 0; i < fill.size(); i++) {
                lineLength += fill.get(i).length() + 1;
                if (lineLength > 50) {
                    System.out.println("");
                    lineLength = fill.get(i).length() + 1;
                }
                System.out.print(" " + fill.get(i));
            }
        }

        print(System.out);


        // The bounding surface is the negative-sense macro. KENO will
        // take it as the outside boundary. More than one is an error.
        System.out.println( "\n Finding the bounding surface" );
        for ( int i = 0; i < extraneousSurface.size(); i++ ) {
            SurfaceInCell sic = extraneousSurface.get(i);
            if ( sic.sense < 0 ) {
                // A negative sense is the outside.
                MCNPSurface m2 = sic.surf;
                // Macro surface types are numbered below NUMBEROFMACROS, so this test picks macros
                // only; plain planes and quadrics with negative sense stay extraneous.
                if ( m2.type < MCNPSurface.NUMBEROFMACROS ) {
                    if (boundingSurface == null) {
                        boundingSurface = m2;
                        System.out.println( " The bounding surface for cell " + number + " is surface " + m2.number );
                        // Removing while iterating needs the i-- so the element that slides into
                        // slot i is not skipped.
                        extraneousSurface.remove(i);
                        i--;
                    } else {
                        // A second negative-sense macro is fatal: only one surface can become the
                        // unit's outside boundary.
                        throw new Exception("ERROR: There is more than one negative sense macro in cell " + number);
                    }
                }
            }
        }

        print(System.out);

    }

    /** Puts spaces around : = ( and ) so that they become separate tokens. */
    String expand( String s ) {

        StringBuffer sbufOriginal, sbufNew;
        sbufOriginal = new StringBuffer(s);
        sbufNew = new StringBuffer();

        for ( int i = 0; i < s.length(); i++ ) {
            char ch = sbufOriginal.charAt(i);
            // "#" is not split, so "#5" stays one token and marks interior cell 5.
            if ( ch == ':' || ch == '=' || ch == ')' || ch == '(' ) {
                sbufNew.append(" ");
                sbufNew.append(sbufOriginal.charAt(i));
                sbufNew.append(" ");
            } else
                sbufNew.append(sbufOriginal.charAt(i));
        }

        return sbufNew.toString();
    }

    public void print() {
        print(System.out);
    }

    public void print(PrintStream p) {
        p.println("\n\n Cell number: " + number);
        p.println("    Material: " + matNumber);
        p.println("     Density: " + density);
        p.println("     Lattice: " + latticeType);
        p.println("    Universe: " + universe);
        if (boundingSurface == null) p.println(" Bounding surface: (null)");
        else p.println(" Bounding surface: " + boundingSurface.number);
        if (interiorCell.size() > 0) {
            p.print("Inside cells: ");
            for (int i2 = 0; i2 < interiorCell.size(); i2++)
                p.print(" " + interiorCell.get(i2));
            p.println("");
        }
        p.println("\n\n");
        // extraneousSurface.
        if (extraneousSurface.size() > 0) {
            p.print("   Extraneous surfaces: ");
            for (int i2 = 0; i2 < extraneousSurface.size(); i2++) {
                SurfaceInCell sic = extraneousSurface.get(i2);
                MCNPSurface m = sic.surf;
                // Prints the signed surface number, e.g. surface 5 with sense -1 shows as -5.
                p.print(m.number * sic.sense + " ");
            }
            p.println("\n\n");
        } else p.println("   (No extraneous surfaces)");

        if (interiorCell.size() > 0) {
            p.print("\n\n Interior Cells: ");
            for (int i2 = 0; i2 < interiorCell.size(); i2++) {
                String el = interiorCell.get(i2);
                p.print(el + " ");
            }
        }

        if ( latticeType > 0 ) {
            p.println("\n Lattice ranges: "
                    + fillRange[0] + " to " + fillRange[1] + " "
                    + fillRange[2] + " to " + fillRange[3] + " "
                    + fillRange[4] + " to " + fillRange[5]);
            // Print the layout.
            // x goes the fastest, then y, then z.
            int counter = 0;
            // Requires fill to hold one entry per lattice index, x fastest; a single-universe
            // lattice has all ranges 0, so one entry is enough.
            for ( int z = fillRange[4]; z < fillRange[5] + 1; z++ ) {
                for ( int y = fillRange[2]; y < fillRange[3] + 1; y++ ) {
                    for ( int x = fillRange[0]; x < fillRange[1] + 1; x++ ) {
                        p.print(" " + fill.get(counter));
                        counter++;
                    }
                    p.println("");
                }
                p.println("\n");
            }
        }

        if ( xbackwards ) p.println(" The x dimensions were specified backwards in the MCNP input");
        if ( ybackwards ) p.println(" The y dimensions were specified backwards in the MCNP input");
        if ( zbackwards ) p.println(" The z dimensions were specified backwards in the MCNP input");


        p.println("\n\n");

    }




    boolean translateToMacro() throws Exception {

        System.out.println( " In translateToMacro with trace:");
        MCNP.printTrack("Calling translateMacro with count " + macroCount );
        // macroCount is static, so it counts calls across all cells, including the nested calls
        // made through boundingCuboid; past 10 the conversion is aborted.
        macroCount++;
        if ( macroCount > 10 )
            throw new Exception("ERROR: Calls to macroCount exceeded 10, so I am stopping. I think we are in an infinite loop of FILLs.");


        // Figure out whether it is a cuboid, or a sphere, etc.
        int pass = 1;

        System.out.println( " TranslateToMacro called for MCNPCell " + number);
        System.out.println("  Initial state:");
        print();

        // Row MCNPSurface.NUMBEROFSHAPES holds the total number of extraneous surfaces, not a
        // shape count.
        int[][] count = countSurfaceTypes();
        // [][0] = number of surfaces inside: negative sense, appearing inside the cell
        // [][1] = number of surfaces outside: positive sense, appearing inside the cell

        System.out.println(" " + count[MCNPSurface.NUMBEROFSHAPES][0]);
        System.out.println(" " + count[2][0]);

        // Handle spheres, cuboids, cylinders and plane-bounded boxes.
        if ( count[MCNPSurface.SPHERE][0] == 1 ) {
            // It is a spherical cell. Set the cell limits to the cube around it.
            for ( int i = 0; i < extraneousSurface.size() ; i++) {
                SurfaceInCell sic = extraneousSurface.get(i);
                MCNPSurface m2 = sic.surf;
                if ( m2.type == MCNPSurface.SPHERE && sic.sense == -1 ) {
                    // Sphere params are taken as centre x, y, z and radius; the limits are the
                    // enclosing cube, e.g. centre (1,0,0) radius 5 gives x from -4 to 6.
                    xmin = m2.params[0] - m2.params[3];
                    xmax = m2.params[0] + m2.params[3];
                    ymin = m2.params[1] - m2.params[3];
                    ymax = m2.params[1] + m2.params[3];
                    zmin = m2.params[2] - m2.params[3];
                    zmax = m2.params[2] + m2.params[3];
                    break;
                }
            }
        } else if ( count[MCNPSurface.CUBOID][0] == 1 ) {
            // It is a cubic cell. Take the cell limits from the cuboid.
            for ( int i = 0; i < extraneousSurface.size(); i++) {
                SurfaceInCell sic = extraneousSurface.get(i);
                MCNPSurface m2 = sic.surf;
                if ( m2.type == MCNPSurface.CUBOID && sic.sense == -1 ) {
                    xmin = m2.params[0];
                    xmax = m2.params[1];
                    ymin = m2.params[2];
                    ymax = m2.params[3];
                    zmin = m2.params[4];
                    zmax = m2.params[5];
                    break;
                }
            }
        } else if ( count[MCNPSurface.CYLINDER][0] == 1 ) {
            // Just check for an x- y- and z- axis cylinders.
            // The x axis cylinder is one for which params[3] != 0.
            for ( int i2 = 0; i2 < extraneousSurface.size(); i2++) {
                SurfaceInCell sic = extraneousSurface.get(i2);
                MCNPSurface m2 = sic.surf;
                // Cylinder params are taken as base point [0..2], axis vector [3..5] and radius
                // [6]; the first nonzero axis component picks the axis and gives the height.
                if ( m2.type == MCNPSurface.CYLINDER && sic.sense == -1 ) {
                    if ( m2.params[3] != 0 ) {
                        // It is an x-axis cylinder.
                        xmin = m2.params[0];
                        // Worked number: base x 2 with axis length 10 gives x from 2 to 12.
                        xmax = xmin + m2.params[3];
                        ymin = m2.params[1] - m2.params[6];
                        ymax = m2.params[1] + m2.params[6];
                        zmin = m2.params[2] - m2.params[6];
                        zmax = m2.params[2] + m2.params[6];
                        break;
                    } else if ( m2.params[4] != 0 ) {
                        // y axis cylinder.
                        ymin = m2.params[1];
                        ymax = ymin + m2.params[4];
                        xmin = m2.params[0] - m2.params[6];
                        xmax = m2.params[0] + m2.params[6];
                        zmin = m2.params[2] - m2.params[6];
                        zmax = m2.params[2] + m2.params[6];
                        break;
                    } else if ( m2.params[5] != 0 ) {
                        // z axis cylinder.
                        zmin = m2.params[2];
                        zmax = zmin + m2.params[5];
                        xmin = m2.params[0] - m2.params[6];
                        xmax = m2.params[0] + m2.params[6];
                        ymin = m2.params[1] - m2.params[6];
                        ymax = m2.params[1] + m2.params[6];
                    }
                    break;
                } // if is cylinder
            } // for through surfaces
        } else if ( count[MCNPSurface.CY][0] == 1
                && count[MCNPSurface.PY][0] == 1
                && count[MCNPSurface.PY][1] == 1) {

            // y axis cylinder.
            System.out.println( " Its a y-axis cylinder. Change the surface." );

            double ymin2 = 0, ymax2 = 0, rad = 0;
            for ( int i2 = 0; i2 < extraneousSurface.size(); i2++ ) {
                SurfaceInCell sic = extraneousSurface.get(i2);
                // A CY surface's first param is used as the radius; its sense is not checked.
                if ( sic.surf.type == MCNPSurface.CY ) {
                    rad = sic.surf.params[0];
                    extraneousSurface.remove(i2); i2--;
                } else if ( sic.surf.type == MCNPSurface.PY && sic.sense == -1 ) {
                    ymax2 = sic.surf.params[0];
                    extraneousSurface.remove(i2); i2--;
                } else if ( sic.surf.type == MCNPSurface.PY && sic.sense == 1 ) {
                    ymin2 = sic.surf.params[0];
                    extraneousSurface.remove(i2); i2--;
                }
            } // translate into surface and cells.

            System.out.println( " Looks like a y-cylinder with dimensions " + ymin2 + " "
                    + ymax2 + " and radius " + rad);

            // A fresh params array is all zeros, so the new cylinder's base has x = z = 0 and its
            // axis lies on the y axis.
            MCNPSurface m = new MCNPSurface(mcnp);
            m.type = MCNPSurface.CYLINDER;
            m.params = new double[7];
            m.params[1] = ymin2;
            // Worked number: planes at y = 0 and y = 10 with radius 2 give base y 0, height 10,
            // and x and z from -2 to 2.
            m.params[4] = ymax2 - ymin2;
            m.params[6] = rad;

            // Update the cell limits from the new cylinder.
            double ymaxTop = m.params[1] + m.params[4];
            xmin = m.params[0] - m.params[6];
            xmax = m.params[0] + m.params[6];
            zmin = m.params[2] - m.params[6];
            zmax = m.params[2] + m.params[6];

            Material[] sm = new Material[1];
            sm[0] = null;

            Universe u = mcnp.findUniverse(universe);

            // Give it the highest number of surface, or 9001, whichever is higher.
            m.number = 9001;
            if ( mcnp.surfaces.get(mcnp.surfaces.size()-1).number > 9000 )
                m.number = mcnp.surfaces.get(mcnp.surfaces.size()-1).number + 1;

            System.out.println(" After removing the old surfaces, the extranous surface count for the cell is "
                    + extraneousSurface.size());

            mcnp.surfaces.add(m);
            boundingSurface = m;

            System.out.println( " New cell:" );
            print();
            System.out.println("  with bounding surface:");
            m.print();
            System.out.println( " Current unit is now:");
            u.print();


        } else if ( count[MCNPSurface.CX][0] == 1
                && count[MCNPSurface.PX][0] == 1
                && count[MCNPSurface.PX][1] == 1) {

            // x axis cylinder.
            System.out.println( " Its a x-axis cylinder. Change the surface." );

            double xmin2 = 0, xmax2 = 0, rad = 0;
            for ( int i2 = 0; i2 < extraneousSurface.size(); i2++ ) {
                SurfaceInCell sic = extraneousSurface.get(i2);
                if ( sic.surf.type == MCNPSurface.CX ) {
                    rad = sic.surf.params[0];
                    extraneousSurface.remove(i2); i2--;
                } else if ( sic.surf.type == MCNPSurface.PX && sic.sense == -1 ) {
                    xmax2 = sic.surf.params[0];
                    extraneousSurface.remove(i2); i2--;
                } else if ( sic.surf.type == MCNPSurface.PX && sic.sense == 1 ) {
                    xmin2 = sic.surf.params[0];
                    extraneousSurface.remove(i2); i2--;
                }
            } // translate into surface and cells.

            System.out.println( " Looks like a x-cylinder with dimensions " + xmin2 + " "
                    + xmax2 + " and radius " + rad);

            MCNPSurface m = new MCNPSurface(mcnp);
            m.type = MCNPSurface.CYLINDER;
            m.params = new double[7];
            m.params[0] = xmin2;
            m.params[3] = xmax2 - xmin2;
            m.params[6] = rad;

            // Update the cell limits from the new cylinder.
            ymin = m.params[1] - m.params[6];
            ymax = m.params[1] + m.params[6];
            zmin = m.params[2] - m.params[6];
            zmax = m.params[2] + m.params[6];

            Material[] sm = new Material[1];
            sm[0] = null;

            Universe u = mcnp.findUniverse(universe);

            // Give it the highest number of surface, or 9001, whichever is higher.
            m.number = 9001;
            if ( mcnp.surfaces.get(mcnp.surfaces.size()-1).number > 9000 )
                m.number = mcnp.surfaces.get(mcnp.surfaces.size()-1).number + 1;

            System.out.println(" After removing the old surfaces, the surface count for the cell is "
                    + extraneousSurface.size());

            mcnp.surfaces.add(m);
            boundingSurface = m;

            System.out.println( " New cell:" );
            print();
            System.out.println( " Current unit is now:");
            u.print();


        } else if ( count[MCNPSurface.PX][0] == 1
                && count[MCNPSurface.PX][1] == 1
                && count[MCNPSurface.PY][0] == 1
                && count[MCNPSurface.PY][1] == 1
                && count[MCNPSurface.PZ][0] == 1
                && count[MCNPSurface.PZ][1] == 1) {

            // Change the cell and surfaces.
            setBox();

        } else if ( count[MCNPSurface.PX][0] == 1
                && count[MCNPSurface.PX][1] == 1
                && count[MCNPSurface.PZ][0] == 1
                && count[MCNPSurface.PZ][1] == 1) {

            // Change the cell and surfaces.
            // The y limits have to come from the parent cell.

            // Get the bounding of the cell.
            double[] bds = findCuboidLimits();

            // Find the parents who have this universe.
            double[] parentBds = boundingCuboid();
            // With no filling cell the universe is marked unused and true is returned, leaving the
            // x and z planes in place.
            if ( parentBds == null ) {
                System.out.println("  Could not find a parent for universe " + universe);
                System.out.println("  WIll not create any KENO units for cells in this universe");
                Universe u = mcnp.findUniverse(universe);
                u.used = false;
                return true;
            }

            // Remove the x and z planes; the new cuboid replaces them.
            for ( int i = 0; i < extraneousSurface.size(); i++ ) {
                SurfaceInCell sIC = extraneousSurface.get(i);
                MCNPSurface m = sIC.surf;
                if ( m.type == MCNPSurface.PX || m.type == MCNPSurface.PZ ) {
                    extraneousSurface.remove(i);
                    i--;
                }
            }

            // Make the cuboid from this cell's x and z limits and the parent's y limits.

            MCNPSurface m = new MCNPSurface(mcnp);
            m.type = MCNPSurface.CUBOID;
            m.params = new double[6];
            m.params[0] = bds[0];
            m.params[1] = bds[1];
            // Indices 2 and 3 of the parent's bounds are used as its y limits.
            m.params[2] = parentBds[2];
            m.params[3] = parentBds[3];
            m.params[4] = bds[4];
            m.params[5] = bds[5];

            Universe u = mcnp.findUniverse(universe);

            // Give it the highest number of surface, or 9001, whichever is higher.
            m.number = 9001;
            if ( mcnp.surfaces.get(mcnp.surfaces.size()-1).number > 9000 )
                m.number = mcnp.surfaces.get(mcnp.surfaces.size()-1).number + 1;

            System.out.println(" After removing the old surfaces, the surface count for the cell is "
                    + extraneousSurface.size());

            mcnp.surfaces.add(m);
            boundingSurface = m;

            System.out.println( " New cell:" );
            print();
            System.out.println( " Current universe is now:");
            u.print();

            print();

        }   // end of the tests.


        // True means every extraneous surface was absorbed into the bounding surface.
        if ( extraneousSurface.size() == 0 ) return true;
        else return false;

    }  // end of translateToMacro



    /**
     * Counts the extraneous surfaces by type.
     *
     * @return [type][0] = negative sense count, [type][1] = positive sense count;
     *         the last row holds the total number of extraneous surfaces.
     */
    int[][] countSurfaceTypes() {


        // Counts [][0] = count for negative surfaces, in/top of the bunch.
        //        [][1] = count for positive surfaces, out/below.
        int[][] count = new int[MCNPSurface.NUMBEROFSHAPES + 1][2];

        // Counts every extraneous surface, including any whose sense is neither -1 nor 1 and so
        // lands in no type row.
        int numberOfOutsideSurfaces = 0;

        for ( int i = 0; i < extraneousSurface.size(); i++ ) {
            SurfaceInCell sC = extraneousSurface.get(i);
            System.out.println(" ==> Surface " + sC.surf.number + " is type " + MCNPSurface.typeName[sC.surf.type]);
            if (sC.sense == -1) count[sC.surf.type][0]++;
            if (sC.sense == 1) count[sC.surf.type][1]++;
            numberOfOutsideSurfaces++;

        }
        // The last entry is the total number of extraneous surfaces.
        count[count.length - 1][0] = numberOfOutsideSurfaces;

        System.out.println("\n Final type count:");
        // typeName needs NUMBEROFSHAPES + 1 entries, one for the total row.
        for (int i = 0; i < MCNPSurface.NUMBEROFSHAPES + 1; i++)
            System.out.println("    " + i + " " + MCNPSurface.typeName[i] + " " + count[i][0] + " " + count[i][1]);

        return count;

    }   // End of countSurfaceTypes



    /**
     * Returns the bounds of the cell that is filled with this cell's universe,
     * or null if there is none.
     */
    double[] boundingCuboid() throws Exception {
        // Being passed the current lattice universe, but looking for the PARENT cell!!

        System.out.println("\n*** in boundingCuboid for cell " + number + ", with this cells universe as " + universe);

        // Go through the list of cells to find the universe.
        for (int ic = 0; ic < mcnp.mcells.size(); ic++) {

            MCNPCell c1 = mcnp.mcells.get(ic);
            System.out.println(" Checking cell " + c1.number + ". It has " + c1.fill.size() + " filling universes");
            for (int uni = 0; uni < c1.fill.size(); uni++) {
                // Each fill entry must be an integer universe number, or parseInt throws.
                int filler = Integer.parseInt(c1.fill.get(uni));
                System.out.println("   Filling universe " + uni + " is " + filler);
                // The first cell whose fill list contains this universe is taken as the parent,
                // even when several cells are filled with it.
                if (filler == universe) {
                    // Found one. What are its bounding surface?
                    System.out.println("      Matches, so returning the cell bounds");
                    if ( c1.boundingSurface == null ) {
                        // Not translated yet. I need to translate it now.
                        System.out.println("\n********************        First, I need to translate this one to macro, just to get the limits.");
                        System.out.println("\n                            Since I am in translateToMacro NOW, I sure hope I don't get in an infinite loop.");
                        // The parent is translated now just to get its limits; this recursion is
                        // what macroCount caps.
                        c1.translateToMacro();
                        System.out.println("\n********************        Back from this temporary translation.");
                        System.out.println(" Its limits are " + c1.xmin + " "
                                + c1.xmax + " "
                                + c1.ymin + " "
                                + c1.ymax + " "
                                + c1.zmin + " "
                                + c1.zmax );

                    }
                    // A parent that has no bounding surface even after translation gives no bounds.
                    return (c1.boundingSurface == null) ? null : c1.boundingSurface.bounds();
                } else {
                    System.out.println("        No match. Keep looking.");
                }
            }

        }


        // Not found.
        return null;

    }   // End of boundingCuboid








    /**
     * Turns the x, y and z planes of the cell into a cuboid bounding surface
     * and removes the planes from the extraneous surfaces.
     */
    void setBox() throws Exception {

        System.out.println(" Its a plane-specified cuboid.");
        // A limit whose plane is missing stays at 0.
        xmin = 0; xmax = 0;
        ymin = 0; ymax = 0;
        zmin = 0; zmax = 0;
        int count = 0;
        for ( int i = 0; i < extraneousSurface.size(); i++ ) {
            // count is the 1-based position of the surface in the list as first read, so it keeps
            // counting after removals.
            count++;
            SurfaceInCell sIC = extraneousSurface.get(i);
            if ( sIC.surf.type == MCNPSurface.PX ) {
                if ( sIC.sense == -1 ) {
                    xmax = sIC.surf.params[0];
                    // The flag is set when the negative-sense x plane is the second surface, i.e.
                    // listed after its positive partner; the y and z checks at positions 4 and 6
                    // assume x, y, z pairs in that order.
                    if ( count == 2 ) {
                        System.out.println(" Note: x surface of surface " + number + " is laid in backwards");
                        xbackwards = true;
                    }
                }  // End of if is on positive x
                if ( sIC.sense == 1 ) xmin = sIC.surf.params[0];
                // Both senses of the plane are removed, so the i-- keeps the next surface from
                // being skipped.
                extraneousSurface.remove(i); i--;   // There should be just two of these.

            } else if ( sIC.surf.type == MCNPSurface.PY ) {
                if ( sIC.sense == -1 ) {
                    ymax = sIC.surf.params[0];
                    if ( count == 4 )
                        ybackwards = true;
                }
                if ( sIC.sense == 1 ) ymin = sIC.surf.params[0];
                extraneousSurface.remove(i); i--;   // There should be just two of these.

            } else if ( sIC.surf.type == MCNPSurface.PZ ) {
                if ( sIC.sense == -1 ) {
                    zmax = sIC.surf.params[0];
                    if ( count == 6 )
                        zbackwards = true;
                }
                if ( sIC.sense == 1 ) zmin = sIC.surf.params[0];
                extraneousSurface.remove(i); i--;   // There should be just two of these.

            } // end of individual dimension settings.

        } // translate into surface and cells.

        System.out.println(" Looks like a cuboid with dimensions " + xmin + " "
                + xmax + " "
                + ymin + " "
                + ymax + " "
                + zmin + " "
                + zmax);

        MCNPSurface m = new MCNPSurface(mcnp);
        m.type = MCNPSurface.CUBOID;
        m.params = new double[6];
        m.params[0] = xmin;
        m.params[1] = xmax;
        m.params[2] = ymin;
        m.params[3] = ymax;
        m.params[4] = zmin;
        m.params[5] = zmax;

        Material[] sm = new Material[1];
        sm[0] = null;

        Universe u = mcnp.findUniverse(universe);

        // Give it the highest number of surface, or 9001, whichever is higher.
        m.number = 9001;
        if ( mcnp.surfaces.get(mcnp.surfaces.size()-1).number > 9000 )
            m.number = mcnp.surfaces.get(mcnp.surfaces.size()-1).number + 1;

        System.out.println(" After removing the old surfaces, the surface count for the cell is "
                + extraneousSurface.size());

        mcnp.surfaces.add(m);
        boundingSurface = m;

        System.out.println( " New cell:" );
        print();
        System.out.println( " Current universe is now:");
        u.print();

    }  // End of setting up a box as a cuboid.


    // Sets the box limits.
    // Returns the array of double that is the limits anyway.
    double[] findCuboidLimits() {

        // Overwrites this cell's limit fields; planes of other types are ignored and nothing is
        // removed, so the caller still sees them.
        xmin = 0; xmax = 0;
        ymin = 0; ymax = 0;
        zmin = 0; zmax = 0;
        for ( int i = 0; i < extraneousSurface.size(); i++ ) {
            SurfaceInCell sIC = extraneousSurface.get(i);
            if ( sIC.surf.type == MCNPSurface.PX ) {
                // With several planes of one sense and axis, the last one in the list wins.
                if ( sIC.sense == -1 ) xmax = sIC.surf.params[0];
                if ( sIC.sense == 1 ) xmin = sIC.surf.params[0];

            } else if ( sIC.surf.type == MCNPSurface.PY ) {
                if ( sIC.sense == -1 ) ymax = sIC.surf.params[0];
                if ( sIC.sense == 1 ) ymin = sIC.surf.params[0];
            } else if ( sIC.surf.type == MCNPSurface.PZ ) {
                if ( sIC.sense == -1 ) zmax = sIC.surf.params[0];
                if ( sIC.sense == 1 ) zmin = sIC.surf.params[0];
            } // end of individual dimension settings.
        }

        double[] bds = new double[6];
        bds[0] = xmin; bds[1] = xmax;
        bds[2] = ymin; bds[3] = ymax;
        bds[4] = zmin; bds[5] = zmax;

        return bds;

    }  // End of findCuboidLimits


    /** Moves each positive-sense macro surface that is the bounding surface
        of another cell from the extraneous surfaces to the interior cells. */
    void setMacroInteriors() {

        System.out.println(" In MCNPCell.setMacroInteriors for cell " + number);

        for (int i = 0; i < extraneousSurface.size(); i++) {
            SurfaceInCell sC = extraneousSurface.get(i);
            MCNPSurface m = sC.surf;
            System.out.println(" Checking surface " + sC.surf.number * sC.sense);
            // Positive sense on a macro means the cell is outside it, so the region inside belongs
            // to another cell.
            if (sC.surf.type <= MCNPSurface.NUMBEROFMACROS && sC.sense > 0) {
                // Is macro and on outside.
                // Is this surface another cell's bounding surface?
                for (int i2 = 0; i2 < mcnp.mcells.size(); i2++) {
                    MCNPCell c2 = mcnp.mcells.get(i2);
                    // Compared by identity: only the very object another cell holds as its
                    // bounding surface matches.
                    if (c2.boundingSurface != null && c2.boundingSurface == m) {
                        System.out.println(" Making cell " + c2.number + " an interior cell");
                        interiorCell.add(c2.number + "");
                        // Its being an interior cell means I remove it as an extraneous surface.
                        extraneousSurface.remove(i);
                        // The i-- and break move on to the surface that slid into slot i.
                        i--;
                        break; //Move on to the next surface.
                    }

                } // BoundingSurface search
            } // Outside macro.

        }  // surface search

    }  // End of setMacroInteriors


} // End of MCNPCell

import java.awt.Font;
import java.util.Vector;

import javax.swing.UIManager;

/**
 * Holds the parsed geometry lists together with the state of the particle being tracked. x, y and
 * z are local to the current hole's unit, and the hole stack holds the enclosing holes.
 */
public class Oktoc  {

      /** print particle histories (debug) */
    public static boolean printTracks = false;

      /** debugging flag */
    public static boolean debug = false;

      /** Accumulated weight of particles entering a fissionable array element */
    double histInLeak;

      /** Used for reading ## and && variables */
    Koffi variables = null;

      /** Input holding the available material keywords */
    Koffi pnnlInput;

      /** array data */
    Vector<Array> arrays = new Vector<>();

      /** Use this vector as a collection of all MCNP cells created */
    Vector<Cell> cells = new Vector<>();

      /** Use this vector as a collection of all the holes in the array */
    Vector<Hole> holes = new Vector<>();

      /** Use this vector as a collection of all the units in the deck. */
    Vector<Unit> units = new Vector<>();

      /** Keep track of errors in the input */
    boolean inputErrors = false;

      /** Stream used for printing to the screen. */
    public static LimitedPrintStream screen = new LimitedPrintStream(System.out);


    /** The generation the simulation is currently working on. */
    int generation = 0;

      /** The history currently being followed. */
    int history = 0;

    /** Most recent distance computed during particle travel. */
    double dd;

    /**  The hole that the particle is currently residing in, or null.
     */
    Hole currentHole = null;

   /**  The unit that the particle is currently in.
    */
    Unit currentUnit = null;

      /** Use globalUnit to set up the geometry and hold the highest unit
          from which the descendant cells and units are derived.
      */
    public Unit globalUnit = null;

    /**  currentCell holds the address of the cell of the particle at all
         times during run time.
    */
    Cell currentCell;

    /** current particle position (x,y,z) in local coordinates
     */
    double x , y, z;

    /** current particle direction is (mu, eta, xsi)
     */
    double mu, eta, xsi;


    /** weight[0] is the particle weight.
    */
    double[] weight;

    /** Gain access to any user-specified Array by finding the object's number.
    */
    public Array findArray(int arrayNumber) {
        for (int ii = 0; ii<arrays.size(); ii++) {
            Array ab = arrays.get(ii);
            if (debug) screen.ffln(" in Array.find, looking for <" + arrayNumber +"> "
               + "#" + ii +" is <" + ab.number + ">");
            // The first array with the number is returned; null when none matches.
            if (ab.number == arrayNumber) {
                if (debug) screen.ffln("    which is "  + ab.toString());
                return ab;
            }
        }
        if (debug) screen.ffln("     returning null");
        return null;
    }

    /**
       Expand the materials of every cell for the given number of
       perturbations.
    */
    void expandMaterials(int perturbationAmount) {
        for (int ia = 0; ia<cells.size(); ia++) {
            Cell cv = cells.get(ia);
            if (debug) screen.println(" Cell.expandMaterials: Expanding cell " + ia);
            if (debug) screen.println(" # of perturbations is "+perturbationAmount);

            // Each cell is expanded with the same perturbation count.
            cv.expand(perturbationAmount);
            if (debug) cv.print(screen);
        }
    }

    /** Set the unit for each hole from the hole's unit name.
    */
    public void setUnits() throws Exception {
        for (int ia = 0; ia<holes.size(); ia++) {
            Hole hole = holes.get(ia);
            // throwException only prints, so every hole with an unknown unit is reported, the loop
            // goes on, and that hole's unit is left null.
            hole.unit = findUnit(hole.unitName);

            if (hole.unit == null) {
                throwException(" Error: Hole uses unit "+hole.unitName+
                    ", but there is no such unit in deck.");
             }
        }
    }

    /** Gain access to any user-specified Unit by finding it by name.
        Returns null if there is no such unit.
    */
    public Unit findUnit(String unitName) {
        for (int ii = 0; ii<units.size(); ii++) {
            Unit ab = units.get(ii);
            // The match is exact and the first unit with the name wins, so a duplicate name later
            // in the list is never found. A null unitName makes compareTo throw.
            if (ab.name.compareTo(unitName) == 0) return ab;
        }

        return null;
    }


    /** Prints the message; does not actually throw. */
    static void throwException(String rhubarb) throws Exception {
        System.out.println(rhubarb);
    }

    /** It is possible that the user will enter a parameter in an input file
        specified by a ##something variable, which is read from the
        variables input. Otherwise the atom is parsed as an integer.
    */
     int parseInt(String parseLocation, String atom) {

        // On any failure, including a null variables input, the result stays 1 and inputErrors is
        // set instead of throwing, so reading can continue and report further errors.
        int result = 1;
        String msg = "Error reading integer from <" + atom + "> in  <"
            + parseLocation + ">";

        if (atom.startsWith("##")) {

            try {
                screen.ffln(" Reading variable " + atom);
                String varName = atom.substring(2);
                screen.ffln(" Chopped down to <" + varName + ">");
                result = variables.readInts(varName, 1)[0];
                screen.ffln(" The variable is <" + result + ">");
            } catch (Exception ee) {
                System.out.println(msg + "\n\n" + ee.toString());
                inputErrors = true;
            }
        } else {
            try {
                result = Integer.parseInt(atom);
            } catch (Exception ee) {
                System.out.println(msg
                    + "\n\n Setting to 1 for plotting purposes");
                inputErrors = true;
            }
        }
        return result;
    }


    /** It is possible that the user will enter a parameter in an input file
        specified by a &&something variable, which is read from the
        variables input. Otherwise the atom is parsed as a real number;
        a form like 1.5-3 is translated to 1.5e-3 first.
    */
     double parseDouble(String parseLocation, String atom) {

        // As in parseInt, a failed read leaves 1.0 and sets inputErrors.
        double result = 1.0;

        atom = atom.toLowerCase();
        int index1, index2;

        // A minus sign after the first character with no 'e' is read as an exponent, so "1.5-3"
        // becomes "1.5e-3". A leading minus is left alone, and "1.5e-3" is unchanged. The atom is
        // lowercased first, so "E" also counts.
        if ((index1 = atom.indexOf("-")) > 0 ) {
                        
            if ((index2 = atom.indexOf("e")) == -1) {
                System.out.print(" Translating <" + atom + "> to <");
                atom = atom.substring(0,index1) + "e" + atom.substring(index1);
                System.out.println(atom + ">");
            }
        }

        // The message is built after translation, so it shows the rewritten atom.
        String msg = "Error reading real number from <" + atom + "> in  <"
            + parseLocation + ">";

        msg += "\n\n Setting to 1.00 for plotting purposes";

        if (atom.startsWith("&&")) {

            try {
                screen.ffln(" Reading variable " + atom);
                String varName = atom.substring(2);
                screen.ffln(" Chopped down to <" + varName + ">");
                result = variables.readDoubles(varName, 1)[0];
                screen.ffln(" The variable is <" + result + ">");
            } catch (Exception ee) {
                System.out.println(msg + "\n\n" + ee.toString());
                MCNP.printTrack(" From Oktoc.parseDouble");
                inputErrors = true;
            }
        } else {
            try {
                result = Double.parseDouble(atom);
            } catch (Exception ee) {

                System.out.println(msg);
                inputErrors = true;
            }
        }

        return result;
    }

    public void showMaterialsAvailable() {
        StringBuffer ffd = new StringBuffer();
        String[] availableKeywords = pnnlInput.readKeywords();
        int keywordCount = 0;
        ffd.append("\n Materials available:\n\n");

        /** We sort the materials alphabetically before printing them on the
            screen in 4 columns
         */

        Vector v = new Vector<>();
        for (int a1 = 0; a1<(availableKeywords.length - 1); a1++) {
            // Keywords starting with "pn" are left out of the columns and summarised by the
            // closing line.
            if (!availableKeywords[a1].startsWith("pn")) {
                v.add(availableKeywords[a1]);
            }
        }

        // The keywords are laid out column by column: entry a3 = row + column * maxRow. With 10
        // keywords, maxRow = 3 and row 0 shows entries 0, 3, 6 and 9.
        int maxRow = (v.size()/4) + 1;
        bubble(v);

        /**
           print the keywords on the screen, each padded to a width of 22.
         */
        for (int a1 = 0; a1 < ((v.size()/4) + 1); a1++) {

            for (int a2 = 0; a2<4; a2++) {
                int a3 = a1 + a2 * maxRow;

                StringBuffer s2 = new StringBuffer();

                // Cells past the end of the list stay empty. A name of 22 characters or more gets
                // no padding and runs into the next column.
                if (a3 < v.size())  {
                    s2.append((String) v.get(a3));
                    for (int a4 = s2.length(); a4<22; a4++) s2.append(" ");
                }
                ffd.append(s2.toString());
            }
            ffd.append("\n");
        }
        ffd.append("\n Plus pn001 through pn372 from PNNL-15870 Rev. 1\n");
        // This changes the font of every option pane shown afterwards. The list itself goes to
        // System.out.
        UIManager.put("OptionPane.messageFont", new Font("Monospaced",
            Font.PLAIN, 16));

        System.out.println(ffd.toString());

    }


    /** print out current information about the location and direction of the
        particle.
    */
    void printParticleState(String where) throws Exception {

        // currentUnit, currentCell and weight must already be set, for example by a setLocal call
        // that returned false, or the lines below throw NullPointerException.
        System.out.println("**********************************\n");
        System.out.println(where);
        System.out.println(" Generation: " + generation);
        System.out.println("    History: " + history);
        System.out.println("  Current unit: " + currentUnit.name);
        System.out.println("  Current cell position in unit: " + currentCell.number);
        System.out.println("  Current cell number: " + currentCell.cellNumber);

        if (currentHole == null) System.out.println("  Current hole: (none)");
        else System.out.println("  Current hole: " + currentHole.holeNumber);

        if (Hole.stack.isEmpty()) System.out.println("  Current hole stack is empty");
        else {
            System.out.print("  Current hole stack holds holes: ");
            for (int ll = 0; ll<Hole.stack.size() ; ll++) {
                System.out.print(((Hole) Hole.stack.get(ll)).holeNumber + " ");
            }
            System.out.println();
        }

        System.out.println(" Local Position: " + x + " " + y + " " + z);

        Point pd = getAbsolute();

        System.out.println("   Abs Position: " + pd.x + " " + pd.y + " " + pd.z);

        System.out.println("   Direction: " + mu + " " + eta + " " + xsi);
        System.out.println("   Particle weight: " + weight[0]);
        System.out.println("  Most recent dd: " + dd);
        System.out.println("**********************************\n");
    }

    /** Find the array element the particle is entering after a small
        advance along its direction, and move into its hole: push the
        current hole on the stack, switch hole, unit and cell, and shift
        the local coordinates by the hole offset. Nothing happens if the
        position lies outside the array.
     */
    void findArrayElement() throws Exception {

        // The 0.0001 step along the direction puts a particle sitting on an element boundary
        // inside the element it is moving toward, so the search below picks that element and not
        // the one it is leaving.
        double xtemp = x + .0001*mu;
        double ytemp = y + .0001*eta;
        double ztemp = z + .0001*xsi;

        if (debug) screen.println(" Temporary advance to " + xtemp + " " +
            ytemp + " " + ztemp);

        int i = 0;
        double x0 = currentCell.xmin;

        if (debug) screen.println(" Initial x0, xtemp is " + x0 + " " + xtemp);

        // Upper edges are accumulated from xmin, so i ends as the first element whose upper edge
        // exceeds xtemp, or nux when xtemp lies past the last edge; the y and z searches follow
        // the same rule.
        while (i < currentCell.array.nux) {
            x0 += currentCell.array.dx[i];

            if (debug) screen.println(" Current x0, xtemp is " + x0 + " " + xtemp);

            if (xtemp < x0) {
                if (debug) screen.println("   Found it!");
                break;
            } else {
                if (debug) screen.println("   Nope. Increment it.");
                i += 1;
            }
        }

        if (debug) {
            screen.println(" The i address of the cell is " + i);

        }

        if (i < currentCell.array.nux && i >= 0 ) {

            int j = 0;
            double y0 = currentCell.ymin;

            if (debug) screen.println(" Initial y0, ytemp is " + y0 + " " + ytemp);

            while (j < currentCell.array.nuy) {
                y0 += currentCell.array.dy[j];

                if (debug) screen.println(" Current y0, ytemp is " + y0 + " " +
                    ytemp);

                if (ytemp < y0) {
                    if (debug) screen.println("   Found it!");
                    break;
                } else {
                    if (debug) screen.println("   Nope. Increment it.");
                    j++;
                }
            }

            if (debug) screen.println(" The j address of the cell is " + j);

            if (j < currentCell.array.nuy && j >= 0 ) {

                int k = 0;
                double z0 = currentCell.zmin;

                if (debug) screen.println(" Initial z0, ztemp is " + z0 + " " + ztemp);

                while (k < currentCell.array.nuz) {
                    z0 += currentCell.array.dz[k];

                    if (debug) screen.println(" Current z0, ztemp is " + z0 + " " + ztemp);

                    if (ztemp < z0) {
                        if (debug) screen.println("   Found it!");
                        break;
                    } else {
                        if (debug) screen.println("   Nope. Increment it.");
                        k += 1;
                    }
                }

                if (debug) screen.println(" The k address of the cell is " + k);

                if (k < currentCell.array.nuz  && k >= 0 ) {

                    // Holes of an array are numbered with x fastest, then y, then z. For example,
                    // with nux = 3, nuy = 2 and (i, j, k) = (1, 1, 1), hc = firstHoleNumber + 1 +
                    // 3 + 6 = firstHoleNumber + 10.
                    int hc = currentCell.array.firstHoleNumber +
                        i + j * currentCell.array.nux +
                        k * currentCell.array.nux * currentCell.array.nuy;

                    if (debug) screen.println("  The new hole is number " + hc);

                    /** Report a hole index beyond the list of holes */
                    if (hc >= holes.size()) {
                        screen.ffln(" Problem in generation " + generation +
                            " history "  + history);
                    }

                    // The outer hole is pushed before currentHole is replaced, because getAbsolute
                    // adds the offsets of the current hole and every stacked hole to recover
                    // global coordinates.
                    Hole.stack.add(currentHole);
                    currentHole = holes.get(hc);

                    if (debug) currentHole.print(screen);

                    currentUnit  = currentHole.unit;

                    if (debug) currentUnit.print(screen);

                    if (debug) screen.println("   with unit:");

                    if (debug) screen.println("   and current Cell:");

                    // On entry the particle is placed in the last cell of the hole's unit.
                    currentCell =  currentUnit.cells.get(currentUnit.cells.size() -1);

                    if (currentCell.material != null) {
                        if (currentCell.material[0] != null) {
                            if (currentCell.material[0].isFissionable() ) {
                                // Weight is counted only when the entered cell's first material
                                // exists and is fissionable.
                                histInLeak += weight[0];
                            }
                        }
                    }

                    if (debug) currentCell.print(screen);

                    // Subtracting the hole offset makes the position local to the new unit;
                    // getAbsolute adds it back.
                    x -= currentHole.x;
                    y -= currentHole.y;
                    z -= currentHole.z;

                    if (debug) screen.println(" Stopping for now at place 2");
                    if (printTracks) printParticleState(" ... the currentCell cell an array");

                }
            }
        }
    }

    /** Find the cell of the particle from the global unit and set the
        current cell, hole and unit, converting the position to local
        coordinates. Returns true if no cell holds the particle.
    */

    boolean setLocal() throws Exception {

        // The return value is inverted: true means no cell holds the particle.
        boolean result = false; // particle found in a cell

        if (debug) {
            screen.println(" In setLocal");
        }

        if (debug) {
            screen.println(" setLocal called with " + x + " " + y + " " + z);
        }

        /** A call to setLocal resets all of the current geometry objects */
        Hole.stack.clear();
        // x, y and z are taken as global coordinates here, because the search starts from
        // globalUnit after the hole stack has been cleared.
        currentCell = globalUnit.findCell(x, y, z);
        if (debug) {
            System.out.println("      currentCell is " + currentCell);
        }

        if (currentCell == null)  {

            /** No cell holds the particle. */

            return true;

        } else {

            int imat = 1;

            if (debug) {
                screen.ffln(" Now address of cell is " + currentCell);
            }

            if (debug) {
                screen.println(" currentCell " + currentCell.cellNumber);
                currentCell.print(screen);
                if (currentCell.material[0] != null) {
                    screen.println(" material " + currentCell.material[0].name);
                    currentCell.material[0].print(screen);
                }
            }

            /** Take the current hole from the hole stack, if any. */
            if (Hole.stack.empty()) {
                currentHole = null;
            } else {
                currentHole = (Hole) Hole.stack.pop();
                if (debug)
                    screen.println(" currentHole " + currentHole.holeNumber);
            }

            /** Load up the currentUnit reference with
                currentCell.unit; */
            currentUnit = currentCell.unit;

            if (debug) screen.println(" currentUnit " + currentUnit.name);

            if (currentHole != null) {

                /** adjust the local coordinates */
                x -= currentHole.x;
                y -= currentHole.y;
                z -= currentHole.z;

                if (Hole.stack != null) {
                    for (int ll = 0; ll<Hole.stack.size() ; ll++) {
                        Hole tempHole = (Hole) Hole.stack.get(ll);
                        x -= tempHole.x;
                        y -= tempHole.y;
                        z -= tempHole.z;
                    }
                }
            }

            result = false;
        }
        return result;
    }

    /** Return the position of the particle in global space, translated
        by the current hole and the holes on the stack. <br> getAbsolute
        does not change x, y, and z.
    */
    Point getAbsolute() throws Exception {
        // Offsets are pure translations, so the order in which the current hole and the stacked
        // holes are added does not change the result.
        Point absolutePoint = new Point(x, y, z);
        if (currentHole != null) {

        if (debug) System.out.println(" Hole coordinates: " +
            currentHole.x + " " + currentHole.y + " " + currentHole.z);

            absolutePoint.x += currentHole.x;
            absolutePoint.y += currentHole.y;
            absolutePoint.z += currentHole.z;
            if (!Hole.stack.isEmpty()) {
                for (int ll = 0; ll<Hole.stack.size() ; ll++) {
                    Hole tempHole = (Hole) Hole.stack.get(ll);
                    absolutePoint.x += tempHole.x;
                    absolutePoint.y += tempHole.y;
                    absolutePoint.z += tempHole.z;
                }
            }
        }
        return absolutePoint;
    }
}

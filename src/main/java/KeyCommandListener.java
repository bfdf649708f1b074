/*
 * Turns typed and pressed keys into edits of the shared Metric state: the view transform (screen x
 * = a*x + b, screen y = c*y + d), the current unit and orientation, and the markup lists. Each
 * keyTyped branch tests one character and changes Metric fields directly. The markup being edited
 * is held in drawnLine, outside the draw list; it goes back into draw in blue before another entry
 * is taken out and shown in red. Pan and zoom changes are copied into the per-unit,
 * per-orientation aold/bold/cold/dold tables, so the x, y and Y keys can restore them. Both key
 * handlers end with a repaint.
 */
import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JColorChooser;
import javax.swing.JOptionPane;

/**
 * Keeps one Metric and changes its fields in place from the key callbacks; keyReleased does
 * nothing.
 */
class KeyCommandListener implements KeyListener {

    final Metric metric;

    KeyCommandListener(Metric metric) {
        this.metric = metric;
    }

    /**
     * The checks are independent ifs rather than else-if, so one character can match more than one
     * block; 'g' does, running both its own search and the shared y/Y/g block. Case matters: b/B,
     * J, N and Y are separate commands.
     */
    public void keyTyped(KeyEvent ke) {
        char keyChar = ke.getKeyChar();
        if (keyChar == 'a') {
            StringBuffer sb = new StringBuffer();
            sb.append("  a    Show this menu\n");
            sb.append("  b    Reduce ALL material color density by 5% (but no lower than 5%)\n");
            sb.append("  B    Increase ALL material color density by 5% (but no higher than 100%)\n");
            sb.append("  c    Add/remove colors\n");
            sb.append("  d    Change the units between cm, in, and ft\n");
            sb.append("  e    Add/remove the little circles that mark the center of circles\n");
            sb.append("  f    Reload the input file\n");
            sb.append("  g    Show global unit\n");
            sb.append("  h\n");
            sb.append("  i\n");
            sb.append("  j    Hide/Show markup (dimension and arrows)\n");
            sb.append("  J    Permanently remove markup (dimension and arrows)\n");
            sb.append("  k    K-eff calculation (not implemented)\n");
            sb.append("  l    For the cell pointed to ==> Adjust color\n");
            sb.append("  m    For the cell pointed to ==> Show the CSAS5 material line\n");
            sb.append("  n    Toggle to next markup\n");
            sb.append("  N    Toggle to previous markup\n");
            sb.append("  o    Delete the current markup\n");
            sb.append("  p    Make the current markup permanent\n");
            sb.append("  q\n");
            sb.append("  r    Read the measurements and colors from a saved file\n");
            sb.append("  s    Turn snap on/off\n");
            sb.append("  t    Toggle between markup type (dimension or material arrows)\n");
            sb.append("  u    Show the unit and cell numbers being pointed to\n");
            sb.append("  v\n");
            sb.append("  w    Write the measurements and colors to a saved file\n");
            sb.append("  x    Toggle between (x,y)=>(x,z)=>(y,z) views\n");
            sb.append("  y    Show the next unit\n");
            sb.append("  Y    Show the previous unit\n");
            sb.append("  z    Recover the last measurement erased by an 'o'\n");
            sb.append("  left-arrow    Move point of view to the left (i.e., move object to the right)\n");
            sb.append("  right-arrow   Move point of view to the right\n");
            sb.append("  up-arrow      Move point of view up\n");
            sb.append("  down-arrow    Move point of view down\n");
            sb.append("                (For all arrows, if a markup is selected (red), its message will move)\n");
            sb.append("                (For all arrows, pressing the SHIFT key makes the move larger\n");
            sb.append("  ctrl-up-arrow Zoom in\n");
            sb.append("  ctrl-dn-arrow Zoom out\n");
            // Each 'a' builds a new window and stores it in lpwA, replacing the earlier reference;
            // WindowCloseListener disposes whatever lpwA holds when the window closes.
            metric.lpwA = new LimitedPrintWindow(950, 800, 16);
            metric.lpwA.setVisible(true);
            metric.lpwA.ffln(sb.toString());
        }
        // Lower-case b passes -0.05 and upper-case B passes +0.05 to changeAlpha, which applies
        // the step to all materials.
        if (keyChar == 'b') metric.changeAlpha(-0.05);
        if (keyChar == 'B') metric.changeAlpha( 0.05);
        // Only the outline flag flips here; the repaint at the end of keyTyped redraws with the
        // new setting.
        if (keyChar == 'c') metric.outline = ! metric.outline;
        // Steps the unit index used to show measurements through measureArray and wraps at its
        // end. With three entries the index runs 0, 1, 2, 0. A selected markup alone is changed;
        // with no selection, every stored markup of the current unit and orientation is changed.
        if (keyChar == 'd') {
            if (metric.drawnLine != null) {
                metric.drawnLine.measure++;
                if (metric.drawnLine.measure >= metric.measureArray.length) metric.drawnLine.measure = 0;
            }
            else {
                for (int i = 0; i < metric.draw.size(); i++) {
                    DrawnLine dl = metric.draw.get(i);
                    // Markup that belongs to another unit or orientation keeps its unit index.
                    if (dl.unit != metric.iunit || dl.orient != metric.iorient) continue;
                    dl.measure++;
                    if (dl.measure >= metric.measureArray.length) dl.measure = 0;
                }
            }
        }
        if (keyChar == 'e') {
            metric.showLittleCircles = ! metric.showLittleCircles;
            metric.repaint();
        }
        if (keyChar == 'f') {
            try {
                // Reloads from the original start arguments; any exception is swallowed and no
                // message is shown.
                metric.restart(metric.argsOriginal);
            } catch (Exception ioe) {
            }
        }
        if (keyChar == 'g') {
            try {
                // Linear search for the global unit; if none matches, iunit ends at units.size()
                // with currentUnit on the last unit. The y/Y/g block further down also runs for
                // 'g' and finds the global unit's index again.
                metric.iunit = 0;
                while (metric.iunit < metric.oktoc.units.size()) {
                    metric.currentUnit = metric.oktoc.units.get(metric.iunit);
                    if (metric.currentUnit == metric.oktoc.globalUnit) break;
                    metric.iunit++;
                }
                // A fresh View2D is built for the found unit in the current orientation;
                // exceptions from the search or the constructor are ignored.
                metric.currentView = new View2D(metric.me, metric.orient, metric.currentUnit);
            } catch (Exception ioe) {
            }
        }
        if (keyChar == 'j') {
            // Only the display flag changes; unlike 'J', the draw list keeps every entry.
            metric.showDimensions = ! metric.showDimensions;
            metric.repaint();
        }
        if (keyChar == 'J') {
            // Remove all markup for the current unit and orientation
            for (int i = 0; i < metric.draw.size(); i++) {
                DrawnLine dl = metric.draw.get(i);
                if (dl.unit != metric.iunit || dl.orient != metric.iorient) continue;
                metric.draw.remove(i);
                // Stepping i back after a removal makes the loop look again at the entry that slid
                // into slot i; without it, the second of two adjacent matching markups would be
                // skipped and survive.
                i--;
            }
            metric.repaint();
        }
        if (keyChar == 'l') {
            // Adjust color of a material
            Material material = metric.mcnp.findMaterialByNumber(metric.mouseMaterial());
            // showDialog returns null when the chooser is cancelled, so in that case the material
            // keeps its current color.
            Color newColor = JColorChooser.showDialog(null, "Choose Color for material " + material.number, material.color);
            if (newColor != null) material.color = newColor;
        }
        if (keyChar == 'm') {
            // Show the material line at which the mouse is pointing
            metric.mouseMaterial();
            try {
                // A material number below 1 is reported as void; otherwise every stored input line
                // of that material is listed, one per line. Any exception in this block shows the
                // no-material message instead.
                int c = metric.mouseMaterial();
                StringBuffer sb = new StringBuffer();
                if (c < 1) sb.append("Void \n");
                else {
                    Material mat = metric.mcnp.findMaterialByNumber(c);
                    for (int i = 0; i < mat.matLines.size(); i++) {
                        sb.append(mat.matLines.get(i).line + "\n");
                    }
                }
                JOptionPane.showMessageDialog(null, "\n\n" + sb.toString(), "Description for material " + metric.mouseMaterial(), JOptionPane.INFORMATION_MESSAGE);
            } catch (Exception eio) {
                JOptionPane.showMessageDialog(null, "(No material at that point)", "No material", JOptionPane.INFORMATION_MESSAGE);
            }
        }
        if (keyChar == 'n') {
            if (metric.debug) metric.screen.ffln(" Cycle forward");
            // The markup now selected is appended to draw in blue, and dlcount is reset to -1, so
            // the search below starts at index 0.
            if (metric.drawnLine != null) {
                metric.drawnLine.color = Color.blue;
                metric.draw.add(metric.drawnLine);
                metric.dlcount = -1;
            }
            // Counts stored markup in the current orientation, of any unit. A count above zero
            // guarantees that the search loop finds a match and stops; with none, the loop would
            // never end.
            int countMine = 0;
            for (int i = 0; i < metric.draw.size(); i++) {
                DrawnLine dl = metric.draw.get(i);
                if (dl.orient != metric.iorient) continue;
                countMine++;
            }
            if (metric.debug) metric.screen.ffln(" countMine is " + countMine);
            if (countMine > 0) {
                // Example: draw holds orientations [0,1,0,1], iorient is 0 and dlcount is 0; it
                // moves to 1, which has orientation 1, then to 2, which matches, so entry 2 is
                // selected.
                metric.dlcount++; // Next in the list
                if (metric.dlcount >= metric.draw.size()) metric.dlcount = 0; // Cycle back to the beginning
                if (metric.debug) metric.screen.ffln(" checking draw " + metric.dlcount);
                while (metric.draw.get(metric.dlcount).orient != metric.iorient) {
                    metric.dlcount++;
                    if (metric.dlcount >= metric.draw.size()) metric.dlcount = 0;
                    if (metric.debug) metric.screen.ffln(" checking draw " + metric.dlcount);
                }
                if (metric.debug) metric.screen.ffln(" Next one in this orientation is " + metric.dlcount);
                metric.drawnLine = metric.draw.get(metric.dlcount);
                metric.drawnLine.color = Color.red;
                metric.lastDrawRemoved = metric.draw.get(metric.dlcount); // For Z to undo 'o'
                // Removing the entry leaves the selection held only in drawnLine, so it is drawn
                // red and is not drawn a second time from draw.
                metric.draw.remove(metric.dlcount);
            }
        } // n
        if (keyChar == 'N') {
            if (metric.debug) metric.screen.ffln(" Cycle backwards");
            if (metric.drawnLine != null) {
                metric.drawnLine.color = Color.blue;
                // Inserting at the front and resetting dlcount to -1 makes the first decrement
                // wrap to draw.size()-1, so the backward search starts from the end of the list.
                metric.draw.add(0, metric.drawnLine);
                metric.dlcount = -1;
            }
            int countMine = 0;
            for (int i = 0; i < metric.draw.size(); i++) {
                DrawnLine dl = metric.draw.get(i);
                if (dl.orient != metric.iorient) continue;
                countMine++;
            }
            if (metric.debug) metric.screen.ffln(" countMine is " + countMine);
            if (countMine > 0) {
                metric.dlcount--; // Previous in the list
                if (metric.dlcount < 0) metric.dlcount = metric.draw.size() - 1; // Cycle around to the end
                if (metric.debug) metric.screen.ffln(" checking draw " + metric.dlcount);
                // Walks downward and wraps past index 0 to the last entry until it finds one in
                // the current orientation; the count above guarantees that such an entry exists.
                while (metric.draw.get(metric.dlcount).orient != metric.iorient) {
                    metric.dlcount--;
                    if (metric.dlcount < 0) metric.dlcount = metric.draw.size() - 1;
                    if (metric.debug) metric.screen.ffln(" checking draw " + metric.dlcount);
                }
                if (metric.debug) metric.screen.ffln(" Previous one in this orientation is " + metric.dlcount);
                metric.drawnLine = metric.draw.get(metric.dlcount);
                metric.drawnLine.color = Color.red;
                metric.lastDrawRemoved = metric.draw.get(metric.dlcount); // For Z to undo 'o'
                metric.draw.remove(metric.dlcount);
            }
        } // N
        if (keyChar == 'o') {
            // A selected markup is already outside draw, so dropping the reference deletes it.
            // Otherwise the last stored entry is removed and kept in lastDrawRemoved for 'z'. An
            // empty list is left as it is.
            if (metric.drawnLine != null) metric.drawnLine = null;
            else {
                if (metric.draw.size() > 0) {
                    metric.lastDrawRemoved = metric.draw.get(metric.draw.size() - 1);
                    metric.draw.remove(metric.draw.size() - 1);
                }
            }
        }
        if (keyChar == 'p') {
            // Commits the selection to the end of draw in blue and clears it; with no selection
            // nothing changes.
            if (metric.drawnLine != null) {
                metric.drawnLine.color = Color.blue;
                metric.draw.add(metric.drawnLine);
                metric.drawnLine = null;
            }
        }
        if (keyChar == 'r') {
            // Reading a saved file is left to maybeReadMetricFile; this key only triggers it.
            metric.maybeReadMetricFile();
        }
        if (keyChar == 's') metric.snap = ! metric.snap;
        // Flips drawingArrow, which the help text describes as switching between dimension markup
        // and material arrows.
        if (keyChar == 't') metric.drawingArrow = ! metric.drawingArrow;
        if (keyChar == 'u') {
            // Show the unit at which the mouse is pointing
            try {
                // mouseUnit is called while the message is built; if it throws, the fallback
                // dialog is shown instead.
                JOptionPane.showMessageDialog(null, "\n\nPointing to unit " + metric.mouseUnit(), "Pointed unit", JOptionPane.INFORMATION_MESSAGE);
            } catch (Exception eio) {
                JOptionPane.showMessageDialog(null, "(No unit at that point)", "No unit", JOptionPane.INFORMATION_MESSAGE);
            }
        }
        // Saves the view coefficients, markup, arrow messages, colors and brightness to a .metric
        // file named after latestTitle.
        if (keyChar == 'w') {
            // Write file
            // First append the current drawing
            if (metric.drawnLine != null) {
                metric.drawnLine.color = Color.blue;
                metric.draw.add(metric.drawnLine);
                metric.drawnLine = null;
            }
            try {
                int going = 0;
                int didit = 0;
                // Yes keeps latestTitle as the file name. No asks for a name, which then also
                // becomes latestTitle. Cancel, or closing the dialog, leaves going at 0 and writes
                // nothing.
                int reply = JOptionPane.showConfirmDialog(null, "\n\n Do you want to write the measurements data to " + metric.latestTitle + ".metric?", "Writing metric data", JOptionPane.YES_NO_CANCEL_OPTION);
                String outfile = metric.latestTitle + ".metric";
                if (reply == JOptionPane.YES_OPTION) going = 1;
                if (reply == JOptionPane.NO_OPTION) {
                    String filename = JOptionPane.showInputDialog("Input the name of the file (.metric will be added).\n\n LEAVE BLANK TO CANCEL.");
                    if (filename != null && filename.length() > 0) { // null: the prompt was cancelled
                        outfile = filename + ".metric";
                        metric.latestTitle = filename;
                        going = 1;
                    }
                }
                // Blank or cancelled name input also ends here with going still 0.
                if (going == 0) metric.screen.ffln(" Cancelled");
                else try (LimitedPrintStream outText = new LimitedPrintStream(outfile)) { // closed at the end, also on an error
                    outText.ffln("a = ");
                    for (int i = 0; i < metric.oktoc.units.size(); i++)
                        outText.ffln(" @f.fffff @f.fffff @f.fffff ", metric.aold[i][0], metric.aold[i][1], metric.aold[i][2]);
                    outText.ffln("b = ");
                    for (int i = 0; i < metric.oktoc.units.size(); i++)
                        outText.ffln(" @f.fffff @f.fffff @f.fffff ", metric.bold[i][0], metric.bold[i][1], metric.bold[i][2]);
                    outText.ffln("c = ");
                    for (int i = 0; i < metric.oktoc.units.size(); i++)
                        outText.ffln(" @f.fffff @f.fffff @f.fffff ", metric.cold[i][0], metric.cold[i][1], metric.cold[i][2]);
                    outText.ffln("d = ");
                    for (int i = 0; i < metric.oktoc.units.size(); i++)
                        outText.ffln(" @f.fffff @f.fffff @f.fffff ", metric.dold[i][0], metric.dold[i][1], metric.dold[i][2]);
                    // Each markup writes its own data through DrawnLine.write, in list order,
                    // which matches the order of the message lines below.
                    outText.ffln("draw = ");
                    for (int i = 0; i < metric.draw.size(); i++)
                        metric.draw.get(i).write(outText);
                    outText.ffln("arrowMessages = ");
                    for (int i = 0; i < metric.draw.size(); i++) {
                        DrawnLine dl = metric.draw.get(i);
                        outText.print("'");
                        // Each message is written on one line in single quotes, with every line
                        // break turned into the two characters backslash and n; a trailing pair is
                        // written after the last piece as well. Example: a message "A", newline,
                        // "B" is written as 'A\nB\n'.
                        String[] arrs = dl.arrowMessage.split("\n");
                        for (String a : arrs) {
                            outText.print(a);
                            outText.print("\\n");
                        }
                        outText.println("'");
                    }
                    outText.ffln("colors = ");
                    // Writes one row per entry of colors, but the values come from the matching
                    // row of original, with alpha always written as 1.0.
                    for (int i = 0; i < metric.colors.length; i++) {
                        metric.colors[i].getComponents(null);
                        outText.ffln(" @.fffff @.fffff @.fffff @.fffff", metric.original[i][0], metric.original[i][1], metric.original[i][2], 1.0f);
                    }
                    outText.ffln("bright = " + metric.bright);
                    // The print calls here raise no error themselves, so checkError is queried and
                    // turned into an exception; the catch below then shows the failure dialog. The
                    // stream is closed either way.
                    if (outText.checkError()) throw new Exception("Could not write " + outfile);
                }
            } catch (Exception ioe) {
                JOptionPane.showMessageDialog(null, "\n\n" + ioe, "The metric file was not written", JOptionPane.INFORMATION_MESSAGE);
            }
        } // w
        if (keyChar == 'x') {
            // Cycles iorient through orientArray. With three entries, the help text lists the
            // views as (x,y), then (x,z), then (y,z).
            metric.iorient++;
            if (metric.iorient >= metric.orientArray.length) metric.iorient = 0;
            // Any selected markup is dropped before the view changes.
            metric.drawnLine = null;
            metric.orient = metric.orientArray[metric.iorient];
            try {
                // Views are cached per unit and orientation and built only on first use, so
                // returning to an orientation reuses the same View2D.
                if (metric.view[metric.iunit][metric.iorient] == null) metric.view[metric.iunit][metric.iorient] = new View2D(metric.me, metric.orient, metric.currentUnit);
                metric.currentView = metric.view[metric.iunit][metric.iorient];
                // A stored a above -999999.0 is taken to mean a saved transform for this slot
                // exists, and all four coefficients are restored from it; otherwise the view
                // computes a fresh fit with normalize.
                if (metric.aold[metric.iunit][metric.iorient] > -999999.0) {
                    metric.a = metric.aold[metric.iunit][metric.iorient];
                    metric.b = metric.bold[metric.iunit][metric.iorient];
                    metric.c = metric.cold[metric.iunit][metric.iorient];
                    metric.d = metric.dold[metric.iunit][metric.iorient];
                    if (metric.debug) metric.screen.ffln("  Using previous a,b,c,d");
                } else {
                    if (metric.debug) metric.screen.ffln(" renormalizing");
                    metric.currentView.normalize();
                }
            } catch (Exception e) {
                JOptionPane.showMessageDialog(null, "\n\nError", "Some sort of error in 'x' option", JOptionPane.INFORMATION_MESSAGE);
                e.printStackTrace(metric.screen);
            }
        }
        // Shared unit change for y, Y and g. It updates iunit and currentUnit, builds a new View2D
        // (not cached, unlike 'x'), and then restores the saved transform for the new unit and
        // current orientation, or normalizes the view. Exceptions in this step are ignored.
        if (keyChar == 'y' || keyChar == 'Y' || keyChar == 'g') {
            if (keyChar == 'y') {
                metric.iunit++;
                // Wraps forward: with 5 units, iunit 4 becomes 0.
                if (metric.iunit >= metric.oktoc.units.size()) metric.iunit = 0;
                metric.currentUnit = metric.oktoc.units.get(metric.iunit);
            }
            if (keyChar == 'Y') {
                metric.iunit--;
                // Wraps backward: with 5 units, iunit 0 becomes 4.
                if (metric.iunit < 0) metric.iunit = metric.oktoc.units.size() - 1;
                metric.currentUnit = metric.oktoc.units.get(metric.iunit);
            }
            if (keyChar == 'g') { // Global unit
                metric.iunit = metric.oktoc.units.indexOf(metric.oktoc.globalUnit);
                metric.currentUnit = metric.oktoc.units.get(metric.iunit);
            }
            if (metric.debug) metric.screen.ffln("\n Changing to unit " + metric.iunit + " " + metric.currentUnit.name);
            try {
                metric.currentView = new View2D(metric.me, metric.orient, metric.currentUnit);
                if (metric.aold[metric.iunit][metric.iorient] > -999999.0) {
                    metric.a = metric.aold[metric.iunit][metric.iorient];
                    metric.b = metric.bold[metric.iunit][metric.iorient];
                    metric.c = metric.cold[metric.iunit][metric.iorient];
                    metric.d = metric.dold[metric.iunit][metric.iorient];
                    if (metric.debug) metric.screen.ffln("  Using previous a,b,c,d");
                } else {
                    if (metric.debug) metric.screen.ffln(" renormalizing");
                    metric.currentView.normalize();
                }
            } catch (Exception ioe) {
            }
            metric.repaint();
        }

        // Puts the last removed markup back at the end of draw in blue, then clears
        // lastDrawRemoved, so a second 'z' does nothing.
        if (keyChar == 'z') {
            if (metric.lastDrawRemoved != null) {
                metric.lastDrawRemoved.color = Color.blue;
                metric.draw.add(metric.lastDrawRemoved);
            }
            metric.lastDrawRemoved = null;
        }
        // Every typed key triggers a repaint, whether or not it matched a command.
        metric.repaint();
    }

    /**
     * Handles keys that produce no character: Delete, the arrows, and Ctrl+Up or Ctrl+Down for
     * zoom. With no selection, the arrows pan by changing b (x) or d (y) by 5 pixels, or by 50
     * with Shift. With a selection, they move its message position instead, by 5/a in drawing
     * units, or by 1/a with Shift, so Shift makes a message move smaller.
     */
    public void keyPressed(KeyEvent ke) { // Key pressed
        int code = ke.getKeyCode();
        int isOne = 1;
        int shift = 0;
        int ctrl = 0;
        if (ke.isShiftDown()) shift = 1;
        if (ke.isControlDown()) ctrl = 1;
        // Removes markup the same way as the typed 'o' key.
        if (code == KeyEvent.VK_DELETE) { // Delete key
            if (metric.drawnLine != null) metric.drawnLine = null;
            else {
                if (metric.draw.size() > 0) {
                    metric.lastDrawRemoved = metric.draw.get(metric.draw.size() - 1);
                    metric.draw.remove(metric.draw.size() - 1);
                }
            }
        }
        if (code == KeyEvent.VK_LEFT) { // pan/move left/b/x
            if (metric.drawnLine == null) {
                if (shift != 0) {
                    // Raising b moves every drawn point right on screen. Example: with a=2, x=10
                    // and b=100, the point sits at 120; after one plain press b=105 and it sits at
                    // 125.
                    metric.b += 50;
                    metric.bold[metric.iunit][metric.iorient] = metric.b;
                }
                else {
                    metric.b += 5;
                    metric.bold[metric.iunit][metric.iorient] = metric.b;
                }
                // The whole transform is stored for this unit and orientation, so the x, y and Y
                // keys bring it back later.
                metric.aold[metric.iunit][metric.iorient] = metric.a;
                metric.bold[metric.iunit][metric.iorient] = metric.b;
                metric.cold[metric.iunit][metric.iorient] = metric.c;
                metric.dold[metric.iunit][metric.iorient] = metric.d;
            }
            else {
                if (shift != 0) metric.drawnLine.xmess -= 1.0 / metric.a;
                else metric.drawnLine.xmess -= 5.0 / metric.a;
            }
        }
        if (code == KeyEvent.VK_RIGHT) { // pan/move right/b/x
            if (metric.drawnLine == null) {
                if (shift != 0) {
                    // Lowering b moves the picture left; with Shift the step is 50 pixels.
                    metric.b -= 50;
                }
                else {
                    if (metric.drawnLine == null) {
                        metric.b -= 5;
                    }
                }
                metric.aold[metric.iunit][metric.iorient] = metric.a;
                metric.bold[metric.iunit][metric.iorient] = metric.b;
                metric.cold[metric.iunit][metric.iorient] = metric.c;
                metric.dold[metric.iunit][metric.iorient] = metric.d;
            }
            else {
                if (shift != 0) metric.drawnLine.xmess += 1.0 / metric.a;
                else metric.drawnLine.xmess += 5.0 / metric.a;
            }
        }
        if (code == KeyEvent.VK_UP) { // pan/move up/d/y
            if (ctrl != 0) {
                double mult = 1.1;
                // Zooms about the window center. xm and ym are the drawing coordinates now shown
                // at the center. b is shifted by a*xm*(1-mult) so that, once a is multiplied by
                // mult, xm still maps to width/2; d is treated the same way. Example: a=2, b=100
                // and width=800 give xm=150; the new b is 100-30=70 and the new a is 2.2, and
                // 2.2*150+70=400.
                double xm = (metric.width / 2 - metric.b) / metric.a;
                double ym = (metric.height / 2 - metric.d) / metric.c;
                metric.b = metric.a * xm * (1 - mult) + metric.b;
                metric.a = metric.a * mult;
                metric.d = metric.c * ym * (1 - mult) + metric.d;
                metric.c = metric.c * mult;
                metric.aold[metric.iunit][metric.iorient] = metric.a;
                metric.bold[metric.iunit][metric.iorient] = metric.b;
                metric.cold[metric.iunit][metric.iorient] = metric.c;
                metric.dold[metric.iunit][metric.iorient] = metric.d;
                // orientMult keeps the product of all zoom factors for this orientation. Every
                // stored markup, and the selection, receives the same factor through adjustX and
                // adjustY.
                metric.orientMult[metric.iorient] = metric.orientMult[metric.iorient] * mult;
                // Adjust the drawn lines and arrows
                for (int i = 0; i < metric.draw.size(); i++) {
                    DrawnLine dl = metric.draw.get(i);
                    dl.adjustX(mult);
                    dl.adjustY(mult);
                }
                if (metric.drawnLine != null) {
                    metric.drawnLine.adjustX(mult);
                    metric.drawnLine.adjustY(mult);
                }
            } // Increase the scale by 10%
            else { // Just move up
                if (metric.drawnLine == null) {
                    // Raising d moves the picture down the screen, since screen y = c*y + d.
                    if (shift != 0) metric.d += 50;
                    else metric.d += 5;
                }
                else {
                    if (shift != 0) metric.drawnLine.ymess += 1.0 / metric.a;
                    else metric.drawnLine.ymess += 5.0 / metric.a;
                }
            }
            // Saves the transform for zoom and pan alike; after Ctrl+Up this repeats the save made
            // above.
            metric.aold[metric.iunit][metric.iorient] = metric.a;
            metric.bold[metric.iunit][metric.iorient] = metric.b;
            metric.cold[metric.iunit][metric.iorient] = metric.c;
            metric.dold[metric.iunit][metric.iorient] = metric.d;
        }
        if (code == KeyEvent.VK_DOWN) { // pan/move down
            if (ctrl != 0) {
                // Uses the reciprocal factor, so one Ctrl+Up followed by one Ctrl+Down returns a
                // and c to their earlier values, up to rounding, with the center point kept fixed.
                double mult = 1 / 1.1;
                double xm = (metric.width / 2 - metric.b) / metric.a;
                double ym = (metric.height / 2 - metric.d) / metric.c;
                metric.b = metric.a * xm * (1 - mult) + metric.b;
                metric.a = metric.a * mult;
                metric.d = metric.c * ym * (1 - mult) + metric.d;
                metric.c = metric.c * mult;
                metric.orientMult[metric.iorient] = metric.orientMult[metric.iorient] * mult;
                // Adjust the drawn lines and arrows
                for (int i = 0; i < metric.draw.size(); i++) {
                    DrawnLine dl = metric.draw.get(i);
                    dl.adjustX(mult);
                    dl.adjustY(mult);
                }
                if (metric.drawnLine != null) {
                    metric.drawnLine.adjustX(mult);
                    metric.drawnLine.adjustY(mult);
                }
            } // Decrease the scale by 10%
            else {
                if (metric.drawnLine == null) {
                    if (shift != 0) metric.d -= 50;
                    else metric.d -= 5;
                }
                else {
                    if (shift != 0) metric.drawnLine.ymess -= 1.0 / metric.a;
                    else metric.drawnLine.ymess -= 5.0 / metric.a;
                }
            }
            // The Ctrl+Down branch stores its new coefficients only here.
            metric.aold[metric.iunit][metric.iorient] = metric.a;
            metric.bold[metric.iunit][metric.iorient] = metric.b;
            metric.cold[metric.iunit][metric.iorient] = metric.c;
            metric.dold[metric.iunit][metric.iorient] = metric.d;
        }
        metric.repaint();
    }

    public void keyReleased(KeyEvent ke) {
    }

}

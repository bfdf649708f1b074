/*
 * Handles left-button presses on the drawing: recentering the view, or starting a measurement,
 * with the result written into shared Metric fields. A double click shifts offsets b and d so that
 * the point at rposx, rposy lands at the window center, and saves the transform for the current
 * unit and orientation. A single click sets basex and basey as the start of a line. The start
 * comes from pclose, converted to pixels with a, b, c and d, when pclose is set; otherwise it is
 * the click position. In that second case, a nearby stored markup found by findClosestDrawnLine
 * becomes the selection. Release clears dragging and but.
 */
import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MousePressListener extends MouseAdapter {

    final Metric metric;

    MousePressListener(Metric metric) {
        super();
        this.metric = metric;
    }

    public void mousePressed(MouseEvent e) {
        metric.but = e.getButton();
        if (metric.but == MouseEvent.BUTTON1) { //  Left button
            if (e.getClickCount() > 1) { // Make this the center (b and d)
                if (!metric.debug) ;
                metric.screen.println(e.toString());
                metric.screen.println(" center is at " + metric.xcenter + " " + metric.ycenter);
                metric.screen.println(" click is at " + e.getX() + " " + e.getY());
                metric.screen.println(" width is at " + metric.width + " height " + metric.height);
                metric.screen.println(" a " + metric.a + " b " + metric.b);
                metric.screen.println(" c " + metric.c + " d " + metric.d);
                // Converts the click from pixels to drawing coordinates by inverting screen = a*x
                // + b (and c, d for y), and prints it beside rposx and rposy for comparison.
                metric.screen.println(" which corresponds to real coordinates: " + (e.getX() - metric.b) / metric.a + " " + (e.getY() - metric.d) / metric.c);
                metric.screen.println("    COMPARE TO " + metric.rposx + " " + metric.rposy);
                // Subtracts the distance between rposx's current screen position and the half
                // width, which moves that point to width/2. Example: a=2, b=100, rposx=50 and
                // width=800 put the point at 200; b becomes 300, and 2*50+300=400.
                metric.b -= (metric.rposx * metric.a + metric.b - metric.width / 2);
                metric.d -= (metric.rposy * metric.c + metric.d - metric.height / 2);
                metric.xcenter = metric.width / 2;
                metric.ycenter = metric.height / 2;
                if (!metric.debug) ;
                metric.screen.println(" New center is at " + metric.xcenter + " " + metric.ycenter);
                metric.screen.println(" New width is at " + metric.width + " height " + metric.height);
                metric.screen.println(" New a " + metric.a + " b " + metric.b);
                metric.screen.println(" New c " + metric.c + " d " + metric.d);
                // Save
                metric.aold[metric.iunit][metric.iorient] = metric.a;
                metric.bold[metric.iunit][metric.iorient] = metric.b;
                metric.cold[metric.iunit][metric.iorient] = metric.c;
                metric.dold[metric.iunit][metric.iorient] = metric.d;
            } // Double click (to center)
            else { // Start a line to measure (or to add a legend)
                // A set pclose takes priority, so the line starts exactly on that point and no
                // markup is selected.
                if (metric.pclose != null) {
                    // Start from the close point
                    metric.basex = metric.a * metric.pclose.x + metric.b;
                    metric.basey = metric.c * metric.pclose.y + metric.d;
                }
                else {
                    metric.basex = e.getX();
                    metric.basey = e.getY();
                    // Look for an arrow/comment before assuming a new one
                    metric.closestDrawnLine = metric.findClosestDrawnLine(e.getX(), e.getY());
                    if (metric.closestDrawnLine != null) {
                        // A measurement is in progress, so first archive it
                        // in the draw list
                        if (metric.drawnLine != null) {
                            metric.drawnLine.color = Color.blue;
                            metric.draw.add(metric.drawnLine);
                        }
                        // The chosen markup leaves draw and is held in drawnLine in red; the n and
                        // N keys follow the same pattern.
                        metric.drawnLine = metric.closestDrawnLine;
                        metric.drawnLine.color = Color.red;
                        metric.draw.remove(metric.drawnLine);
                    }
                }
            }
        } // 1 left button
        metric.repaint();
    } // mousePressed

    public void mouseReleased(MouseEvent e) {
        metric.dragging = false;
        metric.repaint();
        // but is reset to -1, so no button is recorded between a release and the next press.
        metric.but = -1;
    }

}

/*
 * Records the pointer's pixel position in posx and posy on every move or drag, then repaints; a
 * drag also sets dragging, which MousePressListener clears on release.
 */
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MousePositionTracker extends MouseAdapter {

    final Metric metric;

    MousePositionTracker(Metric metric) {
        super();
        this.metric = metric;
    }
    
    public void mouseMoved(MouseEvent e) {
        metric.posx = e.getX();
        metric.posy = e.getY();
        metric.repaint();
    }

    public void mouseDragged(MouseEvent e) {
        metric.posx = e.getX();
        metric.posy = e.getY();
        metric.dragging = true;
        metric.repaint();
    }

}

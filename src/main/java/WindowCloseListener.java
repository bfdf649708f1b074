/*
 * When the watched window is closing, disposes the help window in lpwA and the window in lpwK,
 * skipping either if it was never created.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseListener extends WindowAdapter {

    final Metric metric;

    WindowCloseListener(Metric metric) {
        super();
        this.metric = metric;
    }

    public void windowClosing(WindowEvent we) {
        if (metric.lpwA != null) metric.lpwA.dispose();
        if (metric.lpwK != null) metric.lpwK.dispose();
    }

}

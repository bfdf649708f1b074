/**
 * Thread whose run creates a 1500 by 800 LimitedPrintWindow in lpwK and prints any failure to
 * standard output.
 */
public class RunOktoc extends Thread {
    
    final Metric metric;
    
    RunOktoc(Metric metric) {
        this.metric = metric;
    }
    
    public void run() {
        try {
            metric.lpwK = new LimitedPrintWindow(1500, 800, 18);
        } catch (Exception ioe) {
            ioe.printStackTrace(System.out);
        }
    }
}

/** A function of one variable, y = value(x). */
public interface Function {
	/**
	 * No domain is fixed here; each implementation decides which x it accepts.
	 */
	double value(double x);
}

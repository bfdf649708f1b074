/** A trouble with one particle that ends its history but not the run. */
public class NonfatalException extends Exception {
	/**
	 * Carries only a message; no cause or particle state is attached.
	 */
	public NonfatalException(String message) {
		super(message);
	}
}

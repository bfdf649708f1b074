/**
 * Thrown by Koffi when the keyword asked for is not in the file.
 */
public class KoffiKeywordNotFound extends Exception {
	/**
	 * Koffi.find builds the message, naming the keyword and the file.
	 */
	public KoffiKeywordNotFound(String message) {
		super(message);
	}
}

/**
 * Thrown by Koffi when a keyword holds fewer values than were asked for.
 */
public class KoffiNotEnoughData extends Exception {
	/**
	 * Koffi.find builds the message, with both counts and the file.
	 */
	public KoffiNotEnoughData(String message) {
		super(message);
	}
}

/**
 * Checked exception with no message or fields; callers distinguish it by type alone.
 */
public class RestartException extends Exception{
    public RestartException(){}

}

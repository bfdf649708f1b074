//  CornerException is thrown when a particle comes in
//  right on the corner.
public class CornerException extends Exception{
}

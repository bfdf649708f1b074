/*
 * Seeds java.util.Random once, so equal seeds give equal sequences of draws.
 */
import java.util.Random;

/** The random number stream of the tracking; a seed makes runs repeatable. */
public class MyRandom extends Random {
	public MyRandom(long seed) {
		super(seed);
	}
}

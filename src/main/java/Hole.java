/*
 * Records where a placed unit sits inside a cell of its parent unit, and, for array placements,
 * which element (i, j, k) it fills. The constructors take the offset, the unit's name and the
 * enclosing cell, and look the unit up through Oktoc at once. One static stack, shared by every
 * Hole, holds the nesting of holes around a particle's position.
 */
import java.io.PrintStream;
import java.util.Stack;

/**
 * A hole places a unit inside a cell of another unit. (x, y, z) is the offset of the hole unit's
 * origin in the enclosing cell: local = parent - offset.
 */
public class Hole {
	/** The holes a particle is in, outermost first. */
	static Stack<Hole> stack = new Stack<Hole>();

	double x, y, z;
	String unitName;
	Unit unit;
	Cell cell;
	/**
	 * Never set in this class, so it prints as 0 until a caller assigns it.
	 */
	int holeNumber;
	boolean arrayElement;
	int i, j, k;

	public Hole(Oktoc oktoc, double x, double y, double z, String unitName, Cell cell) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.unitName = unitName;
		this.cell = cell;
		// Units named later in the deck are set by Oktoc.setUnits.
		unit = oktoc.findUnit(unitName);
	}

	/** A hole for element (i, j, k) of an array. */
	public Hole(Oktoc oktoc, double x, double y, double z, String unitName, Cell cell, boolean arrayElement,
			int i, int j, int k) {
		this(oktoc, x, y, z, unitName, cell);
		this.arrayElement = arrayElement;
		this.i = i;
		this.j = j;
		this.k = k;
	}

	public void print(PrintStream str) {
		str.println(" Hole " + holeNumber + " holds unit " + unitName + " at offset " + x + " " + y + " " + z
			+ (arrayElement ? " (array element " + i + " " + j + " " + k + ")" : ""));
	}
}

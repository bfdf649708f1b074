import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Builds cells, holes and units from the geometry block of a command list; materials must already
 * be filled in before parsing, since shapes look them up by number.
 */
public class Oktoc {

    public static boolean debug = false;

    Vector <Cell> cells = new Vector <Cell> ();

    Vector <Hole> holes = new Vector <Hole> ();
    Vector <Unit> units = new Vector <Unit> ();

    /**
     * Shared token cursor. Shape branches set it before getMaterialArray and resume reading from
     * matToke + 1, not from i, so its value after that call decides where the dimensions start.
     */
    int matToke = 0;

	public static LimitedPrintStream screen = new LimitedPrintStream (System.out);

	/**
	 * Most recently created cell. A hole token attaches to it, so a hole must follow at least one
	 * shape.
	 */
	Cell cellPrevious;
	public Vector <Material> materials = new Vector <Material> ();

    Hole currentHole = null;
	Unit currentUnit = null;

	public Unit globalUnit = null;

	public void readCSAS25Units (Vector commands) throws Exception
	{
		StringBuffer structureInput = new StringBuffer ();

		boolean started = false;
		int count = 0;
        for (int i = 0; i < commands.size(); i ++)
		{
			String line = ((String) commands.get (i)).trim ().toLowerCase ();

			if (line.startsWith ("'")) continue; 	// comment
			if (line.startsWith ("com=")) continue; // comment

			// Lines are skipped until one holds "read " and the next word starts with "geom".
			// Lines are lowercased, so every keyword test below is lowercase.
			if (started == false)
			{
				// Look for next group.  Search for pertinent keywords
				int readLoc = line.indexOf ("read ");
				if (readLoc != -1)
				{
					String secondWord = readString (line, readLoc);
					if (secondWord.startsWith ("geom") == true)
					{
						started = true;
					}
				}
			}
			else // started == true
			{
				line = fidoExpand (line);

				if (debug) screen.println ("Line <" + line + ">");

 	 			// Needs the trailing space, so a line that is exactly "end" does not stop
 	 			// collection, but "end geom" does.
 	 			if (line.startsWith ("end ") == true) break;

				structureInput.append (line + " ");

				count = count + 1;
			}
		}

		// Also thrown when the header was found but no line came before the end line.
		if (count == 0) throw new Exception ("ERROR: Never found a 'read geom' line. Stopping.");

		Vector <String> tokensV = new Vector <String> ();
		StringTokenizer ts = new StringTokenizer (structureInput.toString ());
		// Full token text, passed to each parse call so a bad value can be reported with its
		// context.
		String lastBlah = "Unit tokens: " + structureInput.toString ();
		while (ts.hasMoreTokens () == true)
		{
			tokensV.add (ts.nextToken ());
		}

		for (int i = 0; i < tokensV.size (); i ++)
		{
			String toke = (String) tokensV.get (i);

			if (debug) screen.println (" Dealing with token " + i + " of " + tokensV.size () + " = " + toke);

			// Forms are "unit N" or "global unit N". Later shapes belong to this unit until the
			// next unit token. If several units are global, the last one is kept in globalUnit.
			if (toke.compareTo ("global") == 0 || toke.compareTo ("unit") == 0)
			{
 				boolean isGlobal = false;
				if (toke.compareTo ("global") == 0)
				{
					isGlobal = true;
					i = i + 1;
					toke = (String) tokensV.get (i);
					if (toke.compareTo ("unit") != 0) throwException (" ERROR: global must be followed by unit.");
				}

				i = i + 1;

				toke = (String) tokensV.get (i);
				currentUnit = new Unit (toke);
				units.add (currentUnit);

				if (isGlobal == true) currentUnit.isGlobal = true;

				if (isGlobal == true) globalUnit = currentUnit;


				if (debug)
				{
					screen.println (" Adding unit :" + currentUnit.toString ());
				}
			}
			else if (toke.compareTo ("hole") == 0)
			{
				i = i + 1;
				toke = (String) tokensV.get (i);
				String name = toke;

				i = i + 1;
				toke = (String) tokensV.get (i);
				double hx = parseDouble (lastBlah, toke);
				i = i + 1;
				toke = (String) tokensV.get (i);
				double hy = parseDouble (lastBlah, toke);
				i = i + 1;
				toke = (String) tokensV.get (i);
				double hz = parseDouble (lastBlah, toke);

				if (debug) screen.println (" Creating hole");
				currentHole = new Hole (this, hx, hy, hz, name, cellPrevious);
				// holeNumber is the hole's index in holes.
				currentHole.holeNumber = holes.size ();

				holes.add (currentHole);
				cellPrevious.hole.add (currentHole);
				if (debug) screen.println (" Back from creating hole");
			}
			else if (toke.compareTo ("sphere") == 0)
			{
				if (debug) screen.println (" found sphere");

				i = i + 1;
				matToke = i;
				Material [] mats = getMaterialArray (lastBlah, tokensV);
				for (int ii = 0; ii < mats.length; ii ++)
				{
					if (debug) screen.println (" Mat " + ii);
					if (debug) mats [ii].print (screen);
				}
				i = matToke + 1;

				i = i + 1;
				double radius = parseDouble (lastBlah, (String) tokensV.get (i));
				double xi = 0;
				double yi = 0;
				double zi = 0;
				// The origin is optional. The size check keeps a shape that ends the input from
				// reading past the last token.
				if (tokensV.size () > (i+1))
				if (((String) tokensV.get (i+1)).toLowerCase ().startsWith ("ori") == true)
				{
					// Need to move x, y, z

					i = i + 2;
					// These use Double.parseDouble directly, so a bad origin value throws without
					// the lastBlah context.
					xi = Double.parseDouble ((String) tokensV.get (i));
					i = i + 1;
					yi = Double.parseDouble ((String) tokensV.get (i));
					i = i + 1;
					zi = Double.parseDouble ((String) tokensV.get (i));
				}

				// Center point is <xi, yi, zi>

				SphereCell sc = new SphereCell (this, xi, yi, zi, radius, mats, currentUnit);
				cellPrevious = sc;
				cells.add (sc);
			}
			else if (toke.compareTo ("cuboid") == 0)
			{
				if (debug) screen.println (" found cuboid");

				i = i + 1;
				matToke = i;
				Material [] mats = getMaterialArray (lastBlah, tokensV);
				for (int ii = 0; ii < mats.length; ii ++)
				{
					if (debug) screen.println (" Mat " + ii);
					if (debug && mats [ii] != null) mats [ii].print (screen);
				}
				i = matToke + 1;

				i = i + 1;

				// Six bounds must remain, from i to i+5. If they do not, the whole token loop
				// stops and setUnits still runs.
				if (tokensV.size () < (i+6))
				{
					System.out.println ("Error: Not enough entries. Check in of this series: " + lastBlah);
					break;
				}

				double xd0 = parseDouble (lastBlah, (String) tokensV.get (i));

				i = i + 1;
				double xd1 = parseDouble (lastBlah, (String) tokensV.get (i));

				i = i + 1;
				double yd0 = parseDouble (lastBlah, (String) tokensV.get (i));

				i = i + 1;
				double yd1 = parseDouble (lastBlah, (String) tokensV.get (i));

				i = i + 1;
				double zd0 = parseDouble (lastBlah, (String) tokensV.get (i));

				i = i + 1;
				double zd1 = parseDouble (lastBlah, (String) tokensV.get (i));

				// Each bound pair is passed second-read first, e.g. tokens "0 10" give xd0=0,
				// xd1=10 and the call receives 10, 0.
				CuboidCell cc = new CuboidCell (this, xd1, xd0, yd1, yd0, zd1, zd0, mats, currentUnit);
				cells.add (cc);
				cellPrevious = cc;
			}
			else if (toke.startsWith ("array") == true)
			{
				String arrayNumber = "";

				// Accepts "array=3" (number "3") or "array 3". A bare "array=" takes the next
				// token instead.
				if (toke.startsWith ("array=") == true && toke.length () > "array=".length ())
				{
					arrayNumber = toke.substring ("array=".length ());
				}
				else
				{
					i = i + 1;
					arrayNumber = tokensV.get (i);
				}

				i = i + 1;
				double ox = parseDouble (lastBlah, (String) tokensV.get (i));

				i = i + 1;
				double oy = parseDouble (lastBlah, (String) tokensV.get (i));

				i = i + 1;
				double oz = parseDouble (lastBlah, (String) tokensV.get (i));

				if (debug) screen.ffln ("  ARRAY HOLDER is cell " + cells.size ());
				Material [] mats = new Material [1];
				mats [0] = null;

				// A zero-size cuboid at the array origin holds the array. currentUnit.array is set
				// even when findArray returns null.
				CuboidCell cc = new CuboidCell (this, ox, ox, oy, oy, oz, oz, mats, currentUnit);
				cells.add (cc);

				int value = parseInt (lastBlah, arrayNumber);
				if (debug) screen.ffln ("      the array is number " + value);
				Array a = findArray (value);
				cc.array = a;
				currentUnit.array = a;
				if (a == null)
				{
					if (debug) screen.ffln (" array null");
				}
				else
				{
					if (debug) screen.ffln ("  array " + a.toString ());
				}

				cellPrevious = cc;
			}
			else if (toke.endsWith ("cylinder") == true)
			{
				// The prefix picks the axis: x gives 1, y gives 2, anything else gives 3.
				int xyz = 3;

				if (toke.startsWith ("x") == true) xyz = 1;
				if (toke.startsWith ("y") == true) xyz = 2;



				if (debug) screen.println (" found cylinder");
				i = i + 1;
				matToke = i;
				Material [] mats = getMaterialArray (lastBlah, tokensV);
				for (int ii = 0; ii < mats.length; ii ++)
				{
					if (debug) screen.println (" Mat " + ii);
					if (ii == 0)
					{
						if (debug) screen.ffln ("    (Void)");
					}
					else if (debug)
					{
						mats [ii].print (screen);
					}
				}
				i = matToke + 1;

				i = i + 1;
				double cx = parseDouble (lastBlah, (String) tokensV.get (i));

				i = i + 1;
				double cy = parseDouble (lastBlah, (String) tokensV.get (i));

				i = i + 1;
				double cr = parseDouble (lastBlah, (String) tokensV.get (i));

				double xi = 0;
				double yi = 0;
				if (tokensV.size () > (i+1))
				if (((String) tokensV.get (i+1)).toLowerCase ().startsWith ("ori") == true)
				{
					// Need to move x, y

					i = i + 2;
					xi = Double.parseDouble ((String) tokensV.get (i));
					i = i + 1;
					yi = Double.parseDouble ((String) tokensV.get (i));
				}

				// Values are read as cx, cy, cr but passed as cx, origin x, origin y, cr, cy.
				CylinderCell cc = new CylinderCell (this, cx, xi, yi, cr, cy, mats, currentUnit, xyz);
				cellPrevious = cc;
				cells.add (cc);
			}
			else if (toke.endsWith ("hexagon") == true)
			{
				int xyz = 3;

				if (toke.startsWith ("x") == true) xyz = 1;
				if (toke.startsWith ("y") == true) xyz = 2;

				if (debug) screen.println (" found hexagon");

				i = i + 1;
				matToke = i;
				Material [] mats = getMaterialArray (lastBlah, tokensV);
				for (int ii = 0; ii < mats.length; ii ++)
				{
					if (debug) screen.println (" Mat " + ii);
					if (ii == 0)
					{
						if (debug) screen.ffln ("    (Void)");
					}
					else if (debug)
					{
						mats [ii].print (screen);
					}
				}
				i = matToke + 1;

				i = i + 1;
				double cx = parseDouble (lastBlah, (String) tokensV.get (i));

				i = i + 1;
				double cy = parseDouble (lastBlah, (String) tokensV.get (i));

				i = i + 1;
				double cr = parseDouble (lastBlah, (String) tokensV.get (i));

				double xi = 0;
				double yi = 0;
				if (tokensV.size () > (i+1))
				if (((String) tokensV.get (i+1)).toLowerCase ().startsWith ("ori") == true)
				{
					// Need to move x, y

					i = i + 2;
					xi = Double.parseDouble ((String) tokensV.get (i));
					i = i + 1;
					yi = Double.parseDouble ((String) tokensV.get (i));
				}

				HexagonCell hc = new HexagonCell (this, cx, xi, yi,  cr, cy, mats, currentUnit, xyz);
				cellPrevious = hc;
				cells.add (hc);
			}
			else if (toke.compareTo ("replicate") == 0 || toke.compareTo ("reflector") == 0)
			{
				screen.println (" found reflector");

				i = i + 1;
				toke = (String) tokensV.get (i);

				if (debug) screen.println ("  Material token is " + toke);

				Material [] mats = new Material [1];
				mats [0] = null;
				// Material "0" leaves the single slot null.
				if (toke.compareTo ("0") != 0)
				{
					int matNumber = parseInt (" Replicate entry " + toke, toke);
					mats [0] = findMaterialByNumber (matNumber);
					if (mats[0] == null) throwException (" ERROR: Could not find material mat" + toke +
						"\n\n  NOTE: It sometimes fails here if another case is running.  Look at Task Manager.");

					if (debug) screen.println ("  After translation, material is " + mats [0].number);
				}

				i = i + 1;

				Vector myV = new Vector ();
				System.out.println ("\n Reflector tokens read:");
				// Numbers are collected starting two tokens after the material, so the token right
				// after it is skipped. Collection stops at the first non-numeric token.
				for (i = i + 1; i < tokensV.size (); i ++)
				{
					toke = (String) tokensV.get (i);
					System.out.println ("   <" + toke + ">");
					try
					{
						Double.parseDouble (toke);
						myV.add (toke);
					}
					catch (NumberFormatException nfe)
					{
						break;
					}
				}
				// Backs up so the outer loop's increment lands on the token that ended the run.
				i = i - 1; // i is now too high, back down.

				// The last collected number is the count of reflector cells to create. It must be
				// an integer literal, and at least one number is required.
				int nn = Integer.parseInt ((String) myV.get (myV.size () - 1));
				System.out.println ("   nn is " + nn);

				for (int k = 0; k < nn; k ++)
				{
					System.out.println (" For k = " + k);
					ReflectorCell rc = new ReflectorCell (this, mats, currentUnit, myV);
					cellPrevious = rc;
					cells.add (rc);

					rc.print (null);
					System.out.println (" After adding reflector, currentUnit is:");
					currentUnit.print ();
				}
			}
			else
			{
				StringBuffer blah = new StringBuffer ();
				blah.append ("ERROR: Under READ GEOMETRY, token " + (i+1) + " is " + toke + ".  I don't know how to deal with it.\n  Complete list:\n");
				for (int ii = 0; ii < tokensV.size (); ii ++)
				{
					String xx = (String) tokensV.get (ii);
					blah.append ((ii+1) + ": " + xx + "\n");
				}

				throwException (blah.toString ());
			}
		}



        setUnits ();
    }

	/**
	 * The first material with that number wins. Returns null if there is none.
	 */
	public Material findMaterialByNumber (int number)
	{
		if (debug) screen.println (" Looking for <" + number + "> with materials length " + materials.size ());

		for (int i = 0; i < materials.size (); i ++)
		{
			Material m = (Material) materials.get (i);
			if (debug) screen.println (i + "  Compare to +" + m.number);

			if (m.number == number) return m;
		}

		return null;
	}

	public Material findMaterialByName1 (String name) throws Exception
	{
		if (debug) 			screen.println (" Looking for <" + name + "> with materials length " + materials.size ());

		for (int i = 0; i < materials.size (); i ++)
		{
			Material m = (Material) materials.get (i);

			if (debug) screen.println (i + "  Compare to +" + m.number);

			// Exact, case-sensitive match on the name.
			if (m.name.compareTo (name) == 0)
			{
				return m;
			}
		}

		if (debug) screen.println (" Looking for <" + name + "> with materials length " + materials.size ());

		for (int i = 0; i < materials.size (); i ++)
		{
			Material m = (Material) materials.get (i);

			if (debug) screen.println (i + "  Compare to +" + m.number);

			if (m.name.compareTo (name) == 0)
			{
				return m;
			}
		}

		throwException ("ERROR: No material <" + name + "> found");

		return null;
	}
}

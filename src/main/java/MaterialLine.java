/*
 * Parses one whitespace-separated material line into a name, a material number, an optional
 * density and a volume fraction, passing each numeric token and the raw line to the Oktoc instance
 * for parsing; the second constructor parses nothing and copies its name from a Material.
 */
import java.util.StringTokenizer;

class MaterialLine {

	Oktoc oktoc = null;
	int material = 0;
	String line = null;
	String name = "none";
	double vf = 1.0;
	double density = -99.;
	Material mat;

	MaterialLine(Oktoc oktoc, String line) {
		this.oktoc = oktoc;
		this.line = line;
		if (Oktoc.debug)
			Oktoc.screen.ffln("\n  Material line <" + this.line + ">");
		StringTokenizer earlyLine = new StringTokenizer(this.line);
		if (earlyLine.hasMoreTokens())
			name = earlyLine.nextToken();// material name
		if (earlyLine.hasMoreTokens()) {
			String intToken = earlyLine.nextToken();
			if (intToken.startsWith("mix="))
				intToken = intToken.substring(4);
			// Both "mix=3" and "3" give material 3.
			material = this.oktoc.parseInt(this.line, intToken);
		}
		if (Oktoc.debug)
			Oktoc.screen.ffln("      name is " + name);
		if (Oktoc.debug)
			Oktoc.screen.ffln(" material# is " + material);
		// A third token is required; without it nextToken throws NoSuchElementException.
		String dtoken = earlyLine.nextToken();
		if (dtoken.startsWith("den")) {
			int ieq = dtoken.indexOf("=");
			// For "den= 2.7" the "=" ends the token, so the next token is appended to form
			// "den=2.7" and "2.7" is parsed.
			if (ieq == dtoken.length() - 1)
				dtoken += earlyLine.nextToken();
			if (ieq > -1)
				density = this.oktoc.parseDouble(this.line, dtoken.substring(
						ieq + 1).trim());
			dtoken = earlyLine.nextToken();
		}

		// A token starting with "rho" keeps vf at 1.0; any later tokens are only echoed in debug
		// mode.
		if (dtoken.startsWith("rho"))
			vf = 1.0;
		else
			vf = this.oktoc.parseDouble(this.line, dtoken);
		if (Oktoc.debug)
			Oktoc.screen.ffln("        vf is " + vf);

		if (Oktoc.debug)
			Oktoc.screen.ffln(" Additional tokens are:");
		while (Oktoc.debug && earlyLine.hasMoreTokens())
			Oktoc.screen.ffln("      " + earlyLine.nextToken());
		if (Oktoc.debug)
			Oktoc.screen.ffln(" ");
	}

	MaterialLine(Material mat, String line) {
		this.mat = mat;
		this.line = line;
		name = this.mat.name;
	}
}

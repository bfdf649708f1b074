// Material line

class MMaterialLine {
	/** Material line number created with this MaterialLine */
	int material=0;          // zero is special "none" value
	/** MCNP card contents for this MMaterialLine */
	String line;
	/** Material name */
	String name = "none";
	
	MMaterial mat;      // pointer to parent
	
	/** Constructor */
	MMaterialLine (MMaterial parent, String line) {
		mat = parent;
		this.line = line;
		// The parent's name must already be set; the MMaterial constructor does this before
		// creating the line.
		name = mat.name;
	}

} // class MMaterialLine

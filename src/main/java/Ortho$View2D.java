import java.awt.Color;
import java.awt.Graphics;
import java.util.Vector;

// ##########################################################
// ########################### CLASS FOR 2D VIEWS ###########
// ##########################################################
class View2D {
	String orientation = "xy";
	Vector shapes = new Vector();
	double[] limit = new double[4];
	int[] order;
	
	boolean global = false;

	// ---------------------- View2D()
	View2D(String orientationIn, Unit unit) throws Exception {
		// orientation must be "xy", "xz" or "yz", or add() throws.
		orientation = orientationIn;

		if (debug)
			screen.ffln(" Putting in unit " + currentUnit.name);
		add(unit, 0, 0, 0);
	} // End View2D()

	// ---------------------- print
	void print() {
		if (debug) {
			screen.println("\n\n Print view");
			screen.println("    Orientation is " + orientation);
			screen.println("    There are " + shapes.size() + " shapes within the view ");

			for (int i = 0; i < shapes.size(); i++) {
				int j = i;
				if (debug)
					screen.ffln("****************************\n  shape " + j + "  original " + i);
				((Ortho.View2DShape) shapes.get(j)).print();
			} // for int i
		} // if debug
	} // End print

	// --------------- removeDimensions
	void removeDimensions() {
		for (int i = 0; i < draw.size(); i++) {
			DrawnLine line = (DrawnLine) draw.get(i);
			if (line.unit != iunit || line.orient != iorient)
				continue;
			draw.remove(i);
			// Removal shifts later elements down one place, so index i is checked again.
			i--; // Since now shifted
		} // end for i
	} // end removeDimensions()

	// --------------- insertDimensions
	void insertDimensions() {

		// Count how many are there already...
		int nHere = 0;
		for (int i = 0; i < draw.size(); i++) {
			DrawnLine line = (DrawnLine) draw.get(i);
			if (line.unit != iunit || line.orient != iorient)
				continue;
			nHere++;
		}

		int nNew = 0;

		screen.ffln("  i selected. There are currently " + nHere + " dimensions in this view");

		// Count the non-hole regions in this view
		for (int i = 0; i < shapes.size(); i++) {
			// order must already be built, by plot() or setOrder(), before this runs.
			int j = order[i];
			if (((Ortho.View2DShape) shapes.get(j)).isHole)
				continue;
			nNew++;
		} // end for i

		screen.ffln("  i selected. There are " + nNew + " non-hole regions in this view");
		// Example with three non-hole regions: xlessFactor is 0.25, so successive boxes place
		// their lines 1/4, 1/2 and 3/4 of the way from the minimum. With no non-hole regions the
		// loop adds nothing, so the infinite radFactor is never used.
		double xlessFactor = 1.0 / (1.0 * nNew + 1);
		double radFactor = 1.0 / (1.0 * nNew);

		// Add the layers
		double xless = xlessFactor;
		double gap = 1.0;
		double prad = 0.0;

		for (int i = 0; i < shapes.size(); i++) {
			int j = order[i];

			View2DShape shape = (View2DShape) shapes.get(j);
			if (shape.isHole)
				continue;

			if (shape.type == 1) {
				// Each circle gets a radius line at a new angle, advancing 1/nNew of a turn per
				// circle, so lines on concentric circles point different ways.
				double angle = Math.PI * 2 * prad;
				draw.add(new DrawnLine(shape.param[0], shape.param[1], shape.param[0] + Math.cos(angle) * shape.param[2],
						shape.param[1] + Math.sin(angle) * shape.param[2], Color.blue));
				prad += radFactor;
			} else if (shape.type == 2) {
				// Each box gets one horizontal and one vertical line at a fraction that drops by
				// xlessFactor per box, so nested boxes get separate lines. gap moves only on boxes
				// and prad only on circles.
				xless = gap - xlessFactor;
				double yv = shape.param[2] * xless + (1.0 - xless) * shape.param[3];
				draw.add(new DrawnLine(shape.param[0], yv, shape.param[1], yv, Color.blue));

				yv = shape.param[0] * xless + (1.0 - xless) * shape.param[1];
				draw.add(new DrawnLine(yv, shape.param[2], yv, shape.param[3], Color.blue));
				gap -= xlessFactor;

			} else if (shape.type == 3) {
				// A type 3 region draws the dimension of the shape it was made from.
				if (shape.originalShape.type == 1) {
					double angle = Math.PI * 2 * prad;
					draw.add(new DrawnLine(shape.originalShape.param[0], shape.originalShape.param[1],
							shape.originalShape.param[0] + Math.cos(angle) * shape.originalShape.param[2],
							shape.originalShape.param[1] + Math.sin(angle) * shape.originalShape.param[2], Color.blue));
					prad += radFactor;
				} else if (shape.originalShape.type == 2) {
					xless = gap - xlessFactor;
					double yv = shape.originalShape.param[2] * xless + (1.0 - xless) * shape.originalShape.param[3];
					draw.add(new DrawnLine(shape.originalShape.param[0], yv, shape.originalShape.param[1], yv, Color.blue));

					yv = shape.originalShape.param[0] * xless + (1.0 - xless) * shape.originalShape.param[1];
					draw.add(new DrawnLine(yv, shape.originalShape.param[2], yv, shape.originalShape.param[3], Color.blue));
					gap -= xlessFactor;
				}

			} // end could be a point

		} // end for i
		repaint();
	} // end insertDimensions()

	// ---------------------- sort order by area
	void setOrder() {
		double[] area = new double[shapes.size()];
		for (int i = 0; i < shapes.size(); i++) {
			area[i] = ((Ortho.View2DShape) shapes.get(i)).area;
			if (debug)
				screen.ffln("  For original shape " + i + " area is " + area[i]);
		} // for i

		order = new int[shapes.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = i;

		if (debug)
			screen.ffln("\n\n  BEFORE\n");
		if (debug)
			print();

		int count = 10;
		int ic = 0;
		// Bubble sort on area, largest first. count starts above zero only to enter the loop. A
		// pass with no swaps ends it, and at most 100 passes run.
		while (count > 0 && ic < 100) {
			ic++;
			count = 0;
			for (int i = 1; i < order.length; i++) {
				// Descending order makes plot() paint large regions before the smaller ones drawn
				// over them.
				if (area[order[i]] > area[order[i - 1]]) {
					if (debug)
						screen.ffln(" Switching " + i + " and " + (i - 1));

					int itmp = order[i - 1];
					order[i - 1] = order[i];
					order[i] = itmp;
					count++;
				}
			}
			if (debug)
				screen.ffln(" count is " + count);
		}
		if (debug)
			screen.ffln("\n\n  AFTER\n");
		if (debug)
			print();
	} // end setOrder

	// ---------------------- plot
	void plot(Graphics g) {
		if (debug)
			screen.println("    Plotting the " + shapes.size() + " shapes within the view ");

		// order is built only while null. If shapes are added later it must be reset to null, or
		// order will not cover them.
		if (order == null)
			setOrder();

		if (!outline) {
			for (int i = 0; i < shapes.size(); i++) {
				int j = order[i];
				((Ortho.View2DShape) shapes.get(j)).plotArea(g);
			} // for int i
		} // Plot colored areas
		// Outlines are drawn after every filled area so no fill covers an outline.
		g.setColor(Color.black);
		for (int i = 0; i < shapes.size(); i++) {
			int j = order[i];
			((Ortho.View2DShape) shapes.get(j)).plotOutline(g);
		} // for int i
	} // end plot

	// ----------------- add
	void add(Unit unit, double xloc, double yloc, double zloc) throws Exception {
		// Cells are added from last to first. Each cell's holes follow right after it, added
		// recursively.
		int k0 = unit.nCell - 1;
		int kf = 0;

		for (int k = k0; k > kf - 1; k--) {
			Cell cell = unit.cells[k];
			if (debug)
				screen.ffln("Adding cell " + cell.number);
			if (debug)
				cell.print(screen);
			add(cell, xloc, yloc, zloc, false);

			if (cell.nHoles > 0) {
				if (debug)
					screen.ffln("  Cell has holes!");
				for (int j = 0; j < cell.nHoles; j++) {
					int jsave = j;
					if (debug)
						screen.ffln(" Putting in hole " + jsave);

					Hole hole = cell.holes[jsave];
					// A hole's unit is placed at the parent offset plus the hole position.
					add(hole.unit, xloc + hole.x, yloc + hole.y, zloc + hole.z);
				}
			} // check here for holes
		} // end k

	} // End add

	// ----------------- add
	void add(Cell cell, double xloc, double yloc, double zloc) throws Exception {
		// This form never marks the shape as a hole.
		add(cell, xloc, yloc, zloc, false);
	} // End addCell

	// ----------------- add
	void add(Cell cell, double xloc, double yloc, double zloc, boolean isHole) throws Exception {
		// A cell whose shape is not SPHERE, CUBOID or CYLINDER adds no shape.
		if (cell.shape == Cell.SPHERE) {
			SphereCell sCell = (SphereCell) cell;
			if (sCell.chordDirection == 0) {
				if (debug)
					screen.ffln("  Plotting a true sphere");
			} // endd make sure there is no chord
			else {
				if (debug)
					screen.ffln("  Plotting a hemisphere as a sphere. Details:");
				if (debug)
					screen.ffln("    Orientation " + sCell.chordDirection);
				if (debug)
					screen.ffln("          Chord " + sCell.chord);
			}

			// Only "xy", "xz" and "yz" are handled; any other orientation throws.
			if (orientation.compareTo("xy") == 0) {
				// The signed chord axis maps onto the view: ±1 for the view's first axis, ±2 for
				// its second. A chord along the axis normal to the view leaves orient at 0.
				int orient = 0;
				if (sCell.chordDirection == -1)
					orient = -1;
				if (sCell.chordDirection == +1)
					orient = +1;
				if (sCell.chordDirection == -2)
					orient = -2;
				if (sCell.chordDirection == +2)
					orient = +2;

				// The material name must parse as an integer, or NumberFormatException ends the
				// add.
				add(new View2DShape(sCell.xcen + xloc + sCell.origin[0], sCell.ycen + yloc + sCell.origin[1],
						sCell.rad, isHole, Integer.parseInt(cell.material[0].name), sCell, orient));
			} else if (orientation.compareTo("xz") == 0) {
				int orient = 0;
				if (sCell.chordDirection == -1)
					orient = -1;
				if (sCell.chordDirection == +1)
					orient = +1;
				if (sCell.chordDirection == -3)
					orient = -2;
				if (sCell.chordDirection == +3)
					orient = +2;

				add(new View2DShape(sCell.xcen + xloc + sCell.origin[0], sCell.zcen + zloc + sCell.origin[2],	sCell.rad,
						isHole, Integer.parseInt(cell.material[0].name), sCell, orient));
			} else if (orientation.compareTo("yz") == 0) {
				int orient = 0;
				if (sCell.chordDirection == -2)
					orient = -1;
				if (sCell.chordDirection == +2)
					orient = +1;
				if (sCell.chordDirection == -3)
					orient = -2;
				if (sCell.chordDirection == +3)
					orient = +2;
				add(new View2DShape(sCell.ycen + yloc + sCell.origin[1], sCell.zcen + zloc + sCell.origin[2],
						sCell.rad, isHole, Integer.parseInt(cell.material[0].name), sCell, orient));
			} else
				throw new Exception("Error: Cannot deal with orientation " + orientation);
		} // End if SPHERE

		if (cell.shape == Cell.CUBOID) {
			if (orientation.compareTo("xy") == 0) {
				CuboidCell cCell = (CuboidCell) cell;
				add(new View2DShape(cCell.xmin + xloc + cCell.origin[0], cCell.xmax + xloc + cCell.origin[0],
						cCell.ymin + yloc + cCell.origin[1], cCell.ymax + yloc + cCell.origin[1],
						isHole, Integer.parseInt(cell.material[0].name), cCell, 0));
			} // end handle cuboid
			else if (orientation.compareTo("xz") == 0) {
				CuboidCell cCell = (CuboidCell) cell;
				add(new View2DShape(cCell.xmin + xloc + cCell.origin[0], cCell.xmax + xloc + cCell.origin[0],
						cCell.zmin + zloc + cCell.origin[2], cCell.zmax + zloc + cCell.origin[2],
						isHole, Integer.parseInt(cell.material[0].name), cCell, 0));
			} // end handle cuboid
			else if (orientation.compareTo("yz") == 0) {
				CuboidCell cCell = (CuboidCell) cell;
				add(new View2DShape(cCell.ymin + yloc + cCell.origin[1], cCell.ymax + yloc + cCell.origin[1],
						cCell.zmin + zloc + cCell.origin[2], cCell.zmax + zloc + cCell.origin[2],
						isHole, Integer.parseInt(cell.material[0].name), cCell, 0));
			} // end handle cuboid
			else
				throw new Exception("Error: Cannot deal with orientation " + orientation);
		} // End if CUBOID

		if (cell.shape == Cell.CYLINDER) {

			CylinderCell cCell = (CylinderCell) cell;
			if (debug)
				screen.ffln("  THis is a cylinder with direction " + cCell.cylinderDirection);
			if (debug)
				screen.ffln("  and chordDirection " + cCell.chordDirection);
			if (debug)
				screen.ffln("  and chord " + cCell.chord);
			// A cylinder lying in the view plane becomes a box: zmin..zmax along its axis and
			// 2*rad across it about the base. A cylinder along the view normal becomes a circle. A
			// cylinderDirection outside 1 to 3 adds nothing.
			if (orientation.compareTo("xy") == 0) {
				int orient = 0; // None by default

				if (cCell.chordDirection == -1)
					orient = -1;
				if (cCell.chordDirection == +1)
					orient = +1;
				if (cCell.chordDirection == -2)
					orient = -2;
				if (cCell.chordDirection == +2)
					orient = +2;

				if (debug)
					screen.println(" cylinder orientation " + cCell.cylinderDirection);
				if (cCell.cylinderDirection == 1) // x-axis
					add(new View2DShape(cCell.zmin + xloc + cCell.origin[0], cCell.zmax + xloc + cCell.origin[0],
							cCell.ybase - cCell.rad + yloc + cCell.origin[1], 
							cCell.ybase + cCell.rad + yloc + cCell.origin[1],
							isHole, Integer.parseInt(cell.material[0].name), cCell, orient));
				else if (cCell.cylinderDirection == 2) // y-axis
					add(new View2DShape(cCell.xbase - cCell.rad + xloc + cCell.origin[0],
							cCell.xbase + cCell.rad + xloc + cCell.origin[0],
							cCell.zmin + yloc + cCell.origin[1], cCell.zmax + yloc + cCell.origin[1],
							isHole, Integer.parseInt(cell.material[0].name), cCell, orient));
				else if (cCell.cylinderDirection == 3) // z-axis, circular
					add(new View2DShape(cCell.xbase + xloc + cCell.origin[0], cCell.ybase + yloc + cCell.origin[1], cCell.rad,
							isHole, Integer.parseInt(cell.material[0].name), cCell, orient));
			} // endd orientation xy
			else if (orientation.compareTo("xz") == 0) {
				int orient = 0; // None by default
				if (cCell.chordDirection == -1)
					orient = -1;
				if (cCell.chordDirection == +1)
					orient = +1;
				if (cCell.chordDirection == -3)
					orient = -2;
				if (cCell.chordDirection == +3)
					orient = +2;

				if (debug)
					screen.println(" orientation" + cCell.cylinderDirection);
				if (debug)
					screen.println(" and 2d ori " + orient);
				if (cCell.cylinderDirection == 1) // x-axis
					add(new View2DShape(cCell.zmin + xloc + cCell.origin[0], cCell.zmax + xloc + cCell.origin[0],
							cCell.ybase - cCell.rad + zloc + cCell.origin[2], 
							cCell.ybase + cCell.rad + zloc + cCell.origin[2],
							isHole, Integer.parseInt(cell.material[0].name), cCell, orient));
				else if (cCell.cylinderDirection == 2) { // y-axis
					if (debug)
						screen.ffln("  in xz with cylinderDirection 2");
					if (debug)
						screen.ffln("     cell ori is " + orient);
					if (debug)
						screen.ffln("   chord is " + cCell.chord);

					add(new View2DShape(cCell.xbase + xloc + cCell.origin[0], cCell.ybase + zloc + cCell.origin[2], cCell.rad,
							isHole, Integer.parseInt(cell.material[0].name), cCell, orient));
				} else if (cCell.cylinderDirection == 3) // z-axis
					add(new View2DShape(cCell.xbase - cCell.rad + xloc + cCell.origin[0],
							cCell.xbase + cCell.rad + xloc + cCell.origin[0],
							cCell.zmin + zloc + cCell.origin[2], cCell.zmax + zloc + cCell.origin[2],
							isHole, Integer.parseInt(cell.material[0].name), cCell, orient));
			} // endd orientation xz
			else if (orientation.compareTo("yz") == 0) {
				int orient = 0; // None by default

				if (cCell.chordDirection == -2)
					orient = -1;
				if (cCell.chordDirection == +2)
					orient = +1;
				if (cCell.chordDirection == -3)
					orient = -2;
				if (cCell.chordDirection == +3)
					orient = +2;

				if (cCell.cylinderDirection == 1) // x-axis
					add(new View2DShape(cCell.xbase + yloc + cCell.origin[1], cCell.ybase + zloc + cCell.origin[2], cCell.rad,
							isHole, Integer.parseInt(cell.material[0].name), cCell, orient));
				else if (cCell.cylinderDirection == 2) // y-axis
					add(new View2DShape(cCell.zmin + yloc + cCell.origin[1], cCell.zmax + yloc + cCell.origin[1],
							cCell.ybase - cCell.rad + zloc + cCell.origin[2], 
							cCell.ybase + cCell.rad + zloc + cCell.origin[2],
							isHole, Integer.parseInt(cell.material[0].name), cCell, orient));
				else if (cCell.cylinderDirection == 3) // z-axis
					add(new View2DShape(cCell.ybase - cCell.rad + yloc + cCell.origin[1],
							cCell.ybase + cCell.rad + yloc + cCell.origin[1],
							cCell.zmin + zloc + cCell.origin[2], 
							cCell.zmax + zloc + cCell.origin[2], isHole,
							Integer.parseInt(cell.material[0].name), cCell, orient));
			}

			else
				throw new Exception("Error: Cannot deal with orientation " + orientation);
		} // End if CYLINDER

	} // End addCell

	// ------------------------ add Shape
	void add(Ortho.View2DShape shape) {
		shapes.add(shape);
	} // End add Shape

	// -------------------- get Limits
	void getLimits() {

		// Set starting limits
		limit[0] = 1.0e32;
		// With no shapes the limits stay at these ±1e32 starting values.
		limit[1] = -1.0e32;
		limit[2] = 1.0e32;
		limit[3] = -1.0e32;

		// Search for max and min values of shape parameters
		for (int i = 0; i < shapes.size(); i++) {
			View2DShape shape = (View2DShape) shapes.get(i);
			// Circle: param holds centre x, centre y and radius.
			if (shape.type == 1) {
				if (limit[0] > shape.param[0] - shape.param[2])
					limit[0] = shape.param[0] - shape.param[2];
				if (limit[1] < shape.param[0] + shape.param[2])
					limit[1] = shape.param[0] + shape.param[2];
				if (limit[2] > shape.param[1] - shape.param[2])
					limit[2] = shape.param[1] - shape.param[2];
				if (limit[3] < shape.param[1] + shape.param[2])
					limit[3] = shape.param[1] + shape.param[2];
			} // circle
			// Box: param holds xmin, xmax, ymin and ymax.
			if (shape.type == 2) {
				if (limit[0] > shape.param[0])
					limit[0] = shape.param[0];
				if (limit[1] < shape.param[1])
					limit[1] = shape.param[1];
				if (limit[2] > shape.param[2])
					limit[2] = shape.param[2];
				if (limit[3] < shape.param[3])
					limit[3] = shape.param[3];
			} // box

			// Special shape allowing hole in hole
			if (shape.type == 3) {
				// param holds x,y pairs; an odd trailing value is ignored.
				int npt = shape.param.length / 2;
				for (int j = 0; j < npt; j++) {
					if (limit[0] > shape.param[j * 2])
						limit[0] = shape.param[j * 2];
					if (limit[1] < shape.param[j * 2])
						limit[1] = shape.param[j * 2];
					if (limit[2] > shape.param[j * 2 + 1])
						limit[2] = shape.param[j * 2 + 1];
					if (limit[3] < shape.param[j * 2 + 1])
						limit[3] = shape.param[j * 2 + 1];
				} // loop over points
			} // special shape

		} // End shapes loop i

	} // end getLimits()

	// ------------------- normalize()
	void normalize() {
		getLimits();

		if (debug)
			screen.ffln(" in normalize()  X limits are " + limit[0] + " and " + limit[1]);
		if (debug)
			screen.ffln("  Y limits are " + limit[2] + " and " + limit[3]);

		// Screen size
		width = jframe.getWidth();
		height = jframe.getHeight();

		// Limits of screen
		ilimit[0] = width * 0.05;
		ilimit[1] = width * 0.85;
		ilimit[2] = height * 0.05;
		ilimit[3] = height * 0.85;

		if (debug)
			screen.ffln("  I limits are " + ilimit[0] + " and " + ilimit[1]);
		if (debug)
			screen.ffln("  J limits are " + ilimit[2] + " and " + ilimit[3]);

		// Initial calculation, one or other is minimum size
		a = (ilimit[1] - ilimit[0]) / (limit[1] - limit[0]);
		b = ilimit[0] - a * limit[0];
		c = (ilimit[3] - ilimit[2]) / (limit[2] - limit[3]);
		d = ilimit[3] - c * limit[2];

		// Pick the smaller. Expand the other
		if (a > -c) // x is smallest
		{
			a = -c; // Equalize slopes
			b = (ilimit[0] + ilimit[1]) / 2.0 - a * (limit[0] + limit[1]) / 2;
		} else {
			c = -a; // Equalize slopes
			d = (ilimit[2] + ilimit[3]) / 2.0 - c * (limit[2] + limit[3]) / 2;
		} // Y is smallest

		if (debug)
			screen.ffln("  a = " + a);
		if (debug)
			screen.ffln("  b = " + b);
		if (debug)
			screen.ffln("  c = " + c);
		if (debug)
			screen.ffln("  d = " + d);
		aold[iunit][iorient] = a;
		bold[iunit][iorient] = b;
		cold[iunit][iorient] = c;
		dold[iunit][iorient] = d;

	} // end normalize()

} // End CLASS VIEW2D

/*
 * Checks the shape classes directly, and an Oktoc read in this process from small decks. The shape
 * checks cover point-in-shape tests, distances along a direction, overlap and containment of one
 * shape moved by an offset against another, and random points. The deck checks cover local
 * coordinates inside nested holes, reflector sizes and boundary conditions. Shapes built directly
 * get a null Oktoc and the shared voids and unit. Oktoc.bank, Hole.stack and
 * Oktoc.boundaryConditions are static and shared by all tests, so the tests that touch them empty
 * or zero them before they end.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** Shapes, holes and boundaries as Oktoc tracks them. */
class GeometryRulesTest {
	/**
	 * A one-element Material[] whose only entry is null, passed as the material list of every
	 * shape built directly here.
	 */
	static Material[] voids = new Material[1];
	static Unit unit = new Unit("9");

	/** An Oktoc read in this process from a deck in runs/name (it takes NE421.lib from the working folder). */
	static Oktoc oktoc(String name, String deck) throws Exception {
		Path dir = Run.folder(name);
		Run.copy(Paths.get("../stubs/NE421.lib"), Paths.get("."));
		Files.writeString(dir.resolve(name + ".inp"), deck);
		// The deck is given as its path without the .inp written above, the same form the
		// command-line runs in GeometryTest use.
		return new Oktoc(new String[] {dir.resolve(name).toString()});
	}

	@Test
	void shapesOffOrigin() throws Exception {
		// The arguments as the asserts use them: radius 1, the two coordinates of the axis, the
		// extent -5 to 5 along it, and last the axis as 1, 2 or 3 for x, y or z.
		Cell x = new CylinderCell(null, 1, 2, 4, -5, 5, voids, unit, 1); // axis along x through y 2, z 4
		Cell y = new CylinderCell(null, 1, 2, 4, -5, 5, voids, unit, 2); // axis along y through x 2, z 4
		Cell z = new CylinderCell(null, 1, 2, 4, -5, 5, voids, unit, 3); // axis along z through x 2, y 4
		// A point 0.9 from the axis is inside radius 1; a point 1.1 off in z is not.
		assertTrue(x.isInside(0, 2, 4) && x.isInside(0, 2.9, 4) && !x.isInside(0, 2, 5.1));
		assertTrue(y.isInside(2, 0, 4) && !y.isInside(2, 0, 5.1) && !y.isInside(3.1, 0, 4));
		assertTrue(z.isInside(2, 4, 0) && !z.isInside(2, 5.1, 0));
		// The last argument is true when the start point is inside. From the axis going +z, the
		// wall is 1 away; from x 0.5, outside and going +x, the z rod's wall at x 1 is 0.5 away.
		assertEquals(1, x.distanceTo(0, 2, 4, 0, 0, 1, true), 1e-12);
		assertEquals(5, y.distanceTo(2, 0, 4, 0, 1, 0, true), 1e-12);
		assertEquals(0.5, z.distanceTo(0.5, 4, 0, 1, 0, 0, false), 1e-12);
		// The cuboid's bounds run x 1 to 3, y 2 to 5 and z -1 to 0, each pair low then high, as
		// the asserts below bear out. The sphere has centre (1, 2, 3) and radius 2.
		Cell ball = new SphereCell(null, 1, 2, 3, 2, voids, unit), box = new CuboidCell(null, 1, 3, 2, 5, -1, 0, voids, unit);
		// From x -2 going +x, the sphere's near side at x -1 is 1 away.
		assertTrue(ball.isInside(1, 2, 4.9) && !ball.isInside(1, 2, 5.1) && ball.distanceTo(-2, 2, 3, 1, 0, 0, false) == 1);
		// From y 4 inside the box, the +y face at 5 is 1 away.
		assertTrue(box.isInside(2, 4, -0.5) && !box.isInside(2, 5.1, -0.5) && box.distanceTo(2, 4, -0.5, 0, 1, 0, true) == 1);
		// 1 from axis (3, -1) to the flat sides x = 2 and 4, 2/sqrt(3) to the corners on y.
		Cell hex = new HexagonCell(null, 2, 3, -1, -2, 2, voids, unit, 3);
		// At y 0.1 the point is 1.1 from the axis, under the corner reach of about 1.155. The
		// point (3.5, 0), 0.5 and 1 off the axis, lies past a slanted side.
		assertTrue(hex.isInside(3, -1, 0) && hex.isInside(3, 0.1, 0) && !hex.isInside(3.5, 0, 0));
		assertEquals(2 / Math.sqrt(3), hex.distanceTo(3, -1, 0, 0, 1, 0, true), 1e-12);
		// A point on a face, a rounding error to either side, is not taken to cross that face again.
		assertEquals(2, hex.distanceTo(2 - 1e-12, -1, 0, 1, 0, 0, true), 1e-9);
		// The start is flagged outside, sits just inside x = 4 and moves +x; no face lies ahead,
		// so exactly LARGE comes back.
		assertEquals(Oktoc.LARGE, hex.distanceTo(4 - 1e-12, -1, 0, 1, 0, 0, false));
	}

	@Test
	void separatedOnlyWhenApart() throws Exception {
		// All four shapes sit at the origin. The box spans 0 to 2 in x and y and 0 to 1 in z, the
		// cylinder and sphere have radius 1, and the hexagon is 1 from its axis to its flat sides.
		Cell box = new CuboidCell(null, 0, 2, 0, 2, 0, 1, voids, unit);
		Cell cyl = new CylinderCell(null, 1, 0, 0, 0, 1, voids, unit, 3);
		Cell ball = new SphereCell(null, 0, 0, 0, 1, voids, unit);
		Cell hex = new HexagonCell(null, 2, 0, 0, 0, 1, voids, unit, 3);
		// Each moved by the offset against the other: the edge at 2 from the first is 0.5 past or short of it.
		assertFalse(box.isSeparatedFrom(cyl, -2.5, -1, 0));
		// The first shape is moved by the offset. At (-2.5, -1) the box spans x -2.5 to -0.5 and
		// reaches 0.5 into the radius-1 circle; at -3.5 it stops at -1.5, 0.5 short.
		assertTrue(box.isSeparatedFrom(cyl, -3.5, -1, 0));
		// The ball moved to (2.5, 1, 0.5) reaches x 1.5, inside the box's face at x 2; moved by
		// 3.5 it stops at 2.5.
		assertFalse(ball.isSeparatedFrom(box, 2.5, 1, 0.5));
		assertTrue(ball.isSeparatedFrom(box, 3.5, 1, 0.5));
		// Circles of radius 1 overlap when their centres are less than 2 apart.
		assertFalse(cyl.isSeparatedFrom(cyl, 1.5, 0, 0));
		assertTrue(cyl.isSeparatedFrom(cyl, 2.5, 0, 0));
		assertFalse(hex.isSeparatedFrom(hex, 1.5, 0, 0));
		// Flat faces that just touch at offset 2 count as separated.
		assertTrue(hex.isSeparatedFrom(hex, 2, 0, 0));
		// Offset 2.1 toward a corner: the corners, 2/sqrt(3) from each axis, overlap.
		assertFalse(hex.isSeparatedFrom(hex, 0, 2.1, 0));
		// Rods from -5 to 5 along x (through y 9, z 0) and along y (through x 9, z 9): the box past
		// the x rod's end is apart, the boxes on the axes are not.
		Cell xrod = new CylinderCell(null, 3, 9, 0, -5, 5, voids, unit, 1), yrod = new CylinderCell(null, 3, 9, 9, -5, 5, voids, unit, 2);
		// Moved by (8, 8, 0), the box spans x 8 to 10, beyond the x rod's end at 5. The reverse
		// call, which moves the rod by the negated offset, gives the same answer.
		assertTrue(box.isSeparatedFrom(xrod, 8, 8, 0) && xrod.isSeparatedFrom(box, -8, -8, 0));
		// At x -4 to -2 and y 8 to 10, the box lies within the x rod (radius 3 about y 9). Moved
		// by (8, -4, 8), it lies in the y rod about x 9, z 9.
		assertFalse(box.isSeparatedFrom(xrod, -4, 8, 0) || box.isSeparatedFrom(yrod, 8, -4, 8));
	}

	@Test
	void containedOnlyWhenInside() throws Exception {
		// Radius 1 at (6.5, 6.5) in radius 10: the box fits, the round side pokes out; moved by -2 it fits.
		Cell tank = new CylinderCell(null, 10, 0, 0, -5, 5, voids, unit, 3);
		// The centre is 6.5√2 ≈ 9.19 from the tank axis, and with radius 1 it reaches past 10.
		// Moved by (-2, -2), the centre is about 6.36 out and reaches 7.36, so it fits.
		Cell rod = new CylinderCell(null, 1, 6.5, 6.5, -1, 1, voids, unit, 3), ball = new SphereCell(null, 6.5, 6.5, 0, 1, voids, unit);
		assertTrue(!rod.isInside(tank, 0, 0, 0) && rod.isInside(tank, -2, -2, 0));
		assertTrue(!ball.isInside(tank, 0, 0, 0) && ball.isInside(tank, -2, -2, 0));
		// The same overshoot applies inside a sphere of radius 10.
		assertFalse(ball.isInside(new SphereCell(null, 0, 0, 0, 10, voids, unit), 0, 0, 0));
		Cell xrod = new CylinderCell(null, 1, 6.5, 6.5, -1, 1, voids, unit, 1);
		// Turned to the x axis, the rod and tank keep the same cross-section, so the answer stays
		// false.
		assertTrue(!xrod.isInside(new CylinderCell(null, 10, 0, 0, -5, 5, voids, unit, 1), 0, 0, 0));
		// Radius 0.5 at y 0.6 crosses a slanted side of a hexagon 1 from its axis to its flat sides;
		// so does that hexagon moved by (0.9, 1.1) in one 2 from its axis to its flat sides.
		Cell hex = new HexagonCell(null, 2, 0, 0, -1, 1, voids, unit, 3), big = new HexagonCell(null, 4, 0, 0, -1, 1, voids, unit, 3);
		// The slanted side whose normal is at 60 degrees lies 1 - 0.6 × sin 60° ≈ 0.48 from the
		// rod's axis, which is less than its radius 0.5.
		assertFalse(new CylinderCell(null, 0.5, 0, 0.6, -1, 1, voids, unit, 3).isInside(hex, 0, 0, 0));
		assertFalse(new SphereCell(null, 0, 0.6, 0, 0.5, voids, unit).isInside(hex, 0, 0, 0));
		// Moved by (0.9, 1.1), the hexagon's corner at (1.9, 1.68) projects about 2.40 on that
		// normal, past 2. Moved by 0.5 on y, every corner stays at about 1.43.
		assertTrue(!hex.isInside(big, 0.9, 1.1, 0) && hex.isInside(big, 0, 0.5, 0));
	}

	@Test
	void pointsChosenAllOver() throws Exception {
		// r1 0 at full radius is the bottom of the sphere; fractions 0 give a point in the hexagon, not its box corner.
		assertEquals(-2, new SphereCell(null, 0, 0, 0, 2, voids, unit).choosePoint(0, 0, 1).z, 1e-12);
		Cell hex = new HexagonCell(null, 2, 0, 0, -1, 1, voids, unit, 3);
		// The preemptive timeout makes a choice that never finds an inside point fail after 5
		// seconds instead of stalling the build.
		Point p = assertTimeoutPreemptively(Duration.ofSeconds(5), () -> hex.choosePoint(0, 0, 0));
		assertTrue(hex.isInside(p.x, p.y, p.z));
	}

	@Test
	void nestedHoles() throws Exception {
		Oktoc o = oktoc("nested", Files.readString(Paths.get("../examples/holes.inp")));
		// (5, 0, 0) is in the rod of unit 4, three holes deep, at offsets 0.3, 6 and 0.2 on x.
		o.x = 5;
		// setLocal turns global x 5 into the rod's local x: 5 - 0.3 - 6 - 0.2 = -1.5, which is
		// checked below.
		assertFalse(o.setLocal());
		assertEquals("4", o.currentUnit.name);
		assertEquals(0, o.currentCell.number);
		assertEquals(2, Hole.stack.size());
		assertEquals(-1.5, o.x, 1e-12);
		// Going -x the rod's side is 1.5 away, each enclosing box farther.
		o.findDistanceToClosestCell(o.x, o.y, o.z, -1, 0, 0);
		assertEquals(1.5, o.distanceToClosestCell, 1e-12);
		// A banked neutron is placed once: split again at once, it is banked again where it was.
		o.converged = new boolean[1];
		o.weight = new double[1];
		o.wwhigh = 0.5;
		Oktoc.bank.push(new NeutronBankItem(new double[] {1}, 0, 5, 0, 0, 1, 0, 0));
		o.runKeffHistory(null);
		// The popped item must hold the global point (5, 0, 0), not the local x -1.5 that setLocal
		// left in o.x.
		NeutronBankItem banked = (NeutronBankItem) Oktoc.bank.pop();
		// The bank is static, so it is emptied before the assert, which could otherwise fail and
		// leave items for later tests.
		Oktoc.bank.clear();
		assertArrayEquals(new double[] {5, 0, 0}, new double[] {banked.x, banked.y, banked.z}, 1e-12);
		// Outside the problem, going away, nothing is ahead: a lost particle.
		o.currentCell = o.globalCell;
		o.currentUnit = o.globalUnit;
		o.currentHole = null;
		Hole.stack.clear();
		// From x 100 going +x the problem lies behind, and the search ends in NonfatalException
		// instead of a distance.
		assertThrows(NonfatalException.class, () -> o.findDistanceToClosestCell(100, 0, 0, 1, 0, 0));
	}

	@Test
	void reflectorsAroundCylindersOffOrigin() throws Exception {
		Oktoc o = oktoc("reflected", "=csas25\nreflected rods\nNE421.lib\nread composition\n"
				+ "u 1 1 293 92235 93.2 92238 6.8 end\nh2o 2 1 293 end\nend composition\nread geometry\n"
				+ "unit 2\nxcylinder 1 1 1 1 -1 origin 0.5 0.5\nreflector 2 1 3 3 3 1\n"
				+ "global unit 1\ncylinder 1 1 1 1 -1 origin 0.5 0.5\nreflector 2 1 3 3 3 1\nend geometry\nend data\nend\n");
		// Index 1 is the cell after the cylinder in each unit, the one made by the reflector line.
		Cell z = o.globalUnit.cells.get(1), x = o.findUnit("2").cells.get(1);
		// Radius 1 plus 3 gives 4, and the ends at ±1 grow to ±4, while the axis stays at (0.5,
		// 0.5).
		assertArrayEquals(new double[] {0.5, 0.5, 4, -4, 4}, new double[] {z.xbase, z.ybase, z.rad, z.zmin, z.zmax});
		// For the x cylinder, the origin gives y and z and the extent runs along x.
		assertArrayEquals(new double[] {0.5, 0.5, 4, -4, 4}, new double[] {x.ybase, x.zbase, x.rad, x.xmin, x.xmax});
	}

	@Test
	void boundaryConditionsReadAndApplied() throws Exception {
		Oktoc o = oktoc("bounds", Files.readString(Paths.get("../examples/holes.inp")));
		// bc is the static array itself, so writes through it act on Oktoc and have to be undone
		// at the end.
		int[] bc = Oktoc.boundaryConditions;
		o.readBnds(new Vector<>(List.of("read bnds", " all=mirror", " +xb=white -yb=periodic zfc=vacuum", "end bnds")));
		// The slots run -x, +x, -y, +y, -z, +z, with 0 vacuum, 1 mirror, 2 periodic and 3 white.
		// all=mirror sets six 1s; then +xb sets slot 1 to 3, -yb sets slot 2 to 2, and zfc sets
		// both z slots to 0.
		assertArrayEquals(new int[] {1, 3, 2, 1, 0, 0}, bc);
		// Zeroed so that the expectation below depends only on the one-line read.
		Arrays.fill(bc, 0);
		o.readBnds(new Vector<>(List.of("read bnds xfc=periodic +zb=white end bnds")));
		// xfc sets both x slots; +zb sets only slot 5.
		assertArrayEquals(new int[] {2, 2, 0, 0, 0, 3}, bc);
		// Mirror, then white (3, as read bnds gives it), on the round face of a sphere and a cylinder
		// centred at x 1, radius 2, at (3, 0, 0).
		o.weight = new double[] {1};
		o.converged = new boolean[1];
		// Both shapes have their round face through (3, 0, 0) with its normal along x, so a mirror
		// flips only mu.
		for (Cell c : new Cell[] {new SphereCell(o, 1, 0, 0, 2, voids, unit), new CylinderCell(o, 2, 1, 0, -5, 5, voids, unit, 3)}) {
			o.globalCell = c;
			bc[0] = 1;
			o.x = 3;
			o.mu = 0.6;
			o.eta = 0.8;
			o.xsi = 0;
			assertFalse(o.dealWithBoundaries());
			// The mirror turns (0.6, 0.8, 0) into (-0.6, 0.8, 0) and leaves the weight at 1.
			assertArrayEquals(new double[] {-0.6, 0.8, 0, 1}, new double[] {o.mu, o.eta, o.xsi, o.weight[0]}, 1e-12);
			bc[0] = 3;
			o.mu = 0.6;
			assertFalse(o.dealWithBoundaries());
			// White picks a new direction, so only its inward sign is checked; on failure the
			// message shows mu and eta.
			assertTrue(o.mu < 0, o.mu + " " + o.eta);
		}
		// White on the x- and z- faces of a cuboid sends the neutron back in.
		o.globalCell = new CuboidCell(o, 0, 2, 0, 2, 0, 2, voids, unit);
		// Slot 0 (-x) and slot 4 (-z) are white, and the neutron starts on the x = 0 face heading
		// straight out.
		bc[0] = 3;
		bc[4] = 3;
		o.x = 0;
		o.y = 1;
		o.z = 1;
		o.mu = -1;
		o.eta = 0;
		assertFalse(o.dealWithBoundaries());
		assertTrue(o.mu > 0 && Math.abs(o.xsi) < 1, o.mu + " " + o.xsi);
		// The neutron is now on the z = 0 face, heading -z.
		o.x = 1;
		o.z = 0;
		o.mu = o.eta = 0;
		o.xsi = -1;
		assertFalse(o.dealWithBoundaries());
		assertTrue(o.xsi > 0 && Math.abs(o.mu) < 1, o.mu + " " + o.xsi);
		// No condition applies on the faces of a hexagon: the neutron leaves.
		o.globalCell = new HexagonCell(o, 2, 0, 0, 0, 1, voids, unit, 3);
		// true means the neutron left the problem.
		assertTrue(o.dealWithBoundaries());
		// Zeroed so that other tests see no boundary conditions.
		Arrays.fill(bc, 0);
	}
}

/*
 * Models a spherical cell from a center and radius. Each working constructor stores the geometry,
 * derives a bounding box and the volume, halts the program on a negative radius, and registers the
 * cell with its unit, taking the unit's current cell count as its number. Queries then work only
 * from those fields: choosePoint samples a point inside, isInside tests a point, distanceTo solves
 * the line-sphere quadratic, and the two Cell overloads test whether this sphere, shifted by an
 * offset, lies wholly within or wholly apart from another cell through shape-specific geometry.
 */
import java.io.PrintStream;

public class SphereCell extends Cell {

    /**
     * Always throws after storing o, so a sphere cannot be built from a material alone; callers
     * must use a constructor that supplies center and radius.
     */
    public SphereCell(Oktoc o, Material material) throws Exception {
        oktoc = o;
        throw new Exception(" Not supposed to use SphereCell(Material)");
    }

    /**
     * Reads center x, y, z and radius from arg[start + 1] through arg[start + 4]; arg[start]
     * itself is not read here. Text that does not parse as a number raises NumberFormatException,
     * and an array shorter than start + 5 raises an index exception.
     */
    public SphereCell(Oktoc o, String arg[], int start, Material[] material, Unit unit) {
        oktoc = o;
        shape = SPHERE;
        xcen = new Double(arg[start + 1]);
        ycen = new Double(arg[start + 2]);
        zcen = new Double(arg[start + 3]);
        rad = new Double(arg[start + 4]);
        // The bounding box is the cube enclosing the sphere; center (1, 0, 0) with radius 2 spans
        // x from -1 to 3 and y, z from -2 to 2.
        xmin = xcen - rad;
        xmax = xcen + rad;
        ymin = ycen - rad;
        ymax = ycen + rad;
        zmin = zcen - rad;
        zmax = zcen + rad;
        // A negative radius prints to the console and the output file, then ends the whole JVM
        // with exit status 0; a zero radius passes and gives a point-sized cell of volume 0.
        if (rad < 0.0) {
            System.out.println(" ERROR: Negative radius.  Halting execution.");
            Oktoc.outfile.println(" ERROR: Negative radius.  Halting execution.");
            System.exit(0);
        }
        // 4/3 * pi * r^3
        externalVolume = 4.0 / 3.0 * Math.PI * rad * rad * rad;
        // Volume starts equal to the full sphere volume, for example about 4.18879 for radius 1.
        volume = externalVolume;
        this.unit = unit;
        this.material = material;
        // The number is read before addCell, so it equals the count of cells the unit already
        // holds; the first sphere in an empty unit gets 0.
        number = this.unit.cells.size();
        this.unit.addCell(this);
    }

    /**
     * Same steps as the parsing constructor, with center and radius passed directly; the material
     * array reference is stored as given.
     */
    public SphereCell(Oktoc o, double xcen, double ycen, double zcen, double r, Material[] material, Unit unit) {
        oktoc = o;
        shape = SPHERE;
        this.xcen = xcen;
        this.ycen = ycen;
        this.zcen = zcen;
        rad = r;
        xmin = xcen - rad;
        xmax = xcen + rad;
        ymin = ycen - rad;
        ymax = ycen + rad;
        zmin = zcen - rad;
        zmax = zcen + rad;
        if (rad < 0.0) {
            System.out.println(" ERROR: Negative radius.  Halting execution.");
            Oktoc.outfile.println(" ERROR: Negative radius.  Halting execution.");
            System.exit(0);
        }
        externalVolume = 4.0 / 3.0 * Math.PI * rad * rad * rad;
        volume = externalVolume;
        this.unit = unit;
        this.material = material;
        number = this.unit.cells.size();
        this.unit.addCell(this);
    }

    /**
     * Wraps the single material in a one-element array so print can index material[0]; a null
     * material becomes an array holding null, which print reports as void.
     */
    public SphereCell(Oktoc o, double xcen, double ycen, double zcen, double r, Material material, Unit unit) {
        oktoc = o;
        Material[] m = new Material[1];
        m[0] = material;
        shape = SPHERE;
        this.xcen = xcen;
        this.ycen = ycen;
        this.zcen = zcen;
        this.rad = r;
        xmin = xcen - rad;
        xmax = xcen + rad;
        ymin = ycen - rad;
        ymax = ycen + rad;
        zmin = zcen - rad;
        zmax = zcen + rad;
        if (rad < 0.0) {
            System.out.println(" ERROR: Negative radius.  Halting execution.");
            Oktoc.outfile.println(" ERROR: Negative radius.  Halting execution.");
            System.exit(0);
        }
        externalVolume = 4.0 / 3.0 * Math.PI * this.rad * this.rad * this.rad;
        volume = externalVolume;
        this.unit = unit;
        this.material = m;
        number = this.unit.cells.size();
        this.unit.addCell(this);
    }

    /**
     * The cube root on r3 makes the radial density grow as r^2. For example, r3 = 0.125 gives rr =
     * rad / 2. cos(theta) runs from -1 to 1 as r1 runs from 0 to 1, so the directions are uniform.
     */
    public Point choosePoint(double r1, double r2, double r3) {
        double x, y, z;
        double theta, phi, rr;

        // r1, r2 and r3 are expected in [0, 1]; an r1 outside that range makes acos return NaN. r3
        // = 1 puts the point on the surface and r3 = 0 at the center.
        theta = Math.acos((2 * r1) - 1);
        phi = 2.0 * Math.PI * r2;
        rr = (rad * Math.pow(r3, (1.0 / 3.0)));
        x = xcen + rr * Math.sin(theta) * Math.cos(phi);
        y = ycen + rr * Math.sin(theta) * Math.sin(phi);
        z = zcen + rr * Math.cos(theta);

        return new Point(x, y, z);
    }

    public boolean isInside(double x, double y, double z) {
        // Compares squared distance with rad squared plus EPSILON, so no square root is needed;
        // the tolerance counts surface points as inside, such as (1, 0, 0) for a unit sphere at
        // the origin.
        if (((x - xcen) * (x - xcen) + (y - ycen) * (y - ycen) + (z - zcen) * (z - zcen)) < rad * rad + EPSILON) {
            return true;
        }
        return false;
    }

    /**
     * A null stream falls back to standard output. Each material entry prints as a numbered
     * perturbation, followed by volume, center, radius and unit, with holes listed only when debug
     * is set.
     */
    public void print(PrintStream o) {
        if (o == null) {
            o = System.out;
        }
        // Only the first entry is checked for void; when it is null the perturbation loop is
        // skipped.
        if (material[0] == null) {
            o.print("Sphere of material void");
        } else {
            for (int i = 0; i < material.length; i++) {
                o.print("Perturbation: " + i + " Sphere of material " + material[i].name);
                if (i < material.length - 1) {
                    o.println(" ");
                }
            }

        }

        o.printf(" and volume %1$12.3f cc\n", volume);
        o.printf("      Center: (%1$9.5f,%2$9.5f,%3$9.5f)\n", xcen, ycen, zcen);
        o.printf("      Radius: %1$9.5f\n", rad);
        o.print("    Unit: " + unit);

        if (debug && hole.size() > 0) {
            o.println("\n      Includes HOLES:");
            for (int i = 0; i < hole.size(); i++) {
                (hole.get(i)).print(o);
            }
        }
    }

    // Distance along direction (a,b,c) to the sphere surface; inside selects the far root
    public double distanceTo(double x, double y, double z, double a, double b, double c, boolean inside) {
        double distance = Oktoc.LARGE;
        double soln, bb, cc, delta;
        double x0, y0, z0;

        x0 = x - xcen;
        y0 = y - ycen;
        z0 = z - zcen;

        // After shifting the start into the sphere's frame, points at distance t satisfy t^2 +
        // bb*t + cc = 0; the t^2 coefficient is taken as 1, so (a, b, c) must be a unit vector for
        // t to be a distance.
        bb = 2.0 * (a * x0 + b * y0 + c * z0);
        cc = (x0 * x0 + y0 * y0 + z0 * z0) - (rad * rad);
        // Example: radius 2 at the origin, start (-5, 0, 0), direction (1, 0, 0) gives bb = -10,
        // cc = 21 and delta = 16.
        delta = (bb * bb) - (4.0 * cc);
        if (delta < 0.0) {  // No intersections
            return Oktoc.LARGE;
        } else {
            delta = Math.sqrt(delta);
            // Keep the chosen root unless it lies behind the start point
            distance = Oktoc.LARGE;
            soln = Oktoc.LARGE;
            if (inside) {
                soln = (-bb + delta) / 2;
            } else {
                // The outside case takes the near root, (10 - 4) / 2 = 3 in the example; starting
                // at the center with inside set gives bb = 0, cc = -4 and the far root (0 + 4) / 2
                // = 2.
                soln = (-bb - delta) / 2;
            }
            // A root more than EPSILON behind the start leaves LARGE, as when the sphere lies
            // wholly behind an outside start; small negative roots from rounding are kept.
            if ((soln > -Cell.EPSILON) && (distance > soln)) {
                distance = soln;
            }
        }
        return distance;
    }

    /**
     * The offsets shift this sphere before the containment test.
     */
    public boolean isInside(Cell cell, double xprime, double yprime, double zprime) {
        // Returns that this cell is entirely within cell if boundary of cell bounds this cell and,
        // for a sphere, cylinder or hexagon, the sphere also clears its round or slanted side

        if (!boundInsideBound(cell, xprime, yprime, zprime)) {
            // When the bounding test rejects, the curved tests below are not reached.
            return false;
        }
        if (cell.shape == SPHERE) {
            double xx = xcen + xprime - cell.xcen;
            double yy = ycen + yprime - cell.ycen;
            double zz = zcen + zprime - cell.zcen;
            // Centers 2 apart with radii 1 and 3 give 2 + 1 <= 3, so a sphere touching the outer
            // sphere from inside still counts as inside.
            return Math.sqrt((xx * xx) + (yy * yy) + (zz * zz)) + rad <= cell.rad + EPSILON;
        } else if (cell.shape == CYLINDER) {
            // The sphere fits when the fromAxis value for its shifted center plus its radius stays
            // within the cylinder radius; the hexagon case does the same with acrossSides, using
            // only x and y.
            return ((CylinderCell) cell).fromAxis(xcen + xprime, ycen + yprime, zcen + zprime) + rad <= cell.rad + EPSILON;
        } else if (cell.shape == HEXAGON) {
            return ((HexagonCell) cell).acrossSides(xcen + xprime, ycen + yprime) + rad <= cell.rad + EPSILON;
        }

        return true;
    }

    /**
     * Touching within EPSILON counts as separated in the sphere and cylinder tests.
     */
    public boolean isSeparatedFrom(Cell cell, double xprime, double yprime, double zprime) {
        boolean separated = true;
        if (cell.shape == SPHERE) {
            SphereCell c = (SphereCell) cell;
            double xx = xcen + xprime - c.xcen;
            double yy = ycen + yprime - c.ycen;
            double zz = zcen + zprime - c.zcen;
            double value = Math.sqrt((xx * xx) + (yy * yy) + (zz * zz));
            // Radii 1 and 2 with centers 3 apart give 3 + EPSILON > 3, so tangent spheres count as
            // separated.
            separated = value + EPSILON > (rad + c.rad);
        } else if (cell.shape == CUBOID) {
            CuboidCell c = (CuboidCell) cell;
            separated = true;
            double b1;

            // Center inside the cuboid: they overlap
            if ((xcen + xprime > c.xmin) && (xcen + xprime < c.xmax) && (ycen + yprime > c.ymin) && (ycen + yprime < c.ymax)
                    && (zcen + zprime > c.zmin) && (zcen + zprime < c.zmax)) {
                return false;
            }

            // For each face plane the sphere crosses, test circle-rectangle separation
            if ((c.xmin > (xcen + xprime - rad)) && (c.xmin < (xcen + xprime + rad))) {
                // b1 is the radius of the circle where the face plane cuts the sphere; radius 5
                // with the plane 3 from the center gives b1 = 4. The strict tests above keep the
                // square root argument positive.
                b1 = Math.sqrt((rad * rad) - ((xcen + xprime - c.xmin) * (xcen + xprime - c.xmin)));
                separated = circleRectangleSeparate(c.ymin, c.ymax, c.zmin, c.zmax, ycen + yprime, zcen + zprime, b1);
                // A false result for any face means overlap and ends the test. A face whose plane
                // misses the sphere leaves separated unchanged.
                if (!separated) {
                    return separated;
                }
            }
            // The other five faces repeat this with their own plane and the two in-plane axes.
            // When the center is outside and no face plane lies within one radius of it, separated
            // stays true.
            if ((c.xmax > (xcen + xprime - rad)) && (c.xmax < (xcen + xprime + rad))) {
                b1 = Math.sqrt((rad * rad) - ((xcen + xprime - c.xmax) * (xcen + xprime - c.xmax)));
                separated = circleRectangleSeparate(c.ymin, c.ymax, c.zmin, c.zmax, ycen + yprime, zcen + zprime, b1);
                if (!separated) {
                    return separated;
                }
            }
            if ((c.ymin > (ycen + yprime - rad)) && (c.ymin < (ycen + yprime + rad))) {
                b1 = Math.sqrt((rad * rad) - ((ycen + yprime - c.ymin) * (ycen + yprime - c.ymin)));
                separated = circleRectangleSeparate(c.xmin, c.xmax, c.zmin, c.zmax, xcen + xprime, zcen + zprime, b1);
                if (!separated) {
                    return separated;
                }
            }
            if ((c.ymax > (ycen + yprime - rad)) && (c.ymax < (ycen + yprime + rad))) {
                b1 = Math.sqrt((rad * rad) - ((ycen + yprime - c.ymax) * (ycen + yprime - c.ymax)));
                separated = circleRectangleSeparate(c.xmin, c.xmax, c.zmin, c.zmax, xcen + xprime, zcen + zprime, b1);
                if (!separated) {
                    return separated;
                }
            }
            if ((c.zmin > (zcen + zprime - rad)) && (c.zmin < (zcen + zprime + rad))) {
                b1 = Math.sqrt((rad * rad) - ((zcen + zprime - c.zmin) * (zcen + zprime - c.zmin)));
                separated = circleRectangleSeparate(c.xmin, c.xmax, c.ymin, c.ymax, xcen + xprime, ycen + yprime, b1);
                if (!separated) {
                    return separated;
                }
            }
            if ((c.zmax > (zcen + zprime - rad)) && (c.zmax < (zcen + zprime + rad))) {
                b1 = Math.sqrt((rad * rad) - ((zcen + zprime - c.zmax) * (zcen + zprime - c.zmax)));
                separated = circleRectangleSeparate(c.xmin, c.xmax, c.ymin, c.ymax, xcen + xprime, ycen + yprime, b1);
                if (!separated) {
                    return separated;
                }
            }
        }  // if a cuboid
        else if (cell.shape == CYLINDER) {
            CylinderCell cc = (CylinderCell) cell;
            double tt, cc2, a, b;

            // Directions 1, 2 and 3 put the axis along x, y and z: the caps are the min and max
            // along that axis, and the two base fields locate the axis in the other two
            // coordinates.
            if (cc.cylinderDirection == 1) {
                // if to right, then separate
                if ((xcen + xprime - rad) > cc.xmax) {
                    return true;
                }
                if ((xcen + xprime + rad) < cc.xmin) {
                    return true;
                }
                // cc2 becomes the distance from the shifted center to the cylinder axis.
                cc2 = (zcen + zprime - cc.zbase) * (zcen + zprime - cc.zbase)
                        + (ycen + yprime - cc.ybase) * (ycen + yprime - cc.ybase);
                cc2 = Math.sqrt(cc2);
                // If separated, then done
                if ((cc2 - EPSILON) > (rad + cc.rad)) {
                    return true;
                }
                // Otherwise, roots depend on whether between planes, beyond one, beyond both, or before one, or before both.
                a = cc.xmax - xcen - xprime;
                b = cc.xmin - xcen - xprime;
                // a and b are signed distances from the center to the max and min caps; a negative
                // product puts the center strictly between them, where the radial test already
                // failed to separate, so the shapes overlap.
                if ((a * b) < 0) {
                    return false;  // between planes; they must intersect
                }
                // Beyond xmin?
                if (b > 0) {
                    // The end tests leave b no larger than rad, so tt is the radius of the
                    // sphere's section in the xmin plane. Radius 5 and b = 3 give tt = 4; with
                    // cylinder radius 2, cc2 = 6.5 exceeds 6 and they are separated.
                    tt = Math.sqrt((rad * rad) - (b * b));
                    if (cc2 + EPSILON > tt + cc.rad) {
                        return true;
                    }
                }
                // a < 0 is the mirror case beyond xmax, using the section in that cap plane.
                if (a < 0) {
                    tt = Math.sqrt((rad * rad) - (a * a));
                    if (cc2 + EPSILON > tt + cc.rad) {
                        return true;
                    }
                }
                // A center exactly on a cap plane makes a or b zero, skips both branches and ends
                // here as overlap.
                return false;
            } // if cyl x dir
            else if (cc.cylinderDirection == 2) {
                // if to right, then separate
                if ((ycen + yprime - rad) > cc.ymax) {
                    return true;
                }
                if ((ycen + yprime + rad) < cc.ymin) {
                    return true;
                }
                cc2 = (zcen + zprime - cc.zbase) * (zcen + zprime - cc.zbase)
                        + (xcen + xprime - cc.xbase) * (xcen + xprime - cc.xbase);
                cc2 = Math.sqrt(cc2);
                // If separated, then done
                if ((cc2 - EPSILON) > (rad + cc.rad)) {
                    return true;
                }
                // Otherwise, roots depend on whether between planes, beyond one, beyond both, or before one, or before both.
                a = cc.ymax - ycen - yprime;
                b = cc.ymin - ycen - yprime;
                if ((a * b) < 0) {
                    return false;  // between planes; they must intersect
                }
                // Beyond ymin?
                if (b > 0) {
                    tt = Math.sqrt((rad * rad) - (b * b));
                    if (cc2 + EPSILON > tt + cc.rad) {
                        return true;
                    }
                }
                if (a < 0) {
                    tt = Math.sqrt((rad * rad) - (a * a));
                    if (cc2 + EPSILON > tt + cc.rad) {
                        return true;
                    }
                }
                return false;
            } // if cyl y dir
            else if (cc.cylinderDirection == 3) {
                // if all to right, then separate
                if ((zcen + zprime - rad) > cc.zmax) {
                    return true;
                }
                if ((zcen + zprime + rad) < cc.zmin) {
                    return true;
                }
                cc2 = (xcen + xprime - cc.xbase) * (xcen + xprime - cc.xbase)
                        + (ycen + yprime - cc.ybase) * (ycen + yprime - cc.ybase);
                cc2 = Math.sqrt(cc2);
                // If separated, then done
                if ((cc2 - EPSILON) > (rad + cc.rad)) {
                    return true;
                }
                // Otherwise, roots depend on whether between planes, beyond one, beyond both, or before one, or before both.
                a = cc.zmax - zcen - zprime;
                b = cc.zmin - zcen - zprime;
                if ((a * b) < 0) {
                    return false;  // between planes; they must intersect
                }
                // Beyond zmin?
                if (b > 0) {
                    tt = Math.sqrt((rad * rad) - (b * b));
                    if (cc2 + EPSILON > tt + cc.rad) {
                        return true;
                    }
                }
                if (a < 0) {
                    tt = Math.sqrt((rad * rad) - (a * a));
                    if (cc2 + EPSILON > tt + cc.rad) {
                        return true;
                    }

                }
                return false;
            } // if cyl z dir

        } // if cylinder

        // Other shapes, and cylinder directions other than 1 to 3, return true, the initial value
        // of separated.
        return separated;
    }
} // class SphereCell

/*
 * Models a right circular cylinder cell whose axis runs along x, y or z (direction 1, 2 or 3), and
 * adds itself to its unit when built. The constructor checks the inputs and computes the volume.
 * It then remaps the base and length arguments onto the axes of the chosen direction, so every
 * later method branches on cylinderDirection and reads xbase, ybase, zbase and the min/max limits
 * in that remapped form. isInside and distanceTo answer point-membership and ray-hit queries. The
 * cell-versus-cell methods test containment and separation against other shapes, and choosePoint
 * turns three numbers in [0,1] into a point in the volume.
 */
import java.io.PrintStream;

public class CylinderCell extends Cell {

    /**
     * Creates a CylinderCell and adds it to unit
     *
     * @param rad double - Radius of cylinder
     * @param xbase double - x-coordinate of centerline
     * @param ybase double - y-coordinate of centerline
     * @param zb double - Bottom coordinate of cylinder
     * @param zt double - Top coordinate of cylinder
     * @param material Material
     * @param unit Unit
     * @param dir int - Direction (1=x, 2=y, 3=z)
     * @throws Exception
     *
     */
    public CylinderCell(Oktoc oktoc, double rad, double xbase, double ybase, double zb, double zt, Material material[], Unit unit, int dir) throws Exception {
        super();
        this.cylinderDirection = dir;

        this.oktoc = oktoc;

        shape = CYLINDER;
        // The arguments are first stored as if the axis were z: (xbase, ybase) is the centre of
        // the circle, zb..zt bound its length, and the x and y limits are the centre plus or minus
        // rad.
        this.xbase = xbase;
        this.ybase = ybase;
        zmax = zt;
        zmin = zb;
        this.rad = rad;
        xmin = this.xbase - this.rad;
        xmax = this.xbase + this.rad;
        ymin = this.ybase - this.rad;
        ymax = this.ybase + this.rad;
        // Both checks print to the console and to Oktoc.outfile, dump the cell, then end the whole
        // program with exit status 0; an equal top and bottom pass and give a zero volume.
        if (zmax < zmin) {
            System.out.println(" ERROR: cyl top < cyl bottom in cell " + number + ".  Halting execution.");
            Oktoc.outfile.println(" ERROR: cyl top < cyl bottom in cell " + number + ".  Halting execution.");
            this.print(System.out);
            System.exit(0);
        }
        if (this.rad < 0.0) {
            System.out.println(" ERROR: Negative radius in cell " + number + ".  Halting execution.");
            Oktoc.outfile.println(" ERROR: Negative radius in cell " + number + ".  Halting execution.");
            this.print(System.out);
            System.exit(0);
        }
        // The volume uses the unrotated length zt - zb, which is the axial length in every
        // direction; for rad = 2, zb = 0 and zt = 5 it is 5 * π * 4 ≈ 62.832 cc, and volume starts
        // equal to externalVolume.
        externalVolume = (zmax - zmin) * Math.PI * this.rad * this.rad;
        volume = externalVolume;

        this.unit = unit;
        this.material = material;
        if (Oktoc.debug) {
            if (this.material[0] != null) {
                System.out.println(" mat0 = " + this.material[0].name);
            } else {
                System.out.println(" mat0 = void ");
            }
        }
        // Direction 1 lays the axis along x: the two base arguments become the y and z centre,
        // zb..zt become the x limits, and the y and z limits are centre plus or minus rad.
        // Direction 2 does the same along y using the x and z centre. Any other value keeps the
        // z-axis layout and does not assign zbase.
        if (cylinderDirection == 1) {
            // rotate
            this.ybase = xbase;
            zbase = ybase;
            // This must run before zmin and zmax are overwritten below, since it copies the axial
            // limits zt and zb out of them; the same holds for the direction 2 branch.
            xmax = zmax;
            xmin = zmin;
            this.rad = rad;
            ymin = xbase - this.rad;
            ymax = xbase + this.rad;
            zmin = ybase - this.rad;
            zmax = ybase + this.rad;
        } else if (cylinderDirection == 2) {
            this.xbase = xbase;
            zbase = ybase;
            ymax = zmax;
            ymin = zmin;
            this.rad = rad;
            xmin = xbase - this.rad;
            xmax = xbase + this.rad;
            zmin = ybase - this.rad;
            zmax = ybase + this.rad;
        }

        // number is read before addCell, so it equals the count of cells already in the unit.
        number = this.unit.cells.size();

        this.unit.addCell(this);

    }

    @Override
    public void print(PrintStream out) {
        // A null stream falls back to standard output.
        if (out == null) {
            out = System.out;
        }
        // A null first material marks a void cell; otherwise each array entry is listed as a
        // numbered perturbation, followed by its own details written through a LimitedPrintStream.
        if (material[0] == null) {
            out.print("Cylinder of material void");
        } else {
            for (int i = 0; i < material.length; i++) {
                out.println("Perturbation: " + i + " Cylinder of material " + material[i].name);
                material[i].print(new LimitedPrintStream(out));
            }
        }
        out.printf(" and volume %1$12.3f cc\n", volume);
        // Base prints the two coordinates across the axis and Axis limits the range along it,
        // matching the remapping done in the constructor.
        if (cylinderDirection == 1) {
            out.printf("       Base: (%1$9.5f,%2$9.5f)\n", ybase, zbase);
            out.printf("Axis limits: (%1$9.5f,%2$9.5f)\n", xmin, xmax);
        } else if (cylinderDirection == 2) {
            out.printf("       Base: (%1$9.5f,%2$9.5f)\n", xbase, zbase);
            out.printf("Axis limits: (%1$9.5f,%2$9.5f)\n", ymin, ymax);
        } else {
            out.printf("       Base: (%1$9.5f,%2$9.5f)\n", xbase, ybase);
            out.printf("Axis limits: (%1$9.5f,%2$9.5f)\n", zmin, zmax);
        }
        out.printf("     Radius: %1$9.5f\n", rad);
        out.printf("  Direction: %1$2d\n", cylinderDirection);

        // Holes are listed only when Cell.debug is set.
        if (Cell.debug) {
            if (hole.size() > 0) {
                out.println("\n      Includes HOLES:");
                for (int i = 0; i < hole.size(); i++) {
                    hole.get(i).print(out);
                }
            }
        }
    }

    @Override
    public boolean isInside(double x, double y, double z) {
        // A point is inside when its axial coordinate is within the limits widened by EPSILON and
        // its squared distance from the axis is at most rad² + EPSILON, the tolerance being added
        // to the squared radius. With direction 3, base (0,0), rad 1 and z 0..5, the rim point (1,
        // 0, 5) is inside. A direction other than 1, 2 or 3 skips every test and returns true.
        if (cylinderDirection == 1) {
            if (x > xmax + EPSILON) {
                return false;
            }
            if (x < xmin - EPSILON) {
                return false;
            }
            if ((z - zbase) * (z - zbase) + (y - ybase) * (y - ybase) > rad * rad + EPSILON) {
                return false;
            }
        } else if (cylinderDirection == 2) {
            if (y > ymax + EPSILON) {
                return false;
            }
            if (y < ymin - EPSILON) {
                return false;
            }
            if ((z - zbase) * (z - zbase) + (x - xbase) * (x - xbase) > rad * rad + EPSILON) {
                return false;
            }
        } else if (cylinderDirection == 3) {
            if (z > zmax + EPSILON) {
                return false;
            }
            if (z < zmin - EPSILON) {
                return false;
            }
            if ((x - xbase) * (x - xbase) + (y - ybase) * (y - ybase) > rad * rad + EPSILON) {
                return false;
            }
        }

        return true;
    }

    /**
     * Distance of (x, y, z) from the axis.
     */
    double fromAxis(double x, double y, double z) {
        // Directions other than 1 and 2 fall through to the z-axis case and measure in the x-y
        // plane.
        if (cylinderDirection == 1) {
            return Math.hypot(y - ybase, z - zbase);
        } else if (cylinderDirection == 2) {
            return Math.hypot(x - xbase, z - zbase);
        }
        return Math.hypot(x - xbase, y - ybase);
    }

    @Override
    public double distanceTo(double x, double y, double z, double u, double v, double w,
            boolean inside)
            {
        // LARGE is the miss value returned when nothing lies ahead, and it also sets the first
        // bound that a root or end cap must beat.
        double distance = Oktoc.LARGE;
        double endDist;
        double t, a, b, c, disc, sqdisc, xc, yc, zc, xcr, ycr;
        xc = 0.0;
        yc = 0.0;
        zc = 0.0;

        // p=(x, y, z) + t*(u, v, w)
        //   is parametrized equation of line in 3-space
        // quadratic eqn: 
        //   a*t^2 + b*t + c = 0
        // where (x, y relative to the base):
        //   a=u^2+v^2
        //   b=2*(u*x+v*y)
        //   c=x^2+y^2-rad^2
        // roots are:
        //    t=(-b_+_sqrt(b^2-4*a*c))/2/a
        // parabolic discriminant, sqdisc = b^2-4*a*c
        //   if less than zero: no real roots 
        xc = x - xbase;
        // These z-axis coefficients are computed for every direction, then replaced for directions
        // 1 and 2, where yc and ycr hold the two offsets across the axis.
        yc = y - ybase;
        a = u * u + v * v;
        b = 2 * (u * xc + v * yc);
        c = xc * xc + yc * yc - rad * rad;

        if (cylinderDirection == 1) {
            yc = z - zbase;
            ycr = y - ybase;
            a = v * v + w * w;
            b = 2 * (w * yc + v * ycr);
            c = yc * yc + ycr * ycr - rad * rad;
        } else if (cylinderDirection == 2) {
            yc = z - zbase;
            ycr = x - xbase;
            a = w * w + u * u;
            b = 2 * (w * yc + u * ycr);
            c = yc * yc + ycr * ycr - rad * rad;
        }
        // A negative discriminant means the ray's projection misses the circle, so neither the
        // side nor a cap can be hit and LARGE is returned at once. For a ray parallel to the axis,
        // a and b are both zero, t becomes 0/0 = NaN, every comparison with it fails, and only the
        // caps can set the result.
        disc = b * b - 4 * a * c;
        if (disc < 0) {
            return Oktoc.LARGE;
        }
        sqdisc = Math.sqrt(disc);
        // With direction 3, base (0,0), rad 1, z 0..5, start (-3,0,2) and direction (1,0,0): a =
        // 1, b = -6, c = 8, disc = 4, so the near root is (6 - 2) / 2 = 2. From (0,0,2) with
        // inside set, b = 0, c = -1 and the far root is 1.
        if (inside) {
            // distance to far side from (x,y) inside the cylinder
            t = (-b + sqdisc) / 2 / a;
        } else {
            // distance to near side of cylinder face from (x,y)
            t = (-b - sqdisc) / 2 / a;
        }
        // A root is kept only if it is not behind the start beyond EPSILON and the hit point's
        // axial coordinate is within the limits; otherwise the ray passes beyond an end of the
        // finite cylinder.
        if (t > -EPSILON && t < distance) {
            if (cylinderDirection == 1) {
                xcr = x + t * u;
                if (xcr > xmin - EPSILON && xcr < xmax + EPSILON) {
                    distance = t;
                }
            } else if (cylinderDirection == 2) {
                ycr = y + t * v;
                if (ycr > ymin - EPSILON && ycr < ymax + EPSILON) {
                    distance = t;
                }
            } else if (cylinderDirection == 3) {
                zc = z + t * w;
                if (zc > zmin - EPSILON && zc < zmax + EPSILON) {
                    distance = t;
                }
            }
        }

        // The low end cap is faced when moving in the positive axial direction from outside or the
        // negative direction from inside. Its hit must lie strictly within the radius and be
        // nearer than the side hit to replace it.
        if (cylinderDirection == 1) {
            // check min cross section if moving toward it from inside cylinder
            if (u != 0.0 && ((u > 0.0 && !inside) || (u < 0.0 && inside))) {
                endDist = (xmin - x) / u;
                if (endDist > -EPSILON && endDist < distance) {
                    // z=z + w*t and y=y + v*t
                    zc = z + w * endDist;
                    yc = y + v * endDist;
                    if ((zc - zbase) * (zc - zbase) + (yc - ybase) * (yc - ybase) < rad * rad) {
                        distance = endDist;
                    }
                }
            }
        } else if (cylinderDirection == 2) {
            if (v != 0.0 && ((v > 0.0 && !inside) || (v < 0.0 && inside))) {
                endDist = (ymin - y) / v;
                if (endDist > -EPSILON && endDist < distance) {
                    // x=x + u*t and z=z + w*t
                    xc = x + u * endDist;
                    zc = z + w * endDist;
                    if ((xc - xbase) * (xc - xbase) + (zc - zbase) * (zc - zbase) < rad * rad) {
                        distance = endDist;
                    }
                }
            }
        } else if (cylinderDirection == 3) {
            // check min cross section if moving toward it from inside cylinder
            if (w != 0.0 && ((w > 0.0 && !inside) || (w < 0.0 && inside))) {
                endDist = (zmin - z) / w;
                if (endDist > -EPSILON && endDist < distance) {
                    // x=x + u*t and y=y + v*t
                    xc = x + u * endDist;
                    yc = y + v * endDist;
                    if ((xc - xbase) * (xc - xbase) + (yc - ybase) * (yc - ybase) < rad * rad) {
                        distance = endDist;
                    }
                }
            }
        }

        // The high end cap uses the opposite direction signs. Because each step only lowers
        // distance, the result is the nearest of the side and the two caps.
        if (cylinderDirection == 1) {
            // check max cross section if moving toward it from inside cylinder
            if (u != 0.0 && ((u > 0.0 && inside) || (u < 0.0 && !inside))) {
                endDist = (xmax - x) / u;
                if (endDist > -EPSILON && endDist < distance) {
                    // z=z + w*t and y=y + v*t
                    zc = z + w * endDist;
                    yc = y + v * endDist;
                    if ((zc - zbase) * (zc - zbase) + (yc - ybase) * (yc - ybase) < rad * rad) {
                        distance = endDist;
                    }
                }
            }
        } else if (cylinderDirection == 2) {
            if (v != 0.0 && ((v > 0.0 && inside) || (v < 0.0 && !inside))) {
                endDist = (ymax - y) / v;
                if (endDist > -EPSILON && endDist < distance) {
                    // x=x + u*t and z=z + w*t
                    xc = x + u * endDist;
                    zc = z + w * endDist;
                    if ((xc - xbase) * (xc - xbase) + (zc - zbase) * (zc - zbase) < rad * rad) {
                        distance = endDist;
                    }
                }
            }
        } else if (cylinderDirection == 3) {
            // check max cross section if moving toward it from inside cylinder
            if (w != 0.0 && ((w > 0.0 && inside) || (w < 0.0 && !inside))) {
                endDist = (zmax - z) / w;
                if (endDist > -EPSILON && endDist < distance) {
                    // x=x + u*t and y=y + v*t
                    xc = x + u * endDist;
                    yc = y + v * endDist;
                    if ((xc - xbase) * (xc - xbase) + (yc - ybase) * (yc - ybase) < rad * rad) {
                        distance = endDist;
                    }
                }
            }
        }
        return distance;
    }

    @Override
    public boolean isInside(Cell c, double x, double y, double z) {
        // Tests whether this cylinder, shifted by (x, y, z), fits inside c. boundInsideBound must
        // accept first or the answer is false, and for a cuboid c that test alone decides.
        if (!boundInsideBound(c, x, y, z)) {
            return false;
        }
        if (c.shape == CUBOID) {
            return true;
        }
        if (c.shape == CYLINDER) {
            // A cylinder with the same axis direction fits once the boxes fit and its axis lies
            // within c.rad - rad of c's axis.
            if (cylinderDirection == c.cylinderDirection) {
                return ((CylinderCell) c).fromAxis(xbase + x, ybase + y, zbase + z) + rad <= c.rad + EPSILON;
            }
            // For a cylinder along another axis, as for a sphere below, all eight corners of this
            // cell's shifted bounding box must lie in c.
            if (!c.isInside(xmin + x, ymin + y, zmin + z)) {
                return false;
            }
            if (!c.isInside(xmin + x, ymin + y, zmax + z)) {
                return false;
            }
            if (!c.isInside(xmin + x, ymax + y, zmin + z)) {
                return false;
            }
            if (!c.isInside(xmin + x, ymax + y, zmax + z)) {
                return false;
            }
            if (!c.isInside(xmax + x, ymin + y, zmin + z)) {
                return false;
            }
            if (!c.isInside(xmax + x, ymin + y, zmax + z)) {
                return false;
            }
            if (!c.isInside(xmax + x, ymax + y, zmin + z)) {
                return false;
            }
            if (!c.isInside(xmax + x, ymax + y, zmax + z)) {
                return false;
            }
            return true;
        }
        if (c.shape == SPHERE) {
            if (!c.isInside(xmin + x, ymin + y, zmin + z)) {
                return false;
            }
            if (!c.isInside(xmin + x, ymin + y, zmax + z)) {
                return false;
            }
            if (!c.isInside(xmin + x, ymax + y, zmin + z)) {
                return false;
            }
            if (!c.isInside(xmin + x, ymax + y, zmax + z)) {
                return false;
            }
            if (!c.isInside(xmax + x, ymin + y, zmin + z)) {
                return false;
            }
            if (!c.isInside(xmax + x, ymin + y, zmax + z)) {
                return false;
            }
            if (!c.isInside(xmax + x, ymax + y, zmin + z)) {
                return false;
            }
            if (!c.isInside(xmax + x, ymax + y, zmax + z)) {
                return false;
            }
            return true;
        }
        // In a hexagon a z-axis cylinder must also clear the slanted sides.
        if (c.shape == HEXAGON && cylinderDirection == 3) {
            return ((HexagonCell) c).acrossSides(xbase + x, ybase + y) + rad <= c.rad + EPSILON;
        }
        // Any other pairing, including a hexagon with a cylinder along x or y, is accepted once
        // the box test has passed.
        return true;
    }

    @Override
    public boolean isSeparatedFrom(Cell c, double x, double y, double z) {
        // A sphere or a cuboid tests any direction. Against other shapes only the z-axis case is
        // handled: other directions print the error and continue with the z-axis tests.
        if (cylinderDirection != 3 && c.shape != SPHERE && c.shape != CUBOID) {
            System.out.println("ERROR: cylinderCell.isSeparatedFrom (point) cannot deal with cylinder direction " + cylinderDirection);
            MCNP.printTrack(" cylinder direction problem");
        }
        if (c.shape == SPHERE) {
            // The sphere and cuboid cases swap roles, asking c about this cell with the offset
            // negated, because the offset moves this cell relative to c.
            return c.isSeparatedFrom(this, -x, -y, -z);
        } else if (c.shape == CUBOID) {
            return c.isSeparatedFrom(this, -x, -y, -z);
        } else if (c.shape == CYLINDER) {
            CylinderCell cyl = (CylinderCell) c;
            // Two cylinders count as apart when their shifted z ranges do not overlap, or their
            // axes are at least rad + cyl.rad apart. Touching counts as separated: radii 1 and 2
            // with axes 3 apart gives 3 + EPSILON > 3.
            if (zmax + z < cyl.zmin + EPSILON) {
                return true;
            }
            if (zmin + z + EPSILON > cyl.zmax) {
                return true;
            }
            double dx = xbase + x - cyl.xbase;
            double dy = ybase + y - cyl.ybase;
            if (Math.sqrt(dx * dx + dy * dy) + EPSILON > rad + cyl.rad) {
                return true;
            }
            return false;
        }
        // Any other shape is treated as separated.
        return true;
    }

    @Override
    public Point choosePoint(double w0, double w1, double w2) {
        double x, y, z, theta, rei;
        // w0 sets the angle, and w1 sets the radius through a square root so that points spread
        // evenly over the disc's area rather than bunching at the axis; w2 sets the axial
        // position. With rad 2, direction 3, base (0,0), z 0..4 and w = (0.25, 0.25, 0.5): angle
        // π/2, radius 1, point about (0, 1, 2).
        theta = 2.0 * Math.PI * w0;
        rei = rad * Math.sqrt(w1);
        x = xbase + rei * Math.cos(theta);
        y = ybase + rei * Math.sin(theta);
        z = zmin + w2 * (zmax - zmin);
        // Directions 1 and 2 recompute the point, putting the cosine term on z and the sine term
        // on the other cross-axis coordinate.
        if (cylinderDirection == 1) {
            z = zbase + rei * Math.cos(theta);
            y = ybase + rei * Math.sin(theta);
            x = xmin + w2 * (xmax - xmin);
        } else if (cylinderDirection == 2) {
            z = zbase + rei * Math.cos(theta);
            x = xbase + rei * Math.sin(theta);
            y = ymin + w2 * (ymax - ymin);
        }
        return new Point(x, y, z);
    }
}

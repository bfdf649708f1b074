import java.io.PrintStream;

/** Hexagonal prism cell. */
public class HexagonCell extends Cell {

    /** Hexagon shaped cylinder.
     * @param oktoc The Oktoc object to which this cell belongs.
     * @param rhypo Width of the hexagon across its flat sides (twice the radius).
     * @param xc X position of the axis
     * @param yc Y position of the axis
     * @param zlo Lower bound in Z 
     * @param zhi Upper bound in Z
     * @param mat Materials array (one entry per perturbation)
     * @param u Unit which contains this Cell
     * @param cz Cylinder direction: x=1, y=2, z=3 (only 3 is accepted)
     * @throws Exception if the cylinder direction is not vertical. */
    public HexagonCell(Oktoc oktoc, double rhypo, double xc, double yc, double zlo, 
                        double zhi, Material[] mat, Unit u, int cz) throws Exception {
        // Only a vertical axis (3) is accepted, so every cell built here has its axis along z.
        cylinderDirection = cz;
        if (cylinderDirection != 3) 
            throw new Exception(" Do not know how to deal with a non-vertial hexagon.");
        this.oktoc = oktoc;
        shape = HEXAGON;
        xbase = xc;
        ybase = yc;
        zmax = zhi;
        zmin = zlo;
        // rhypo is the width across the flat sides, so rad is the distance from the axis to a flat
        // side. For example rhypo = 2 gives rad = 1 and hypo ≈ 1.1547.
        rad = rhypo / 2.0;
        // hypo is the distance from the axis to a vertex along y
        hypo = rad * Math.sqrt(4.0/3.0);

        // Bounding box calculation
        xmin = xbase - rad; xmax = xbase + rad;
        // The flat sides are the planes x = xbase ± rad and the vertices point along y, so the box
        // is 2·rad wide in x and 2·hypo in y.
        ymin = ybase - hypo; ymax = ybase + hypo;
  
        // The bounds are checked after they are stored so that print() can show the values that
        // failed. System.exit ends the whole program.
        if (zmax < zmin) 
        {
            System.out.println(" ERROR: cyl top < cyl bottom in cell "+number+
                               ".  Halting execution.");
            Oktoc.outfile.println(" ERROR: cyl top < cyl bottom in cell "+number+
                               ".  Halting execution.");
            print(System.out);
            System.exit(0);
        }
        if (rad < 0) 
        {
            System.out.println(" ERROR: Negative radius in cell "+number+
                               ".  Halting execution.");
            Oktoc.outfile.println(" ERROR: Negative radius in cell "+number+
                               ".  Halting execution.");
            print(System.out);
            System.exit(0);
        }
        // Hexagon area is 3·rad·hypo (= 2·√3·rad²). For rad = 1 and height 2 this gives 3 × 1.1547
        // × 2 ≈ 6.928.
        externalVolume = (zmax-zmin)*rad*hypo*3;
        volume = externalVolume;
        unit = u;
        material = mat;
        if (Oktoc.debug) {
            if (material[0] != null) System.out.println(" mat0 = "+material[0].name);
            else System.out.println(" mat0 = void ");
        }
        // Rotate coordinates if necessary
        if (cylinderDirection == 1) 
        {
            ybase = xc;
            zbase = yc;
            xmax = zhi;
            xmin = zlo;
            rad = rhypo;
            ymin = xc - rad;
            ymax = xc + rad;
            zmin = yc - hypo;
            zmax = yc + hypo;
        }
        else if (cylinderDirection == 2) {
            xbase = xc;
            zbase = yc;
            ymax = zhi;
            ymin = zlo;
            rad = rhypo;
            xmin = xc - rad;
            xmax = xc + rad;
            zmin = yc - hypo;
            zmax = yc + hypo;
        }
        // number is the count of cells already in the unit, taken before this cell is added to it.
        number = unit.cells.size();
        unit.addCell(this);
    }

    /** Print the x,y position, cylinder direction, radius, min and max Z  */
    public void print(PrintStream out) {
        // A null stream falls back to standard output.
        if (out == null) out = System.out;
        // Only entry 0 decides whether the cell is void. Otherwise every perturbation's material
        // is printed.
        if (material[0] == null) out.print("Hexagon of material void");
        else {
            for (int i=0;i<material.length;i++) {
                out.println("Perturbation: " + i + " Hexagon of material "+material[i].name);
                material[i].print(new LimitedPrintStream(out));
            }
        }
        out.printf(" and volume %1$12.3f cc\n",volume);
        if (cylinderDirection == 1) {
           out.printf("       Base: (%1$9.5f,%2$9.5f)\n",ybase,zbase);
           out.printf("Axis limits: (%1$9.5f,%2$9.5f)\n",xmin,xmax);
        }
        else if (cylinderDirection == 2) {
           out.printf("       Base: (%1$9.5f,%2$9.5f)\n",xbase,zbase);
           out.printf("Axis limits: (%1$9.5f,%2$9.5f)\n",ymin,ymax);
        }
        else {
           out.printf("       Base: (%1$9.5f,%2$9.5f)\n",xbase,ybase);
           out.printf("Axis limits: (%1$9.5f,%2$9.5f)\n",zmin,zmax);
        }
        out.printf("     Radius: %1$9.5f\n",rad);
        out.printf("  Direction: %1$2d\n",cylinderDirection);
        if (debug && hole.size() > 0) {
            out.println("\n      Includes HOLES:");
            for (int i=0;i<hole.size();i++) hole.get(i).print(out);
        }
    }

    /** <b>isInside</b> returns true if the coordinates are inside the hexagon cell. 
     * @param x X coordinate.
     * @param y Y coordinate.
     * @param z Z coordinate.
     * @return true if (x, y, z) is inside the hexagon cell.  */
    public boolean isInside(double x, double y, double z) {
        // This is the bounding box test with an EPSILON tolerance, so points on a face count as
        // inside. It also covers the flat sides x = ±rad.
        if (x > xmax+EPSILON) return false;
        if (x < xmin-EPSILON) return false;
        if (y > ymax+EPSILON) return false;
        if (y < ymin-EPSILON) return false;
        if (z > zmax+EPSILON) return false;
        if (z < zmin-EPSILON) return false;
        // Offsets from the centre.
        double dx=Math.abs(x-xbase);
        double dy=Math.abs(y-ybase);
        if      (cylinderDirection == 1) {return true;} // "true" is good enough for now
        else if (cylinderDirection == 2) {return true;} // "true" is good enough for now
        else if (cylinderDirection == 3) {
            // For |dy| up to hypo/2 the only limits are the flat sides, and the box test has
            // already applied those.
            if (dy < hypo/2+EPSILON) {
            // Particle is between the two parallel planes.
                return true;
            }
            // Beyond hypo/2 the boundary is one of the slanted sides;
            // shift dx along that side to compare it with rad.
            double dx2 = dx + 2 * (dy-hypo/2) * rad / hypo;
            // dx2 reaches rad exactly on the slanted side, at both (rad, hypo/2) and (0, hypo).
            // For example, with rad = 1, hypo = 1.1547, dx = 0.5 and dy = 0.8, dx2 ≈ 0.886, which
            // is inside.
            if (dx2 > rad+EPSILON) {return false;}; // On the other side of a side.
            return true;
        }
        return true;
    }

    /** How far (x, y) lies from the axis across the sides: the largest of its distances along the
     * three directions square to the sides (x, and 60 degrees either side of it). The point is
     * within the cross-section when this is at most rad. */
    double acrossSides(double x, double y) {
        double dx = x - xbase, dy = (y - ybase) * Math.sqrt(0.75);
        return Math.max(Math.abs(dx), Math.max(Math.abs(dx/2 + dy), Math.abs(dx/2 - dy)));
    }

    /** <b>distanceTo</b> calculates the shortest distance from (x,y,z) to this cell
     *  in the direction (dx,dy,dz).  If the point is actually inside the cell it  
     *  calculates the distance to leave the cell.  Returns a large value if the particle
     *  will never encounter the cell.
     * @param x X coordinate.
     * @param y Y coordinate.
     * @param z Z coordinate.
     * @param dx X direction cosine.
     * @param dy Y direction cosine.
     * @param dz Z direction cosine.
     * @param inside true if (x,y,z) is inside the cell.
     * @return Distance from (x,y,z) to the cell in direction (dx,dy,dz).  
     * LARGE if the particle will never encounter the cell. */
    public double distanceTo(double x, double y, double z, double dx, double dy, double dz, boolean inside) {
        double ti,ans = 0;
        if (Oktoc.printTracks) {
            System.out.println(" Particle position: "+x+" "+y+" "+z);
            System.out.println(" Particle direction: "+dx+" "+dy+" "+dz);
            System.out.println(" xmin xmax "+xmin+" "+xmax);
            System.out.println(" ymin ymax "+ymin+" "+ymax);
            System.out.println(" zmin zmax "+zmin+" "+zmax);
            System.out.println(" inside: "+inside);
        }
        // Set it large the first time you use it.
        ans = Oktoc.LARGE;
        // Check to see if the particle is outside the bounding box.  If
        // the particle is outside the bounding box then LARGE can defintely
        // be returned.
        // Return large if trajectory cannot reach the cell bounding box.
        if (!inside) {
            // Outside the box and moving away along any axis means no plane crossing can land on
            // the cell.
            if (x < xmin && dx < 0) return Oktoc.LARGE;
            if (x > xmax && dx > 0) return Oktoc.LARGE;
            if (y < ymin && dy < 0) return Oktoc.LARGE;
            if (y > ymax && dy > 0) return Oktoc.LARGE;
            if (z < zmin && dz < 0) return Oktoc.LARGE;
            if (z > zmax && dz > 0) return Oktoc.LARGE;
        }
        // Translate
        double xx = x - xbase; 
        double yy = y - ybase; 
        double zz = z - (zmin+zmax)/2.0;
        double halfht = (zmax-zmin)/2.0;
        // m is the slope of the slanted sides: they rise hypo/2 over a run of rad. With rad = 1
        // that is ≈ 0.577.
        double m = hypo/2.0/rad;
        if (Oktoc.printTracks) {
            System.out.println(" Translated particle position: "+xx+" "+yy+" "+zz);
            System.out.println(" halfht: "+halfht);
            System.out.println(" slope: "+m);
        }
        // This solves yy + ti·dy = m·(xx + ti·dx) + hypo for the upper-left side. A zero
        // denominator (travel parallel to the side) gives NaN or an infinite ti, and NaN fails ti
        // > 0.
        ti = (yy-m*xx-hypo)/(m*dx-dy);
        if (Oktoc.printTracks) {
            System.out.println(" Side 1 "+ti);
            System.out.println("     to "+(x+ti*dx)+" "+(y+ti*dy)+" "+(z+ti*dz));
        }
        // Beyond EPSILON: the plane a point sits on (ti about 0, either sign) is ignored. From
        // inside, the prism is convex, so the nearest forward crossing of any of its planes is the
        // exit.
        if (ti > EPSILON) {
            if (inside) {
                if (ti < ans) ans = ti;
            }
            else {
                // Check whether the point is inside the hexagon
                double xt = x + ti*dx;
                double yt = y + ti*dy;
                double zt = z + ti*dz;
                if (Oktoc.printTracks) {
                    System.out.println("    Intersection pt inside? "+isInside(xt,yt,zt));
                }
                if (isInside(xt,yt,zt)) {
                    if (ti < ans)  ans = ti;
                }
            }
        }

        // Upper-right side, y = −m·x + hypo.
        ti = (yy+m*xx-hypo)/(-m*dx-dy);
        if (Oktoc.printTracks) {
            System.out.println(" Side 2 "+ti);
            System.out.println("     to "+(x+ti*dx)+" "+(y+ti*dy)+" "+(z+ti*dz));
        }
        if (ti > EPSILON) {
            if (inside) {
                if (ti < ans) ans = ti;
            }
            else {
                // Check whether the point is inside the cylinder
                double xt = x + ti*dx;
                double yt = y + ti*dy;
                double zt = z + ti*dz;
                if (Oktoc.printTracks) {
                    System.out.println("    Intersection pt inside? "+isInside(xt,yt,zt));
                }
                if (isInside(xt,yt,zt)) {
                    if (ti < ans)  ans = ti;
                }
            }
        }

        // Lower-right side, y = m·x − hypo.
        ti = (yy-m*xx+hypo)/(m*dx-dy);
        if (Oktoc.printTracks) {
            System.out.println(" Side 3 "+ti);
            System.out.println("     to "+(x+ti*dx)+" "+(y+ti*dy)+" "+(z+ti*dz));
        }
        if (ti > EPSILON) {
            if (inside) {
                if (ti < ans) ans = ti;
            }
            else {
                // Check whether the point is inside the hexagon
                double xt = x + ti*dx;
                double yt = y + ti*dy;
                double zt = z + ti*dz;
                if (Oktoc.printTracks) {
                    System.out.println("    Intersection pt inside? "+isInside(xt,yt,zt));
                }
                if (isInside(xt,yt,zt)) {
                    if (ti < ans)  ans = ti;
                }
            }
        }

        // Lower-left side, y = −m·x − hypo.
        ti = (yy+m*xx+hypo)/(-m*dx-dy);
        if (Oktoc.printTracks) {
            System.out.println(" Side 4 "+ti);
            System.out.println("     to "+(x+ti*dx)+" "+(y+ti*dy)+" "+(z+ti*dz));
        }
        if (ti > EPSILON) {
            if (inside) {
                if (ti < ans) ans = ti;
            }
            else {
                // Check whether the point is inside the cylinder
                double xt = x + ti*dx;
                double yt = y + ti*dy;
                double zt = z + ti*dz;
                if (Oktoc.printTracks) {
                    System.out.println("    Intersection pt inside? "+isInside(xt,yt,zt));
                }
                if (isInside(xt,yt,zt)) {
                    if (ti < ans)  ans = ti;
                }
            }
        }

        // Check planes perpendicular to the x axis
        ti = (-rad-xx)/dx;
        if (Oktoc.printTracks) {
            System.out.println(" Side 5 "+ti);
            System.out.println("     to "+(x+ti*dx)+" "+(y+ti*dy)+" "+(z+ti*dz));
        }
        if (ti > EPSILON) {
            if (inside) {
                if (ti < ans) ans = ti;
            }
            else {
                // Check whether the point is inside the hexagon
                double xt = x + ti*dx;
                double yt = y + ti*dy;
                double zt = z + ti*dz;
                if (Oktoc.printTracks) {
                    System.out.println("    Intersection pt inside? "+isInside(xt,yt,zt));
                }
                if (isInside(xt,yt,zt)) {
                    if (ti < ans)  ans = ti;
                }
            }
        }

        // Sides 5 and 6 are the flat faces x = ±rad, measured from the axis.
        ti = (rad-xx)/dx;
        if (Oktoc.printTracks) {
            System.out.println(" Side 6 "+ti);
            System.out.println("     to "+(x+ti*dx)+" "+(y+ti*dy)+" "+(z+ti*dz));
        }
        if (ti > EPSILON) {
            if (inside) {
                if (ti < ans) ans = ti;
            }
            else {
                // Check whether the point is inside the cylinder
                double xt = x + ti*dx;
                double yt = y + ti*dy;
                double zt = z + ti*dz;
                if (Oktoc.printTracks) {
                    System.out.println("    Intersection pt inside? "+isInside(xt,yt,zt));
                }
                if (isInside(xt,yt,zt)) {
                    if (ti < ans)  ans = ti;
                }
            }
        }

        // The end caps use the untranslated z, so zz and halfht only feed the track printout.
        ti = (zmin-z)/dz;
        if (Oktoc.printTracks) {
            System.out.println(" Side 7 "+ti);
            System.out.println("     to "+(x+ti*dx)+" "+(y+ti*dy)+" "+(z+ti*dz));
        }
        if (ti > EPSILON) {
            if (inside) {
                if (ti < ans) ans = ti;
            }
            else {
                // Check whether the point is inside the cylinder
                double xt = x + ti*dx;
                double yt = y + ti*dy;
                double zt = z + ti*dz;
                if (Oktoc.printTracks) {
                    System.out.println("    Intersection pt inside? "+isInside(xt,yt,zt));
                }
                if (isInside(xt,yt,zt)) {
                    if (ti < ans)  ans = ti;
                }
            }
        }
        ti = (zmax-z)/dz;
        if (Oktoc.printTracks) {
            System.out.println(" Side 8 "+ti);
            System.out.println("     to "+(x+ti*dx)+" "+(y+ti*dy)+" "+(z+ti*dz));
        }
        if (ti > EPSILON) {
            if (inside) {
                if (ti < ans) ans = ti;
            }
            else {
                // Check whether the point is inside the cylinder
                double xt = x + ti*dx;
                double yt = y + ti*dy;
                double zt = z + ti*dz;
                if (Oktoc.printTracks) {
                    System.out.println("    Intersection pt inside? "+isInside(xt,yt,zt));
                }
                if (isInside(xt,yt,zt)) {
                    if (ti < ans)  ans = ti;
                }
            }
        }
        if (Oktoc.printTracks) {
            System.out.println("Final distMin is "+ans);
        }
        // Return the answer.
        return ans;
    }

    /** <b>isInside</b> returns true if this cell is inside a second cell
     * assuming <b>this</b> cell can translate by (xtran,ytran,ztran).
     * @param s2 Second cell.
     * @param xtran,ytran,ztran Amount by which this cell translates.
     * @return true if this cell would be inside the second cell. */
    public boolean isInside(Cell s2, double xtran, double ytran, double ztran) {
        if (!boundInsideBound(s2,xtran,ytran,ztran)) return false;

        // Could be any cell shape - handle cuboid.
        if (s2.shape == CUBOID) return true;
        // Could be any cell shape - handle hexagon.
        if (s2.shape == HEXAGON) {
            // Same cylinder direction: this prism fits when its axis lies within s2.rad - rad of
            // s2's axis across each pair of sides.
            if (cylinderDirection == s2.cylinderDirection)
                return ((HexagonCell)s2).acrossSides(xbase+xtran,ybase+ytran) + rad <= s2.rad + EPSILON;

            // Force agreement at every corner.
            if (!s2.isInside(xmin+xtran,ymin+ytran,zmin+ztran)) return false;
            if (!s2.isInside(xmin+xtran,ymin+ytran,zmax+ztran)) return false;
            if (!s2.isInside(xmin+xtran,ymax+ytran,zmin+ztran)) return false;
            if (!s2.isInside(xmin+xtran,ymax+ytran,zmax+ztran)) return false;
            if (!s2.isInside(xmax+xtran,ymin+ytran,zmin+ztran)) return false;
            if (!s2.isInside(xmax+xtran,ymin+ytran,zmax+ztran)) return false;
            if (!s2.isInside(xmax+xtran,ymax+ytran,zmin+ztran)) return false;
            if (!s2.isInside(xmax+xtran,ymax+ytran,zmax+ztran)) return false;
            return true;
        }

        // Could be any cell shape - handle sphere.
        if (s2.shape == SPHERE) {
            // These are the same eight shifted corners, checked against the sphere's point test.
            if (!s2.isInside(xmin+xtran,ymin+ytran,zmin+ztran)) return false;
            if (!s2.isInside(xmin+xtran,ymin+ytran,zmax+ztran)) return false;
            if (!s2.isInside(xmin+xtran,ymax+ytran,zmin+ztran)) return false;
            if (!s2.isInside(xmin+xtran,ymax+ytran,zmax+ztran)) return false;
            if (!s2.isInside(xmax+xtran,ymin+ytran,zmin+ztran)) return false;
            if (!s2.isInside(xmax+xtran,ymin+ytran,zmax+ztran)) return false;
            if (!s2.isInside(xmax+xtran,ymax+ytran,zmin+ztran)) return false;
            if (!s2.isInside(xmax+xtran,ymax+ytran,zmax+ztran)) return false;
            return true;
        }

        // Any other cell shape is accepted.
        return true;
    }

    /** <b>isSeparatedFrom</b> returns true if a second cell is separated from this cell
     * assuming <b>this</b> cell can translate by (xtran,ytran,ztran).
     * @param s2 Second cell.
     * @param xtran,ytran,ztran Amount by which this cell translates.
     * @return true if the cells are separated. */
    public boolean isSeparatedFrom(Cell s2, double xtran, double ytran, double ztran) {
        if (cylinderDirection != 3) {
           System.out.println("ERROR: hexagonCell.isSeparatedFrom (point) cannot deal with hexagon direction "+cylinderDirection);
           MCNP.printTrack(" hexagon direction problem");
        }
        // The roles are swapped, so the translation is negated to keep the same relative offset.
        if (s2.shape == SPHERE) return s2.isSeparatedFrom(this,-xtran,-ytran,-ztran);
        if (s2.shape == CUBOID) return s2.isSeparatedFrom(this,-xtran,-ytran,-ztran);
        if (s2.shape == HEXAGON) {
            // The cast relies on every cell with shape HEXAGON being a HexagonCell.
            HexagonCell h2 = (HexagonCell)s2;
            // The prisms are separated if they do not overlap in z, with EPSILON to spare.
            if (zmax+ztran < h2.zmin+EPSILON) return true;
            if (zmin+ztran+EPSILON > h2.zmax) return true;
            // They are apart when the axes are at least rad + h2.rad apart across one pair of
            // sides. Touching flat sides count as separated, as for spheres.
            double d = h2.acrossSides(xbase + xtran, ybase + ytran);
            if (d + EPSILON > rad + h2.rad) return true;

            return false;
        }

        // Any other cell shape is treated as separated.
        return true;
    }

    /** Pick a position within this cell from fractions of the bounding box.
     * @param j1 0 selects the lowest possible value inside the cell.
     * 1 selects the highest possible value inside the cell.
     * @param j2 0 selects the lowest possible value inside the cell.
     * 1 selects the highest possible value inside the cell.
     * @param j3 0 selects the lowest possible value inside the cell.
     * 1 selects the highest possible value inside the cell.
     * @return The location. */
    public Point choosePoint(double j1, double j2, double j3) {
        double x,y,z;

        // Each fraction maps linearly across the bounding box. For example, j1 = 0.5 gives xbase,
        // and j2 = 0 gives ymin, which is a vertex. Box corners such as (xmin, ymin) lie outside
        // the hexagon, so they are replaced below.
        x = xmin + j1 * (xmax - xmin);
        y = ymin + j2 * (ymax - ymin);
        z = zmin + j3 * (zmax - zmin);
        // While the point is outside the hexagon, x and y are drawn again at random in the box.
        while (!isInside(x,y,z))
        {
            x = xmin + Oktoc.rand.nextDouble() * (xmax - xmin);
            y = ymin + Oktoc.rand.nextDouble() * (ymax - ymin);
            z = zmin + j3 * (zmax - zmin);
        }
        return new Point(x,y,z);
    }
}

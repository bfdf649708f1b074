import java.io.PrintStream;

/**
    A rectangular region used to define important features of the model.
*/

public class CuboidCell extends Cell {

  /**
      Construct specifying the material
      @param material the material of the region
  */
  public CuboidCell(Material material) throws Exception {
    // This constructor always throws, since a cuboid needs coordinates.
    throw new Exception(" Not supposed to use CuboidCell(Material)");
  }

  /**
      Construct specifying the minimum and maximum coordinates
      @param oktoc a reference to the oktoc controlling this object
      @param xmin minimum x coordinate
      @param xmax maximum x coordinate
      @param ymin minimum y coordinate
      @param ymax maximum y coordinate
      @param zmin minimum z coordinate
      @param zmax maximum z coordinate
  */
  public CuboidCell(Oktoc oktoc,double xmin,double xmax, double ymin,
  double ymax, double zmin, double zmax) {
    // This constructor sets neither shape, unit nor material, and does not add the cell to any
    // unit.
    this.oktoc = oktoc;
    this.xmin=xmin;
    this.xmax=xmax;
    this.ymin=ymin;
    this.ymax=ymax;
    this.zmin=zmin;
    this.zmax=zmax;
    // Volume is the product of the extents, e.g. 2 x 3 x 4 = 24. It is negative if any max is
    // below its min.
    externalVolume=(this.xmax-this.xmin)*(this.ymax-this.ymin)*
    (this.zmax-this.zmin);
    volume = externalVolume;
  }

  /**
      Construct specifying the minimum and maximum coordinates, materials,
      and perturbations.
      @param oktoc a reference to the oktoc controlling this problem
      @param xmin minimum x coordinate
      @param xmax maximum x coordinate
      @param ymin minimum y coordinate
      @param ymax maximum y coordinate
      @param zmin minimum z coordinate
      @param zmax maximum z coordinate
      @param material the material of the region
      @param unit the unit containing the object
  */
  public CuboidCell(Oktoc oktoc,double xmin,double xmax, double ymin,
  double ymax, double zmin, double zmax,Material material, Unit unit) {
    // A single material is wrapped in a one-element array, because print and the other
    // constructors treat material as an array whose index 0 is the base material.
    Material material1[] = new Material[1];
    material1[0] = material;
    this.oktoc = oktoc;
    shape = Cell.CUBOID;
    this.xmax=xmax;
    this.xmin=xmin;
    this.ymax=ymax;
    this.ymin=ymin;
    this.zmax=zmax;
    this.zmin=zmin;
    externalVolume=(this.xmax-this.xmin)*(this.ymax-this.ymin)*
    (this.zmax-this.zmin);
    volume = externalVolume;
    this.unit = unit;
    this.material = material1;
    // number must be taken before addCell so it matches this cell's index in unit.cells.
    number = this.unit.cells.size();
    this.unit.addCell(this);
  }

  /**
      Construct specifying the minimum and maximum coordinates, materials,
      and perturbations
      @param oktoc a reference to the oktoc controlling this problem
      @param xmin minimum x coordinate
      @param xmax maximum x coordinate
      @param ymin minimum y coordinate
      @param ymax maximum y coordinate
      @param zmin minimum z coordinate
      @param zmax maximum z coordinate
      @param material the material(s) of the object
      @param unit the unit containing the object
  */
  public CuboidCell(Oktoc oktoc,double xmin,double xmax, double ymin,
  double ymax, double zmin, double zmax,Material material[], Unit unit) {
    this.oktoc = oktoc;
    shape = Cell.CUBOID;
    this.xmax=xmax;
    this.xmin=xmin;
    this.ymax=ymax;
    this.ymin=ymin;
    this.zmax=zmax;
    this.zmin=zmin;
    externalVolume=(this.xmax-this.xmin)*(this.ymax-this.ymin)*
    (this.zmax-this.zmin);
    volume = externalVolume;
    this.unit = unit;
    this.material = material;
    // number must be taken before addCell so it matches this cell's index in unit.cells.
    number = this.unit.cells.size();
    this.unit.addCell(this);
  }

  /**
      Construct specifying the minimum and maximum coordinates, materials,
      and perturbations
      @param oktoc the oktoc controlling this problem
      @param s the input tokens; s[i+1] to s[i+6] hold xmax, xmin, ymax,
      ymin, zmax and zmin
      @param i the index of the token preceding the coordinates
      @param material the material(s) of the object
      @param unit the unit containing the object
  */
  public CuboidCell(Oktoc oktoc,String s[], int i, Material material[],
  Unit unit) {
    this.oktoc = oktoc;
    shape = Cell.CUBOID;
    // Tokens come max-first for each axis (xmax, xmin, ymax, ymin, zmax, zmin), unlike the other
    // constructors. Swapping a pair gives a negative volume, and isInside then never returns true.
    xmax=new Double(s[i+1]).doubleValue();
    xmin=new Double(s[i+2]).doubleValue();
    ymax=new Double(s[i+3]).doubleValue();
    ymin=new Double(s[i+4]).doubleValue();
    zmax=new Double(s[i+5]).doubleValue();
    zmin=new Double(s[i+6]).doubleValue();
    externalVolume=(xmax-xmin)*(ymax-ymin)*(zmax-zmin);
    volume = externalVolume;
    this.unit = unit;
    this.material = material;
    // number is read before addCell, so it equals this cell's index in unit.cells. Reversing these
    // two lines makes it one too high.
    number = this.unit.cells.size();
    this.unit.addCell(this);
  }


  @Override
  public boolean isInside(double px,double py,double pz) {
    if (debug) {
      System.out.println(" in point comparison "+xmin+"<"+px+"<"+xmax);
      System.out.println(" in point comparison "+ymin+"<"+py+"<"+ymax);
      System.out.println(" in point comparison "+zmin+"<"+pz+"<"+zmax);

    }
    // Bounds are widened by EPSILON, so a point up to EPSILON outside a face still counts as
    // inside.
    if ( px > xmax+EPSILON) return false;
    if ( px < xmin-EPSILON) return false;
    if ( py > ymax+EPSILON) return false;
    if ( py < ymin-EPSILON) return false;
    if ( pz > zmax+EPSILON) return false;
    if ( pz < zmin-EPSILON) return false;
    return true;
  }

  /**
      Prints a description of this object to a stream.
      @param stream the stream
  */
  @Override
  public void print(PrintStream stream) {
    // A null stream falls back to System.out.
    if ( stream == null ) stream = System.out;
    // With no array, or a null first entry, the cell prints as void.
    if ( material == null || material[0] == null ) {
        if ( material == null ) stream.println(" material was null");
        if ( material != null && material[0] == null ) stream.println(" material[0] was null");
        stream.print("Cuboid of material void");
    }
    else {
        // Each array entry is printed as a numbered perturbation, one per line.
        for ( int i=0; i<material.length; i++ ) {
          stream.print("Perturbation: "+i+" Cuboid of material "+material[i].name);
          if ( i < material.length - 1 ) stream.println(" ");
        }
    }

    stream.printf(" and volume %1$12.3f cc\n",volume);
    stream.printf("      x: (%1$9.5f,%2$9.5f)\n",xmin,xmax);
    stream.printf("      y: (%1$9.5f,%2$9.5f)\n",ymin,ymax);
    stream.printf("      z: (%1$9.5f,%2$9.5f)\n",zmin,zmax);
    if ( unit == null ) stream.println(" Unit: null");
    else stream.println("Unit: "+unit.number);
    if ( array != null ) stream.println("\n   ... and holds an array");
    stream.println("\n      Includes " + hole.size() +" HOLES");
    if ( debug && hole.size() > 0 ) {
      for (int i=0; i<hole.size(); i++) {
        hole.get(i).print(stream);
      }
    }
    else if ( hole.size() == 0 ) stream.println("\n    (No included holes)");
  }

  /**
      Determines the distance between the point and the cuboid
      @param px the x position of the point
      @param py the y position of the point
      @param pz the z position of the point
      @param dx the x component of the direction cosines
      @param dy the y component of the direction cosines
      @param dz the z component of the direction cosines
      @param forward the direction of measurement
      @return the distance to the cuboid
  */
  @Override
  public double distanceTo(double px,double py,double pz, double dx,
    double dy, double dz, boolean forward) {
    double distmin=Oktoc.LARGE;
    double dist=Oktoc.LARGE;
    double px1=Oktoc.LARGE;
    double py1=Oktoc.LARGE;
    double pz1=Oktoc.LARGE;
    if (debug) System.out.println(" xmin test "+dx+" "+forward);
    // With forward set, only the face ahead in the direction of travel is tested (xmax when dx >
    // 0). Otherwise only the face behind is tested (xmin when dx > 0). A zero component skips both
    // faces on that axis, which avoids dividing by zero.
    if( dx != 0.0 && ((dx > 0.0 && !forward) || (dx < 0.0 && forward) )){
      dist=(xmin-px)/dx;
      if (debug) System.out.println("  xmin  dist is "+dist);
      // dist > -EPSILON still accepts a point lying slightly past the face, so a point on the
      // surface gets about 0. dist < distmin keeps the nearest face found so far.
      if (dist > -Cell.EPSILON && dist < distmin) {
        py1=py+dy*dist;
        pz1=pz+dz*dist;
        if (debug) System.out.println(" yint, ymin "+py1+" "+ymin);
        if (debug) System.out.println(" yint, ymax "+py1+" "+ymax);
        if (debug) System.out.println(" zint, zmin "+pz1+" "+zmin);
        if (debug) System.out.println(" zint, zmax "+pz1+" "+zmax);
        // The hit counts only if the crossing point lies on the face, within EPSILON on the other
        // two axes.
        if (py1 > ymin-Cell.EPSILON && py1 < ymax+Cell.EPSILON
          && pz1 > zmin-Cell.EPSILON && pz1 < zmax+Cell.EPSILON) {
            distmin=dist;
            if (debug) System.out.println(" xmin check gave "+dist);
        }
      }
    }
    if (debug) System.out.println(" After xmin distmin is "+distmin);
    if (dx != 0.0 && ((dx > 0.0 && forward)|| (dx < 0.0 && !forward) )){
      dist=(xmax-px)/dx;
      if (debug) System.out.println("  xmax  dist is "+dist);
      if (dist > -Cell.EPSILON && dist < distmin) {
        py1=py+dy*dist;
        pz1=pz+dz*dist;
        if (debug) System.out.println(" x,y,z "+px+" "+py+" "+pz);
        if (debug) System.out.println(" mu,eta,xsi "+dx+" "+dy+" "+dz);
        if (debug) System.out.println(" Y: "+ymin+" "+py1+" "+ymax);
        if (debug) System.out.println(" Z: "+zmin+" "+pz1+" "+zmax);
        if (debug) System.out.println(" EPSILON: "+EPSILON);
        if (py1>ymin-Cell.EPSILON && py1<ymax+Cell.EPSILON && pz1>zmin-Cell.EPSILON && pz1<zmax+Cell.EPSILON) {
          distmin=dist;
          if (debug) System.out.println(" xmax check gave "+dist);
        }
      }
    }
    if (debug) System.out.println(" After xmax distmin is "+distmin);
    if (dy != 0.0 && ((dy > 0.0 && !forward) || (dy < 0.0 && forward)) ){
      dist=(ymin-py)/dy;
      if (debug) System.out.println("  ymin  dist is "+dist);
      if (dist > -Cell.EPSILON && dist < distmin) {
        px1=px+dx*dist;
        pz1=pz+dz*dist;
        if (px1>xmin-Cell.EPSILON && px1<xmax+Cell.EPSILON && pz1>zmin-Cell.EPSILON && pz1<zmax+Cell.EPSILON) {
          distmin=dist;
          if (debug) System.out.println(" ymin check gave "+dist);
        }
      }
    }
    if (debug) System.out.println(" After ymin distmin is "+distmin);
    if (dy != 0.0 && ((dy > 0.0 && forward) || (dy < 0.0 && !forward) )){
      dist=(ymax-py)/dy;
      if (debug) System.out.println("  ymax  dist is "+dist);
      if (dist > -Cell.EPSILON && dist < distmin) {
        px1=px+dx*dist;
        pz1=pz+dz*dist;
        if (px1>xmin-Cell.EPSILON && px1<xmax+Cell.EPSILON && pz1>zmin-Cell.EPSILON && pz1<zmax+Cell.EPSILON) {
          distmin=dist;
          if (debug) System.out.println(" ymax check gave "+dist);
        }
      }
    }
    if (debug) System.out.println(" After ymax distmin is "+distmin);
    if (dz != 0.0 && ((dz > 0.0 && !forward) || (dz < 0.0 && forward)) ){
      dist=(zmin-pz)/dz;
      if (debug) System.out.println("  zmin  dist is "+dist);
      if (dist > -Cell.EPSILON && dist < distmin) {
        px1=px+dx*dist;
        py1=py+dy*dist;
        if (px1>xmin-Cell.EPSILON && px1<xmax+Cell.EPSILON && py1>ymin-Cell.EPSILON && py1<ymax+Cell.EPSILON) {
          distmin=dist;
          if (debug) System.out.println(" zmin check gave "+dist);
        }
      }
    }
    if (debug) System.out.println(" After zmin distmin is "+distmin);
    if (dz != 0.0 && ((dz > 0.0 && forward)|| (dz < 0.0 && !forward) )){
      dist=(zmax-pz)/dz;
      if (debug) System.out.println("  zmax  dist is "+dist);
      if (dist > -Cell.EPSILON && dist < distmin) {
        px1=px+dx*dist;
        py1=py+dy*dist;
        if (px1>xmin-Cell.EPSILON && px1<xmax+Cell.EPSILON && py1>ymin-Cell.EPSILON && py1<ymax+Cell.EPSILON) {
          if (debug) System.out.println(" zmax check gave "+dist);
          distmin=dist;
        }
      }
    }
    if (debug) System.out.println(" After zmax distmin is "+distmin);
    // Oktoc.LARGE is returned when no face is hit. The result is a multiple of (dx,dy,dz), so it
    // is a length only when that vector is unit.
    return distmin;
  }

  /**
      Determine if the whole cell is inside the specified cell
      @param cell the cell being checked
      @param dx the x displacement
      @param dy the y displacement
      @param dz the z displacement
      @return true if this CuboidCell is in a cell
  */
  @Override
  public boolean isInside(Cell cell,double dx,double dy,double dz) {
    boolean icheck=false;
    icheck=boundInsideBound(cell,dx,dy,dz);
    if ( !icheck ) return false;
    // For a cuboid container the bound check alone decides the result. Other shapes also need
    // every corner inside, which covers the whole box when the container is convex.
    if ( cell.shape == Cell.CUBOID ) return true;
    // check all eight corners
    icheck = cell.isInside(xmin+dx,ymin+dy,zmin+dz);
    if ( icheck == false ) return false;
    icheck = cell.isInside(xmin+dx,ymin+dy,zmax+dz);
    if ( icheck == false ) return false;
    icheck = cell.isInside(xmin+dx,ymax+dy,zmin+dz);
    if ( icheck == false ) return false;
    icheck = cell.isInside(xmin+dx,ymax+dy,zmax+dz);
    if ( icheck == false ) return false;
    icheck = cell.isInside(xmax+dx,ymin+dy,zmin+dz);
    if ( icheck == false ) return false;
    icheck = cell.isInside(xmax+dx,ymin+dy,zmax+dz);
    if ( icheck == false ) return false;
    icheck = cell.isInside(xmax+dx,ymax+dy,zmin+dz);
    if ( icheck == false ) return false;
    icheck = cell.isInside(xmax+dx,ymax+dy,zmax+dz);
    if ( icheck == false ) return false;
    return true;
  }

  /**
      Determine if this cell, displaced, is separated from the specified
      cell
      @param cell the cell being checked
      @param dx the x displacement
      @param dy the y displacement
      @param dz the z displacement
      @return true if this CuboidCell does not overlap the cell specified
  */
  @Override
  public boolean isSeparatedFrom(Cell cell,double dx,double dy,double dz) {
    // Moving this cuboid by (dx,dy,dz) relative to the sphere is the same as moving the sphere by
    // the negated displacement, so the sphere does the test.
    if ( cell.shape == Cell.SPHERE) return cell.isSeparatedFrom(this,-dx,-dy,-dz);
    if ( cell.shape == Cell.CUBOID ) {
      CuboidCell otherCuboid=(CuboidCell)cell;
      // EPSILON makes faces that touch, or overlap by less than EPSILON, count as separated.
      if ( xmin+dx+Cell.EPSILON > otherCuboid.xmax ) return true;
      if ( xmax+dx < otherCuboid.xmin+Cell.EPSILON ) return true;
      if ( ymin+dy+Cell.EPSILON > otherCuboid.ymax ) return true;
      if ( ymax+dy < otherCuboid.ymin+Cell.EPSILON ) return true;
      if ( zmin+dz+Cell.EPSILON > otherCuboid.zmax ) return true;
      if ( zmax+dz < otherCuboid.zmin+Cell.EPSILON ) return true;
      return false;
    }

    else if ( cell.shape == Cell.CYLINDER ) {
      CylinderCell otherCylinder=(CylinderCell)cell;
      // An x- or y-axis cylinder is tested along its axis, then the box's cut across the axis
      // against the circle.
      if ( otherCylinder.cylinderDirection == 1 ) {
        if ( xmax+dx < otherCylinder.xmin || xmin+dx > otherCylinder.xmax ) return true;
        return circleRectangleSeparate(ymin+dy,ymax+dy,zmin+dz,zmax+dz,otherCylinder.ybase,otherCylinder.zbase,otherCylinder.rad);
      }
      if ( otherCylinder.cylinderDirection == 2 ) {
        if ( ymax+dy < otherCylinder.ymin || ymin+dy > otherCylinder.ymax ) return true;
        return circleRectangleSeparate(xmin+dx,xmax+dx,zmin+dz,zmax+dz,otherCylinder.xbase,otherCylinder.zbase,otherCylinder.rad);
      }
      // The z test has no tolerance, so touching in z counts as overlap. When z ranges overlap,
      // the xy footprint is tested against the circle.
      if ( zmax+dz < otherCylinder.zmin ) return true;
      if ( zmin+dz > otherCylinder.zmax ) return true;
      return circleRectangleSeparate(xmin+dx,xmax+dx,ymin+dy,ymax+dy,otherCylinder.xbase,otherCylinder.ybase,otherCylinder.rad);
    }

    // Any other shape is reported as separated.
    return true;
  }

  /**
      Choose a point within the CuboidCell
      @param fx A fraction of the x dimension from the xmin to xmax
      @param fy A fraction of the y dimension from the ymin to ymax
      @param fz A fraction of the z dimension from the zmin to zmax
  */
  @Override
  public Point choosePoint(double fx, double fy, double fz) {
    // Fractions in [0,1] give a point inside the box. For example, xmin=2, xmax=6, fx=0.25 gives
    // px=3.
    double px=xmin+fx*(xmax-xmin);
    double py=ymin+fy*(ymax-ymin);
    double pz=zmin+fz*(zmax-zmin);
    return new Point(px,py,pz);
  }
}

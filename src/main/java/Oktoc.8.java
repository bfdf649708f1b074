import java.util.StringTokenizer;
import java.util.Vector;

public class Oktoc {


    // DATA FIELDS

    public static boolean debug = false;
    Vector <Array > arrays = new Vector <Array >();  // vector of arrays
    Vector <Cell  > cells  = new Vector <Cell  >();  // list of all cells
    Vector <Hole  > holes  = new Vector <Hole  >();  // list of all holes
    Vector <Unit  > units  = new Vector <Unit  >();  // vector of definitions

    boolean inputErrors     = false;
    boolean materialErrors  = false;

    double lbound[], lmid[], etop;

    public static LimitedPrintStream outfile;
    public static LimitedPrintStream screen = new LimitedPrintStream(System.out);

    String scaleLibrary;
    // 0/1/2/3 = void/reflected/periodic/white, per face x-, x+, y-, y+, z-, z+
    static int boundaryConditions[] = {0,0,0,0,0,0}; 
    Cell globalCell = null;

    int neutronGroups;
    int photonGroups;
    MGLibrary mglib;
    double sc[];
    public Vector <Material> materials = new Vector <Material>();
    public Unit globalUnit = null;
    int perturbations = 1;
    double fisw0[];
    double wt[];
    double fisw[];
    double genMult[];
    double genWeight[];
    double histMult[];
    double histWeight[];



    /* ----------------------------------------------------------------------
     Takes the number of a unit and searches through the unit vector for it. */

    Unit findUnit( int nameNumber ) {
        // Returns the first unit with that number, or null when none matches.
        Unit u = null;
        for ( int iu=0; iu<units.size(); iu++ ){
            u = (Unit) units.get( iu );
            if ( u.number == nameNumber ) return u;
        }
        return null;
    }









    /* --------------------------------------------------------
     Reads the boundary conditions from the 'read bnds' block. */
 
    void readBnds( Vector <String> lines_ ) throws Exception {
        boolean useBnds = false;
        boolean boundariesFound = false;
        StringBuffer sb = new StringBuffer();
        for ( int ii=0; ii< lines_.size(); ii++ ){
            String line = (lines_.get(ii)).trim().toLowerCase();

            if ( line.startsWith("read ") && line.indexOf("bnds")!=-1 ){
                screen.ffln("  Found 'read bnds' ");
                useBnds = true;
                boundariesFound = true;
            }
            if ( useBnds ) {
                sb.append( line );
                screen.ffln(" line: <"+line+">");
            }
            // The scan stops at the first line ending in "end bnds", so any later bnds block is
            // never read.
            if ( line.endsWith("end bnds") ) break;
        }
        // With no bnds block, boundaryConditions keeps whatever it already holds. That is all void
        // at start, since the array is static and shared by every instance.
        if ( !boundariesFound ) return;
        String s = sb.toString();
        screen.ffln(" Boundary condition line is <"+s+">");
        screen.ffln("  with tokens:");
        Vector <String> v = new Vector <String>();
        StringTokenizer st = new StringTokenizer(s);
        while(st.hasMoreTokens()) v.add
            (st.nextToken());
        for ( int ii=0; ii< v.size(); ii++ ){
            String t =(String) (v.get(ii));
            int eqIndex = t.indexOf("=");
            // Splits a token such as "all=mirror" into "all=" and "mirror". The spec keeps its "="
            // and the value becomes the next token. A token ending in "=" is left whole. The loop
            // then visits the inserted remainder, so a second "=" in it is split again.
            if ( eqIndex>-1 && eqIndex <t.length()-1 ){
                v.add(ii+1,t.substring(eqIndex+1));
                v.set(ii,t.substring(0,eqIndex+1));
                t =(String) (v.get(ii));
            }
        }
        // remove the leading and trailing two tokens of the block
        v.remove(0); v.remove(0);
        v.remove( v.size()-1 );
        v.remove( v.size()-1 );
        for ( int ii=0; ii< v.size(); ii++ ){
            String t =(String) (v.get(ii));
            screen.ffln(" "+ii+" "+t);
        }
        // Tokens are read as pairs: face spec at even index, condition at odd index. An odd
        // trailing token is ignored. Pairs are applied in order, so a later pair overrides an
        // earlier one for the same face.
        for ( int ii=0; ii< v.size()/2; ii++ ){
            String t = (String) (v.get(2*ii));
            int b[] = new int[6]; // faces this specification applies to
            // Specs are matched by prefix only. "&" is treated the same as "+", and b[] uses the
            // face order x-, x+, y-, y+, z-, z+.
            if      ( t.startsWith("-xb") ) { b[0]=1; }
            else if ( t.startsWith("+xb") ) { b[1]=1; }
            else if ( t.startsWith("&xb") ) { b[1]=1; }
            else if ( t.startsWith("-yb") ) { b[2]=1; }
            else if ( t.startsWith("+yb") ) { b[3]=1; }
            else if ( t.startsWith("&yb") ) { b[3]=1; }
            else if ( t.startsWith("-zb") ) { b[4]=1; }
            else if ( t.startsWith("+zb") ) { b[5]=1; }
            else if ( t.startsWith("&zb") ) { b[5]=1; }
            else if ( t.startsWith("all") ) {
                for ( int i2=0; i2< 6; i2++ ) b[i2] = 1;
            } else if ( t.startsWith("xfc") ) {
                b[0] = 1; b[1] = 1;
            } else if ( t.startsWith("yfc") ) {
                b[2] = 1; b[3] = 1;
            } else if ( t.startsWith("zfc") ) {
                b[4] = 1; b[5] = 1;
            } else if ( t.startsWith("-fc") ) {
                b[0] = 1; b[2] = 1; b[4] = 1;
            } else if ( t.startsWith("+fc") ) {
                b[1] = 1; b[3] = 1; b[5] = 1;
            } else if ( t.startsWith("&fc") ) {
                b[1] = 1; b[3] = 1; b[5] = 1;
            } else if ( t.startsWith("xyf") ) {
                b[0] = 1; b[1] = 1; b[2] = 1; b[3] = 1;
            } else if ( t.startsWith("xzf") ) {
                b[0] = 1; b[1] = 1; b[4] = 1; b[5] = 1;
            } else if ( t.startsWith("yzf") ) {
                b[2] = 1; b[3] = 1; b[4] = 1; b[5] = 1;
            } else if ( t.startsWith("+xy") ||
                        t.startsWith("+yx") ) {
                b[1] = 1; b[3] = 1;
            } else if ( t.startsWith("&xy") ||
                        t.startsWith("&yx") ) {
                b[1] = 1; b[3] = 1;
            } else if ( t.startsWith("+xz") ||
                        t.startsWith("+zx") ) {
                b[1] = 1; b[5] = 1;
            } else if ( t.startsWith("&xz") ||
                        t.startsWith("&zx") ) {
                b[1] = 1; b[5] = 1;
            } else if ( t.startsWith("+yz") ||
                        t.startsWith("+zy") ) {
                b[3] = 1; b[5] = 1;
            } else if ( t.startsWith("&yz") ||
                        t.startsWith("&zy") ) {
                b[3] = 1; b[5] = 1;
            } else if ( t.startsWith("-xy") ||
                        t.startsWith("-yx") ) {
                b[0] = 1; b[2] = 1;
            } else if ( t.startsWith("-xz") ||
                        t.startsWith("-zx") ) {
                b[0] = 1; b[4] = 1;
            } else if ( t.startsWith("-yz") ||
                        t.startsWith("-zy") ) {
                b[2] = 1; b[4] = 1;
            } else throwException(
                "ERROR: Do not know how to deal with "+
                "boundary condition specification <"+t+">");
            String cond = (String) (v.get(2*ii+1));
            if      ( cond.startsWith("spe") ||
                    cond.startsWith("mir") ||
                    cond.startsWith("refl") ){
                for ( int i2=0; i2< 6; i2++ ){
                    if ( b[i2] == 1 )  {
                        boundaryConditions[i2] = 1;
                    }
                }
            }
            else if ( cond.startsWith("vac") ||
                    cond.startsWith("void") ) {
                for ( int i2=0; i2< 6; i2++ ){
                    if ( b[i2] == 1 )  boundaryConditions[i2] = 0;
                }
            }
            else if ( cond.startsWith("per") ) {
                for ( int i2=0; i2< 6; i2++ ){
                    if ( b[i2] == 1 )  boundaryConditions[i2] = 2;
                }
            }
            else if ( cond.startsWith("whi") ) {
                for ( int i2=0; i2< 6; i2++ ){
                    if ( b[i2] == 1 )  boundaryConditions[i2] = 3;
                }
            }
            else throwException(
                "ERROR: Do not know how to deal with "+
                "boundary condition <"+cond+">");
        }
    }

    /* ------------------------------------------------------------------
     Returns the part of the string before its first blank. */

    String toBlank( String s ){
        // A string starting with a blank gives "", and one with no blank is returned whole.
        int n1 = s.indexOf(" ");
        if ( n1<0 ) return s;
        else        return s.substring(0,n1);
    }

    /* -----------------------------------------------------------------------
     Reads the materials, sets up the AMPX library and mixes the
     cross sections of all materials. */

    void readMaterialData( Vector <String> lines ) throws Exception {
        printInBox( outfile, "Reading Materials" );
        materialErrors = readMaterials   ( lines );

        // On material errors the library is not read, and mglib, lbound, lmid and the group counts
        // stay unset.
        if ( !materialErrors ) {
            // Read the multigroup data file(s)
            printInBox( outfile, "--- SETTING UP THE AMPX LIBRARY ---" );
            outfile.ffln( "Reading library from " + scaleLibrary );
            mglib = new AMPXLibrary( outfile, scaleLibrary );

            // set up arrays for converting lethargy to median energy
            double[] En = mglib.getNeutronEnergies();
             lbound     = mglib.getNeutronLethargies();
             // lbound holds one more boundary than there are groups, and lmid holds the midpoint
             // lethargy of each group. For example, lbound {0, 1, 2.5} gives lmid {0.5, 1.75}.
             lmid = new double[lbound.length-1];
             for ( int i=0; i<lmid.length; i++ )
                 lmid[i] = (lbound[i]+lbound[i+1])/2.;

             // En and lbound hold the group boundaries; print out energies
             outfile.ffln( " Neutron energy boundaries:" );
             // The loop indexes lbound by En's length, so lbound must be at least as long as En.
             for( int myEg=0; myEg < En.length; myEg++ )
                 outfile.ffln( "@ii @ffffff.fffff (@ff.ffff )",
                     myEg, En[myEg], lbound[myEg] );

            // With u = ln(Etop/E), Etop = E0 * exp(u0). If lbound[0] is 0, etop equals En[0].
            etop = Math.exp( lbound[0]+Math.log( En[0] ) );
            outfile.ffln( "\n Energy corresponding to u=0 is "+etop );

            // Assume there are only two types of particles
            int ngroups = mglib.getNumberOfGroups();

            // Find the neutron and photon groups boundaries
            neutronGroups= mglib.getNumberOfNeutronGroups();
            photonGroups = mglib.getNumberOfPhotonGroups();

            outfile.ffln( " Group "+ngroups+", n "+neutronGroups+
            ", g "+photonGroups );
            // Relate each isotope to its library nuclide
            Material.relateIsotopesToLibraryNuclides( mglib, materials );

            // some more program parameters
            for ( int im=0; im< materials.size(); im++ ){
                Material m = (Material) materials.get(im);
                m.igm  = neutronGroups;
                m.ipm  = photonGroups;
                m.ngm  = neutronGroups + photonGroups;
            }

            // print the material data
            for ( int iMat=0; iMat < materials.size(); iMat++ ){
                Material mat = (Material) materials.get(iMat);
                outfile.ffln( iMat+" Material "+mat.number+" is "+mat.name );
                outfile.ffln( "\n       Nuclide   atom/barn/cm" );
                outfile.ffln( "       -------   ------------" );
                for ( int ii=0; ii< mat.isotopes.size(); ii++ ){
                    Isotope isotope = (Isotope) mat.isotopes.get(ii);
                    // Right-aligns nuclide names to five digits. For example, 1001 gets one extra
                    // blank and 92235 gets none.
                    if ( isotope.name< 10000 ) outfile.ff(" ");
                    if ( isotope.name< 1000  ) outfile.ff(" ");
                    if ( isotope.name< 100   ) outfile.ff(" ");
                    if ( isotope.name< 10    ) outfile.ff(" ");
                    outfile.ff(  "        "+ isotope.name );
                    outfile.ffln("     "+ isotope.numberDensity );
                } // end print isotope data
            } // end print materials
            
            // Mix the macroscopic cross sections of all materials
            Material.mixAllCrossSections( mglib, materials );

            // printCrossSections
            for ( int iMat=0; iMat < materials.size(); iMat++ )
                ((Material) (materials.get(iMat))).print1DCrossSections( outfile );
        }
    }
 
 
    /* ---------------------------------------------------------------------------------
     Reads the arrays and units of the geometry, places the array elements and the
     reflectors, then reads the boundary conditions. */

    void readGeometryData( Vector <String> lines ) throws Exception {

        // make a vector of array objects
        for ( int ii=0; ii< lines.size(); ii++ ) {
            String line = (lines.get(ii)).trim().toLowerCase();
            if ( line.startsWith("read ") &&
                 (line.indexOf("array")!=-1) ) {
                if ( debug) screen.ffln(" FOUND AN ARRAY!");
                // readArrays returns the index to resume from, so the lines of an array block are
                // not scanned again here.
                ii = readArrays( lines,ii );
                if ( debug )  arrays.get(arrays.size()-1).print(screen);
            }
        }
        if ( debug )  printAllArrays(screen);

        // Read geometry units.
        printInBox( outfile, "Reading Geometry" );
        if ( debug ) screen.println(" reading geometry");
   
        readCSAS25Units( lines );
        if ( debug ) screen.println(" back from reading geometry");
           
        // Material expansion runs after the units are read and before arrays and reflectors are
        // placed.
        expandMaterials( perturbations );
        if ( debug ) screen.println("\n Adding arrays into the geometry");

        for ( int ii=0; ii< units.size(); ii++ ) {
            Unit unit = (Unit) units.get(ii);
            if ( debug) screen.println(" unit "+ii);
            if ( unit.array != null ){
                if ( debug) screen.println("   This has one! It should be in the first cell");
                // The array of a unit is expected to be held by the unit's first cell.
                Cell cell = unit.cells.get(0);
                if ( debug && cell.array != null ) screen.println("   Yes, the first cell holds one!");
                Array array = cell.array;
                if ( debug) screen.print(" Size is "+array.nux+" "+array.nuy+" "+array.nuz);
                   
                if ( array == null) throw new Exception( " I am confused. I thought cell "+
                    (cell.number+1)+" of unit "+unit.name+" holds an array, but there is something"+
                    " wrong with its specification. (Maybe not the first cell?)");
                   
                array.tdx = 0.0;
                array.dx = new double [array.nux];
                array.dy = new double [array.nuy];
                array.dz = new double [array.nuz];
                boolean errorReported = false;
                // Each x width is taken only from the element in row y=1, z=1. Elements at other y
                // and z positions are placed as if their x widths match it. The same holds for y
                // and z below. For example, three elements each 1.26 wide give dx {1.26,1.26,1.26}
                // and tdx 3.78.
                for ( int jj=0; jj<array.nux; jj++ ) {
                    if ( debug) screen.println(" on first y and z, x = "+jj+" has map entry "+array.map[jj][0][0]);
                    Unit elUnit = findUnit(
                    parseInt( "Array element "+(jj+1)+" 1 1",
                        array.map[jj][0][0]));
                    // The outer (last) cell of an element unit defines the element's extent.
                    Cell elCell = elUnit.cells.get( elUnit.cells.size()-1 );
                    if ( debug) screen.println(" This unit as range of "+elCell.xmin+" to "+elCell.xmax);
                    array.dx[jj] = elCell.xmax - elCell.xmin;
                    array.tdx += array.dx[jj];
                }
                if ( debug) screen.println(" ...for a total array width of "+array.tdx);
                array.tdy = 0.0;
                for ( int jj=0; jj<array.nuy; jj++ ) {
                    if ( debug) screen.println(" on first x and z, y = "+jj+" has map entry "+array.map[0][jj][0]);
                    Unit elUnit = findUnit(
                        parseInt( "Array element 1 "+(jj+1)+" 1 ",
                            array.map[0][jj][0]));
                    Cell elCell = elUnit.cells.get( elUnit.cells.size()-1 );
                    if ( debug) screen.println(" This unit as range of "+elCell.ymin+" to "+elCell.ymax);
                    array.dy[jj] = elCell.ymax - elCell.ymin;
                    array.tdy += array.dy[jj];
                }
                if ( debug) screen.println(" ...for a total array depth of "+array.tdy);
                   
                array.tdz = 0.0;
                for ( int jj=0; jj<array.nuz; jj++ ) {
                    if ( debug) screen.println(" on first x and y, k = "+jj+" has map entry "+array.map[0][0][jj]);
                    Unit elUnit = findUnit(
                        parseInt( "Array element 1 1 "+(jj+1),
                            array.map[0][0][jj]));
                    Cell elCell = elUnit.cells.get( elUnit.cells.size()-1 );
                    if ( debug) screen.println(" This unit as range of "+elCell.zmin+" to "+elCell.zmax);
                    array.dz[jj] = elCell.zmax - elCell.zmin;
                    array.tdz += array.dz[jj];
                }
                if ( debug) screen.println(" ...for a total array height of "+array.tdz);
                   
                // Now I will make a final cube that contains the array, using lengths computed above
                cell.xmax = cell.xmin +array.tdx;
                cell.ymax = cell.ymin +array.tdy;
                cell.zmax = cell.zmin +array.tdz;
                   
                // put every array element into the cell as a hole
                cell.hole.clear();
                int holeNum=0;
                double za = cell.zmin;
                // Holes are added with x varying fastest, then y, then z. So element (i,j,k) has
                // global hole number firstHoleNumber + i + nux*(j + nuy*k).
                array.firstHoleNumber = holes.size();
                for ( int jk =0; jk<array.nuz; jk++ ){
                    double ya = cell.ymin;
                    for ( int jj =0; jj<array.nuy; jj++ ){
                        double xa = cell.xmin;
                        for ( int ji =0; ji<array.nux; ji++ ){
                            Unit elUnit = findUnit(
                            parseInt( "Array element "+(ji+1)+" "+(jj+1)+
                                      " "+(jk+1), array.map[ji][jj][jk]));
                            Cell elCell = elUnit.cells.get( elUnit.cells.size()-1 );
                            // A non-cuboid element is reported only once, but every one still gets
                            // its hole. inputErrors lets the caller stop later.
                            if ( !errorReported && (elCell.shape != Cell.CUBOID) ) {
                                System.out.println("ERROR: The unit in  array position "+
                                ji +" "+ jj +" "+ jk +" is not a CUBOID, which is required. \n"+
                                " (There may be more, but I am not going to keep popping this up)");
                                errorReported = true; // stop popping up this string
                                inputErrors = true;
                            }
                            // The hole offset moves the element unit so that the min corner of its
                            // outer cell sits at (xa, ya, za). For example, with cell.xmin 0 and
                            // element cells spanning -0.63 to 0.63, the first hole gets x offset
                            // 0.63 and the next one 1.89.
                            cell.hole.add( new Hole( this, (xa-elCell.xmin),
                                 (ya-elCell.ymin), (za-elCell.zmin),
                                 array.map[ji][jj][jk], cell, true,ji,jj,jk) );
                            cell.hole.get(holeNum).holeNumber = holes.size();
                            holes.add( cell.hole.get(holeNum) );
                            if ( debug) screen.println("   Putting array element "+ji+" "+jj+" "+jk+
                                " at position "+(xa-elCell.xmin)+" "+(ya-elCell.ymin)+" "+(za-elCell.zmin));
                            holeNum++;
                            xa += array.dx[ji];
                        }
                        ya += array.dy[jj];
                    }
                    za += array.dz[jk];
                }
            }
        }

        // Deal with the reflectors, if any
  
        for ( int ii=0; ii< units.size(); ii++ ){
            Unit unit = (Unit) units.get(ii);
            System.out.println("\n*** Dealing with reflectors in unit "+unit.number);
            unit.print();
            Cell oldCell = null;
            for ( int jj=0; jj<unit.cells.size(); jj++ ) {
                Cell cell = (Cell) unit.cells.get(jj);
                // A reflector cell is rebuilt as the shape of the cell before it, grown by the
                // reflector's params. Because oldCell is then set to the new cell, stacked
                // reflectors accumulate. For example, sphere radius 10 with reflectors of 5 and
                // then 3 gives radii 15 and 18.
                if ( cell.isReflector ) {
                    System.out.println("Found a cell that is a reflector:");
                    cell.print(System.out);
                    System.out.println(" The previous cell was:");
                    oldCell.print(System.out);
                    String className = oldCell.getClass().getName();
                    System.out.println("   previous cell was type <"+className+">");
                    // The shape is chosen by class-name suffix, so only these three cell classes
                    // get rebuilt.
                    if ( className.endsWith("SphereCell") ) {
                        System.out.println(" It is a sphere");
                        int num = cells.indexOf(cell);
                        System.out.println(" Making a new sphere");
                        cell = new SphereCell( this, oldCell.xcen, oldCell.ycen, oldCell.zcen,
                            (oldCell.rad+cell.params[0]),cell.material, unit );
                        // drop the unit's last cell and put the new one in place of the reflector
                        unit.cells.remove( unit.cells.size()-1 );
                        unit.cells.set( jj,cell );
                        cell.number= jj;
                        // Keeps the global cell list pointing at the new cell in the reflector's
                        // old position.
                        cells.set( num,cell );
                        oldCell = cell;
                        System.out.println(" Unit is now:");
                        unit.print();
                    }
                    else if ( className.endsWith("CylinderCell") ) {
                        System.out.println(" It is a cylinder");
                        int num = cells.indexOf(cell);
                        System.out.println(" Making a new cylinder");
                        // Cylinder params: [0] adds to the radius, [1] extends zmax and [2]
                        // extends zmin downward.
                        cell = new CylinderCell( this, (oldCell.rad+cell.params[0]),
                            oldCell.xcen, oldCell.ycen, (oldCell.zmin-cell.params[2]),
                            oldCell.zmax+cell.params[1], cell.material, unit,
                            oldCell.cylinderDirection );
                        unit.cells.remove( unit.cells.size()-1 );
                        unit.cells.set( jj,cell );
                        cell.number= jj;
                        cells.set( num,cell );
                        oldCell = cell;
                        System.out.println(" Unit is now:");
                        unit.print();
                    }
                    else if ( className.endsWith("CuboidCell") ) {
                        System.out.println(" It is a cuboid");
                        int num = cells.indexOf(cell);
                        System.out.println(" Making a new cuboid");
                        // Cuboid params come in +/- pairs per axis: [0] x+, [1] x-, [2] y+, [3]
                        // y-, [4] z+, [5] z-.
                        cell = new CuboidCell( this,
                            (oldCell.xmin-cell.params[1]),
                            (oldCell.xmax+cell.params[0]),
                            (oldCell.ymin-cell.params[3]),
                            (oldCell.ymax+cell.params[2]),
                            (oldCell.zmin-cell.params[5]),
                            (oldCell.zmax+cell.params[4]),
                            cell.material, unit);
                        unit.cells.remove( unit.cells.size()-1 );
                        unit.cells.set( jj,cell );
                        cell.number= jj;
                        cells.set( num,cell );
                        oldCell = cell;
                        System.out.println(" Unit is now:");
                        unit.print();
                    }
                    System.out.println("  new cell parameters:");
                    cell.print(System.out);
                }
                oldCell = cell;
       
      }
      // Volumes are computed only after all reflectors of the unit have been rebuilt, so they use
      // the final dimensions.
      unit.calculateCellVolumes();
    }
        for ( int ii=0; ii<units.size(); ii++ ){
            Unit unit = (Unit) units.get(ii);
            // A unit's bounds are those of its last (outer) cell, so every unit needs at least one
            // cell.
            if ( unit.cells.size() < 1 ) throw new Exception(
                "ERROR: Unit "+unit.number+" has no cells ");
            Cell lastCell = (Cell) unit.cells.get(unit.cells.size() - 1 );
            unit.xmin = lastCell.xmin;
            unit.xmax = lastCell.xmax;
            unit.ymin = lastCell.ymin;
            unit.ymax = lastCell.ymax;
            unit.zmin = lastCell.zmin;
            unit.zmax = lastCell.zmax;
        }

        int perturb = perturbations;

        // These per-perturbation tallies are sized by perturbations, which is 1 unless changed
        // elsewhere.
        fisw0      = new double[perturb];
           if( debug) screen .println(" wt allocated to "+perturb);
        wt         = new double[perturb];
        fisw       = new double[perturb];
        genMult    = new double[perturb];
        genWeight  = new double[perturb];
        histMult   = new double[perturb];
        histWeight = new double[perturb];
        sc         = new double[perturb];

        // set the global unit
        if ( globalUnit == null ) {
            globalUnit = (Unit) units.get(0);
            if (debug) screen.ffln("\n NOTE: No global unit found, so assuming "+
                globalUnit.name+ " is the global unit.\n");
        }
    
        // Boundary conditions are read after the geometry, so the global cell's shape is known for
        // the check below.
        readBnds(lines); // boundary conditions
  
        // The outer cell of the global unit bounds the whole problem.
        globalCell = (Cell) globalUnit.cells.get( globalUnit.cells.size()-1 );

        try {
            // A nonzero sum means at least one face is not void.
            if ( boundaryConditions[0] + boundaryConditions[1] +
                 boundaryConditions[2] + boundaryConditions[3] +
                 boundaryConditions[4]+ boundaryConditions[5] >0 &&
                 globalCell.shape != Cell.CUBOID ) {
                throwException(
                "ERROR:  Non-vacuum boundary conditions require a CUBOID outer cell." );
            }
        }
        catch (Exception e) {}
    
        outfile.ffln( "\n\n     Boundary conditions (0/1/2/3=void/reflected/periodic/white)" );
        // Shape 1 prints all six faces. Shapes 0 and 2 print only r, or r and the two z faces, and
        // those use the first entries of boundaryConditions.
        switch( globalCell.shape ){
        case 0:
            outfile.ffln( "        r  = @i",boundaryConditions[0] );
            break;
        case 1:
            outfile.ffln( "        x- = @i",boundaryConditions[0] );
            outfile.ffln( "        x+ = @i",boundaryConditions[1] );
            outfile.ffln( "        y- = @i",boundaryConditions[2] );
            outfile.ffln( "        y+ = @i",boundaryConditions[3] );
            outfile.ffln( "        z- = @i",boundaryConditions[4] );
            outfile.ffln( "        z+ = @i\n\n",boundaryConditions[5] );
            break;
        case 2:
            outfile.ffln( "        r  = @i",boundaryConditions[0] );
            outfile.ffln( "        z- = @i",boundaryConditions[1] );
            outfile.ffln( "        z+ = @i",boundaryConditions[2] );
            break;
        default:
            screen.ffln( "\n Boundary conditions for shape "+globalCell.shape+
                         " not yet defined." );
        } // end of switch

        outfile.ffln("\n Maximum number of materials per cell: "+
           perturbations );

    }

    /* ------------------------------------------------------------------------------
     Prints all the arrays. */

    public void printAllArrays(LimitedPrintStream pstream){
        for ( int ii=0; ii<arrays.size(); ii++ ) {
            ((Array) arrays.get(ii)).print(pstream);
        }
    }


}

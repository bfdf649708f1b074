import java.io.PrintStream;
import java.util.Vector;

/**
 *
 * A reflector cell: it never contains a point and is never reached by tracking.
 *
 * <H3> Tracking features - override cell </H3>
 *
 *      <DIV CLASS="attribute"> public boolean isInside(double x, double y, double z) </DIV>
 *      <DIV CLASS="attribute"> public double distanceTo(double x, double y, double z, double dx, double dy, double dz, boolean forward) </DIV>
 *
 * <H3> The I/O method </H3>
 *      <DIV CLASS="attribute"> public void print(java.io.PrintStream logStream) </DIV>
 *
 */


public class ReflectorCell extends Cell
{
    /**
     * Creates the reflector cell, adds it to the owning unit and reads its parameters.
     */

      public ReflectorCell(Oktoc oktoc, Material[] material, Unit owner, Vector<String> params)
      {
          this.oktoc = oktoc;
          shape = REFLECTOR;
          this.unit = owner;

          this.material = material;  // Set the desired material
          // number is the unit's cell count before this cell is added.
          number = unit.cells.size();
            // Add the cell to the unit's cell structure
          unit.addCell( this );

          isReflector = true;
          this.params = new double[params.size()];
          for( int iParam=0; iParam<params.size(); iParam++ )  // For each parameter they sent
          {
              // Each parameter must be numeric text, or NumberFormatException is thrown.
              this.params[iParam] = (new Double(params.get(iParam))).doubleValue();
          }
          // A reflector holds no points, so its volume is zero.
          externalVolume = 0.0;

          volume = externalVolume;
          return;
      }


     /**
      * Called by the geometry package to see if a point is in this unit
      *  <OL>
      *      <LI> It always returns the "not in this cell" boolean
      *  </OL>
      * @param x, y, z: the coordinates of the point being tested
      * @return always false
      */

   public boolean isInside( double x, double y, double z )
   {
       return false;
   }

   public void print(PrintStream logStream)
   {
        // A null stream falls back to System.out.
        if( logStream==null ) logStream=System.out;

        if( material!=null && material[0] != null )
        {
            for( int iMat=0; iMat<material.length; iMat++ )
            {
                logStream.println("Perturbation: "+ iMat +" Reflector of material "+ material[iMat].name );
                if( iMat < material.length-1 ) logStream.println(" ");
            }
        }
        else
        {
            if( this.material == null ) logStream.println(" material was null");
            if( this.material != null && this.material[0] == null ) logStream.println(" material[0] was null");
            logStream.println("Reflector of material void");
        }


        for( int iP=0; iP<params.length; iP++ )
            logStream.println(" Parameter "+ iP +" is "+ params[iP] );

        if( this.unit == null ) logStream.println(" Unit: null");
        else logStream.println("Unit: "+ unit.number );

        if( array != null )  logStream.println(  "\n   ... and holds an array"  );

        logStream.println(  "\n      Includes "+ hole.size() + " HOLES"  );
        if( debug && hole.size() > 0 )
            for( int i=0; i<hole.size(); i++ ) hole.get( i ).print( logStream );
        else logStream.println(  "\n    (No included holes)"  );
   }

   public double distanceTo( double x, double y, double z, double dx, double dy, double dz, boolean forward )
   {
        // A fixed 1e10 whatever the position or direction. Any finite smaller distance to another
        // boundary wins over it.
        return 10.0e9;
   }

    /**
     * Like the three-argument form, no point is ever inside this cell, whatever the host.
     */
    public boolean isInside( Cell host, double x, double y, double z )
    {
        return false;
    }

    public boolean isSeparatedFrom( Cell host, double x, double y, double z )
    {
        return false;
    }

   /**
    * No point can be chosen in a cell that holds none.
    */
   public Point choosePoint(double x, double y, double z){
       return null;}

}

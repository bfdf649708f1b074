import java.util.Vector;
import java.util.jar.JarFile;

public class Oktoc {
  static Vector<Material> tempMaterials = new Vector<Material>();
  public static boolean debug = false;

  Koffi pnnlInput;

  double tme = 1000000.0;

  public static JarFile jar;
  int originalEnergy = -1;
  int originalCosine = -1;
  public static LimitedPrintStream outfile;
  public static LimitedPrintStream screen = new LimitedPrintStream(System.out);
  int histories = 1000;
  public Vector<Material> materials = new Vector<Material>();
  double sigmaDesired = 0.0;
  int generations = 203;
  int skipped = 3;

  void readKENOParameters(Vector kenoInput) throws Exception {
    boolean inProlog = false;
    generations = 203;
    int i, j;
    histories = 1000;
    sigmaDesired = 0.0;
    skipped = 3;

    for( i = 0; i < kenoInput.size() ; i++) {
      String kenoString = ((String) kenoInput.get(i)).trim().toLowerCase();
      // lines starting with a quote are comments
      if( !kenoString.startsWith("\'")) {
        // The "read par" line itself is scanned for keywords, because inProlog is set before the
        // block below runs.
        if( !inProlog) {
          //  read parameters
          j = kenoString.indexOf("read ");
          if ( ( j != -1) && ( readString( kenoString, j).startsWith("par") )) {
            inProlog = true;
          }
        }
        if( inProlog) {
          // Keywords on the closing "end para" line are still read, because the checks below run
          // after inProlog is cleared.
          j = kenoString.indexOf("end ");
          if ( ( j != -1) && ( readString( kenoString, j).startsWith("para") )) {
            inProlog = false;
          }
          j = kenoString.indexOf("fni");
          if( j != -1) {

          }
          // indexOf finds the first occurrence anywhere in the line, so for each keyword only its
          // first value on a line is taken.
          j = kenoString.indexOf("gen");
          if( j != -1) {
            generations = readInt( kenoString, j);
          }
          j = kenoString.indexOf("npg");
          if( j != -1) {
            histories = readInt( kenoString, j);
          }
          j = kenoString.indexOf("sig");
          if( j != -1) {
            sigmaDesired = readDouble( kenoString, j);
          }
          j = kenoString.indexOf("eg0");
          if( j != -1) {
            // The value is truncated, so eg0=2.7 gives 2.
            originalEnergy = (int)readDouble( kenoString, j);
          }
          j = kenoString.indexOf("dir0");
          if( j != -1) {
            originalCosine = (int)readDouble( kenoString, j);
          }
          j = kenoString.indexOf("nsk");
          if( j != -1) {
            skipped = readInt( kenoString, j);
          }

          // time limit is given in minutes
          j = kenoString.indexOf("tme");
          if( j != -1) {
            // For example, tme=5 gives 300.0.
            tme = readDouble( kenoString, j) * 60.0;
          }
        }
      }
    }
  }


  /**
   * Unlike readKENOParameters, this method resets no defaults and keeps the values already set.
   */
  void readKENOBoundaryConditions(Vector kenoInput) throws Exception {
    boolean inProlog = false;
    int i, j;

    for( i = 0; i < kenoInput.size() ; i++) {
      String kenoString = ((String) kenoInput.get(i)).trim().toLowerCase();
      // lines starting with a quote are comments
      if( !kenoString.startsWith("\'")) {
        if( !inProlog) {
          j = kenoString.indexOf("read ");
          if ( ( j != -1) && ( readString( kenoString, j).startsWith("bound") )) {
            inProlog = true;
          }
        }
        if( inProlog) {
          j = kenoString.indexOf("end ");
          if ( ( j != -1) && ( readString( kenoString, j).startsWith("para") )) {
            inProlog = false;
          }
          j = kenoString.indexOf("gen");
          if( j != -1) {
            generations = readInt( kenoString, j);
          }
          j = kenoString.indexOf("npg");
          if( j != -1) {
            histories = readInt( kenoString, j);
          }
          j = kenoString.indexOf("sig");
          if( j != -1) {
            sigmaDesired = readDouble( kenoString, j);
          }
          j = kenoString.indexOf("nsk");
          if( j != -1) {
            skipped = readInt( kenoString, j);
          }

          j = kenoString.indexOf("tme");
          if( j != -1) {
            tme = readDouble( kenoString, j) * 60.0;
          }
        }
      }
    }
  }

  // Returns the rest of the line after the keyword at position j and its separators, with blanks removed
  String readString( String s, int j) {
    StringBuffer sb = new StringBuffer();

    int k =j;
    // This skips the keyword up to the first blank or '='. For "read parameters" it returns
    // "parameters".
    while( (k < s.length()) && (s.charAt(k) != ' ') && (s.charAt(k) != '=' ) ) {
      k++;
    }
    k++;
    if( k > s.length()) {
      return " ";
    }
    while( (k < s.length()) && ( (s.charAt(k) == ' ') || (s.charAt(k) == '=') )) {
      k++;
    }
    if( k > s.length()) {
      return " ";
    }

    while( (k < s.length()) ) {
      if( s.charAt(k) != ' ') {
        sb.append( s.charAt(k) );
      }
      k++;
    }
    return sb.toString();
  }

  // Reads the integer value following the keyword at position j
  int readInt( String s, int j) throws Exception {
    StringBuffer sb = new StringBuffer();

    int k =j;
    // For "gen=203 npg=500" with j at "gen", this reads "203". The value ends at the next blank.
    while( (k < s.length()) && (s.charAt(k) != ' ')&& (s.charAt(k) != '=')) {
      k++;
    }
    k++;
    if( k > s.length()) {
      throwException(" Error: Could not find integer in line:\n" + s + "\n    beginning at character " + j);
    }
    while( (k < s.length()) && ( (s.charAt(k) == ' ') || (s.charAt(k) == '=') )) {
      k++;
    }
    if( k > s.length()) {
      throwException(" Error: Could not find integer in line:\n" + s + "\n    beginning at character " + j);
    }

    while( (k < s.length()) && (s.charAt(k) != ' ') ) {
      sb.append( s.charAt(k) );
      k++;
    }
    return parseInt( s, sb.toString() );

  }

  // Reads the double value following the keyword at position j
  double readDouble( String s, int j) throws Exception {
    StringBuffer sb = new StringBuffer();

    int k =j;
    while( (k < s.length()) && (s.charAt(k) != ' ')&& (s.charAt(k) != '=')) {
      k++;
    }
    k++;
    if( k > s.length()) {
      throwException(" Error: Could not find double in line:\n" + s+ "\n    beginning at character " + j);
    }
    while( (k < s.length()) && ( (s.charAt(k) == ' ') || (s.charAt(k) == '=') )) {
      k++;
    }
    if( k > s.length()) {
      throwException(" Error: Could not find double in line:\n" + s + "\n    beginning at character " + j);
    }

    // The token ends at a blank or the end of the line. Any text in it is passed as is to
    // parseDouble.
    while( (k < s.length()) && (s.charAt(k) != ' ') ) {
      sb.append( s.charAt(k) );
      k++;
    }
    return parseDouble( s , sb.toString() );

  }

  //  read the composition block and merge materials sharing a mixture number
  boolean readMaterials( Vector<String> kenoInput ) throws Exception {
    boolean errors = false;
    boolean readingMaterials = false;
    pnnlInput = new Koffi( "NE421.dat", jar);

    int i,j;

    if( debug) screen.ffln(" Got into ReadMaterials");

    tempMaterials = new Vector<Material>();

    for( i = 0; i < kenoInput.size() ; i++) {
      String kenoString = kenoInput.get(i);
      String origString = kenoString;
      kenoString = kenoString.trim().toLowerCase();
      if( !readingMaterials) {
        //  Even though we don't see the 'read comp' marker, assume we're reading composition input lines anyway
        if( origString.endsWith(" end") ) {
          System.out.println(
              "Looks like this input deck does not include the \'read comp\' line. Poor form. Start reading anyway.");
          readingMaterials = true;
        }

      }
      if(debug)  outfile.ffln(" Trying line: " + origString);
      if(debug) screen.ffln(" Line: <" + origString + ">");
      // "end comp" is checked before any parsing, so that line is never treated as a material.
      if ( kenoString.startsWith("end comp") ) {
        //break at end comp
          break;
        }

        if (  readingMaterials ) {
          if(debug) screen.ffln("   That is a composition line");
          Material m;
          String compLine = origString;
          // a composition may continue over several lines
          while( (!compLine.endsWith("end") ) && ( !compLine.endsWith("solution") ) ) {
            i++;
            if(debug)  screen.ffln(" Extended line: <" + kenoInput.get(i) + ">");
              compLine = compLine.concat(" " + kenoInput.get(i).trim().toLowerCase());
              if(debug)  screen.ffln(" After concat, line: <" + compLine + ">");

            }
            if ( debug)  screen.ffln(" Dealing with material line <" + compLine + ">");
              m = null;
              try {
                m = new Material( this, pnnlInput, compLine, screen);
              } catch (Exception e) {
                screen.ffln( e.toString() );

                showMaterialsAvailable();
                errors = true;
              }

              if( m != null) {
                tempMaterials.add( m);
              }

            }
            // This is checked after the material step, so the "read comp" line itself is never
            // parsed as a composition.
            if( kenoString.startsWith("read comp")) {
              readingMaterials = true;
            }

          }
          if(debug)screen.println(" Got here, tempMaterials size is " + tempMaterials.size());
          i = 1;
          // Entries before index i already have distinct mixture numbers, so at most one earlier
          // match exists. A later duplicate is folded into the earlier entry and removed, and i--
          // cancels the i++ so the element that shifted into slot i is checked next. For example,
          // numbers 1,2,1 become 1,2.
          while( i < tempMaterials.size()) {
            Material thisMaterial = tempMaterials.get(i);
            if(debug)screen.println(" Mat1 is " + thisMaterial.number);
            screen.println(" First material to check for  is:");
            thisMaterial.print( screen);

            for ( j = 0; j < i; j++ ) {
              Material otherMaterial = tempMaterials.get(j);
              screen.println(" Second is:");
              otherMaterial.print( screen);

              screen.println(" Comparing " + thisMaterial.number + " and " + otherMaterial.number);
              if(debug)screen.println(" Comparing " + thisMaterial.number + " and " + otherMaterial.number);
              if ( thisMaterial.number == otherMaterial.number ) {
                if(debug)screen.println(" Matched, so incorporating:");
                if(debug)thisMaterial.print( screen);
                if(debug)screen.println("\n into:");
                if(debug)otherMaterial.print( screen);
                otherMaterial.combineWith( thisMaterial);
                if(debug)screen.println("\n to get:");
                if(debug)otherMaterial.print( screen);
                tempMaterials.remove(i);
                i--;
                break;
              }
            }
            i++;
          }
          // This turns off the static debug flag for every later caller.
          debug = false;
          materials = tempMaterials;
          // materials is already replaced before this error is raised.
          if( !readingMaterials) {
            throwException("ERROR: No READ COMP line found");
          }

          return errors;

        }

        /**
         * Returns the index of the first material with this number, or -1 if none matches.
         */
        int getMixtureIndex( Vector materials, int mixtureNumber) {
          int i;

          for(i = 0; i < materials.size(); i++) {
            Material m = (Material) materials.get(i);
            if(debug)screen.println(" comparing " + m.number + " and " + mixtureNumber);
            if( m.number == mixtureNumber) {
              return i;
            }
          }
          return -1;
        }

      // case-insensitive bubble sort, repeated until no swaps occur
      public void bubble(Vector<String> v) {
        // max counts the swaps made in one pass, and sorting stops after a pass with none. The
        // starting 5 only makes the loop run once. Strings that are equal when lowercased are
        // never swapped, so their order is kept.
        int i, max = 5;

        while ( max > 0) {
          max = 0;
          for( i = 1; i < v.size(); i++) {
            if( v.get(i-1).toLowerCase().compareTo( v.get(i).toLowerCase()) > 0) {
              String ts = v.get(i-1);
              v.set(i-1, v.get(i));
              v.set(i,ts);
              max++;
            }
          }
        }
      }
}

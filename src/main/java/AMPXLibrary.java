import java.io.PrintStream;
import java.util.jar.JarFile;

/**
 * Loads an AMPX working library through one UnformattedFile. The header, group boundaries,
 * directory and every nuclide must be read in this file order, because each step starts where the
 * last one stopped.
 */
public class AMPXLibrary extends MGLibrary {
  /**
   * Every AMPXNuclide built from this library shares this file and reads its records from the
   * current position.
   */
  UnformattedFile uf;
  
/**  Reads the library ft04f001 as a test.
    */
  public static void main(String[] args) {
    try {
      new AMPXLibrary(System.out,"ft04f001");
    } catch (Exception e) {
      e.printStackTrace(System.out);
    }
  }
  
  
  
  public AMPXLibrary(PrintStream logFile, String fileName) throws Exception {
    this(logFile, fileName, (JarFile)null);
  }
  
  
  /** Creates a new instance of AMPXLibrary */
  public AMPXLibrary(PrintStream logFile, String fileName, JarFile jarFile) throws Exception {
    PrintStream uout = logFile;
    int iii;
    String ccc;
    
    // First step is to open the library
    if ( jarFile == null) {
      uf = new UnformattedFile(fileName);
    } else {
      uf = new UnformattedFile(fileName,jarFile);
    }
    uout.println("\n\n Opened AMPX WorkingLibrary "+fileName);
    
    // Now read in the library level data.
    // First a header record with composition/materials info
    uf.readRecord(440);
    iii = uf.readInteger();   uout.println(" Tape number = "+iii);
    nnuc = uf.readInteger();  uout.println(" Number of nuclides = "+nnuc);
    igm  = uf.readInteger();  uout.println(" Number of neutron groups = "+igm);
    iftg = uf.readInteger();  uout.println(" First thermal group = "+iftg);
    msn  = uf.readInteger();  uout.println(" MSN = "+msn);
    ipm  = uf.readInteger();  uout.println(" Number of photon groups = "+ipm);
    // These four header words are read only to move past them, and their values are dropped.
    for (int i=0; i<4; i++) {
      iii = uf.readInteger();
    }
    title = uf.readString(400);  uout.println(" Title is:\n"+title);
    
    // Second record contains group structure data
    if (igm>0) {
      // A structure of igm groups has igm+1 boundaries; for example, 27 groups give 28 energies
      // and 28 lethargies. This record is read only when the count is above zero.
      uf.readRecord(4*(igm+1));
      neutronEnergyBoundaries = uf.readReals(igm+1);
      neutronLethargyBoundaries = uf.readReals(igm+1);
    }
    if (ipm>0) {
      uf.readRecord(4*(ipm+1));
      photonEnergyBoundaries = uf.readReals(ipm+1);
      photonLethargyBoundaries = uf.readReals(ipm+1);
    }
    
    // Now get the directory
    // This library includes the Library Summary Data 2 record
    // along with a record of item names, which this class mostly ignores.
    for (int i  = 0; i<nnuc; i++) {
      uf.readRecord(0);
      ccc = uf.readString(200);
    }
    
    // Now get the nuclides
    for (int i=0; i<nnuc; i++) {
      // Each nuclide must read its parameters, 1D data and 2D data in this order, and finish
      // before the next one starts, since all of them share uf.
      MGNuclide mgn = new AMPXNuclide(this);
      nuclides.addElement(mgn);
      mgn.readParameters();
      mgn.read1DCrossSections();
      mgn.read2DCrossSections();
    }
  }
  
  /**
   * Packs the two values as iz*1000000+ia; for example, iz=3 and ia=1001 give 3001001. ia must
   * stay below 1000000 or it runs into the iz digits.
   */
  public int findNuclide(int iz, int ia) {
    int nucid = iz*1000000+ia;
    return findNuclide(nucid);
  }

  
  /** Reads a whole working library and prints the parameters of each nuclide.
    */
  public void readAMPXWorkingLibrary(PrintStream uout, String fileName) 
   throws Exception {
     // Reopens uf on fileName and rereads everything, overwriting the header fields. Nuclides are
     // appended to the existing list rather than replacing it.
     int iii;
     String ccc;
     AMPXNuclide amn;
     
     // First step is to open the library; the nuclides read from the field uf
     uf = new UnformattedFile(fileName);
     uout.println("\n\n Opened AMPX WorkingLibrary "+fileName);
     
     // Now read in the library level data.
     // First a header record with composition/materials info
     uf.readRecord(440);
     iii = uf.readInteger();   uout.println(" Tape number = "+iii);
     nnuc = uf.readInteger();  uout.println(" Number of nuclides = "+nnuc);
     igm  = uf.readInteger();  uout.println(" Number of neutron groups = "+igm);
     iftg = uf.readInteger();  uout.println(" First thermal group = "+iftg);
     msn  = uf.readInteger();  uout.println(" MSN = "+msn);
     ipm  = uf.readInteger();  uout.println(" Number of photon groups = "+ipm);
     for (int i=0; i<4; i++) {
       iii = uf.readInteger();
     }
     title = uf.readString(400);  uout.println(" Title is:\n"+title);
     
     // Second record contains group structure data
     if (igm>0) {
       uf.readRecord(4*(igm+1));
       neutronEnergyBoundaries = uf.readReals(igm+1);
       neutronLethargyBoundaries = uf.readReals(igm+1);
     }
     if (ipm>0) {
       uf.readRecord(4*(ipm+1));
       photonEnergyBoundaries = uf.readReals(ipm+1);
       photonLethargyBoundaries = uf.readReals(ipm+1);
     }
     
     // Now get the directory
     // This library includes the Library Summary Data 2 record
     // along with a record of item names, which this class mostly ignores.
     for (int i  = 0; i<nnuc; i++) {
       uf.readRecord(0);
       ccc = uf.readString(200);
     }
     
     // Now get the nuclides
     for (int i=0; i<nnuc; i++) {
       // Built after uf is replaced, because each nuclide keeps the uf it finds when it is
       // constructed.
       amn = new AMPXNuclide(this);
       nuclides.addElement(amn);
       amn.readParameters();
       amn.read1DCrossSections();
       amn.read2DCrossSections();
       
       // Working Library reading and making done
       // Now print it to confirm it went well
       uout.println("\n Read and added "+amn.nucid);
       amn.printParameters();
     }
   }
  
  
  /**
   * Keeps only the nuclides whose ZA is listed in nuclideIds and skips the data of the rest so the
   * file stays in step. Throws if any listed ZA is not on the library. This constructor always
   * opens fileName directly, never from a jar.
   */
  public AMPXLibrary(PrintStream uout, String fileName, int[] nuclideIds)
  throws Exception {
    boolean[] wanted = new boolean[nuclideIds.length];
    for (int i=0; i<wanted.length; i++) {
      wanted[i] = false;
    }
    int count=0;
    // Holds the ZA of every nuclide on the library, in file order, for the suggestions. A library
    // with more than 2000 nuclides would run past its end.
    int[] libIds = new int[2000];
    String ccc;
    
    // First step is to open the library
    uf = new UnformattedFile(fileName);
    uout.println("\n\n Opened AMPX WorkingLibrary "+fileName);
    
    // Now read in the library level data.
    // First a header record with composition/materials info
    uf.readRecord(440);
    int iii;
    iii = uf.readInteger();   uout.println(" Tape number = "+iii);
    nnuc = uf.readInteger();  uout.println(" Number of nuclides = "+nnuc);
    igm  = uf.readInteger();  uout.println(" Number of neutron groups = "+igm);
    iftg = uf.readInteger();  uout.println(" First thermal group = "+iftg);
    msn  = uf.readInteger();  uout.println(" MSN = "+msn);
    ipm  = uf.readInteger();  uout.println(" Number of photon groups = "+ipm);
    for (int i=0; i<4; i++) {
      iii = uf.readInteger();
    }
    title = uf.readString(400);  uout.println(" Title is:\n"+title);
    
    // Second record contains group structure data
    if (igm>0) {
      uf.readRecord(4*(igm+1));
      neutronEnergyBoundaries = uf.readReals(igm+1);
      neutronLethargyBoundaries = uf.readReals(igm+1);
    }
    if (ipm>0) {
      uf.readRecord(4*(ipm+1));
      photonEnergyBoundaries = uf.readReals(ipm+1);
      photonLethargyBoundaries = uf.readReals(ipm+1);
    }
    
    // Now get the directory
    // This library includes the Library Summary Data 2 record
    // along with a record of item names, which this class mostly ignores.
    for (int i  = 0; i<nnuc; i++) {
      uf.readRecord(0);
      ccc = uf.readString(200);
    }
    
    // Now get the nuclides
    for (int i=0; i<nnuc; i++) {
      MGNuclide mgn = new AMPXNuclide(this);
      // Parameters are read for every nuclide, wanted or not, because nucid decides the choice and
      // the skip methods rely on the counts read here.
      mgn.readParameters();
      
      // Now check whether to store the nuclide data or not
      // The code is called on to get all nuclides so that it can keep
      // track of all available isotopes.
      // The values in nuclideIds[] are the ZA numbers of the isotopes wanted.
      int nidval = mgn.nucid;        //nucid is nnnZZZAAA.
      // Keeps the last six digits; for example, nucid 1092235 gives 92235.
      int zaval = nidval - (nidval/1000000)*1000000;
      libIds[count] = zaval;
      count++;
      boolean gotit = false;
      // There is no break, so a ZA listed twice marks both entries as found.
      for (int j=0; j<nuclideIds.length; j++) {
        if (nuclideIds[j] == zaval) {
          gotit=true;
          wanted[j] = true;
        }
      }
      
      // And these just call the specific type of cross section reading or skipping
      if (gotit)  {
        nuclides.addElement( mgn);
      }
      // Every nuclide must either read or skip both its 1D and 2D sections, or the next nuclide
      // would start mid-record.
      if (gotit)  {
        mgn.read1DCrossSections();
      } else {
        mgn.skip1DCrossSections();
      }
      if (gotit)  {
        mgn.read2DCrossSections();
      } else {
        mgn.skip2DCrossSections();
      }
      
    }
    
    // Now check to make sure all requested isotopes were found.
    boolean allFound = true;
    for (int j=0; j<nuclideIds.length; j++) {
      if (!wanted[j]) {
        allFound = false;
      }
    }
    if (!allFound) {
      String msg = "Error: The following isotopes were not found on the library:";
      int targetMax=5;
      for (int j=0; j<nuclideIds.length; j++) {
        if (!wanted[j]) {
          msg = msg + "\n            "+nuclideIds[j]+"  Suggestions:";
          
          // Now do the suggestions.
          // Look for the closest values first, then a larger range.
          int num = 0;
          // Search bands widen as 1, 2, 4, 8 and so on. Because of the strict "<", the first pass
          // matches only an exact ZA; later passes add library ZAs ever farther away until five
          // are found or the library runs out.
          int range = 1;
          int[] foundOnes = new int[targetMax];
          while (num<targetMax && num<count) {
            for (int k=0; k<count; k++) {
              if (Math.abs(libIds[k] - nuclideIds[j]) < range) {
                boolean printit = true;
                for (int l=0; l<num; l++) {
                  // Library entries already listed are not listed again when a wider band also
                  // covers them.
                  if (k == foundOnes[l])  printit = false;
                }
                if (printit) {
                  msg = msg + "   "+libIds[k];
                  if (num < targetMax)  {
                    foundOnes[num] = k;
                    num++;
                  }
                }
              }
            }
            range = range * 2;
          }
        }
      }
      msg = msg+"\n\n";
      // Thrown only after the whole library has been read, naming every missing ZA at once.
      throw new Exception(msg);
    }
  }
}

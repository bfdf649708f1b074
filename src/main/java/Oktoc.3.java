import java.util.Stack;
import java.util.Vector;
import java.util.jar.JarFile;

public class Oktoc {

  // A Monte Carlo particle transport code for testing Monte Carlo ideas in a quick
  // and easy computational environment. This is not a production code.

  public static boolean printTracks = false;
  public static boolean debug = false;
  double tme = 1e6;
  LimitedPrintWindow lpw;
  public static JarFile jar;
  static boolean debugpause = false;
  String title;
  double etop; // top energy, used to convert average lethargy to energy
  public static LimitedPrintStream outfile;    // output file
  public static LimitedPrintStream screen = new LimitedPrintStream(System.out); //output to screen
  boolean forward = true;
  double[] fom;
  /**
   * A fixed seed makes runs repeatable.
   */
  static MyRandom rand = new MyRandom(92345678L);

  boolean mainConverged = false;

  boolean collided = false;

  int histories = 1000;  // Number of neutron histories per generation
  int generation = 0; // Current generation, 0 = first
  double dd;
  static Stack bank = new Stack();
  double[] sc;

  public Vector<Material> materials = new Vector<Material>();

  Hole currentHole = null;
  Unit currentUnit = null;
  Cell currentCell;

  int g; // energy group
  double x, y, z, mu, eta, xsi, energy; // Position, direction and energy
  double[] weight;

  double wwlow, rrProb, INVrrProb;
  double distanceToClosestCell;
  int flagNextCell;
  double sigmaDesired = 0.0, elapsedTime = 0.0, elapsedScoringTime = 0.0;

  boolean converged[];
  int perturbations = 1;
  double wt[];
  NeutronBankItem nbi;
  Vector<FissionSite> fissBank = new Vector<FissionSite>(), newFissBank = new Vector<FissionSite>();
  double keffAverage[], deltaKeffAverage[], keffSD[], deltaKeffSD[];
  /**
   * The defaults leave 200 active generations after 3 skipped.
   */
  int generations = 203, skipped = 3; // total generations and skipped generations

  double genMult[], genWeight[];

  // Tallys:
  Tally nuTally = new Tally("Average nu");
  Tally lethTally = new Tally("Average lethargy");
  Tally fissileMaterialAbsorption = new Tally("Fissile material absorption");
  Tally inLeak = new Tally("Fissile material in-leakage");
  Tally outLeak = new Tally("Fissile material out-leakage");
  Tally netLeak = new Tally("Fissile material net leakage");
  Tally fissileMaterialMFP = new Tally("Fissile material mean free path");
  Tally fissileMaterialFlux = new Tally("Fissile material flux");

  // Finite volume mesh tally:
  Mesh mesh;

  /**
   * Picks the post-scatter group by sampling material[0]'s forward or adjoint energy PDF, then
   * reweights every unconverged case by its own scatter value over that sampling PDF. All cases
   * follow one shared path this way. A case with no material (void) drops to zero weight, and
   * converged cases keep their weights untouched.
   */
  public int findNewEnergyAfterScatter() throws Exception {
    IntegerPDF newEnergy = null;
    int newGroup = 0;
    if (forward) {
      newEnergy = currentCell.material[0].forwardScatterEnergyPDF(g);
    }
    if (!forward) {
      newEnergy = currentCell.material[0].adjointScatterEnergyPDF(g);
    }
    newGroup = newEnergy.chooseItem(rand.nextDouble(), rand.nextDouble());
    // Example: if the sampled group has PDF 0.25 and a case's scatter value is 0.5, that case's
    // weight is multiplied by 0.5 / 0.25 = 2.
    double inversePDF = 1.0 / newEnergy.getPDF(newGroup);
    for (int lat = 0; lat < perturbations; ++lat) {
      if (!converged[lat]) {
        if (currentCell.material[lat] != null) {
          if (forward) {
            weight[lat] *= inversePDF * currentCell.material[lat].scatter(g, newGroup, 0);
          }
          if (!forward) {
            // Adjoint transport indexes the scatter value with the groups swapped, (newGroup, g)
            // rather than (g, newGroup).
            weight[lat] *= inversePDF * currentCell.material[lat].scatter(newGroup, g, 0);
          }
        } else {
          weight[lat] = 0.0;
        }
      }
      if (debug) {
        screen.println("   Weight after scatter,element " + lat + " is " + weight[lat]);
      }
    }
    return newGroup;
  }

  /**
   * Returns true only when dealWithEscape returns true after the particle reached the surface; a
   * collision always returns false. Flag values follow the debug labels: -2 inner cell, -1 outer
   * cell, 0 or more an interior unit.
   */
  public boolean findNextCollisionSite() throws Exception {
    // True tracking
    flagNextCell = findDistanceToClosestCell(x, y, z, mu, eta, xsi);
    double mfpToNextCell = 0.0;
    double escapeProb = 1.0;
    if (currentCell.material[0] != null) {
      // The path length is in mean free paths of material[0]. Example: distance 2 with total 0.5
      // gives mfp 1 and escape probability exp(-1), about 0.368. A void material[0] leaves
      // escapeProb at 1, so the particle always reaches the surface.
      mfpToNextCell = distanceToClosestCell * currentCell.material[0].total(g);
      if (debug) {
        screen.println(" total is " + currentCell.material[0].total(g));
      }
      escapeProb = Math.exp(-mfpToNextCell);
    }
    if (debug) {
      screen.println("  Distance to closest cell " + distanceToClosestCell);
      screen.println("       MFP to closest cell " + mfpToNextCell);
      screen.println("            Prob of escape " + escapeProb);
      screen.ffln(" in unit @sssssssssssss ", currentUnit.name);
      screen.ffln(" in cell @iii ", currentCell.number);
      if (flagNextCell == -2) {
        screen.println("                   Type: inner cell");
      }
      if (flagNextCell == -1) {
        screen.println("                   Type: outer cell");
      }
      if (flagNextCell > -1) {
        screen.println("                     Type: interior unit " + flagNextCell);
      }
    }

    if (rand.nextDouble() < escapeProb) {
      // Reached the next surface without colliding
      if (debug) {
        screen.println("\n  ***  Reached next surface ***");
      }
      collided = false;
      dd = distanceToClosestCell;
      if (mesh != null) {
        mesh.score(x, y, z, mu, eta, xsi, energy, dd);
      }

      // Correct the perturbed weights for their difference in total cross section
      double totalCurrent = 0.0;
      if (currentCell.material[0] != null) {
        totalCurrent = currentCell.material[0].total(g);
      }
      for (int lat = 0; lat < perturbations; ++lat) {
        double totalCell = 0.0;
        if (currentCell.material[lat] != null) {
          totalCell = currentCell.material[lat].total(g);
        }
        if (!converged[lat]) {
          if (debug) {
            screen.println(" wt " + weight[lat] + " " + dd + " " + totalCell + " " + totalCurrent);
          }
          // Each case's weight is corrected for its own total along the flight path taken with
          // material[0]'s total. Example: dd 2, totalCell 0.6, totalCurrent 0.5 gives a factor of
          // exp(-0.2), about 0.819. A void case has total 0, so its weight grows by exp(dd *
          // totalCurrent).
          weight[lat] *= Math.exp(-dd * (totalCell - totalCurrent));
          if (debug) {
            screen.println("  Weight of Lat element " + lat + " now " + weight[lat]);
          }
        }
      }
    } else {
      collided = true;
    }
    // dd holds the flight distance only for the mesh score and the weight correction above. It is
    // zeroed on both branches.
    dd = 0.0;
    if (collided) {
      if (debug) {
        screen.println("\n  ***  Collided before reaching next surface ***");
      }
      dealWithCollision(escapeProb, distanceToClosestCell);
      if (printTracks) {
        printParticleState("Collided inside current cell");
      }
    } else {
      if (dealWithEscape()) {
        return (true);
      }
    }
    return (false);
  }

  public Material getMaterialFromName(String name) throws Exception {
    // "void" is matched case-insensitively and maps to a null material, which the tracking treats
    // as void. Other names must match exactly, including case, and an unknown name throws.
    if (name.toLowerCase().compareTo("void") == 0) {
      return (null);
    }
    for (Material material : materials) {
      if (name.compareTo(material.name) == 0) {
        return (material);
      }
    }
    throwException(" ERROR!  No material named " + name + " found");
    return (null); // Get rid of compiler error
  }

  /**
   * Collects consecutive tokens from names[line] while each starts with a letter. The list must
   * end with a token starting with a non-letter before the array runs out, and it can hold at most
   * 100 names. If the first token is not a letter, the result has length 0.
   */
  public Material[] getMaterialsFromNames(String names[], int line) throws Exception {
    Material material[], subMaterial[] = new Material[100];
    int i = line;
    char material1;
    material1 = names[i].toLowerCase().charAt(0);
    int count = 0;
    while (material1 >= 'a' && material1 <= 'z') {
      subMaterial[count] = getMaterialFromName(names[i]);
      ++count;
      i++;
      material1 = names[i].toLowerCase().charAt(0);
    }
    material = new Material[count];
    for (int j = 0; j < count; ++j) {
      material[j] = subMaterial[j];
    }
    return (material);
  }

  /**
   * Replaces fissBank with the sites gathered this generation. Only a warning is given when there
   * are fewer sites than histories.
   */
  public void modifyFissionSites() throws Exception {
    if (newFissBank.size() < histories) {
      screen.ffln("    WARNING: There were only " + newFissBank.size() + " new fission sites");
      outfile.ffln("    WARNING: There were only " + newFissBank.size() + " new fission sites");
    }
    fissBank.clear();
    for (int i = 0; i < newFissBank.size(); ++i) {
      fissBank.add(newFissBank.elementAt(i));
    }
  }

  public boolean playRussianRoulette() throws Exception {
    // The start value is below any absolute weight, so any unconverged case sets maxWt. If every
    // case is converged, maxWt stays at -1e-20 and the game is played whenever wwlow is above
    // that.
    double maxWt = -1.e-20;
    for (int lat = 0; lat < perturbations; ++lat) {
      if (!converged[lat]) {
        double absoluteValueWt = Math.abs(weight[lat]);
        if (absoluteValueWt > maxWt) {
          maxWt = absoluteValueWt;
        }
      }
    }
    // One random draw decides for all cases together, so survivors keep the ratios between their
    // weights. A true return means the particle was killed.
    if (maxWt < wwlow) {
      double rand2 = rand.nextDouble();
      if (debug) {
        screen.println(" RR compare " + rand2 + " " + rrProb);
      }
      if (rand2 < rrProb) {
        for (int lat = 0; lat < perturbations; ++lat) {
          if (!converged[lat]) {
            weight[lat] *= INVrrProb;
          }
        }
      } else {
        if (debug) {
          screen.println("\n  ***  Lost Russian Roulette game ***");
          if (debugpause) {
            pause(2.0);
          }
        }
        return (true);
      }
    }
    return (false);
  }

  public void printConditions(String line) throws Exception {
  }

  /**
   * A header is printed whenever generation is a multiple of 20, using integer division, so it
   * appears at 0, 20, 40 and so on.
   */
  public void printGenerationResults(String line) throws Exception {
    for (int lat = 0; lat < perturbations; ++lat) {
      if (generation / 20 * 20 == generation && lat == 0) {
        screen.println("\n" + title);
        screen.ffln("\n      Gen Case    k-eff      k-ave         sigma     CPU-sec   Left"
            + "\n     ==== ====  =========  =========     =========  ======== ======");
      }
      screen.ff(line);
      if (lat == 0) {
        if (!mainConverged) {
          // Sigma falls as 1/sqrt(time), so the extra scoring time needed is (sd²/sigmaDesired² -
          // 1) * elapsedScoringTime. Example: sd 0.002, desired 0.001 and 100 s scored give 300 s
          // more. The estimate is then capped by the remaining generations and by the time limit
          // tme.
          int timeLeftVariance = (int) (((keffSD[lat] * keffSD[lat]) / (sigmaDesired * sigmaDesired) - 1.0) * elapsedScoringTime);
          int timeLeftRuns = (int) (((double) generations / generation - 1.0) * elapsedScoringTime);
          if (timeLeftRuns < timeLeftVariance) {
            timeLeftVariance = timeLeftRuns;
          }
          int timeLeftTotal = (int) (tme - elapsedTime);
          if (timeLeftTotal < timeLeftVariance) {
            timeLeftVariance = timeLeftTotal;
          }
          // This also covers generation 0, where generations / generation is infinite and the int
          // cast would give Integer.MAX_VALUE.
          if (generation < skipped + 3) {
            timeLeftVariance = 0; //Until we get three results    
          }
          screen.ffln("     @iii @iii @f.fffffff @f.fffffff"
              + " +/- @.fffffff  @ffff.ff @iiiii",
              generation + 1, lat, genMult[lat] / genWeight[lat], keffAverage[lat],
              keffSD[lat], elapsedTime, timeLeftVariance);
        } else {
          screen.ffln("     @iii @iii          @f.fffffff"
              + " +/- @.fffffff  @ffff.ff",
              generation + 1, lat, keffAverage[lat],
              keffSD[lat], elapsedTime);
        }
      } else {
        screen.ffln("          @iii  Delta:  @f.fffffff +/- @.fffffff          ",
            lat, deltaKeffAverage[lat], deltaKeffSD[lat]);
      }
      if (generation / 20 * 20 == generation && lat == 0) {
        outfile.ffln("\n      Gen Case    k-eff      k-ave         sigma     CPU-sec   FOM"
            + "\n     ==== ====  =========  =========     =========  ======== ========");
      }
      outfile.ff(line);
      if (lat == 0) {
        if (!mainConverged) {
          // Figure of merit is 1/(T·sigma²). Example: T 50 s and sigma 0.001 give 20000.
          fom[lat] = 1.0 / (elapsedTime * keffSD[lat] * keffSD[lat]);
          outfile.ffln("     @iii @iii @f.fffffff @f.fffffff +/- @.fffffff  @ffff.ff @ffff.ff",
              generation + 1, lat, genMult[lat] / genWeight[lat], keffAverage[lat],
              keffSD[lat], elapsedTime, fom[lat]);
        } else {
          fom[lat] = 1.0 / (elapsedTime * keffSD[lat] * keffSD[lat]);
          outfile.ffln("     @iii @iii            @f.fffffff +/- @.fffffff  @ffff.ff @ffff.ff",
              generation + 1, lat, keffAverage[lat],
              keffSD[lat], elapsedTime, fom[lat]);
        }
      } else {
        if (converged[lat]) {
          outfile.ffln("          @iii          @f.fffffff +/- @.fffffff           @ffff.ff ",
              lat, keffAverage[lat], keffSD[lat], fom[lat]);
          if (generation >= skipped) {
            outfile.ffln("                       (@f.fffffff +/- @.fffffff)         ",
                deltaKeffAverage[lat], deltaKeffSD[lat]);
          }
        } else {
          outfile.ffln("          @iii @f.fffff @f.fffffff +/- @.fffffff           @ffff.ff ",
              lat, genMult[lat] / genWeight[lat], keffAverage[lat], keffSD[lat], fom[lat]);
          if (generation >= skipped) {
            // This generation's k for the case minus the unperturbed case's k.
            sc[lat] = (genMult[lat] / genWeight[lat]) - genMult[0] / genWeight[0];
            outfile.ffln("              (@f.fffffff @f.fffffff +/- @.fffffff)         ", sc[lat], deltaKeffAverage[lat], deltaKeffSD[lat]);
          }
        }
      }
    }
  }

  /**
   * Writes the screen rows to lpw, but the outfile rows are the same ones printGenerationResults
   * writes.
   */
  public void printGenerationResultsToWindow(String line, LimitedPrintWindow lpw) throws Exception {
    for (int lat = 0; lat < perturbations; ++lat) {
      if (generation / 20 * 20 == generation && lat == 0) {
        lpw.println("\n" + title);
        lpw.ffln("\n      Gen Case    k-eff      k-ave         sigma     CPU-sec   Left"
            + "\n     ==== ====  =========  =========     =========  ======== ======");
      }
      lpw.ff(line);
      if (lat == 0) {
        if (!mainConverged) {
          int timeLeftVariance = (int) (((keffSD[lat] * keffSD[lat]) / (sigmaDesired * sigmaDesired) - 1.0) * elapsedScoringTime);
          int timeLeftRuns = (int) (((double) generations / generation - 1.0) * elapsedScoringTime);
          if (timeLeftRuns < timeLeftVariance) {
            timeLeftVariance = timeLeftRuns;
          }
          int timeLeftTotal = (int) (tme - elapsedTime);
          if (timeLeftTotal < timeLeftVariance) {
            timeLeftVariance = timeLeftTotal;
          }
          if (generation < skipped + 3) {
            timeLeftVariance = 0; //Until we get three results    
          }
          lpw.ffln("     @iii @iii @f.fffffff @f.fffffff"
              + " +/- @.fffffff  @ffff.ff @iiiii",
              generation + 1, lat, genMult[lat] / genWeight[lat], keffAverage[lat],
              keffSD[lat], elapsedTime, timeLeftVariance);
        } else {
          lpw.ffln("     @iii @iii          @f.fffffff"
              + " +/- @.fffffff  @ffff.ff",
              generation + 1, lat, keffAverage[lat],
              keffSD[lat], elapsedTime);
        }
      } else {
        lpw.ffln("          @iii  Delta:  @f.fffffff +/- @.fffffff          ",
            lat, deltaKeffAverage[lat], deltaKeffSD[lat]);
      }
      if (generation / 20 * 20 == generation && lat == 0) {
        outfile.ffln("\n      Gen Case    k-eff      k-ave         sigma     CPU-sec   FOM"
            + "\n     ==== ====  =========  =========     =========  ======== ========");
      }
      outfile.ff(line);
      if (lat == 0) {
        if (!mainConverged) {
          fom[lat] = 1.0 / (elapsedTime * keffSD[lat] * keffSD[lat]);
          outfile.ffln("     @iii @iii @f.fffffff @f.fffffff +/- @.fffffff  @ffff.ff @ffff.ff",
              generation + 1, lat, genMult[lat] / genWeight[lat], keffAverage[lat],
              keffSD[lat], elapsedTime, fom[lat]);
        } else {
          fom[lat] = 1.0 / (elapsedTime * keffSD[lat] * keffSD[lat]);
          outfile.ffln("     @iii @iii            @f.fffffff +/- @.fffffff  @ffff.ff @ffff.ff",
              generation + 1, lat, keffAverage[lat],
              keffSD[lat], elapsedTime, fom[lat]);
        }
      } else {
        if (converged[lat]) {
          outfile.ffln("          @iii          @f.fffffff +/- @.fffffff           @ffff.ff ",
              lat, keffAverage[lat], keffSD[lat], fom[lat]);
          if (generation >= skipped) {
            outfile.ffln("                       (@f.fffffff +/- @.fffffff)         ",
                deltaKeffAverage[lat], deltaKeffSD[lat]);
          }
        } else {
          outfile.ffln("          @iii @f.fffff @f.fffffff +/- @.fffffff           @ffff.ff ",
              lat, genMult[lat] / genWeight[lat], keffAverage[lat], keffSD[lat], fom[lat]);
          if (generation >= skipped) {
            sc[lat] = (genMult[lat] / genWeight[lat]) - genMult[0] / genWeight[0];
            outfile.ffln("              (@f.fffffff @f.fffffff +/- @.fffffff)         ", sc[lat], deltaKeffAverage[lat], deltaKeffSD[lat]);
          }
        }
      }
    }
  }

  public void printHeader() throws Exception {
    outfile.ffln("************************************************************************");
    outfile.ffln("*                                                                      *");
    outfile.ffln("*                     OOO  K   K TTTTT  OOO   CCCC                     *");
    outfile.ffln("*                    O   O K  K    T   O   O C                         *");
    outfile.ffln("*                    O   O KKK     T   O   O C                         *");
    outfile.ffln("*                    O   O K  K    T   O   O C                         *");
    outfile.ffln("*                     OOO  K   K   T    OOO   CCCC                     *");
    outfile.ffln("*                                                                      *");
    outfile.ffln("************************************************************************");
    outfile.ffln("*                                                                      *");
    outfile.ffln("*  A Java-based Monte Carlo code originally written by Alex B.Sampler  *");
    outfile.ffln("*  for use in testing Monte Carlo transport ideas in a quick and easy  *");
    outfile.ffln("*  computational environment.                                          *");
    outfile.ffln("*                                                                      *");
    outfile.ffln("*  This is NOT a production neutronics code and should NOT be used     *");
    outfile.ffln("*  for safety calculations.                                            *");
    outfile.ffln("*                                                                      *");
    outfile.ffln("************************************************************************");
  }

  /**
   * Centres s in a 72-wide box with 70 inner columns. Example: a length of 24 gives 23 spaces on
   * each side. A length of 25 gives 22 on each side plus one extra on the left. Text longer than
   * 70 gets no padding and pushes the right border out.
   */
  public static void printInBox(LimitedPrintStream pps, String s) throws Exception {
    int len = 72;
    pps.ffln(" ");
    for (int i = 0; i < len; ++i) {
      pps.ff("*");
    }
    pps.ff("\n*");
    for (int i = 0; i < len - 2; ++i) {
      pps.ff(" ");
    }
    pps.ff("*\n*");
    for (int i = 0; i < (len - 2 - s.length()) / 2; ++i) {
      pps.ff(" ");
    }
    if (2 * (s.length() / 2) != s.length()) {
      pps.ff(" ");
    }
    pps.ff(s);
    for (int i = 0; i < (len - 2 - s.length()) / 2; ++i) {
      pps.ff(" ");
    }
    pps.ff("*\n*");
    for (int i = 0; i < len - 2; ++i) {
      pps.ff(" ");
    }
    pps.ff("*\n");
    for (int i = 0; i < len; ++i) {
      pps.ff("*");
    }
    pps.ffln(" ");
  }

  /**
   * Marks every case converged first so the final rows take the converged branches, with averages
   * only and no per-generation k.
   */
  public void printResults() throws Exception {
    printInBox(outfile, "--- FINAL STATISTICS ---");
    for (int lat = 0; lat < perturbations; ++lat) {
      converged[lat] = true;
    }
    printGenerationResults("FINAL");
    if (lpw != null) {
      printGenerationResultsToWindow("FINAL", lpw);
    }
    if (debug) {
      screen.ffln(" check k =" + keffAverage[0] + " +/- " + keffSD[0]);
    }
    if (debug) {
      nuTally.print(screen);
    }
    if (debug) {
      lethTally.print(screen);
    }
    double alf = lethTally.getAverage();
    double alfSD = lethTally.getSD();
    // The average lethargy is relative to etop, so EALF = etop·exp(-alf). Example: etop 2e7 and
    // alf ln(1000) give 2e4. The SD is taken as the one-sided shift to exp(-alf + alfSD), so it is
    // not symmetric.
    double ealf = etop * Math.exp(-alf);
    double ealfSD = (etop * Math.exp(-alf + alfSD)) - ealf;
    if (debug) {
      screen.println(" EALF " + ealf + " +/- " + ealfSD);
    }
    double nubar = nuTally.getAverage();
    double nubarSD = nuTally.getSD();
    if (debug) {
      screen.println(" nubar is " + nubar + " +/- " + nubarSD);
    }
    if (debug) {
      screen.ffln("\n\n");
    }
    // k + 2 sigma is reported as the upper value. Absorption and leakage tallies are divided by
    // the average k of case 0, and the mean free path tally is divided by the flux average.
    screen.wysiwyg(1, "Formats", jar, title,
        keffAverage[0], keffSD[0], keffAverage[0] + 2.0 * keffSD[0],
        ealf, ealfSD, nubar, nubarSD,
        fissileMaterialMFP.getAverage() / fissileMaterialFlux.getAverage(),
        fissileMaterialMFP.getSD() / fissileMaterialFlux.getAverage(),
        fissileMaterialAbsorption.getAverage()/keffAverage[0],
       fissileMaterialAbsorption.getSD()/keffAverage[0],
        netLeak.getAverage()/keffAverage[0],
        netLeak.getSD()/keffAverage[0],
        outLeak.getAverage()/keffAverage[0],
        outLeak.getSD()/keffAverage[0],
        inLeak.getAverage()/keffAverage[0],
        inLeak.getSD()/keffAverage[0]);
    screen.wysiwyg(2, "Formats", jar, elapsedTime / 60.0);
    outfile.ffln("\n\n");
    outfile.wysiwyg(1, "Formats", jar, title,
        keffAverage[0], keffSD[0], keffAverage[0] + 2.0 * keffSD[0],
        ealf, ealfSD, nubar, nubarSD,
        fissileMaterialMFP.getAverage() / fissileMaterialFlux.getAverage(),
        fissileMaterialMFP.getSD() / fissileMaterialFlux.getAverage(),
        fissileMaterialAbsorption.getAverage()/keffAverage[0],
       fissileMaterialAbsorption.getSD()/keffAverage[0],
        netLeak.getAverage()/keffAverage[0],
        netLeak.getSD()/keffAverage[0],
        outLeak.getAverage()/keffAverage[0],
        outLeak.getSD()/keffAverage[0],
        inLeak.getAverage()/keffAverage[0],
        inLeak.getSD()/keffAverage[0]);
    outfile.wysiwyg(2, "Formats", jar, elapsedTime / 60.0);
    if (lpw != null) {
      lpw.ffln("\n\n");
      lpw.wysiwyg(1, "Formats", jar, title,
          keffAverage[0], keffSD[0], keffAverage[0] + 2.0 * keffSD[0],
          ealf, ealfSD, nubar, nubarSD,
          fissileMaterialMFP.getAverage() / fissileMaterialFlux.getAverage(),
          fissileMaterialMFP.getSD() / fissileMaterialFlux.getAverage(),
        fissileMaterialAbsorption.getAverage()/keffAverage[0],
       fissileMaterialAbsorption.getSD()/keffAverage[0],
        netLeak.getAverage()/keffAverage[0],
        netLeak.getSD()/keffAverage[0],
        outLeak.getAverage()/keffAverage[0],
        outLeak.getSD()/keffAverage[0],
        inLeak.getAverage()/keffAverage[0],
        inLeak.getSD()/keffAverage[0]);
      lpw.wysiwyg(2, "Formats", jar, elapsedTime / 60.0);
    }
  }

  /**
   * Takes the most recently pushed particle, since Stack is last-in first-out. An empty bank makes
   * pop throw. Converged cases keep their current weights, and a true return from setLocal is
   * turned into a NonfatalException.
   */
  public void readParticleFromBank() throws Exception {
    nbi = (NeutronBankItem) bank.pop();
    
    for( int i=0; i<perturbations; ++i ){
      if( !converged[i] )
        weight[i] = ((NeutronBankItem)nbi).weight[i];
    }


    g = ((NeutronBankItem) nbi).group;
    x = ((NeutronBankItem) nbi).x;
    y = ((NeutronBankItem) nbi).y;
    z = ((NeutronBankItem) nbi).z;
    mu = ((NeutronBankItem) nbi).mu;
    eta = ((NeutronBankItem) nbi).eta;
    xsi = ((NeutronBankItem) nbi).xsi;

    if (setLocal()) {
      throw new NonfatalException("Non-fatal error occured in setLocal.");
    }

    if (debug) {
      screen.ffln(" Reading bank parameters: ");
      for (int wgt = 0; wgt < wt.length; ++wgt) {
        screen.ffln(" wt @ii @.fffff ", wgt, wt[wgt]);
      }
      screen.ffln(" g @ii ", g);
      screen.ffln(" x y z @ff.fff @ff.fff @ff.fff ", x, y, z);
      screen.ffln(" mu eta xsi @f.fffff @f.fffff @f.fffff ", mu, eta, xsi);
      screen.ffln(" in unit @sssssssssssss ", currentUnit.name);
      screen.ffln(" in cell @iii ", currentCell.number);
      currentHole.print(screen);
      currentCell.print(screen);
    }
  }
}

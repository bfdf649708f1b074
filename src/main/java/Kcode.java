/**
 * Holds four settings, nsk, ngen, npg and sigmaDesired, with preset defaults.
 */
class Kcode {

    int nsk = 3;
    int ngen = 203;
    int npg = 1000;
    double sigmaDesired = 0.0;
}

/**
 * Groups three coordinate arrays x, y and z, none allocated here.
 */
class Ksrc {

    double x[], y[], z[];
}

/** Names a nuclide by its ZA number as z.dat spells it, e.g. 92235 gives U-235. */
public class IsotopeName {
	public String findName(int za) {
		try {
			// za % 1000000 keeps the last six digits, so a prefixed id such as 1092235 is named as
			// 92235.
			return DrawnLine.words(za % 1000000);
		} catch (Exception e) {
			// A composition card takes the bare ZA number as well.
			return "" + za;
		}
	}
}

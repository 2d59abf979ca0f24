package lanleTro.cs;

import lanleTro.cs.ellipsoids.Ellipsoid;

import java.util.ArrayList;

/*
=====================================================================

	This class implements geocentric transforms that rely on
	ellipsoid definitions.

=====================================================================
*/
	
public class GeocentricTransform {

	/**
	 * Angles in these transforms are degrees and lengths are in the ellipsoid's units. a and b
	 * must be positive, or e2 and ep2 become NaN or infinite.
	 */
	protected double MAX_ERROR = .01;	
	/**
	 * Cosine of 67.5 degrees. The inverse uses it to pick a height formula that never divides by a
	 * small cosine near the poles.
	 */
	protected double COS_67P5 = .38268343236508977;  
	/**
	 * Scales z only for the first auxiliary latitude estimate in the inverse transform.
	 */
	protected double AD_C = 1.0026000; 

	/**
	 * In this class getDimSource returns 2, so height is read only where a subclass reports three
	 * or more dimensions.
	 */
	protected boolean hasHeight = false;
	protected double a;
	protected double b;
	protected double a2;
	protected double b2;
	protected double e2;
	protected double ep2;

	/**
     	Construct a geocentric transformation with the prime meridian at  
         Greenwich.
     	@param ellipsoid The ellipsoid to used in geocentric transformations.
     	@see Ellipsoid
	*/
	public GeocentricTransform(Ellipsoid ellipsoid) {
		double semiMajor = ellipsoid.getSemiMajorAxis();
	    	double semiMinor = ellipsoid.getSemiMinorAxis();
	    	a = semiMajor;   // sets a; in meters
	    	b = semiMinor;   // sets b; in meters
	    	a2 = a*a;    // sets a^2; in meters^2
	    	b2 = b*b;    // sets b^2; in meters^2
	    	// For a = 6378137 and b = 6356752.314, e2 is about 0.0066944 and ep2 about 0.0067395.
	    	// A sphere gives 0 for both.
	    	e2 = (a2-b2)/a2;  // sets e^2; dimensionless
	    	ep2 = (a2-b2)/b2; // sets e'^2; used by the inverse transform
	}

	public int getDimSource() {
		return 2; // Input dimension; does not include the height parameter.
	}

	/** 
	    This geocentric class' version of the <code>transform</code> method.
	    @param srcPts an array of source coordinates; first component is longitude, second component is latitude and third (when present) component is height.
	    @param srcOff where to start in the source array.
	    @param dstPts variables to put destination points into.
	    @param dstOff Where to start storing the first point in <code>dstPts</code>.
	    @param numPts How many source points to convert.
	*/
	public void transformGeocentric(ArrayList<Double> srcPts, int srcOff, ArrayList<Double> dstPts, int dstOff, int numPts)
	{ // transformGeocentric

		int numPtsB = numPts;
		int srcOffB = srcOff;
		int dstOffB = dstOff;

		int step = 0;
		int dims = getDimSource();
		// This overwrites the field on every call. The second overload uses its own flag instead.
		hasHeight = dims >= 3;
		int dstStep = 0;

		// Source and destination overlap: walk the points backwards
		if ((srcPts == dstPts)
			&& srcOffB < dstOffB
			&& (((numPtsB)*(dims) + srcOffB) > dstOffB)) {

			// The assignment inside sets step to minus the values read per point, and it is then
			// doubled. With 3 points and no height, the source moves forward by 4 and the
			// destination by 6, step becomes -4 and dstStep -6.
			dstOffB += ((numPtsB)-1)*3;
			srcOffB -= (((numPtsB)-1)*(step = -(hasHeight ? 3 : 2)));
			step *= 2;
			dstStep = -6;
		}

		// Runs numPts times. A zero or negative count writes nothing.
		while (--(numPtsB) >= 0) {

		  double L = Utils.degrees2radians(srcPts.get(srcOffB++).doubleValue());  // longitude
		  double P = Utils.degrees2radians(srcPts.get(srcOffB++).doubleValue());  // latitude
		  double H = 0.0; // height
		  if (hasHeight) {
		  	H = srcPts.get(srcOffB++).doubleValue();
		  }
		  double c = Math.cos(P);
		  double s = Math.sin(P);
		  // Prime vertical radius. It equals a at the equator and a*a/b at the poles.
		  double rn = (a) / Math.sqrt(1.0 - (e2 * (s * s)));

		  // Overwrites an existing element, or appends when writing at the end. A dstOffB beyond
		  // the list size makes add throw IndexOutOfBoundsException.
		  if (dstOffB < dstPts.size()) {
			  dstPts.remove(dstOffB);
		  }
		  dstPts.add(dstOffB++, Double.valueOf((rn+H)*c*Math.cos(L))); // x
		  if (dstOffB < dstPts.size()) {
			  dstPts.remove(dstOffB);    
		  }
		  dstPts.add(dstOffB++, Double.valueOf((rn+H)*c*Math.sin(L))); // y
		  if (dstOffB < dstPts.size()) {
			  dstPts.remove(dstOffB);
		  }
		  // At latitude 90 with no height this gives b, so a pole maps to (0, 0, b). Latitude 0,
		  // longitude 0 maps to (a, 0, 0).
		  dstPts.add(dstOffB++, Double.valueOf(((1-e2)*rn+H)*s));  // z

		  srcOffB += step;
		  dstOffB += dstStep;
		}

	} // transformGeocentric

	/**
 	This geocentric class' version of the <code>transform</code> method.
     	@param srcPts array of source coordinates; first component is longitude, second component is latitude and third component is height when hasHeight is true and the source dimension allows it.
     	@param srcOff where to start in the source array.
     	@param dstPts variables to put destination points into; stored as x, y and z.
     	@param dstOff Where to start storing the first point in dstPts.
     	@param numPts How many source points to convert.
     	@param hasHeight whether the source points carry a height.
	*/
	
	public void transformGeocentric(ArrayList<Double> srcPts, int srcOff, ArrayList<Double> dstPts, int dstOff, int numPts, boolean hasHeight)
	{ // transformGeocentric

		int numPtsB = numPts;
		int srcOffB = srcOff;
		int dstOffB = dstOff;

		int step = 0;
		int dims = getDimSource();      
		// The parameter shadows the field. Height is read only when the flag is set and the
		// dimension allows it, and the field is left unchanged.
		boolean hh = (dims >= 3 && hasHeight);
		int dstStep = 0;

		// Source and destination overlap: walk the points backwards
		if ((srcPts == dstPts)
			&& srcOffB < dstOffB
			&& (((numPtsB)*(dims) + srcOffB) > dstOffB)) {

			dstOffB += ((numPtsB)-1)*3;
			srcOffB -= (((numPtsB)-1)*(step = -(hh ? 3 : 2)));
			step *= 2;
			dstStep = -6;
		}

		while (--(numPtsB) >= 0) {

			double L = Utils.degrees2radians(srcPts.get(srcOffB++));  // longitude
			double P = Utils.degrees2radians(srcPts.get(srcOffB++));  // latitude
			double H = 0.0; // height
			if (hh) {
				H = srcPts.get(srcOffB++);
			}

			double c = Math.cos(P);
            double s = Math.sin(P);
            double rn = (a) / Math.sqrt(1.0 - (e2 * (s * s)));

            if (dstOffB < dstPts.size()) {
                 dstPts.remove(dstOffB);
            }
            dstPts.add(dstOffB++, Double.valueOf((rn+H)*c*Math.cos(L))); // x
            if (dstOffB < dstPts.size()) {
                 dstPts.remove(dstOffB);
            }
            dstPts.add(dstOffB++, Double.valueOf((rn+H)*c*Math.sin(L))); // y
            if (dstOffB < dstPts.size()) {
                 dstPts.remove(dstOffB);
            }
            dstPts.add(dstOffB++, Double.valueOf(((1-e2)*rn+H)*s));  // z
 
            srcOffB += step;
            dstOffB += dstStep;
		}

	} // transformGeocentric
	

	/**
     	This geocentric class' version of the inverse <code>transform</code> method.
     	@param srcPts an array of geocentric point coordinates, stored as x, y and z.
     	@param srcOff where to start in the source array.
     	@param dstPts an array to put the geographic coordinates into; stored as (0) longitude, (1) latitude and (2) height when hasHeight is true, otherwise it is not included.
     	@param dstOff Where to start storing the first point in dstPts.
     	@param numPts How many source points to convert.
	*/
	public void transformGeocentric_inverse(ArrayList<Double> srcPts, int srcOff, ArrayList<Double> dstPts, int dstOff, int numPts) {
		// Calculate longitude, latitude and height from geocentric coordinates x, y, z
		
		int numPtsB = numPts;
		int srcOffB = srcOff;
		int dstOffB = dstOff;

		int step = 0;
		int dims = getDimSource();
		hasHeight = dims >= 3;
		boolean hh = hasHeight;
		int dstStep = 0;
		
		// Source and destination overlap: walk the points backwards
		if ((srcPts == dstPts)
			&& srcOffB < dstOffB
			&& (((numPtsB)*(dims) + srcOffB) > dstOffB)) {

			dstOffB -= (((numPtsB)-1)*(dstStep = -(hh ? 3 : 2)));
			srcOffB += ((numPtsB)-1)*3;
			dstStep *= 2;
			step = -6;
		}

		// Three values (x, y, z) are always read per point, but only two or three are written,
		// whatever dims says.
		while (--(numPtsB) >= 0) {
			// Store in temp variables so source and target may be the same list
			double x = srcPts.get(srcOffB++);
			double y = srcPts.get(srcOffB++);
			double z = srcPts.get(srcOffB++);

			boolean doH = hh;

			double W2 = x*x + y*y;    // Square of distance from Z axis
			double W = Math.sqrt(W2);  // distance from Z axis

			// First determine longitude, in the range -180 to 180 degrees
			double L = Utils.radians2degrees(Math.atan2(y, x));

			// first we need to make an intial approximation for P
			// use B0 as the auxiliary latitude
			// and P1 as the final approximation
			double T0 = z*AD_C;

			// Auxiliary parameter
			double S0 = Math.sqrt(T0*T0 + W2);

			// Sine of B0, the auxiliary latitude
			double Sin_B0 = T0/S0;

			// Cosine of B0, the auxiliary latitude
			double Cos_B0 = W / S0;

			double Sin3_B0 = Sin_B0*Sin_B0*Sin_B0;

			// This is a single correction from the auxiliary latitude; no further iteration is
			// made.
			double T1 = z + b * ep2 * Sin3_B0;

			double Sum = W - a * e2 * (Cos_B0 * Cos_B0 * Cos_B0);

			double S1 = Math.sqrt(T1*T1 + Sum * Sum);

			double Sin_p1 = T1/S1;

			// At the origin S0 is zero and every value from here on is NaN. On the polar axis
			// Cos_p1 is 0, so atan of the infinite ratio gives plus or minus 90.
			double Cos_p1 = Sum/S1;

			// calculate the latitude
			double P = Utils.radians2degrees(Math.atan(Sin_p1 / Cos_p1));

			if (dstOffB < dstPts.size()) {
                dstPts.remove(dstOffB);
			}
		    dstPts.add(dstOffB++, Double.valueOf(L));
		    if (dstOffB < dstPts.size()) { 
                dstPts.remove(dstOffB);
            }
            dstPts.add(dstOffB++, Double.valueOf(P));

           	if (doH) {
           		double H;
           		double Rn = a / Math.sqrt(1.0-e2*(Sin_p1*Sin_p1));
           		// Within 67.5 degrees of the equator the height comes from the distance to the
           		// axis. Nearer the poles it comes from z, where the sine is large.
           		if (Cos_p1 >= COS_67P5) {
           			H = W / Cos_p1 - Rn;
           		} else if (Cos_p1 <= -COS_67P5) {
           			H = W / -Cos_p1 - Rn;
           		} else {
           			// Follows from z = ((1 - e2) * Rn + H) * sin(latitude) in the forward
           			// transform.
           			H = z / Sin_p1 + Rn*(e2 - 1.0);
           		}
           		if (hasHeight) {
           			if (dstOffB < dstPts.size()) {
                    	dstPts.remove(dstOffB);
                    }
           			dstPts.add(dstOffB++, Double.valueOf(H));
           		}
           	}
		   	
		   	srcOffB += step;
		   	dstOffB += dstStep;
		}

	}

}

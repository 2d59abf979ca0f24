/*
 * Projects geographic coordinates to Transverse Mercator grid coordinates and back, on a sphere or
 * an ellipsoid as isSpherical selects. The constructor derives ak0, esp and the en0..en4 series
 * coefficients from the parent's axes, es and scale factor. transformUTM and inverseTransformUTM
 * read these together with centralMeridian, centralLatitude and the false offsets. mlfn supplies
 * the meridional distance that both ellipsoidal paths need; angles are in radians.
 */
package lanleTro.cs.projection;

import lanleTro.cs.Point2D_Double;

public class TransverseMercatorProjection extends MapProjection {

	//=========================================================================
	static double FC1 = 1.;
	/**
	 * FCn equals 1/(n(n-1)) for n from 2, e.g. FC4 = 1/12 and FC8 = 1/56.
	 */
	static double FC2 = .5;
	static double FC3 = .16666666666666666666;
	static double FC4 = .08333333333333333333;
	static double FC5 = .05;
	static double FC6 = .03333333333333333333;
	static double FC7 = .02380952380952380952;
	static double FC8 = .017857142857142856;
	static double EPS10 = 1.e-10;
	static double EPS11 = 1.e-11;
	/**
	 * Semi-major axis times scale factor; every projected distance is scaled by it.
	 */
	protected double ak0;
	protected double esp;
	/**
	 * Coefficients of the meridional-distance series, each a polynomial in es, computed once so
	 * mlfn only evaluates them.
	 */
	protected double  en0, en1, en2, en3, en4;
	//=========================================================================
	
	public TransverseMercatorProjection(Projection projection ) { 
		 super(projection );
		
		double C00 = 1.0, C02 = 0.25, C04 = 0.046875, C06 = 0.01953125;
		double C08 = 0.01068115234375, C22 = 0.75, C44 = 0.46875;
		double C46 = 0.013020833333333334, C48 = 0.007120768229166667;
		double C66 = 0.3645833333333333, C68 = 0.005696614583333333;
		double C88 = 0.3076171875;

		double t;
		
		t=es*es; // es2=es^2
		ak0 = semiMajor * scaleFactor;
		// esp is zero when semiMajor equals semiMinor, which drops every n term from
		// the series.
		esp = (semiMajor*semiMajor / (semiMinor*semiMinor)) - 1.0;

		// Horner form; en2..en4 take further powers of es through t, which holds es squared and
		// then es cubed.
		en0 = C00 - es * (C02 + es * (C04 + es * (C06 + es * C08)));
		en1 = es * (C22 - es * (C04 + es * (C06 + es * C08)));
		en2 = (C44 - es * (C46 + es * C48)) * t;
		t *= es;
		en3 = (C66 - es * C68) * t;
		en4 = C88 * (t * es);
	}

	//=========================================================
	// Meridional distance for the latitude phi, given its sine and cosine
	public double   mlfn(double phi, double sphi, double cphi) {
	    // The parameters are reused: cphi becomes sin·cos and sphi becomes sin², the form the
	    // series needs.
	    cphi *= sphi;
	    sphi *= sphi;
	    return(en0 * phi - cphi * (en1 + sphi * (en2 + sphi * (en3 +
	        sphi *  en4))));
	}
	//=========================================================================
	
	  @Override
	  public Point2D_Double transformUTM(double x, double y) {
			double t,al,als,n,temp;
		    
		    double projX, projY;
		    
		    // Tested on the input latitude; it only prints a message and the
		    // projection still runs.
		    if ( Math.abs(y) > (Math.PI/2 - EPS ) ) {
		    	System.out.println("ERROR: TransverseMercatorProjection::transform ERROR_POLE_PROJECTION");
		    }
		    // x becomes longitude relative to the central meridian, the Δλ the series below use.
		    x -= centralMeridian;
			double sinphi = Math.sin(y);
			double cosphi = Math.cos(y);
		    if (isSpherical) {
		        al = cosphi * Math.sin(x);
		        if ( Math.abs(Math.abs(al) - 1.) <= EPS10 ) {
		        	System.out.println("ERROR: TransverseMercatorProjection::transform ERROR_VALUE_TEND_TOWARD_INFINITY");
		        }
		        // Example: at the central meridian al is 0, so log(1) gives a projX of 0.
		        projX = .5 * ak0 * Math.log((1. + al) / (1. - al));
		        al = (Math.cos(x) * cosphi) / Math.sqrt(1. - al * al); 
		        temp = Math.abs(al);
			    if (temp >= 1.) {
			        if (temp - 1. >   EPS10 ) {
			        	System.out.println("ERROR: TransverseMercatorProjection::transform ERROR_VALUE_TEND_TOWARD_INFINITY 2");
			        }
			        else al = 0;
			    } else al = Math.acos(al);

			    // acos gives 0..pi, so the hemisphere sign comes from the input latitude.
			    if (y<0.) al=-al;
	        	projY = ak0 * (al - centralLatitude);
		       
		    } else {
		    	 
		        // t is the tangent, then squared; near a pole, where cosphi is at most EPS10, it
		        // is forced to 0 so nothing is divided by zero.
		        if (Math.abs(cosphi) > EPS10) t = sinphi / cosphi;
		        else t = 0.;
		        t *= t;
		        al = cosphi * x;
		        // als is taken before the division, so it stays (cosφ·Δλ)² while al gains the
		        // 1/sqrt(1 - es·sin²φ) factor.
		        als = al * al;
		        al /= Math.sqrt(1. - es * sinphi *  sinphi);
		        n = esp * cosphi *  cosphi;
		        projX = ak0 * al * (FC1 + FC3 * als * (1.-t + n + FC5 * als * (5. + t * (t-18.) + n *
		            (14.-58.*t) + FC7 * als * (61. + t * (t * (179. - t) - 479.))) ));
		        // Subtracting the central latitude's meridional distance puts northing zero there:
		        // at the central meridian and latitude al is 0 and both mlfn terms cancel, so the
		        // point maps to (falseEasting, falseNorthing).
		        projY = ak0 * (mlfn(y, sinphi, cosphi) - mlfn(centralLatitude, Math.sin(centralLatitude), Math.cos(centralLatitude)) + sinphi*al*x* FC2 * (1.+ FC4 * als * (5.-t+ n*(9.0+4.0 * n ) + FC6 * als
		            * (61.+t* (t-58.)+ n*  (270.-330.*t)+ FC8 * als *(1385.+ t * (t * (543.-t)-3111.))) )));
		        
		        
		    }
		    
		    projX = projX + this.falseEasting ;
		    projY = projY + this.falseNorthing;
		    
		    return  new Point2D_Double(projX, projY);
		    }
	//=======================================================
	  @Override
	  public Point2D_Double inverseTransformUTM(double x, double y) {

		  double lat, lon;

		  double con, cosphi, den, d, ds, sinphi, t;
		  double n;
		  
		  // The false offsets come off first so that both branches work from the projection's own
		  // origin.
		  y-=falseNorthing;
		  x-=falseEasting;
		  
		  	if (isSpherical) {
		  		  // Undoes the central-latitude shift of the forward spherical path before
		  		  // latitude is recovered from cos(y/ak0).
		  		  y += ak0 * centralLatitude;
		  		  con = Math.exp(x / ak0);
		          den = .5 * (con - 1. / con);
		          con = Math.cos(y / ak0);
		          lat = Math.asin(Math.sqrt((1. - con * con) / (1. + den * den)));
		          lon = ( Math.abs(den) <= EPS10 && Math.abs(con) <= EPS10  )  ? centralMeridian : (Math.atan2(den, con) + centralMeridian);
		          // asin of a square root is never negative here, so the sign is restored from y.
		          if (y < 0.) lat = -lat;
		    	 
		  	} else {
		  		  // d is the target meridional distance, and lat starts from d itself as its first
		  		  // guess.
		  		  d = y / ak0 + mlfn(centralLatitude, Math.sin(centralLatitude), Math.cos(centralLatitude));
		          lat = d;
		          t = 1. -es;
		          int i=10;
		          // Newton iteration on the meridional distance
		          do {
		              i--;
		              // After ten steps the counter prints a message and stops the loop; otherwise
		              // the loop exits once a step is below EPS11.
		              if (i < 0) {
		                System.out.println("ERROR: TransverseMercatorProjection::inverseTransform ERROR_NO_CONVERGENCE");
		                break;
		              }
		              double s = Math.sin(lat);
		              den = 1. - es * s * s;
		              // Newton step: the residual in meridional distance divided by its derivative
		              // (1 - es)/(1 - es·sin²φ)^1.5, with t holding 1 - es.
		              den = (mlfn(lat, s, Math.cos(lat)) - d)
		                  / (t * den * Math.sqrt(den));
		              lat -= den;
		          } while (!(Math.abs(den) < EPS11));
		          // Results on or past a pole snap to ±pi/2 by the sign of d, with the central
		          // meridian as longitude.
		          if (Math.abs(lat) >= (Math.PI/2)) {
		              lat = d < 0. ? -(Math.PI/2) : (Math.PI/2);
		              lon = centralMeridian;
		          } else {
		              sinphi = Math.sin(lat);
		              cosphi = Math.cos(lat);
		              if (Math.abs(cosphi)> EPS10 ) { t = sinphi /cosphi; } else t =0.;
		              n = esp * cosphi * cosphi;
		              con = 1. - es * sinphi * sinphi;
		              d = x * Math.sqrt(con) / ak0;
		              con *= t;
		              t *= t;
		              ds = d * d;
		              // The footpoint latitude is corrected by a series in ds, the squared scaled
		              // easting; the longitude below uses the same ds.
		              lat -= con * ds / (1. - es) * FC2 * (1. - ds * FC4 * (5. + t * (3. - 9. * n) +
		                   (1. - 4. * n) * (n) - ds * FC6 * (61. + t *
		                      (90. - 252. * (n) + 45. * t) +
		                      46. * n - ds * FC8 *
		                      (1385. + t * (3633. + t * (4095. + 1574. * t))))));
		              lon = (FC1 - ds * FC3 * (1. + 2. * t + n - ds * FC5 * (5. + t *
		                      (28. + 24. * t + 8. * n) + 6. * n - ds * FC7 *
		                      (61. + t * (662. + t * (1320. + 720. * t)))))) * d / cosphi
		                      + centralMeridian;
		          }
		  	}
		  	// Longitude comes first, matching the (x, y) = (longitude, latitude) order that
		  	// transformUTM takes.
		  	return new Point2D_Double(lon, lat);
	}

	
	
}

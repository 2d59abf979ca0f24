/*
 * Converts single points between a fixed set of coordinate systems named by EPSG codes: geographic
 * ETRS89, WGS84 and ED50, northern UTM zones on ETRS89 and ED50, NTF Lambert 27572 and spherical
 * Mercator 900913. Static fields, built top to bottom, hold the datums, ellipsoids, projection
 * parameter sets, projection objects, shift matrices and geocentric transforms that every method
 * shares. Each transformA_B method chains the same steps: an inverse map projection, a step to
 * geocentric coordinates on the source ellipsoid, an optional matrix shift, a step back to
 * geographic coordinates on the target ellipsoid, and a forward projection. coordTransform picks a
 * method from the two code strings, and getZona turns a UTM code into the zone number that the
 * zone lookups map to a prebuilt projection.
 */
package lanleTro.cs;

import lanleTro.cs.datum.DatumType_classic;
import lanleTro.cs.datum.HorizontalDatum;
import lanleTro.cs.ellipsoids.Ellipsoid;
import lanleTro.cs.ellipsoids.Ellipsoid_FlattenedSphere;
import lanleTro.cs.ellipsoids.Ellipsoid_WGS84;
import lanleTro.cs.projection.LambertConformalProjection;
import lanleTro.cs.projection.MapProjection;
import lanleTro.cs.projection.Projection;
import lanleTro.cs.projection.TransverseMercatorProjection;
import lanleTro.units.Unit_metre;

import java.util.ArrayList;

/**
 * Clase centralizada para las funciones que necesita la libreria
 */

public class Utils{


	// Valores comunes a varias funciones Lambert 27572
	public static double centralMeridianNTF 		= 2.337229167;
	/**
	 * These NTF values are read once, when projectionLambert is built further down. Reassigning
	 * these public fields later does not change that projection, because the doubles were passed
	 * by value when it was constructed.
	 */
	public static double centralLatitudeNTF 		= 46.8;

	/**
	 * The Projection constructor takes false northing before false easting, so keep this order
	 * when adding new projections. The UTM sets below follow the same order.
	 */
	public static double falseNorthingNTF			= 2.2E06;
	public static double falseEastingNTF			= 600000.0;
		
	/**
	 * Passed as the last constructor argument of projectionLambert. The UTM projections use
	 * scaleFactor instead, so changing this value affects only the Lambert projection.
	 */
	public static double scaleFactorNTF				= 0.99987742;

	// Vectores para la transformacion NTF->WGS84
	public static WGS84ConversionInfo ntfAwgs84 	= new WGS84ConversionInfo(168.0, -60.0, 320.0, 0.0, 0.0, 0.0, 0.0);

	// Datum y elipsoide para Lambert 27572
	public static HorizontalDatum datumNTF			= new HorizontalDatum("Nouvelle Triangulation Francaise Paris",
														new DatumType_classic(),
														Ellipsoid_FlattenedSphere.getInstance("Clarke 1880", 6378249.2, 293.4660212936269, new Unit_metre()),
														ntfAwgs84);
	/**
	 * Taken from datumNTF, so it must stay below that field. Java runs static initializers in
	 * textual order, and moving a field above one it uses either fails to compile or reads a null
	 * or zero default. This ellipsoid feeds both projectionLambert and gt_ntf.
	 */
	public static Ellipsoid ellipsoidNTF			= datumNTF.getEllipsoid();

	// Lambert 27572: Proyeccion
    public static Projection projectionLambert 		= new Projection("Lambert Conformal Conic", "Lambert",
    													ellipsoidNTF.getSemiMinorAxis(), ellipsoidNTF.getSemiMajorAxis(), 
    													falseNorthingNTF, falseEastingNTF,
    													centralMeridianNTF, centralLatitudeNTF,
    													scaleFactorNTF);
    /**
     * The only Lambert projection object here. The *_27572 methods call its transform and the
     * 27572_* methods call its inverseTransform, always with the "LAMBERT" tag.
     */
    public static LambertConformalProjection ntf_LCProjection = new LambertConformalProjection(projectionLambert);
    
    /**
     * Geocentric transform on the NTF ellipsoid. Every Lambert chain passes through it, between
     * the Lambert projection and one of the NTF2WGS84 matrices.
     */
    public static GeocentricTransform gt_ntf		= new GeocentricTransform(ellipsoidNTF);



    // Valores comunes a varias funciones UTM
    // Meridiano central de cada zona: -183 + zona*6 grados respecto a Greenwich
    // Zona 28
    public static int zona28 						= 28;
    /**
     * Worked value: -183 + 28*6 = -15 degrees. zona28 is an int while the other zones are doubles,
     * but the int is promoted when multiplied by 6.0, so the result is the same kind of value.
     */
    public static double centralMeridian28			= -183.0+zona28*6.0;
    // Zona 29
    public static double zona29 					= 29.0;
    /**
     * Zone 29 gives -183 + 174 = -9 degrees.
     */
    public static double centralMeridian29			= -183.0+zona29*6.0;
    // Zona 30
    public static double zona30 					= 30.0;
    /**
     * Zone 30 gives -3 degrees. This zone's projections are also what both zone lookups return for
     * any zone they do not list.
     */
    public static double centralMeridian30			= -183.0+zona30*6.0;
    // Zona 31
    public static double zona31 					= 31.0;
    /**
     * Zone 31 gives +3 degrees, the first zone east of Greenwich in this set.
     */
    public static double centralMeridian31			= -183.0+zona31*6.0;
    // Zona 32
    public static double zona32 					= 32.0;
    public static double centralMeridian32			= -183.0+zona32*6.0;
    // Zona 33
    public static double zona33 					= 33.0;
    public static double centralMeridian33			= -183.0+zona33*6.0;
    // Zona 34
    public static double zona34 					= 34.0;
    public static double centralMeridian34			= -183.0+zona34*6.0;
    // Zona 35
    public static double zona35 					= 35.0;
    public static double centralMeridian35			= -183.0+zona35*6.0;
    // Zona 36
    public static double zona36 					= 36.0;
    public static double centralMeridian36			= -183.0+zona36*6.0;
    // Zona 37
    public static double zona37 					= 37.0;
    public static double centralMeridian37			= -183.0+zona37*6.0;
    // Zona 38
    public static double zona38 					= 38.0;
    /**
     * Zone 38 gives -183 + 228 = 45 degrees, the easternmost meridian prepared here.
     */
    public static double centralMeridian38			= -183.0+zona38*6.0;

    /**
     * Shared by all 22 UTM projections below, 11 on ETRS89 and 11 on ED50.
     */
    public static double centralLatitude			= 0.0;

    /**
     * Both false offsets are shared by every UTM projection. A central-meridian point on the
     * equator therefore projects to easting 500000 and northing 0.
     */
    public static double falseNorthing				= 0.0;
    public static double falseEasting				= 500000.0;
    
    /**
     * Shared by all UTM projections. The Lambert projection uses scaleFactorNTF instead.
     */
    public static double scaleFactor				= 0.9996;



    // Parametros de transformacion para pasar datum ED50 a datum WGS84
    public static WGS84ConversionInfo ed50Awgs84	= new WGS84ConversionInfo(-84.0, -107.0, -120.0);
 
    // Datum y elipsoide para UTM ED50
    public static HorizontalDatum horizDatum 		= new HorizontalDatum("European Datum 50", new DatumType_classic(),
														Ellipsoid_FlattenedSphere.getInstance("International 1924", 6378388., 297.0, new Unit_metre()),
														ed50Awgs84);
	/**
	 * Pulled from horizDatum and declared after it for the same initialization-order reason. It
	 * feeds the 11 ED50 projections and gt_ed50.
	 */
	public static Ellipsoid ed50					= horizDatum.getEllipsoid();

    // Datum y elipsoide para UTM ETRS89
    public static HorizontalDatum horizDatum2		= new HorizontalDatum("European Terrestrial Reference System", new DatumType_classic(),
														Ellipsoid_FlattenedSphere.getInstance("GRS 1980", 6378137.0, 298.257222, new Unit_metre()),
														new WGS84ConversionInfo());// sin parametros de desplazamiento respecto a WGS84
	/**
	 * GRS 1980 ellipsoid taken from horizDatum2. It feeds the ETRS89 projections and gt_etrs89,
	 * and that transform is also the target ellipsoid whenever a chain ends in ETRS89.
	 */
	public static Ellipsoid ellipsoidETRS89			= horizDatum2.getEllipsoid();
    


	// Proyecciones UTM sobre el elipsoide ETRS89
    public static Projection projectionZone28_etrs89 	= new Projection(
    													"ETRS89 / UTM Norte", "Transverse_Mercator",
    													ellipsoidETRS89.getSemiMinorAxis(), ellipsoidETRS89.getSemiMajorAxis(),
    													falseNorthing, falseEasting,
    													centralMeridian28, centralLatitude,
    													scaleFactor);
    /**
     * Like the zone 28 set above, each ETRS89 zone differs from its neighbours only in the central
     * meridian. The semi-minor axis is passed before the semi-major axis.
     */
    public static Projection projectionZone29_etrs89 	= new Projection(
    													"ETRS89 / UTM Norte", "Transverse_Mercator",
    													ellipsoidETRS89.getSemiMinorAxis(), ellipsoidETRS89.getSemiMajorAxis(), 
    													falseNorthing, falseEasting,
    													centralMeridian29, centralLatitude,
    													scaleFactor);
    /**
     * This zone 30 set backs etrs89_TMProj30, which getUTM_ETRS89_zone returns for unknown zones
     * such as the -1 from getZona.
     */
    public static Projection projectionZone30_etrs89 	= new Projection(
    													"ETRS89 / UTM Norte", "Transverse_Mercator",
    													ellipsoidETRS89.getSemiMinorAxis(), ellipsoidETRS89.getSemiMajorAxis(), 
    													falseNorthing, falseEasting,
    													centralMeridian30, centralLatitude,
    													scaleFactor);
    public static Projection projectionZone31_etrs89 	= new Projection(
    													"ETRS89 / UTM Norte", "Transverse_Mercator",
    													ellipsoidETRS89.getSemiMinorAxis(), ellipsoidETRS89.getSemiMajorAxis(), 
    													falseNorthing, falseEasting,
    													centralMeridian31, centralLatitude,
    													scaleFactor);
    
    /**
     * Zones 32 to 38 are reachable through getUTM_ETRS89_zone and coordTransform, although the
     * supported code lists end at zone 31.
     */
    public static Projection projectionZone32_etrs89 	= new Projection(
    													"ETRS89 / UTM Norte", "Transverse_Mercator",
    													ellipsoidETRS89.getSemiMinorAxis(), ellipsoidETRS89.getSemiMajorAxis(), 
    													falseNorthing, falseEasting,
    													centralMeridian32, centralLatitude,
    													scaleFactor);
    public static Projection projectionZone33_etrs89 	= new Projection(
    													"ETRS89 / UTM Norte", "Transverse_Mercator",
    													ellipsoidETRS89.getSemiMinorAxis(), ellipsoidETRS89.getSemiMajorAxis(), 
    													falseNorthing, falseEasting,
    													centralMeridian33, centralLatitude,
    													scaleFactor);
    public static Projection projectionZone34_etrs89 	= new Projection(
    													"ETRS89 / UTM Norte", "Transverse_Mercator",
    													ellipsoidETRS89.getSemiMinorAxis(), ellipsoidETRS89.getSemiMajorAxis(), 
    													falseNorthing, falseEasting,
    													centralMeridian34, centralLatitude,
    													scaleFactor);
    public static Projection projectionZone35_etrs89 	= new Projection(
    													"ETRS89 / UTM Norte", "Transverse_Mercator",
    													ellipsoidETRS89.getSemiMinorAxis(), ellipsoidETRS89.getSemiMajorAxis(), 
    													falseNorthing, falseEasting,
    													centralMeridian35, centralLatitude,
    													scaleFactor);
    public static Projection projectionZone36_etrs89 	= new Projection(
    													"ETRS89 / UTM Norte", "Transverse_Mercator",
    													ellipsoidETRS89.getSemiMinorAxis(), ellipsoidETRS89.getSemiMajorAxis(), 
    													falseNorthing, falseEasting,
    													centralMeridian36, centralLatitude,
    													scaleFactor);
    public static Projection projectionZone37_etrs89 	= new Projection(
    													"ETRS89 / UTM Norte", "Transverse_Mercator",
    													ellipsoidETRS89.getSemiMinorAxis(), ellipsoidETRS89.getSemiMajorAxis(), 
    													falseNorthing, falseEasting,
    													centralMeridian37, centralLatitude,
    													scaleFactor);
    public static Projection projectionZone38_etrs89 	= new Projection(
    													"ETRS89 / UTM Norte", "Transverse_Mercator",
    													ellipsoidETRS89.getSemiMinorAxis(), ellipsoidETRS89.getSemiMajorAxis(), 
    													falseNorthing, falseEasting,
    													centralMeridian38, centralLatitude,
    													scaleFactor);
    
    
    // Proyecciones UTM sobre el elipsoide ED50
    public static Projection projectionZone28_ed50 	= new Projection(
    													"ED50 / UTM Norte", "Transverse_Mercator",
    													ed50.getSemiMinorAxis(), ed50.getSemiMajorAxis(), 
    													falseNorthing, falseEasting,
    													centralMeridian28, centralLatitude,
    													scaleFactor);
    /**
     * The ED50 sets repeat the ETRS89 layout but read both axes from the International 1924
     * ellipsoid held in ed50.
     */
    public static Projection projectionZone29_ed50 	= new Projection(
    													"ED50 / UTM Norte", "Transverse_Mercator",
    													ed50.getSemiMinorAxis(), ed50.getSemiMajorAxis(), 
    													falseNorthing, falseEasting,
    													centralMeridian29, centralLatitude,
    													scaleFactor);
    /**
     * Backs ed50_TMProj30, the fallback projection of getUTM_ED50_zone.
     */
    public static Projection projectionZone30_ed50 	= new Projection(
    													"ED50 / UTM Norte", "Transverse_Mercator",
    													ed50.getSemiMinorAxis(), ed50.getSemiMajorAxis(), 
    													falseNorthing, falseEasting,
    													centralMeridian30, centralLatitude,
    													scaleFactor);
    public static Projection projectionZone31_ed50 	= new Projection(
    													"ED50 / UTM Norte", "Transverse_Mercator",
    													ed50.getSemiMinorAxis(), ed50.getSemiMajorAxis(), 
    													falseNorthing, falseEasting,
    													centralMeridian31, centralLatitude,
    													scaleFactor);
    
    public static Projection projectionZone32_ed50 	= new Projection(
    													"ED50 / UTM Norte", "Transverse_Mercator",
    													ed50.getSemiMinorAxis(), ed50.getSemiMajorAxis(), 
    													falseNorthing, falseEasting,
    													centralMeridian32, centralLatitude,
    													scaleFactor);
    public static Projection projectionZone33_ed50 	= new Projection(
    													"ED50 / UTM Norte", "Transverse_Mercator",
    													ed50.getSemiMinorAxis(), ed50.getSemiMajorAxis(), 
    													falseNorthing, falseEasting,
    													centralMeridian33, centralLatitude,
    													scaleFactor);
    public static Projection projectionZone34_ed50 	= new Projection(
    													"ED50 / UTM Norte", "Transverse_Mercator",
    													ed50.getSemiMinorAxis(), ed50.getSemiMajorAxis(), 
    													falseNorthing, falseEasting,
    													centralMeridian34, centralLatitude,
    													scaleFactor);
    public static Projection projectionZone35_ed50 	= new Projection(
    													"ED50 / UTM Norte", "Transverse_Mercator",
    													ed50.getSemiMinorAxis(), ed50.getSemiMajorAxis(), 
    													falseNorthing, falseEasting,
    													centralMeridian35, centralLatitude,
    													scaleFactor);
    public static Projection projectionZone36_ed50 	= new Projection(
    													"ED50 / UTM Norte", "Transverse_Mercator",
    													ed50.getSemiMinorAxis(), ed50.getSemiMajorAxis(), 
    													falseNorthing, falseEasting,
    													centralMeridian36, centralLatitude,
    													scaleFactor);
    public static Projection projectionZone37_ed50 	= new Projection(
    													"ED50 / UTM Norte", "Transverse_Mercator",
    													ed50.getSemiMinorAxis(), ed50.getSemiMajorAxis(), 
    													falseNorthing, falseEasting,
    													centralMeridian37, centralLatitude,
    													scaleFactor);
    public static Projection projectionZone38_ed50 	= new Projection(
    													"ED50 / UTM Norte", "Transverse_Mercator",
    													ed50.getSemiMinorAxis(), ed50.getSemiMajorAxis(), 
    													falseNorthing, falseEasting,
    													centralMeridian38, centralLatitude,
    													scaleFactor);

    
    // Proyecciones UTM a partir de ETRS89
    public static TransverseMercatorProjection etrs89_TMProj28	= new TransverseMercatorProjection(projectionZone28_etrs89);
    /**
     * Each wrapper is built once at class load and shared by every caller. getUTM_ETRS89_zone
     * hands out these instances directly.
     */
    public static TransverseMercatorProjection etrs89_TMProj29	= new TransverseMercatorProjection(projectionZone29_etrs89);
    public static TransverseMercatorProjection etrs89_TMProj30	= new TransverseMercatorProjection(projectionZone30_etrs89);
    public static TransverseMercatorProjection etrs89_TMProj31	= new TransverseMercatorProjection(projectionZone31_etrs89);
    public static TransverseMercatorProjection etrs89_TMProj32	= new TransverseMercatorProjection(projectionZone32_etrs89);
    public static TransverseMercatorProjection etrs89_TMProj33	= new TransverseMercatorProjection(projectionZone33_etrs89);
    public static TransverseMercatorProjection etrs89_TMProj34	= new TransverseMercatorProjection(projectionZone34_etrs89);
    public static TransverseMercatorProjection etrs89_TMProj35	= new TransverseMercatorProjection(projectionZone35_etrs89);
    public static TransverseMercatorProjection etrs89_TMProj36	= new TransverseMercatorProjection(projectionZone36_etrs89);
    public static TransverseMercatorProjection etrs89_TMProj37	= new TransverseMercatorProjection(projectionZone37_etrs89);
    public static TransverseMercatorProjection etrs89_TMProj38	= new TransverseMercatorProjection(projectionZone38_etrs89);

    // Proyecciones UTM a partir de ED50
    public static TransverseMercatorProjection ed50_TMProj28	= new TransverseMercatorProjection(projectionZone28_ed50);
    /**
     * ED50 wrappers returned by getUTM_ED50_zone. Any state they keep is shared across all ED50
     * conversions.
     */
    public static TransverseMercatorProjection ed50_TMProj29	= new TransverseMercatorProjection(projectionZone29_ed50);
    public static TransverseMercatorProjection ed50_TMProj30	= new TransverseMercatorProjection(projectionZone30_ed50);
    public static TransverseMercatorProjection ed50_TMProj31	= new TransverseMercatorProjection(projectionZone31_ed50);
    public static TransverseMercatorProjection ed50_TMProj32	= new TransverseMercatorProjection(projectionZone32_ed50);
    public static TransverseMercatorProjection ed50_TMProj33	= new TransverseMercatorProjection(projectionZone33_ed50);
    public static TransverseMercatorProjection ed50_TMProj34	= new TransverseMercatorProjection(projectionZone34_ed50);
    public static TransverseMercatorProjection ed50_TMProj35	= new TransverseMercatorProjection(projectionZone35_ed50);
    public static TransverseMercatorProjection ed50_TMProj36	= new TransverseMercatorProjection(projectionZone36_ed50);
    public static TransverseMercatorProjection ed50_TMProj37	= new TransverseMercatorProjection(projectionZone37_ed50);
    public static TransverseMercatorProjection ed50_TMProj38	= new TransverseMercatorProjection(projectionZone38_ed50);

    
    

    // Matrices de transformacion
    protected static double matrixED502WGS84_positive[] = {1.,0.,0.,-84., 0.,1.,0.,-107, 0.,0.,1.,-120., 0.,0.,0.,1.};
    /**
     * Read as four rows of four, each array is an identity with a translation in its last column.
     * The negative array carries the opposite signs of the positive one, so the two shifts cancel.
     * The positive ED50 array holds the same three offsets as ed50Awgs84, and bare literals such
     * as -107 are int constants widened to double.
     */
    protected static double matrixED502WGS84_negative[] = {1.,0.,0.,84., 0.,1.,0.,107, 0.,0.,1.,120., 0.,0.,0.,1.};
    /**
     * NTF shift applied after gt_ntf when a Lambert point is being moved toward the WGS84 side.
     */
    protected static double matrixNTF2WGS84_positive[]	= {1.,0.,0.,-168, 0.,1.,0.,-60, 0.,0.,1.,320, 0.,0.,0.,1.};
    /**
     * Sign-flipped copy of the positive NTF array. It is applied before gt_ntf's inverse step in
     * every chain that ends in 27572.
     */
    protected static double matrixNTF2WGS84_negative[]	= {1.,0.,0.,168, 0.,1.,0.,60, 0.,0.,1.,-320, 0.,0.,0.,1.};
    /**
     * Each MatrixTransform is given the 4-by-4 shape and one of the arrays above. Because these
     * matrix objects are built from the arrays at load time, keep the protected arrays above them.
     */
    public static MatrixTransform ED502WGS84_positive = new MatrixTransform(4,4,matrixED502WGS84_positive);
    public static MatrixTransform ED502WGS84_negative = new MatrixTransform(4,4,matrixED502WGS84_negative);
    public static MatrixTransform NTF2WGS84_positive  = new MatrixTransform(4,4,matrixNTF2WGS84_positive);
    public static MatrixTransform NTF2WGS84_negative  = new MatrixTransform(4,4,matrixNTF2WGS84_negative);
    
    
    /**
     * One geocentric transform per ellipsoid. In the chains, transformGeocentric takes the
     * two-value geographic point and writes a list pre-sized with three slots, and
     * transformGeocentric_inverse reads those three values and writes two.
     */
    public static GeocentricTransform gt_ed50 = new GeocentricTransform(ed50);
    public static GeocentricTransform gt_etrs89 = new GeocentricTransform(ellipsoidETRS89);
    /**
     * The WGS84 transform uses the library's WGS84 singleton rather than a datum built in this
     * class. ETRS89-to-WGS84 chains therefore change ellipsoid without any matrix shift.
     */
    public static GeocentricTransform gt_wgs84 = new GeocentricTransform(Ellipsoid_WGS84.getInstance());
    
    

    /**
     * Twelve codes, index-aligned with the two description arrays that follow. The code 27572 is
     * handled by coordTransform but does not appear here.
     */
    protected static String[] supportedSrsList = {
    	"EPSG:4258",
    	"EPSG:4326",
    	"EPSG:4230",
    	"EPSG:25828",
    	"EPSG:25829",
    	"EPSG:25830",
    	"EPSG:25831",
    	"EPSG:23028",
    	"EPSG:23029",
    	"EPSG:23030",
    	"EPSG:23031",
    	"EPSG:900913"};
    /**
     * Short labels matching supportedSrsList by position. Add or remove entries in all three
     * arrays together.
     */
    protected static String[] supportedSrsListDescription = {
    	"lon-lat, ETRS89",
    	"lon-lat, WGS84",
    	"lon-lat, ED50",
    	"UTM28N, ETRS89",
    	"UTM29N, ETRS89",
    	"UTM30N, ETRS89",
    	"UTM31N, ETRS89",
    	"UTM28N, ED50",
    	"UTM29N, ED50",
    	"UTM30N, ED50",
    	"UTM31N, ED50",
    	"Spherical Mercator, WGS84"};
    /**
     * Each entry is the code from supportedSrsList followed by the short label in parentheses, at
     * the same index.
     */
    protected static String[] supportedSrsLongListDescription = {
    	"EPSG:4258 (lon-lat, ETRS89)",
    	"EPSG:4326 (lon-lat, WGS84)",
    	"EPSG:4230 (lon-lat, ED50)",
    	"EPSG:25828 (UTM28N, ETRS89)",
    	"EPSG:25829 (UTM29N, ETRS89)",
    	"EPSG:25830 (UTM30N, ETRS89)",
    	"EPSG:25831 (UTM31N, ETRS89)",
    	"EPSG:23028 (UTM28N, ED50)",
    	"EPSG:23029 (UTM29N, ED50)",
    	"EPSG:23030 (UTM30N, ED50)",
    	"EPSG:23031 (UTM31N, ED50)",
    	"EPSG:900913 (Spherical Mercator, WGS84)"};
    /**
     * The eight UTM codes, zones 28 to 31, on both ETRS89 and ED50.
     */
    protected static String[] projectedSrsList = {
    	"EPSG:25828",
    	"EPSG:25829",
    	"EPSG:25830",
    	"EPSG:25831",
    	"EPSG:23028",
    	"EPSG:23029",
    	"EPSG:23030",
    	"EPSG:23031"};
    /**
     * The same as the first eleven entries of supportedSrsList, leaving out 900913. The trailing
     * comma is legal in a Java array initializer and adds no element.
     */
    protected static String[] prioritySrsList = {
    	"EPSG:4258",
    	"EPSG:4326",
    	"EPSG:4230",
    	"EPSG:25828",
    	"EPSG:25829",
    	"EPSG:25830",
    	"EPSG:25831",
    	"EPSG:23028",
    	"EPSG:23029",
    	"EPSG:23030",
    	"EPSG:23031",};
    
    
    
    
	/**
	 * For example, 180 degrees gives pi and 90 degrees gives pi/2.
	 */
	public static double degrees2radians(double degrees){
		return Math.PI*degrees/180.;
	}
    
	/**
	 * The inverse of degrees2radians: pi/2 gives 90 degrees.
	 */
	public static double radians2degrees(double radians){
		return 180.*radians/Math.PI;
	}
    
    
	// Extrae la zona UTM de un codigo EPSG:230XX o EPSG:258XX; -1 en otro caso
	public static int getZona(String srs){
		// Worked cases: "EPSG:25830" matches the second prefix, leaves "30" after the first eight
		// characters, and returns 30. "EPSG:23031" returns 31. "EPSG:4326" matches neither prefix
		// and returns -1.
		int zona;

		// The remainder after the prefix is parsed with new Integer. A bare "EPSG:258" or a
		// non-digit suffix throws NumberFormatException, and a null srs throws
		// NullPointerException at startsWith.
		if(srs.startsWith("EPSG:230"))
			zona = new Integer(srs.substring(new String("EPSG:230").length(), srs.length())).intValue();
		else if(srs.startsWith("EPSG:258"))
			zona = new Integer(srs.substring(new String("EPSG:258").length(), srs.length())).intValue();
		else{
			// The -1 sentinel is passed on by coordTransform without a check. The zone lookups
			// then fall back to their zone 30 projection.
			zona = -1;
		}
		return zona;
	}



    /**
     * Maps zones 28 to 38 to the shared prebuilt ETRS89 projections, so no projection is built per
     * call. Any other value prints a message and returns zone 30. For example,
     * getZona("EPSG:4326") gives -1, which resolves to etrs89_TMProj30.
     */
    public static MapProjection getUTM_ETRS89_zone(int zona){
		MapProjection transMercatorProj;

		switch(zona){
		case 28:
			transMercatorProj = etrs89_TMProj28;
			break;
		case 29:
			transMercatorProj = etrs89_TMProj29;
			break;
		case 30:
			transMercatorProj = etrs89_TMProj30;
			break;
		case 31:
			transMercatorProj = etrs89_TMProj31;
			break;
		case 32:
			transMercatorProj = etrs89_TMProj32;
			break;
		case 33:
			transMercatorProj = etrs89_TMProj33;
			break;
		case 34:
			transMercatorProj = etrs89_TMProj34;
			break;
		case 35:
			transMercatorProj = etrs89_TMProj35;
			break;
		case 36:
			transMercatorProj = etrs89_TMProj36;
			break;
		case 37:
			transMercatorProj = etrs89_TMProj37;
			break;
		case 38:
			transMercatorProj = etrs89_TMProj38;
			break;
		default:
			// Prints the message and does not throw, so the caller gets zone 30 coordinates with
			// no error signal.
			System.out.println("Zona " + zona + " no disponible en UTM con ETRS89");
			transMercatorProj = etrs89_TMProj30;
			break;
		}

		return transMercatorProj;
    }


    /**
     * The ED50 twin of getUTM_ETRS89_zone, with the same zone range and the same zone 30 fallback
     * on unmatched input.
     */
    public static MapProjection getUTM_ED50_zone(int zona){
		MapProjection transMercatorProj;

		switch(zona){
		case 28:
			transMercatorProj = ed50_TMProj28;
			break;
		case 29:
			transMercatorProj = ed50_TMProj29;
			break;
		case 30:
			transMercatorProj = ed50_TMProj30;
			break;
		case 31:
			transMercatorProj = ed50_TMProj31;
			break;
		case 32:
			transMercatorProj = ed50_TMProj32;
			break;
		case 33:
			transMercatorProj = ed50_TMProj33;
			break;
		case 34:
			transMercatorProj = ed50_TMProj34;
			break;
		case 35:
			transMercatorProj = ed50_TMProj35;
			break;
		case 36:
			transMercatorProj = ed50_TMProj36;
			break;
		case 37:
			transMercatorProj = ed50_TMProj37;
			break;
		case 38:
			transMercatorProj = ed50_TMProj38;
			break;
		default:
			// Same fallback as the ETRS89 lookup: a message on standard output and the zone 30
			// ED50 projection.
			System.out.println("Zona " + zona + " no disponible en UTM con ED50");
			transMercatorProj = ed50_TMProj30;
			break;
		}

		return transMercatorProj;
    }








    //////////////////
    // TRANSFORMACION
    //////////////////

    public static ArrayList<Double> transform230XX_4230(double x, double y, int zonaOrig){

		// ED50 UTM to ED50 geographic through the zone's inverse projection alone, with no datum
		// step, because both systems sit on the International 1924 ellipsoid. Unlike the other
		// chains, the result list is pre-filled with the input x and y before the call fills it.
		ArrayList<Double> srcPts = new ArrayList<Double>();
    	srcPts.add(x);
    	srcPts.add(y);
    	ArrayList<Double> dstPtsInv2 = new ArrayList<Double>();
    	dstPtsInv2.add(x);
    	dstPtsInv2.add(y);
    	getUTM_ED50_zone(zonaOrig).inverseTransform(srcPts, 0, dstPtsInv2, 0, 1, "UTM");

		return dstPtsInv2;
    }

    /**
     * ED50 geographic to ED50 UTM through the forward projection of the requested zone only.
     */
    public static ArrayList<Double> transform4230_230XX(double x, double y, int zonaDest){

		ArrayList<Double> srcPts = new ArrayList<Double>();
    	srcPts.add(x);
    	srcPts.add(y);
    	ArrayList<Double> dstPtsInv2 = new ArrayList<Double>();
    	dstPtsInv2.add(0.0);
    	dstPtsInv2.add(0.0);
    	getUTM_ED50_zone(zonaDest).transform(srcPts, 0, dstPtsInv2, 0, 1, "UTM");
		return dstPtsInv2;
    }

    /**
     * ED50 UTM zone to ED50 UTM zone. The point is unprojected with the origin zone and
     * reprojected with the destination zone, so a same-zone call gives back nearly the input.
     */
    public static ArrayList<Double> transform230XX_230XX(double x, double y, int zonaOrig, int zonaDest){
    	ArrayList<Double> srcPts = new ArrayList<Double>();
    	srcPts.add(x);
    	srcPts.add(y);
    	ArrayList<Double> dstPtsInv2 = new ArrayList<Double>();
    	dstPtsInv2.add(0.0);
    	dstPtsInv2.add(0.0);
    	getUTM_ED50_zone(zonaOrig).inverseTransform(srcPts, 0, dstPtsInv2, 0, 1, "UTM");

    	// The geographic result of the inverse step is the input of the forward step, so the two
    	// calls cannot swap places.
    	ArrayList<Double> dstPts44 = new ArrayList<Double>();
    	dstPts44.add(0.0);
    	dstPts44.add(0.0);
    	getUTM_ED50_zone(zonaDest).transform(dstPtsInv2, 0, dstPts44, 0, 1, "UTM");

		return dstPts44;
    }


    /**
     * ETRS89 geographic to ETRS89 UTM with a single forward projection, since the datum does not
     * change.
     */
    public static ArrayList<Double> transform4258_258XX(double x, double y, int zonaDest){

    	ArrayList<Double> srcPts = new ArrayList<Double>();
    	srcPts.add(x);
    	srcPts.add(y);
    	ArrayList<Double> dstPtsInv2 = new ArrayList<Double>();
    	dstPtsInv2.add(0.0);
    	dstPtsInv2.add(0.0);
    	getUTM_ETRS89_zone(zonaDest).transform(srcPts, 0, dstPtsInv2, 0, 1, "UTM");
		
		return dstPtsInv2;
    }

    /**
     * ETRS89 UTM to ETRS89 geographic with a single inverse projection.
     */
    public static ArrayList<Double> transform258XX_4258(double x, double y, int zonaOrig){
    	ArrayList<Double> srcPts = new ArrayList<Double>();
    	srcPts.add(x);
    	srcPts.add(y);
    	ArrayList<Double> dstPtsInv2 = new ArrayList<Double>();
    	dstPtsInv2.add(0.0);
    	dstPtsInv2.add(0.0);
    	getUTM_ETRS89_zone(zonaOrig).inverseTransform(srcPts, 0, dstPtsInv2, 0, 1, "UTM");

		return dstPtsInv2;
    }

    /**
     * ED50 geographic to ETRS89 UTM in four steps: geocentric on ED50, the positive ED50 shift,
     * back to geographic on the ETRS89 ellipsoid, then the destination zone's forward projection.
     * There is no extra shift between the WGS84 frame and ETRS89.
     */
    public static ArrayList<Double> transform4230_258XX(double x, double y, int zonaDest){

    	ArrayList<Double> srcPts = new ArrayList<Double>();
    	srcPts.add(x);
    	srcPts.add(y);
    	ArrayList<Double> dstPts = new ArrayList<Double>();
    	dstPts.add(0.0);
    	dstPts.add(0.0);
    	gt_ed50.transformGeocentric(srcPts, 0, dstPts, 0, 1, false);
    	ArrayList<Double> srcPts22 = new ArrayList<Double>();
    	srcPts22.add(0.0);
    	srcPts22.add(0.0);
    	// The shifted geocentric point is written into srcPts22, which the following inverse step
    	// reads.
    	ED502WGS84_positive.transformMatrix(dstPts, 0, srcPts22, 0, 1);
    	ArrayList<Double> dstPts33 = new ArrayList<Double>();
    	dstPts33.add(0.0);
    	dstPts33.add(0.0);
    	// The shifted point is read back on GRS 1980, so the result is ETRS89 geographic and ready
    	// for the UTM step.
    	gt_etrs89.transformGeocentric_inverse(srcPts22, 0, dstPts33, 0, 1);
    	ArrayList<Double> dstPtsInv2 = new ArrayList<Double>();
    	dstPtsInv2.add(0.0);
    	dstPtsInv2.add(0.0);
    	getUTM_ETRS89_zone(zonaDest).transform(dstPts33, 0, dstPtsInv2, 0, 1, "UTM");


		
		return dstPtsInv2;
    }

    /**
     * The reverse of transform4230_258XX: unproject the ETRS89 zone, go geocentric on GRS 1980,
     * apply the negative ED50 shift, then return to geographic on International 1924.
     */
    public static ArrayList<Double> transform258XX_4230(double x, double y, int zonaOrig){

    	ArrayList<Double> srcPts = new ArrayList<Double>();
    	srcPts.add(x);
    	srcPts.add(y);
    	ArrayList<Double> dstPtsInv2 = new ArrayList<Double>();
    	dstPtsInv2.add(0.0);
    	dstPtsInv2.add(0.0);
    	getUTM_ETRS89_zone(zonaOrig).inverseTransform(srcPts, 0, dstPtsInv2, 0, 1, "UTM");
		ArrayList<Double> dstPts = new ArrayList<Double>();
		dstPts.add(0.0);dstPts.add(0.0);dstPts.add(0.0);
    	gt_etrs89.transformGeocentric(dstPtsInv2, 0, dstPts, 0, 1, false);
    	ArrayList<Double> srcPts22 = new ArrayList<Double>();
    	srcPts22.add(0.0);
    	srcPts22.add(0.0);
    	srcPts22.add(0.0);
    	// The negative matrix undoes the positive ED50 offset, which turns the ETRS89-side
    	// geocentric point into the ED50 frame.
    	ED502WGS84_negative.transformMatrix(dstPts, 0, srcPts22, 0, 1);
    	ArrayList<Double> dstPts33 = new ArrayList<Double>();
    	dstPts33.add(0.0);
    	dstPts33.add(0.0);
    	gt_ed50.transformGeocentric_inverse(srcPts22, 0, dstPts33, 0, 1);

		
		return dstPts33;
    }

    /**
     * WGS84 geographic to ETRS89 UTM with only an ellipsoid change and no matrix shift: geocentric
     * on WGS84, back to geographic on GRS 1980, then the forward projection.
     */
    public static ArrayList<Double> transform4326_258XX(double x, double y, int zonaDest){

    	ArrayList<Double> srcPts = new ArrayList<Double>();
    	srcPts.add(x);
    	srcPts.add(y);
    	ArrayList<Double> dstPts = new ArrayList<Double>();
    	dstPts.add(0.0);
    	dstPts.add(0.0);
    	dstPts.add(0.0);
    	gt_wgs84.transformGeocentric(srcPts, 0, dstPts, 0, 1, false);
    	ArrayList<Double> dstPts33 = new ArrayList<Double>();
    	dstPts33.add(0.0);
    	dstPts33.add(0.0);
    	// Reads the WGS84 geocentric point on the ETRS89 ellipsoid. This is the only datum change
    	// in this chain.
    	gt_etrs89.transformGeocentric_inverse(dstPts, 0, dstPts33, 0, 1);
		ArrayList<Double> dstPtsInv2 = new ArrayList<Double>();
		dstPtsInv2.add(0.0);dstPtsInv2.add(0.0);dstPtsInv2.add(0.0);
    	getUTM_ETRS89_zone(zonaDest).transform(dstPts33, 0, dstPtsInv2, 0, 1, "UTM");
		
		return dstPtsInv2;
    }

    /**
     * ETRS89 UTM to WGS84 geographic: inverse zone projection, geocentric on GRS 1980, then back
     * to geographic on the WGS84 ellipsoid, with no shift matrix.
     */
    public static ArrayList<Double> transform258XX_4326(double x, double y, int zonaOrig){

    	ArrayList<Double> srcPts = new ArrayList<Double>();
    	srcPts.add(x);
    	srcPts.add(y);
    	ArrayList<Double> dstPtsInv2 = new ArrayList<Double>();
    	dstPtsInv2.add(0.0);
    	dstPtsInv2.add(0.0);
    	getUTM_ETRS89_zone(zonaOrig).inverseTransform(srcPts, 0, dstPtsInv2, 0, 1, "UTM");
		ArrayList<Double> dstPts = new ArrayList<Double>();
		dstPts.add(0.0);dstPts.add(0.0);dstPts.add(0.0);
    	gt_etrs89.transformGeocentric(dstPtsInv2, 0, dstPts, 0, 1, false);
		ArrayList<Double> dstPts33 = new ArrayList<Double>();
		dstPts33.add(0.0);
		dstPts33.add(0.0);
    	gt_wgs84.transformGeocentric_inverse(dstPts, 0, dstPts33, 0, 1);
		
		return dstPts33;
    }


    /**
     * ED50 UTM to ETRS89 UTM in five steps: inverse ED50 zone, geocentric on ED50, positive ED50
     * shift, geographic on GRS 1980, then the forward ETRS89 zone. The two zone numbers may
     * differ.
     */
    public static ArrayList<Double> transform230XX_258XX(double x, double y, int zonaOrig, int zonaDest){

    	ArrayList<Double> srcPts = new ArrayList<Double>();
    	srcPts.add(x);
    	srcPts.add(y);
    	ArrayList<Double> dstPtsInv2 = new ArrayList<Double>();
    	dstPtsInv2.add(0.0);
    	dstPtsInv2.add(0.0);
    	getUTM_ED50_zone(zonaOrig).inverseTransform(srcPts, 0, dstPtsInv2, 0, 1, "UTM");
		ArrayList<Double> dstPts = new ArrayList<Double>();
		dstPts.add(0.0);dstPts.add(0.0);dstPts.add(0.0);
    	gt_ed50.transformGeocentric(dstPtsInv2, 0, dstPts, 0, 1, false);
    	ArrayList<Double> srcPts22 = new ArrayList<Double>();
    	srcPts22.add(0.0);
    	srcPts22.add(0.0);
    	srcPts22.add(0.0);
    	ED502WGS84_positive.transformMatrix(dstPts, 0, srcPts22, 0, 1);
		ArrayList<Double> dstPts33 = new ArrayList<Double>();
		dstPts33.add(0.0);
		dstPts33.add(0.0);
    	gt_etrs89.transformGeocentric_inverse(srcPts22, 0, dstPts33, 0, 1);

    	// The final projection uses the destination zone's ETRS89 set, not the origin zone.
    	ArrayList<Double> dstPts44 = new ArrayList<Double>();
    	dstPts44.add(0.0);
    	dstPts44.add(0.0);
    	getUTM_ETRS89_zone(zonaDest).transform(dstPts33, 0, dstPts44, 0, 1, "UTM");
		return dstPts44;
    }

    /**
     * ETRS89 UTM zone to ETRS89 UTM zone through geographic coordinates only, with no datum step.
     */
    public static ArrayList<Double> transform258XX_258XX(double x, double y, int zonaOrig, int zonaDest){

    	ArrayList<Double> srcPts = new ArrayList<Double>();
    	srcPts.add(x);
    	srcPts.add(y);
    	ArrayList<Double> dstPtsInv2 = new ArrayList<Double>();
    	dstPtsInv2.add(0.0);
    	dstPtsInv2.add(0.0);
    	getUTM_ETRS89_zone(zonaOrig).inverseTransform(srcPts, 0, dstPtsInv2, 0, 1, "UTM");
    	ArrayList<Double> dstPts44 = new ArrayList<Double>();
    	dstPts44.add(0.0);
    	dstPts44.add(0.0);
    	getUTM_ETRS89_zone(zonaDest).transform(dstPtsInv2, 0, dstPts44, 0, 1, "UTM");
		return dstPts44;
    }


    /**
     * ETRS89 UTM to ED50 UTM: inverse ETRS89 zone, geocentric on GRS 1980, negative ED50 shift,
     * geographic on ED50, then the forward ED50 zone projection.
     */
    public static ArrayList<Double> transform258XX_230XX(double x, double y, int zonaOrig, int zonaDest){
    	ArrayList<Double> srcPts = new ArrayList<Double>();
    	srcPts.add(x);
    	srcPts.add(y);
    	ArrayList<Double> dstPtsInv2 = new ArrayList<Double>();
    	dstPtsInv2.add(0.0);
    	dstPtsInv2.add(0.0);
    	getUTM_ETRS89_zone(zonaOrig).inverseTransform(srcPts, 0, dstPtsInv2, 0, 1, "UTM");
		ArrayList<Double> dstPts = new ArrayList<Double>();
		dstPts.add(0.0);dstPts.add(0.0);dstPts.add(0.0);
    	gt_etrs89.transformGeocentric(dstPtsInv2, 0, dstPts, 0, 1, false);
    	ArrayList<Double> srcPts22 = new ArrayList<Double>();
    	srcPts22.add(0.0);
    	srcPts22.add(0.0);
    	srcPts22.add(0.0);
    	ED502WGS84_negative.transformMatrix(dstPts, 0, srcPts22, 0, 1);
		ArrayList<Double> dstPts33 = new ArrayList<Double>();
		dstPts33.add(0.0);
		dstPts33.add(0.0);
    	gt_ed50.transformGeocentric_inverse(srcPts22, 0, dstPts33, 0, 1);
    	ArrayList<Double> dstPts44 = new ArrayList<Double>();
    	dstPts44.add(0.0);
    	dstPts44.add(0.0);
    	getUTM_ED50_zone(zonaDest).transform(dstPts33, 0, dstPts44, 0, 1, "UTM");
		return dstPts44;
    }

    /**
     * ED50 UTM to ETRS89 geographic. This is transform230XX_258XX without the last projection,
     * stopping at the GRS 1980 geographic point.
     */
    public static ArrayList<Double> transform230XX_4258(double x, double y, int zonaOrig){
    	ArrayList<Double> srcPts = new ArrayList<Double>();
    	srcPts.add(x);
    	srcPts.add(y);
    	ArrayList<Double> dstPtsInv2 = new ArrayList<Double>();
    	dstPtsInv2.add(0.0);
    	dstPtsInv2.add(0.0);
    	getUTM_ED50_zone(zonaOrig).inverseTransform(srcPts, 0, dstPtsInv2, 0, 1, "UTM");
		ArrayList<Double> dstPts = new ArrayList<Double>();
		dstPts.add(0.0);dstPts.add(0.0);dstPts.add(0.0);
    	gt_ed50.transformGeocentric(dstPtsInv2, 0, dstPts, 0, 1, false);
    	ArrayList<Double> srcPts22 = new ArrayList<Double>();
    	srcPts22.add(0.0);
    	srcPts22.add(0.0);
    	srcPts22.add(0.0);
    	ED502WGS84_positive.transformMatrix(dstPts, 0, srcPts22, 0, 1);
		ArrayList<Double> dstPts33 = new ArrayList<Double>();
		dstPts33.add(0.0);
		dstPts33.add(0.0);
    	gt_etrs89.transformGeocentric_inverse(srcPts22, 0, dstPts33, 0, 1);
		return dstPts33;
    }

    /**
     * ED50 UTM to WGS84 geographic. It matches transform230XX_4258 except that the final inverse
     * step uses the WGS84 ellipsoid. transform230XX_900913 builds on it.
     */
    public static ArrayList<Double> transform230XX_4326(double x, double y, int zonaOrig){
    	ArrayList<Double> srcPts = new ArrayList<Double>();
    	srcPts.add(x);
    	srcPts.add(y);
    	ArrayList<Double> dstPtsInv2 = new ArrayList<Double>();
    	dstPtsInv2.add(0.0);
    	dstPtsInv2.add(0.0);
    	getUTM_ED50_zone(zonaOrig).inverseTransform(srcPts, 0, dstPtsInv2, 0, 1, "UTM");
		ArrayList<Double> dstPts = new ArrayList<Double>();
		dstPts.add(0.0);dstPts.add(0.0);dstPts.add(0.0);
    	gt_ed50.transformGeocentric(dstPtsInv2, 0, dstPts, 0, 1, false);
    	ArrayList<Double> srcPts22 = new ArrayList<Double>();
    	srcPts22.add(0.0);
    	srcPts22.add(0.0);
    	srcPts22.add(0.0);
    	ED502WGS84_positive.transformMatrix(dstPts, 0, srcPts22, 0, 1);
		ArrayList<Double> dstPts33 = new ArrayList<Double>();
		dstPts33.add(0.0);
		dstPts33.add(0.0);
    	gt_wgs84.transformGeocentric_inverse(srcPts22, 0, dstPts33, 0, 1);
		return dstPts33;
    }

    /**
     * ETRS89 geographic to ED50 geographic: geocentric on GRS 1980, negative ED50 shift, then
     * geographic on ED50. The result list is created first but filled only just before the last
     * call.
     */
    public static ArrayList<Double> transform4258_4230 (double x, double y){
		ArrayList<Double> dstPtsInv = new ArrayList<Double>();
    	ArrayList<Double> srcPts = new ArrayList<Double>();
    	srcPts.add(x);
    	srcPts.add(y);
    	ArrayList<Double> dstPts = new ArrayList<Double>();
    	dstPts.add(0.0);
    	dstPts.add(0.0);
    	dstPts.add(0.0);
    	gt_etrs89.transformGeocentric(srcPts, 0, dstPts, 0, 1, false);
    	ArrayList<Double> srcPts22 = new ArrayList<Double>();
    	srcPts22.add(0.0);
    	srcPts22.add(0.0);
    	srcPts22.add(0.0);
    	ED502WGS84_negative.transformMatrix(dstPts, 0, srcPts22, 0, 1);
    	// These two placeholders are what the final inverse call receives as its destination list.
    	dstPtsInv.add(0.0);
    	dstPtsInv.add(0.0);
    	gt_ed50.transformGeocentric_inverse(srcPts22, 0, dstPtsInv, 0, 1);
		
		return dstPtsInv;
    }

    /**
     * ED50 geographic to ETRS89 geographic, the reverse of transform4258_4230, using the positive
     * ED50 shift.
     */
    public static ArrayList<Double> transform4230_4258 (double x, double y){
		ArrayList<Double> dstPtsInv = new ArrayList<Double>();
    	ArrayList<Double> srcPts = new ArrayList<Double>();
    	srcPts.add(x);
    	srcPts.add(y);
    	ArrayList<Double> dstPts = new ArrayList<Double>();
    	dstPts.add(0.0);
    	dstPts.add(0.0);
    	dstPts.add(0.0);
    	gt_ed50.transformGeocentric(srcPts, 0, dstPts, 0, 1, false);
    	ArrayList<Double> srcPts22 = new ArrayList<Double>();
    	srcPts22.add(0.0);
    	srcPts22.add(0.0);
    	srcPts22.add(0.0);
    	ED502WGS84_positive.transformMatrix(dstPts, 0, srcPts22, 0, 1);
		dstPtsInv.add(0.0);
		dstPtsInv.add(0.0);
    	gt_etrs89.transformGeocentric_inverse(srcPts22, 0, dstPtsInv, 0, 1);
		
		return dstPtsInv;
    }

    /**
     * The same chain as transform4230_4258, except that the shifted point is read on the WGS84
     * ellipsoid.
     */
    public static ArrayList<Double> transform4230_4326 (double x, double y){
    	ArrayList<Double> srcPts = new ArrayList<Double>();
    	srcPts.add(x);
    	srcPts.add(y);
    	ArrayList<Double> dstPts = new ArrayList<Double>();
    	dstPts.add(0.0);
    	dstPts.add(0.0);
    	dstPts.add(0.0);
    	gt_ed50.transformGeocentric(srcPts, 0, dstPts, 0, 1, false);
    	ArrayList<Double> srcPts22 = new ArrayList<Double>();
    	srcPts22.add(0.0);
    	srcPts22.add(0.0);
    	srcPts22.add(0.0);
    	ED502WGS84_positive.transformMatrix(dstPts, 0, srcPts22, 0, 1);
		ArrayList<Double> dstPtsInv = new ArrayList<Double>();
		dstPtsInv.add(0.0);
		dstPtsInv.add(0.0);
    	gt_wgs84.transformGeocentric_inverse(srcPts22, 0, dstPtsInv, 0, 1);

		return dstPtsInv;
    }


    /**
     * WGS84 geographic to ED50 geographic: geocentric on WGS84, negative ED50 shift, then
     * geographic on ED50.
     */
    public static ArrayList<Double> transform4326_4230 (double x, double y){
    	ArrayList<Double> srcPts = new ArrayList<Double>();
    	srcPts.add(x);
    	srcPts.add(y);
    	ArrayList<Double> dstPts = new ArrayList<Double>();
    	dstPts.add(0.0);
    	dstPts.add(0.0);
    	dstPts.add(0.0);
    	gt_wgs84.transformGeocentric(srcPts, 0, dstPts, 0, 1, false);
    	ArrayList<Double> srcPts22 = new ArrayList<Double>();
    	srcPts22.add(0.0);
    	srcPts22.add(0.0);
    	srcPts22.add(0.0);
    	ED502WGS84_negative.transformMatrix(dstPts, 0, srcPts22, 0, 1);
		ArrayList<Double> dstPtsInv = new ArrayList<Double>();
		dstPtsInv.add(0.0);
		dstPtsInv.add(0.0);
    	gt_ed50.transformGeocentric_inverse(srcPts22, 0, dstPtsInv, 0, 1);

		return dstPtsInv;
    }

    /**
     * ETRS89 geographic to WGS84 geographic through geocentric coordinates only. Any difference in
     * the result comes from the two ellipsoid definitions, not from a shift.
     */
    public static ArrayList<Double> transform4258_4326 (double x, double y){
    	ArrayList<Double> srcPts = new ArrayList<Double>();
    	srcPts.add(x);
    	srcPts.add(y);
    	ArrayList<Double> dstPts = new ArrayList<Double>();
    	dstPts.add(0.0);
    	dstPts.add(0.0);
    	dstPts.add(0.0);
    	gt_etrs89.transformGeocentric(srcPts, 0, dstPts, 0, 1, false);
		ArrayList<Double> dstPtsInv = new ArrayList<Double>();
		dstPtsInv.add(0.0);
		dstPtsInv.add(0.0);
    	gt_wgs84.transformGeocentric_inverse(dstPts, 0, dstPtsInv, 0, 1);

		return dstPtsInv;
    }


    /**
     * WGS84 geographic to ETRS89 geographic, the reverse of transform4258_4326.
     */
    public static ArrayList<Double> transform4326_4258 (double x, double y){
    	ArrayList<Double> srcPts = new ArrayList<Double>();
    	srcPts.add(x);
    	srcPts.add(y);
    	ArrayList<Double> dstPts = new ArrayList<Double>();
    	dstPts.add(0.0);
    	dstPts.add(0.0);
    	dstPts.add(0.0);
    	gt_wgs84.transformGeocentric(srcPts, 0, dstPts, 0, 1, false);
		ArrayList<Double> dstPtsInv = new ArrayList<Double>();
		dstPtsInv.add(0.0);
		dstPtsInv.add(0.0);
    	gt_etrs89.transformGeocentric_inverse(dstPts, 0, dstPtsInv, 0, 1);

		return dstPtsInv;
    }


    /**
     * ETRS89 geographic to ED50 UTM: geocentric on GRS 1980, negative ED50 shift, geographic on
     * ED50, then the destination zone's ED50 projection.
     */
    public static ArrayList<Double> transform4258_230XX (double x, double y, int zonaDest){
    	ArrayList<Double> srcPts = new ArrayList<Double>();
    	srcPts.add(x);
    	srcPts.add(y);
    	ArrayList<Double> dstPts = new ArrayList<Double>();
    	dstPts.add(0.0);
    	dstPts.add(0.0);
    	dstPts.add(0.0);
    	gt_etrs89.transformGeocentric(srcPts, 0, dstPts, 0, 1, false);
    	ArrayList<Double> srcPts22 = new ArrayList<Double>();
    	srcPts22.add(0.0);
    	srcPts22.add(0.0);
    	srcPts22.add(0.0);
    	ED502WGS84_negative.transformMatrix(dstPts, 0, srcPts22, 0, 1);
		ArrayList<Double> dstPtsInv = new ArrayList<Double>();
		dstPtsInv.add(0.0);
		dstPtsInv.add(0.0);
    	gt_ed50.transformGeocentric_inverse(srcPts22, 0, dstPtsInv, 0, 1);
    	ArrayList<Double> dstPtsInv2 = new ArrayList<Double>();
    	dstPtsInv2.add(0.0);
    	dstPtsInv2.add(0.0);
    	getUTM_ED50_zone(zonaDest).transform(dstPtsInv, 0, dstPtsInv2, 0, 1, "UTM");
		return dstPtsInv2;
    }


    /**
     * Identical to transform4258_230XX apart from starting on the WGS84 ellipsoid.
     */
    public static ArrayList<Double> transform4326_230XX (double x, double y, int zonaDest){
    	ArrayList<Double> srcPts = new ArrayList<Double>();
    	srcPts.add(x);
    	srcPts.add(y);
    	ArrayList<Double> dstPts = new ArrayList<Double>();
    	dstPts.add(0.0);
    	dstPts.add(0.0);
    	dstPts.add(0.0);
    	gt_wgs84.transformGeocentric(srcPts, 0, dstPts, 0, 1, false);
    	ArrayList<Double> srcPts22 = new ArrayList<Double>();
    	srcPts22.add(0.0);
    	srcPts22.add(0.0);
    	srcPts22.add(0.0);
    	ED502WGS84_negative.transformMatrix(dstPts, 0, srcPts22, 0, 1);
		ArrayList<Double> dstPtsInv = new ArrayList<Double>();
		dstPtsInv.add(0.0);
		dstPtsInv.add(0.0);
    	gt_ed50.transformGeocentric_inverse(srcPts22, 0, dstPtsInv, 0, 1);
    	ArrayList<Double> dstPtsInv2 = new ArrayList<Double>();
    	dstPtsInv2.add(0.0);
    	dstPtsInv2.add(0.0);
    	getUTM_ED50_zone(zonaDest).transform(dstPtsInv, 0, dstPtsInv2, 0, 1, "UTM");
		return dstPtsInv2;
    }

    /**
     * WGS84 geographic to NTF Lambert: geocentric on WGS84, negative NTF shift, geographic on the
     * NTF ellipsoid, then the Lambert forward projection.
     */
    public static ArrayList<Double> transform4326_27572 (double x, double y){
    	ArrayList<Double> srcPts = new ArrayList<Double>();
    	srcPts.add(x);
    	srcPts.add(y);
    	ArrayList<Double> dstPtsStep1 = new ArrayList<Double>();
    	dstPtsStep1.add(0.0);dstPtsStep1.add(0.0);dstPtsStep1.add(0.0);
    	gt_wgs84.transformGeocentric(srcPts, 0, dstPtsStep1, 0, 1, false);
    	ArrayList<Double> srcPts22 = new ArrayList<Double>();
    	srcPts22.add(0.0);
    	srcPts22.add(0.0);
    	srcPts22.add(0.0);
    	NTF2WGS84_negative.transformMatrix(dstPtsStep1, 0, srcPts22, 0, 1);
		ArrayList<Double> dstPtsStep2 = new ArrayList<Double>();
		dstPtsStep2.add(0.0);
		dstPtsStep2.add(0.0);
    	gt_ntf.transformGeocentric_inverse(srcPts22, 0, dstPtsStep2, 0, 1);
    	ArrayList<Double> dstPtsStep3 = new ArrayList<Double>();
    	dstPtsStep3.add(0.0);
    	dstPtsStep3.add(0.0);
    	ntf_LCProjection.transform(dstPtsStep2, 0, dstPtsStep3, 0, 1, "LAMBERT");
		return dstPtsStep3;
    }

    /**
     * ED50 geographic to NTF Lambert. Two matrices run in sequence: the positive ED50 shift moves
     * into the WGS84 frame, then the negative NTF shift moves on to NTF.
     */
    public static ArrayList<Double> transform4230_27572 (double x, double y){
    	ArrayList<Double> srcPts = new ArrayList<Double>();
    	srcPts.add(x);
    	srcPts.add(y);
    	ArrayList<Double> dstPts = new ArrayList<Double>();
    	dstPts.add(0.0);
    	dstPts.add(0.0);
    	dstPts.add(0.0);
    	gt_ed50.transformGeocentric(srcPts, 0, dstPts, 0, 1, false);
    	ArrayList<Double> srcPts22 = new ArrayList<Double>();
    	srcPts22.add(0.0);
    	srcPts22.add(0.0);
    	srcPts22.add(0.0);
    	ED502WGS84_positive.transformMatrix(dstPts, 0, srcPts22, 0, 1);
    	ArrayList<Double> srcPts222 = new ArrayList<Double>();
    	srcPts222.add(0.0);
    	srcPts222.add(0.0);
    	srcPts222.add(0.0);

    	// The order matters: the ED50 shift must run before the NTF shift, because each reads the
    	// other's output list.
    	NTF2WGS84_negative.transformMatrix(srcPts22, 0, srcPts222, 0, 1);
		ArrayList<Double> dstPts33 = new ArrayList<Double>();
		dstPts33.add(0.0);
		dstPts33.add(0.0);
    	gt_ntf.transformGeocentric_inverse(srcPts222, 0, dstPts33, 0, 1);
    	ArrayList<Double> dstPtsInv2 = new ArrayList<Double>();
    	dstPtsInv2.add(0.0);
    	dstPtsInv2.add(0.0);
    	ntf_LCProjection.transform(dstPts33, 0, dstPtsInv2, 0, 1, "LAMBERT");
		return dstPtsInv2;
    }


    /**
     * ETRS89 geographic to NTF Lambert, with the same steps as transform4326_27572 but starting on
     * GRS 1980. Its first step calls the transformGeocentric overload without the trailing
     * boolean.
     */
    public static ArrayList<Double> transform4258_27572 (double x, double y){
    	ArrayList<Double> srcPts = new ArrayList<Double>();
    	srcPts.add(x);
    	srcPts.add(y);
    	ArrayList<Double> dstPtsStep1 = new ArrayList<Double>();
    	dstPtsStep1.add(0.0);
    	dstPtsStep1.add(0.0);
    	dstPtsStep1.add(0.0);
    	gt_etrs89.transformGeocentric(srcPts, 0, dstPtsStep1, 0, 1);
    	ArrayList<Double> srcPts22 = new ArrayList<Double>();
    	srcPts22.add(0.0);
    	srcPts22.add(0.0);
    	srcPts22.add(0.0);
    	NTF2WGS84_negative.transformMatrix(dstPtsStep1, 0, srcPts22, 0, 1);
		ArrayList<Double> dstPtsStep2 = new ArrayList<Double>();
		dstPtsStep2.add(0.0);
		dstPtsStep2.add(0.0);
    	gt_ntf.transformGeocentric_inverse(srcPts22, 0, dstPtsStep2, 0, 1);
    	ArrayList<Double> dstPtsStep3 = new ArrayList<Double>();
    	dstPtsStep3.add(0.0);
    	dstPtsStep3.add(0.0);
    	ntf_LCProjection.transform(dstPtsStep2, 0, dstPtsStep3, 0, 1, "LAMBERT");
		return dstPtsStep3;
    }


    /**
     * ED50 UTM to NTF Lambert: inverse ED50 zone, geocentric on ED50, positive ED50 shift,
     * negative NTF shift, geographic on NTF, then Lambert forward.
     */
    public static ArrayList<Double> transform230XX_27572 (double x, double y, int zonaOrig){

    	ArrayList<Double> srcPts = new ArrayList<Double>();
    	srcPts.add(x);
    	srcPts.add(y);
    	ArrayList<Double> dstPtsInv2 = new ArrayList<Double>();
    	dstPtsInv2.add(0.0);
    	dstPtsInv2.add(0.0);
    	getUTM_ED50_zone(zonaOrig).inverseTransform(srcPts, 0, dstPtsInv2, 0, 1, "UTM");
		ArrayList<Double> dstPts = new ArrayList<Double>();
		dstPts.add(0.0);dstPts.add(0.0);dstPts.add(0.0);
    	gt_ed50.transformGeocentric(dstPtsInv2, 0, dstPts, 0, 1, false);
    	ArrayList<Double> srcPts22 = new ArrayList<Double>();
    	srcPts22.add(0.0);
    	srcPts22.add(0.0);
    	srcPts22.add(0.0);
    	ED502WGS84_positive.transformMatrix(dstPts, 0, srcPts22, 0, 1);
    	ArrayList<Double> srcPts222 = new ArrayList<Double>();
    	srcPts222.add(0.0);
    	srcPts222.add(0.0);
    	srcPts222.add(0.0);
    	NTF2WGS84_negative.transformMatrix(srcPts22, 0, srcPts222, 0, 1);
    	ArrayList<Double> dstPtsNtf = new ArrayList<Double>();
    	dstPtsNtf.add(0.0);
    	dstPtsNtf.add(0.0);
    	gt_ntf.transformGeocentric_inverse(srcPts222, 0, dstPtsNtf, 0, 1);

    	ArrayList<Double> dstPtsLcc = new ArrayList<Double>();
    	dstPtsLcc.add(0.0);
    	dstPtsLcc.add(0.0);
    	ntf_LCProjection.transform(dstPtsNtf, 0, dstPtsLcc, 0, 1, "LAMBERT");
		
		return dstPtsLcc;
    }



    /**
     * ETRS89 UTM to NTF Lambert. The ETRS89 geocentric point goes straight into the negative NTF
     * shift, with no ED50 matrix.
     */
    public static ArrayList<Double> transform258XX_27572 (double x, double y, int zonaOrig){

    	ArrayList<Double> srcPts = new ArrayList<Double>();
    	srcPts.add(x);
    	srcPts.add(y);
    	ArrayList<Double> dstPtsInv2 = new ArrayList<Double>();
    	dstPtsInv2.add(0.0);
    	dstPtsInv2.add(0.0);
    	getUTM_ETRS89_zone(zonaOrig).inverseTransform(srcPts, 0, dstPtsInv2, 0, 1, "UTM");
		ArrayList<Double> dstPts = new ArrayList<Double>();
		dstPts.add(0.0);dstPts.add(0.0);dstPts.add(0.0);
    	gt_etrs89.transformGeocentric(dstPtsInv2, 0, dstPts, 0, 1, false);
    	ArrayList<Double> srcPts222 = new ArrayList<Double>();
    	srcPts222.add(0.0);
    	srcPts222.add(0.0);
    	srcPts222.add(0.0);
    	NTF2WGS84_negative.transformMatrix(dstPts, 0, srcPts222, 0, 1);
		ArrayList<Double> dstPts33 = new ArrayList<Double>();
		dstPts33.add(0.0);
		dstPts33.add(0.0);
    	gt_ntf.transformGeocentric_inverse(srcPts222, 0, dstPts33, 0, 1);
    	ArrayList<Double> dstPts44 = new ArrayList<Double>();
    	dstPts44.add(0.0);
    	dstPts44.add(0.0);
    	ntf_LCProjection.transform(dstPts33, 0, dstPts44, 0, 1, "LAMBERT");
		return dstPts44;
    }



    /**
     * NTF Lambert to WGS84 geographic: Lambert inverse, geocentric on the NTF ellipsoid, positive
     * NTF shift, then geographic on WGS84.
     */
    public static ArrayList<Double> transform27572_4326 (double x, double y){
    	ArrayList<Double> srcPts = new ArrayList<Double>();
    	srcPts.add(x);
    	srcPts.add(y);
		ArrayList<Double> dstPtsInv2 = new ArrayList<Double>();
		dstPtsInv2.add(0.0);
		dstPtsInv2.add(0.0);
    	ntf_LCProjection.inverseTransform(srcPts, 0, dstPtsInv2, 0, 1, "LAMBERT");
		ArrayList<Double> dstPts = new ArrayList<Double>();
		dstPts.add(0.0);dstPts.add(0.0);dstPts.add(0.0);
    	gt_ntf.transformGeocentric(dstPtsInv2, 0, dstPts, 0, 1, false);
    	ArrayList<Double> srcPts22 = new ArrayList<Double>();
    	srcPts22.add(0.0);
    	srcPts22.add(0.0);
    	srcPts22.add(0.0);
    	NTF2WGS84_positive.transformMatrix(dstPts, 0, srcPts22, 0, 1);
		ArrayList<Double> dstPts33 = new ArrayList<Double>();
		dstPts33.add(0.0);
		dstPts33.add(0.0);
    	gt_wgs84.transformGeocentric_inverse(srcPts22, 0, dstPts33, 0, 1);

		return dstPts33;
    }


    /**
     * NTF Lambert to ED50 geographic. The positive NTF shift is followed by the negative ED50
     * shift before the point is read on International 1924.
     */
    public static ArrayList<Double> transform27572_4230 (double x, double y){
    	ArrayList<Double> srcPts = new ArrayList<Double>();
    	srcPts.add(x);
    	srcPts.add(y);
		ArrayList<Double> dstPtsInv2 = new ArrayList<Double>();
		dstPtsInv2.add(0.0);
		dstPtsInv2.add(0.0);
    	ntf_LCProjection.inverseTransform(srcPts, 0, dstPtsInv2, 0, 1, "LAMBERT");
		ArrayList<Double> dstPts = new ArrayList<Double>();
		dstPts.add(0.0);
		dstPts.add(0.0);dstPts.add(0.0);
    	gt_ntf.transformGeocentric(dstPtsInv2, 0, dstPts, 0, 1, false);
		ArrayList<Double> srcPts22 = new ArrayList<Double>();
    	srcPts22.add(0.0);
    	srcPts22.add(0.0);
    	srcPts22.add(0.0);
    	NTF2WGS84_positive.transformMatrix(dstPts, 0, srcPts22, 0, 1);
		ArrayList<Double> srcPts222 = new ArrayList<Double>();
    	srcPts222.add(0.0);
    	srcPts222.add(0.0);
    	srcPts222.add(0.0);

    	// Undoes the ED50 offset on the WGS84-frame point, turning it into the ED50 frame.
    	ED502WGS84_negative.transformMatrix(srcPts22, 0, srcPts222, 0, 1);
		ArrayList<Double> dstPts33 = new ArrayList<Double>();
		dstPts33.add(0.0);
		dstPts33.add(0.0);
    	gt_ed50.transformGeocentric_inverse(srcPts222, 0, dstPts33, 0, 1);

		return dstPts33;
    }


    /**
     * NTF Lambert to ETRS89 geographic: the same chain as transform27572_4326, but read back on
     * GRS 1980.
     */
    public static ArrayList<Double> transform27572_4258 (double x, double y){
    	ArrayList<Double> srcPts = new ArrayList<Double>();
    	srcPts.add(x);
    	srcPts.add(y);
		ArrayList<Double> dstPtsInv2 = new ArrayList<Double>();
		dstPtsInv2.add(0.0);
		dstPtsInv2.add(0.0);
    	ntf_LCProjection.inverseTransform(srcPts, 0, dstPtsInv2, 0, 1, "LAMBERT");
		ArrayList<Double> dstPts = new ArrayList<Double>();
		dstPts.add(0.0);
		dstPts.add(0.0);dstPts.add(0.0);
    	gt_ntf.transformGeocentric(dstPtsInv2, 0, dstPts, 0, 1, false);
		ArrayList<Double> srcPts22 = new ArrayList<Double>();
    	srcPts22.add(0.0);
    	srcPts22.add(0.0);
    	srcPts22.add(0.0);
    	NTF2WGS84_positive.transformMatrix(dstPts, 0, srcPts22, 0, 1);
		ArrayList<Double> dstPts33 = new ArrayList<Double>();
		dstPts33.add(0.0);
		dstPts33.add(0.0);

    	gt_etrs89.transformGeocentric_inverse(srcPts22, 0, dstPts33, 0, 1);

		return dstPts33;
    }

    /**
     * NTF Lambert to ED50 UTM: the transform27572_4230 chain followed by the destination zone's
     * ED50 projection.
     */
    public static ArrayList<Double> transform27572_230XX (double x, double y, int zonaDest){
    	ArrayList<Double> srcPts = new ArrayList<Double>();
    	srcPts.add(x);
    	srcPts.add(y);
		ArrayList<Double> dstPtsInv2 = new ArrayList<Double>();
		dstPtsInv2.add(0.0);
		dstPtsInv2.add(0.0);
    	ntf_LCProjection.inverseTransform(srcPts, 0, dstPtsInv2, 0, 1, "LAMBERT");
		ArrayList<Double> dstPts = new ArrayList<Double>();
		dstPts.add(0.0);dstPts.add(0.0);dstPts.add(0.0);
    	gt_ntf.transformGeocentric(dstPtsInv2, 0, dstPts, 0, 1, false);
    	ArrayList<Double> srcPts22 = new ArrayList<Double>();
    	srcPts22.add(0.0);
    	srcPts22.add(0.0);
    	srcPts22.add(0.0);
    	NTF2WGS84_positive.transformMatrix(dstPts, 0, srcPts22, 0, 1);
    	ArrayList<Double> srcPts222 = new ArrayList<Double>();
    	srcPts222.add(0.0);
    	srcPts222.add(0.0);
    	srcPts222.add(0.0);
    	ED502WGS84_negative.transformMatrix(srcPts22, 0, srcPts222, 0, 1);
		ArrayList<Double> dstPts33 = new ArrayList<Double>();
		dstPts33.add(0.0);
		dstPts33.add(0.0);
    	gt_ed50.transformGeocentric_inverse(srcPts222, 0, dstPts33, 0, 1);

		ArrayList<Double> dstPts44 = new ArrayList<Double>();
		dstPts44.add(0.0);
		dstPts44.add(0.0);
    	getUTM_ED50_zone(zonaDest).transform(dstPts33, 0, dstPts44, 0, 1, "UTM");
		return dstPts44;
    }

    /**
     * NTF Lambert to ETRS89 UTM: Lambert inverse, NTF geocentric, positive NTF shift, geographic
     * on GRS 1980, then the ETRS89 zone projection.
     */
    public static ArrayList<Double> transform27572_258XX(double x, double y, int zonaDest){
    	ArrayList<Double> srcPts = new ArrayList<Double>();
    	srcPts.add(x);
    	srcPts.add(y);
		ArrayList<Double> dstPtsInv2 = new ArrayList<Double>();
		dstPtsInv2.add(0.0);
		dstPtsInv2.add(0.0);
    	ntf_LCProjection.inverseTransform(srcPts, 0, dstPtsInv2, 0, 1, "LAMBERT");
		ArrayList<Double> dstPts = new ArrayList<Double>();
		dstPts.add(0.0);dstPts.add(0.0);dstPts.add(0.0);
    	gt_ntf.transformGeocentric(dstPtsInv2, 0, dstPts, 0, 1, false);
    	ArrayList<Double> srcPts22 = new ArrayList<Double>();
    	srcPts22.add(0.0);
    	srcPts22.add(0.0);
    	srcPts22.add(0.0);
    	NTF2WGS84_positive.transformMatrix(dstPts, 0, srcPts22, 0, 1);
		ArrayList<Double> dstPts33 = new ArrayList<Double>();
		dstPts33.add(0.0);
		dstPts33.add(0.0);
    	gt_etrs89.transformGeocentric_inverse(srcPts22, 0, dstPts33, 0, 1);

		ArrayList<Double> dstPts44 = new ArrayList<Double>();
		dstPts44.add(0.0);
		dstPts44.add(0.0);
    	getUTM_ETRS89_zone(zonaDest).transform(dstPts33, 0, dstPts44, 0, 1, "UTM");
		return dstPts44;
    }


    /**
     * Spherical Mercator to WGS84 degrees with closed-form math and no library calls. An x of
     * 20037508.34 maps to longitude 180, and half that maps to 90.
     */
    public static ArrayList<Double> transform900913_4326(double x, double y){
    	double lon = x / 20037508.34 * 180.0;
    	double lat = y / 20037508.34 * 180.0;
    	
    	// Converts the linearly scaled y into latitude with 2*atan(exp(r)) - pi/2. For y = 0, r is
    	// 0, atan(1) is pi/4 and the latitude is 0.
    	lat = 180.0 / Math.PI * (2.0 * Math.atan(Math.exp(Math.PI * lat / 180.0)) - Math.PI / 2.0);
    	
    	ArrayList<Double> result = new ArrayList<Double>();
    	result.add(lon);
    	result.add(lat);
    	
		return result;
    }

    /**
     * Goes through WGS84 degrees, then uses the WGS84-to-ETRS89 UTM chain for the requested zone.
     */
    public static ArrayList<Double> transform900913_258XX(double x, double y, int zonaDest){
    	ArrayList<Double> coordAux = transform900913_4326(x, y);
    	return transform4326_258XX(coordAux.get(0), coordAux.get(1), zonaDest);
    }

    // El paso intermedio se calcula en la zona ETRS89 de destino
    public static ArrayList<Double> transform900913_230XX(double x, double y, int zonaOrigen, int zonaDest){
    	// Route: Mercator to WGS84, then ETRS89 UTM in the destination zone, then
    	// transform258XX_230XX with the destination zone given for both its zone arguments.
    	ArrayList<Double> coordAux = transform900913_258XX(x, y, zonaDest);
    	return transform258XX_230XX(coordAux.get(0), coordAux.get(1), zonaDest, zonaDest);
    }

    /**
     * WGS84 degrees to spherical Mercator, the inverse of transform900913_4326. Longitude scales
     * linearly, so 180 gives 20037508.34.
     */
    public static ArrayList<Double> transform4326_900913(double x, double y){
    	double newX = 20037508.34 * x / 180.0;
    	// For y = 0, tan(pi/4) is 1 and the log is 0, so the northing is 0. Toward y = 90 the
    	// value grows without bound, and at y = -90 Math.log(0) yields negative infinity.
    	double newY = Math.log(Math.tan((90 + y) * Math.PI / 360)) / (Math.PI / 180.0);
    	
    	// Rescales the Mercator degrees by the same factor used for x, so both axes share one
    	// unit.
    	newY = 20037508.34 * newY / 180.0;

    	ArrayList<Double> result = new ArrayList<Double>();
    	result.add(newX);
    	result.add(newY);
		return result;
    }

    /**
     * The zone argument selects the ED50 zone of the input. The point passes through WGS84 degrees
     * before the Mercator formulas.
     */
    public static ArrayList<Double> transform230XX_900913 (double x, double y, int zonaDest){
    	ArrayList<Double> coordAux = transform230XX_4326(x, y, zonaDest);
    	return transform4326_900913(coordAux.get(0), coordAux.get(1));
    }

    /**
     * Same route as transform230XX_900913 but from ETRS89 UTM, with the zone argument naming the
     * input zone.
     */
    public static ArrayList<Double> transform258XX_900913 (double x, double y, int zonaDest){
    	ArrayList<Double> coordAux = transform258XX_4326(x, y, zonaDest);
    	return transform4326_900913(coordAux.get(0), coordAux.get(1));
    }

    /**
     * ETRS89 geographic to Mercator through WGS84 geographic. The zone argument plays no part in
     * the route.
     */
    public static ArrayList<Double> transform4258_900913 (double x, double y, int zonaDest){
    	ArrayList<Double> coordAux = transform4258_4326(x, y);
    	return transform4326_900913(coordAux.get(0), coordAux.get(1));
    }

    /**
     * Mercator to ETRS89 geographic through WGS84 geographic.
     */
    public static ArrayList<Double> transform900913_4258 (double x, double y, int zonaDest){
    	ArrayList<Double> coordAux = transform900913_4326(x, y);
    	return transform4326_4258(coordAux.get(0), coordAux.get(1));
    }

    /**
     * ED50 geographic to Mercator through WGS84 geographic.
     */
    public static ArrayList<Double> transform4230_900913 (double x, double y, int zonaDest){
    	ArrayList<Double> coordAux = transform4230_4326(x, y);
    	return transform4326_900913(coordAux.get(0), coordAux.get(1));
    }

    /**
     * Mercator to ED50 geographic through WGS84 geographic.
     */
    public static ArrayList<Double> transform900913_4230 (double x, double y, int zonaDest){
    	ArrayList<Double> coordAux = transform900913_4326(x, y);
    	return transform4326_4230(coordAux.get(0), coordAux.get(1));
    }


    // Transforma un punto entre dos SRS; devuelve null si la combinacion no esta disponible
    public static ArrayList<Double> coordTransform(String srsOrigen, String srsDestino, double coordX, double coordY){
    	// This empty list is returned only if an unplanned path leaves it untouched. Every branch
    	// below either fills it or replaces it.
    	ArrayList<Double> destino = new ArrayList<Double>();
    	// String.valueOf turns a null code into the text "null", so the comparisons below do not
    	// throw. Two null codes compare equal and take the copy branch.
    	srsOrigen = String.valueOf(srsOrigen);
    	srsDestino = String.valueOf(srsDestino);
    	
    	// Equal codes return a copy of the input point without checking the code, so even an
    	// unknown pair such as "X" and "X" succeeds.
    	if(srsOrigen.compareTo(srsDestino)==0){
    		destino.add(coordX);
			destino.add(coordY);
    	}else{
			// Within each branch, exact codes are tested before the "EPSG:230" and "EPSG:258"
			// prefixes. "EPSG:4230" and "EPSG:4258" do not start with either prefix, so the order
			// does not change the result.
			if(srsOrigen.compareTo("EPSG:4326")==0){
				if(srsDestino.compareTo("EPSG:4230")==0){
					destino = Utils.transform4326_4230(coordX, coordY);
				}else if(srsDestino.compareTo("EPSG:4258")==0){
					destino = Utils.transform4326_4258(coordX, coordY);
				}else if(srsDestino.startsWith("EPSG:230")){
					// For a UTM destination the zone comes from the destination code. A malformed
					// suffix makes getZona throw instead of returning null.
					destino = Utils.transform4326_230XX(coordX, coordY, Utils.getZona(srsDestino));
				}else if(srsDestino.startsWith("EPSG:258")){
					destino = Utils.transform4326_258XX(coordX, coordY, Utils.getZona(srsDestino));
				}else if(srsDestino.compareTo("EPSG:27572")==0){
					destino = Utils.transform4326_27572(coordX, coordY);
				}else if(srsDestino.compareTo("EPSG:900913")==0){
					destino = Utils.transform4326_900913(coordX, coordY);
				}else{
					// Unknown destinations print a message and return null, so callers must check
					// for null before reading the result.
					System.out.println("El srs " + srsDestino + " no est\ufffd disponible");
					destino = null;
				}

			}else if(srsOrigen.compareTo("EPSG:4230")==0){
				if(srsDestino.compareTo("EPSG:4326")==0){
					destino = Utils.transform4230_4326(coordX, coordY);
				}else if(srsDestino.compareTo("EPSG:4258")==0){
					destino = Utils.transform4230_4258(coordX, coordY);
				}else if(srsDestino.startsWith("EPSG:230")){
					destino =Utils.transform4230_230XX(coordX, coordY, Utils.getZona(srsDestino));
				}else if(srsDestino.startsWith("EPSG:258")){
					destino = Utils.transform4230_258XX(coordX, coordY, Utils.getZona(srsDestino));
				}else if(srsDestino.compareTo("EPSG:27572")==0){
					destino = Utils.transform4230_27572(coordX, coordY);
				}else if(srsDestino.compareTo("EPSG:900913")==0){
					destino = Utils.transform4230_900913(coordX, coordY, Utils.getZona(srsDestino));
				}else{
					System.out.println("El srs " + srsDestino + " no est\ufffd disponible");
					destino = null;
				}

			}else if(srsOrigen.compareTo("EPSG:4258")==0){
				if(srsDestino.compareTo("EPSG:4230")==0){
					destino = Utils.transform4258_4230(coordX, coordY);
				}else if(srsDestino.compareTo("EPSG:4326")==0){
					destino = Utils.transform4258_4326(coordX, coordY);
				}else if(srsDestino.startsWith("EPSG:230")){
					destino = Utils.transform4258_230XX(coordX, coordY, Utils.getZona(srsDestino));
				}else if(srsDestino.startsWith("EPSG:258")){
					destino = Utils.transform4258_258XX(coordX, coordY, Utils.getZona(srsDestino));
				}else if(srsDestino.compareTo("EPSG:27572")==0){
					destino = Utils.transform4258_27572(coordX, coordY);
				}else if(srsDestino.compareTo("EPSG:900913")==0){
					destino = Utils.transform4258_900913(coordX, coordY, Utils.getZona(srsDestino));
				}else{
					System.out.println("El srs " + srsDestino + " no est\ufffd disponible");
					destino = null;
				}

			}else if(srsOrigen.startsWith("EPSG:230")){
				// For a UTM origin the zone comes from the source code. When both codes are UTM,
				// each side's zone is parsed separately.
				if(srsDestino.compareTo("EPSG:4230")==0){
					destino = Utils.transform230XX_4230(coordX, coordY, Utils.getZona(srsOrigen));
				}else if(srsDestino.compareTo("EPSG:4258")==0){
					destino = Utils.transform230XX_4258(coordX, coordY, Utils.getZona(srsOrigen));
				}else if(srsDestino.compareTo("EPSG:4326")==0){
					destino = Utils.transform230XX_4326(coordX, coordY, Utils.getZona(srsOrigen));
				}else if(srsDestino.startsWith("EPSG:230")){
					// Both zones are parsed independently, so a conversion such as "EPSG:23029" to
					// "EPSG:23031" changes zone without changing the datum.
					destino = Utils.transform230XX_230XX(coordX, coordY, Utils.getZona(srsOrigen), Utils.getZona(srsDestino));
				}else if(srsDestino.startsWith("EPSG:258")){
					destino = Utils.transform230XX_258XX(coordX, coordY, Utils.getZona(srsOrigen), Utils.getZona(srsDestino));
				}else if(srsDestino.compareTo("EPSG:27572")==0){
					destino = Utils.transform230XX_27572(coordX, coordY, Utils.getZona(srsOrigen));
				}else if(srsDestino.compareTo("EPSG:900913")==0){
					destino = Utils.transform230XX_900913(coordX, coordY, Utils.getZona(srsOrigen));
				}else{
					System.out.println("El srs " + srsDestino + " no est\ufffd disponible");
					destino = null;
				}

			}else if(srsOrigen.startsWith("EPSG:258")){
				if(srsDestino.compareTo("EPSG:4230")==0){
					destino = Utils.transform258XX_4230(coordX, coordY, Utils.getZona(srsOrigen));
				}else if(srsDestino.compareTo("EPSG:4258")==0){
					destino = Utils.transform258XX_4258(coordX, coordY, Utils.getZona(srsOrigen));
				}else if(srsDestino.compareTo("EPSG:4326")==0){
					destino = Utils.transform258XX_4326(coordX, coordY, Utils.getZona(srsOrigen));
				}else if(srsDestino.startsWith("EPSG:230")){
					destino = Utils.transform258XX_230XX(coordX, coordY, Utils.getZona(srsOrigen), Utils.getZona(srsDestino));
				}else if(srsDestino.startsWith("EPSG:258")){
					destino = Utils.transform258XX_258XX(coordX, coordY, Utils.getZona(srsOrigen), Utils.getZona(srsDestino));
				}else if(srsDestino.compareTo("EPSG:27572")==0){
					destino = Utils.transform258XX_27572(coordX, coordY, Utils.getZona(srsOrigen));
				}else if(srsDestino.compareTo("EPSG:900913")==0){
					destino = Utils.transform258XX_900913(coordX, coordY, Utils.getZona(srsOrigen));
				}else{
					System.out.println("El srs " + srsDestino + " no est\ufffd disponible");
					destino = null;
				}

			}else if(srsOrigen.compareTo("EPSG:27572")==0){
				// A Lambert origin accepts 4326, 4258, 4230 and both UTM families. A destination
				// of 900913 falls through to the null branch.
				if(srsDestino.compareTo("EPSG:4326")==0){
					destino = Utils.transform27572_4326(coordX, coordY);
				}else if(srsDestino.compareTo("EPSG:4258")==0){
					destino = Utils.transform27572_4258(coordX, coordY);
				}else if(srsDestino.startsWith("EPSG:230")){
					destino = Utils.transform27572_230XX(coordX, coordY, Utils.getZona(srsDestino));
				}else if(srsDestino.startsWith("EPSG:258")){
					destino = Utils.transform27572_258XX(coordX, coordY, Utils.getZona(srsDestino));
				}else if(srsDestino.compareTo("EPSG:4230")==0){
					destino = Utils.transform27572_4230(coordX, coordY);
				}else{
					System.out.println("El srs " + srsDestino + " no est\ufffd disponible");
					destino = null;
				}

			}else if(srsOrigen.compareTo("EPSG:900913")==0){
				// A Mercator origin accepts 4326, 4258, 4230 and both UTM families. A destination
				// of 27572 falls through to the null branch.
				if(srsDestino.compareTo("EPSG:4326")==0){
					destino = Utils.transform900913_4326(coordX, coordY);
				}else if(srsDestino.startsWith("EPSG:230")){
					// getZona on "EPSG:900913" gives -1 here. The destination zone parsed from
					// srsDestino drives the route.
					destino = Utils.transform900913_230XX(coordX, coordY, Utils.getZona(srsOrigen), Utils.getZona(srsDestino));
				}else if(srsDestino.startsWith("EPSG:258")){
					destino = Utils.transform900913_258XX(coordX, coordY, Utils.getZona(srsDestino));
				}else if(srsDestino.compareTo("EPSG:4258")==0){
					destino = Utils.transform900913_4258(coordX, coordY, Utils.getZona(srsDestino));
				}else if(srsDestino.compareTo("EPSG:4230")==0){
					destino = Utils.transform900913_4230(coordX, coordY, Utils.getZona(srsDestino));
				}else{
					System.out.println("El srs " + srsDestino + " no est\ufffd disponible");
					destino = null;
				}

			}else{
				// An unrecognised source code returns null with a printed message, whatever the
				// destination is.
				System.out.println("El srs " + srsDestino + " no est\ufffd disponible");
				destino = null;
			}
    	}
    	// The result is a list built by one of the transform methods, the two-element copy for
    	// equal codes, or null.
    	return destino;
    }


	/**
	 * Returns the shared static array itself, not a copy, so any element a caller overwrites
	 * changes what every later caller sees.
	 */
	public static String[] getSupportedSrsList() {
		return supportedSrsList;
	}


	/**
	 * Index-aligned with getSupportedSrsList and also shared rather than copied.
	 */
	public static String[] getSupportedSrsDescriptionList() {
		return supportedSrsListDescription;
	}


	/**
	 * The combined code-and-label strings, in the same order as the other two supported lists.
	 */
	public static String[] getSupportedSrsDescriptionLongList() {
		return supportedSrsLongListDescription;
	}


	/**
	 * Only the eight UTM codes. The 27572 and 900913 codes are not included.
	 */
	public static String[] getProjectedSrsList() {
		return projectedSrsList;
	}


	/**
	 * Returns the shared eleven-entry array, which lists the supported codes without 900913.
	 */
	public static String[] getPrioritySrsList() {
		return prioritySrsList;
	}

    
}

package lanleTro.cs.datum;

/**
 * The classic horizontal datum type: a datum tied to WGS84 by a geocentric shift.
 */
public class DatumType_classic {
}

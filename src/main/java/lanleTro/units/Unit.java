/*
 * Wraps a unit symbol string; canConvert reports true for any unit passed.
 */
package lanleTro.units;

public class Unit{

	public String unit=null;

	public Unit(String unit){
		this.unit=unit;
	}
	
	public boolean canConvert(Unit u){
		return true;
	}
}

/*
 * A Unit whose symbol string the constructor fixes to "m".
 */
package lanleTro.units;

public class Unit_metre extends Unit{

	public Unit_metre(){
		super("m");
	}
}

/*
 * Holds a name given at construction and offers a check that a unit is linear, judged by whether
 * it converts to metres.
 */
package lanleTro.cs;

import lanleTro.units.Unit;
import lanleTro.units.Unit_metre;

/*
=====================================================================

                 for class Info

=====================================================================
*/
public class Info {
	
	protected String name = null;
	
	public Info(String name) {
		this.name = name;
	}
		
	/*
	=====================================================================
	
	                 class Info methods	
	
	=====================================================================
	*/

	public String getName() {
		return name;  
	}

	public void ensureLinearUnit(Unit u) {
	     // A unit that cannot convert to metres only prints a message to standard output; nothing
	     // is thrown or returned to the caller.
	     if (!new Unit_metre().canConvert(u))
	       System.out.println("Error: Unit::ensureLinearUnit");
	}
	
}

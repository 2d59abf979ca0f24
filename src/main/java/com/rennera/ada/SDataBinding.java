/*
 * Extends DataBinding with a view identifier kept as a string; the argument-taking constructors
 * set the inherited EntityField and, in the three-argument form, getterMethod alongside it.
 */
package com.rennera.ada;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class SDataBinding extends DataBinding{
	
	public String ViewIdString;
		
	public SDataBinding(){
		super();
	}	
	
	public SDataBinding(Field pEntityField, String pViewIdString){
		EntityField = pEntityField;
		ViewIdString = pViewIdString;
	}	
	
	public SDataBinding(Field pEntityField, String pViewIdString, Method pGetterMethod){
		EntityField = pEntityField;
		ViewIdString = pViewIdString;
		getterMethod = pGetterMethod; 
	}	
}

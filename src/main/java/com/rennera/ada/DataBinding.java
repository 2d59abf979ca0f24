package com.rennera.ada;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Binds an entity's field (read through its getter when one is given) to a view.
 */
public class DataBinding {

	public Field EntityField;

	public Method getterMethod;
}

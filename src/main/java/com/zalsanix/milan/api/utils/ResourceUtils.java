package com.zalsanix.milan.api.utils;

import java.lang.reflect.Field;

/**
 * Looks up resource ids by name in an R inner class (R$string, R$id, R$drawable) of the host app.
 */
public class ResourceUtils {

	/**
	 * Returns 0, as Resources.getIdentifier does, when the class has no such field. Resources then
	 * throws for id 0 (getString, Toast.makeText), which the callers' catch blocks handle.
	 */
	public static int getResourceByName(Class<?> rClass, String name) {
		try {
			Field field = rClass.getField(name);
			return field.getInt(null);
		} catch (Exception e) {
			return 0;
		}
	}
}

/*
 * Declares a custom permission name as a constant for code references.
 */
package com.fenmevel.androidnative;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.fenmevel.fishingtour.permission.C2D_MESSAGE";
		
		
	}
}

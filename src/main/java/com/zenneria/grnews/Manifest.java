/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package com.zenneria.grnews;

public final class Manifest {
	
	public static final class permission {
		
		public static final String C2D_MESSAGE = "com.zenneria.grnews.permission.C2D_MESSAGE";
	}
}

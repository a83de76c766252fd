/*
 * Checked exception with no members beyond its serialization version id.
 */
package com.lorronor.security.volume;

public class NoVolumeMountedException extends Exception{

	private static final long serialVersionUID = -1058156595702374140L;
	
}

/*
 * Integer codes that tell a create selection mode from an open one.
 */
package com.jalvobex.system;

public class SelectionMode
{
	public static final int MODE_CREATE = 0;
	public static final int MODE_OPEN = 1;
}

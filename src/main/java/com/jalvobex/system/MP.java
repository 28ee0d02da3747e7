/*
 * Empty abstract subclass of MyPreference that setPreference extends; it adds no members.
 */
package com.jalvobex.system;

public abstract class MP extends MyPreference
{
}

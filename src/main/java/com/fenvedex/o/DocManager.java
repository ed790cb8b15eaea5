/*
 * Extends DFL without adding members; its only constructor passes the configuration, path and size
 * unchanged to DFL.
 */
package com.fenvedex.o;

public class DocManager extends DFL
{
	
	protected DocManager( CFG cfg, String path, int size ) 
	{
		super( cfg, path, size );
	}
	
}

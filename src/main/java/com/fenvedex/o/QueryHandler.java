package com.fenvedex.o;

/**
 * Query handler callbacks; the method names are fixed by the ObjectDB library.
 */
public interface QueryHandler 
{

	void Vs();
	/**
	 * The delay is a long but deleteTime is an int, so callers must narrow deleteTime.
	 */
	void Vt( long delay, int deleteTime );
	Object U4( QRQ q, Object pi );
	void Uo();
}

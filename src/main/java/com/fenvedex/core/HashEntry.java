/*
 * Chain-link and liveness contract for entries kept in ChainedHashTable buckets.
 */
package com.fenvedex.core;

public interface HashEntry {

   void setNext( HashEntry next );

   HashEntry getNext();

   boolean isAlive();

}

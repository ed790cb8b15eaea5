/*
 * Walks a chained table's bucket array from the last bucket down, following each chain, and
 * returns null once every bucket is done.
 */
package com.fenvedex.core;

public final class HashIterator {

   public HashIterator( ChainedHashTable table )
   {
      // Holds the array itself, so a later rehash of the table is not seen.
      this.table = table.table;
      index = this.table.length;
   }

   public HashEntry next()
   {
      if (current != null && ( current = current.getNext() ) != null) {
         return current;
      }
      for (;;) {
         if (index <= 0) {
            return null;
         }
         else if ( ( current = table[--index] ) != null) {
            return current;
         }
      }
   }

   HashEntry[] table;

   int index;

   HashEntry current;

}

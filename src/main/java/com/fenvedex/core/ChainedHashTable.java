/*
 * Hash table with separate chaining over a caller-defined entry type; each entry carries its own
 * next link and can report itself dead. The bucket is (hashCode & 0x7FFFFFFF) % length, so
 * negative hash codes still land in range: a hashCode of -5 in 17 buckets gives bucket 4. Inserts
 * grow the table to 2n+1 buckets once size reaches loadFactor times the length. Dead entries are
 * dropped, with onRemove called, whenever addOrReplace, compact or rehash meets them. Subclasses
 * supply the typed bucket array through newTable and may hook onRemove and shouldCompact.
 */
package com.fenvedex.core;

import java.io.Serializable;

public class ChainedHashTable
                              implements
                                  Serializable {

   public ChainedHashTable()
   {
      // 17 buckets at load factor 0.5 give a threshold of 8.
      this( 17, 0.5f );
   }

   public ChainedHashTable( int capacity, float loadFactor )
   {
      table = newTable( capacity );
      this.loadFactor = loadFactor;
      threshold = (int) ( this.loadFactor * table.length );
   }

   protected HashEntry[] newTable( int capacity )
   {
      return new HashEntry[ capacity ];
   }

   public final void enableCloning()
   {
      // Once set, every rehash replaces each live entry with its copy, so entries must then
      // implement Copyable.
      cloneOnRehash = true;
   }

   public final int getSize()
   {
      return size;
   }

   public final HashEntry[] getTable()
   {
      return table;
   }

   public final boolean isEmpty()
   {
      return size == 0;
   }

   public final HashEntry addOrReplace( HashEntry newEntry, boolean distinct )
   {
      // Growth runs before the bucket index is computed, so the index uses the table length after
      // any rehash.
      ensureCapacity();
      HashEntry foundEntry;
      HashEntry prev;
      int ix = ( newEntry.hashCode() & 0x7FFFFFFF ) % table.length;
      // With distinct true the chain is not searched, and the entry is added even if an equal one
      // is already present.
      if (distinct == false) {
         prev = null;
         foundEntry = table[ix];
         HashEntry next;
         while (foundEntry != null) {
            // Dead entries met on the way are unlinked and counted out of size.
            if (!foundEntry.isAlive()) {
               next = foundEntry.getNext();
               onRemove( foundEntry );
               --size;
               if (prev == null) {
                  table[ix] = next;
               }
               else {
                  prev.setNext( next );
               }
               foundEntry = next;
            }
            else {
               if (foundEntry.equals( newEntry )) {
                  // The new entry takes the old one's place in the chain and size stays the same.
                  // Re-adding the very same object leaves the chain as it is and skips onRemove.
                  if (foundEntry != newEntry) {
                     newEntry.setNext( foundEntry.getNext() );
                     if (prev == null) {
                        table[ix] = newEntry;
                     }
                     else {
                        prev.setNext( newEntry );
                     }
                     onRemove( foundEntry );
                  }
                  return foundEntry;
               }
               else {
                  prev = foundEntry;
                  foundEntry = foundEntry.getNext();
               }
            }
         }
      }
      insertAt( ix, newEntry );
      return null;
   }

   protected final void insertAt( int ix, HashEntry newEntry )
   {
      // New entries go to the head of their bucket's chain.
      newEntry.setNext( table[ix] );
      table[ix] = newEntry;
      ++size;
   }

   protected final void ensureCapacity()
   {
      if (size >= threshold) {
         // With 17 buckets and load factor 0.5, the insert made when size is 8 grows the table to
         // 35 buckets and raises the threshold to 17.
         int capacity = 2 * table.length + 1;
         if (shouldCompact()) {
            compact();
            // After compaction the table still grows if size is at least 80% of the threshold,
            // using integer division; a threshold of 8 gives a limit of 6.
            if (size >= 8 * threshold / 10) {
               rehash( capacity );
            }
         }
         else {
            rehash( capacity );
         }
      }
   }

   public final void rehash( int capacity )
   {
      HashEntry[] oldTable = table;
      int ix = oldTable.length;
      HashEntry[] newTable = newTable( capacity );
      threshold = (int) ( capacity * loadFactor );
      HashEntry e, next;
      boolean cloning = cloneOnRehash;
      // Chains are rebuilt by pushing entries onto the new bucket heads, so entries that stay
      // together come out in reverse order.
      while (ix-- > 0) {
         e = oldTable[ix];
         while (e != null) {
            next = e;
            e = next.getNext();
            if (next.isAlive()) {
               int newIx = ( next.hashCode() & 0x7FFFFFFF ) % capacity;
               if (cloning) {
                  next = (HashEntry) ( (Copyable) next ).copy();
               }
               next.setNext( newTable[newIx] );
               newTable[newIx] = next;
            }
            else {
               onRemove( next );
               --size;
            }
         }
      }
      table = newTable;
   }

   /**
    * Shrinks the table to the fewest buckets that hold the current entries below the threshold.
    */
   public final void trimToSize()
   {
      rehash( (int) ( size / loadFactor ) + 1 );
   }

   public final boolean removeEntry( HashEntry oldEntry )
   {
      HashEntry[] table = this.table;
      int ix = ( oldEntry.hashCode() & 0x7FFFFFFF ) % table.length;
      HashEntry e = table[ix];
      HashEntry prev = null;
      while (e != null) {
         // Matching is by identity, not equals, and no onRemove call is made.
         if (e == oldEntry) {
            --size;
            if (prev != null) {
               prev.setNext( e.getNext() );
            }
            else {
               table[ix] = e.getNext();
            }
            return true;
         }
         prev = e;
         e = e.getNext();
      }
      return false;
   }

   protected boolean shouldCompact()
   {
      return false;
   }

   public final void compact()
   {
      HashEntry[] table = this.table;
      HashEntry e, prev;
      // Removes every dead entry in place without changing the bucket count.
      for (int i = table.length; i-- > 0;) {
         e = table[i];
         prev = null;
         while (e != null) {
            if (!e.isAlive()) {
               final HashEntry next = e.getNext();
               onRemove( e );
               --size;
               e = next;
               if (prev == null) {
                  table[i] = next;
               }
               else {
                  prev.setNext( next );
               }
            }
            else {
               prev = e;
               e = e.getNext();
            }
         }
      }
   }

   public void clear()
   {
      size = 0;
      // Tables above 256 buckets shrink to 256 and get a new threshold; smaller ones keep their
      // length and threshold.
      if (table.length > 256) {
         table = newTable( 256 );
         threshold = (int) ( loadFactor * table.length );
      }
      else {
         table = newTable( table.length );
      }
   }

   /**
    * Called when an entry is dropped from the table, either because it has
    * been replaced or because it is no longer alive during insertion,
    * compaction or rehash.
    * 
    * @param e
    *           is the removed entry
    */
   protected void onRemove( HashEntry e )
   {
      // can be overriden
   }

   /**
    * Find an entry that is equal to the given entry, or null if none.
    */
   public final HashEntry find( HashEntry entryToFind )
   {
      HashEntry[] table = this.table;
      int ix = ( entryToFind.hashCode() & 0x7FFFFFFF ) % table.length;
      for (HashEntry e = table[ix]; e != null; e = e.getNext()) {
         // find compares with equals and does not test isAlive, so a dead entry can still be
         // returned.
         if (e.equals( entryToFind )) {
            return e;
         }
      }
      return null;
   }

   public final void copyEntries( Object[] entries )
   {
      // entries must hold at least size elements; it is filled backward starting at index size -
      // 1.
      int ix = size;
      HashEntry e;
      HashEntry[] table = this.table;
      for (int i = table.length; i-- > 0;) {
         e = table[i];
         for (; e != null; e = e.getNext()) {
            entries[--ix] = e;
         }
      }
   }

   public Object first()
   {
      // Returns the head of the lowest non-empty bucket, which depends on hashing, not on
      // insertion order.
      for (HashEntry e : table) {
         if (e != null) {
            return e;
         }
      }
      return null;
   }

   @Override
   public String toString()
   {
      StringBuilder buffer = new StringBuilder( 64 );
      buffer.append( '{' );
      HashEntry e;
      int i = 0;
      HashEntry[] table = this.table;
      for (int n = table.length; i < n; i++) {
         e = table[i];
         for (; e != null; e = e.getNext()) {
            // A length above 1 means an entry has already been written after the opening brace.
            if (buffer.length() > 1) {
               buffer.append( ',' );
            }
            buffer.append( e );
         }
      }
      buffer.append( '}' );
      return buffer.toString();
   }

   /**
    * rehash and clear replace this array, so anything still holding the old array, such as a
    * HashIterator, keeps seeing the old buckets.
    */
   public HashEntry[] table;

   protected int size;

   protected final float loadFactor;

   protected int threshold;

   protected boolean cloneOnRehash;

}

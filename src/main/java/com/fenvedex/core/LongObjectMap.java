package com.fenvedex.core;

/**
 * Hash map from long keys to objects, with the bucket layout and growth of IntObjectMap; the bucket
 * hash of a key folds its high half into its low half.
 */
public final class LongObjectMap {

   public LongObjectMap( int capacity, float loadFactor )
   {
      table = new LongEntry[ capacity ];
      this.loadFactor = loadFactor;
      // For example, capacity 11 with load factor 0.75 gives threshold 8.
      threshold = (int) ( loadFactor * capacity );
   }

   public int size()
   {
      return size;
   }

   public boolean isEmpty()
   {
      return size == 0;
   }

   /**
    * The entry of the key, or null if the key is absent.
    */
   public LongEntry getEntry( long key )
   {
      for (LongEntry e = table[indexOf( key, table.length )]; e != null; e = e.next) {
         if (e.key == key) {
            return e;
         }
      }
      return null;
   }

   /**
    * The value of the key, or null if the key is absent.
    */
   public Object get( long key )
   {
      LongEntry e = getEntry( key );
      return e == null ? null : e.value;
   }

   /**
    * Returns the value the key had before, or null when the key is new.
    */
   public Object put( long key, Object value )
   {
      LongEntry e = getEntry( key );
      if (e != null) {
         Object old = e.value;
         e.value = value;
         return old;
      }
      // The table grows before the entry is added, to 2n + 1 buckets, e.g. 11 becomes 23.
      if (size >= threshold) {
         rehash( 2 * table.length + 1 );
      }
      int ix = indexOf( key, table.length );
      // A new entry goes at the head of its bucket's chain.
      table[ix] = new LongEntry( key, value, table[ix] );
      ++size;
      return null;
   }

   /**
    * Copies the entries into the array, which needs at least size() slots. The order follows the
    * bucket layout.
    */
   public void getEntries( LongEntry[] entries )
   {
      int ix = 0;
      for (LongEntry e : table) {
         for (; e != null; e = e.next) {
            // An array shorter than size() throws ArrayIndexOutOfBoundsException.
            entries[ix++] = e;
         }
      }
   }

   /**
    * Shrinks the table to the fewest buckets that hold the current entries below the threshold.
    */
   public void trimToSize()
   {
      // For example, 6 entries at load factor 0.75 give 9 buckets and threshold 6, so the next new
      // key grows the table again.
      rehash( (int) ( size / loadFactor ) + 1 );
   }

   void rehash( int capacity )
   {
      LongEntry[] oldTable = table;
      table = new LongEntry[ capacity ];
      threshold = (int) ( loadFactor * capacity );
      for (int i = oldTable.length; i-- > 0;) {
         LongEntry next;
         // next is read before the entry is relinked into its new bucket.
         for (LongEntry e = oldTable[i]; e != null; e = next) {
            next = e.next;
            int ix = indexOf( e.key, capacity );
            e.next = table[ix];
            table[ix] = e;
         }
      }
   }

   static int indexOf( long key, int length )
   {
      // Clearing the sign bit keeps the index non-negative, since % keeps the sign of its left
      // operand.
      return ( (int) ( key ^ ( key >>> 32 ) ) & 0x7FFFFFFF ) % length;
   }

   public static final class LongEntry {

      LongEntry( long key, Object value, LongEntry next )
      {
         this.key = key;
         this.value = value;
         this.next = next;
      }

      public final long key;

      public Object value;

      LongEntry next;

   }

   LongEntry[] table;

   int size;

   final float loadFactor;

   int threshold;

}

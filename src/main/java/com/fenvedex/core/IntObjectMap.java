package com.fenvedex.core;

/**
 * Hash map from int keys to objects. It uses the bucket formula and growth of ChainedHashTable: a
 * key lives in bucket (key & 0x7FFFFFFF) % table.length, and the table grows to 2n+1 buckets when
 * the size reaches the threshold.
 */
public final class IntObjectMap {

   public IntObjectMap( int capacity, float loadFactor )
   {
      // capacity must be at least 1, as every bucket index is taken modulo table.length.
      table = new Entry[ capacity ];
      this.loadFactor = loadFactor;
      // E.g. capacity 11 and loadFactor 0.75 give a threshold of 8.
      threshold = (int) ( loadFactor * capacity );
   }

   /**
    * An independent copy: later changes to either map do not show in the other.
    */
   public IntObjectMap( IntObjectMap other )
   {
      this( other.table.length, other.loadFactor );
      Entry[] otherTable = other.table;
      for (int i = otherTable.length; i-- > 0;) {
         for (Entry e = otherTable[i]; e != null; e = e.next) {
            // Equal table lengths keep each key in the same bucket; prepending reverses the order
            // within a chain.
            table[i] = new Entry( e.key, e.value, table[i] );
         }
      }
      size = other.size;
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
    * The value of the key, or null if the key is absent.
    */
   public Object get( int key )
   {
      // Masking the sign bit keeps the bucket non-negative for negative keys, e.g. -1 becomes
      // 0x7FFFFFFF.
      for (Entry e = table[( key & 0x7FFFFFFF ) % table.length]; e != null; e = e.next) {
         if (e.key == key) {
            return e.value;
         }
      }
      return null;
   }

   /**
    * Returns the value the key had before, or null when the key is new.
    */
   public Object put( int key, Object value )
   {
      int ix = ( key & 0x7FFFFFFF ) % table.length;
      for (Entry e = table[ix]; e != null; e = e.next) {
         if (e.key == key) {
            Object old = e.value;
            e.value = value;
            return old;
         }
      }
      // Only a new key grows the table, checked before it is added: with 11 buckets and threshold
      // 8 the ninth key grows the table to 23. ix is recomputed for the new length.
      if (size >= threshold) {
         rehash( 2 * table.length + 1 );
         ix = ( key & 0x7FFFFFFF ) % table.length;
      }
      table[ix] = new Entry( key, value, table[ix] );
      ++size;
      return null;
   }

   /**
    * Returns the value of the removed key, or null if the key was absent.
    */
   public Object remove( int key )
   {
      int ix = ( key & 0x7FFFFFFF ) % table.length;
      Entry prev = null;
      for (Entry e = table[ix]; e != null; prev = e, e = e.next) {
         if (e.key == key) {
            if (prev == null) {
               table[ix] = e.next;
            }
            else {
               prev.next = e.next;
            }
            --size;
            return e.value;
         }
      }
      return null;
   }

   public void clear()
   {
      // The bucket count and threshold stay as they are.
      table = new Entry[ table.length ];
      size = 0;
   }

   /**
    * Copies the keys into the array, which needs at least size() slots. The order follows the
    * bucket layout.
    */
   public void getKeys( int[] keys )
   {
      int ix = 0;
      for (Entry e : table) {
         for (; e != null; e = e.next) {
            // Keys and values come out in the same order only while the map is not changed between
            // the calls.
            keys[ix++] = e.key;
         }
      }
   }

   /**
    * Copies the values into the array, which needs at least size() slots, in the order of getKeys.
    */
   public void copyValues( Object[] values )
   {
      int ix = 0;
      for (Entry e : table) {
         for (; e != null; e = e.next) {
            values[ix++] = e.value;
         }
      }
   }

   /**
    * Shrinks the table to the fewest buckets that hold the current entries below the threshold.
    */
   public void trimToSize()
   {
      // E.g. size 6 and loadFactor 0.75 give 9 buckets and threshold 6, so the next new key grows
      // the table again; size 0 gives 1 bucket.
      rehash( (int) ( size / loadFactor ) + 1 );
   }

   void rehash( int capacity )
   {
      Entry[] oldTable = table;
      table = new Entry[ capacity ];
      threshold = (int) ( loadFactor * capacity );
      for (int i = oldTable.length; i-- > 0;) {
         Entry next;
         for (Entry e = oldTable[i]; e != null; e = next) {
            next = e.next;
            // Entries are relinked, not copied, so values held by callers stay the same objects.
            int ix = ( e.key & 0x7FFFFFFF ) % capacity;
            e.next = table[ix];
            table[ix] = e;
         }
      }
   }

   static final class Entry {

      Entry( int key, Object value, Entry next )
      {
         this.key = key;
         this.value = value;
         this.next = next;
      }

      final int key;

      Object value;

      Entry next;

   }

   Entry[] table;

   int size;

   final float loadFactor;

   int threshold;

}

/*
 * Set of non-null keys built on the chained table; each key is held in a SetEntry with its masked
 * hash cached. add swaps in the new key when an equal one is present and returns the previous key,
 * so the set keeps the most recently added object for each value. remove and contains walk the
 * key's bucket using equals.
 */
package com.fenvedex.core;

public final class ObjectHashSet
                                        extends ChainedHashTable
                                        {

   public ObjectHashSet( int size, float loadFactor )
   {
      super( size, loadFactor );
   }

   public ObjectHashSet( ObjectHashSet other )
   {
      // Twice the other set's size plus one buckets, at load factor 0.6, hold every copied key
      // without growing.
      super( ( other.getSize() << 1 ) + 1, 0.6f );
      if (!other.isEmpty()) {
         SetEntry[] table = (SetEntry[]) other.getTable();
         for (int i = table.length; i-- > 0;) {
            for (SetEntry e = table[i]; e != null; e = e.next) {
               add( e.key );
            }
         }
      }
   }

   @Override
   protected HashEntry[] newTable( int capacity )
   {
      return new SetEntry[ capacity ];
   }

   public Object add( Object key )
   {
      // Returns null when the key was not present before.
      SetEntry oldEntry = (SetEntry) super.addOrReplace( new SetEntry( key ), false );
      if (oldEntry == null) {
         return null;
      }
      return oldEntry.getKey();
   }

   @Override
   public Object first()
   {
      // Gives the key held by the head of the first non-empty bucket, or null when the set is
      // empty.
      SetEntry oldEntry = (SetEntry) super.first();
      if (oldEntry == null) {
         return null;
      }
      return oldEntry.getKey();
   }

   public Object remove( Object key )
   {
      SetEntry table[] = (SetEntry[]) getTable();
      int hash = key.hashCode();
      int ix = ( hash & 0x7FFFFFFF ) % table.length;
      SetEntry e = table[ix];
      SetEntry prev = null;
      while (e != null) {
         if (e.key.equals( key )) {
            // Size drops directly here; onRemove is not called.
            --size;
            if (prev != null) {
               prev.setNext( e.next );
            }
            else {
               table[ix] = e.next;
            }
            return e.getKey();
         }
         prev = e;
         e = e.next;
      }
      return null;
   }

   public boolean contains( Object key )
   {
      SetEntry table[] = (SetEntry[]) getTable();
      int hash = key.hashCode();
      SetEntry e = table[( hash & 0x7FFFFFFF ) % table.length];
      while (e != null) {
         if (e.key.equals( key )) {
            return true;
         }
         e = e.next;
      }
      return false;
   }

   public void copyKeys( Object[] keys )
   {
      int ix = getSize();
      SetEntry[] table = (SetEntry[]) getTable();
      SetEntry e;
      for (int i = table.length; i-- > 0;) {
         e = table[i];
         while (e != null) {
            // Keys fill the array backward from getSize() - 1, so the array must hold at least
            // that many elements.
            keys[--ix] = e.key;
            e = e.next;
         }
      }
   }

   public Object[] toArray()
   {
      Object[] a = new Object[ getSize() ];
      copyKeys( a );
      return a;
   }

   public static final class SetEntry
                                       implements HashEntry {

      public SetEntry( Object key )
      {
         this.key = key;
         hash = key.hashCode() & 0x7FFFFFFF;
      }

      public Object getKey()
      {
         return key;
      }

      @Override
      public boolean equals( Object o )
      {
         // Equality and the cached hash both come from the key alone.
         return key.equals( ( (SetEntry) o ).key );
      }

      @Override
      public int hashCode()
      {
         return hash;
      }

      @Override
      public void setNext( HashEntry next )
      {
         this.next = (SetEntry) next;
      }

      @Override
      public HashEntry getNext()
      {
         return next;
      }

      @Override
      public boolean isAlive()
      {
         return true;
      }

      @Override
      public String toString()
      {
         return String.valueOf( key );
      }

      final Object key;

      final int hash;

      SetEntry next;

   }

}

/*
 * Key-value map built on the chained table, storing each pair as a PropertyEntry whose cached hash
 * is the key's masked hashCode. put replaces the entry with an equal key and returns its old
 * value, while remove, get and containsKey walk the key's bucket directly. Keys must be non-null,
 * since every one of these paths calls key.hashCode(). write and read store a count-prefixed list
 * of string pairs sorted by key.
 */
package com.fenvedex.core;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class ObjectHashMap
                                        extends     ChainedHashTable
                                        implements
                                            Serializable {

   public ObjectHashMap()
   {
      super( 17, 0.5f );
   }

   public ObjectHashMap( ObjectHashMap other )
   {
      // Sized to twice the other map's count plus one, at load factor 0.6, so the copies fit
      // without growing: 10 entries give 21 buckets and a threshold of 12.
      super( ( other.getSize() << 1 ) + 1, 0.6f );
      if (!other.isEmpty()) {
         PropertyEntry[] table = (PropertyEntry[]) other.getTable();
         for (int i = table.length; i-- > 0;) {
            for (PropertyEntry e = table[i]; e != null; e = e.next) {
               put( e.key, e.value );
            }
         }
      }
   }

   public ObjectHashMap( int size, float loadFactor )
   {
      super( size, loadFactor );
   }

   @Override
   protected HashEntry[] newTable( int capacity )
   {
      return new PropertyEntry[ capacity ];
   }

   public final Object put( Object key, Object value ) {
      // distinct false makes addOrReplace look for an entry with an equal key first.
      PropertyEntry oldEntry = (PropertyEntry) super.addOrReplace( new PropertyEntry( key, value ), false );
      if (oldEntry == null) {
         return null;
      }
      return oldEntry.value;
   }

   public final void putAll( ChainedHashTable other )
   {
      // With 3 entries here, 5 in other and load factor 0.5, n is 17, so the table is rehashed to
      // 69 buckets before copying.
      int n = (int) ( ( size + other.getSize()) / loadFactor + 1.0f );
      if (n > size) {
         rehash( ( n << 2 ) + 1 );
      }
      // other must use PropertyEntry buckets, or this cast fails.
      PropertyEntry[] otherTable = (PropertyEntry[]) other.getTable();
      for (int i = otherTable.length; i-- > 0;) {
         for (PropertyEntry e = otherTable[i]; e != null; e = e.next) {
            // Each entry is copied because its next link belongs to other's chain; linking the
            // same object here would rewrite that link.
            super.addOrReplace( (PropertyEntry) e.copy(), false );
         }
      }
   }

   public final void putAll( Map values )
   {
      Set entries = values.entrySet();
      for (Iterator iter = entries.iterator(); iter.hasNext();) {
         Map.Entry e = (Map.Entry) iter.next();
         put( e.getKey(), e.getValue() );
      }
   }

   public final Object remove( Object key )
   {
      PropertyEntry table[] = (PropertyEntry[]) getTable();
      int hash = key.hashCode();
      int ix = ( hash & 0x7FFFFFFF ) % table.length;
      PropertyEntry e = table[ix];
      PropertyEntry prev = null;
      while (e != null) {
         if (e.key.equals( key )) {
            // The entry is unlinked directly, without calling onRemove.
            --size;
            if (prev != null) {
               prev.setNext( e.next );
            }
            else {
               table[ix] = e.next;
            }
            return e.value;
         }
         prev = e;
         e = e.next;
      }
      return null;
   }

   public final Object get( Object key )
   {
      PropertyEntry table[] = (PropertyEntry[]) getTable();
      int hash = key.hashCode();
      PropertyEntry e = table[( hash & 0x7FFFFFFF ) % table.length];
      while (e != null) {
         // The identity test answers before equals is called.
         if (e.key == key || e.key.equals( key )) {
            return e.value;
         }
         e = e.next;
      }
      return null;
   }

   public final boolean containsKey( Object key )
   {
      PropertyEntry table[] = (PropertyEntry[]) getTable();
      int hash = key.hashCode();
      PropertyEntry e = table[( hash & 0x7FFFFFFF ) % table.length];
      while (e != null) {
         if (e.key == key || e.key.equals( key )) {
            return true;
         }
         e = e.next;
      }
      return false;
   }

   public final void copyKeys( Object[] keys )
   {
      int ix = getSize();
      PropertyEntry[] table = (PropertyEntry[]) getTable();
      PropertyEntry e;
      for (int i = table.length; i-- > 0;) {
         e = table[i];
         while (e != null) {
            keys[--ix] = e.key;
            e = e.next;
         }
      }
   }

   public final void copyValues( Object[] values )
   {
      int ix = getSize();
      PropertyEntry[] table = (PropertyEntry[]) getTable();
      PropertyEntry e;
      for (int i = table.length; i-- > 0;) {
         e = table[i];
         while (e != null) {
            values[--ix] = e.value;
            e = e.next;
         }
      }
   }

   public void write( ByteWriter w )
   {
      w.writeInt( size );
      PropertyEntry[] entries = new PropertyEntry[size];
      copyEntries( entries );
      // Sorting by key through PropertyEntry.compareTo makes the output independent of bucket
      // layout; keys and values must be Strings.
      ObjectHelper.sort( entries );
      for (PropertyEntry prop : entries) {
         w.writeString( (String) prop.key );
         w.writeString( (String) prop.value );
      }

   }

   public static ObjectHashMap read( ByteReader r )
   {
      int n = r.readInt();
      if (n == 0) {
         // A zero count yields null, not an empty map.
         return null;
      }
      // 2n+1 buckets at load factor 0.5 give a threshold of n, so reading n pairs never triggers
      // growth.
      ObjectHashMap map = new ObjectHashMap( ( n << 1 ) + 1, 0.5f );
      while (n-- > 0) {
         map.put( r.readString(), r.readString() );
      }
      return map;
   }

   @Override
   public boolean equals( Object o )
   {
      ObjectHashMap other = (ObjectHashMap) o;
      if (other.getSize() != getSize()) {
         return false;
      }
      PropertyEntry[] table = (PropertyEntry[]) getTable();
      for (int i = table.length; i-- > 0;) {
         PropertyEntry e = table[i];
         while (e != null) {
            // Every value here must be non-null, since equals is called on it; a key missing from
            // other compares against null and fails.
            if (!e.value.equals( other.get( e.key ) )) {
               return false;
            }
            e = e.next;
         }
      }
      return true;
   }

   /**
    * Map entry that equals any entry with an equal key, whatever the values, and always reports
    * itself alive.
    */
   public static final class PropertyEntry
                                          implements HashEntry,
                                              Copyable,
                                              Comparable,
                                              Serializable {

      public PropertyEntry( Object key, Object value )
      {
         this.key = key;
         this.value = value;
         // The sign bit is cleared once here, so the table's own mask leaves the value unchanged.
         hash = key.hashCode() & 0x7FFFFFFF;
      }

      @Override
      public boolean equals( Object o )
      {
         return key.equals( ( (PropertyEntry) o ).key );
      }

      @Override
      public int hashCode()
      {
         return hash;
      }

      @Override
      public void setNext( HashEntry next )
      {
         this.next = (PropertyEntry) next;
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
      public Object copy()
      {
         // The copy has no next link, so it can join another chain.
         return new PropertyEntry( key, value );
      }

      @Override
      public String toString()
      {
         StringBuilder buffer = new StringBuilder( 64 );
         buffer.append( key ).append( "->" ).append( value );
         return buffer.toString();
      }

      @Override
      public int compareTo( Object o )
      {
         // Keys must be Comparable with each other.
         return ( (Comparable) key ).compareTo( ( (PropertyEntry) o ).key );
      }

      public Object key;

      public Object value;

      public PropertyEntry next;

      public int hash;

   }

   /**
    * Shared map with one bucket and a threshold of 1.
    */
   public static final ObjectHashMap EMPTY = new ObjectHashMap( 1, 1 );

}

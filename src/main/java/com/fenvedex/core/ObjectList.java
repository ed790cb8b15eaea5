package com.fenvedex.core;

import java.util.Arrays;

/**
 * Growable array list. It also serves as a stack (add, peek, pop at the end) and as a queue (add at
 * the end, poll from the front).
 */
public final class ObjectList<T> {

   /**
    * A capacity of 0 is allowed, since the first add grows the array to 1.
    */
   public ObjectList( int capacity )
   {
      items = new Object[ capacity ];
   }

   /**
    * A list holding a copy of the given elements, e.g. to show an array through toString().
    */
   public ObjectList( T[] array )
   {
      // Copies into an Object[], so later adds of other subtypes cannot throw ArrayStoreException.
      items = Arrays.copyOf( array, array.length, Object[].class );
      size = array.length;
   }

   public int size()
   {
      return size;
   }

   public boolean isEmpty()
   {
      return size == 0;
   }

   @SuppressWarnings( "unchecked" )
   public T get( int index )
   {
      return (T) items[index];
   }

   public void add( T item )
   {
      if (size == items.length) {
         // Doubling plus one grows from 0 too: 0, 1, 3, 7.
         items = Arrays.copyOf( items, ( items.length << 1 ) + 1 );
      }
      items[size++] = item;
   }

   public void addAll( T[] array )
   {
      int n = size + array.length;
      if (n > items.length) {
         // The new capacity is the size needed or double the old one, whichever is larger.
         items = Arrays.copyOf( items, Math.max( n, items.length << 1 ) );
      }
      System.arraycopy( array, 0, items, size, array.length );
      size = n;
   }

   /**
    * Removes the element at the index; the later ones move down by one.
    */
   @SuppressWarnings( "unchecked" )
   public T remove( int index )
   {
      T item = (T) items[index];
      System.arraycopy( items, index + 1, items, index, size - index - 1 );
      // The freed slot is cleared so that the list does not keep the removed element.
      items[--size] = null;
      return item;
   }

   /**
    * Removes the first element equal to the given one. Returns false if there is none.
    */
   public boolean remove( Object item )
   {
      for (int i = 0; i < size; i++) {
         // The item must not be null, since its equals method is called.
         if (item.equals( items[i] )) {
            remove( i );
            return true;
         }
      }
      return false;
   }

   /**
    * The last element, which stays in the list.
    */
   @SuppressWarnings( "unchecked" )
   public T peek()
   {
      // The list must not be empty.
      return (T) items[size - 1];
   }

   /**
    * Removes and returns the last element.
    */
   @SuppressWarnings( "unchecked" )
   public T pop()
   {
      T item = (T) items[size - 1];
      items[--size] = null;
      return item;
   }

   /**
    * Removes and returns the first element, or null when the list is empty.
    */
   public T poll()
   {
      // Removing at the front moves every later element, so each poll costs the size of the list.
      return size == 0 ? null : remove( 0 );
   }

   public void clear()
   {
      // Only the used slots are cleared. The capacity stays.
      Arrays.fill( items, 0, size, null );
      size = 0;
   }

   /**
    * Sorts the elements by their natural order. They must be Comparable.
    */
   public void sort()
   {
      Arrays.sort( items, 0, size );
   }

   /**
    * Copies the elements into the array, which needs at least size() slots, and returns it.
    */
   public T[] toArray( T[] array )
   {
      // Throws if the array is too small. Slots past size() keep what they held.
      System.arraycopy( items, 0, array, 0, size );
      return array;
   }

   /**
    * The elements, which must be Strings, as a new array.
    */
   public String[] toStringArray()
   {
      String[] array = new String[ size ];
      // Throws ArrayStoreException if an element is not a String.
      System.arraycopy( items, 0, array, 0, size );
      return array;
   }

   /**
    * The elements' strings separated by ", ".
    */
   public String join()
   {
      StringBuilder buffer = new StringBuilder( 64 );
      for (int i = 0; i < size; i++) {
         if (i > 0) {
            buffer.append( ", " );
         }
         buffer.append( items[i] );
      }
      return buffer.toString();
   }

   @Override
   public String toString()
   {
      return "[" + join() + "]";
   }

   Object[] items;

   int size;

}

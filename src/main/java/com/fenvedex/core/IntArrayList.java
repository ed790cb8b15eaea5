package com.fenvedex.core;

import java.util.Arrays;

/**
 * Growable list of ints, also used as a stack (add, pop).
 */
public final class IntArrayList {

   public IntArrayList( int capacity )
   {
      values = new int[ capacity ];
   }

   /**
    * A list holding a copy of the given values, e.g. to show an array through toString().
    */
   public IntArrayList( int[] array )
   {
      // The copy keeps later changes to the caller's array out of this list.
      values = array.clone();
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

   public int get( int index )
   {
      // Callers must keep index below size(); slots from size() up to the array length hold old
      // values.
      return values[index];
   }

   public void add( int value )
   {
      if (size == values.length) {
         // Growth to 2n+1 also lets a list of capacity 0 grow, e.g. 0 to 1 and 4 to 9.
         values = Arrays.copyOf( values, ( values.length << 1 ) + 1 );
      }
      values[size++] = value;
   }

   /**
    * Removes and returns the last value.
    */
   public int pop()
   {
      // Callers must ensure the list is not empty.
      return values[--size];
   }

   /**
    * The index of the first occurrence of the value, or -1.
    */
   public int indexOf( int value )
   {
      for (int i = 0; i < size; i++) {
         if (values[i] == value) {
            return i;
         }
      }
      return -1;
   }

   public void clear()
   {
      // The array and its old values stay; only the size is reset.
      size = 0;
   }

   /**
    * The backing array itself, which callers may change in place. Only its first size() slots are
    * in use, and a later add can replace it.
    */
   public int[] getArray()
   {
      return values;
   }

   /**
    * The values as a new array of length size().
    */
   public int[] toArray()
   {
      return Arrays.copyOf( values, size );
   }

   @Override
   public String toString()
   {
      StringBuilder buffer = new StringBuilder( 64 );
      buffer.append( '[' );
      for (int i = 0; i < size; i++) {
         if (i > 0) {
            buffer.append( ", " );
         }
         buffer.append( values[i] );
      }
      buffer.append( ']' );
      return buffer.toString();
   }

   int[] values;

   int size;

}

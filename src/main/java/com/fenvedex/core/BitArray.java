package com.fenvedex.core;

import java.util.Arrays;

/**
 * Growable set of non-negative int indexes held as bits. Bits beyond the current length read as
 * clear.
 */
public final class BitArray {

   public BitArray()
   {
      words = new long[ 1 ];
   }

   BitArray( long[] words )
   {
      this.words = words;
   }

   public boolean get( int index )
   {
      int w = index >>> 6;
      return w < words.length && ( words[w] & ( 1L << index ) ) != 0;
   }

   public void set( int index )
   {
      int w = index >>> 6;
      if (w >= words.length) {
         words = Arrays.copyOf( words, Math.max( w + 1, words.length << 1 ) );
      }
      words[w] |= 1L << index;
   }

   /**
    * An independent copy of this set.
    */
   public BitArray copy()
   {
      return new BitArray( words.clone() );
   }

   /**
    * Sets every bit that is set in the other array.
    */
   public void union( BitArray other )
   {
      long[] o = other.words;
      if (o.length > words.length) {
         words = Arrays.copyOf( words, o.length );
      }
      for (int i = o.length; i-- > 0;) {
         words[i] |= o[i];
      }
   }

   long[] words;

}

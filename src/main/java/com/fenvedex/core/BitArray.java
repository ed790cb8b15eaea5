package com.fenvedex.core;

import java.util.Arrays;

/**
 * Growable set of non-negative int indexes held as bits. Bits beyond the current length read as
 * clear.
 */
public final class BitArray {

   /** The empty set, shared: never modified. */
   public static final BitArray EMPTY = new BitArray();

   public BitArray()
   {
      words = new long[ 1 ];
   }

   /**
    * The array is used as is, not copied; copy() passes it a clone.
    */
   BitArray( long[] words )
   {
      this.words = words;
   }

   public boolean get( int index )
   {
      int w = index >>> 6;
      // A long shift uses only the low six bits of the count, so this picks bit index % 64 of word
      // index / 64; e.g. index 70 is bit 6 of word 1.
      return w < words.length && ( words[w] & ( 1L << index ) ) != 0;
   }

   public void set( int index )
   {
      int w = index >>> 6;
      if (w >= words.length) {
         // At least doubling keeps the number of copies small when indexes keep rising.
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
      // Only the other array's words are merged; words past its length stay as they are.
      for (int i = o.length; i-- > 0;) {
         words[i] |= o[i];
      }
   }

   /**
    * Clears the bit of the index.
    */
   public void clear( int index )
   {
      int w = index >>> 6;
      if (w < words.length) {
         words[w] &= ~( 1L << index );
      }
   }

   /**
    * Clears every bit except the bit of the index.
    */
   public void retain( int index )
   {
      // Read before clearing; set cannot grow the array here, as get was true only inside it.
      boolean on = get( index );
      Arrays.fill( words, 0L );
      if (on) {
         set( index );
      }
   }

   /**
    * Clears every bit that is not set in the other array.
    */
   public void retainAll( BitArray other )
   {
      long[] o = other.words;
      for (int i = words.length; i-- > 0;) {
         // Words past the other array's length are cleared, since its missing bits read as clear.
         words[i] &= ( i < o.length ) ? o[i] : 0L;
      }
   }

   /**
    * Clears every bit that is set in the other array.
    */
   public void removeAll( BitArray other )
   {
      long[] o = other.words;
      // Words past either length have nothing to remove.
      for (int i = Math.min( words.length, o.length ); i-- > 0;) {
         words[i] &= ~o[i];
      }
   }

   /**
    * True if every bit set in the other array is set here.
    */
   public boolean containsAll( BitArray other )
   {
      long[] o = other.words;
      for (int i = o.length; i-- > 0;) {
         // A word missing here reads as 0, so any bit the other has there fails.
         long w = ( i < words.length ) ? words[i] : 0L;
         if (( o[i] & ~w ) != 0) {
            return false;
         }
      }
      return true;
   }

   /**
    * True if a bit is set in both arrays.
    */
   public boolean overlaps( BitArray other )
   {
      long[] o = other.words;
      for (int i = Math.min( words.length, o.length ); i-- > 0;) {
         if (( words[i] & o[i] ) != 0) {
            return true;
         }
      }
      return false;
   }

   /**
    * The number of bits set.
    */
   public int count()
   {
      int n = 0;
      for (long w : words) {
         n += Long.bitCount( w );
      }
      return n;
   }

   public boolean isEmpty()
   {
      for (long w : words) {
         if (w != 0) {
            return false;
         }
      }
      return true;
   }

   @Override
   public boolean equals( Object obj )
   {
      if (!( obj instanceof BitArray )) {
         return false;
      }
      long[] o = ( (BitArray) obj ).words;
      // Missing words compare as 0, so arrays that differ only by trailing zero words are equal.
      for (int i = Math.max( words.length, o.length ); i-- > 0;) {
         long a = ( i < words.length ) ? words[i] : 0L;
         long b = ( i < o.length ) ? o[i] : 0L;
         if (a != b) {
            return false;
         }
      }
      return true;
   }

   @Override
   public int hashCode()
   {
      long h = 0;
      // Starting at the highest word keeps h at 0 across trailing zero words, so arrays that
      // equals matches hash alike.
      for (int i = words.length; i-- > 0;) {
         h = h * 31 + words[i];
      }
      return (int) ( h ^ ( h >>> 32 ) );
   }

   /**
    * The indexes of the set bits, e.g. "{0,3}".
    */
   @Override
   public String toString()
   {
      StringBuilder sb = new StringBuilder( "{" );
      // Every index up to the array's bit length is tested, including trailing zero words.
      for (int i = 0, n = words.length << 6; i < n; i++) {
         if (get( i )) {
            if (sb.length() > 1) {
               sb.append( ',' );
            }
            sb.append( i );
         }
      }
      return sb.append( '}' ).toString();
   }

   long[] words;

}

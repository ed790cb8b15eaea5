/*
 * Exercises four hash tables and a list of the core package, each through a run of inserts,
 * replacements, removals and lookups that crosses several table growths. Each table starts from a
 * tiny capacity with load factor 0.5, so growth comes early. The tests then check sizes and
 * membership key by key, and, where a map or set has a copy constructor, that the copy no longer
 * follows changes to its source. The list test covers both ends: stack operations at the tail and
 * queue operations at the head.
 */
package com.fenvedex.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CollectionsTest {

   @Test
   void objectHashMapKeepsFindsAndDropsEntriesAcrossGrowth()
   {
      // 3 buckets at 0.5 give threshold 1, so 100 puts rehash several times.
      ObjectHashMap map = new ObjectHashMap( 3, 0.5f );
      for (int i = 0; i < 100; i++) {
         // put returns null for a key not yet present, so every first insert here must yield null.
         assertNull( map.put( "k" + i, i ) );
      }
      // The table now holds more slots than its 100 entries, which shows it grew from its initial
      // 3.
      assertTrue( map.getTable().length > 100 );
      assertEquals( 100, map.getSize() );
      // An equal key replaces the value and returns the old one, without a new entry.
      assertEquals( 7, map.put( "k7", "seven" ) );
      assertEquals( 100, map.getSize() );
      // A new String instance forces the lookup to match by equals and hash code, not by
      // reference.
      assertEquals( "seven", map.get( new String( "k7" ) ) );

      for (int i = 0; i < 100; i += 2) {
         assertEquals( i, map.remove( "k" + i ) );
      }
      // Removing the same key a second time finds nothing and returns null.
      assertNull( map.remove( "k0" ) );
      assertEquals( 50, map.getSize() );
      for (int i = 0; i < 100; i++) {
         // Even numbered keys were removed above, so only k1, k3 and so on up to k99 remain.
         assertEquals( i % 2 != 0, map.containsKey( "k" + i ) );
      }
      assertEquals( 99, map.get( "k99" ) );

      Object[] keys = new Object[ map.getSize() ];
      map.copyKeys( keys );
      // copyKeys fills the array in table order, which this test does not rely on; sorting makes
      // the first slot predictable. Among k1, k3, …, k99 compared as strings, k1 sorts first
      // because it is a prefix of k11 and k13 and sorts before every other key.
      Arrays.sort( keys );
      assertEquals( "k1", keys[0] );
   }

   @Test
   void objectHashSetKeepsFindsAndDropsKeysAcrossGrowth()
   {
      ObjectHashSet set = new ObjectHashSet( 11, 0.5f );
      for (int i = 0; i < 50; i++) {
         assertNull( set.add( i ) );
      }
      // Adding an equal key keeps one entry and returns the key it replaced.
      assertEquals( 3, set.add( 3 ) );
      assertEquals( 50, set.getSize() );
      for (int i = 0; i < 50; i += 5) {
         // Removes 0, 5, …, 45, ten keys, leaving 40 of the 50.
         assertEquals( i, set.remove( i ) );
      }
      assertNull( set.remove( 0 ) );
      assertEquals( 40, set.getSize() );
      for (int i = 0; i < 50; i++) {
         assertEquals( i % 5 != 0, set.contains( i ) );
      }
      // The copy is independent of the source.
      ObjectHashSet copy = new ObjectHashSet( set );
      set.remove( 1 );
      assertTrue( copy.contains( 1 ) );
      assertEquals( 40, copy.toArray().length );
   }

   @Test
   void intObjectMapKeepsFindsAndDropsEntriesAcrossGrowth()
   {
      IntObjectMap map = new IntObjectMap( 3, 0.5f );
      // Negative keys share the bucket formula of non-negative ones.
      for (int i = -50; i < 50; i++) {
         assertNull( map.put( i, "v" + i ) );
      }
      assertEquals( 100, map.size() );
      assertEquals( "v-3", map.put( -3, "x" ) );
      assertEquals( "x", map.get( -3 ) );
      assertEquals( 100, map.size() );

      // Starting at -50 in steps of 3 removes -50, -47, …, 49, exactly the keys where i + 50 is a
      // multiple of 3, which the loop below checks.
      for (int i = -50; i < 50; i += 3) {
         assertTrue( map.remove( i ) != null );
      }
      assertNull( map.remove( -50 ) );
      for (int i = -50; i < 50; i++) {
         assertEquals( ( i + 50 ) % 3 != 0, map.get( i ) != null );
      }

      // The copy is independent of the source.
      IntObjectMap copy = new IntObjectMap( map );
      map.put( 1000, "new" );
      map.remove( -49 );
      assertNull( copy.get( 1000 ) );
      assertEquals( "v-49", copy.get( -49 ) );

      int[] keys = new int[ copy.size() ];
      copy.getKeys( keys );
      Object[] values = new Object[ copy.size() ];
      copy.copyValues( values );
      for (int i = 0; i < keys.length; i++) {
         // getKeys and copyValues must walk the entries in the same order, since the value at each
         // index is checked against the key at that index.
         assertEquals( copy.get( keys[i] ), values[i] );
      }
      map.clear();
      assertTrue( map.isEmpty() );
      assertNull( map.get( 1 ) );
   }

   @Test
   void longObjectMapUsesTheWholeKey()
   {
      LongObjectMap map = new LongObjectMap( 3, 0.5f );
      // Keys that differ only in their high half stay apart.
      map.put( 5L, "low" );
      // 5L << 32 | 5L is 21474836485: the same low 32 bits as 5, with a different high half.
      map.put( 5L << 32 | 5L, "both" );
      assertEquals( "low", map.get( 5L ) );
      assertEquals( "both", map.get( 5L << 32 | 5L ) );
      // The high half alone was never stored, so no entry is found for it.
      assertNull( map.getEntry( 5L << 32 ) );
      LongObjectMap.LongEntry[] entries = new LongObjectMap.LongEntry[ map.size() ];
      map.getEntries( entries );
      assertEquals( 2, entries.length );
   }

   @Test
   void objectListEndsAsStackAndQueue()
   {
      // The list starts with capacity 0; the four adds below must still fit.
      ObjectList<String> list = new ObjectList<>( 0 );
      list.add( "a" );
      list.add( "b" );
      list.add( "c" );
      list.add( "d" );
      // peek and pop work at the end, poll at the front, and remove(int) closes the gap.
      assertEquals( "d", list.peek() );
      assertEquals( "d", list.pop() );
      assertEquals( "a", list.poll() );
      // After pop took d and poll took a, index 0 holds b.
      assertEquals( "b", list.remove( 0 ) );
      assertArrayEquals( new String[] { "c" }, list.toStringArray() );
      assertFalse( list.remove( "x" ) );
      assertTrue( list.remove( "c" ) );
      assertTrue( list.isEmpty() );
      // poll on an empty list returns null rather than throwing.
      assertNull( list.poll() );
   }

}

/*
 * Computes grouped or ungrouped aggregate rows over a source iterator. reset drains the whole
 * source up front. Without a group clause it fills one slot array shared by all aggregates; with
 * one it keeps a slot array for each distinct key in a hash table. advance then hands out the
 * results, loading each group's key back into the key mapping, finishing the aggregates into their
 * slots and skipping groups that the having condition rejects. reset has to run before advance,
 * because only reset reads the source.
 */
package com.fenvedex.core;

public final class AggregatingCursor
                                    implements QueryIterator {

   public AggregatingCursor( QueryIterator source, ClauseNode groupClause, ClauseNode havingClause,
                             ObjectList aggregates )
   {
      this.source = source;
      if (groupClause != null) {
         keyExtractor = groupClause.getResultMapping();
         keyClock = groupClause.getCollector();
      }
      else {
         keyExtractor = null;
         keyClock = null;
      }
      this.resource = havingClause != null ? havingClause.getFirstOperand() : null;
      // The aggregates list must be non-null even without grouping, since its size sets the array
      // length.
      this.aggregators = new AggregateNode[ aggregates.size() ];
      aggregates.toArray( this.aggregators );

      ClockRef clock = null;
      // Starting from null, combine folds each aggregate operand's collector into one clock, which
      // is signalled once per source row.
      for (AggregateNode agn : this.aggregators) {
         clock = CompositeListener.combine( clock, agn.getFirstOperand().getCollector() );
      }
      this.clock = clock;
      // Each aggregate claims its slots from the running counter and returns the next free one;
      // with three aggregates taking one slot each, slotCount ends at 3.
      int slot = 0;
      for (AggregateNode agn : this.aggregators) {
         slot = agn.assignSlot( slot );
      }
      slotCount = slot;
   }

   @Override
   public void reset()
   {
      ResultMapping key = keyExtractor;
      ClockRef keyClk = keyClock;
      AggregateNode[] agns = aggregators;
      ClockRef newValue = clock;
      QueryIterator the = source;
      m_tableIterator = null;
      the.reset();
      if (key == null) {
         // One slot array collects every row, and finish runs once after the loop, so advance only
         // has to report that a single row exists.
         Object[] values = new Object[ slotCount ];
         while (the.advance()) {
            if (newValue != null) {
               newValue.onEvent( null );
            }
            for (AggregateNode agn : agns) {
               agn.accumulate( values );
            }
         }
         for (AggregateNode agn : agns) {
            agn.finish( values );
         }
         m_exhausted = false;
         return;
      }
      else {
         ObjectHashMap table = new ObjectHashMap( 37, 0.5f );
         while (the.advance()) {
            // For each row the key clock fires before getValue, and the aggregate clock fires only
            // after the group's array has been found or created.
            if (keyClk != null) {
               keyClk.onEvent( null );
            }
            Value keyVal = key.getValue();
            // Keys are matched with Value's hashCode and equals; the first row of a new key gets a
            // fresh array of slotCount entries.
            Object[] values = (Object[]) table.get( keyVal );
            if (values == null) {
               values = new Object[ slotCount ];
               table.put( keyVal, values );
            }
            if (newValue != null) {
               newValue.onEvent( null );
            }
            for (AggregateNode agn : agns) {
               agn.accumulate( values );
            }
         }
         m_tableIterator = new HashIterator( table );
      }
   }

   @Override
   public boolean advance()
   {
      // A null iterator means the ungrouped path: reset() cleared m_exhausted, so exactly one row
      // is returned.
      if (m_tableIterator == null) {
         // without grouping a single result row is returned
         if (m_exhausted) {
            return false;
         }
         m_exhausted = true;
      }
      else {
         do {
            ObjectHashMap.PropertyEntry entry = (ObjectHashMap.PropertyEntry) m_tableIterator.next();
            if (entry == null) {
               return false;
            }
            // load puts this group's key back into the key mapping before the having check and
            // before the caller reads the row.
            keyExtractor.load( (Value) entry.key );
            if (aggregators.length > 0) {
               Object[] values = (Object[]) entry.value;
               // Unlike the ungrouped path, the aggregates are finished per group when the group
               // is read, running from the last aggregate to the first.
               for (int i = aggregators.length; i-- > 0;) {
                  aggregators[i].finish( values );
               }
            }
         } while (resource != null && !resource.refreshAndCheck());
      }
      return true;
   }

   @Override
   public final void close()
   {
      QueryIterator the = source;
      the.close();
      if (keyClock instanceof QueryNode) {
         ( (QueryNode) keyClock ).close();
      }
      if (keyExtractor != null) {
         keyExtractor.release();
      }
      if (clock instanceof QueryNode) {
         ( (QueryNode) clock ).close();
      }
      for (AggregateNode agn : this.aggregators) {
         agn.close();
      }
      if (resource != null) {
         resource.close();
      }
      m_tableIterator = null;
   }

   final QueryIterator source;

   final ResultMapping keyExtractor;

   final ClockRef keyClock;

   final QueryNode resource;

   final AggregateNode[] aggregators;

   final ClockRef clock;

   final int slotCount;

   HashIterator m_tableIterator;

   boolean m_exhausted;

}

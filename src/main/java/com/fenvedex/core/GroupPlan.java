/*
 * Query plan step that groups or aggregates its child's rows. It raises the inherited cost by a
 * factor of 1.8 and reports -1 for the sorted count. At run time it wraps the child's iterator in
 * an AggregatingCursor built from the same group, having and aggregate clauses. explain and toLog
 * describe those clauses for display.
 */
package com.fenvedex.core;

public class GroupPlan
                                         extends PathPlan {

   static final Object[] EMPTY_ARRAY = new Object[ 0 ];

   public GroupPlan( QueryPlan n, ClauseNode groupBy, ClauseNode having, ObjectList aggregates )
   {
      super( n );
      this.groupBy = groupBy;
      this.having = having;
      this.aggregates = aggregates;
      cost *= 1.8d;
   }

   @Override
   public void prepare( VariableSet vrs, BitArray bit )
   {
      // The superclass and the child are prepared in that order, with the same variables and bit
      // array.
      super.prepare( vrs, bit );
      child.prepare( vrs, bit );
   }

   @Override
   public int getSortedCount( QueryNode[] chain, boolean[] flags, int level, IndexHints implicitHints )
   {
      return -1;
   }

   @Override
   public QueryIterator createIterator( boolean countOnly )
   {
      // The child is always asked for full rows (false), whatever countOnly says, because the
      // cursor accumulates aggregates on each row.
      return new AggregatingCursor( child.createIterator( false ), groupBy, having, aggregates );
   }

   @Override
   public EXP explain( EXP parentExp )
   {
      EXP exp = super.explain( parentExp );
      ObjectList lines = new ObjectList( 5 );
      if (groupBy != null) {
         lines.add( "Group the results of step " + exp.getStepNumber() + " by:" );
         lines.add( "  " + groupBy.joinOperands() );
         if (having != null) {
            lines.add( "retaining only groups that satisfy:" );
            lines.add( "  " + having );
         }
         if (aggregates != null && !aggregates.isEmpty()) {
            lines.add( "aggregating:" );
            lines.add( "  " + aggregates.join() );
         }
      }
      else {
         // Without grouping, aggregates must be non-null here, because join is called on it
         // directly.
         lines.add( "Evaluate aggregate expressions:" );
         lines.add( "  " + aggregates.join() );
      }
      return createStep( parentExp, exp, "Group results", lines.toStringArray() );
   }

   @Override
   public LogNode toLog( boolean deep )
   {
      LogNode n = new LogNode( getPlanName() );
      addAttributes( n );
      if (groupBy != null) {
         n.addAttribute( "group", groupBy );
      }
      if (having != null) {
         n.addAttribute( "having", having );
      }
      if (deep) {
         n.appendChild( child.toLog( true ) );
      }
      return n;
   }

   String getPlanName()
   {
      return "groupPlan";
   }

   @Override
   public String toString()
   {
      StringBuilder buffer = new StringBuilder( 64 );
      if (having != null) {
         buffer.append( "having(" );
      }
      buffer.append( "group(" );
      if (groupBy != null) {
         buffer.append( "[" ).append( groupBy.joinOperands() ).append( ']' ).append( ',' );
      }
      buffer.append( child ).append( ')' );
      if (having != null) {
         // Grouping by k over a child that prints as scan, with a having operand cnt>1, gives the
         // text having(group([k],scan),cnt>1).
         buffer.append( ',' ).append( having.getFirstOperand() ).append( ')' );
      }
      return buffer.toString();
   }

   final ClauseNode groupBy;

   final ClauseNode having;

   final ObjectList aggregates;

}

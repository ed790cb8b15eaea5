/*
 * Schema definition holding a name, an initial value, an allocation size, an optional factory name
 * and a slot index. write and read share one fixed layout: a zero byte, the name, the two longs,
 * the factory, a zero int and the slot index. read skips the two padding fields. Ordering uses the
 * name alone, while equality and hashCode use both the name and the factory.
 */
package com.fenvedex.core;

public final class FetchGroup2 extends SchemaDef
                                               implements Comparable {

   /**
    * Shared instance returned for every empty array read, so callers must not write into it.
    */
   public static final FetchGroup2[] EMPTY = new FetchGroup2[0];

   public FetchGroup2( String name, long initialValue, long size, String factory )
   {
      m_name = name;
      m_initialValue = initialValue;
      m_size = size;
      m_factory = factory;
   }

   @Override
   public String getName()
   {
      return m_name;
   }

   public long getInitialValue()
   {
      return m_initialValue;
   }

   public long getSize()
   {
      return m_size;
   }

   public String getFactory()
   {
      return m_factory;
   }

   public void setSlotIx( int ix )
   {
      m_slotIx = ix;
   }

   public int getSlotIx()
   {
      return m_slotIx;
   }

   @Override
   public void write( ByteWriter w, boolean core )
   {
      w.writeByte( 0 );
      w.writeString( m_name );
      w.writeLong( m_initialValue );
      w.writeLong( m_size );
      w.writeString( m_factory );
      w.writeInt( 0 );
      // Outside core writes, the slot index is stored as -1, and read then sets the slot to -1.
      w.writeInt( core ? m_slotIx : -1 );
   }

   static FetchGroup2 read( ByteReader r )
   {
      r.skip( 1 );
      String name = r.readString();
      long initialValue = r.readLong();
      long size = r.readLong();
      String factory = r.readString();
      r.skip( 4 );
      int slotIx = r.readInt();
      FetchGroup2 fg = new FetchGroup2( name, initialValue, size, factory );
      fg.setSlotIx( slotIx );
      return fg;
   }

   public static FetchGroup2[] readArray( ByteReader r )
   {
      // The count comes first; a zero count returns EMPTY instead of a new array.
      int n = r.readInt();
      if ( n == 0 )
         return EMPTY;
      FetchGroup2[] seqs = new FetchGroup2[n];
      for (int i = 0; i < n; ++i) {
         seqs[i] = read( r );
      }
      return seqs;
   }

   @Override
   public int compareTo( Object o )
   {
      return m_name.compareTo( ( (FetchGroup2) o ).m_name );
   }

   @Override
   public boolean equals( Object o )
   {
      FetchGroup2 other = (FetchGroup2) o;
      return m_name.equals( other.m_name ) && ObjectHelper.equal( m_factory, other.m_factory );
   }

   @Override
   public int hashCode()
   {
      // A null factory contributes 0, keeping the hash in step with equals, which also takes the
      // factory into account.
      return m_name.hashCode() * 31 + ( m_factory == null ? 0 : m_factory.hashCode() );
   }

   @Override
   public DescNode describe()
   {
      DescNode n = new DescNode( "Fetch-Group", m_name );
      n.add( "Name", m_name );
      n.add( "Initial-Value", Long.valueOf( m_initialValue ) );
      n.add( "Alloc-Size", Long.valueOf( m_size ) );
      if (m_factory != null) {
         n.add( "Factory", m_factory );
      }
      n.add( "Slot-Ix", Integer.valueOf( m_slotIx ) );
      return n;
   }

   @Override
   public LogNode toLogNode()
   {
      LogNode n = new LogNode( "generator" );
      n.addAttribute( "name", m_name );
      n.addAttribute( "initialValue", Long.valueOf( m_initialValue ) );
      n.addAttribute( "size", Long.valueOf( m_size ) );
      if (m_factory != null) {
         n.addAttribute( "factory", m_factory );
      }
      n.addAttribute( "slotIx", m_slotIx );
      return n;
   }

   final String m_name;

   final long m_initialValue;

   final long m_size;

   final String m_factory;

   /**
    * Stays -1 until setSlotIx or read assigns a slot.
    */
   int m_slotIx = -1;

}

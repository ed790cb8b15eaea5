/*
 * Applies JDO XML descriptor elements to class and field metadata. applyClassMetadata handles
 * class-level attributes, index and unique elements, vendor extensions, named queries and fetch
 * groups. applyFieldsMetadata walks the field or property children and passes each one to
 * applyFieldMetadata, which sets mode, types, flags and value generation, and adds per-member
 * indexes through applyIndexes. Attribute values are compared case-insensitively with literals,
 * and type names are resolved through the given ReflectionClassLoader relative to the described
 * class.
 */
package com.fenvedex.core;

// JDO XML meta data processing
//
public abstract class JdoXmlMetadata
    {
    /**
     * The object-id class is reset first, so it ends up set only when the objectid-class attribute
     * is present.
     */
    public static void applyClassMetadata( ClassMetadata cm, XmlNode e, ReflectionClassLoader loader )
        {
        cm.setObjectIdClass( null );
        // For interfaces, fetch groups take only property entries and ignore field entries.
        boolean isInt = cm.getType().isInterface();
        String s;
        // "false" adds the flag; any other value present removes it.
        if ( (s = e.getAttribute( "requires-extent" )) != null )
            {
            if ( "false".equalsIgnoreCase( s ) )
                cm.addFlags( 524288 );
            else
                cm.removeFlags( 524288 );
            }
        if ( (s = e.getAttribute( "embedded-only" )) != null )
            {
            if ( "true".equalsIgnoreCase( s ) )
                cm.setEmbeddedOnly();
        else
                cm.setObjectIdClass( null );
            }
        // "true" adds the flag; any other value present removes it.
        if ( (s = e.getAttribute( "detachable" )) != null )
            {
            if ( "true".equalsIgnoreCase( s ) )
                cm.addFlags( 32 );
        else
                cm.removeFlags( 32 );
            }
        // "true" and "false" each add a different flag, and neither removes the other; any other
        // value changes nothing.
        if ( (s = e.getAttribute( "cacheable" )) != null )
            {
            if ( "true".equalsIgnoreCase( s ) )
                cm.addFlags( 4096 );
            else if ( "false".equalsIgnoreCase( s ) )
                cm.addFlags( 8192 );
            }
        if ( (s = e.getAttribute( "objectid-class" )) != null )
            cm.setObjectIdClass( loader.loadClass( s, cm.getType() ) );
        XmlNode[] ns;
        // indexes
        for ( XmlNode n : e.findChildren( "index" ) )
            {
            // Field names are used when present; property names only when no field child has a
            // name.
            String[] names = n.getChildAttributes( "field", "name" );
            if ( names.length == 0 )
                names = n.getChildAttributes( "property", "name" );
            // A missing unique attribute counts as false.
            boolean unique = "true".equalsIgnoreCase( n.getAttribute( "unique" ) );
            cm.addIndex( new IndexDescriptor2( n.getAttribute( "name" ), names, unique ) );
            }
        // uniques
        for ( XmlNode n : e.findChildren( "unique" ) )
            {
            String[] names = n.getChildAttributes( "field", "name" );
            if ( names.length == 0 )
                names = n.getChildAttributes( "property", "name" );
            cm.addIndex( new IndexDescriptor2( n.getAttribute( "name" ), names, true ) );
            }
        // extensions
        for ( XmlNode n : e.findChildren( "extension" ) )
            {
            // Only extensions with this vendor name are honoured; keys "index" and "unique-index"
            // create an unnamed single-member index over the extension's value.
            if ( "objectdb".equalsIgnoreCase( n.getAttribute( "vendor-name" ) ) )
                {
                String key = n.getAttribute( "key" );
                String value = n.getAttribute( "value" );
                if ( "index".equalsIgnoreCase( key ) )
                    cm.addIndex( new IndexDescriptor2( null, new String[]{ value }, false ) );
                else if ( "unique-index".equalsIgnoreCase( key ) )
                    cm.addIndex( new IndexDescriptor2( null, new String[]{ value }, true ) );
                }
            }
        // queries
        ns = e.findChildren( "query" );
        for ( XmlNode n : ns )
            cm.addQuery( parseQuery( n ) );
        // fetch-group
        for ( XmlNode n : e.findChildren( "fetch-group" ) )
            {
            String name = n.getAttribute( "name" );
            String postLoad = n.getAttribute( "post-load" );
            boolean autoPostLoad;
            // The "default" group posts-loads unless post-load is "false"; any other group only
            // when it is "true".
            if ( "default".equalsIgnoreCase( name ) )
                {
                if ( "false".equalsIgnoreCase( postLoad ) )
                    autoPostLoad = false;
                else
                    autoPostLoad = true;
                }
            else
                autoPostLoad = "true".equalsIgnoreCase( postLoad );
            // add field & property
            String[] nestedGroupNames = n.getChildAttributes( "fetch-group", "name" );
            ObjectList fetchPaths = new ObjectList( 4 );
            if ( isInt == false )
                collectFetchGroupFields( n, false, fetchPaths );
            collectFetchGroupFields( n, true, fetchPaths );
            // create descriptor and register
            FetchPath[] fetchPaths2 = new FetchPath[fetchPaths.size()];
            fetchPaths.toArray( fetchPaths2 );
            FetchGroup group = new FetchGroup( name, nestedGroupNames, fetchPaths2, autoPostLoad, false );
            cm.addFetchGroup( group );
            }
        }

    /**
     * recursion-depth defaults to 1; a non-numeric value makes Integer.parseInt throw
     * NumberFormatException.
     */
    static void collectFetchGroupFields( XmlNode e, boolean property, ObjectList fetchPaths )
        {
        for ( XmlNode n : e.findChildren( property? "property" : "field" ) )
            {
            String name = n.getAttribute( "name" );
            String s = n.getAttribute( "recursion-depth" );
            int r = s != null? Integer.parseInt( s ) : 1;
            fetchPaths.add( new FetchPath( name, r ) );
            }
        }

    public static void applyFieldsMetadata( ClassMetadata cm, XmlNode e, boolean property, ReflectionClassLoader loader )
        {
        for ( XmlNode n : e.findChildren( property? "property" : "field" ) )
            {
            String name = n.getAttribute( "name" );
            // The node is passed along with the name, so the metadata lookup can consult the
            // element itself.
            FieldMetadata fm = cm.getFieldMetadata( name, property, n );
            applyFieldMetadata( cm, fm, n, loader );
            }
        }

    static void applyFieldMetadata( ClassMetadata cm, FieldMetadata fm, XmlNode e, ReflectionClassLoader loader )
        {
        String s;
        // primary-key="true" takes precedence, and persistence-modifier is then ignored; an
        // unrecognised modifier leaves the mode unchanged.
        if ( "true".equalsIgnoreCase( e.getAttribute( "primary-key" ) ) )
            fm.setMode( 1 );
    else if ( (s = e.getAttribute( "persistence-modifier" )) != null )
            {
            if ( "persistent".equalsIgnoreCase( s ) )
                fm.setMode( 3 );
            else if ( "transactional".equalsIgnoreCase( s ) )
                fm.setMode( 5 );
            else if ( "none".equalsIgnoreCase( s ) )
                fm.setMode( 6 );
            }
        if ( (s = e.getAttribute( "field-type" )) != null )
            fm.setTypeName( loader.loadClass( s, cm.getType() ) );
        if ( (s = e.getAttribute( "null-value" )) != null )
            fm.addFlags( "exception".equalsIgnoreCase( s ) ? 8 : 0 );
        if ( (s = e.getAttribute( "default-fetch-group" )) != null )
            fm.setLazy( !"true".equalsIgnoreCase( s ) );
        // embedded field
        if ( (s = e.getAttribute( "embedded" )) != null && "true".equalsIgnoreCase( s ) )
            fm.setEmbedded( true );
        // dependent field
        if ( (s = e.getAttribute( "dependent" )) != null && "true".equalsIgnoreCase( s ) )
            fm.addFlags( 0x2000 );
        if ( (s = e.getAttribute( "load-fetch-group" )) != null )
            fm.setColumn( 2, s );
        if ( (s = e.getAttribute( "mapped-by" )) != null )
            fm.parseColumns( s );
        // value generation strategy
        if ( (s = e.getAttribute( "value-strategy" )) != null )
            fm.setGenerator( new GeneratedValue( toValueStrategy( s ), e.getAttribute( "sequence" ) ) );
        XmlNode y;
        // collection element
        if ( ((y = e.findChild( "collection" )) != null) || ((y = e.findChild( "array" )) != null) )
            {
            // A collection child is read in preference to an array child; the embedded and
            // dependent element settings apply to the field as a whole.
            if ( (s = y.getAttribute( "element-type" )) != null )
                fm.setValueType( loader.loadClass( s, cm.getType() ) );
            if ( (s = y.getAttribute( "embedded-element" )) != null && "true".equalsIgnoreCase( s ) )
                fm.setEmbedded( true );
            if ( (s = y.getAttribute( "dependent-element" )) != null && "true".equalsIgnoreCase( s ) )
                fm.addFlags( 0x2000 );
            }
        // map key or value
        if ( (y = e.findChild( "map" )) != null )
            {
            // Key and value settings share the field's single embedded setting and dependent flag,
            // so any one of them being "true" sets it.
            if ( (s = y.getAttribute( "key-type" )) != null )
                fm.setKeyType( loader.loadClass( s, cm.getType() ) );
            if ( (s = y.getAttribute( "embedded-key" )) != null && "true".equalsIgnoreCase( s ) )
                fm.setEmbedded( true );
            if ( (s = y.getAttribute( "dependent-key" )) != null && "true".equalsIgnoreCase( s ) )
                fm.addFlags( 0x2000 );
            if ( (s = y.getAttribute( "value-type" )) != null )
                fm.setValueType( loader.loadClass( s, cm.getType() ) );
            if ( (s = y.getAttribute( "embedded-value" )) != null && "true".equalsIgnoreCase( s ) )
                fm.setEmbedded( true );
            if ( (s = y.getAttribute( "dependent-value" )) != null && "true".equalsIgnoreCase( s ) )
                fm.addFlags( 0x2000 );
            }
        // field indexes
        applyIndexes( cm, e, fm.getName() );
        // Member index names get a suffix, e.g. field "items" yields "items#element", "items#key"
        // or "items#value".
        if ( (y = e.findChild( "element" )) != null )
            applyIndexes( cm, y, fm.getName() + "#element" );
        if ( (y = e.findChild( "key" )) != null )
            {
            applyIndexes( cm, y, fm.getName() + "#key" );
            if ( (s = y.getAttribute( "mapped-by" )) != null )
                fm.setColumn( 4, s );
            }
        if ( (y = e.findChild( "value" )) != null )
            applyIndexes( cm, y, fm.getName() + "#value" );
        // list
        if ( ((y = e.findChild( "order" )) != null) && ((s = y.getAttribute( "mapped-by" )) != null) )
            fm.setColumn( 3, s );
        }

    /**
     * Up to four descriptors may be added for one member: indexed="true" with unique="true" adds
     * both a plain and a unique index, while indexed="unique" adds only the unique one.
     */
    static void applyIndexes( ClassMetadata cm, XmlNode e, String field )
        {
        XmlNode n;
        // field index
        if ( (n = e.findChild( "index" )) != null )
            cm.addIndex( new IndexDescriptor2( n.getAttribute( "name" ), new String[]{ field }, "true".equalsIgnoreCase( n.getAttribute( "unique" ) ) ) );
        // field unique
        if ( (n = e.findChild( "unique" )) != null )
            cm.addIndex( new IndexDescriptor2( n.getAttribute( "name" ), new String[]{ field }, true ) );
        // field indexed
        if ( "true".equalsIgnoreCase( e.getAttribute( "indexed" ) ) )
            cm.addIndex( new IndexDescriptor2( null, new String[]{ field }, false ) );
        // field unique alternative
        if ( "true".equalsIgnoreCase( e.getAttribute( "unique" ) ) || "unique".equalsIgnoreCase( e.getAttribute( "indexed" ) ) )
            cm.addIndex( new IndexDescriptor2( null, new String[]{ field }, true ) );
        }

    /**
     * Language defaults to "JDOQL", and the element text becomes the query string.
     */
    static NamedQuery parseQuery( XmlNode e )
        {
        String language = e.getAttribute( "language" );
        if ( language == null ) language = "JDOQL";
        NamedQuery query = new NamedQuery( e.getAttribute( "name" ), language, e.getText() );
        String s;
        // unmodifiable
        if ( (s = e.getAttribute( "unmodifiable" )) != null )
            query.addHint( "objectdb.jdo.unmodifiable", s );
        // unique
        if ( (s = e.getAttribute( "unique" )) != null )
            query.addHint( "objectdb.jdo.unique", s );
        // result class
        if ( (s = e.getAttribute( "result-class" )) != null )
            query.addHint( "objectdb.jdo.resultClass", s );
        // iterate nested extension elements
        for ( XmlNode n : e.findChildren( "extension" ) )
            if ( "objectdb".equalsIgnoreCase( n.getAttribute( "vendor-name" ) ) )
                query.addHint( n.getAttribute( "key" ), n.getAttribute( "value" ) );
        return query;
        }

    /**
     * "increment" is the only other accepted value; anything else is passed to
     * InternalException.check as false.
     */
    static int toValueStrategy( String s )
        {
        if ( "native".equalsIgnoreCase( s ) || "autoassign".equalsIgnoreCase( s ) )
            return 1;
        if ( "sequence".equalsIgnoreCase( s ) )
            return 4;
        if ( "identity".equalsIgnoreCase( s ) )
            return 2;
        if ( "uuid-string".equalsIgnoreCase( s ) )
            return 5;
        if ( "uuid-hex".equalsIgnoreCase( s ) )
            return 6;
        InternalException.check( "increment".equalsIgnoreCase( s ) );
        return 2;
        }
    }

/*
 * Keeps the registry that maps type ids, type names, entity aliases, Java classes and type specs
 * to persistent types, and rebuilds it from the metadata source on demand. The constructor
 * registers the built-in primitive, wrapper, numeric, string and date types before a first build,
 * so every build adds to maps that are already populated. Each build opens a TypeSession, loads
 * types, finishes the entity types, then recomputes subtype id lists, named queries and listener
 * descriptors and validates the result. Several lookups start another build when they miss, so a
 * lookup can trigger type loading. The manager also acts as a class loader, defining synthetic
 * classes for registered entity type names.
 */
package com.fenvedex.core;

import com.fenvedex.spi.OType;
import com.fenvedex.spi.Trackable;
import com.fenvedex.spi.TrackableSysType;
import com.fenvedex.spi.TrackableUserType;
import com.fenvedex.spi.Tracker;

import jakarta.persistence.spi.PersistenceUnitInfo;

import java.lang.reflect.Array;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public final class TypeManager extends TypeLoaderBase
{
	/**
	 * Used to avoid repeating reflection warnings for the same type over and over again.
	 */
	static ObjectHashSet warnedTypes;

	/**
	 * The main meta-data context.
	 */
	final MetadataSource metadata;

	/**
	 * The scanner context of this manager.
	 */
	final ClassScanner context;

	/**
	 * A type loading session while types are being built.
	 */
	TypeSession typeSession;

	/**
	 * Stores the number of meta-data entries used to build the current mappings.
	 */
	int typeCount;

	/**
	 * Set for a clone of another type manager.
	 */
	final boolean cloned;

	/**
	 * Cumulative number of detected errors.
	 */
	int errorCount;
	
	/**
	 * The effective configuration.
	 */
	Config config;
	
	/**
	 * The way this manager handles non-enhanced classes:
	 * 1 = error, 2 = warning, 3 = ignore, 4 = force.
	 */
	int reflectionMode;

	/**
	 * Copied from the configuration in the constructor.
	 */
	boolean autoRegister;

	boolean traceEnabled;
	
	boolean initialized;
	
	final ErrorHandler errors;
	
	EntityType rootType;
	
	/**
	 * Cache from an object (a Class or a TypeSpec) to its type, filled by registerType and
	 * getTypeOf.
	 */
	ObjectHashMap extTypeMap;
	
	/**
	 * Primary registry by id; getAllTypes, and through it most scans, read a snapshot of it.
	 */
	IntObjectMap typeIdMap;
	
	/**
	 * Holds only entity types other than the root type, keyed by type name.
	 */
	ObjectHashMap typesByName;
	
	/**
	 * An alias maps to a single type, or to an ObjectList when types with different names share
	 * the alias.
	 */
	ObjectHashMap entityNameIndex;
	
	/**
	 * A value is an EntityType, or a String listing several type names when one class was mapped
	 * more than once.
	 */
	ObjectHashMap classToTypeMap;
	
	/**
	 * Caches isSubtypeOf answers keyed by the packed pair of ids.
	 */
	LongObjectMap subtypeCache;
	
	/**
	 * Kept outside the sequences map and reached by name only through getSequence.
	 */
	final Sequence autoSequence;
	
	ObjectHashMap sequences;
	
	/**
	 * Cleared and refilled by registerQueries on every build.
	 */
	ObjectHashMap queries;
	
	final String mappingName; 
	
	DescriptorSet descriptorSet;
	
	/**
	 * Keyed by listener class name, so each listener class is turned into a descriptor once.
	 */
	ObjectHashMap descriptorCache;
	
	/**
	 * Returns all the queries of this manager.
	 */
	public NamedQuery[] getQueries()
	{
		// A new array sized from the current count is filled on each call.
		NamedQuery[] quds = new NamedQuery[queries.getSize()];
		queries.copyValues( quds );
		return quds;
	}

    /**
     * Initializes this manager using a given meta-data source.
     */
	public TypeManager( MetadataSource metadata, ClassLoader loader, ClassScanner context,
		                PersistenceUnitInfo info, String mappingName, ErrorHandler errors, boolean cloned )
	{
		// The given loader is wrapped; in the clone constructor that loader is the other manager.
		super( new ReflectionClassLoader( loader ) );
		// Read from the parameter because the metadata field is assigned a few lines later.
		this.config = metadata.getConfig();
		setReflectionMode( config.reflectionMode );
		autoRegister = config.autoRegister;
		traceEnabled = config.traceEnabled;
		this.metadata = metadata;
		this.autoSequence = new Sequence( this, "$auto", 22, 0, 1 ); 
		this.context = context;
		this.mappingName = mappingName;
		this.errors = errors;
		this.cloned = cloned;
		// The indexes and built-in types must exist before buildTypes, which registers the loaded
		// types into them.
		initTypes();
		buildTypes( false, null, null, null );
	}
	
	/**
	 * Creates a clone of this type manager.
	 */
	public TypeManager( TypeManager other )
	{
		// The other manager serves as the loader, no persistence unit info is passed and the clone
		// runs its own initTypes and build.
		this( other.metadata, other, other.context, null, other.mappingName, other.errors, true ); 
	}

	/**
	 * Replaces every index with a new empty map and a new root type, then registers the built-in
	 * types, so a second call drops all types registered so far.
	 */
	public void initTypes()
	{
		rootType = new EntityType( this );
		extTypeMap = new ObjectHashMap( 101, 0.5f );			
		typeIdMap = new IntObjectMap( 101, 0.5f );
		typesByName = new ObjectHashMap( 51, 0.5f );	
		entityNameIndex = new ObjectHashMap( 31, 0.5f );	
		classToTypeMap = new ObjectHashMap( 11, 0.5f ); 
		subtypeCache = new LongObjectMap( 31, 0.5f );
		sequences = new ObjectHashMap( 11, 0.5f );
		queries = new ObjectHashMap( 11, 0.5f );
		descriptorCache = new ObjectHashMap( 11, 0.5f );
		extTypeMap.trimToSize();
		typeIdMap.trimToSize();
		typesByName.trimToSize();
		entityNameIndex.trimToSize();
		classToTypeMap.trimToSize();
		subtypeCache.trimToSize();
		sequences.trimToSize();
		queries.trimToSize();
		// Each built-in type is also registered with the array type it reports, when there is one.
		registerBoth( new BoolType() );
		registerBoth( new ByteType() );
		registerBoth( new CharType() );
		registerBoth( new ShortType() );
		registerBoth( new IntType() );
		registerBoth( new LongType() );
		registerBoth( new FloatType() );
		registerBoth( new DoubleType() );
		registerBoth( new WrapperType( Boolean.class, this ) );
		registerBoth( new WrapperType( Byte.class, this ) );
		registerBoth( new WrapperType( Character.class, this ) );
		registerBoth( new WrapperType( Short.class, this ) );
		registerBoth( new WrapperType( Integer.class, this ) );
		registerBoth( new WrapperType( Long.class, this ) );
		registerBoth( new WrapperType( Float.class, this ) );
		registerBoth( new WrapperType( Double.class, this ) );
		registerBoth( new BigIntegerType() );
		registerBoth( new BigDecimalType() );
		registerBoth( new StringType() );
		// Registered by id only, since registerType skips name and alias indexing for the root
		// type.
		registerType( rootType );
		
		// Each date and time class gets its own DateType, registered with its array type like the
		// types above.
		registerBoth( new DateType( -30, Date.class, this ) );
		registerBoth( new DateType( -35, Calendar.class, this ) );
		registerBoth( new DateType( -32, java.sql.Date.class, this ) );
		registerBoth( new DateType( -33, Time.class, this ) );
		registerBoth( new DateType( -34, Timestamp.class, this ) );
		registerBoth( new DateType( -36, LocalDate.class, this ) );
		registerBoth( new DateType( -37, LocalTime.class, this ) );
		registerBoth( new DateType( -38, LocalDateTime.class, this ) );
		registerBoth( new DateType( -39, OffsetTime.class, this ) );
		registerBoth( new DateType( -40, OffsetDateTime.class, this ) );
		registerBoth( new DateType( -31, Instant.class, this ) );
	}
	
	public void setReflectionMode( String mode )
	{
		// Matching ignores case, so "Warning" gives mode 2.
		if ( "error".equalsIgnoreCase( mode ) )
		{
			reflectionMode = 1;
		}
		else if ( "warning".equalsIgnoreCase( mode ) )
		{
			reflectionMode = 2;
		}
		else if ( "ignore".equalsIgnoreCase( mode ) )
		{
			reflectionMode = 3;
		}
		else
		{
			// Any string other than the first three must equal "force" ignoring case, as checked
			// here; a null mode also reaches this check, since equalsIgnoreCase returns false for
			// null.
			InternalException.check( "force".equalsIgnoreCase( mode ) );
			reflectionMode = 4;
		}
	}
	
	public MetadataSource getMetadata()
	{
		return metadata;
	}

	public ClassScanner getContext()
	{
		return context;
	}
	
	public TypeSession getTypeSession()
	{
		return typeSession;
	}

	public Sequence getAutoSequence()
	{
		return autoSequence;
	}

	/**
	 * Creates and registers an identity sequence for a given type.
	 */
	public Sequence createIdentitySequence( EntityType uty, int code, long start )
	{
		// An alias "Order" gives "Order$identity"; a second call for the same alias replaces the
		// earlier map entry.
		String name = uty.getAlias() + "$identity";
		Sequence sequence = new Sequence( this, name, code, start, 1 );
		sequence.keepSlotIn( uty, null );
		sequences.put( name, sequence );
		return sequence; 
	}

	public ObjectHashMap getSequences()
	{
		return sequences;
	}

	public final Sequence getSequence( String name )
	{
		// The auto sequence is not in the sequences map, so its name is answered from the field.
		if ( "$auto".equals( name ) )
		{
			return getAutoSequence();
		}
		else
		{
			// Null for a name that was never registered.
			return (Sequence )sequences.get( name );
		}
	}
	
	/**
	 * Returns the map of all types indexed by their IDs.
	 */
	public IntObjectMap getTypeIdMap()
	{
		return typeIdMap;
	}

	public boolean supportsEnhancement() { return true; }
	public boolean isCloned() { return cloned; }
	public Config getConfig() { return config; }
	public boolean isReflectionDisabled() { return reflectionMode == 4; }
	public boolean isAutoRegister() { return autoRegister; }
	public boolean isTraceEnabled() { return traceEnabled; }
	public ErrorHandler getErrors() { return errors; }
	public int getErrorCount() { return errorCount; }

	/**
	 * Resolves the type of an object, building the types if no session is running.
	 */
	synchronized OType resolveType( Object object )
	{
		// A running session answers from the types it is loading; otherwise a full build runs and
		// returns the type it found for the object.
		if ( typeSession != null )
		{
			return typeSession.typeOf( object );
		}
		else 
		{
			/* Build the types and return the type of the object. */
			return buildTypes( false, null, null, object );
		}
	}
	
	public synchronized void initializeOnce( String unitName )
	{
		// The flag is set only after buildTypes returns, so a build that throws is retried on the
		// next call.
		if ( !initialized )
		{
			buildTypes( true, unitName, null, null );
			initialized = true;
		}
	}

	public synchronized OType buildTypes( boolean first, String name, 
										  OType type, Object object )
	{
		/* Request types and fields meta-data from the source data context. */
		TypeData tyd = metadata.loadData( !first && ( object == null ) && ( type == null ) ? typeCount : 0 );
		// loadData is given the previous entry count only for a plain rebuild; a first build, a
		// build for a type or a build for an object passes 0. A null result ends the call with
		// null and leaves every index and the entry count unchanged.
		if ( tyd == null )
		{
			return null;
		}

		/* Build persistent types from the retrieved type meta-data. */
		typeCount = tyd.getEntries().length;
		// The session is stored in the field so resolveType and getTypeById ask it instead of
		// starting a nested build while types load.
		typeSession = new TypeSession( this, tyd );		
		OType result = null;
		boolean finished = false;
		OType[] types = null;
		try
		{
			types = typeSession.loadTypes();
			if ( first )
			{
				typeSession.setDefaultName( name );
			}
			else if ( object != null )
			{ 
				// The cache is tried before the session's own resolution.
				result = (OType )extTypeMap.get( object );
				if ( result == null )
				{ 
					result = typeSession.typeOf( object );
				}
			}
			if ( type != null )
			{ 
				typeSession.addType( type );
			}
			// The types built in the session, not only those read, are finished below:
			types = (OType[] )typeSession.types.toArray( new OType[typeSession.types.size()] );
			// Reached only when nothing above threw, so finish learns whether the build completed.
			finished = true;
		}
		finally
		{
			// A true result from finish counts one error; the field is cleared even when loading
			// threw, so later lookups start a new build.
			if ( typeSession.finish( finished ) )
			{
				errorCount++;
			}
			typeSession = null;
		}
		
		/* Finish type initialization. */
		if ( types != null ) {
			// Entity types are finished only after the session has been closed.
			for ( int i = 0; i < types.length; i++ )
			{
				if ( types[i] instanceof EntityType )
				{
					( (EntityType )types[i] ).finishInit();
				}
			}
		}
		// These run after each build that got type data, whether or not it found a result;
		// validation comes last so it sees the new id lists, queries and descriptors.
		buildSubtypeIds();
		registerQueries();
		initDescriptors();
		TypeValidator validator = new TypeValidator( this );
		validator.validate();
		return result;
	}

	void registerBoth( SysType smt )
	{
		registerType( smt );
		SysType smt1 = smt.getArrayType();
		if ( smt1 != null )
		{
			registerType( smt1 );
		}
	}

	public void registerType( OType type ) 
	{
		// A type with an id already present replaces the earlier one.
		typeIdMap.put( type.getId(), type );
		if ( ( type instanceof EntityType ) && ( type != rootType ) )
		{
			String name = type.getName();
			typesByName.put( name, type );			
			String s = ( (EntityType )type ).getAlias();
			Object o2 = entityNameIndex.get( s );
			// Example: alias "Item" used by a.Item and then b.Item becomes a list of both, while
			// registering a.Item again only replaces the single entry.
			if ( ( o2 == null ) || ( ( o2 instanceof OType ) && ( ( (OType )o2 ).getName().equals( type.getName() ) ) ) )  
			{
				entityNameIndex.put( s, type );
			}
			else if ( o2 instanceof ObjectList )
			{
				( (ObjectList )o2 ).add( type );
			}
			else
			{
				ObjectList list = new ObjectList( 4 );
				list.add( o2 );
				list.add( type );
				entityNameIndex.put( s, list );
			}
		}
		// Runs for every registered type, the root type included.
		indexExtSysType( type );
	}

	/**
	 * Prepares a mapping from extended Java classes into types. 
	 */
	public void indexExtSysType( OType type )
	{
		Object extSysType = type.getExtSysType();
		if ( extSysType != null )
		{
			extTypeMap.put( extSysType, type );
		}
	}
	
	/**
	 * Prepares a mapping from Java entity classes to types. 
	 */
	public void mapClassToType( Class javaClass, EntityType type )
	{
		// A type whose supertype uses the same Java class is skipped, so the class keeps pointing
		// at the type highest in that chain.
		if ( type.getSuperType().getJavaType() != javaClass ) /* make sure we did not map the superclass */
		{
			Object o = classToTypeMap.put( javaClass, type );
			if ( o != null ) // note that there are several types for this class
			{
				// The previous value's string form gets the new name appended, e.g. "a.Item" then
				// b.Item gives "a.Item, b.Item"; getEntityTypeOf reports such an entry with
				// wrongType.
				classToTypeMap.put( javaClass, o + ", " + type.getName() );
			}
		}
	}
	
	public void removeType( OType type )
	{
		// The build runs with the type handed to the session before the id, name and alias indexes
		// drop it; no other index is updated here.
		buildTypes( false, null, type, null );
		typeIdMap.remove( type.getId() );
		typesByName.remove( type.getName() );
		if ( type instanceof EntityType )
		{			
			entityNameIndex.remove( ( (EntityType )type ).getAlias() );
		}
	}

	public EntityType getRootType() { return rootType; }
	
	/**
	 * A type qualifies when its definition flags share any bit with the mask; the root type is
	 * always excluded and the order follows the id map snapshot.
	 */
	public EntityType[] getTypesWithFlags( int flags )
	{
		OType[] types = getAllTypes();
		ObjectList als = new ObjectList( types.length );
		for ( int i = 0; i < types.length; i++ )
		{
			OType type = types[i];
			if ( ( type instanceof EntityType ) && ( type != rootType ) &&
			     ( ( ( (EntityType )type ).getDefinition().getFlags() & flags ) != 0 ) )
			{
				als.add( type );
			}
		}
		EntityType[] utys = new EntityType[ als.size() ];
		als.toArray( utys );
		return utys;
	}
	
	public OType[] getAllTypes()
	{
		OType[] types = new OType[ typeIdMap.size() ];
		typeIdMap.copyValues( types );
		return types;
	}

	/**
	 * Returns <code>true</code> if there are at most ten types that are neither mapped nor embedded,
	 * <code>false</code> otherwise.
	 */
	public boolean isSmallHierarchy()
	{
		int i = 0;
		EntityType[] utys = getTypesWithFlags( 3 );
		for ( int j = 0; j < utys.length; j++ )
		{
			EntityType uty = utys[j];
			if ( !uty.isMapped() && !uty.isEmbeddable() )
			{
				i++;
			}
		}
		// Counts up to ten pass: i = 10 gives (11 >> 1) = 5, true; i = 11 gives 6, false.
		return ( ( i + 1 ) >> 1 ) <= 5;
	}

	public OType getTypeById( int id )
	{
		// While a session runs, a miss returns null without a rebuild.
		OType type = (OType )typeIdMap.get( id );
		if ( ( type == null ) && ( typeSession == null ) )
		{
			/* Rebuild the types and retry. */
			buildTypes( false, null, null, null );
			type = (OType )typeIdMap.get( id );
			if ( type == null )
			{
				// A second miss after a full rebuild means the id is unknown.
				throw new InternalException().with( "typeId", id );
			}
		}
		return type;
	}

	/**
	 * Returns the type associated with a given instance.
	 */
	public synchronized OType getTypeOf( Object object )
	{
		OType type;
		// The cache holds both classes and type specs, so a hit may come from an earlier scan
		// below.
		if ( ( type = (OType )extTypeMap.get( object ) ) != null )
		{
			return type;
		}
		Class c = TypeSpec.classOf( object );
		// Only entity types are indexed by name, so built-in types are found by the steps below.
		OType type1 = ( OType )typesByName.get( c.getName() );
		if ( type1 != null )
		{
			return type1;
		}
		else if ( c.getName().startsWith( "objectdb." ) )
		{
			// For a class name with this prefix, the class named by the rest is resolved, and its
			// type is cached under the original object.
			OType type2 = getTypeOf( unwrapEnhancedType( object ) );
			synchronized( this )
			{
				extTypeMap.put( object, type2 );
			}
			return type2;
		}
		// Walks from an enhanced class up to its superclass, stopping at Enum and at direct Enum
		// subclasses; the object becomes that class, so the scan and cache below use it.
		while ( TypeHelper.isEnhanced( c ) &&
		        ( c != Enum.class ) &&
		        ( c.getSuperclass() != Enum.class ) )
		{
			object = c = c.getSuperclass();
		}
		if ( TypeHelper.mayRepresent( c ) )
		{
			// Linear scan in id map order; the first type that can represent the object wins and
			// is cached.
			OType[] types = getAllTypes();
			for ( int primayType = 0; primayType < types.length; primayType++ )
			{
				OType type2 = types[primayType];
				if ( type2.canRepresent( object ) )
				{
					extTypeMap.put( object, type2 );
					return type2;
				}
			}
		}			
		// When a plain class is found for a wrapped one, its type is looked up recursively.
		Class c1 = TypeHelper.findUnwrapped( c );
	    if ( c1 != null )
	    {
	    	return getTypeOf( c1 );
	    }
	    // Last resort: a build, or the running session, resolves the object.
	    return resolveType( object );
	}
	
	public Object unwrapEnhancedType( Object object )
	{
		// The class name after the prefix is resolved through resolveClass, so entity names also
		// match.
		Class c = resolveClass( StringUtil.substringFrom( TypeSpec.classOf( object ).getName(), "objectdb.".length() ) );
		if ( object instanceof Class )
		{
			return c;
		}
		else 
		{
			// Any non-Class object must be a TypeSpec here; it is rebuilt around the resolved
			// class with the same key type, value type and comparator.
			TypeSpec est = (TypeSpec )object;
			return new TypeSpec( c, est.getKeyType(), est.getValueType(), est.getComparator() );
		}
	}

	/**
	 * Returns the type associated with a given type name.
	 */
	public synchronized OType getTypeByName( String name )
	{
		if ( name == null )
		{
			// A null name stands for the root type.
			return rootType;
		}
		else
		{
			// A ClassLoadException from resolveClass propagates; the alias lookup runs only when
			// the class-based lookup yields null.
			OType type = getTypeOf( resolveClass( name ) );
			if ( type == null )
			{
				type = findEntityType( name );
			}
			return type;
		}
	}

	/**
	 * Returns the entity type with a given entity name, or <code>null</code>.
	 * Fails if the name is shared by several entity types.
	 */
	synchronized EntityType findEntityType( String name )
	{
		Object o = entityNameIndex.get( name );
		if ( o instanceof ObjectList )
		{
			ObjectList als = (ObjectList )o;
			int j = als.size();
			// Walking backwards keeps unvisited indexes valid while removing; types that are not
			// entities are dropped from the stored list for good.
			while ( j-- > 0 )
			{
				if ( !( (EntityType )als.get( j ) ).isEntity() )
				{
					als.remove( j );
				}
			}
			if ( als.size() >= 2 )
			{
				// Two or more remaining entity types make the alias ambiguous.
				throw Messages.ambiguousEntity.create( name, o.toString() );
			}
			// An emptied list yields null.
			o = als.size() > 0 ? als.get( 0 ) : null;
		}
		return (EntityType )o;
	}

	public synchronized OType getTypeOfInstance( Object object )
	{
		if ( object instanceof TrackableUserType )
		{
			// A tracked instance answers from its tracker before any class lookup.
			Tracker tracker = ( (Trackable )object ).__odbGetTracker();
			if ( tracker != null )
			{
				OType type = tracker.getType();
				if ( type != null )
				{
					return type;
				}
			}
		}
		Class c;
		if ( object instanceof ClassProvider )
		{
			// A ClassProvider supplies the class to use instead of its own runtime class.
			c = ( (ClassProvider )object ).getProvidedClass();
		}
		else 
		{
			c = object.getClass();
		}
		return getTypeOf( c );
	}

	public synchronized OType getTypeOfDefinition( FieldDef def )
	{
		return resolveTypeRef( def.getTypeRef() );
	}

	synchronized OType resolveTypeRef( TypeRef ref )
	{
		Object o = ref.getTypeClass();
		// For an array reference the element type is resolved recursively and a zero-length array
		// gives the class; an int element yields int[].class.
		if ( ( ref instanceof ParameterizedType2 ) && ( (ParameterizedType2 )ref ).getTypeCode() == TypeMapper.ARRAY )
		{
			o = Array.newInstance( resolveTypeRef( ( (ParameterizedType2 )ref ).getSecondArg() ).getSysType(), 0 ).getClass();
		}
		else if ( ( ref instanceof ParameterizedType2 ) && !java.util.Map.class.isAssignableFrom( ref.getTypeClass() ) )
		{
			TypeRef inner = ( (ParameterizedType2 )ref ).getSecondArg();
			if ( inner != null )
			{
				OType type = resolveTypeRef( inner );
				o = new TypeSpec( (Class )o, null, type.getSysType(), null );
			}
		}
		else if ( ref instanceof ParameterizedType2 )
		{
			ParameterizedType2 mtr = (ParameterizedType2 )ref;
			TypeRef inner = mtr.getFirstArg();
			if ( inner != null )
			{
				OType type = resolveTypeRef( inner );
				OType type1 = resolveTypeRef( mtr.getSecondArg() );
				o = new TypeSpec( (Class )o, type.getSysType(), type1.getSysType(), null );
			}
		}
		else if ( ref instanceof StringValue2 )
		{
			try
			{
				// A class name that cannot be loaded falls back to Object.class instead of
				// failing.
				o = resolveClass( ref.getClassName() );
			}
			catch ( ClassLoadException tex )
			{
				o = Object.class;
			}
		}
		// Every branch ends in getTypeOf, so caching and fallback builds apply here too.
		return getTypeOf( o );
	}

	public synchronized EntityType getEntityType( Object object )
	{
		OType type = getTypeOfInstance( object );
		if ( type.isEntity() )
		{
			return (EntityType )type;
		}
		// Any non-entity type, built-in ones included, is rejected.
		throw Messages.NOT_ENTITY_TYPE.create( type.getName() );
	}
	
	public synchronized EntityType getEntityTypeOf( Class javaClass, boolean required )
	{
		Object o = classToTypeMap.get( javaClass );
		// A miss triggers exactly one rebuild before the answer is judged.
		if ( o == null )
		{
			buildTypes( false, null, null, null );
			o = classToTypeMap.get( javaClass );
		}
		if ( o instanceof EntityType )
		{
			return (EntityType )o;
		}
		else if ( !required )
		{
			return null;
		}
		String name = javaClass.getName();
		if ( o == null )
		{
			throw Messages.missingType.create( name );
		}
		else
		{
			throw Messages.wrongType.create( name, String.valueOf( o ) );
		}		
	}

	public Class resolveClass( String name )
	{
		// An entity alias takes precedence over a class of the same name.
		OType type = findEntityType( name );
		if ( type != null )
		{
			Class sysType = type.getSysType();
			if ( sysType != null )
			{
				return sysType;
			}
		}
		/* Strip generic type arguments. */
		int i = name.indexOf( '<' );
		// Only names ending in '>' are cut, so "java.util.Map<K,V>" becomes "java.util.Map".
		if ( ( i >= 0 ) && name.endsWith( ">" ) )
		{
			name = StringUtil.truncate( name, i );
		}
		try
		{
			try
			{
				return loadClass( name );
			}
			catch ( UserException e )
			{
				// On a UserException the name "java.util.HashMap$Entry" is retried as
				// "java.util.HashMap$Node"; every other name yields Object.class.
				if ( "java.util.HashMap$Entry".equals( name ) )
				{
					return loadClass( "java.util.HashMap$Node" );
				}
				else	
				{
					return Object.class;
				}
			}
		}
		catch ( ClassNotFoundException e )
		{
			// The failure is logged at debug level and then rethrown wrapped with the name.
			config.getLogger( "type.loader" ).debug( e );
			throw new ClassLoadException( name, e );
        }
	}
	
	@Override
	protected Class findClass( String name ) throws ClassNotFoundException
	{
		// Only names of registered entity types get a synthetic class; any other name is not
		// found.
		OType type = (OType )typesByName.get( name );
		if ( type instanceof EntityType )
		{
			TypeDefinition tdf = ( (EntityType )type ).getDefinition();
			config.getLogger( "type.loader" ).debug( "Building a synthetic Class for " + name );
			return defineSynthetic( name, tdf, explorerEnabled );			
		}
		else
		{ 
			throw new ClassNotFoundException( name );
		}		
	}

	/**
	 * Read once when the class loads; Boolean.getBoolean is true only when the system property
	 * equals "true" ignoring case.
	 */
	public static boolean explorerEnabled = Boolean.getBoolean( "com.fenvedex.internal.Explorer" );
	
	public TrackableSysType createTrackable( Class c )
	{
		synchronized ( this )
		{
			try
			{
				// Any failure, including a failed cast, is rethrown as an InternalException.
				return (TrackableSysType )trackableClassOf( c ).newInstance();
			}
			catch ( Exception e )
			{
				throw new InternalException( e );
			}
		}
	}
	
	public <T>T newInstanceOf( Class<T> c )
	{
		// The cast is unchecked; the created object is not checked against c.
		return (T )getTypeOf( c ).newInstance();
	}

	void buildSubtypeIds()
	{
		// Example: for C extending B extending the root type, C's id is added to the lists of C, B
		// and the root type.
		EntityType[] utys = getTypesWithFlags( 3 );
		ObjectHashMap hmp = new ObjectHashMap( ( utys.length << 1 ) + 1, 0.5f );
		for ( int i = 0; i < utys.length; i++ )
		{
			hmp.put( utys[i], new IntArrayList( 4 ) );
		}
		// The root type gets a list although getTypesWithFlags never returns it.
		hmp.put( rootType, new IntArrayList( 64 ) );
		ObjectList als = new ObjectList( 8 );
		for ( int i = 0; i < utys.length; i++ )
		{
			EntityType uty = utys[i];
			// Walks up from each type through its supertypes, adding this type's id to every
			// visited type that has a list.
			als.add( uty );
			while ( !als.isEmpty() )
			{
				EntityType uty1 = (EntityType )als.poll();
				IntArrayList ial = (IntArrayList )hmp.get( uty1 );
				int id = uty.getId();
				// A type reached twice, or one without a list, is not added again.
				if ( ( ial != null ) && ( ial.indexOf( id ) < 0 ) ) // no repetitions
				{
					ial.add( id );
				}
				if ( uty1.getSuperType() != null )
				{
					als.add( uty1.getSuperType() );
				}
			}
		}
		for ( int i = 0; i < utys.length; i++ )
		{
			EntityType uty = utys[i];
			// Each type's list is sorted ascending before it is stored.
			int[] is = ( (IntArrayList )hmp.get( uty ) ).toArray();
			Arrays.sort( is );
			uty.setIdLists( is );
		}
		// The root type's list is stored in the order ids were collected.
		rootType.setIdLists( ( (IntArrayList )hmp.get( rootType ) ).toArray() );
	}
	
	public boolean isSubtypeOf( int typeId, int superId )
	{
		// Packs both ids into one key, so typeId 7 and superId 2 give (7 << 32) | 2.
		long key = ( (long )typeId << 32 ) | superId;
		Object o = subtypeCache.get( key );
		if ( o != null )
		{
			return ( (Boolean )o ).booleanValue();
		}
		else
		{
			// Both ids must name entity types, since the results of getTypeById are cast.
			boolean result = isAssignable( (EntityType )getTypeById( superId ),
		    		                       (EntityType )getTypeById( typeId ) );
			subtypeCache.put( key, result );
			return result;
		}
	}
	
	static boolean isAssignable( EntityType uty, EntityType uty1 )
	{
		// Walks the supertype chain of the second argument until it meets the first or runs out.
		if ( uty == uty1 )
		{
			return true;
		}
		else
		{
			uty1 = uty1.getSuperType();
			return ( uty1 != null ) && isAssignable( uty, uty1 );
		}
	}

	void registerQueries()
	{
		queries.clear();
		// Uses a wider flag mask than the subtype and descriptor scans.
		EntityType[] utys = getTypesWithFlags( 7 );
		for ( int i = 0, length = utys.length; i < length; i++ )
		{
			OType type = utys[i];
			if ( type instanceof EntityType )
			{
				TypeDefinition tdf = ( (EntityType )type ).getDefinition();
				NamedQuery[] quds = tdf.getQueryDefs();
				registerQueryList( quds, tdf );
			}
		}
		// Registered after the per-type queries, so a query of the scan result replaces a type
		// query with the same name.
		NamedQuery[] quds = context.getScanResult().getQueryDefinitions();
		registerQueryList( quds, null );
	}

	void registerQueryList( NamedQuery[] quds, TypeDefinition tdf )
	{
		for ( int j = 0; j < quds.length; j++ )
		{
			NamedQuery qud = quds[j];
			// Queries from the scan result are given a null definition.
			qud.setTypeDefinition( tdf );
			NamedQuery previous = (NamedQuery )queries.put( qud.getName(), qud );
		}
	}

	public NamedQuery getQuery( String name, String source )
	{
		// Falls back first to a one-time full initialization, then to the scanner with this
		// manager's mapping name.
		NamedQuery qud = (NamedQuery )queries.get( name );
		if ( qud == null )
		{
			initializeOnce( null );
			qud = (NamedQuery )queries.get( name );
			if ( qud == null )
			{
				qud = context.findQuery( name, source, mappingName );
			}
			if ( qud == null )
			{ 
				throw Messages.queryNotFound.create( name );
			}
		}
		return qud;
	}
	
	void initDescriptors()
	{
		ListenerDefinition[] dss = context.getScanResult().getListeners();
		// Descriptors are resolved before the entity types resolve their references.
		descriptorSet = resolveDescriptors( dss );
		EntityType[] utys = getTypesWithFlags( 3 );
		for ( int i = 0; i < utys.length; i++ )
		{
			utys[i].resolveReferences();
		}
	}
	
	public DescriptorSet getDescriptors()
	{
		return descriptorSet;
	}

	public DescriptorSet resolveDescriptors( ListenerDefinition[] specs )
	{
		if ( specs.length == 0 )
		{
			return DescriptorSet.EMPTY;
		}
		DescriptorSet result = DescriptorSet.EMPTY;
		for ( int i = 0; i < specs.length; i++ )
		{
			// Descriptors are appended in the order of the listener definitions.
			result = result.append( resolveDescriptor( specs[i] ) );
		}
		return result;
	}

	DescriptorSet resolveDescriptor( ListenerDefinition spec )
	{
		CallbackDef[] cbds = spec.getCallbacks();
		if ( cbds.length == 0 )
		{
			// A listener without callbacks contributes nothing, and its class is not loaded.
			return DescriptorSet.EMPTY;
		}
		else
		{
			String k = spec.getName();
			Object o = descriptorCache.get( k );
			if ( o == null )
			{
				o = TypeHelper.toDescriptor( resolveClass( k ) );
				descriptorCache.put( k, o );
			}
			return new DescriptorSet( o, cbds );
		}
	}
	
	public void checkEnhanced( Class javaClass )
	{
		// Modes 3 and 4 skip the check.
		if ( reflectionMode >= 3 )
		{
			return;
		}
		String name = javaClass.getName();
		if ( reflectionMode == 1 )
		{
			throw Messages.enhancementRequired.create( name );
		}
		else if ( reflectionMode == 2 )
		{
			// The set is static, so a warning is shared by all managers and is given once per
			// class name.
			if ( warnedTypes == null )
			{
				warnedTypes = new ObjectHashSet( 29, 0.5f );
			}
			if ( !warnedTypes.contains( name ) )
			{
				config.getLogger( "type" ).warn( "Type " + name + " is not enhanced." );
				warnedTypes.add( name );
			}
		}
	}

	public DescNode toExportNode()
	{
		DescNode exn = new DescNode( "Type-Manager", null );
		OType[] types = getAllTypes();
		ObjectHelper.sort( types );
		for ( int i = 0; i < types.length; i++ )
		{
			// Only BaseType instances contribute export nodes, in sorted order.
			if ( types[i] instanceof BaseType ) exn.add( ( (BaseType )types[i] ).toExportNode() );
		}
		return exn;
	}
	
	/**
	 * Returns a log node describing this manager.
	 */
	public LogNode toLogNode()
	{
		LogNode root = new LogNode( "typeManager" );
		LogNode typesNode = root.addChild( "types" );
		LogNode miscNode = root.addChild( "misc" );
		root.addAttribute( "reflectionMode", reflectionMode );
		root.addAttribute( "fullScanCompleted", initialized );
		root.addAttribute( "mapping", mappingName );
		
		/* Types. */
		OType[] types = getAllTypes();
		// Types are listed in the order set by ObjectHelper.sort.
		ObjectHelper.sort( types );
		for ( int i = 0; i < types.length; i++ )
		{
			typesNode.appendChild( types[i].newLogNode() );
		}
		LogNode idClassesNode = miscNode.addChild( "idClasses" );
		ObjectHashMap.PropertyEntry[] entries;
		entries = new ObjectHashMap.PropertyEntry[ classToTypeMap.getSize() ];
		classToTypeMap.copyEntries( entries );
		ObjectHelper.sort( types );
		for ( int i = 0; i < entries.length; i++ )
		{
			ObjectHashMap.PropertyEntry entry = entries[i];
			LogNode idClassNode = idClassesNode.addChild( "idClass" );
			idClassNode.addAttribute( "id", entry.key );
			// A value is shown by type name, or as the stored string of several names.
			idClassNode.addAttribute( "type", ( entry.value instanceof OType ) ? ((OType )entry.value).getName() : entry.value );
		}
		LogNode queriesNode = miscNode.addChild( "queries" );
		NamedQuery[] quds = new NamedQuery[ queries.getSize() ];
		queries.copyValues( quds );
		ObjectHelper.sort( quds );
		for ( int i = 0; i < quds.length; i++ )
		{
			queriesNode.appendChild( quds[i].toLogNode() );
		}
		LogNode sequencesNode = miscNode.addChild( "sequences" );
		// The auto sequence comes first, followed by the registered sequences in sorted order.
		sequencesNode.appendChild( autoSequence.toLogNode() );
		Sequence[] gens = new Sequence[ sequences.getSize() ];
		sequences.copyValues( gens );
		ObjectHelper.sort( gens );
		for ( int i = 0; i < gens.length; i++ )
		{
			sequencesNode.appendChild( gens[i].toLogNode() );
		}
		return root;
	}

}

/*
 * Gathers the enhancer's inputs and turns them into enhanced persistable classes. Inputs are
 * classpath directories, jar or zip archives, single class files, exact class names and package
 * wildcards, fed in through addPath, addClassName, addFile and the option setters. initialize must
 * then run once: it resolves the persistence unit, rebuilds the delegate loader, snapshots the
 * requested names into arrays and lets each classpath entry process its classes. enhanceAll,
 * checkOutputOverride and writeClasses depend on those arrays and on schemaScanner, so they belong
 * after initialize. Class and resource lookups go to parentLoader, because the JVM-level parent is
 * null.
 */
package com.fenvedex.core;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;

// Persistable classes loader
//
public final class EnhancerClassLoader extends ClassLoader
    {
    /**
     * Owning tool; the scanner's configuration is read from it.
     */
    final PersistentEnhancer enhancer;
    /**
     * Delegate for findClass and the resource lookups; initialize may replace it with a
     * URLClassLoader over the registered paths, chained to the previous value.
     */
    ClassLoader parentLoader;

    // configuration
    ClassScanner schemaScanner;
    String persistenceUnitName;
    boolean recursive;
    String outputDir;

    // classpath entries (directories and jars/zips)
    final ObjectHashMap classPathEntries = new ObjectHashMap( 11, 0.5f ); // <String, ClassPathEntry>
    /**
     * Filled only by initialize; checkOutputOverride and writeClasses iterate it, so they must run
     * after initialize.
     */
    ClassPathEntry[] classPathEntryArray;
    /**
     * Wraps the loader given at construction; processed only when requested names are still
     * missing after the explicit entries.
     */
    final ClassPathEntry fallbackEntry;

    // requested class and package names
    final ObjectHashSet packagePrefixes = new ObjectHashSet( 11, 0.5f ); // <String>
    String[] packagePrefixArray;
    /**
     * Placeholder until initialize replaces it with a copy of packagePrefixes; registerClass
     * removes the ancestor packages of each registered class.
     */
    ObjectHashSet pendingPackages = new ObjectHashSet( 11, 0.5f ); // <String> package names not found yet
    /**
     * Keyed by type name; registerClass keeps the first class registered under a name.
     */
    final ObjectHashMap enhancedClasses = new ObjectHashMap( 31, 0.5f ); // <String, PersistableClass>
    final ObjectHashSet exactClassNames = new ObjectHashSet( 11, 0.5f ); // <String>
    String[] exactClassNameArray;
    /**
     * Null until initialize, and registerClass skips the pending bookkeeping while it is null.
     */
    ObjectHashSet pendingClassNames; // <String> class names not found yet

    EnhancerClassLoader( PersistentEnhancer enhancer, ClassLoader p )
        {
        // A null JVM parent means the standard loadClass finds only bootstrap classes itself, then
        // falls through to the findClass override below.
        super( null );
        this.enhancer = enhancer;
        // A null argument falls back to the loader returned by TypeHelper.contextClassLoader().
        if ( p == null ) p = TypeHelper.contextClassLoader();
        this.parentLoader = p;
        // The fallback entry is bound to this first loader and keeps it even after initialize
        // swaps parentLoader.
        fallbackEntry = new ClassPathEntry.LoaderClassPathEntry( this, p );
        }

    // -pu option
    public void setPersistenceUnitName( String name )
        {
        persistenceUnitName = name;
        }

    // -s option
    void enableRecursive()
        {
        recursive = true;
        }

    // -d option
    void setOutputDir( String path )
        {
        outputDir = path;
        }

    int addPath( String path )
        {
        // try a file name pattern (wildcard)
        final FilePath f = new FilePath( path );

        if ( (path.indexOf( "?" ) >= 0) || (path.indexOf( "*" ) >= 0) )
            {
            FilePath dir = f.getParent();
            if ( dir != null )
                return addMatchingFiles( dir, f.getName().toLowerCase().toCharArray() );
            }

        // try an exact file or directory path
        if ( f.exists() == false )
            return 0;
        addFile( f, true );
        return 1;
        }

    /**
     * With -s every subdirectory is searched rather than tested; without it a subdirectory whose
     * name matches the pattern is added as a classpath entry like a file.
     */
    int addMatchingFiles( FileEntry dir, char[] name )
        {
        int n = 0;
        for ( FileEntry f : dir.listFiles() )
            if ( f.isDirectory() && recursive )
				n += addMatchingFiles( f, name ); // go down
            else if ( StringUtil.matchesWildcard( f.getName().toLowerCase().toCharArray(), 0, name, 0, '*', '?' ) )
				{
				addFile( (FilePath)f, true );
				n++;
				}
        return n;
        }

	/**
	 * "com.acme.*" registers the package "com.acme"; "com.acme.Foo" registers an exact class.
	 * Returns false, storing nothing, when the name is not dot-separated Java identifiers, such as
	 * "com..Foo" or "1x".
	 */
	public boolean addClassName( String s )
        {
		if ( s.endsWith( ".*" ) )
			{
			s = StringUtil.parentName( s );
			if ( isQualifiedName( s ) == false )
				return false;
			packagePrefixes.add( StringUtil.normalize( s ) );
			return true;
			}

		if ( isQualifiedName( s ) == false )
			return false;
		exactClassNames.add( StringUtil.normalize( s ) );
		return true;
        }

    /**
     * Checks the first segment and recurses on the rest: "a.b.C" tests "a", then "b.C", then "b"
     * and "C". An empty segment, as in "a." or "a..b", fails because isJavaIdentifier rejects "".
     */
    static boolean isQualifiedName( String s )
        {
        int dotIndex = s.indexOf( '.' );
        if ( dotIndex < 0 )
            return isJavaIdentifier( s );
        return isJavaIdentifier( StringUtil.truncate( s, dotIndex ) ) && isQualifiedName( StringUtil.substringFrom( s, dotIndex + 1 ) );
        }

    static boolean isJavaIdentifier( String s )
        {
        if ( s.length() == 0 || Character.isJavaIdentifierStart( s.charAt( 0 ) ) == false )
            return false;
        for ( int n = s.length(), i = 1; i < n; i++ )
            if ( Character.isJavaIdentifierPart( s.charAt( i ) ) == false )
                return false;
        return true;
        }

    // adds a classpath entry or a single class file
    void addFile( FilePath path, boolean failIfNotExist )
        {
        // verify exists
        if ( path.exists() == false )
            throw Messages.pathNotFound.create( path.getPath() );

        // The extension checks below are case-sensitive, so "LIB.JAR" is reported as an
        // unsupported file type.
        String s = path.getPath();
        if ( path.isDirectory() || s.endsWith( ".jar" ) || s.endsWith( ".zip" ) )
            getOrCreateEntry( path, failIfNotExist );
        else if ( s.endsWith( ".class" ) )
            {
            // register a single known class
            ClassFileReader cfr = new ClassFileReader( path.readAll() );
            String cn = cfr.getClassName();
            // Separators are unified to '/' so the path can be compared with the class name read
            // from the file.
            s = s.replace( '\\', '/' );
            // Drops the 6-character ".class" suffix. If the name read is "com/acme/Foo" and the
            // file is "/w/cls/com/acme/Foo.class", the remaining "/w/cls/" becomes the entry;
            // otherwise the file's own directory is used.
            String prefix = StringUtil.truncate( s, s.length() - 6 );
            ClassPathEntry cpe = null;
            if ( prefix.endsWith( cn ) )
                {
                prefix = StringUtil.truncate( prefix, prefix.length() - cn.length() );
                // An empty root, which happens when the relative path equals the class name,
                // leaves cpe null and the class unregistered.
                if ( prefix.length() > 0 )
                    cpe = getOrCreateEntry( new FilePath( prefix ), false );
                }
            else
                cpe = getOrCreateEntry( path.getParent(), false );
            if ( cpe != null )
                cpe.register( wrapClassFile( cfr ), path );
            }
        else
            throw Messages.unsupportedFileType.create( path.getPath() );
        }

    /**
     * Entries are keyed by path string, so repeated paths share one entry. A later request with
     * failIfNotExist true calls enableAll on an existing entry; a new entry receives the flag. Any
     * path that is not a directory is treated as an archive.
     */
    ClassPathEntry getOrCreateEntry( FilePath path, boolean failIfNotExist )
        {
        ClassPathEntry cpe = (ClassPathEntry)classPathEntries.get( path.getPath() );
        if ( cpe != null )
            {
            if ( failIfNotExist )
                cpe.enableAll();
            }
        else
            {
            cpe = path.isDirectory()?
                new ClassPathEntry.DirClassPathEntry( this, path, failIfNotExist ) :
                new ClassPathEntry.JarClassPathEntry( this, path, failIfNotExist )
                ;
            classPathEntries.put( path.getPath(), cpe );
            }
        return cpe;
        }

    void initialize() throws IOException
        {
        // detect if the persistence unit adds paths
        int n = classPathEntries.getSize();
        // loader for the persistence unit lookup
        ClassLoader left = parentLoader;
        // When explicit paths were given, the persistence unit is looked up through a loader that
        // can also see them.
        if ( n != 0 )
            left = createUrlClassLoader();
        // init scanner
        Config cfg = enhancer.getConfiguration();
        // Without -pu, a unit named "default" is created in place rather than looked up.
        PersistenceUnitInfoImpl unit = persistenceUnitName == null? new PersistenceUnitInfoImpl( "default" ) : PersistenceUnitRegistry.instance.getUnit( left, persistenceUnitName );
        schemaScanner = new ClassScanner( cfg, unit, this );
        if ( persistenceUnitName != null ) // persistence unit
            {
            // Unit class names go through addClassName; names it rejects are dropped silently
            // because its result is ignored.
            String[] entity = schemaScanner.getClassNames( persistenceUnitName );
            for ( String s : entity )
                addClassName( s );
            // add persistence unit jar paths
            for ( FilePath jl : unit.getJarLocations() )
                addFile( jl, false );
            }
        // adjust parent to include added paths
        if ( classPathEntries.getSize() > n )
            {
            // Unit jars added paths, so the loader is rebuilt over all entries; parentLoader still
            // holds the original loader here, so the new one chains to it, not to left.
            parentLoader = createUrlClassLoader();
            }
        else
            parentLoader = left;

        // compile key arrays
        classPathEntryArray = new ClassPathEntry[classPathEntries.getSize()];
       	classPathEntries.copyValues( classPathEntryArray );
        packagePrefixArray = new String[packagePrefixes.getSize()];
        packagePrefixes.copyKeys( packagePrefixArray );
        // The pending sets are copies, so removals in registerClass do not alter the requested
        // sets used by isIncluded.
        pendingPackages = new ObjectHashSet( packagePrefixes ); // copy
        exactClassNameArray = new String[exactClassNames.getSize()];
       	exactClassNames.copyKeys( exactClassNameArray );
        pendingClassNames = new ObjectHashSet( exactClassNames ); // copy

        // load primary entries into memory.
        for ( ClassPathEntry cpe : classPathEntryArray )
            cpe.process();

        // Everything requested was found in the explicit entries, so the fallback loader is never
        // scanned.
        if ( pendingPackages.isEmpty() && pendingClassNames.isEmpty() )
            return;

        // names not found yet, so load fallback entry too
       	fallbackEntry.process();
       	// Only the first missing class or package is reported, classes before packages.
       	if ( pendingClassNames.isEmpty() == false )
            throw Messages.classNotFound.create( StringUtil.quote( (String)pendingClassNames.first() ) );
       	if ( pendingPackages.isEmpty() == false )
            throw Messages.packageNotFound.create( StringUtil.quote( (String)pendingPackages.first() ) );
        }

    /**
     * Classes for which enhanceClass returns false go to neither list; otherwise metadata access
     * decides between accepted and rejected. Any throwable is wrapped with the class name and
     * stops the remaining classes.
     */
    void enhanceAll( boolean aware, ObjectList acceptedList, ObjectList rejectedList )
        {
        for ( PersistableClass pcf : getEnhancedClasses() )
            {
            String name = pcf.getName();
            try {
                if ( pcf.enhanceClass( schemaScanner, aware, false ) == false )
                    continue;
                if ( pcf.getMetadata().hasAccess() )
                    acceptedList.add( name );
                else
                    rejectedList.add( name );
                }
            catch ( Throwable e )
            	{
                throw Messages.enhancementFailed.create( e, name );
            	}
            }
        }

    /**
     * Each registered path key is turned into a file URL, in the map's iteration order, and the
     * new loader chains to the current parentLoader.
     */
    ClassLoader createUrlClassLoader() throws IOException
        {
        // compile url array
        int i, n = classPathEntries.getSize();
        String[] keys = new String[n];
        classPathEntries.copyKeys( keys );
        URL[] urls = new URL[n];
        for ( i = 0; i < n; i++ )
            urls[i] = new File( keys[i] ).toURI().toURL();
        return new URLClassLoader( urls, parentLoader );
        }

    // returns array contents
    PersistableClass[] getEnhancedClasses()
        {
        // Returns a snapshot, so registrations during iteration do not affect the caller's loop.
        PersistableClass[] array = new PersistableClass[enhancedClasses.getSize()];
        enhancedClasses.copyValues( array );
        return array;
        }

	// check if output archive overrides files from source input.
	void checkOutputOverride() throws Exception
		{
		// Counts sources, the fallback included, that hold a file matching the output path. The
		// error applies only to a jar or zip output matched by two or more sources: "out.jar"
		// found in one entry passes, in two fails.
		int zipOverrideCount = 0;
        for ( ClassPathEntry cpe : classPathEntryArray )
			if ( cpe.countMatching( outputDir ) > 0 )
				zipOverrideCount++;
		if ( fallbackEntry.countMatching( outputDir ) > 0 )
			zipOverrideCount++;
		if ( zipOverrideCount < 2 || isArchiveName( outputDir ) == false )
			return;
        throw Messages.invalidOption.create( "-d" ).append( "'" + outputDir + "' is overridden" );
		}

	// writes the enhanced classes (in place, or into the -d output)
	int writeClasses() throws Exception
		{
		// Returns the total written by all entries and the fallback.
		int count = 0;
		for ( ClassPathEntry cpe : classPathEntryArray )
			count += cpe.writeClasses( outputDir );
		return count + fallbackEntry.writeClasses( outputDir );
		}

    public Config getConfiguration()
        {
        return enhancer.getConfiguration();
        }

    public boolean isRecursive()
        {
        return recursive;
        }

    String[] getPackagePrefixes()
        {
        return packagePrefixArray;
        }

    String[] getExactClassNames()
        {
        return exactClassNameArray;
        }

    /**
     * Exact names win; otherwise ancestors are tried nearest first. With prefix "a", "a.b.C"
     * checks "a.b" and stops without -s, but with -s it goes on to "a" and matches.
     */
    boolean isIncluded( String name )
        {
        if ( exactClassNames.contains( name ) )
            return true;

        while ( (name = StringUtil.parentName( name )) != null )
            {
            if ( packagePrefixes.contains( name ) ) return true;
            if ( recursive == false ) return false;
            }
        return false;
        }

    PersistableClass createClassFile( byte[] bin )
        {
        return wrapClassFile( new ClassFileReader( bin ) );
        }

    PersistableClass wrapClassFile( ClassFileReader cfr )
        {
        return new PersistableClass( cfr );
        }

    public boolean registerClass( PersistableClass c )
        {
        String name = c.getTypeName();
        // Puts first and restores the previous value on a collision, so a duplicate name returns
        // false and the original stays.
        PersistableClass prev = (PersistableClass)enhancedClasses.put( name, c );
        if ( prev != null )
			{
            enhancedClasses.put( name, prev ); // restore the first one
            return false;
			}
        if ( pendingClassNames != null )
            {
            pendingClassNames.remove( name );
            // Removes every ancestor, e.g. "a.b.C" clears "a.b" and "a", so a requested package
            // counts as found even when only a subpackage class was registered.
            for ( ;; )
                {
                name = StringUtil.parentName( name );
                if ( name == null )
                    break;
                pendingPackages.remove( name );
                }
            }
		return true;
        }

    // check -d output archive style
    static boolean isArchiveName( String name )
	{
        // Case-insensitive extension test: "OUT.JAR" and "x.zip" are archives; "out" and null are
        // not.
        if ( name == null )
            return false;
        int pos = name.lastIndexOf( '.' );
        if ( pos < 0 )
            return false;
        name = StringUtil.substringFrom( name, pos + 1 ).toLowerCase();
        return "jar".equals( name ) || "zip".equals( name );
	}

    // @see java.lang.ClassLoader
    @Override
	protected Class findClass( String name ) throws ClassNotFoundException
	{ return parentLoader.loadClass( name ); }

    /**
     * Resource lookups delegate to parentLoader the same way.
     */
    @Override
	protected URL findResource( String name )
	{ return parentLoader.getResource( name ); }

    @Override
	protected Enumeration<URL> findResources( String name ) throws IOException
	{ return parentLoader.getResources( name ); }

    }

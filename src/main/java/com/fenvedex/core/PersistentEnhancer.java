/*
 * Runs the enhancer from the command line. It parses arguments into the EnhancerClassLoader, then
 * calls initialize, enhanceAll, checkOutputOverride and writeClasses in that order and prints a
 * summary of the accepted and rejected types. Any throwable is reported, printed and recorded as
 * exit code 1 instead of propagating; with no arguments it prints the usage text.
 */
package com.fenvedex.core;

// Enhancer tool
//
public final class PersistentEnhancer extends AbstractCompiler
    {
    // instance fields
    final EnhancerClassLoader classLoader;
    /**
     * Set by -noaware; enhanceAll then receives aware as false.
     */
    boolean noAware;
    boolean noVerbose;
    boolean noMessage;
    /**
     * Names filled by enhanceAll: accepted types here, rejected ones in nonEnhancedList.
     */
    ObjectList enhancedList= new ObjectList(64);
    ObjectList nonEnhancedList= new ObjectList(16);

    // result
    int exitCode;

    public PersistentEnhancer( ClassLoader parent )
        {
        super( Config.create( null ) );
		classLoader = new EnhancerClassLoader( this, parent );
        }

    public void enhance( String... args )
        {
        if ( args.length == 0 )
            {
            // Substitutes the literal placeholders "<$year>" and "<$version>" in the usage text.
            final String info = StringUtil.readResourceText( "META-INF/enhancer.txt", getClass().getClassLoader() );
            StringUtil.println( info.replaceAll( "\\<\\$year\\>", SystemInfo.copyrightYear ).replaceAll( "\\<\\$version\\>", SystemInfo.version ) );
            return;
            }

        try
			{
			parseArguments( args );

            // init
            classLoader.initialize();
            // enhance all  with AWARE option
            classLoader.enhanceAll( !noAware, enhancedList, nonEnhancedList );
            // check for -d override
            classLoader.checkOutputOverride();
            classLoader.writeClasses();

            // print summary
            printSummary();
            }
		catch ( Throwable exc )
			{
            // Any failure in parsing or in the enhancement steps ends up here, so the steps after
            // it are skipped.
            ErrorReporter.report( exc, getMessages().format( "tools.enhancer" ) );
            exc.printStackTrace();
            // Stays 0 unless an exception was caught.
            exitCode= 1;
            }
        }

    void parseArguments( String[] args )
        {
        for ( int i= 0; i < args.length; i++ )
            {
            final String arg = args[i];
            // Option names are case-insensitive; an empty argument is treated as an option and
            // rejected because it matches none.
            if ( (arg.length() == 0) || (arg.charAt( 0 ) == '-') )
                {
                final String lc = arg.toLowerCase();
                if ( lc.equals( "-pu" ) )
                    {
                    // persistence unit
                    if ( ++i >= args.length )
                        throw Messages.invalidOption.create( "-pu" ).append( " with no persistence unit name" );
                    classLoader.setPersistenceUnitName( args[i] );
                    }
                else if ( lc.equals( "-cp" ) )
					{
					if ( ++i >= args.length )
						throw Messages.invalidOption.create( "-cp" ).append( " with no classpath" );
					// Splits on the platform path separator; addFile throws for a missing path
					// despite the false flag.
					for ( String f : StringUtil.split( args[i], FilePath.PATH_SEPARATOR ) )
						classLoader.addFile( new FilePath( f ), false );
					}
                else if ( lc.equals( "-d" ) )
                    {
                    // output dir
					if ( ++i >= args.length )
						throw Messages.invalidOption.create( "-d" ).append( " with no target output path" );
					classLoader.setOutputDir( args[i] );
                    }
                else if ( lc.equals( "-s" ) )
                    classLoader.enableRecursive();
                else if ( lc.equals( "-noaware" ) )
                    noAware= true;
                else if ( lc.equals( "-noverbose" ) )
                    noVerbose= true;
                else if ( lc.equals( "-nomessage" ) )
                    noMessage= true;
                else
                    throw Messages.invalidOption.create( arg );
                }
            else
                {
                // file/directory ?
                if ( classLoader.addPath( arg ) == 0 )
                    {
                    // class/package name ?
                    if ( classLoader.addClassName(arg) )
                        continue;
                    // The argument is neither an existing path nor a valid class or package name.
                    throw Messages.invalidArgument.create( arg );
                    }
                }
            }
        }

    void printSummary()
        {
        // Suppressed by -nomessage, or when both lists are empty.
        if ( ( ! noMessage ) && ( ( ! enhancedList.isEmpty() ) || ( ! nonEnhancedList.isEmpty() ) ) )
            {
            StringUtil.println(
                "["
                + SystemInfo.productLabel
                + " Enhancer]" );
            printList( "persistable", enhancedList );
            printList( "NON persistable", nonEnhancedList );
            StringUtil.println( "" );
            }
        }

    void printList( String label, ObjectList list )
        {
        if ( list.isEmpty() )
            return;
        int count= list.size();
        // One type reads "1 persistable type has been enhanced:"; the rejected list uses the same
        // wording with its own label.
        StringUtil.println( count + " " + label + (count == 1? " type has" : " types have") + " been enhanced:" );
        if ( ! noVerbose )
            {
            // Sorts in place before printing; with -noverbose only the count line is printed.
            list.sort();
            for ( int i= 0; i < count; i++ )
                StringUtil.println( "    " + list.get( i ) );
            }
        }

    public int getExitCode()
        {
        return exitCode;
        }
    }

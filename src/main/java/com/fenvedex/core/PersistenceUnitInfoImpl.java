package com.fenvedex.core;

import jakarta.persistence.PersistenceConfiguration;
import jakarta.persistence.SharedCacheMode;
import jakarta.persistence.ValidationMode;
import jakarta.persistence.spi.ClassTransformer;
import jakarta.persistence.spi.PersistenceUnitInfo;
import jakarta.persistence.spi.PersistenceUnitTransactionType;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * An implementation of {@link PersistenceUnitInfo}.
 * 
 * <p>
 * An instance is created either from a &lt;persistence-unit&gt; element of a persistence descriptor
 * (persistence.xml file), from a {@link PersistenceConfiguration}, or as a pseudo unit by name.
 * 
 * @see PersistenceUnitInfo
 */
public final class PersistenceUnitInfoImpl implements PersistenceUnitInfo {

	/** A specific pseudo PersistenceUnitInfo instance to be used as default. */
	public static final PersistenceUnitInfoImpl DEFAULT=new PersistenceUnitInfoImpl("default");
	
	// The name of this persistence unit:
	final String name;

	// The description of this persistence unit:
	final String description;

	// The name of the provider:
	final String providerName;
	
	// Shared cache mode:
	final SharedCacheMode sharedCacheMode;

	// Validation Mode:
	final ValidationMode validationMode;

	// Underlying persistence.xml version:
	final String persistenceXmlVersion;


	// Vendor-specific properties:
	final Properties properties = new Properties();
	
	/** 
	 * Standard transaction mode.
	 * @see PersistenceUnitTransactionType
	 */
	final PersistenceUnitTransactionType transactionType;

	/** 
	 * JTA data source (always null).
	 */
	final DataSource jtaDataSource = null;
	
	/** 
	 * Non JTA data source (always null).
	 */
	final DataSource nonJtaDataSource=null;
	
	/** 
	 * Whether classes that are not explicitly listed are excluded.
	 */
	final boolean excludeUnlisted;
	
	// List of declared class names associated with this Persistence Unit:
	final String[] managedClassNames;
	
	/* 
	 * Loader for resources referenced by this persistence unit:
	 */
	final ReflectionClassLoader classResourceLoader;
	
	/* 
	 * The root directory of this persistence unit:
	 */
	final FilePath rootLocation;
	
	
	/** 
	 * Explicitly listed JAR files associated with this Persistence Unit. 
	 */
	final String[] jarFileNames;


	/** 
	 * Explicitly listed mapping files associated with this Persistence Unit. 
	 */
	final String[] mappingFileNames;
	
	
	/**
	 * Creates a pseudo PersistenceUnitInfoImpl instance with a given name and default settings.
	 * 
	 * @param name - Persistence unit name
	 */
	public PersistenceUnitInfoImpl(String name){
		// Pseudo unit: no loader, root, listed classes or files; it scans nothing and uses no
		// persistence.xml settings.
		this.name=name;
		this.description=null;
		this.providerName=null;
		this.sharedCacheMode=SharedCacheMode.UNSPECIFIED;
		this.validationMode=ValidationMode.NONE;
		this.persistenceXmlVersion=null;
		this.transactionType=PersistenceUnitTransactionType.RESOURCE_LOCAL;
		this.excludeUnlisted=false;
		this.managedClassNames=TypeHelper.EMPTY_STRINGS;
		this.classResourceLoader=null;
		this.rootLocation=null;
		this.jarFileNames=TypeHelper.EMPTY_STRINGS;
		this.mappingFileNames=TypeHelper.EMPTY_STRINGS;
	}
	

	/**
	 * Creates a new instance based on a node of a parsed persistence descriptor. 
	 * 
	 * @param resource - Matching persistence.xml resource
	 * @param parsedNode - Parsed persistence unit node
	 * @param classResourceLoader - Loader for referenced resources
	 * @param persistenceXmlVersion - Version of the persistence descriptor
	 */
	PersistenceUnitInfoImpl(
			ResourceEntry resource, XmlNode parsedNode, ReflectionClassLoader classResourceLoader, String persistenceXmlVersion){
		
		this.name=parsedNode.getAttribute("name");
		this.description=parsedNode.getChildText("description");
		this.providerName=parsedNode.getChildText("provider");
		
		String cacheMode=parsedNode.getChildText("shared-cache-mode");
		// valueOf is case-sensitive and throws IllegalArgumentException for a value that is not an
		// exact constant name.
		this.sharedCacheMode=(cacheMode!=null) ? SharedCacheMode.valueOf(cacheMode) : SharedCacheMode.UNSPECIFIED;

		String validationMode=parsedNode.getChildText("validation-mode");
		// A missing validation-mode becomes AUTO, as in the PersistenceConfiguration constructor.
		this.validationMode=(validationMode!=null) ? ValidationMode.valueOf(validationMode) : ValidationMode.AUTO;
		
		this.persistenceXmlVersion=persistenceXmlVersion;
		
		// Vendor-specific properties:
		XmlNode propertiesNode=parsedNode.findChild("properties");
		if(propertiesNode!=null){
			XmlNode[] stringProperties=propertiesNode.findChildren("property");
			for(XmlNode propertyNode:stringProperties){
				String propertyName=propertyNode.getAttribute("name");
				String propertyValue=propertyNode.getAttribute("value");
				// Properties.setProperty rejects null, so a property element without a name or
				// value attribute fails the parse.
				this.properties.setProperty(propertyName,propertyValue);
			}
		}
		
		// Transaction type:
		String transactionTypeName=parsedNode.getAttribute("transaction-type");
		// Only "JTA" (any case) selects JTA; a missing or unknown value means RESOURCE_LOCAL.
		if("JTA".equalsIgnoreCase(transactionTypeName)){
			this.transactionType=PersistenceUnitTransactionType.JTA;
		}else{
			this.transactionType=PersistenceUnitTransactionType.RESOURCE_LOCAL;
		}

		// Explicitly listed entity classes:
		this.managedClassNames=parsedNode.getChildTexts("class");
		
		String unlistedNames=parsedNode.getChildText("exclude-unlisted-classes");
		// An empty element or the text "true" (any case) excludes unlisted classes; a missing
		// element or any other text keeps scanning on.
		this.excludeUnlisted=(unlistedNames!=null) &&
			(unlistedNames.trim().isEmpty() || "true".equalsIgnoreCase(unlistedNames.trim()));
		
		// The root location of the persistence unit:
		this.rootLocation=(resource==null) ? null : resource.getSource();
		
		// Classpath resources loader and location resolver:
		this.classResourceLoader=classResourceLoader;
		
		// Explicitly listed managed XML mapping files:
		mappingFileNames=parsedNode.getChildTexts("mapping-file");
		
		// Explicitly listed managed JAR files:
		jarFileNames=parsedNode.getChildTexts("jar-file");
	}
	


	/**
	 * A standard name identifier for this Persistence Unit.
	 * @return Name string, e.g "my-project"
	 */
	@Override
	public String getPersistenceUnitName(){
		return name;
	}


	/** 
	 * A description string of this Persistence Unit, as specified in persistence.xml.
	 * @return Description string, e.g "My super project"
	 */
	public String getDescription(){
		return description;
	}
	
	
	/** 
	 * Provider details.
	 * @return Fully qualified provider class name
	 */
	@Override
	public String getPersistenceProviderClassName(){
		return providerName;
	}
	
	
	/** 
	 * Returns the Persistence Descriptor XSD version.
	 * @return Value of the version attribute specified in the Persistence Descriptor, e.g "3.2"
	 */
	@Override
	public String getPersistenceXMLSchemaVersion(){
		return persistenceXmlVersion;
	}
	

	/**
	 * Returns details of the requested cache mode.
	 * @return Shared cache mode
	 * @see SharedCacheMode
	 */
	@Override
	public SharedCacheMode getSharedCacheMode(){
		return sharedCacheMode;
	}


	/**
	 * Returns details of how entity validation should occur.
	 * 
	 * @return Requested validation mode
	 * @see ValidationMode
	 */
	@Override
	public ValidationMode getValidationMode(){
		return validationMode;
	}


	/**
	 * Properties specified alongside the Persistence Unit configuration.
	 * @return A copy of the properties
	 * @see Properties
	 */
	@Override
	public Properties getProperties(){
		// Returns a copy, so callers cannot change the unit's stored properties.
		return (Properties)properties.clone();
	}


	/**
	 * Returns the requested transaction type for this persistence unit.
	 * @return Request transaction type
	 * @see PersistenceUnitTransactionType
	 */
	@Override
	public PersistenceUnitTransactionType getTransactionType(){
		return transactionType;
	}


	/**
	 * Common DataSource skeleton.
	 * @return Null (not implemented)
	 */
	@Override
	public DataSource getJtaDataSource(){
		return jtaDataSource;
	}

	
	/**
	 * Common DataSource skeleton.
	 * @return Null (not implemented)
	 */
	@Override
	public DataSource getNonJtaDataSource(){
		return nonJtaDataSource;
	}


	/**
	 * Explicitly listed managed class names.
	 * @return Collection (or empty collection) of Persistent Class full names
	 */
	@Override
	public List<String> getManagedClassNames(){
		return Arrays.asList(managedClassNames);
	}


	/**
	 * Should scanning take place?
	 * <p>
	 * If false, classes that are not explicitly listed are searched as well.<br>
	 * If true, only explicitly listed classes are registered.
	 * 
	 * @return Whether to exclude managed classes not explicitly listed
	 */
	@Override
	public boolean excludeUnlistedClasses(){
		return excludeUnlisted;
	}
	
	
	/**
	 * Root location of this persistence unit.
	 * 
	 * @return Root location, or null if not available
	 */
	public FilePath getRootLocation(){
		return rootLocation;
	}
	
	
	/**
	 * Root location of this persistence unit as URL.
	 * 
	 * @return URL instance for the root location
	 */
	@Override
	public URL getPersistenceUnitRootUrl(){
		try{
			// Throws when there is no root location, because getRootLocation then returns null;
			// the exception is wrapped as InternalException.
			File file=new File(getRootLocation().getPath());
			return file.toURI().toURL();
		}catch(Exception e){
			throw new InternalException(e);
		}
	}

	
	/** 
	 * Returns names of the associated mapping files. 
	 * @return List of mapping file names as listed
	 */
	@Override
	public List<String> getMappingFileNames(){
		return Arrays.asList(mappingFileNames);
	}

	
	/** 
	 * Explicitly listed JAR files associated with this Persistence Unit. 
	 * @return Resolved locations of declared JAR files
	 */
	public FilePath[] getJarLocations(){
		int length=jarFileNames.length;
		FilePath[] result=new FilePath[length];
		for(int i=0; i<length; i++){
			result[i]=resolveJarLocation(jarFileNames[i]);
		}

		return result;
	}


	/**
	 * Resolves a listed JAR file using the class resource loader.
	 * 
	 * @param jarLocation - Location as listed in persistence.xml
	 * @return Resource instance as {@link FilePath} instance
	 */
	FilePath resolveJarLocation(String jarLocation){
		ResourceEntry[] matches=classResourceLoader.findResources(jarLocation);

		if(matches.length==0){
			throw Messages.jarFileNotFound.create(jarLocation)
				.append(" (referenced from persistence.xml)");
		}

		// Only the first matching resource is used when several resources have the listed name.
		return new FilePath(matches[0].getName());
	}
	
	
	/** 
	 * Explicitly listed JAR files associated with this Persistence Unit. 
	 * @return URLs of declared JAR files
	 */
	@Override
	public List<URL> getJarFileUrls(){
		int length=jarFileNames.length;
		URL[] jarUrls=new URL[length];
		FilePath jarPath;
		for(int i=0; i<length; i++){
			try{
				jarPath=resolveJarLocation(jarFileNames[i]);
				File jarFile=new File(jarPath.getPath());
				jarUrls[i]=jarFile.toURI().toURL();
				
			}catch(Exception e){
				// Any failure, including a missing JAR or a bad URL, is reported as
				// jarFileNotFound for that name.
				throw Messages.jarFileNotFound.create(jarFileNames[i])
					.append(" (referenced from persistence.xml)");
			}
		}
		
		return Arrays.asList(jarUrls);
	}
	
	
	/** 
	 * Not supported.
	 * @throws InternalException always
	 */
	@Override
	public ClassLoader getClassLoader(){
		throw new InternalException();
	}
	
	
	/** 
	 * Not supported.
	 * @throws InternalException always
	 */
	@Override
	public ClassLoader getNewTempClassLoader(){
		throw new InternalException();
	}
	
	
	/** 
	 * Not supported.
	 * @param transformer Transformer to add
	 * @throws InternalException always
	 */
	@Override
	public void addTransformer(ClassTransformer transformer){
		throw new InternalException();
	}


	/**
	 * Inspects a given persistence unit instance and determines whether it is a unit
	 * defined by this implementation with its own root and JAR locations.
	 *  
	 * @param persistenceUnit - {@link PersistenceUnitInfo} instance for a named persistence unit
	 * @return True if the unit is deployed; otherwise false
	 */
	public static boolean isDeployedUnit(PersistenceUnitInfo persistenceUnit){
		// Basic validity check:
		if (!(persistenceUnit instanceof PersistenceUnitInfoImpl)){
			return false;
		}
		
		PersistenceUnitInfoImpl persistenceUnitImpl = (PersistenceUnitInfoImpl) persistenceUnit;
		
		// Consider the ".objectdb" unit as non-deployed:
		if (".objectdb".equals(persistenceUnitImpl.name)) return false;
				
		// Special property can override return:
		if("true".equals(persistenceUnitImpl.properties.get("objectdb.test.external"))) return false;

		// It is a valid deployed unit:
		return true;
	}


	/**
	 * Creates and initializes a new PersistenceUnitInfoImpl instance based on a given PersistenceConfiguration.
	 * 
	 * @param builder - A filled PersistenceConfiguration instance
	 * @see PersistenceConfiguration
	 */
	public PersistenceUnitInfoImpl(PersistenceConfiguration builder) {
		
		this.name=builder.name();
		this.providerName=builder.provider();
		
		this.description=null;
		
		this.persistenceXmlVersion="3.2";
		
		if(builder.transactionType()!=null) {
			// Converted by constant name, so both enums must share the same constant names.
			this.transactionType=PersistenceUnitTransactionType.valueOf(builder.transactionType().name());
		}else {
			this.transactionType=PersistenceUnitTransactionType.RESOURCE_LOCAL;
		}
		
		this.sharedCacheMode = (builder.sharedCacheMode()!=null) ? builder.sharedCacheMode() : SharedCacheMode.UNSPECIFIED;
		this.validationMode = (builder.validationMode()!=null) ? builder.validationMode() : ValidationMode.AUTO;
		
		// Copy user-defined properties:
		if(builder.properties()!=null) {
			Map<String,Object> props=builder.properties(); 
			this.properties.putAll(props);
		}
		
		List<Class<?>> classes=builder.managedClasses();
		this.managedClassNames=(classes!=null) ? classes.stream().map(Class::getName).toArray(String[]::new) : new String[] {};
		// Units built from a PersistenceConfiguration never scan; only the given managed classes
		// are used.
		this.excludeUnlisted=true;
		
		this.jarFileNames=TypeHelper.EMPTY_STRINGS;
		this.mappingFileNames=TypeHelper.EMPTY_STRINGS;
		
		this.rootLocation=null;
		this.classResourceLoader=null;
	}


	@Override
	public String getScopeAnnotationName() {
		throw new UnsupportedOperationException() ;
	}


	@Override
	public List<String> getQualifierAnnotationNames() {
		throw new UnsupportedOperationException() ;
	}
}

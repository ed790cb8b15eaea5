package com.fenvedex.core;

import jakarta.persistence.Embeddable;
import jakarta.persistence.Entity;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.spi.PersistenceUnitInfo;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.jdo.annotations.EmbeddedOnly;
import javax.jdo.annotations.PersistenceCapable;

/**
 * Loads the XML mapping files of a persistence unit and finds its managed classes.
 * 
 * @see MappingFactory
 * @see PersistenceUnitRegistry
 */
public final class PersistenceUnitLoader {

	/*
	 * Persistence unit configuration.
	 */
	final PersistenceUnitInfo persistenceUnitInfo;
	
	// Loader for resources on the class path:
	final ReflectionClassLoader resourceLoader;
	
	// The model top level being constructed:
	final MetadataRepository metadataRepository;
	
	// XML mapping nodes by class name:
	final ObjectHashMap entityMappings = new ObjectHashMap(31,0.5F);

	// Flag for metadataComplete mode that ignores annotations:
	boolean mappingMetadataComplete;
	
	// Optional cascade persist set by user:
	boolean cascadePersist;
	
	// Optional persistence unit default property access strategy:
	Boolean propertyAccess;
	
	
	/**
	 * Creates a new instance for a specific persistence unit and loads its XML mapping files. 
	 *
	 * @param persistenceUnitInfo - Persistence unit configuration
	 * @param resourceLoader - Loader for resources on the class path
	 * @param metadataRepository - The model top level being constructed
	 */
	PersistenceUnitLoader(
			PersistenceUnitInfo persistenceUnitInfo, 
			ReflectionClassLoader resourceLoader, 
			MetadataRepository metadataRepository){
		
		this.persistenceUnitInfo=persistenceUnitInfo;
		this.resourceLoader=resourceLoader;
		this.metadataRepository=metadataRepository;
		
		// Runs during construction, so entityMappings and the persistence unit defaults are filled
		// before any lookup on this instance.
		loadMappings();
	}
	

	/**
	 * Loads all XML mapping files.
	 */
	void loadMappings(){
		// Standard XML mapping file (optional):
		loadMappingFile("META-INF/orm.xml",false);

		// Explicitly listed XML mapping files (required):
		for (String location : persistenceUnitInfo.getMappingFileNames()) {
			// A listed file that cannot be found fails the whole unit, unlike the standard
			// META-INF/orm.xml, which may be absent.
			loadMappingFile(location,true);
		}
	}


	/**
	 * Loads a specific XML mapping file by name if it exists.
	 * 
	 * @param fileName - XML mapping file name
	 * @param required - XML mapping file is required, i.e explicitly listed (if true)
	 */
	void loadMappingFile(String fileName, boolean required){
		
		ResourceEntry[] matches=resourceLoader.findResources(fileName);

		if(matches.length>0){
			// Only the first match is processed; further resources with the same name on the class
			// path are ignored.
			processMappingResource(matches[0]);
		}else if(required){
			throw Messages.mappingFileNotFound.create(fileName).append(" (referenced from persistence.xml)");
		}
	}


	/**
	 * Processes a specific XML mapping resource.
	 * 
	 * @param mappingResource - Resource that includes the mapping
	 */
	void processMappingResource(ResourceEntry mappingResource){

		XmlDocument mappingDocument=mappingResource.toDescriptor();
		mappingDocument.validateOrm();
		XmlNode mappingNode=new XmlParser(mappingDocument).parse().findChild("entity-mappings");

		// Persistence unit meta data:
		XmlNode metadataNode=mappingNode.findChild("persistence-unit-metadata");
		if(metadataNode!=null){

			// Handle flag for metadataComplete mode that ignores annotations:
			mappingMetadataComplete=metadataNode.findChild("xml-mapping-metadata-complete")!=null;

			// Optional persistence unit defaults:
			XmlNode defaultsNode=metadataNode.findChild("persistence-unit-defaults");
			if(defaultsNode!=null){
				// Additional default elements:
				cascadePersist=defaultsNode.findChild("cascade-persist")!=null;;

				// Optional persistence unit default property access strategy:
				String accessType=defaultsNode.getChildText("access");
				if(accessType!=null){
					// Any access value other than "property" (case-insensitive) selects field
					// access, stored as false; null means no unit-wide default.
					propertyAccess=("property".equalsIgnoreCase(accessType));
				}
				
				// Default listeners from XML mapping file:
				for(ListenerDefinition eh: MappingFactory.parseListeners(null,defaultsNode,null, resourceLoader)){
					metadataRepository.addListener(eh);
				}
			}
		}
		
		// Optional package name for all entity classes:
		String packageName=mappingNode.getChildText("package");

		// Optional default access type for all entity classes:
		String defaultAccess=mappingNode.getChildText("access");		
		
		// Named sequences from XML mapping file:
		for(XmlNode sequenceNode:mappingNode.findChildren("sequence-generator")){
			metadataRepository.addGenerator(MappingFactory.parseSequenceGenerator(sequenceNode));
		}
		
		// Named table generators from XML mapping file:
		for(XmlNode generatorNode:mappingNode.findChildren("table-generator")){
			metadataRepository.addGenerator(MappingFactory.parseTableGenerator(generatorNode));
		}

		// Named queries from XML mapping file:
		for(XmlNode queryNode : mappingNode.findChildren("named-query")){
			metadataRepository.addNamedQuery(MappingFactory.parseNamedQuery(queryNode));
		}
		
		// Entity and embeddable class mapping nodes:
		registerMappedClasses(mappingNode.findChildren("entity"),packageName,defaultAccess);
		registerMappedClasses(mappingNode.findChildren("mapped-superclass"),packageName,defaultAccess);
		registerMappedClasses(mappingNode.findChildren("embeddable"),packageName,defaultAccess);
	}
	
	
	/**
	 * Registers all mapped classes based on a given array of XML nodes.
	 * <p>
	 * If a class name has no package and the package name is specified, 
	 * the class name is prefixed with the package name. 
	 * <p>
	 * The XML nodes are stored in the entityMappings map by class name.
	 * If a class is mapped more than once, the first mapping is kept.
	 * 
	 * @param classNodes - XML nodes that include the mappings
	 * @param packageName - Optional package name
	 * @param defaultAccess - Optional default access string
	 */
	void registerMappedClasses(XmlNode[] classNodes, String packageName, String defaultAccess) {
		for (XmlNode classNode : classNodes) {
			
			// Default access if specified in this model:
			if(defaultAccess!=null){
				// Stored as an attribute on the node itself so the file-level default travels with
				// each class mapping.
				classNode.setAttribute("fileAccess", defaultAccess);
			}
			
			String className = classNode.getAttribute("class");
			
			// Qualify relative classes according to the package default:
			if( packageName!=null && className.indexOf('.')<0 ){
				className = packageName + '.' + className;
			}
			
			// put replaces the existing value, so the earlier node is put back below to keep
			// first-wins order across files.
			XmlNode conflictingNode=(XmlNode)entityMappings.put(className,classNode);
			
			if(conflictingNode!=null){
				// Restore the first mapping of the class:
				entityMappings.put(className,conflictingNode);
			}
		}
	}


	/**
	 * Gets and returns the XML mapping node of a class.
	 * 
	 * @param className - Name to be searched
	 * @return The XML node if exists; otherwise null
	 */
	public XmlNode getMappedClass(String className){
		return (XmlNode)entityMappings.get(className);
	}
	
	
	/**
	 * Gets and returns the names of the managed classes.
	 * Listed names are always included. Unless unlisted classes are excluded,
	 * classes mapped in XML and annotated classes found in the root location
	 * and in the listed JAR files are included as well.
	 * 
	 * @return Array of managed class names
	 */
	public String[] findManagedClassNames(){
		
		ObjectHashSet result=new ObjectHashSet(29,0.5F);
		
		// Given class names:
		for(String name: persistenceUnitInfo.getManagedClassNames() ){
			result.add(name);
		}
		
		// Listed names are added in every mode; the scan and XML names only join when unlisted
		// classes are allowed.
		if(!persistenceUnitInfo.excludeUnlistedClasses()){

			// Mapped classes from XML:
			HashIterator iterator=new HashIterator(entityMappings);
			ObjectHashMap.PropertyEntry entry;
			while((entry=(ObjectHashMap.PropertyEntry)iterator.next())!=null){
				result.add(entry.key);
			}
			
			// Entity classes from root location:
			FilePath root=getRootLocation();
			if(root!=null){
				scanRoot(root,result);
			}

			// Entity classes from external JARs:
			FilePath[] jarLocations=getJarLocations();
			// Each JAR is scanned like a root; a listed JAR that cannot be resolved or read fails
			// the whole call.
			for(FilePath jarPath:jarLocations){
				scanRoot(jarPath,result);
			}
		}
		
		String[] names=new String[result.getSize()];
		result.copyKeys(names);
		
		return names;
	}

	
	/**
	 * Scans a specific root directory or JAR file to identify eligible class names.
	 * All found names are added to a given names set.
	 *  
	 * @param location - Location of root directory or JAR file
	 * @param names - Names set to be extended
	 */
	void scanRoot(FilePath location, ObjectHashSet names){
		if(location.isDirectory()){
			// Persistence root folder:
			scanEntries(location,null,names);
			
		}else{
			// Library JAR file:
			
			try{
				// Extract class names from the entries of the given JAR file:
				ZipFile zip=new ZipFile(location.getPath());
				// The inner finally closes the ZIP file even when addIfEntity or iteration throws.
				try{
					Enumeration<? extends ZipEntry> iterator=zip.entries();
					while(iterator.hasMoreElements()){
						ZipEntry zipEntry=(ZipEntry)iterator.nextElement();
						String entryPath=zipEntry.getName();

						if(!entryPath.endsWith(".class")){
							continue;
						}
						
						// Strip the ".class" extension:
						String className=StringUtil.truncate(entryPath,entryPath.length()-6);
						className=className.replace('/','.');
						addIfEntity(className,names);
					}
					
				} finally{
					// A failure in close is also reported as a JAR read error by the outer catch.
					zip.close();
				}
				
			} catch(IOException e){
				throw Messages.jarFileReadError.create(location.getPath());
			}
		}
	}
	

	/**
	 * Recursively scans all files and folders under a given folder.
	 * Persistent classes are added to the result set.
	 *  
	 * @param location - The folder to scan
	 * @param packageName - Package name of the folder, or null for the root
	 * @param names - Result persisted names set
	 */
	void scanEntries(FilePath location, String packageName, ObjectHashSet names){
		for(FileEntry fileEntry:location.listFiles()){
			String name=fileEntry.getName();
			
			if(packageName!=null){
				// Folder names build the package prefix, so the root folder itself contributes no
				// package part.
				name=packageName+'.'+name;
			}
			
			if(fileEntry.isDirectory()){
				scanEntries((FilePath)fileEntry,name,names);
				
			}else if(name.endsWith(".class")){
				// Matching class file (strip the ".class" extension):

				String className=StringUtil.truncate(name, name.length()-6);
				addIfEntity(className,names);
			}
		}
	}
	
	
	/**
	 * Loads a given class by name and adds it to a names set if managed.
	 * 
	 * @param className - Class name to check and load
	 * @param names - Existing managed names set
	 */
	void addIfEntity(String className, ObjectHashSet names){
		try{
			// Catching Throwable means linkage errors and static initializer failures also just
			// drop the class.
			Class clazz=resourceLoader.loadClass(className,null);
			if(this.isManagedEntity(clazz)){
				names.add(className);
			}
			
		}catch(Throwable ignorable){
			// Classes that cannot be loaded are ignored
		}
	}
	
	
	/**
	 * Checks the given type and returns true if it is annotated as a persistable type.
	 * 
	 * @param type - The class to be checked
	 * @return Entity detection flag
	 */
	boolean isManagedEntity(Class type){
		if(type.getAnnotation(Entity.class)!=null
				|| type.getAnnotation(MappedSuperclass.class)!=null 
				|| type.getAnnotation(Embeddable.class)!=null 
				|| type.getAnnotation(PersistenceCapable.class)!=null
				) return true;
		// EmbeddedOnly is the JDO counterpart of Embeddable and also makes a class managed.
		if(type.getAnnotation(EmbeddedOnly.class)!=null) return true;
		
		return false;
	}

	
	/**
	 * Gets the persistence unit root as {@link FilePath} instance.
	 *  
	 * @return Root location (directory or JAR file)
	 */
	FilePath getRootLocation(){
		// Non-deployed units, including external implementations, give only a root URL, which is
		// wrapped into a FilePath here.
		if(!PersistenceUnitInfoImpl.isDeployedUnit(persistenceUnitInfo)){
			return new FilePath(persistenceUnitInfo.getPersistenceUnitRootUrl());
		}else{
			// Deployed units keep the root as a FilePath; it is null when the unit was not built
			// from a persistence.xml resource, and the caller then skips the root scan.
			return ((PersistenceUnitInfoImpl)persistenceUnitInfo).getRootLocation();
		}
	}
	
	
	/**
	 * Gets the collection of explicitly listed external JAR files.
	 * 
	 * @return Array of JAR files as {@link FilePath} instances
	 */
	FilePath[] getJarLocations(){
		if(!PersistenceUnitInfoImpl.isDeployedUnit(persistenceUnitInfo)){
			
			List<URL> jarFileUrls = persistenceUnitInfo.getJarFileUrls() ;
			int length=jarFileUrls.size();
			FilePath[] result=new FilePath[length];
			for (int i = 0; i < length; i++) {
				URL jarFileUrl = jarFileUrls.get(i) ;
				result[i]=new FilePath(jarFileUrl);
			}
			
			return result;
			
		}else{
			// For deployed units the JARs are resolved through the unit's own class resource
			// loader.
			return ((PersistenceUnitInfoImpl)persistenceUnitInfo).getJarLocations();
		}
	}
}

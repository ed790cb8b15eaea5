package com.fenvedex.core;

import jakarta.persistence.spi.PersistenceUnitInfo;

import java.lang.ref.WeakReference;

/**
 * Registry of the persistence units that are available to each class loader.
 * 
 * <p>
 * For every class loader the META-INF/persistence.xml resources are parsed once,
 * and the persistence units are kept by name. Class loaders are referenced weakly.
 * 
 * @see PersistenceUnitLoader
 */
public final class PersistenceUnitRegistry extends ChainedHashTable{
	/**
	 * Shared registry for the whole process; all access to the buckets goes through getEntry,
	 * which locks on this instance.
	 */
	public static PersistenceUnitRegistry instance=new PersistenceUnitRegistry();
	
	
	PersistenceUnitRegistry(){
		// Starts with one bucket and a load factor of 5, so several loaders can share a bucket
		// before growth.
		super(1,5F);
	}
	
	
	@Override
	protected HashEntry[] newTable(int length){
		return new LoaderEntry[length];
	}
	
	
	/**
	 * Finds and returns a PersistenceUnitInfoImpl instance based on a class loader and a persistence unit name.
	 * 
	 * <p>
	 * Names of ObjectDB database URLs (see {@link #isObjectDbUrl(String)}) that are not defined 
	 * in persistence.xml get a new pseudo unit.
	 * 
	 * @param classLoader - Class loader for locating persistence units declared by it
	 * @param unitName - Persistence unit name
	 * @return Matching PersistenceUnitInfoImpl instance
	 */
	public PersistenceUnitInfoImpl getUnit(ClassLoader classLoader, String unitName){
		LoaderEntry entry=getEntry(classLoader);
		
		// findUnit runs outside the registry lock and guards the entry's units map by locking
		// on that map.
		PersistenceUnitInfoImpl unitInfo=entry.findUnit(unitName);
		
		if(unitInfo==null){
			// Thrown only when the name is neither declared in a persistence.xml nor an ObjectDB
			// database URL.
			throw Messages.unitNotFound.create(unitName)
				.append(" (by " + classLoader.getClass().getName() + ")");
		}
		
		return unitInfo;
	}

	
	/**
	 * Finds or creates and returns the entry of a given class loader.
	 *  
	 * @param classLoader - Loader in question
	 * @return Entry with the named units available by the class loader
	 */
	LoaderEntry getEntry(ClassLoader classLoader){

		synchronized (this) {
			// Find matching entry for loader based only on identity comparison (not using cl.equals):
			int index=(classLoader.hashCode()&0x7FFFFFFF) % table.length;
			LoaderEntry entry=(LoaderEntry)table[index];
			while(entry!=null){
				// Identity comparison is used because loaders may override equals; an entry whose
				// loader was collected never matches.
				if(entry.loaderRef.get()==classLoader) {
					return entry;
				}
				entry=entry.next;
			}

			entry=new LoaderEntry(classLoader);
			super.addOrReplace(entry,false);
			return entry;
		}
	}



	/**
	 * Entry that maps the persistence units of a class loader by name.
	 */
	static final class LoaderEntry implements HashEntry{
		
		// Weak reference to the class loader:
		final WeakReference loaderRef;
		
		LoaderEntry next;

		final int hash;
		
		// Persistence units by their name:
		final ObjectHashMap units=new ObjectHashMap(5,0.5F);
		
		/**
		 * Initializes an entry instance associated with a given classloader.
		 * All the persistence.xml resources of the class loader are parsed.
		 * 
		 * @param classLoader - User loader instance
		 */
		LoaderEntry(ClassLoader classLoader){
			this.loaderRef=new WeakReference(classLoader);
			// The hash is kept because the loader may be collected later while the entry still
			// sits in its bucket.
			this.hash=classLoader.hashCode();

			final ReflectionClassLoader resourceLoader=new ReflectionClassLoader(classLoader);
			ResourceEntry[] persistenceFiles=resourceLoader.findResources("META-INF/persistence.xml");
			
			if (persistenceFiles != null)
				for(ResourceEntry persistenceFile:persistenceFiles){
					parsePersistenceUnits(persistenceFile,resourceLoader);
				}
		}
		
		
		/**
		 * Parses a specific persistence file and registers its persistence units.
		 * <p>
		 * The loader passed here is used later for loading 
		 * referenced XML mapping files, JAR files and persisted classes.
		 * 
		 * @param persistenceFile - Persistence descriptor resource
		 * @param classReferenceLoader - Loader instance for resources referenced by it
		 */
		void parsePersistenceUnits(ResourceEntry persistenceFile, ReflectionClassLoader classReferenceLoader){
			XmlDocument document=persistenceFile.toDescriptor();
			document.validatePersistence();
			XmlNode persistenceNode=new XmlParser(document).parse().findChild("persistence");
			
			String persistenceVersion = persistenceNode.getAttribute("version");

			XmlNode[] puNodes=persistenceNode.findChildren("persistence-unit");
			for(XmlNode unitNode:puNodes){
				PersistenceUnitInfo unitInfo=new PersistenceUnitInfoImpl(persistenceFile,unitNode,classReferenceLoader, persistenceVersion);
				// When two persistence.xml files define the same unit name, the file parsed later
				// replaces the earlier unit.
				this.units.put(unitInfo.getPersistenceUnitName(),unitInfo);
			}
		}

		/**
		 * Gets and returns a single registered PersistenceUnitInfoImpl instance based on a given persistence unit name.
		 * 
		 * @param unitName - Persistence unit name
		 * @return Matching PersistenceUnitInfoImpl instance or null
		 */
		PersistenceUnitInfoImpl findUnit(String unitName){
			synchronized (units) {
			PersistenceUnitInfoImpl unitInfo=(PersistenceUnitInfoImpl)units.get(unitName);

			if(unitInfo==null && isObjectDbUrl(unitName)){
				// If the unit name string is an ObjectDB database URL:
				unitInfo=new PersistenceUnitInfoImpl(unitName);
				// The created pseudo unit is cached, so later lookups with the same name return
				// the same instance.
				units.put(unitName,unitInfo);
			}
			return unitInfo;
			}
		}
		
		
		@Override
		public boolean equals(Object object){
			LoaderEntry otherEntry=(LoaderEntry)object;
			return (loaderRef.get()==otherEntry.loaderRef.get());
		}

		@Override
		public int hashCode(){
			return hash;
		}


		/**
		 * Sets the value of the next field.
		 * 
		 * @param nextEntry - Entry to follow this one in the same bucket
		 */
		@Override
		public void setNext(HashEntry nextEntry){
			this.next=(LoaderEntry)nextEntry;
		}


		/**
		 * Gets and returns the value of the next field.
		 * 
		 * @return Entry to follow this one in the same bucket
		 */
		@Override
		public HashEntry getNext(){
			return next;
		}


		/**
		 * Gets and returns the live state.
		 * @return Live flag dependant of the referenced classloader
		 */
		@Override
		public boolean isAlive(){
			return (loaderRef.get() != null);
		}
	}
	

	/**
	 * Does this persistence unit name string represent an ObjectDB database URL?
	 * 
	 * <p>
	 * Applies the following rules:
	 * <ul>
	 * <li>String prefixed with objectdb:.
	 * <li>String whose part before the first ';' ends with .objectdb or .odb.
	 * </ul>
	 * 
	 * @param unitName - Persistence unit name string
	 * @return Text identified as ObjectDB-compatible persistence unit
	 */
	public static boolean isObjectDbUrl(String unitName){
		if(unitName.startsWith("objectdb:"))
			return true;
		
		
		// Find trailer:
		int trailerPos=unitName.indexOf(';');
		// Only the part before the first ';' is checked; e.g. "db.odb;user=a" matches while
		// "db;x.odb" does not.
		String namePart=(trailerPos<0)?unitName:StringUtil.truncate(unitName,trailerPos);
		return namePart.endsWith(".objectdb") || namePart.endsWith(".odb");
	}
}

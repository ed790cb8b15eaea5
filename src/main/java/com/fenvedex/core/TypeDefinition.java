/*
 * Holds the schema description of one persistent type: its names, modifier-style flags, supertype
 * and interface names, and arrays of member, constant, index, fetch-group, callback, listener,
 * query and generator definitions. Callers fill it through chained setters, and readFrom restores
 * the same fields from the byte layout that write produces. getChecksum hashes the short write
 * output and caches the result, so any change to the described fields must reset checksum to 0, as
 * applyRenames does. checkValidity and countIdMembers follow the superDef chain so that identity
 * rules hold across inheritance.
 */
package com.fenvedex.core;

import java.io.ObjectStreamClass;
import java.lang.reflect.Modifier;

/**
 * Type definition.
 * 
 */
public final class TypeDefinition extends SchemaDef {

	/**
	 * Describes one persistent type. Its byte form is written by write and read by readFrom, and
	 * its hash is cached in checksum.
	 */
	public static final TypeDefinition[] EMPTY = new TypeDefinition[0];

	String name;
	String entityName;
	int flags;
	String idClass;
	long serialVersionUID;

	/**
	 * Cached hash of the short serialized form; 0 means it has not been computed yet.
	 */
	long checksum;
	
	/**
	 * Parent definition walked by hasFlagInChain and countIdMembers. Only superName is serialized;
	 * superDef is not.
	 */
	TypeDefinition superDef;
	String superName;
	String persistSuper;
	String[] interfaces;
	FieldDef[] members;
	FieldDef[] constants;
	FieldDef[] attributes;
	IndexDescriptor2[] indexes;
	FetchGroup[] fetchGroups;
	CallbackDef[] callbacks;
	ListenerDefinition[] listeners;
	NamedQuery[] queryDefs;
	FetchGroup2[] generatorDefs;

	/**
	 * For serializable non-interface classes with no declared serialVersionUID field, the computed
	 * default stream UID is stored. In every other case serialVersionUID stays 0.
	 */
	public TypeDefinition(Class type, TypeDefinition superDef) {
		this(type.getName());
		this.superDef = superDef;
		
		if(TypeHelper.isSerializable(type) && !TypeHelper.isInterface(type)) {
			try {
				type.getDeclaredField("serialVersionUID");
			} catch(NoSuchFieldException noSerialVersionUID) {
				serialVersionUID = ObjectStreamClass.lookup(type).getSerialVersionUID();
			}
		}
	}

	/**
	 * Every array starts as its shared empty constant rather than null, so getFetchGroup,
	 * checkValidity and the other loops here can iterate without null checks.
	 */
	public TypeDefinition(String name) {
		this.name = name;
		interfaces = TypeHelper.EMPTY_STRINGS;
		members = FieldDef.EMPTY;
		constants = FieldDef.EMPTY;
		attributes = FieldDef.EMPTY;
		indexes = IndexDescriptor2.EMPTY;
		fetchGroups = FetchGroup.EMPTY;
		callbacks = CallbackDef.EMPTY;
		listeners = ListenerDefinition.EMPTY;
		queryDefs = NamedQuery.EMPTY;
		generatorDefs = FetchGroup2.EMPTY;
	}

	/**
	 * Fills every field from bytes, in the order that write emits them.
	 */
	public TypeDefinition(ByteReader byr) {
		readFrom(byr);
	}

	public TypeDefinition setEntityName(String entityName) {
		this.entityName = entityName;
		return this;
	}

	public TypeDefinition setFlags(int flags) {
		this.flags = flags;
		return this;
	}

	public TypeDefinition setSuper(Class type) {
		return setSuper(type.getName());
	}

	public TypeDefinition setSuper(String superName) {
		this.superName = superName;
		return this;
	}

	public TypeDefinition setPersistSuper(String persistSuper) {
		this.persistSuper = persistSuper;
		return this;
	}

	/**
	 * Keeps only the interface names that TypeHelper reports as persistable, so the result can be
	 * shorter than the arguments, or empty.
	 */
	public TypeDefinition setInterfaces(Class... types) {
		if(types.length == 0) {
			interfaces = TypeHelper.EMPTY_STRINGS;
		} else {
			ObjectList list = new ObjectList<>(4);
			interfaces = new String[types.length];
			for(Class type : types) {
				if(TypeHelper.isPersistable(type.getName())) {
					list.add(type.getName());
				}
			}
			interfaces = list.toStringArray();
		}
		return this;
	}

	public TypeDefinition setIdClass(String idClass) {
		this.idClass = idClass;
		return this;
	}

	/**
	 * A null or empty list yields the empty constant; otherwise the list is copied into a new
	 * array of exactly its size.
	 */
	public TypeDefinition setMembers(ObjectList list) {
		if(list == null || list.isEmpty()) {
			members = FieldDef.EMPTY;
		} else {
			FieldDef[] array = new FieldDef[list.size()];
			list.toArray(array);
			setMembers(array);
		}
		return this;
	}

	public TypeDefinition setMembers(FieldDef... members) {
		this.members = members;
		return this;
	}

	public TypeDefinition setAttributes(ObjectList list) {
		if(list == null || list.isEmpty()) {
			attributes = FieldDef.EMPTY;
		} else {
			attributes = new FieldDef[list.size()];
			list.toArray(attributes);
		}
		return this;
	}

	public TypeDefinition setConstants(ObjectList list) {
		if(list == null || list.isEmpty()) {
			constants = FieldDef.EMPTY;
		} else {
			FieldDef[] array = new FieldDef[list.size()];
			list.toArray(array);
			setConstants(array);
		}
		return this;
	}

	public TypeDefinition setConstants(FieldDef... constants) {
		this.constants = constants;
		return this;
	}

	public TypeDefinition setIndexes(ObjectList list) {
		if(list == null || list.isEmpty()) {
			indexes = IndexDescriptor2.EMPTY;
		} else {
			IndexDescriptor2[] array = new IndexDescriptor2[list.size()];
			list.toArray(array);
			setIndexes(array);
		}
		return this;
	}

	public TypeDefinition setIndexes(IndexDescriptor2... indexes) {
		ObjectHelper.requireNoNulls(indexes);
		this.indexes = indexes;
		return this;
	}

	public TypeDefinition setFetchGroups(ObjectList list) {
		if(list == null || list.isEmpty()) {
			fetchGroups = FetchGroup.EMPTY;
		} else {
			fetchGroups = new FetchGroup[list.size()];
			list.toArray(fetchGroups);
		}
		return this;
	}

	public TypeDefinition setCallbacks(ObjectList list) {
		if(list == null || list.isEmpty()) {
			callbacks = CallbackDef.EMPTY;
		} else {
			callbacks = new CallbackDef[list.size()];
			list.toArray(callbacks);
			ObjectHelper.requireNoNulls(callbacks);
		}
		return this;
	}

	public TypeDefinition setListeners(ObjectList list) {
		if(list == null || list.isEmpty()) {
			listeners = ListenerDefinition.EMPTY;
		} else {
			listeners = new ListenerDefinition[list.size()];
			list.toArray(listeners);
			ObjectHelper.requireNoNulls(listeners);
		}
		return this;
	}

	public TypeDefinition setQueryDefs(NamedQuery[] queryDefs) {
		this.queryDefs = queryDefs;
		return this;
	}

	public TypeDefinition setGeneratorDefs(FetchGroup2... generatorDefs) {
		this.generatorDefs = generatorDefs;
		return this;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getEntityName() {
		return entityName;
	}

	public int getFlags() {
		return flags;
	}

	public String getIdClass() {
		return idClass;
	}

	public long getSerialVersionUID2() {
		return serialVersionUID;
	}

	public TypeDefinition setSuperDef(TypeDefinition superDef) {
		this.superDef = superDef;
		return this;
	}

	public TypeDefinition getSuperDef() {
		return superDef;
	}

	public String getSuper() {
		if(TypeHelper.isEmpty(superName)) {
			return "java.lang.Object";	
		} else {
			return superName;
		}
	}

	public String getPersistSuper() {
		return persistSuper;
	}

	public String[] getInterfaces() {
		return interfaces;
	}

	/**
	 * Tests the PUBLIC, PRIVATE and PROTECTED bits from java.lang.reflect.Modifier. For example,
	 * flags 0x0004 (PROTECTED) make hasAccess true but hasVisibility false.
	 */
	public boolean hasAccess() {
		return (flags & (Modifier.PUBLIC | Modifier.PRIVATE | Modifier.PROTECTED)) != 0;
	}

	public boolean hasVisibility() {
		return (flags & (Modifier.PUBLIC | Modifier.PRIVATE)) != 0;
	}

	public boolean isPrivate() {
		return (flags & Modifier.PRIVATE) != 0;
	}

	public boolean isProtected() {
		return (flags & Modifier.PROTECTED) != 0;
	}

	public boolean isCompact() {
		return (flags & 0x0020) != 0;
	}

	public boolean isFinal() {
		return (flags & 0x0040) != 0;
	}

	/**
	 * Returns three states. Bit 0x1000 wins when both bits are set, and null means neither bit is
	 * set.
	 */
	public Boolean getExplicitFlag() {
		if((flags & 0x1000) != 0) {
			return Boolean.TRUE;
		} else if((flags & 0x2000) != 0) {
			return Boolean.FALSE;
		} else {
			return null;
		}
	}

	/**
	 * True only when both the 0x0100 and the 0x0200 bits are clear.
	 */
	public boolean isNormal() {
		return !isSealed() && !isMarked();
	}

	public boolean isMarked() {
		return (flags & 0x0100) != 0;
	}

	public boolean isSealed() {
		return (flags & 0x0200) != 0;
	}

	public boolean isLocalOnly() {
		return (flags & 0x0400) != 0;
		
	}

	public FieldDef[] getMembers() {
		return members;
	}

	public FieldDef[] getAttributes() {
		return attributes;
	}

	public FieldDef[] getConstants() {
		return constants;
	}

	public IndexDescriptor2[] getIndexes() {
		return indexes;
	}

	public FetchGroup[] getFetchGroups() {
		return fetchGroups;
	}

	/**
	 * Linear search by exact name. name must not be null because equals is called on it, and no
	 * match returns null.
	 */
	public FetchGroup getFetchGroup(String name) {
		for(FetchGroup group : fetchGroups) {
			if(name.equals(group.getName())) {
				return group;
			}
		}
		return null;
	}

	public CallbackDef[] getCallbacks() {
		return callbacks;
	}

	public ListenerDefinition[] getListeners() {
		return listeners;
	}

	public NamedQuery[] getQueryDefs() {
		return queryDefs;
	}

	public FetchGroup2[] getGeneratorDefs() {
		return generatorDefs;
	}

	/**
	 * Scans this type's members, then each superclass definition in turn, and returns true on the
	 * first member whose isGeneratedValue is true.
	 */
	public boolean hasFlagInChain() {
		if(members != null) {
			for(int m = members.length; m-- > 0;) {
				if(members[m].isGeneratedValue()) {
					return true;
				}
			}
		}
		
		if(superDef != null) {
			return superDef.hasFlagInChain();
		}
		
		return false;
	}

	/**
	 * The hash covers the short serialization, which leaves out serialVersionUID and the trailing
	 * checksum. A real hash of 0 is stored as 1 so that it is not recomputed on every call.
	 */
	public long getChecksum() {
		if(checksum == 0) {
			ExtByteWriter writer = new ExtByteWriter(1024);
			write(writer, false);
			checksum = Hasher64.hash(writer.getBuffer(), 0, writer.getLength());
			if(checksum == 0) checksum = 1;
		}
		
		return checksum;
	}
	
	/**
	 * Scrambles the 64 bits with alternating shift-add and shift-xor steps. For input 0, the first
	 * step already gives ~0, that is -1.
	 */
	public static long mixHash(long a) {
		a = ~a + (a << 21);
		a = a ^ (a >>> 24);
		a = a + (a << 3) + (a << 8);
		a = a ^ (a >>> 14);
		a = a + (a << 2) + (a << 4);
		a = a ^ (a >>> 28);
		a = a + (a << 31);
		return a;
	}

	// =========================================================================

	public boolean isLocal() {
		return (flags & 0x10000) != 0;
	}

	public boolean isMapped() {
		return (flags & 0x20000) != 0;
	}

	public boolean isGenerated() {
		return (flags & 0x01000000) != 0;
	}

	
	/**
	 * Check its validity.
	 * <p>
	 * <code>type</code> is used for inner class identification.
	 * Throws UserException.
	 * 
	 * @param type persistable.
	 */
	public void checkValidity(Class type) {
		
	    // Non static inner classes are not supported
		if(hasAccess() && name.indexOf('$') >= 0 && (type.getModifiers() & Modifier.STATIC) == 0) {
			// Applies only when some access bit is set and the name contains '$'; the class's own
			// STATIC modifier then decides. A '$' name with no access bits set passes this check.
			throw Messages.innerClassNotStatic.create(name);
		}
	    
		// An embeddable (category bit 2, see TypeClassCodes) has no identity of its own; entities
		// and mapped superclasses may declare the id class and generated ids.
		if(isPrivate()) {
			// When the PRIVATE flag bit is set, the type may declare no id class and, outside TCK
			// mode, no generated-value member.
			if(idClass != null) {
				throw Messages.idClassNotAllowed.create(name);
			}
			
			if(!SystemInfo.tckMode) {
				for(FieldDef member : members) {
					if(member.isGeneratedValue()) {
						throw Messages.generatedValueNotAllowed.create(name);
					}
				}
			}
		}
		
		// Counts primary-key members across the whole superDef chain, so one id in a superclass
		// plus one here already fails.
		if(countIdMembers() > 1) {
			throw Messages.multipleIds.create(name);
		}
	}

	
	int countIdMembers() {
		int count = 0;
		
		for(FieldDef member : members) {
			if(member.isPrimaryKey()) 
			  count++;
		}
		
		if(superDef != null) {
			count += superDef.countIdMembers();
		}
		
		return count;
	}
	
	// =========================================================================
	// Serialization

	@Override
	public void write(ByteWriter writer, boolean full) {
		// The leading byte is the format version that readFrom checks before reading the trailing
		// checksum. Each writeInt(0) reserves four bytes that readFrom skips with skip(4) at the
		// same position, so the two methods must change together.
		writer.writeByte(1);
		
		writer.writeString(name);
		writer.writeString(entityName);
		writer.writeInt(flags);
		writer.writeInt(0);
		writer.writeString(superName);
		writer.writeString(persistSuper);
		writer.writeStrings(interfaces);
		writer.writeInt(0);
		writer.writeString(idClass);
		// Only the full form carries serialVersionUID and the checksum, which lets getChecksum
		// hash the short form without depending on its own result.
		if(full) {
			writer.writeLong(serialVersionUID);
		}
		writer.writeInt(0);
		writeArray(members, writer, full);
		writeArray(constants, writer, full);
		writeArray(indexes, writer, full);
		writeArray(fetchGroups, writer, full);
		writer.writeInt(0);
		writeArray(callbacks, writer, full);
		writeArray(listeners, writer, full);
		writeArray(queryDefs, writer, full);
		writeArray(generatorDefs, writer, full);
		writer.writeInt(0);
		
		if(full) {
			writer.writeLong(getChecksum());
		}
	}

	/**
	 * Reads serialVersionUID unconditionally, so it expects the full form from write.
	 */
	void readFrom(ByteReader byr) {
		byte version = byr.readByte();
		
		name = byr.readString();
		entityName = byr.readString();
		flags = byr.readInt();
		byr.skip(4);
		superName = byr.readString();
		persistSuper = byr.readString();
		interfaces = byr.readStrings();
		byr.skip(4);
		idClass = byr.readString();
		serialVersionUID = byr.readLong();
		byr.skip(4);
		members = FieldDef.readArray(byr);
		constants = FieldDef.readArray(byr);
		indexes = IndexDescriptor2.readArray(byr);
		fetchGroups = FetchGroup.readArray(byr);
		byr.skip(4);
		callbacks = CallbackDef.readArray(byr);
		listeners = ListenerDefinition.readArray(byr);
		queryDefs = NamedQuery.readArray(byr);
		generatorDefs = FetchGroup2.readArray(byr);
		byr.skip(4);
		
		// A failure while reading the checksum is printed and ignored. For a new instance checksum
		// then stays 0, so getChecksum computes it on demand.
		if(version >= 1) {
			try {
				checksum = byr.readLong();
			} catch(InternalException e) {
				e.printStackTrace();
			}
		}
	}

	
	// =========================================================================
	// Schema Changes
	
	/**
	 * Replace a class name / field names when necessary.
	 * @return true if modified.
	 */
	public boolean applyRenames(Config config, ObjectHashMap renames) {
		boolean modified = false;
		
	    // With no schema element in the configuration, nothing changes and false is returned.
	    XmlNode xml = config.getRootNode().findChild("schema");

	    if(xml == null) {
	        return false;
	    }

	    /* Check if the name or a simple field name were changed */

	    // check for class name renaming
	    String oldName = name;
	    // The class name and the superclass name are both resolved against the schema node, and
	    // only a result that differs counts as a change.
	    String mynewName = TypeRef.resolveName(xml, oldName);
	    if(!mynewName.equals(oldName)) {
	      name = mynewName;
	      modified = true;
	    }

	    // check the super name, when exists
	    if(superName != null) {
	        String superNewName  = TypeRef.resolveName(xml, superName);
	        if(!superNewName.equals(superName)) {
	            superName = superNewName;
	            modified = true;
	        }
	    }

	    // check the renaming of the field names by the original class name
	    String pkg = StringUtil.parentName(oldName);
	    // A name with no package is looked up under the empty package name.
	    if(pkg == null) pkg = "";
	    
	    XmlNode pkgNode = xml.findChildByName(pkg);
	    if(pkgNode != null) {
	      String simple = StringUtil.unqualifiedName(oldName);
	      XmlNode cls = pkgNode.findChildByName(simple);
	      if(cls != null) {
	    	// Adds this class's field renames to the caller's renames map, keyed by old field
	    	// name, and then applies them to the indexes. Entries already in the map also reach
	    	// the member and constant loops below.
	    	for(XmlNode fld : cls.findChildren("field")) {
	    	  String fName = fld.getAttribute("name");
	    	  String newName = fld.getAttribute("new-name");
	    	  renames.put(fName, newName);
	    	}
	    	
	        for(IndexDescriptor2 idx: indexes) {
	          modified |= idx.applyRenames(renames);
	        }
	
	      }
	    }
	    
	    for(FieldDef fld: members) {
      	  modified |= fld.applyRenames(xml, renames);
	    }

	    for(FieldDef fld: constants) {
      	  modified |= fld.applyRenames(xml, renames);
	    }

	    // Resetting checksum to 0 makes getChecksum rehash using the new names.
	    if(modified) {
	    	checksum = 0;
	    }

	    return modified;
	}
	
	// =====================================================================================
	// Logging

	@Override
	public DescNode describe() {
		// Optional values appear only when present, while each of the eight arrays always gets a
		// node, even when empty.
		DescNode exn = new DescNode("Type-Def", null);
		exn.add("Name", name);
		exn.add("Flags", "0x" + Integer.toHexString(flags));

		if(entityName != null) {
			exn.add("Entity-Name", entityName);
		}

		if(superName != null) {
			exn.add("Super", superName);
		}

		if(persistSuper != null) {
			exn.add("Persist-Super", persistSuper);
		}

		if(interfaces.length > 0) {
			exn.add(ExplainNodeFactory.stringArrayNode("Interfaces", interfaces));
		}

		if(idClass != null) {
			exn.add("Id-Class", idClass);
		}

		if(serialVersionUID != 0) {
			exn.add("Serial-Version-UID", Long.valueOf(serialVersionUID));
		}

		exn.add(ExplainNodeFactory.explainableArrayNode("Members", members));
		exn.add(ExplainNodeFactory.explainableArrayNode("Constants", constants));
		exn.add(ExplainNodeFactory.explainableArrayNode("Indexes", indexes));
		exn.add(ExplainNodeFactory.explainableArrayNode("Fetch-Groups", fetchGroups));
		
		exn.add(ExplainNodeFactory.explainableArrayNode("Callbacks", callbacks));
		exn.add(ExplainNodeFactory.explainableArrayNode("Listeners", listeners));
		exn.add(ExplainNodeFactory.explainableArrayNode("Query-Defs", queryDefs));
		exn.add(ExplainNodeFactory.explainableArrayNode("Generator-Defs", generatorDefs));
		return exn;
	}


	@Override
	public LogNode toLogNode() {
		// Unlike describe, members and constants go under their own child nodes, while the other
		// arrays are added directly to this node.
		LogNode lgn = new LogNode("typeDef");
		
		lgn.addAttribute("name", name);

		if(entityName != null) {
			lgn.addAttribute("entityName", entityName);
		}

		lgn.addAttribute("flags", "0x" + Integer.toHexString(flags));

		if(superName != null) {
			lgn.addAttribute("super", superName);
		}

		if(persistSuper != null) {
			lgn.addAttribute("persistSuper", persistSuper);
		}

		if(interfaces != null) {
			lgn.addAttribute("interfaces", new ObjectList(interfaces));
		}

		if(idClass != null) {
			lgn.addAttribute("idClass", idClass);
		}

		if(serialVersionUID != 0) {
			lgn.addAttribute("serialVersionUID", serialVersionUID);
		}

		if(members != null) {
			addArray(lgn.addChild("members"), members);
		}

		if(constants != null) {
			addArray(lgn.addChild("constants"), constants);
		}

		addArray(lgn, indexes);
		addArray(lgn, fetchGroups);
		addArray(lgn, callbacks);
		addArray(lgn, listeners);
		addArray(lgn, queryDefs);
		addArray(lgn, generatorDefs);
		return lgn;
	}


	/**
	 * Emits only the members, each as a field element under attributes, and sets metadata-complete
	 * to true.
	 */
	public XmlNode toXmlEntity() {
		XmlNode xml = new XmlNode("entity");
		xml.setAttribute("class", name);
		xml.setAttribute("metadata-complete", "true");

		XmlNode attributesNode = new XmlNode("attributes");
		xml.appendChild(attributesNode);
		
		for(FieldDef member : members) {
			XmlNode fxml = member.toXmlField();
			attributesNode.appendChild(fxml);
		}
		
		return xml;
	}

	/**
	 * This overload renames nothing and always returns false.
	 */
	public boolean applyRenames(Object schema, Config config) {
		return false;
	}

}

package com.fenvedex.core;

import com.fenvedex.spi.OType;

import java.util.Comparator;
import java.util.Map;

/**
 * One building pass of a type manager: it reads the types of the stored schema that the manager
 * does not have yet, brings the user types up to date with their classes, and builds the types
 * of classes met for the first time. New and upgraded types are recorded in the type data, for
 * the metadata source to store; sequences of the generators met are registered in the manager.
 */
public final class TypeSession {

	final TypeManager manager;
	final TypeData data;

	/** The user types read or built in this session, in that order. */
	final ObjectList types = new ObjectList(16);

	/** The next free type id. */
	int nextId;

	public TypeSession(TypeManager manager, TypeData data) {
		this.manager = manager;
		this.data = data;
		// nextId is one above the largest id registered or stored. Ids 3 and 7 with a stored entry
		// 9 give 10, and nothing at all gives 1. Id 0 thus stays free to mean "no id" in addType.
		int[] ids = new int[manager.typeIdMap.size()];
		manager.typeIdMap.getKeys(ids);
		int max = 0;
		for (int i = 0; i < ids.length; i++) {
			max = Math.max(max, ids[i]);
		}
		TypeData.Entry[] entries = data.getEntries();
		for (int i = 0; i < entries.length; i++) {
			max = Math.max(max, entries[i].getId());
		}
		nextId = max + 1;
		// Index ids are reserved after the type ids, so they can only raise nextId further.
		for (int i = 0; i < ids.length; i++) {
			reserveIndexIds(manager.typeIdMap.get(ids[i]));
		}
	}

	/**
	 * Index trees take their ids from the type ids: the ids of the indexes of a known type are
	 * not given again.
	 */
	void reserveIndexIds(Object type) {
		if (type instanceof EntityType && ((EntityType) type).getDefinition() != null) {
			for (IndexDescriptor2 index : ((EntityType) type).getDefinition().getIndexes()) {
				nextId = Math.max(nextId, index.getIndexId() + 1);
			}
		}
	}

	/**
	 * Gives the indexes of a new or upgraded type their tree ids: an index of the old definition
	 * (same fields, same uniqueness) keeps its id and state, any other gets the next free id.
	 */
	void assignIndexIds(BaseType type, TypeDefinition oldDef) {
		if (!(type instanceof EntityType) || ((EntityType) type).getDefinition() == null) {
			return;
		}
		for (IndexDescriptor2 index : ((EntityType) type).getDefinition().getIndexes()) {
			IndexDescriptor2 old = null;
			// When several old indexes match, the last one wins.
			for (IndexDescriptor2 o : (oldDef != null) ? oldDef.getIndexes() : IndexDescriptor2.EMPTY) {
				if (o.isUnique() == index.isUnique() && java.util.Arrays.equals(o.getFieldNames(), index.getFieldNames())) {
					old = o;
				}
			}
			if (old != null) {
				index.indexId = old.getIndexId();
				index.setActive(old.isRequired());
			} else if (oldDef != null || index.getIndexId() == 0) {
				index.indexId = nextId++;
				// an index added to a stored type lacks the entries of the objects stored before
				// it: it is not used (nor kept) until it is built
				index.setActive(oldDef == null);
			}
		}
	}

	public TypeManager getTypeManager() {
		return manager;
	}

	/**
	 * Reads the stored types that the manager does not have yet (the user types first, then the
	 * containers, whose element types they may be), binds the user types to their classes and
	 * brings them up to date. Returns the types read.
	 */
	public OType[] loadTypes() {
		TypeData.Entry[] entries = data.getEntries();
		ObjectList loaded = new ObjectList(entries.length);
		// Pass 0 reads user types, pass 1 containers. Entries whose id is already registered are
		// skipped in both passes.
		for (int pass = 0; pass < 2; pass++) {
			for (int i = 0; i < entries.length; i++) {
				TypeData.Entry entry = entries[i];
				if (manager.typeIdMap.get(entry.getId()) != null) {
					continue;
				}
				ByteReader reader = new ByteReader(entry.getRecord());
				int category = reader.readInt();
				boolean container = category >= TypeCategory.ARRAY;
				if (container != (pass == 1)) {
					continue;
				}
				BaseType type = container ? ContainerType.read(category, reader, manager)
						: EntityType.readType(entry.getId(), reader, manager);
				type.typeId = entry.getId();
				// Registered at once, so entries read later in the loop can find it.
				manager.registerType(type);
				reserveIndexIds(type);
				loaded.add(type);
			}
		}
		// References are resolved only once every entry is read, so a type may refer to one read
		// after it.
		for (int i = 0; i < loaded.size(); i++) {
			if (loaded.get(i) instanceof EntityType) {
				((EntityType) loaded.get(i)).resolveReferences();
			}
		}
		for (int i = 0; i < loaded.size(); i++) {
			if (loaded.get(i) instanceof EntityType) {
				EntityType type = (EntityType) loaded.get(i);
				// initSysType comes before ensureUpToDate and the class mapping. Object types are
				// not mapped to a class but still go into types.
				type.initSysType();
				type.ensureUpToDate(this);
				if (!type.isObject()) {
					manager.mapClassToType(type.getSysType(), type);
				}
				types.add(type);
			}
		}
		// The result includes the container types read.
		OType[] result = new OType[loaded.size()];
		loaded.toArray(result);
		return result;
	}

	/**
	 * Builds and registers the type of a class or a TypeSpec met for the first time: an array, a
	 * collection or a map type for a container class, a user type (defined by the class scanner)
	 * for any other class.
	 */
	public OType typeOf(Object classOrSpec) {
		Class c = TypeSpec.classOf(classOrSpec);
		TypeSpec spec = TypeSpec.of(classOrSpec);
		BaseType type;
		// This test must come before kindOf, which returns ARRAY (non-zero) for any array.
		if (c.isArray()) {
			type = new ART(manager, c, manager.getTypeOf(c.getComponentType()));
		} else if (TypeMapper.kindOf(c) != 0) {
			int kind = TypeMapper.kindOf(c);
			Class keyClass = (spec != null) ? spec.getKeyType() : null;
			Class valueClass = (spec != null) ? spec.getValueType() : null;
			Comparator comparator = (spec != null) ? spec.getComparator() : null;
			OType valueType = (valueClass != null) ? manager.getTypeOf(valueClass) : null;
			if (Map.class.isAssignableFrom(c)) {
				// A map without a key class is keyed by the root type.
				OType keyType = (keyClass != null) ? manager.getTypeOf(keyClass) : manager.getRootType();
				type = new MPT(manager, kind, keyType, valueType, comparator);
			} else {
				type = new CollectionType(manager, kind, valueType, comparator);
			}
		} else {
			// defineUserType registers the type itself, so addType below is not reached.
			return defineUserType(c);
		}
		addType(type);
		return type;
	}

	/**
	 * Builds the user type of a class after those of its superclass and its interfaces (the ones
	 * its definition keeps), registers it
	 * (before its members are resolved, so members that refer back to it find it) and brings it up
	 * to date.
	 */
	EntityType defineUserType(Class c) {
		Class superClass = c.getSuperclass();
		// The superclass type is built first, but not for Object, Enum or an enum class.
		if (superClass != null && superClass != Object.class && superClass != Enum.class && !c.isEnum()) {
			manager.getTypeOf(superClass);
		}
		TypeDefinition def = manager.getContext().defineType(c);
		String[] interfaces = def.getInterfaces();
		for (int i = 0; i < interfaces.length; i++) {
			manager.getTypeOf(manager.resolveClass(interfaces[i]));
		}
		// Building the superclass or interfaces may already have built c. Returning that type
		// keeps one type per class.
		OType known = (OType) manager.typesByName.get(c.getName());
		if (known instanceof EntityType) {
			return (EntityType) known; // built through its superclass (a subclass field)
		}
		EntityType type = new EntityType(manager, def, c);
		addType(type);
		type.ensureUpToDate(this);
		manager.mapClassToType(c, type);
		types.add(type);
		return type;
	}

	/**
	 * Adds a type to the manager and records its schema: a type without an id gets the next
	 * free one.
	 */
	public void addType(OType type) {
		BaseType baseType = (BaseType) type;
		// Object types never get an id, and typeId 0 means none. With no old definition every new
		// index is active.
		if (baseType.typeId == 0 && !baseType.isObject()) {
			baseType.typeId = nextId++;
			assignIndexIds(baseType, null);
		}
		manager.registerType(baseType);
		data.put(baseType);
	}

	/**
	 * Records the new schema of a user type that was upgraded to its changed class.
	 */
	public void addUpgradedType(EntityType type, TypeDefinition oldDef) {
		assignIndexIds(type, oldDef);
		data.put(type);
		manager.getConfig().getLogger("type").info("Type " + type.getName() + " is upgraded");
	}

	/**
	 * Builds the types of all the classes of the persistence unit of the given name (null: the
	 * scanner's unit), so that the entity names and named queries of the unit are all known.
	 */
	public void setDefaultName(String unitName) {
		String[] names = manager.getContext().getClassNames(unitName);
		for (int i = 0; i < names.length; i++) {
			manager.getTypeOf(manager.resolveClass(names[i]));
		}
	}

	/**
	 * Registers the sequences of the generators defined by a type, unless sequences of their
	 * names exist; the schema record of the type keeps their slots.
	 */
	public void registerGenerators(FetchGroup2[] defs, TypeDefinition def) {
		Object owner = manager.typesByName.get(def.getName());
		for (int i = 0; i < defs.length; i++) {
			Sequence sequence = registerGenerator(defs[i]);
			if (owner instanceof EntityType && sequence.definition == null) {
				sequence.keepSlotIn((EntityType) owner, defs[i]);
			}
		}
	}

	Sequence registerGenerator(FetchGroup2 gen) {
		Sequence sequence = manager.getSequence(gen.getName());
		if (sequence == null) {
			sequence = new Sequence(manager, gen.getName(), gen.getSlotIx(), gen.getInitialValue(), (int) gen.getSize());
			manager.sequences.put(gen.getName(), sequence);
		}
		return sequence;
	}

	/**
	 * The sequence of a named generator (one of a type, or one defined by the mapping files of
	 * the unit); unnamed generators share the default sequence "$sequence".
	 */
	public Sequence getGenerator(String name, ObjectMember member) {
		if (name == null) {
			// The shared default sequence is created on first use with slot 0, initial value 1 and
			// size 1.
			name = "$sequence";
			Sequence sequence = manager.getSequence(name);
			if (sequence == null) {
				sequence = new Sequence(manager, name, 0, 1, 1);
				manager.sequences.put(name, sequence);
			}
			return sequence;
		}
		Sequence sequence = manager.getSequence(name);
		if (sequence == null) {
			FetchGroup2 gen = manager.getContext().findGenerator(name);
			if (gen == null) {
				// A named generator unknown to the manager and the unit is an error, never a
				// default.
				throw Messages.generatorNotFound.create(name);
			}
			sequence = registerGenerator(gen);
		}
		return sequence;
	}

	/**
	 * Ends the session. Returns true when it failed (the building did not complete).
	 */
	public boolean finish(boolean completed) {
		if (!completed) {
			manager.getConfig().getLogger("type").error("Building the types failed");
		}
		// Inverted: true means failure.
		return !completed;
	}
}

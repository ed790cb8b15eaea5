package com.fenvedex.core;

import jakarta.persistence.CascadeType;
import jakarta.persistence.FetchType;
import jakarta.persistence.GenerationType;
import jakarta.persistence.spi.PersistenceUnitInfo;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * The metadata of the classes of a persistence unit: the unit-level metadata of its mapping
 * files (the scan result: default listeners, named generators and named queries), the names of
 * its managed classes, and the type definitions of classes built from their annotations.
 */
public final class ClassScanner {

	final Config config;
	final PersistenceUnitInfo unit;
	final ReflectionClassLoader loader;

	/** The mapping files of the unit (null without a unit). */
	final PersistenceUnitLoader unitLoader;

	final MetadataRepository scanResult = new MetadataRepository();

	/** Type definitions by class. */
	final ObjectHashMap definitions = new ObjectHashMap(31, 0.5f);

	public ClassScanner(Config config, PersistenceUnitInfo unit, ClassLoader loader) {
		this.config = config;
		this.unit = unit;
		// A null loader falls back to the context class loader.
		this.loader = new ReflectionClassLoader((loader != null) ? loader : TypeHelper.contextClassLoader());
		this.unitLoader = (unit != null) ? new PersistenceUnitLoader(unit, this.loader, scanResult) : null;
	}

	public Config getConfig() {
		return config;
	}

	/**
	 * The unit-level metadata of the mapping files.
	 */
	public MetadataRepository getScanResult() {
		return scanResult;
	}

	/**
	 * The names of the managed classes of the unit (none without a unit). The unit name is the
	 * name the caller knows the unit by; a scanner serves one unit.
	 */
	public String[] getClassNames(String unitName) {
		// unitName is not used: the scanner serves a single unit.
		return (unitLoader != null) ? unitLoader.findManagedClassNames() : TypeHelper.EMPTY_STRINGS;
	}

	/**
	 * A named query that the registered types and the mapping files do not define: one of the
	 * class named by source (a JDO query of a class), or null.
	 */
	public NamedQuery findQuery(String name, String source, String mappingName) {
		if (source == null) {
			return null;
		}
		// Defining the source class caches its definition; loading it may throw.
		NamedQuery[] queries = defineType(loader.loadClass(source, null)).getQueryDefs();
		for (int i = 0; i < queries.length; i++) {
			if (name.equals(queries[i].getName())) {
				return queries[i];
			}
		}
		return null;
	}

	/**
	 * A named generator of the mapping files, or null.
	 */
	public FetchGroup2 findGenerator(String name) {
		FetchGroup2[] generators = scanResult.getGeneratorDefs();
		for (int i = 0; i < generators.length; i++) {
			if (name.equals(generators[i].getName())) {
				return generators[i];
			}
		}
		return null;
	}

	/**
	 * Loads a class of the unit by name, through the loader of the scanner.
	 */
	public Class loadClass(String name) {
		return loader.loadClass(name, null);
	}

	public static String capitalize(String name) {
		return (name.length() == 0) ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	// =========================================================================
	// Type definitions

	/**
	 * The type definition of a class, from its annotations (and the category its mapping file
	 * gives it): the category flags (1 entity, 2 embeddable, 4 mapped superclass), the entity
	 * name, the superclass and interfaces, and, for a persistable class, its members, id class,
	 * named queries, generators, callbacks and indexes.
	 */
	public synchronized TypeDefinition defineType(Class c) {
		TypeDefinition def = (TypeDefinition) definitions.get(c);
		if (def != null) {
			return def;
		}
		Class superClass = c.getSuperclass();
		// Superclasses without a category are not defined, so the super chain stops at the first
		// plain class.
		TypeDefinition superDef = (superClass != null && categoryFlags(superClass) != 0) ? defineType(superClass) : null;
		def = new TypeDefinition(c, superDef);
		if (superClass != null) {
			def.setSuper(superClass);
		}
		def.setInterfaces(c.getInterfaces());
		int flags = categoryFlags(c);
		def.setFlags(flags);
		jakarta.persistence.Entity entity = (jakarta.persistence.Entity) c.getAnnotation(jakarta.persistence.Entity.class);
		// An empty entity name (the annotation's default) is not set.
		if (entity != null && entity.name().length() > 0) {
			def.setEntityName(entity.name());
		}
		// A class with no category gets only its superclass, interfaces and flags.
		if (flags != 0) {
			defineMembers(c, def);
		}
		// Cached only once complete, so a failure in defineMembers leaves nothing cached.
		definitions.put(c, def);
		return def;
	}

	/**
	 * The category flags of a class: by its annotations, else by its mapping file.
	 */
	int categoryFlags(Class c) {
		if (c.isAnnotationPresent(jakarta.persistence.Entity.class)
				|| c.isAnnotationPresent(javax.jdo.annotations.PersistenceCapable.class)) {
			// PersistenceCapable together with EmbeddedOnly makes the class embeddable, not an
			// entity.
			return c.isAnnotationPresent(javax.jdo.annotations.EmbeddedOnly.class) ? 2 : 1;
		}
		if (c.isAnnotationPresent(jakarta.persistence.Embeddable.class)
				|| c.isAnnotationPresent(javax.jdo.annotations.EmbeddedOnly.class)) {
			return 2;
		}
		if (c.isAnnotationPresent(jakarta.persistence.MappedSuperclass.class)) {
			return 4;
		}
		// The mapping file is consulted only when no annotation gives a category.
		XmlNode mapping = (unitLoader != null) ? unitLoader.getMappedClass(c.getName()) : null;
		if (mapping != null) {
			String tag = mapping.getName();
			if ("entity".equals(tag)) {
				return 1;
			}
			if ("embeddable".equals(tag)) {
				return 2;
			}
			if ("mapped-superclass".equals(tag)) {
				return 4;
			}
		}
		return 0;
	}

	void defineMembers(Class c, TypeDefinition def) {
		ClassMetadata cm = new ClassMetadata(c, isPropertyAccess(c), config.getLogger("type"));
		ObjectList members = new ObjectList(16);
		for (Field field : c.getDeclaredFields()) {
			// Static and synthetic fields are skipped, as are "__odb" fields such as
			// __odbVersionCrc, which marks an enhanced class.
			if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic() && !field.getName().startsWith("__odb")) {
				addMember(members, cm.getFieldMetadata(field.getName(), false, null));
			}
		}
		if (cm.isPropertyAccess()) {
			// A property whose name is also a field returns the same FieldMetadata, so addMember
			// drops the duplicate.
			for (Method method : c.getDeclaredMethods()) {
				String property = propertyOf(method);
				if (property != null) {
					addMember(members, cm.getFieldMetadata(property, true, null));
				}
			}
		}
		ObjectList defs = new ObjectList(members.size());
		for (int i = 0; i < members.size(); i++) {
			FieldMetadata fm = (FieldMetadata) members.get(i);
			if (fm.isValid(false)) {
				applyAnnotations(fm);
				FieldDef fd = fm.buildDefinition();
				if (fd != null) {
					defs.add(fd);
				}
			}
		}
		def.setMembers(defs);

		jakarta.persistence.IdClass idClass = (jakarta.persistence.IdClass) c.getAnnotation(jakarta.persistence.IdClass.class);
		if (idClass != null) {
			def.setIdClass(idClass.value().getName());
		}

		for (jakarta.persistence.NamedQuery nq : (jakarta.persistence.NamedQuery[]) c.getAnnotationsByType(jakarta.persistence.NamedQuery.class)) {
			NamedQuery query = new NamedQuery(nq.name(), "JPQL", nq.query());
			for (jakarta.persistence.QueryHint hint : nq.hints()) {
				query.addHint(hint.name(), hint.value());
			}
			cm.addQuery(query);
		}
		// Only the annotation queries collected just above are set here.
		NamedQuery[] queries = new NamedQuery[cm.queries.size()];
		cm.queries.toArray(queries);
		def.setQueryDefs(queries);

		ObjectList generators = new ObjectList(2);
		addGenerators(c.getAnnotations(), generators);
		// Generators are collected from all declared fields, even static or transient ones; from
		// methods, only with property access.
		for (Field field : c.getDeclaredFields()) {
			addGenerators(field.getAnnotations(), generators);
		}
		if (cm.isPropertyAccess()) {
			for (Method method : c.getDeclaredMethods()) {
				addGenerators(method.getAnnotations(), generators);
			}
		}
		FetchGroup2[] gens = new FetchGroup2[generators.size()];
		generators.toArray(gens);
		def.setGeneratorDefs(gens);

		ObjectList callbacks = new ObjectList(2);
		// Only methods declared by this class; inherited callbacks are not collected here.
		for (Method method : c.getDeclaredMethods()) {
			int event = callbackEvent(method);
			if (event != 0) {
				callbacks.add(new CallbackDef(event, method.getName()));
			}
		}
		def.setCallbacks(callbacks);
		addClassIndexes(c, cm);
		def.setIndexes(cm.indexes);
		def.setFetchGroups(cm.fetchGroups);
	}

	static void addMember(ObjectList members, FieldMetadata fm) {
		for (int i = 0; i < members.size(); i++) {
			// Compared by identity, not by name.
			if (members.get(i) == fm) {
				return;
			}
		}
		members.add(fm);
	}

	/**
	 * Property access: by the class's @Access, else when its id is annotated on a get method.
	 */
	static boolean isPropertyAccess(Class c) {
		jakarta.persistence.Access access = (jakarta.persistence.Access) c.getAnnotation(jakarta.persistence.Access.class);
		if (access != null) {
			// An explicit @Access wins over where the id is annotated.
			return access.value() == jakarta.persistence.AccessType.PROPERTY;
		}
		for (Method method : c.getDeclaredMethods()) {
			if (method.isAnnotationPresent(jakarta.persistence.Id.class) || method.isAnnotationPresent(jakarta.persistence.EmbeddedId.class)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The property of a get method ("getName" and "isName" give "name"), or null.
	 */
	static String propertyOf(Method method) {
		if (Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 0 || method.isSynthetic()) {
			return null;
		}
		String name = method.getName();
		// "is" is accepted for any return type. "getURL" gives "uRL"; a bare "get" or "is" gives
		// null.
		int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
		if (prefix == 0 || name.length() == prefix || name.equals("getClass")) {
			return null;
		}
		return Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1);
	}

	/**
	 * Applies the mapping annotations of a member: its mode (id, version, transient, inverse),
	 * generated value, fetch, cascade, embedding and indexes.
	 */
	static void applyAnnotations(FieldMetadata fm) {
		// A transient member gets mode 6 and no other annotation is applied.
		if (fm.getAnnotation(jakarta.persistence.Transient.class) != null
				|| fm.getAnnotation(javax.jdo.annotations.NotPersistent.class) != null) {
			fm.setMode(6);
			return;
		}
		if (fm.getAnnotation(jakarta.persistence.Id.class) != null
				|| fm.getAnnotation(javax.jdo.annotations.PrimaryKey.class) != null) {
			fm.setMode(1);
		}
		if (fm.getAnnotation(jakarta.persistence.EmbeddedId.class) != null) {
			fm.setMode(1);
			fm.setEmbedded(true);
		}
		// Checked after Id, so a member with both ends up with mode 2.
		if (fm.getAnnotation(jakarta.persistence.Version.class) != null) {
			fm.setMode(2);
		}
		if (fm.getAnnotation(jakarta.persistence.Embedded.class) != null) {
			fm.setEmbedded(true);
		}
		jakarta.persistence.GeneratedValue gv = (jakarta.persistence.GeneratedValue) fm.getAnnotation(jakarta.persistence.GeneratedValue.class);
		if (gv != null) {
			// An empty generator name becomes null.
			fm.setGenerator(new GeneratedValue(generatorKind(gv.strategy()), gv.generator().length() > 0 ? gv.generator() : null));
		}
		jakarta.persistence.Basic basic = (jakarta.persistence.Basic) fm.getAnnotation(jakarta.persistence.Basic.class);
		if (basic != null) {
			fm.setLazy(basic.fetch() == FetchType.LAZY);
			if (!basic.optional()) {
				fm.markRequired();
			}
		}
		jakarta.persistence.OneToOne oneToOne = (jakarta.persistence.OneToOne) fm.getAnnotation(jakarta.persistence.OneToOne.class);
		if (oneToOne != null) {
			applyRelation(fm, oneToOne.fetch(), oneToOne.cascade(), oneToOne.mappedBy());
			// flag 0x400: a dependent member, whose orphans are removed (EntityId.removeStaleReferences)
			fm.setIdentity(oneToOne.orphanRemoval());
		}
		jakarta.persistence.OneToMany oneToMany = (jakarta.persistence.OneToMany) fm.getAnnotation(jakarta.persistence.OneToMany.class);
		if (oneToMany != null) {
			applyRelation(fm, oneToMany.fetch(), oneToMany.cascade(), oneToMany.mappedBy());
			fm.setIdentity(oneToMany.orphanRemoval());
		}
		jakarta.persistence.ManyToMany manyToMany = (jakarta.persistence.ManyToMany) fm.getAnnotation(jakarta.persistence.ManyToMany.class);
		if (manyToMany != null) {
			applyRelation(fm, manyToMany.fetch(), manyToMany.cascade(), manyToMany.mappedBy());
		}
		jakarta.persistence.ManyToOne manyToOne = (jakarta.persistence.ManyToOne) fm.getAnnotation(jakarta.persistence.ManyToOne.class);
		if (manyToOne != null) {
			// ManyToOne has no mappedBy, so parseColumns gets null.
			applyRelation(fm, manyToOne.fetch(), manyToOne.cascade(), null);
		}
		jakarta.persistence.ElementCollection elements = (jakarta.persistence.ElementCollection) fm.getAnnotation(jakarta.persistence.ElementCollection.class);
		if (elements != null) {
			fm.setLazy(elements.fetch() == FetchType.LAZY);
		}
		javax.jdo.annotations.Index index = (javax.jdo.annotations.Index) fm.getAnnotation(javax.jdo.annotations.Index.class);
		if (index != null) {
			// unique is text: only "true", in any case, makes the index unique.
			fm.addIndex(index.name().length() > 0 ? index.name() : null, fm.getName(), "true".equalsIgnoreCase(index.unique()));
		}
		javax.jdo.annotations.Unique unique = (javax.jdo.annotations.Unique) fm.getAnnotation(javax.jdo.annotations.Unique.class);
		if (unique != null) {
			fm.addIndex(unique.name().length() > 0 ? unique.name() : null, fm.getName(), true);
		}
	}

	/**
	 * Adds the indexes that class annotations declare over their members.
	 */
	static void addClassIndexes(Class c, ClassMetadata cm) {
		for (javax.jdo.annotations.Index index : (javax.jdo.annotations.Index[]) c.getAnnotationsByType(javax.jdo.annotations.Index.class)) {
			// Class-level indexes without members are skipped.
			if (index.members().length > 0) {
				cm.addIndex(new IndexDescriptor2(index.name().length() > 0 ? index.name() : null, index.members(), "true".equalsIgnoreCase(index.unique())));
			}
		}
		for (javax.jdo.annotations.Unique unique : (javax.jdo.annotations.Unique[]) c.getAnnotationsByType(javax.jdo.annotations.Unique.class)) {
			if (unique.members().length > 0) {
				cm.addIndex(new IndexDescriptor2(unique.name().length() > 0 ? unique.name() : null, unique.members(), true));
			}
		}
	}

	static void applyRelation(FieldMetadata fm, FetchType fetch, CascadeType[] cascade, String mappedBy) {
		fm.setLazy(fetch == FetchType.LAZY);
		boolean persist = false;
		boolean remove = false;
		for (CascadeType type : cascade) {
			// ALL counts as both persist and remove; other cascade types are ignored.
			persist |= (type == CascadeType.ALL || type == CascadeType.PERSIST);
			remove |= (type == CascadeType.ALL || type == CascadeType.REMOVE);
		}
		fm.setCascade(persist, remove);
		fm.parseColumns(mappedBy);
	}

	/**
	 * The kind of GeneratedValue of a strategy: 1 auto, 2 identity, 3 table, 4 sequence, 5 UUID.
	 */
	static int generatorKind(GenerationType strategy) {
		switch (strategy) {
			case IDENTITY: return 2;
			case TABLE: return 3;
			case SEQUENCE: return 4;
			case UUID: return 5;
			// AUTO, and any other strategy, maps to 1.
			default: return 1;
		}
	}

	static void addGenerators(Annotation[] annotations, ObjectList generators) {
		for (Annotation annotation : annotations) {
			if (annotation instanceof jakarta.persistence.SequenceGenerator) {
				jakarta.persistence.SequenceGenerator sg = (jakarta.persistence.SequenceGenerator) annotation;
				// An empty sequence or table name is stored as null.
				generators.add(new FetchGroup2(sg.name(), sg.initialValue(), sg.allocationSize(),
						sg.sequenceName().length() > 0 ? sg.sequenceName() : null));
			} else if (annotation instanceof jakarta.persistence.TableGenerator) {
				jakarta.persistence.TableGenerator tg = (jakarta.persistence.TableGenerator) annotation;
				generators.add(new FetchGroup2(tg.name(), tg.initialValue(), tg.allocationSize(),
						tg.table().length() > 0 ? tg.table() : null));
			}
		}
	}

	/**
	 * The callback event of a lifecycle method (see CallbackDef), or 0.
	 */
	static int callbackEvent(Method method) {
		// The first match in this order wins, so a method with several lifecycle annotations gets
		// only one event.
		if (method.isAnnotationPresent(jakarta.persistence.PrePersist.class)) return 1;
		if (method.isAnnotationPresent(jakarta.persistence.PostPersist.class)) return 2;
		if (method.isAnnotationPresent(jakarta.persistence.PreRemove.class)) return 3;
		if (method.isAnnotationPresent(jakarta.persistence.PostRemove.class)) return 4;
		if (method.isAnnotationPresent(jakarta.persistence.PreUpdate.class)) return 5;
		if (method.isAnnotationPresent(jakarta.persistence.PostUpdate.class)) return 6;
		if (method.isAnnotationPresent(jakarta.persistence.PostLoad.class)) return 7;
		return 0;
	}
}

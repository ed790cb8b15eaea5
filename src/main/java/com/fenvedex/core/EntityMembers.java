/*
 * Builds and keeps the member catalogue of one entity type, extending the base type's catalogue
 * with the members this type defines itself. The constructor creates one accessor member per field
 * definition and places it after the inherited ones. It sorts the members into lists by kind,
 * chains value generators for persist time and commit time, and then calls resolveIdType to derive
 * the key metadata: an embedded id type, or an id class with its own members. The other methods
 * use these lists to convert keys to and from Value, run the generators, track and untrack content
 * objects, and read or write content.
 */
package com.fenvedex.core;

import com.fenvedex.NewIdentity;
import com.fenvedex.spi.OReader;
import com.fenvedex.spi.OType;
import com.fenvedex.spi.OVisitor;
import com.fenvedex.spi.OWriter;
import com.fenvedex.spi.TrackableSysType;
import com.fenvedex.spi.TrackableUserType;
import com.fenvedex.spi.Tracker;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.Map;

public final class EntityMembers implements Describable {
	
	final EntityType entityType; // may be null
	
	final MemberList keyMembers, contentMembers, embeddedMembers, inverseMembers, 
				inverseDependentMembers, transactionalMembers;
	
	/**
	 * Not final because the constructor may replace it with the member that MemberList.prepare
	 * returns.
	 */
	ObjectMember versionMember;

	/**
	 * Inherited members take indexes 0..b-1 and this type's members take b..b+k-1; each index
	 * matches the entry index passed to setup, which is why getMember(index) can index this array
	 * directly.
	 */
	final ObjectMember[] allMembers;
	/**
	 * Runs parallel to allMembers and is passed as a whole to direct writes; it is null in the
	 * empty instance.
	 */
	final OType[] memberTypes;
	/**
	 * Maps member name to member; a derived type starts from a copy of the base map, so inherited
	 * names resolve.
	 */
	final ObjectHashMap mappers;

	/**
	 * One member filter value per variant flag; a flag index passed to hasContent and visit
	 * selects an entry here, so it must stay below flagCount. 1 and 2 select the members that
	 * cascade persist and remove (FieldMetadata.setCascade).
	 */
	final static int[] flagValues = {0x0, 0x1000, 0x2000, 0x40400, 
							        0x80000, 0x100000, 0x400, 0x800};
	
	public final static int flagCount = flagValues.length;

	/**
	 * One list per flagValues entry, so it has flagCount (8) entries in both constructors.
	 */
	final MemberList[] variantMembers;

	final MemberList referenceMembers;

	/**
	 * Empty catalogue with no members; when an instance like this is the base, the other
	 * constructor takes its b == 0 branch.
	 */
	EntityMembers() {
		entityType = null;
		keyMembers = contentMembers = inverseMembers = inverseDependentMembers = transactionalMembers = embeddedMembers = MemberList.EMPTY;
		versionMember = null;
		allMembers = new ObjectMember[0];
		memberTypes = null;
		// Every variant slot is EMPTY rather than null, so hasContent, visit and a derived
		// constructor reading base.variantMembers[i] all work for any flag index.
		mappers = new ObjectHashMap(1, 1.0f);
		variantMembers = new MemberList[flagCount];
		int i = variantMembers.length;
		while (i-- > 0) {
			variantMembers[i] = MemberList.EMPTY;
		}
		referenceMembers = MemberList.EMPTY;
	}
	
	/**
	 * Builds a type's catalogue on top of base; sequence, when non-null, is used as the identity
	 * sequence in place of a newly created one.
	 */
	EntityMembers(EntityType entityType, EntityMembers base, Sequence sequence) {
		this.entityType = entityType;
		Class sysType = entityType.getSysType();

		// Generator and id state starts from the base, because addGenerator passes the current
		// chains into each new ValueGenerator and resolveIdType rewrites some of these fields.
		this.autoId = base.autoId;
		this.commitGenerators = base.commitGenerators;
		this.persistGenerators = base.persistGenerators;
		this.hasIdOnPersist = base.hasIdOnPersist;
		this.hasAscendingKey = base.hasAscendingKey;
		this.idClass = base.idClass;
		this.idConstructor = base.idConstructor;
		this.idMembers = base.idMembers;
		FieldDef[] defs = entityType.getDefinition().getMembers();
		int k = defs.length;
		int b = base.allMembers.length;
		allMembers = new ObjectMember[b + k];
		memberTypes = new OType[b + k];
		// With no inherited members the map is sized k + 1 at load factor 0.6; otherwise the base
		// map and both arrays are copied first.
		if (b == 0) {
			mappers = new ObjectHashMap(k + 1, 0.6f);
		} else {
			mappers = new ObjectHashMap(base.mappers);
			System.arraycopy(base.allMembers, 0, allMembers, 0, b);
			System.arraycopy(base.memberTypes, 0, memberTypes, 0, b);
		}
		TypeManager tym = entityType.getTypeManager();
		
		int dMask = 0;
		int mode = 0;
		ObjectMember[] members = new ObjectMember[k];
		int index = k;
		// Types with a delegate get plain ObjectMember instances regardless of whether the
		// definition is a property or of which type it has.
		boolean plain = entityType.hasDelegate();
		// Walks the definitions from last to first; only the generator chains depend on this
		// order.
		while (index-- > 0) {
			FieldDef def = defs[index];
			OType type;
			try {
				// A missing type reference, or any RuntimeException while resolving one, makes the
				// member fall back to the root type.
				type = def.getTypeRef() == null ? tym.getRootType() : tym.getTypeOfDefinition(def); 
			} catch (RuntimeException e) {
				type = tym.getRootType();
			}
			String valueName = def.getTypeName();
			// An explicit type name wins; otherwise a container member takes the container's value
			// type, and any other member takes its own type.
			OType valueType = valueName != null ? tym.getTypeByName(valueName) : 
					(type instanceof ContainerType ? ((ContainerType) type).getValueType() : type);
			int entryIndex = b + index;
			/* Create member according to the member kind */
			ObjectMember member = plain ?
					new ObjectMember() :
					(def.isProperty() ? new ObjectMember.PropertyMember() :
						ObjectMember.forType(type));
			// A property member that fails setup with a UserException is rebuilt as a type-based
			// member; for any other member the exception propagates.
			try {
				member.setup(sysType, def, entryIndex, type, valueType);
				member.initialize();
			} catch (UserException e) {
				if (def.isProperty()) {
					member = ObjectMember.forType(type);
					member.setup(sysType, def, entryIndex, type, valueType);
					member.initialize();
				} else {
					throw e;
				}
			}
			mappers.put(member.getMemberName(), member);
			allMembers[entryIndex] = member;
			memberTypes[entryIndex] = member.getType();
			members[index] = member;
			// Records which kinds occur: kind n sets bit 1 << n, so kind 1 sets bit 2, which is
			// the bit the key check below tests.
			dMask |= 1 << def.getKind();
			// The flags of all definitions are ORed together and passed to every MemberList.create
			// call.
			mode |= def.getFlags();

			Object generator = def.getGenerator();
			if (generator instanceof GeneratedValue) {
				addGenerator(entityType, member, (GeneratedValue) generator, sequence);
			}
		}
		
		// Key members are rebuilt only when this type defines some; otherwise the base's key list
		// is reused unchanged.
		if ((dMask & 2) != 0) {
			keyMembers = MemberList.create(members, dMask, mode, 2, 0, false, base.keyMembers, false);
		} else {
			keyMembers = base.keyMembers;
		}
		
		if ((dMask & 4) != 0) {
			MemberList temp = MemberList.create(members, dMask, mode, 4, 0, false, MemberList.EMPTY, false);
			// Only the first kind-2 member of this type's definitions becomes the version member.
			versionMember = temp.toArray()[0];
		} else {
			versionMember = base.versionMember;
		}
		
		// The bit masks 8, 16 and 32 select the content, inverse and transactional kinds;
		// inverse-dependent uses the inverse mask with the extra filter value 1024.
		contentMembers = MemberList.create(members, dMask, mode, 8, 0, false, base.contentMembers, false);
		inverseMembers = MemberList.create(members, dMask, mode, 16, 0, false, base.inverseMembers, false);
		inverseDependentMembers = MemberList.create(members, dMask, mode, 16, 1024, false, base.inverseDependentMembers, false);
		transactionalMembers = MemberList.create(members, dMask, mode, 32, 0, false, base.transactionalMembers, false);
		if (!entityType.hasDelegate()) {
			// Runs only for types without a delegate, and before embeddedMembers is derived from
			// contentMembers below.
			MemberList.prepare(allMembers);
			if (versionMember != null) {
				// prepare returns a member, and the result replaces the current version member.
				versionMember = MemberList.prepare(versionMember);
			}
			keyMembers.freeze();
			contentMembers.freeze();
			inverseMembers.freeze();
			transactionalMembers.freeze();
		}
		// Embedded members are chosen from the full content list, so content inherited from the
		// base counts too.
		ObjectList list = new ObjectList(4);
		for (ObjectMember contentMember : contentMembers.toArray()) {
			if (contentMember.getType().isEmbeddable()) {
				list.add(contentMember);
			}
		}
		if (list.isEmpty()) {
			embeddedMembers = MemberList.EMPTY;
		} else {
			ObjectMember[] array = new ObjectMember[list.size()];
			list.toArray(array);
			embeddedMembers = new MemberList(array);
		}	
		variantMembers = new MemberList[flagCount];
		// 26 is 2 | 8 | 16, so variant and reference lists draw on the key, content and inverse
		// kinds together.
		int mask = 26;
		for (int i = 0; i < variantMembers.length; ++i) {
			// Synthetic types get no variant members, so hasContent returns false for every flag.
			if (entityType.isSyntheticType()) {
				variantMembers[i] = MemberList.EMPTY;
			} else {
				variantMembers[i] = MemberList.create(members, dMask, mode, mask, flagValues[i], true, base.variantMembers[i], true);
			}
		}
		// Uses the same kind mask as the variants, with filter value 4.
		referenceMembers = MemberList.create(members, dMask, mode, mask, 4, false, base.referenceMembers, false);

		// identityGenerator is not copied from base, so here it is non-null only if addGenerator
		// set it for an identity member of this type.
		if (commitGenerators != null && identityGenerator == null) {
			if (sequence == null) {
				NewIdentity annotation = (NewIdentity) sysType.getAnnotation(NewIdentity.class);
				if (annotation != null) {
					// The identity sequence starts at the NewIdentity annotation's initialValue.
					identityGenerator = tym.createIdentitySequence(entityType, 0, annotation.initialValue());
				}
			} else {
				identityGenerator = sequence;
			}
			if (identityGenerator != null) {
				// Adds a generator built from the identity sequence alone, with no member, to the
				// commit chain.
				commitGenerators = new ValueGenerator(identityGenerator, commitGenerators);
			} else {
				// With neither a passed sequence nor the annotation, the base type's identity
				// sequence is kept.
				identityGenerator = base.identityGenerator;
			}
		}
		
		// Runs last because it reads the final keyMembers list.
		resolveIdType(entityType);
	}
	
	/**
	 * A non-null generator name forces kind 4; for example kind 2 with a name takes the named path
	 * and never touches the identity sequence.
	 */
	void addGenerator(EntityType entityType, ObjectMember member, GeneratedValue generated, Sequence sequenceGenerator) {
		TypeManager tym = entityType.getTypeManager();
		int generatorKind = generated.getKind();
		String generatorKey = generated.getGeneratorName();
		if (generatorKey != null) {
			generatorKind = 4;
		}
		switch (generatorKind) {
			case 2:
				// The identity sequence is created only once per catalogue and shared by every
				// identity member of this type.
				if (identityGenerator == null) {
					if (sequenceGenerator == null) {
						sequenceGenerator = tym.createIdentitySequence(entityType, 0, 0L);
					}
					identityGenerator = sequenceGenerator;
				}
				commitGenerators = new ValueGenerator(member, identityGenerator, commitGenerators);
				break;
			case 3:
			case 4:
				// Kinds 3 and 4 fetch a sequence by name from the type session and add it to the
				// persist chain.
				Sequence sequence = tym.getTypeSession().getGenerator(generatorKey, member);
				persistGenerators = new ValueGenerator(member, sequence, persistGenerators);
				break;
			default:
				// Any other kind uses the manager's auto sequence at commit time and marks the
				// type as auto-id.
				commitGenerators = new ValueGenerator(member, tym.getAutoSequence(), commitGenerators);
				autoId = true;
				break;
		}
	}
	
	/**
	 * Derives the key facts from keyMembers; a single embedded-typed key makes its type the
	 * embedded id type and maps its class to this entity type.
	 */
	void resolveIdType(EntityType entityType) {
		ObjectMember[] keys = keyMembers.toArray();
		int k = keys.length;
		if (k == 1 && keys[0].getMemberDef().isEmbeddedType()) {
			embeddedIdType = (EntityType) keys[0].getType();
			entityType.getTypeManager().mapClassToType(embeddedIdType.getSysType(), entityType);
		}

		// hasIdOnPersist stays true only when keys exist and none is deferred; hasAscendingKey
		// turns false if any key lacks a generator. Example: keys a (deferred generator) and b
		// (none) give false for both; no keys gives false and true.
		hasIdOnPersist = k > 0;
		hasAscendingKey = true;

		// With no key members, the automatic ID is used.
		if (k == 0) {
			autoId = true;
		}

		for (ObjectMember key : keys) {
			GeneratedValue generated = (GeneratedValue) key.getMemberDef().getGenerator();
			if (generated == null) {
				hasAscendingKey = false;
			} else if (generated.isDeferred()) {
				hasIdOnPersist = false;
			}
		}
		
		String idName = entityType.getDefinition().getIdClass();
		// If the class cannot be loaded, the failure is reported and idClass keeps the value
		// inherited from base.
		if (idName != null) {
			try {
				TypeManager tym = entityType.getTypeManager();
				idClass = tym.resolveClass(idName);
				idConstructor = TypeHelper.getNoArgConstructor(idClass, false);
				tym.mapClassToType(idClass, entityType);
			} catch (ClassLoadException e) {
				InternalException.report(e);
			}
			if (idClass != null) {
				try {
					// Builds one id-class member per key, at the same position i and with the
					// key's type as both member type and value type, so toValues and
					// createInstance can pair them by index.
					ObjectMember[] idMembers = new ObjectMember[k];
					for (int i = 0; i < k; ++i) {
						ObjectMember key = keys[i];
						OType type = key.getType();
						ObjectMember member = key.getMemberDef().isProperty() ? 
								new ObjectMember.PropertyMember() : ObjectMember.forType(type);
						idMembers[i] = member;
						member.setup(idClass, key.getMemberDef(), i, type, type);
						try {
							member.initialize();
						} catch (UserException e) {
							throw Messages.metadataError.create(e, idClass.getName(), entityType.getName()).append(" (" + e.getMessage() + ")");
						}
					}
					this.idMembers = new MemberList(idMembers);
				} catch (RuntimeException e) {
					/* Tolerated only for classes loaded by the type manager. */
					if (idClass.getClassLoader() instanceof TypeManager) {
						idClass = null;
					} else {
						throw e;
					}
				}
			}
		}
	}
	
	public ObjectMember[] getAllMembers() {
		return allMembers;
	}
	
	/**
	 * -1 marks the count as not yet computed.
	 */
	int cachedIdCount = -1; 
	
	public int getIdCount() {
		// Computed once from the embedded id type's content members or else from the key members;
		// a result of 0 is stored as 1.
		if (cachedIdCount < 0) {
			cachedIdCount = (embeddedIdType != null ?
					embeddedIdType.getMembers().getContentMembers() :
					keyMembers).getIdCount();
			if (cachedIdCount == 0) {
				cachedIdCount = 1;
			}
		}
		return cachedIdCount;
	}

	public MemberList getKeyMembers() {
		return keyMembers;
	}
	
	public MemberList getContentMembers() {
		return contentMembers;
	}
	
	public MemberList getTransactionalMembers() {
		return transactionalMembers;
	}

	public MemberList getInverseMembers() {
		return inverseMembers;
	}
	
	public MemberList getInverseDependentMembers() {
		return inverseDependentMembers;
	}
	
	public ObjectMember getVersionMember() {
		return versionMember;
	}
	
	public MemberList getReferenceMembers() {
		return referenceMembers;
	}
	
	public ObjectMember getMember(int index) {
		return allMembers[index];
	}

	public ObjectMember getMemberByName(String name) {
		return (ObjectMember) mappers.get(name);
	}

	boolean autoId;
	
	public boolean isAutoId() {
		return autoId;
	}

	Sequence identityGenerator;
	
	public Sequence getIdentityGenerator() {
		return identityGenerator;
	}
	
	ValueGenerator persistGenerators; // Other generators
	ValueGenerator commitGenerators; // Identity and auto id

	public boolean hasCommitGenerators() {
		return commitGenerators != null;
	}
	
	public void applyPersistGenerators(Object obj) {
		applyGenerators(persistGenerators, obj);
	}
	
	/**
	 * Holds the type manager's lock, so commit-time generation does not interleave across entity
	 * types that share that manager.
	 */
	public void applyCommitGenerators(Object obj) {
		if (commitGenerators != null) {
			synchronized (entityType.getTypeManager()) {
				applyGenerators(commitGenerators, obj);
			}
		}
	}
	
	/**
	 * Calls apply on each generator in turn by following getNext; a null chain does nothing.
	 */
	void applyGenerators(ValueGenerator generator, Object obj) {
		while (generator != null) {
			generator.apply(obj);
			generator = generator.getNext();
		}
	}
	
	boolean hasIdOnPersist;
	boolean hasAscendingKey;

	public boolean hasIdOnPersist() {
		return hasIdOnPersist;
	}

	public boolean hasAscendingKey() {
		return hasAscendingKey;
	}

	/* ID class */

	EntityType embeddedIdType;
	Class idClass;
	Constructor idConstructor;
	MemberList idMembers;
	
	public Class getIdClass() {
		return idClass;
	}
	
	public Class getEntityClass() {
		return embeddedIdType != null ? embeddedIdType.getSysType() : idClass;
	}
	
	public MemberList getIdMembers() {
		return idMembers;
	}
	
	/**
	 * For an embedded id, a new id object is first stored in the single key member and then filled
	 * from value; the result is whatever assignMembers reports.
	 */
	public boolean setValues(final Object obj, final Value value, final ObjectSource source) {
		if (embeddedIdType != null) {
			Object idObj = embeddedIdType.newInstance();
			getKeyMembers().toArray()[0].setReferenceValue(obj, idObj);
			return embeddedIdType.getMembers().getContentMembers().assignMembers(idObj, false, value, entityType, source);
		}
		return getKeyMembers().assignMembers(obj, false, value, entityType, source);
	}
	
	/**
	 * For an embedded id, a key member holding null yields null instead of a Value.
	 */
	public Value toValue(Object obj) {
		if (embeddedIdType != null) {
			obj = getKeyMembers().toArray()[0].getReferenceValue(obj);
			return obj != null ? 
					embeddedIdType.getMembers().getContentMembers().toValue(obj) : null;
		}
		return getKeyMembers().toValue(obj);
	}
	
	/**
	 * Returns false when there are no key members.
	 */
	public boolean hasMissingValue(Object obj) {
		ObjectMember[] memberArray = getKeyMembers().toArray(); 
		for (ObjectMember member : memberArray) {
			// Returns true as soon as a key member still holds its default value.
			if (member.isDefaultValue(obj)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True as soon as any key member holds a non-null value.
	 */
	public boolean hasValue(Object obj) {
		for (ObjectMember member : getKeyMembers().toArray()) {
			if (member.getReferenceValue(obj) != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks run in this order: an entity instance, an embedded id, no keys (a plain value), a
	 * single key without an id class, then an id-class instance. For example, two keys and no id
	 * class reject every non-entity argument.
	 */
	public Value toValues(Object obj) { // Convert from ID class
		if (entityType.getSysType().isAssignableFrom(obj.getClass())) {
			return toValue(obj);
		}
		if (embeddedIdType != null) {
			if (!embeddedIdType.getSysType().isInstance(obj)) {
				throw Messages.valueMismatch.create(entityType.getName(), obj.getClass().getName(), embeddedIdType.getName());
			}
		
			Value value = null;
			for (ObjectMember member : embeddedIdType.getMembers().getContentMembers().toArray()) {
				value = Value.merge(value, member.toValue(member.getReferenceValue(obj)));
			}
			return value;
		}
		ObjectMember[] keys = keyMembers.toArray();
		int k = keys.length;
		if (k == 0) {
			try {
				return ValueUtil.toValue(obj);
			} catch (InternalException e) {
				throw Messages.valueMismatch.create(entityType.getName(), obj.getClass().getName(), "long value");
			}
		}

		if (idClass == null) {
			if (k > 1) {
				throw Messages.valueMismatch.create(entityType.getName(), obj.getClass().getName(), "an ID class instance");
			}
			try {
				return keys[0].toValue(obj);
			} catch (InternalException e) {
				throw Messages.valueMismatch.create(entityType.getName(), obj.getClass().getName(), keys[0].getType().getName());
			}
		}

		if (!idClass.isInstance(obj)) {
			throw Messages.valueMismatch.create(entityType.getName(), obj.getClass().getName(), idClass.getName());
		}
		
		ObjectMember[] members = idMembers.toArray();
		// The id members were created one per key, so a length mismatch means the two lists
		// diverged.
		InternalException.check(members.length == k);
		Value value = null;
		for (int index = 0; index < k; index++) {
			Object idObj = members[index].getReferenceValue(obj);
			value = Value.merge(value, keys[index].toValue(idObj));
		}
		
		return value;
	}

	/**
	 * Builds an id object from value in the same precedence as toValues: embedded type, then id
	 * class, then the value's own object.
	 */
	public Object createInstance(Value value, ObjectSource source) {
		if (embeddedIdType != null) {
			Object obj = embeddedIdType.newInstance();
			if (!embeddedIdType.getMembers().getContentMembers().assignMembers(obj, true, value, entityType, source)) {
				throw Messages.valueMismatch.create(entityType.getName(), embeddedIdType.getName(), value.getClass().getName());
			}
			return obj;
		}

		if (idClass != null) {
			Object obj = TypeHelper.toDescriptor(idClass);
			if (!idMembers.assignMembers(obj, true, value, entityType, source)) {
				throw Messages.valueMismatch.create(entityType.getName(), idClass.getName(), value.getClass().getName());
			}
			return obj;
		}

		return value.toObject();
	}
	
	void trackContent(Object obj) {
		contentMembers.clearValues(obj);
	}
	
	/**
	 * flag indexes flagValues and must be below flagCount.
	 */
	public boolean hasContent(int flag) {
		return !variantMembers[flag].isEmpty();
	}
	
	void visit(Object obj, OVisitor visitor, int flag) {
		variantMembers[flag].visit(obj, visitor);
	}

	/**
	 * Creates accessor values for inverse members, then recurses into each non-null embedded value
	 * whose runtime type is an entity type, passing the same thisId.
	 */
	public void track(final Object obj, final Object thisId, Tracker tracker, final TypeManager tym, final AbstractExecutor executor) {
		if (inverseMembers != null) {
			ObjectMember[] inverseMemberArray = inverseMembers.toArray(); 
			if (inverseMemberArray != null) {
				for (ObjectMember member : inverseMemberArray) {
					member.createAccessorValue(obj, tracker, executor);
				}
			}
		}
		for (ObjectMember member : embeddedMembers.toArray()) {
			Object value = member.getReferenceValue(obj);
			if (value != null) {
				OType type = tym.getTypeOfInstance(value);
				if (type instanceof EntityType) {
					EntityMembers embeddedMembers = ((EntityType) type).getMembers();
					if (embeddedMembers != null) {
						embeddedMembers.track(value, thisId, tracker, tym, executor);
					}
				}
			}
		}
	}
	
	/**
	 * For a system trackable that still has a tracker, the entity and tracker are detached, then
	 * the elements of a Collection, or the keys and values of a Map, are untracked; elements that
	 * are not user trackables are ignored.
	 */
	public void untrack(Object obj) {
		for (ObjectMember member : contentMembers.toArray()) {
			Object value = member.getReferenceValue(obj);
			if (value instanceof TrackableUserType) {
				untrackUserType(value);
			} else if (value instanceof TrackableSysType) {
				TrackableSysType trackable = (TrackableSysType) value;
				if (trackable.__odbGetTracker() != null) {
					trackable.__odbSetEntity(null);
					trackable.__odbSetTracker(null);
					if (value instanceof Collection) {
						for (Object e : (Collection) value) {
							untrackObject(e);
						}
					} else if (value instanceof Map) {
						Map map = (Map) value;
						for (Object e : map.entrySet()) {
							Map.Entry entry = (Map.Entry) e;
							untrackObject(entry.getKey());
							untrackObject(entry.getValue());
						}
					}
				}
			}
		}
	}
	
	/**
	 * Acts only on EmptyTracker; the object's tracker reference is cleared before the tracker is
	 * released.
	 */
	void untrackUserType(Object value) {
		TrackableUserType tracked = (TrackableUserType) value;
		Tracker tracker = tracked.__odbGetTracker();
		if (tracker instanceof EmptyTracker) {
			tracked.__odbSetTracker(null); 
			((EmptyTracker) tracker).release();
		}
	}
	
	void untrackObject(Object value) {
		if (value instanceof TrackableUserType) {
			untrackUserType(value);
		}
	}
	
	/**
	 * The direct path hands the whole memberTypes array to the object; the other path writes only
	 * the content members.
	 */
	void writeContent(Object obj, boolean isDirect, OWriter out) {
		if (isDirect) {
			((TrackableUserType) obj).__odbWriteContent(memberTypes, out);
		} else {
			contentMembers.writeValues(obj, out);
		}
	}

	/**
	 * Mirrors writeContent, but the direct path receives allMembers instead of their types.
	 */
	void readContent(Object obj, boolean isDirect, OReader in) {
		if (isDirect) {
			((TrackableUserType) obj).__odbReadContent(allMembers, in);
		} else {
			contentMembers.readValues(obj, in);
		}
	}
	
	@Override
	public DescNode describe() {
		DescNode desc = new DescNode("Members", null);
		desc.add("All", java.util.Arrays.toString(allMembers));
		keyMembers.addTo(desc, "Key");
		contentMembers.addTo(desc, "Content");
		inverseMembers.addTo(desc, "Inverse");
		inverseDependentMembers.addTo(desc, "Inverse Dependent");
		transactionalMembers.addTo(desc, "Transactional");
		if (versionMember != null) {
			desc.add(versionMember.describe().withName("Version"));
		}
		DescNode idNode = new DescNode("Id", null);
		if (idClass != null) {
			idNode.add("Id-Class", idClass.getName());
			idMembers.addTo(idNode, "Members");
		}
		if (embeddedIdType != null) {
			idNode.add("Embedded-Id-Type-Id", embeddedIdType.getId());
		}
		idNode.add("Has-Id-On-Persist", hasIdOnPersist);
		idNode.add("Has-Ascending-Key", hasAscendingKey);
		desc.add(idNode);
		DescNode gNode = new DescNode("Value-Generation", null);
		gNode.add("Auto-Id", autoId);
		if (identityGenerator != null) {
			gNode.add(identityGenerator.describe().withName("Identity-Generator"));
		}
		gNode.add("Persist-Time", ValueGenerator.describeAll(persistGenerators));
		gNode.add("Commit-Time", ValueGenerator.describeAll(commitGenerators));
		desc.add(gNode);
		return desc;
	}
	
	/**
	 * Unlike describe, only non-empty member lists get a child node.
	 */
	public LogNode toLog() {
		LogNode log = new LogNode("members");
		
		if (!keyMembers.isEmpty()) {
			log.appendChild(keyMembers.toLog("key"));
		}
		if (!contentMembers.isEmpty()) {
			log.appendChild(contentMembers.toLog("content"));
		}
		if (!inverseMembers.isEmpty()) {
			log.appendChild(inverseMembers.toLog("inverse"));
		}
		if (!inverseDependentMembers.isEmpty()) {
			log.appendChild(inverseDependentMembers.toLog("inverse dependent"));
		}
		if (!transactionalMembers.isEmpty()) {
			log.appendChild(transactionalMembers.toLog("transactional"));
		}
		
		if (versionMember != null) {
			log.addChild("version").appendChild(versionMember.toLogNode(0));
		}

		LogNode generationLog = log.addChild("generation");
		generationLog.addAttribute("doesUseAutoId", autoId);
		if (identityGenerator != null) {
			generationLog.addChild("identity").appendChild(identityGenerator.toLogNode());
		}
		if (persistGenerators != null) {
			persistGenerators.fillLog(generationLog.addChild("persist"));
		}
		if (commitGenerators != null) {
			commitGenerators.fillLog(generationLog.addChild("commit"));
		}
		
		LogNode idLog = log.addChild("id");
		if (idClass != null) {
			idLog.addAttribute("idClass", idClass.getName());
			idLog.appendChild(idMembers.toLog("members"));
		}
		if (embeddedIdType != null) {
			idLog.addAttribute("embeddedIdTypeId", embeddedIdType.getId());
		}
		idLog.addAttribute("hasIdOnPersist", hasIdOnPersist);
		idLog.addAttribute("hasAscendingKey", hasAscendingKey);
		return log;
	}
}

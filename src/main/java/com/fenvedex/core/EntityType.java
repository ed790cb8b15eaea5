/*
 * Holds the stored schema record of one persistent type and links it to the Java class that backs
 * it. A record is either built from a class definition or parsed by readType, then linked to its
 * super type and interfaces by resolveReferences, and given its class by initSysType.
 * ensureUpToDate then compares the stored checksum with the class's checksum and either upgrades
 * the schema or resolves enhancement, always working on the super type and interfaces first. Each
 * upgrade to a new layout keeps the old field list as a ClassVersion. Every record is tagged with
 * its versionId so reads can pick the current members or an older layout.
 */
package com.fenvedex.core;

import com.fenvedex.OID;
import com.fenvedex.spi.OReader;
import com.fenvedex.spi.OType;
import com.fenvedex.spi.OVisitor;
import com.fenvedex.spi.OWriter;
import com.fenvedex.spi.Synthetic;
import com.fenvedex.spi.Trackable;
import com.fenvedex.spi.TrackableUserType;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.jdo.identity.ByteIdentity;
import javax.jdo.identity.CharIdentity;
import javax.jdo.identity.IntIdentity;
import javax.jdo.identity.LongIdentity;
import javax.jdo.identity.ObjectIdentity;
import javax.jdo.identity.ShortIdentity;
import javax.jdo.identity.StringIdentity;

//
//   T Y P E
//
public final class EntityType extends BaseType implements IndexDescriptor {

    /**
     * Each switch is read once when the class loads, and Boolean.getBoolean returns true only when
     * the property is set to "true", ignoring case. With skipSchemaUpgrade set, upgradeSchema
     * throws. With skipSchemaDowngrade set, upgradeSchema may reuse an older version that has the
     * same field names.
     */
    static final boolean skipSchemaUpgrade = Boolean.getBoolean("objectdb.temp.no-schema-upgrade");
    static final boolean skipSchemaDowngrade = Boolean.getBoolean("objectdb.temp.no-schema-downgrade");
    /**
     * writeStrictly and readFieldsVersioned must agree on these two switches: if key members are
     * written but not read, or read but not written, the content that follows is read at the wrong
     * position.
     */
    static final boolean skipEmbeddableIdWriting = Boolean.getBoolean("objectdb.temp.no-embeddable-id-writing");
    static final boolean skipEmbeddableIdReading = Boolean.getBoolean("objectdb.temp.no-embeddable-id-reading");
    public static final EntityType[] EMPTY = {};

    /**
     * This is null only in the phony root type built by the first constructor; getName and
     * describe check for that case.
     */
    TypeDefinition definition;
    /**
     * Kept in SystemInfo ticks. getLastModified converts it to milliseconds, and writeSchema
     * stores the raw ticks.
     */
    long lastModified;
    /**
     * Current layout number, written at the head of every record. getFieldNames and the readers
     * treat any id below it as an index into oldVersions, and the id itself as the current
     * members.
     */
    int versionId;
    int id;
    /**
     * Indexed by version id: entry i holds the field names the type had while versionId was i.
     */
    ClassVersion[] oldVersions;

    // class binding
    TrackableUserType delegate;
    boolean abstractEnhanced; // an enhanced abstract class, current: no delegate, but its subclasses use theirs
    /**
     * Filled on first use by newInstance, and only used when there is no delegate.
     */
    Constructor cachedConstructor;

    // new schema
    int schemaFormat = 2;
    /**
     * Bit 1 is set by verifyVersionCrc when the class's static checksum equals the mixed
     * definition checksum, and is read by isVersionChanged. The whole int is persisted by
     * writeSchema.
     */
    int flags;
    Boolean enhancementFlag;
    /**
     * Persisted id of the super type. superType is resolved from it in resolveReferences, or from
     * the definition's super name in resolveSuperType, which also rewrites this id.
     */
    int superTypeId;
    EntityType superType;
    /**
     * Parallel to interfaces: entry i of one matches entry i of the other whenever both are built
     * by resolveInterfaces.
     */
    int[] interfaceTypeIds;
    EntityType[] interfaces;
    /**
     * Set by setIdLists: excludedIds holds only this type's id (empty for the root), includedIds
     * also holds subtype ids. getTypeIds returns null for both before setIdLists runs.
     */
    int[] excludedIds;
    int[] includedIds;
    /**
     * Created lazily by getKeyBts, one chain per versioned or plain form, each holding only this
     * type's id.
     */
    KeyChain plainKeyBts;
    KeyChain versionedKeyBts;
    EntityMembers members;
    /**
     * Stored field names of the current layout: the nearest persistable ancestor's names, then
     * this type's own stored fields.
     */
    String[] fieldNames;
    /**
     * Created at read time from a nonzero slot index, then replaced in resolveEnhancement by the
     * generator the new members report.
     */
    Sequence identitySeq;
    DescriptorSet fieldState;
    /**
     * IndexList.NONE is the marker for "not built yet". initIndexes builds the list only while
     * indexSet is still NONE.
     */
    IndexDescriptor2[] indexes = IndexDescriptor2.EMPTY;
    IndexList indexSet = IndexList.NONE;
    
    // temporary fields
    boolean visitedPrepare;
    boolean visitedResolve;
    /**
     * 0 means no upgrade, 1 means the definition changed, and 2 means the stored field layout
     * changed, so a new ClassVersion is appended. A subtype takes the highest level found among
     * its super type and interfaces.
     */
    int upgradeLevel;

    // internal type classification
    boolean synthetic;

    //---------------------------------------------------------------------------------

    public EntityType(TypeManager f) { // Phony object type
        // The root type has category 1, no definition and no super type, and every method that
        // walks up the hierarchy stops when it reaches it.
        super(f, Object.class, 1);
        members = new EntityMembers();
        definition = null;
        lastModified = 0;
        versionId = 0;
        fieldNames = TypeHelper.EMPTY_STRINGS;
        oldVersions = ClassVersion.EMPTY;
        interfaces = EMPTY;
        indexes = new IndexDescriptor2[0];
        fieldState = DescriptorSet.EMPTY;
    }

    public EntityType(TypeManager f, TypeDefinition definition, Class c) { // New schema
        // The super type and interfaces are looked up by name, so they must already be registered
        // in manager.typesByName; otherwise the super type falls back to the root and the
        // interfaces are dropped.
        super(f, c, TypeClassCodes.categoryOf(definition));
        this.definition = definition;
        lastModified = SystemInfo.nowTicks();
        versionId = 0;
        oldVersions = ClassVersion.EMPTY;
        resolveSuperType();
        resolveInterfaces();
        verifyVersionCrc();
    }

    EntityType(TypeManager f, TypeDefinition typeDef, int id, long lastModified, int format, int flags, int superTypeId, int[] intTypeIds, int identityGenerator) { // Reading
        // No class is bound yet: sysType stays null until initSysType, and superType and
        // interfaces stay unset until resolveReferences.
        super(f, null, TypeClassCodes.categoryOf(typeDef));
        this.definition = typeDef;
        this.lastModified = lastModified;
        this.schemaFormat = format;
        this.flags = flags;
        this.superTypeId = superTypeId;
        this.interfaceTypeIds = intTypeIds;
        // A generator value of 0 means the type has no identity sequence; writeSchema writes 0 for
        // that same case, so the two sides agree.
        this.identitySeq = (identityGenerator != 0) ? f.createIdentitySequence(this, identityGenerator, 0L) : null;
    }

    void resolveSuperType() {
        // If the named super type is missing, or is not an EntityType, the root is used, so
        // superType is never null once this has run.
        String name = definition.getSuper();
        OType superType = (OType) manager.typesByName.get(name);
        if (superType instanceof EntityType) {
            this.superType = (EntityType) superType;
        } else {
            this.superType = manager.getRootType();
        }
        this.superTypeId = this.superType.getId();
    }

    void resolveInterfaces() {
        String[] arr = definition.getInterfaces();
        // A lookup that throws is skipped, so the resulting arrays can be shorter than the
        // definition's interface list.
        int arrCount = arr.length;
        ObjectList a = new ObjectList(arrCount);
        for (int i = 0; i < arrCount; i++) {
            try {
                a.add(manager.typesByName.get(arr[i]));
            } catch (RuntimeException e) { // ignored
            }
        }
        int iCount = a.size();
        if (iCount == 0) {
            interfaces = EMPTY;
            interfaceTypeIds = TypeHelper.EMPTY_INTS;
        } else {
            interfaces = new EntityType[iCount];
            interfaceTypeIds = new int[iCount];
            for (int i = 0; i < iCount; i++) {
                EntityType it = (EntityType) a.get(i);
                interfaces[i] = it;
                interfaceTypeIds[i] = it.typeId;
            }
        }
    }
    
    /**
     * This runs only when the definition has access to the class. It compares the mixed definition
     * checksum with the class's static __odbVersionCrc and sets or clears bit 1 of flags. If
     * anything throws, flags keeps its old value.
     */
    void verifyVersionCrc() {
        if (definition.hasAccess()) {
            long crc = 0;
            long defCrc = 0;
            long verCrc = 0;
            try {
                crc = definition.getChecksum();
                defCrc = TypeDefinition.mixHash(crc);
                verCrc = readVersionCrc();
                if (defCrc == verCrc) {
                    flags |= 1;
                } else {
                    flags &= ~1;
                }
            } catch (Exception quiet) {
            }
            // If reading the static field fails after defCrc has been computed, verCrc stays 0, so
            // with the warning switch on a mismatch is logged whenever defCrc is nonzero.
            if (warnOnOemMismatch) {
                if (defCrc != verCrc) {
                   manager.getConfig().getLogger().warn(definition.toLogNode() + " " + crc + " " + verCrc);
                }
            }
        }
    }

    static final boolean warnOnOemMismatch = Boolean.getBoolean("objectdb.temp.oem-warning");

    //---------------------------------------------------------------------------------

    @Override
    public void initSysType() { // delegates to super/interfaces
        // A null sysType marks a type that is not yet initialised. The super type and interfaces
        // are bound first, so a chain of classes is loaded from the root downward.
        if (sysType == null) {
            superType.initSysType();
            for (EntityType iface : interfaces) {
                iface.initSysType();
            }
            sysType = manager.resolveClass(getName());
            runtimeClass = sysType;
            if (sysType != null) {
                // A class that implements Synthetic is later excluded from checksum tests,
                // definition changes and the enhancement check.
                synthetic = Synthetic.class.isAssignableFrom(sysType);
            }
        }
    }

    public void ensureUpToDate(TypeSession session) { // delegates to super/interfaces
        
        // The flag is set before recursing, so shared ancestors and cycles are processed only
        // once.
        if (visitedPrepare) return;
        visitedPrepare = true;
        if (isObject()) return;

        //
        //   P R E P A R E   S U P
        //
        
        superType.ensureUpToDate(session);
        for (EntityType iface : interfaces) {
            try {
                iface.ensureUpToDate(session);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //
        //   J U D G E
        //

        // offspring upgrade if those of super/interface types are upgraded
        upgradeLevel = Math.max(upgradeLevel, superType.upgradeLevel);
        for (EntityType iface : interfaces) {
            upgradeLevel = Math.max(upgradeLevel, iface.upgradeLevel);
        }
        
        // upgrade as needed?
        if (upgradeLevel == 0) { // if not yet determined

            // sysType must already be bound by initSysType, because a null class here fails with
            // an exception.
            if (!Synthetic.class.isAssignableFrom(sysType)) { // no action on synthetic types
                // When bit 0x800000 is set in the definition's flags, level 1 is forced without
                // any checksum comparison.
                if ((definition.getFlags() & 0x800000) != 0) {
                    
                    upgradeLevel = 1;
                    
                } else {
   
                    // first compute if version and definition are different
                    long ver = computeCrc();
                    long def = definition.getChecksum();
   
                    if (ver != def) { // version and definition are different?
                        if (ver != TypeDefinition.mixHash(def)) { // not the mixed-down crc either?
                            
                            // it is neither the mixed-down or the real thing, a change has occurred
                            upgradeLevel = 1;
                            
                        } else { // the mixed-down version is identical to the definition crc
                            
                            if (!isVersionChanged()) {
                                upgradeLevel = 1;
                            }
                        }
                    } else {
                        // at that point, ver == def, but ...
                        if (isVersionChanged()) {
                            // ... upgrade it, though
                            upgradeLevel = 1;
                        }
                    }
                }
            }
        }
        
        // Failures while upgrading are propagated. The upgrade path resolves enhancement inside
        // upgradeSchema but does not register generators here.
        if (upgradeLevel > 0) {
            
            try {
                upgradeSchema(sysType, session);
            } catch (Throwable e) {
                throw e;
            }
            
        } else { // no upgrade required
            
            // The no-upgrade path registers generators directly; the upgrade path does not
            // register them here.
            if (isPersistable()) {
                session.registerGenerators(definition.getGeneratorDefs(), definition);
            }
            
            resolveEnhancement(session);
            // Indexing runs after enhancement, so members and fieldNames are already built for
            // this type.
            manager.indexExtSysType(this);
        }
    }

    long computeCrc() {
        // An enhanced class reports its checksum through the static field. If reading it fails, or
        // the class is not enhanced, the checksum is computed from a fresh definition of the
        // class.
        try {
            if (TrackableUserType.class.isAssignableFrom(sysType)) {
                return readVersionCrc();
            }
        } catch (Exception quiet) {
        }
        return manager.getContext().defineType(sysType).getChecksum();
    }
    
    long readVersionCrc() throws Exception {
        // getDeclaredField throws NoSuchFieldException when the class lacks the field, and callers
        // in this class catch that.
        Field f = sysType.getDeclaredField("__odbVersionCrc");
        f.setAccessible(true);
        return f.getLong(null);
    }
        
    void upgradeSchema(Class newSysType, TypeSession session) {
        
        if (skipSchemaUpgrade) throw Messages.SCHEMA_UPGRADE_DISABLED.create(getName());
        
        // collect field names
        TypeDefinition oldDef = definition;
        int oldTypeCode = typeCode;
        // The super type is resolved again because it may itself have been upgraded, with a
        // changed version id, before this type.
        resolveSuperType();
        int superVersionId = superType.getVersionId();
        // If the super type has just been given a new version, its versionId was already
        // incremented, so the previous id is used to read its old field names. For example, a
        // super type that moved from 3 to 4 is read through oldVersions[3].
        if (superType.upgradeLevel == 2) {
            superVersionId--; // consider previous version id
        }
        // The old field names must be collected before the definition is replaced, because they
        // form the snapshot stored in the new ClassVersion.
        String[] oldFields = collectFieldNames(superVersionId); // from old definition

        // change type definition
        if (!Synthetic.class.isAssignableFrom(sysType)) { // no def change on synthetic
            // The definition is rebuilt from the class and its super type is resolved against it;
            // synthetic types keep their old definition.
            definition = manager.getContext().defineType(newSysType);
            resolveSuperType();
        }
        setTypeCode(TypeClassCodes.categoryOf(definition));
        lastModified = SystemInfo.nowTicks();

        resolveInterfaces();
        verifyVersionCrc();

        // This rebuilds members from the current definition, and that is what the field-name
        // comparison below reads.
        resolveEnhancement(session);

        // Level 1 is raised to 2 when the type's category changes or when a persistable type's
        // stored field names differ from the snapshot.
        if (upgradeLevel < 2) {
            if (typeCode != oldTypeCode) {
                upgradeLevel = 2;
            } else if (isPersistable()) {
                String[] newFields = members.getContentMembers().getNames();
                if (!ObjectHelper.equal(oldFields, newFields)) {
                    upgradeLevel = 2; // field-names differ
                }
            }
        }

        if (upgradeLevel == 2) {
            // The old layout is appended at the old id and versionId moves past it. For example,
            // versionId 2 with [v0, v1] becomes versionId 3 with [v0, v1, v2], where v2 holds
            // oldFields.
            int oldLen = versionId;
            ClassVersion[] newArr = oldVersions;
            oldVersions = new ClassVersion[++versionId];
            System.arraycopy(newArr, 0, oldVersions, 0, oldLen);
            oldVersions[oldLen] = new ClassVersion(this, oldLen, getCategory(), oldFields);
            if (skipSchemaDowngrade) {
                if (isPersistable()) {
                    String[] newFields = members.getContentMembers().getNames();
                    // The search runs from the newest entry down. On a name match, versionId is
                    // set back to that index and the method returns before addUpgradedType, while
                    // the appended entry stays in the array.
                    for (int i = oldVersions.length; --i>=0; ) {
                        String[] fields = oldVersions[i].getMemberNames();
                        if (ObjectHelper.equal(fields, newFields)) {
                            versionId = i; // Revert the new version
                            return;
                        }
                    }
                }
            }
        }

        // The session receives the type together with its previous definition.
        session.addUpgradedType(this, oldDef);
    }

    public void resolveEnhancement(TypeSession session) { // delegates to super/interfaces

        // The guard stops a second pass, which would otherwise rebuild members and fieldNames.
        if (visitedResolve) return;
        visitedResolve = true;
        if (isObject()) return;

        //
        //   R E S O L V E S U P
        //

        superType.resolveEnhancement(session);
        // Non-persistable ancestors are skipped, so superType becomes the nearest persistable
        // ancestor or the root, whose members are inherited below.
        while (!superType.isObject() && !superType.isPersistable()) {
            superType = superType.getSuperType();
        }
        for (EntityType iface : interfaces) {
            iface.resolveEnhancement(session);
        }

        // A non-persistable type keeps its members, fieldNames and enhancement flag unchanged.
        if (!isPersistable()) return;

        if (TypeHelper.requiresRuntimeClass(sysType)) {
            runtimeClass = manager.createRuntimeClass(sysType, definition);
        }

        if (!manager.isReflectionDisabled()) {

            if (TrackableUserType.class.isAssignableFrom(runtimeClass)) {

                // A delegate is only tried when the super type is the root, has a delegate of its
                // own, or is an enhanced abstract class.
                if (superType.isObject() || superType.delegate != null || superType.abstractEnhanced) {
                    if (Modifier.isAbstract(runtimeClass.getModifiers())) {
                        // No instance of an abstract class can be the delegate; its checksum is
                        // read from its static field, and its subclasses use their delegates.
                        long optCrc = computeCrc();
                        abstractEnhanced = skipEnhancementCrcCheck || optCrc == definition.getChecksum() || optCrc == TypeDefinition.mixHash(definition.getChecksum());
                    } else
                    try {
                        // A concrete enhanced class gets one instance as its delegate, which later
                        // creates instances through __odbNewInstance. It is kept only if its
                        // checksum matches the definition, either raw or mixed. Any error is
                        // printed, and the type then goes on with whatever delegate value the
                        // error left.
                        delegate = (TrackableUserType) TypeHelper.newInstance(findConstructor());
                        long defCrc = definition.getChecksum();
                        long optCrc = delegate.__odbGetVersionCrc();
                        if (defCrc != optCrc) {
                            if (TypeDefinition.mixHash(defCrc) != optCrc) {
                                if (skipEnhancementCrcCheck || (definition.getChecksum() == delegate.__odbGetVersionCrc())) {
                                    // Bypass
                                } else {
                                    delegate = null;
                                    manager.getConfig().getLogger("type.user").info("Enhancement of type " + getName() + " is old and cannot be used (" + defCrc + ":" + optCrc + ")");
                                }
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }

            if (delegate == null) {
                // A type that is neither synthetic nor abstractEnhanced and has no usable delegate
                // is passed to checkEnhanced.
                if (!synthetic && !abstractEnhanced) {
                    manager.checkEnhanced(sysType);
                }
            }
        }

        // Members extend the super type's members, which is why the super type is resolved first.
        // The current identity sequence is handed over, and the members may replace it.
        members = new EntityMembers(this, superType.members, identitySeq);
        fieldNames = collectFieldNames(superType.getVersionId());
        identitySeq = members.getIdentityGenerator();
        enhancementFlag = definition.getExplicitFlag();
        if (enhancementFlag == null) {
            // When the definition gives no explicit flag, the value comes from the resolved super
            // type, which may itself be inherited.
            enhancementFlag = superType.enhancementFlag; // keep inherited default
        }
    }

    static final boolean skipEnhancementCrcCheck = Boolean.getBoolean("objectdb.temp.no-enhancement-crc-check");
    
    Constructor findConstructor() {
        // The default constructor is tried first, then a no-arg constructor; the result may be
        // null if neither is found.
        Constructor c = TypeHelper.getDefaultConstructor(runtimeClass);
        if (c == null) {
            c = TypeHelper.getNoArgConstructor(runtimeClass, false);
        }
        return c;
    }

    String[] collectFieldNames(int supVer) {
        // For example, an ancestor that has [a, b] at version supVer and own stored fields [c]
        // gives [a, b, c]. Non-stored fields are left out.
        ObjectList a = new ObjectList(8);

        EntityType st = superType;
        while (!st.isObject() && !st.isPersistable()) {
            st = st.getSuperType();
        }
        String[] stNames = st.getFieldNames(supVer);
        // A null list from the ancestor adds nothing.
        if (stNames != null) {
            a.addAll(stNames);
        }

        if (isPersistable()) {
            for (FieldDef fieldDef : definition.getMembers()) {
                if (fieldDef.isStored()) {
                    a.add(fieldDef.getName());
                }
            }
        }

        return a.toStringArray();
    }

    public void initIndexes() { // delegates to super/interfaces

        // Runs once per persistable type. Super type indexes come first, so each own index gets a
        // position after them. For example, two inherited indexes give the first own index
        // position 2.
        if (isPersistable() && (indexSet == IndexList.NONE)) {

            ObjectList a = new ObjectList(8);
            if (superType != null) {
                superType.initIndexes();
                a.addAll(superType.getIndexes());
            }

            for (IndexDescriptor2 ixd : definition.getIndexes()) {
                if (ixd.isRequired()) {
                    ixd.setPosition(a.size());
                    a.add(ixd);
                }
            }

            indexes = new IndexDescriptor2[a.size()];
            a.toArray(indexes);

            indexSet = new IndexList(this);
        }
    }

    /**
     * The caller's array is stored as given and is returned by getTypeIds(true).
     */
    public void setIdLists(int[] subtypeIds) {

        if (isObject()) {
            excludedIds = TypeHelper.EMPTY_INTS;
        } else {
            excludedIds = new int[] { typeId };
        }

        includedIds = subtypeIds;
    }

    public void initFieldState() {
        // null is the not-built marker. The super type is built first, and synthetic types get the
        // empty set without touching their ancestors.
        if (fieldState == null) {
            if (isSyntheticType()) {
                fieldState = DescriptorSet.EMPTY;
            } else {
                superType.initFieldState();
                fieldState = DescriptorSet.create(this);
            }
        }
    }

    /**
     * Completes a type once its manager has loaded the types: its index list and its lifecycle
     * callbacks.
     */
    public void finishInit() {
        initIndexes();
        initFieldState();
    }

    /**
     * The types of the manager whose super type is this type.
     */
    public EntityType[] getSubtypes() {
        // Only direct subtypes are returned, found by scanning the manager's types and comparing
        // their resolved super type.
        ObjectList a = new ObjectList(4);
        for (EntityType type : manager.getTypesWithFlags(3)) {
            if (type.superType == this) {
                a.add(type);
            }
        }
        EntityType[] subtypes = new EntityType[a.size()];
        a.toArray(subtypes);
        return subtypes;
    }

    /**
     * Returns true for a mapped superclass.
     */
    public boolean isMapped() {
        return typeCode == TypeCategory.MAPPED_SUPERCLASS;
    }

    //---------------------------------------------------------------------------------

    public TypeDefinition getDefinition() {
        return definition;
    }

    @Override
    public String getName() {
        // The phony root has no definition, so its name comes from the base class.
        if (definition != null) {
            return definition.getName();
        } else {
            return super.getName();
        }
    }
    
    public String getAlias() {
        // The entity name from the definition is used when present; otherwise the unqualified form
        // of the type name.
        String alias = definition.getEntityName();
        return (alias != null) ? alias : StringUtil.unqualifiedName(getName());
    }

    public final boolean hasDelegate() {
        return delegate != null;
    }

    public boolean isRegistered() {
        return TypeHelper.isRegistered(sysType);
    }
    
    @Override
    public final TrackableUserType getDelegate() {
        return delegate;
    }

    public boolean isVersionChanged() {
        return (flags & 1) != 0;
    }

    public final boolean isSyntheticType() {
        return synthetic;
    }
    
    public long getLastModified() {
        return SystemInfo.ticksToMillis(lastModified);
    }

    public int getVersionId() {
        return versionId;
    }
    
    public ClassVersion[] getOldVersions() {
        return oldVersions;
    }

    public EntityType getSuperType() {
        return superType;
    }

    public EntityType[] getInterfaces() {
        return interfaces;
    }
    
    public int[] getTypeIds(boolean includeSubtypes) {
        // Both lists are null until setIdLists has run.
        return (includeSubtypes) ? includedIds : excludedIds;
    }

    public KeyChain getKeyBts(boolean versioned) {
        // Each chain is built on first request and reused, so repeated calls return the same
        // instance.
        if (versioned) {
            if (versionedKeyBts == null) {
                versionedKeyBts = new KeyChain(typeId, true, null);
            }
            return versionedKeyBts;
        } else {
            if (plainKeyBts == null) {
                plainKeyBts = new KeyChain(typeId, false, null);
            }
            return plainKeyBts;
        }
    }

    /**
     * The trees of the records of this type, and with subclasses of its subtypes, as one chain
     * (read merged in key order).
     */
    public KeyChain getExtentKeys(boolean subclasses) {
        // The chain is built from the last id back to the first, so its head is ids[0]. For
        // example, [5, 7, 9] gives 5 → 7 → 9. A null or empty id list falls back to this type's
        // plain chain.
        int[] ids = getTypeIds(subclasses);
        KeyChain chain = null;
        for (int i = (ids != null) ? ids.length : 0; i-- > 0;) {
            chain = new KeyChain(ids[i], false, chain);
        }
        return chain != null ? chain : getKeyBts(false);
    }

    public EntityMembers getMembers() {
        return members;
    }

    public String[] getFieldNames(int version) {
        // Any version at or above versionId gets the current names. For example, with versionId 2,
        // version 1 reads oldVersions[1] and version 2 reads fieldNames.
        return (version < versionId) ? oldVersions[version].getMemberNames() : fieldNames;
    }

    public DescriptorSet getFieldState() {
        return fieldState;
    }

    public boolean hasPendingUpgrade() {
        // True if this definition or any persistable ancestor's definition reports the state; the
        // walk stops at the root.
        return definition.isLocal() || (!superType.isObject() && superType.hasPendingUpgrade());
    }

    public boolean hasPendingDowngrade() {
        return definition.isMapped() || (!superType.isObject() && superType.hasPendingDowngrade());
    }

    public Boolean getEnhancementFlag() {
        return enhancementFlag;
    }
    
    public IndexList getIndexSet() {
        return indexSet;
    }

    public IndexDescriptor2[] getIndexes() {
        return indexes;
    }
    
    //---------------------------------- IndexDescriptor -------------------------------

    @Override
    public boolean isEntityScan() {
        // A type also serves as its own extent index: it is required, unique, keyed by typeId, and
        // placed at field position 0.
        return true;
    }

    @Override
    public int getFieldIndex() {
        return 0;
    }

    @Override
    public int getIndexId() {
        return typeId;
    }

    @Override
    public boolean isRequired() {
        return true;
    }

    @Override
    public int getIdLength() {
        // Returns 1 until resolveEnhancement has built the members.
        return (members == null) ? 1 : members.getIdCount();
    }

    public int getIdWidth() {
        return getIdLength();
    }

    @Override
    public boolean isUnique() {
        return true;
    }

    //--------------------------------- Serialization --------------------------------
    @Override
    public void writeSchema(ByteWriter writer) {

        // The layout must match readType step by step, including the reserved fillers of 1, 3 and
        // 4 bytes, because readType skips them by count.
        writer.writeByte(0); // reserved

        writer.writeLong(lastModified);
        writer.writeInt(schemaFormat);
        writer.writeInt(flags);
        writer.writeUInt24(0); // reserved
        writer.writeInt(superTypeId);
        writer.writeInts(interfaceTypeIds);

        definition.write(writer, true);

        // Slot 0 means there is no sequence, which the reading constructor treats as no generator.
        writer.writeInt(identitySeq != null ? identitySeq.getSlotIndex() : 0);
        writer.writeInt(0); // reserved
        writer.writeInt(versionId);

        // The length is written before the entries so readType can size the array. An empty list
        // reads back as ClassVersion.EMPTY.
        writer.writeInt(oldVersions.length);
        for (ClassVersion v : oldVersions) {
            v.write(writer);
        }
    }

    public static EntityType readType(int id, ByteReader reader, TypeManager f) {

        // The reads mirror writeSchema field by field.
        reader.skip(1); // reserved

        long lastModified = reader.readLong();
        int format = reader.readInt();
        int flags = reader.readInt();
        reader.skip(3); // reserved
        int superTypeId = reader.readInt();
        int[] intTypeIds = reader.readInts();
        TypeDefinition typeDef = new TypeDefinition(reader);
        ObjectHashMap namesMapping = new ObjectHashMap(17, 0.5F);
        // The renames map old names to new ones and is passed to every ClassVersion, so old
        // layouts see the new names. Without a manager, no renames are applied.
        boolean renamed = (f != null) && typeDef.applyRenames(f.getConfig(), namesMapping);
        int idGen = reader.readInt();
        reader.skip(4); // reserved

        EntityType res = new EntityType(f, typeDef, id, lastModified, format, flags, superTypeId, intTypeIds, idGen);
        if (renamed) {
            // A renamed definition forces level 2, so the next upgrade records a new version.
            res.upgradeLevel = 2;
        }
        res.versionId = reader.readInt();
        int oldVLen = reader.readInt();
        if (oldVLen == 0) {
            res.oldVersions = ClassVersion.EMPTY;
        } else {
            ClassVersion[] oldVersions = new ClassVersion[oldVLen];
            for (int vid = 0; vid < oldVLen; vid++) {
                oldVersions[vid] = ClassVersion.read(reader, res, vid, namesMapping);
            }
            res.oldVersions = oldVersions;
        }

        return res;
    }

    //------------------------------------ Runtime -------------------------------------
    
    public void resolveReferences() {
        // A missing super type id falls back to the root. A missing interface id leaves a null
        // entry in interfaces.
        superType = (EntityType) manager.getTypeById(superTypeId); // resolve super-type
        if (superType == null) superType = manager.getRootType();
        // The definition is linked to its super type's definition, which is null when the super
        // type is the root.
        definition.setSuperDef(superType.getDefinition());
        int ilen = interfaceTypeIds.length;
        interfaces = new EntityType[ilen]; // resolve interface(s)
        for (int i = 0; i < ilen; i++) {
            interfaces[i] = (EntityType) manager.getTypeById(interfaceTypeIds[i]);
        }
    }
    
    @Override
    public Object newInstance() {
        // An enhanced type creates instances through its delegate; otherwise the constructor is
        // found once and reused, and any failure is wrapped with the type name.
        if (hasDelegate()) {
            return delegate.__odbNewInstance();
        }
        if (cachedConstructor == null) {
            cachedConstructor = findConstructor();
        }
        try {
            return TypeHelper.newInstance(cachedConstructor);
        } catch (Throwable e) {
            throw Messages.NEW_INSTANCE_FAILED.create(e, getName());
        }
    }
    
    public void clearObject(Object pm) {
        // An enhanced object clears itself; any other object is handled by members.trackContent.
        if (pm instanceof TrackableUserType) {
            ((TrackableUserType) pm).__odbClear();
        } else {
            members.trackContent(pm);
        }
    }

    @Override
    public void visitRefs(Object pm, OVisitor visitor, int workspaceId) {
        if (members != null) {
            members.visit(pm, visitor, workspaceId);
        }
    }
    
    // Persistable types
    public void writeVersioned(Object pm, long version, ObjectWriter writer) {
        if (writer.shouldValidate()) {
            validateFields(pm);
        }
        // A record starts with a flag byte and then the version only when the version is not 1.
        // For example, version 1 writes byte 0 and version 5 writes byte 1 then packed 5. The type
        // version id and the content follow.
        if (version != 1) {
            writer.writeByte(1 /* notFirstVersion */);
            writer.writePackedLong(version);
        } else {
            writer.writeByte(0 /* notFirstVersion */);
        }
        writer.writeInt(versionId);
        writeFields(pm, writer);
    }
    
    public void writeFields(Object pm, ObjectWriter writer) {
       members.writeContent(pm, hasDelegate(), writer);
    }

    public long readVersioned(Object pm, long ver, ValueReader reader) {
        // The fields are read only when the stored version differs from the caller's. Otherwise
        // the rest of the record is not consumed, and the stored version is returned either way.
        long v = reader.readVersion(reader.readByte());
        if (ver != v) {

            int oldVersionId;
            oldVersionId = reader.readInt();

            if (oldVersionId == versionId) {
                readFields(pm, reader);
                
            } else {

                // A layout id beyond the known versions triggers a reload of old versions from the
                // manager before indexing.
                if (oldVersionId >= oldVersions.length) {
                    refreshVersions();
                }

                oldVersions[oldVersionId].readMembers(pm, reader);
            }
        }
        return v;
    }

    public long readIntoNewInstance(ObjectTracker tracker, long version, ValueReader reader) {
        // Builds an instance through a constructor that takes every declared field, instead of
        // filling an empty instance.
        EntityType type = (EntityType) tracker.getType();
        try {
            long ver = reader.readVersion(reader.readByte());

            int oldVersionId = reader.readInt();

            MemberList fieldDescriptors = (oldVersionId == versionId) ? members.getContentMembers()
                    : oldVersions[oldVersionId].getMembers();
            ObjectMember[] fieldDescriptorEntries = fieldDescriptors.toArray();

            Class pmClass = type.getSysType();
            // The first public constructor is used, and values are passed in declared-field order,
            // so its parameters must follow that order.
            Constructor pmConstructor = pmClass.getConstructors()[0];
            Field[] pmStoredFields = pmClass.getDeclaredFields();
            Object[] pmFieldValues = readFieldValues(pmStoredFields, fieldDescriptorEntries, reader);

            Value oid = tracker.getPrimaryKey();
            int oidIndex = 0;
            for (int idx = 0; idx < pmStoredFields.length; idx++) {
                String name = pmStoredFields[idx].getName();
                // Primary key fields take their values from the tracker's key, not from the
                // record. A composite key is consumed element by element in declared-field order.
                if (members.getMemberByName(name).getMemberDef().isPrimaryKey()) {
                    pmFieldValues[idx] = (oid instanceof ValueArray)
                                             ? ((ValueArray) oid).getElements()[oidIndex++].toObject()
                                             : oid.toObject();
                }
            }

            // In case an old version does not store all class fields, neutralize those not stored
            if (oldVersionId != versionId) {
                // A fresh one-element array of a primitive type holds that type's default, for
                // example 0 for int, so the constructor never receives null for a primitive.
                for (int idx = 0; idx < pmStoredFields.length; idx++) {
                    if (pmFieldValues[idx] == null && pmStoredFields[idx].getType().isPrimitive()) {
                        pmFieldValues[idx] = Array.get(Array.newInstance(pmStoredFields[idx].getType(), 1), 0);
                    }
                }
            }
            
            // In the case of a version field, copy the version
            ObjectMember versionMember = members.getVersionMember();
            if (versionMember != null) { // in case of @Version
                // A version field gets the record's version, which is kept outside the field
                // content.
                int vindex = indexOfField(pmStoredFields, versionMember.getMemberName());
                if (vindex >= 0) {
                    pmFieldValues[vindex] = ver;
                }
            }

            tracker.setObject(pmConstructor.newInstance(pmFieldValues));
            return ver;
            
        } catch (Exception e) {
            throw Messages.RECORD_INSTANTIATION_FAILED.create(e, type.getName());
        }
    }

    static Object[] readFieldValues(Field[] pmStoredFields, ObjectMember[] memberEntries, ValueReader reader) {
        Object[] pmFieldValues = new Object[pmStoredFields.length];
        // Every member is read even when no field matches its name, so the reader stays aligned
        // with the record.
        for (ObjectMember member : memberEntries) {
            int index = indexOfField(pmStoredFields, member.getMemberName());
            Object value = member.getType().readAndAdjust(reader);
            if (index >= 0) {
                pmFieldValues[index] = value;
            }
        }
        return pmFieldValues;
    }
    
    static int indexOfField(Field[] pmStoredFields, String name) {
        // A linear scan by name that returns -1 when nothing matches.
        for (int i = 0; i < pmStoredFields.length; i++) {
            if (pmStoredFields[i].getName().equals(name)) return i;
        }
        return -1;
    }
    
    void refreshVersions() {
        // A fresh manager built from this one supplies the newest list. Only new entries are
        // appended and re-owned by this type, so existing entries are never replaced.
        if (new TypeManager(manager).getTypeById(typeId) instanceof EntityType newType) {
            int oldLen = oldVersions.length;
            int newLen = newType.oldVersions.length;
            if (oldLen < newLen) {
                ClassVersion[] newArr = new ClassVersion[newLen];
                for (int iver = 0; iver < oldLen; iver++) {
                    newArr[iver] = oldVersions[iver];
                }
                for (int iver = oldLen; iver < newLen; iver++) {
                    newArr[iver] = newType.oldVersions[iver];
                    newArr[iver].setOwner(this);
                }
                oldVersions = newArr;
            }
        }
    }
    
    public void readFields(Object pm, ValueReader reader) {
        members.readContent(pm, hasDelegate(), reader);
    }

    @Override
    public void writeStrictly(Object obj, OWriter writer) {
        if (writer.shouldValidate()) {
            validateFields(obj);
        }
        // In the embedded form the version id comes first, then the key members unless that is
        // switched off, then the content. Objects without a tracker mark the writer as
        // untrackable.
        writer.writeInt(versionId);
        if (!skipEmbeddableIdWriting) {
            members.getKeyMembers().writeValues(obj, writer);
        }
        members.writeContent(obj, hasDelegate(), writer);
        if (!(obj instanceof Trackable) || (((Trackable) obj).__odbGetTracker() == null)) {
            writer.setUntrackable();
        }
    }
    
    @Override
    public Object readStrictly(OReader reader) {
        // The instance is pushed onto the reader's embedded stack before its fields are read.
        Object res = newInstance();
        if (!(res instanceof Trackable)) {
            reader.setUntrackable();
        }
        reader.addEmbeddedToStack(res);
        readFieldsVersioned(res, reader);
        // An enhanced embeddable gets an EmptyTracker tied to the owner's tracker, member and
        // dependency flag, when an owner exists.
        if ((delegate != null) && isEmbeddable()) {
            com.fenvedex.spi.Tracker refTracker = reader.getOwnerTracker();
            if (refTracker != null) {
                Trackable t = (Trackable) res;
                t.__odbSetTracker(new EmptyTracker(t, this, refTracker, reader.getOwnerMember(), reader.isDependentMember()));
            }
        }
        return res;
    }
    
    public void readFieldsVersioned(Object obj, OReader reader) {
        int tVersion = reader.readInt();
        // Key members are read before the layout choice, so every version shares the key prefix.
        if (!skipEmbeddableIdReading) {
            members.getKeyMembers().readValues(obj, reader);
        }
        if (tVersion == versionId) {
            members.readContent(obj, hasDelegate(), reader);
        } else {
            oldVersions[tVersion].readMembers(obj, reader);
        }
    }

    @Override
    public Object readAndAdjust(OReader reader) {
        // Values already of this class pass through, and so do enums when the explorer is enabled.
        // Enum types also accept a number or char as an ordinal, or another enum by name or
        // ordinal, as the owning member specifies.
        Object orgObj = reader.readElement();
        if (orgObj == null) {
            return null; // fast path (return immediately)
        }
        if (sysType.isAssignableFrom(orgObj.getClass()) || (TypeManager.explorerEnabled && (orgObj instanceof Enum))) {
            return orgObj; // fast path (return immediately)
        }
        if (isEnum()) {
            if (orgObj instanceof Number) {
                return sysType.getEnumConstants()[((Number) orgObj).intValue()];
            } else if (orgObj instanceof Character) {
                return sysType.getEnumConstants()[((Character) orgObj).charValue()];
            } else if (orgObj instanceof Enum) {
                try {
                    if (((ObjectMember) reader.getOwnerMember()).getMemberDef().isEnumByName()) {
                        return Enum.valueOf(sysType, ((Enum) orgObj).name());
                    } else {
                        return sysType.getEnumConstants()[((Enum) orgObj).ordinal()];
                    }
                } catch (Exception localEnum) {
                    // An enum lookup that fails here yields null without a failure point.
                    return null;
                }
            }
        }
        // Any value that cannot be converted records a failure point and reads as null.
        reader.addFailurePoint();
        return null;
    }
    
    public Object createObjectIdentity(Value oid, ObjectSource source) {
        
        // An entity class in the members takes priority. Next, a long key becomes an OID, and any
        // error in that step falls through to the switch on the key's type code.
        if (members.getEntityClass() != null) {
            return members.createInstance(oid, source);
            
        } else if (getMembers().getKeyMembers().isOidType()) { // OID type?

            try {
                return new OID(getId(), oid.longValue());
            } catch (Throwable t) {
                // continue
            }
        }

        Class sysType = this.sysType;
        // Each listed type code maps to a matching single-field identity class. Code 0 gives null,
        // and any other code wraps the key's object in an ObjectIdentity.
        switch (oid.getTypeCode()) {
            case -25:
                return new StringIdentity(sysType, (String) oid.toObject());
            case -13:
            case -12:
                return new LongIdentity(sysType, oid.longValue());
            case -11:
            case -10:
                return new IntIdentity(sysType, oid.intValue());
            case -9:
            case -8:
                return new ShortIdentity(sysType, (short) oid.intValue());
            case -6:
                return new CharIdentity(sysType, (char) oid.intValue());
            case -5:
            case -4:
                return new ByteIdentity(sysType, (byte) oid.intValue());
            case 0:
                return null;
            default:
                return new ObjectIdentity(sysType, oid.toObject());
        }
    }

    public void validateFields(Object pm) {
        // Every reference member must hold a non-null value; the first null one raises an error
        // naming that member.
        if (members != null) {
            MemberList references = members.getReferenceMembers();
            for (ObjectMember member : references.toArray()) {
                Object val = member.getReferenceValue(pm);
                if (val == null) {
                    throw Messages.NULL_MEMBER.create(member.getMemberName());
                }
            }
        }
    }

    //-------------------------------- Description -----------------------------------
    
    @Override
    public DescNode describe() {
        // The header always lists name, id, version and modification time. Persistable types add
        // their sequence, hierarchy, members, old versions and indexes.
        DescNode res = new DescNode(
                "Type", getName() + " (" + typeId + ")",
                new DescNode("Name", getName()),
                new DescNode("Id", typeId),
                new DescNode("version", versionId),
                new DescNode("Last-Modified", SystemInfo.formatTicks(lastModified))
                );
        if (definition != null) {
            res.add(definition.describe());
        }
        if (isPersistable()) {
            if (identitySeq != null) {
                res.add(new DescNode(
                        "IdentitySeq", null,
                        new DescNode("Name", identitySeq.getName()),
                        new DescNode("SlotId", identitySeq.getSlotIndex()),
                        new DescNode("Interfaces", identitySeq.getInitialValue()),
                        new DescNode("Current", identitySeq.getCurrentValue())));
            }
            if (isEntity()) {
                res.add(new DescNode(
                        "Hierarchy", null,
                        ExplainNodeFactory.typeNode("Super-Type", superTypeId),
                        ExplainNodeFactory.typesNode("Interfaces", interfaceTypeIds),
                        ExplainNodeFactory.typesNode("Sub-Types", includedIds)
                        ));
            }
            if (members != null) {
                res.add(members.describe());
            }
            res.add(ExplainNodeFactory.explainableArrayNode("Old-Versions", oldVersions));
            if (indexSet != null) {
                res.add(indexSet.describe());
            }
        }
        return res;
    }
    
    public DescNode describeRecord(Value key, byte[] data) {
        // The record is parsed with the same header as writeVersioned: version flag and version,
        // then the layout id that selects the members used to describe the fields.
        ValueReader rdr = new ValueReader(manager);
        rdr.setBytes(data);
        long ver = rdr.readVersion(rdr.readByte());
        int vid = rdr.readInt();
        DescNode res = new DescNode(
                "Entity", getName(),
                ExplainNodeFactory.typeNode("Type", typeId),
                new DescNode("Type-Version", vid),
                new DescNode("Key", key),
                new DescNode("Version", ver));
        describeFields(res, vid, rdr);
       return res;
   }
    
    @Override
    public DescNode exposeContent(Object obj, OReader rdr) {
        
        int vid = rdr.readInt();
        DescNode res = new DescNode(
                obj, getName() + " instance",
                ExplainNodeFactory.typeNode("Type", typeId),
                new DescNode("Type-Version", vid));
        // The reader must be a ValueReader for the field description; the layout id is read first,
        // as written by writeStrictly.
        describeFields(res, vid, (ValueReader) rdr);
        return res;
    }

    void describeFields(DescNode res, int vid, ValueReader rdr) {
        MemberList fieldMembers;
        // The current members are used for the current id, and oldVersions otherwise.
        if (vid == versionId) {
            fieldMembers = members.getContentMembers();
        } else {
            fieldMembers = oldVersions[vid].getMembers();
        }
        res.add(fieldMembers.describeValues(rdr));
    }
    
    @Override
    public String describe(Class pmClass) {
        return "type " + getName();
    }

    @Override
    public LogNode newLogNode() {
        LogNode res = new LogNode(getLogNodeName());
        if (definition != null) {
            res.appendChild(definition.toLogNode());
        }
        res.addAttribute("id", typeId);
        // Version, hierarchy, sequence, id lists and old versions are logged only for persistable
        // types and the root.
        if (isPersistable() || isObject()) {
            res.addAttribute("versionId", versionId);
            res.addAttribute("lastModified", lastModified);
            if (superType != null) {
                res.addAttribute("superTypeId", superTypeId);
            }
            if (interfaces.length > 0) {
                res.addAttribute("interfaceTypeIds", new IntArrayList(interfaceTypeIds));
            }
            if (identitySeq != null) {
                res.addAttribute("name", identitySeq.getName());
                res.addAttribute("slotIx", identitySeq.getSlotIndex());
                res.addAttribute("initialValue", identitySeq.getInitialValue());
                res.addAttribute("current", identitySeq.getCurrentValue());
            }
            LogNode typeIds = res.addChild("typeIds");
            typeIds.addAttribute("excluding", new IntArrayList(excludedIds));
            typeIds.addAttribute("including", new IntArrayList(includedIds));
            if (members != null) {
                res.appendChild(members.toLog());
            }
            if (oldVersions.length > 0) {
                LogNode oldVersionsNode = new LogNode("oldVersions");
                for (int i = 0, ilimit = oldVersions.length; i < ilimit; i++) {
                    oldVersionsNode.appendChild(oldVersions[i].toLogNode());
                }
                res.appendChild(oldVersionsNode);
            }
        }
        return res;
    }

    @Override
    public boolean checkFirstByte(int dataFirstByte) { // check that data matches
        // A byte is accepted if it is 0, is 192 or more, or lies between 83 and 126; the root
        // accepts any byte. For example, 100 passes and 150 fails for a non-root type.
        return (dataFirstByte == 0) || (dataFirstByte >= 192) || isObject() || ((dataFirstByte > 82) && (dataFirstByte < 127));
    }
}

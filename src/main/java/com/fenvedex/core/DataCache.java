/*
 * Keeps serialized entity bytes in a size-bounded hash table. Each entry is keyed by an entity
 * type id and a primary key value, and a recency list drives eviction. The cache is exposed
 * through both the JPA Cache and the JDO DataStoreCache interfaces. Writes arrive through putEntry
 * and applyChanges, and evictChanges and the evict methods remove entries. Lookups go through
 * findEntry, which also moves a hit to the most-recently-used position. The TypeManager given to
 * setRegistry maps classes to type ids and answers subtype questions, and most class-based methods
 * return early until it is set.
 */
package com.fenvedex.core;

import com.fenvedex.OID;
import com.fenvedex.spi.OType;

import jakarta.persistence.Cache;
import jakarta.persistence.SharedCacheMode;

import java.util.Collection;

import javax.jdo.datastore.DataStoreCache;
import javax.jdo.identity.SingleFieldIdentity;

public final class DataCache extends BoundedHashCache implements Cache, DataStoreCache {
	
	SharedCacheMode mode = SharedCacheMode.UNSPECIFIED;
	
	TypeManager registry;
	
	/**
	 * Kept equal to maxSize > 0 and mode != NONE, so updateEnabled has to run after each mode
	 * change or lookups use a stale answer.
	 */
	boolean enabled;
	
	public DataCache(long maxSize) {
		super(17, 0.5f, 0, maxSize);
		// A positive limit starts in ALL mode and a limit of 0 or less starts in NONE, so a
		// zero-sized cache is disabled from the start.
		mode = maxSize > 0 ? SharedCacheMode.ALL : SharedCacheMode.NONE;
		updateEnabled();
	}
	
	@Override
	protected HashEntry[] newNodeArray(int size) {
		// Buckets are created as Item arrays so the casts to Item[] in findEntry, removeEntry and
		// removeType hold.
		return new Item[size];
	}
	
	/**
	 * Sets the mode.
	 * 
	 * @param mode the mode to set
	 */
	public void setMode(SharedCacheMode mode) {
		// A null mode is stored as UNSPECIFIED, which counts as enabled; even so, mode ALL with
		// maxSize 0 still leaves enabled false.
		this.mode = mode != null ? mode : SharedCacheMode.UNSPECIFIED;
		updateEnabled();
	}
	
	public void setRegistry(TypeManager registry) {
		this.registry = registry;
	}
	
	void updateEnabled() {
		enabled = maxSize > 0 && mode != SharedCacheMode.NONE;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public SharedCacheMode getMode() {
		return mode;
	}
	
	@Override
	public boolean contains(Class entityClass, Object key) {
		try {
			// Returns false instead of throwing when caching is off or no registry is set.
			if (!enabled || registry == null) {
				return false;
			}
			OType metadata;
			metadata = registry.getTypeOf(entityClass);
			if(!metadata.isEntity()) {
				// Not supported:
				return false;
			}
			EntityMembers members = ((EntityType)metadata).getMembers();
			Value pk;
			// A key already in raw Value form is used as is; anything else goes through the
			// entity's members to build the form that entries are stored under.
			if(key instanceof Value) {
				pk = (Value)key;
			} else {
				// Convert to raw form:
				pk = members.toValues(key);
			}
			// Subtype matching is on, so an entry stored under a subclass's type id is found by
			// its base class, and a hit is also moved to the most-recently-used position.
			Item item = findEntry(metadata.getId(), pk, true);
			return item != null && item.data != null;
		} catch (RuntimeException re) {
			// Runtime failures are rewrapped by the registry's error helper before being rethrown.
			throw registry.getErrors().wrap(re);
		}
	}
	
	@Override
	public void evict(Class entityClass, Object key) {
		try {
			if (!enabled || registry == null) {
				// Nothing to do:
				return;
			}
			OType metadata;
			metadata = registry.getTypeOf(entityClass);
			if(!metadata.isEntity()) {
				// Not supported:
				return;
			}
			// Only the first entry in the key's chain whose type is this class or one of its
			// subtypes is removed.
			EntityMembers members = ((EntityType)metadata).getMembers();
			// Convert to raw form:
			Value pk = members.toValues(key);
			// Attempt to remove the specified entry:
			removeEntry(metadata.getId(), pk, true);
		} catch (RuntimeException re) {
			throw registry.getErrors().wrap(re);
		}
	}
	
	@Override
	public void evict(Class entityClass) {
		try {
			if (!enabled || registry == null) {
				// Nothing to do:
				return;
			}
			OType metadata;
			metadata = registry.getTypeOf(entityClass);
			// Subtypes are always included here, unlike evictAll(Class, boolean), where the caller
			// chooses.
			if(metadata.isEntity()) {
				// Remove all entries of the corresponding type and its subtypes:
				removeType(metadata.getId(), true);
			}
		} catch (RuntimeException re) {
			throw registry.getErrors().wrap(re);
		}
	}
	
	@Override
	public void evictAll() {
		try {
			if (!enabled) {
				// Nothing to do:
				return;
			}
			// Clears the whole table whether or not a registry is set.
			super.clear();
		} catch (RuntimeException re) {
			throw registry.getErrors().wrap(re);
		}
	}
	
	@Override
	public void pin(Object o) {
		// Not supported
	}
	
	@Override
	public void pinAll(Object... os) {
		for(Object o : os) {
			pin(o);
		}
	}
	
	@Override
	public void pinAll(Collection collection) {
		pinAll(collection.toArray());
	}
	
	public void pinAll(Class cls, boolean subclasses) {
		// Not supported
	}
	
	@Override
	public void pinAll(boolean subclasses, Class cls) {
		// The boolean-first overloads only reorder their arguments and delegate to the class-first
		// form.
		pinAll(cls, subclasses);
	}
	
	@Override
	public void unpin(Object o) {
		// Not supported
	}
	
	@Override
	public void unpinAll(Object... os) {
		for(Object o : os) {
			unpin(o);
		}
	}
	
	@Override
	public void unpinAll(Collection collection) {
		unpinAll(collection.toArray());
	}
	
	public void unpinAll(Class cls, boolean subclasses) {
		// Not supported
	}
	
	@Override
	public void unpinAll(boolean subclasses, Class cls) {
		unpinAll(cls, subclasses);
	}
	
	@Override
	public void evict(Object o) {
		try {
			if (!enabled || registry == null) {
				// Nothing to do:
				return;
			}
			if(o instanceof OID) {
				// Remove the specified item:
				OID id = (OID)o;
				// An OID already carries the type id and a numeric object id, and that id is
				// wrapped as a LongValue to form the key.
				removeEntry(id.getTypeId(), new LongValue(id.getObjectId()), true);
			} else if(o instanceof SingleFieldIdentity) {
				SingleFieldIdentity id = (SingleFieldIdentity)o;
				OType metadata = registry.getTypeOf(id.getTargetClass());
				// Identities whose target class is not an entity are ignored.
				if(metadata instanceof EntityType) {
					// Remove the specified item:
					Value pk = ((EntityType)metadata).getMembers().toValues(id.getKeyAsObject());
					removeEntry(metadata.getId(), pk, true);
				}
			} else {
				// Remove by PK:
				OType metadata = registry.getEntityTypeOf(o.getClass(), true);
				// Any other object is treated as an entity instance, and its key is built from the
				// instance through its type's members.
				Value pk = ((EntityType)metadata).getMembers().toValues(o);
				removeEntry(metadata.getId(), pk, true);
			}
		} catch (RuntimeException re) {
			throw registry.getErrors().wrap(re);
		}
	}
	
	@Override
	public void evictAll(Object... os) {
		for(Object o : os) {
			evict(o);
		}
	}
	
	@Override
	public void evictAll(Collection collection) {
		evictAll(collection.toArray());
	}
	
	public void evictAll(Class cls, boolean subclasses) {
		try {
			if (!enabled || registry == null) {
				// Nothing to do:
				return;
			}
			OType metadata;
			metadata = registry.getTypeOf(cls);
			if(metadata.isEntity()) {
				// Remove all entries of the corresponding type, and optionally its subtypes:
				removeType(metadata.getId(), subclasses);
			}
		} catch (RuntimeException re) {
			throw registry.getErrors().wrap(re);
		}
	}
	
	@Override
	public void evictAll(boolean subclasses, Class cls) {
		evictAll(cls, subclasses);
	}
	
	public byte[] getBytes(EntityId id, boolean exactMatch) {
		if(!enabled) {
			return null;
		}
		Item item;
		// exactMatch is passed on as findEntry's matchSubtypes flag, so true lets an entry stored
		// under a subtype of the id's type match.
		item = findByKey(id, exactMatch);
		return item != null ? item.data : null;
	}
	
	Item findByKey(EntityId id, boolean exactMatch) {
		if (!enabled) {
			return null;
		}
		return findEntry(id.getTypeId(), id.getPrimaryKey(), exactMatch);
	}
	
	Item findEntry(int typeId, Value pk, boolean matchSubtypes) {
		synchronized (this) {
			Item[] t = (Item[]) table;
			// Clearing the sign bit keeps the index non-negative: a hash of -5 becomes 2147483643,
			// which gives slot 4 in a table of length 17.
			int index = (pk.hashCode() & 0x7FFFFFFF) % t.length;
			// The scan ends at the first chained entry whose data is null, so later entries in
			// that chain are not checked.
			for (Item x = t[index]; x != null && x.data != null; x = (Item) x.next) {
				if (matchSubtypes ? x.matchesWithRegistry(typeId, pk,
						registry) : x.matchesKey(typeId, pk)) {
					if (x.lru != null) {
						// Move to the most recently used position:
						unlink(x);
						touch(x);
					}
					// Return the item (data):
					return x;
				}
			}
			// No match
			return null;
		}
	}
	
	public void applyChanges(ChangeSet cs, RefValue[] mr) {
		synchronized (this) {
			// Process the added/changed objects:
			for (ValueList list : cs.getLists()) {
				int type = list.getTypeId();
				// Lists with a negative type id are skipped, and each list's records are walked
				// from last to first.
				if (type >= 0) {
					EntityType metadata = (EntityType)registry.getTypeById(type);
					int index = (int)list.size();
					while(index-- > 0) {
						ChangeRecord rec = (ChangeRecord)list.valueAt(index);
						Value key = rec.getOperand();
						// A record with code 4 removes the exact-type entry for a non-null key;
						// every other code stores the record's bytes in place of any cached copy.
						if (rec.getCode() == 4) {
							if(!rec.getOperand().isNull()) {
								removeEntry(type, key, false);
							}
						} else {
							// The record holds the final bytes of the entity:
							putEntry(metadata, key, rec.getData(), false);
						}
					}
				}
			}
			
			// Process memory-reclaimed objects:
			// Attempt to remove each object with the specified PK:
			for (RefValue ref : mr) {
				// Keys of reclaimed objects are removed after the change lists, with exact type
				// matching.
				removeEntry(ref.getType(), ref.getKey(), false);
			}

		}
	}
	
	public synchronized void putEntry(EntityType md, Value key, byte[] data, boolean exists) {

		synchronized (this) {
			if(this.mode != null) {
				// ENABLE_SELECTIVE caches only types whose flag is exactly TRUE, while
				// DISABLE_SELECTIVE skips only types whose flag is exactly FALSE, so a null flag
				// is still cached; any other mode stores everything.
				switch (mode) {
				case ENABLE_SELECTIVE:
					if(md.getEnhancementFlag() != Boolean.TRUE) {
						// Skip this entity
						return;
					}
					break;
				case DISABLE_SELECTIVE:
					if(md.getEnhancementFlag() == Boolean.FALSE) {
						// Skip this entity
						return;
					}
					break;
				default:
				}
			}

			int hash = (key.hashCode() & 0x7FFFFFFF);
			int index = hash % table.length;
			Item x = (Item) table[index];
			int typeId = md.getId();
			// Matching here uses the exact type, so a subtype entry with the same key is left
			// alone and gets its own item.
			while (x != null && !x.matchesKey(typeId, key)) {
				x = (Item) x.next;
			}
			if (x != null) {
				// An existing item with data has its old size subtracted and is unlinked before
				// new bytes replace it; an item without data is refilled unless exists is true.
				if (x.data != null) {
					// Found an exact match on type & PK:
					size -= x.size();
					unlink(x);
				} else if (exists) {
					// NOOP
					return;
				}
				// Reuse
				x.data = data;
			} else {
				// Append a new item:
				x = new Item(typeId, key, data);
				// The slot is computed again from the table length after ensureCapacity, not taken
				// from index.
				ensureCapacity();
				insert(hash % table.length, x);
			}
			// Insert as first item (most recently used):
			touch(x);
			// size is the sum of Item.size over items holding data, and the least recently used
			// items at tail are evicted until it is back within maxSize.
			size += x.size();
			// Apply size limit
			while (size > maxSize) {
				// Limit reached, remove the oldest entry:
				evictOldest(tail);
			}
		}
	}
	
	public void evictChanges(ChangeSet cs, RefValue[] mr) {
		synchronized (this) {
			// Process the added/changed objects:
			for (ValueList list : cs.getLists()) {
				int type = list.getTypeId();
				int index = (int)list.size();
				while(index-- > 0) {
					ChangeRecord rec = (ChangeRecord)list.valueAt(index);
					// Unlike applyChanges, every record with a non-null operand is removed
					// whatever its code, including records in lists with negative type ids.
					if(!rec.getOperand().isNull()) {
						// Existing object (not-inserted):
						removeEntry(type, rec.getOperand(), false);
					}
				}
			}
			
			// Process memory-reclaimed objects:
			// Attempt to remove each object with the specified PK:
			for (RefValue ref : mr) {
				removeEntry(ref.getType(), ref.getKey(), false);
			}
		}
	}
	
	void removeEntry(int typeId, Value key, boolean matchSubtypes) {
		synchronized (this) {
			Item[] t = (Item[]) this.table;
			int index = (key.hashCode() & 0x7FFFFFFF) % t.length;

			Item x = t[index], prev = null;
			// Only the first match is unlinked; count drops for it either way, but the usage list
			// and size change only if it held data, matching how putEntry counts size.
			while (x != null) {
				if (matchSubtypes ? x.matchesWithRegistry(typeId, key,
						registry) : x.matchesKey(typeId, key)) {
					// Remove the item from the hash table
					count--;

					if (prev != null) {
						prev.next = x.next;
					} else {
						t[index] = (Item) x.next;
					}
					if (x.data != null) {
						// Remove from the usage list and update the size:
						unlink(x);
						size -= x.size();
					}
					return;

				} else {
					prev = x;
					x = (Item) x.next;
				}
			}
		}
	}
	
	void removeType(int typeId, boolean matchSubtypes) {
		synchronized (this) {
			Item[] t = (Item[]) this.table;
			int index = t.length;
			while (index-- > 0) {
				Item x = t[index], prev = null;
				while (x != null) {
					if (matchSubtypes ? registry.isSubtypeOf(x.typeId,
							typeId) : typeId == x.typeId) {
						// Remove the item from the hash table
						count--;
						if (x.data != null) {
							unlink(x);
							size -= x.size();
						}

						// After a removal, prev stays on the last kept item and continue skips the
						// advance below, so consecutive matches are all spliced out.
						x = (Item) x.getNext();
						if (prev == null) {
							table[index] = x;
						} else {
							prev.setNext(x);
						}
						continue;
					}
					prev = x;
					x = (Item) x.getNext();
				}
			}
		}
	}
	
	@Override
	public <T> T unwrap(Class<T> cls) {
		throw new UnsupportedOperationException();
	}
	
	static final class Item extends CacheNode {
		
		final int typeId;
		final Value value;
		byte[] data;
		
		public Value getValue() {
			return value;
		}
		
		Item(int typeId, Value value, byte[] data) {
			this.typeId = typeId;
			this.value = value;
			this.data = data;
		}
		
		@Override
		public boolean equals(Object o) {
			Item x = (Item) o;
			return value.equals(x.value) && typeId == x.typeId;
		}
		
		@Override
		public int hashCode() {
			// The hash depends on the key only, so a type and its subtypes with equal keys share a
			// chain, which lets matchesWithRegistry find them.
			return value.hashCode();
		}
		
		@Override
		public boolean matchKey(Object o) {
			// Not used.
			throw new InternalException();
		}
		
		boolean matchesWithRegistry(int typeId, Value value,
				TypeManager registry) {
			return this.value.equals(value)
					&& registry.isSubtypeOf(this.typeId, typeId);
		}
		
		boolean matchesKey(int typeId, Value value) {
			return this.typeId == typeId && this.value.equals(value);
		}
		
		@Override
		public int size() {
			// For example, 100 data bytes under a key whose byteSize is 20 count as 168 against
			// maxSize.
			return 48 + data.length + value.byteSize(); // Fixed overhead + data array + key size
		}
		
		@Override
		public String toString() {
			return typeId + ":" + value;
		}
	}
}

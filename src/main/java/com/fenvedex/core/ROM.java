package com.fenvedex.core;

/**
 * The root entities container used internally by a session. 
 */
public final class ROM extends WriteContext {

	final ObjectContainer database;
	final ObjectHashMap roots;
	final ObjectHashSet tombstones;
	Object foundValue;
	
	/**
	 * Creates a new root entities map.
	 */
	public ROM(final ObjectContainer database) { 
		this.roots = new ObjectHashMap(11, 0.5f);
		this.tombstones = new ObjectHashSet(11, 0.5f);
		this.database = database;
	}

	public boolean hasRoots() {
	
		// Pending deletions count as well, so a session that only removed roots still has
		// something to write.
		return !roots.isEmpty() || !tombstones.isEmpty();
	}
	
	public void addRoot(final Object root, final String name) {
		
		if (name == null)
			throw new NullPointerException("Root name cannot be null");
		
		// A name is taken if it is already a pending root, or if it was not tombstoned in this
		// transaction and the store refuses the non-exclusive name lock; a tombstoned name can be
		// reused without locking again.
		if (roots.get(name) != null ||		// Root with this name already available 
				!tombstones.contains(name) && 	// Wasn't deleted 
				!database.getStorage().lockObject(database.getSessionId(), name, database.getTransactionId(), false))
			throw Messages.ROOT_EXISTS.create(name); // Name is not unique
		
		roots.put(name, root);
	}
	
	public void removeRoot(final String name) {
		
		final StorageEngine storage = database.getStorage();		
		
		// Remove root if recently added
		if (roots.remove(name) != null)
			// Remove root from unique index and release
			storage.dropIndex(name);
		
		// Otherwise, file tombstone to later resolve removal
		else if (tombstones.contains(name) || 
				!storage.lockObject(database.getSessionId(), name, database.getTransactionId(), true))
			throw Messages.ROOT_NOT_FOUND.create(name);
		else 
			tombstones.add(name);		
	}
	
	public void writeRoots(final EntityVectorContext sink, final ObjectWriter writer) {
		
		final EntityType entityType = database.getTypeManager().getRootType();
				
		// Add entries for new roots
		if (!roots.isEmpty()) {
			final HashIterator i = new HashIterator(roots);
			ObjectHashMap.PropertyEntry e;
			StringValue name;
			while ((e = (ObjectHashMap.PropertyEntry)i.next()) != null) { 
				name = StringValue.of((String)e.key); 
				// The writer is rewound for each root so every record holds only that root's
				// serialized value.
				writer.setPosition(0);
				writer.writeElement(entityType, e.value);
				sink.add(-2, new ChangeRecord(3, name, 0L, writer.toByteArray()), false);
			}
		} 
		
		// Add entries for deleted roots
		if (!tombstones.isEmpty()) {
			final String[] names = new String[tombstones.getSize()];
			tombstones.copyKeys(names);
			// Tombstones are copied to an array first so the set is not iterated while the sink is
			// fed.
			for (final String name : names)
				sink.add(-2, new ChangeRecord(4, StringValue.of(name), 0L, null), true); 
		}		
	}
	
	public void collectRootNames(final StorageEngine storage) {
		
		// Pass the names of new roots to the store
		if (!roots.isEmpty()) {
			final String[] ids = new String[roots.getSize()];
			roots.copyKeys(ids);
			storage.removeNames(ids);
		}
		
		// Pass the names of deleted roots to the store
		if (!tombstones.isEmpty()) {
			final String[] ids = new String[tombstones.getSize()];
			tombstones.copyKeys(ids);
			storage.removeNames(ids);
		}		
	}
	
	public void clear() {
		
		roots.clear();		
		tombstones.clear();							
	}

	/**
	 * Returns a root entity.
	 */
	public Object getRoot(final String name) {

		Object val = roots.get(name);
		if (val != null)
			return val;
		
		// A tombstoned name is gone for this transaction even if the store still holds it.
		if (!tombstones.contains(name)) {
			// Reset before the lookup so a miss is not masked by the value left from an earlier
			// call; acceptValue sets it when the store finds the entry.
			foundValue = null;
			database.getStorage().putValue(KeyChain.MINUS_TWO, StringValue.of(name), this);
			if (foundValue != null) {
				// The entities that the value references are loaded before it is returned:
				database.flushLoads();
				return foundValue;
			}
		}

		throw Messages.ROOT_NOT_FOUND.create(name);
	}
	
	@Override
	public long getTransactionId() { 
		
		return database.getTransactionId(); 
	}
	
	@Override
	public int getTypeCode() {
		
		// The lock of the lookup, as the loads of the session take it: 4 (shared) under auto-lock,
		// -1 (none) otherwise.
		if (database.isAutoLock())
			return 4;
		else
			return -1;
	}
	
	@Override
	public SessionId getSessionId() {
		
		return database.getSessionId(); 
	}
	
	@Override
	public int getContextId() {
		
		return database.getLoader().getContextId(); 
	}
	
	@Override
	public ByteReader createReader() {
		
		final ValueReader reader = new ValueReader(database, true); 
		reader.setOwnerTracker(new ENT(null, null));
		
		return reader;
	}
	
	/**
	 * Callback from the store, receives the root value that was found.
	 */
	@Override
	public void acceptValue(final int seqno, final Value valueRef, final ByteReader reader) {
		
		foundValue = ((ValueReader) reader).readElement();	
	}
}

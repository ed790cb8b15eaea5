/*
 * Cascades a persist across an object graph: each entity reached is persisted into the target
 * state list at the visitor's depth, and a container accepted by the visit filter has its children
 * visited. In immediate mode the entity is persisted but its children are not visited here.
 */
package com.fenvedex.core;

import com.fenvedex.spi.OType;
import com.fenvedex.spi.Tracker;

public final class CascadePersistVisitor extends TypeVisitor {
	
	final ObjectManager manager;
	final EntityStateList state;
	final int depth;
	boolean immediate;	
	LogChannel log;
	
	public CascadePersistVisitor(ObjectManager manager, int flags, EntityStateList state, int depth, boolean immediate) {
		super(manager.getTypeManager(), flags, true, true);
		this.manager = manager;
		this.state = state;
		this.depth = depth;
		this.immediate = immediate;
		this.log = this.manager.getConfig().getLogger("entity.persist.cascade");
	}
	@Override
	public void visit(Object value) {
		OType type = typeManager.getTypeOfInstance(value);
		log.debug("cascading persistence from an instance of " + value.getClass().getName() + " (" + type.getName() + ")");
		if (type.isEntity()) {
			if (immediate) {
				 manager.persistEntity(value, state, depth);	
			}
			else {
				Tracker tracker =  ObjectContainer.getTracker2(value);
				// Without an EntityId tracker the instance is treated as new and is always
				// persisted.
				if (tracker != null && tracker instanceof EntityId) {
					EntityId id = (EntityId) tracker;
					EntityStateList actState = id.getState();				
					// The lists are compared by identity. A match with the target list, or an
					// optimistic list that is not removed, means the entity is already handled, so
					// its children are not walked.
					if (actState == state) {
						// already in this state - nothing to do						
						return;
					}
					else if (actState.isOptimistic() && !actState.isRemoved()) {
						// already in another optimistic state - nothing to do
						return;
					}
					else {
						log.debug("cascading from an instance in state " + actState);						
					}
				}
				else {
					log.debug("cascading from a new instance");
				}
				manager.persistEntity(value, state, depth);
				visitChildren(value, type);
			}			
		}
		else if (type.isContainer() && visitFilter.accept(value)) { 
			log.debug("cascading from collection");
			visitChildren(value, type);
		}
	}
}

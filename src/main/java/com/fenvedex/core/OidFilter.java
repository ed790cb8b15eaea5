/*
 * Yields the identity of a query value: the register is copied as is in id mode, otherwise it is
 * built from the tracked object's entity type and primary key.
 */
package com.fenvedex.core;

import com.fenvedex.spi.Tracker;

public class OidFilter extends BaseNode {

	boolean useId;

	public OidFilter(Token fieldName, QueryNode final_) {
		super(fieldName, final_);
		resultClass = final_.getType();
	}
	
	public final void enableIdMode() {
		useId = true;
	}
	
	// execute:
	
	@Override
	protected void evaluate(RegisterField reg) {
		if (useId) {
			copyFrom(reg);
		} else {
			Object obj = reg.getObject();
			ObjectSource ors = program.getSource();
			Tracker tracker = ors.getTracker(obj);
			// An object that the program's source does not track has no identity, so the result is
			// null.
			if (tracker == null) {
				setNull();
			} else {
				setObject(((EntityType) tracker.getType()).createObjectIdentity(tracker.getPrimaryKey(), ors));
			}
		}
	}
	
	@Override
	String getNodeName() {
		return "oid";
	}
}

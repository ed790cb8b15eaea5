package com.fenvedex.core;

import com.fenvedex.spi.Tracker;

/**
 * Query node that yields an object's oid, either from the raw register value or from its tracker.
 */
public class OidFilter extends BaseNode {

	boolean useId;

	public OidFilter(Token fieldName, QueryNode final_) {
		super(fieldName, final_);
		resultType = final_.getResultType();
	}
	
	public final void enableIdMode() {
		useId = true;
	}
	
	// execute:
	
	@Override
	public void load(Register reg) {
		if (useId) {
			setRawValue(reg.getRawValue());
		} else {
			Object obj = reg.getObject();
			ObjectSource ors = queryContext.getObjectSource();
			Tracker tracker = ors.getTracker(obj);
			// Objects unknown to the object source produce null rather than an error.
			if (tracker == null) {
				setNull();
			} else {
				setValue(((EntityType) tracker.getType()).createObjectIdentity(tracker.getPrimaryKey(), ors));
			}
		}
	}
	
	@Override
	String keyName() {
		return "oid";
	}
}

package com.fenvedex.core;

import com.fenvedex.spi.TrackableSysType;
import com.fenvedex.spi.Tracker;

import javax.jdo.FetchPlan;

/**
 * Services used by the value reading mechanism.
 */
public interface ObjectSource {

    /**
     * Returns the type manager.
     */
    TypeManager getTypeManager();

    /**
     * Returns a RefValue instance for the specified object.
     */
    RefValue getRecord(Object pojo);

    /**
     * Returns the associated tracker for the specified pojo.
     */
    Tracker getTracker(Object pojo);

    /**
     * Returns the object instance for the specified persistent record.
     */
    Object readRecord(RefValue record, boolean isProxy, boolean isBeforeImage, ValueReader loader, FetchPlan plan, int depth);

    /**
     * No documentation is given; index and inner are passed through to the implementation.
     */
    Object readField(int index, Value value, boolean inner);

    /**
     * Returns an object of the specified type, read from the specified value.
     */
    Object readValue(int typeID, Value value);

    /**
     * Attaches the specified trackable element to this context.
     */
    void addTrackable(TrackableSysType trackable);

    /**
     * Runs the loads that are pending (requested while reading).
     */
    void flushLoads();

}

package com.fenvedex.core;

/**
 * Identifies the session on whose behalf the storage works, e.g. as the owner of the locks it
 * takes. Two ids are the same session only when they are the same object.
 */
public final class SessionId {
}

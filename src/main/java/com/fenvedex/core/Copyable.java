package com.fenvedex.core;

/**
 * An object that can make an independent copy of itself, e.g. a hash entry that must not share its
 * chain link with the table it was taken from.
 */
public interface Copyable {

   /**
    * The copy and this object must not affect each other once the copy is made.
    */
   Object copy();

}

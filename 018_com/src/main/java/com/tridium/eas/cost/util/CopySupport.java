package com.tridium.eas.cost.util;

/**
 * Interface designating a class as providing support for copying.
 * The classes returned by this method should not hold any references to
 * the class from which it was copied.
 */
public interface CopySupport
{
    /**
     * Create a new copy of this object which is separate from this object.
     * @return a copy of this object.
     */
    public Object newCopy();
}

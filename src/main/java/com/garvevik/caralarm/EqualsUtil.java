package com.garvevik.caralarm;

public final class EqualsUtil
{
    /**
     * Null-safe equality: two nulls are equal, a null and a value are not.
     */
    public static boolean equal(Object a, Object b)
    {
        return (a == null) ? (b == null) : a.equals(b);
    }
}

package com.garvevik.caralarm;

/**
 * A cache load that waits for the cache service connection.
 */
public class CacheLoadRequest
{
}

package com.garvevik.caralarm;

/**
 * How remote tracks are played: streamed from their address, or downloaded to the cache first.
 */
public enum StreamingMode
{
    STREAM, DOWNLOAD
}

package com.garvevik.caralarm;

/**
 * SKELETON (issue 5).
 */
public class SoundboardService extends AudioService
{
}

package com.garvevik.caralarm;

/**
 * The player that the soundboard screen binds; its actions carry the soundboard prefix.
 */
public class SoundboardService extends AudioService
{
    @Override
    protected String getActionPrefix()
    {
        return "com.garvevik.caralarm.soundboard.action.";
    }
}

package com.garvevik.caralarm;

/**
 * Holds a task meant to run at a steady beat, such as the blinking time label.
 */
public class Ticker
{
    final Runnable task;

    public Ticker(Runnable task)
    {
        this.task = task;
    }
}

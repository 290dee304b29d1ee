/*
 * Logging callback: a plain message, or a message, a throwable or both with an integer level.
 */
package com.valbelio.ant.core;

public interface AntLogger
{
    public void log(String message);
    
    public void log(String message, int msgLevel);

    public void log(final Throwable exception, int msgLevel);
    
    public void log(String message, Throwable exception, int msgLevel);
}

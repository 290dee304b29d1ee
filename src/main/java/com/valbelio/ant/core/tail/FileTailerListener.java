/*
 * Gets each tailed line; throwing StopTailingException skips the later listeners for that line.
 */
package com.valbelio.ant.core.tail;

import java.io.File;

public interface FileTailerListener
{
    public void newFileLine(final File file, final String fileLine) throws StopTailingException;
}

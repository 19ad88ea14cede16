package app.util;

import arc.ChunkProcessor;

/**
 * The compile progress callback under the name the app classes use.
 */
public interface ProgressMonitor extends ChunkProcessor {
}

package app.util;

import arc.CompileCallback;

/**
 * The compile cursor under the name the app classes use.
 */
public interface FileCursor extends CompileCallback {
}

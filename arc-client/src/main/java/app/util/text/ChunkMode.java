package app.util.text;

/**
 * How a chunk builder joins its parts.
 */
public interface ChunkMode {
}

package arc;

/**
 * The big-endian codec under the name the archive readers call it by.
 */
public class ByteUtils extends ByteCodec
{
}

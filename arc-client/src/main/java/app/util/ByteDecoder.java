package app.util;

import arc.ByteCodec;

/**
 * The big-endian codec under the name the response reader calls it by.
 */
public class ByteDecoder extends ByteCodec
{
}

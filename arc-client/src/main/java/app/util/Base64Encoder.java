package app.util;

import arc.Base64Util;

/**
 * Base64Util under this package's name.
 */
public class Base64Encoder extends Base64Util
{
}

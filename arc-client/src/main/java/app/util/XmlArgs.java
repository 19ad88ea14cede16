package app.util;

import arc.ServiceArgs;

/**
 * The argument builder under the name the app classes use.
 */
public class XmlArgs extends ServiceArgs
{
}

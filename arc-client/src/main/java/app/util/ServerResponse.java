package app.util;

import arc.QueryResult;

/**
 * A server's response as a ResponseHandler receives it: arc.QueryResult under the app name.
 */
public class ServerResponse extends QueryResult
{
}

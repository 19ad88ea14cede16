/*
 * Builds one log line from a pooled builder: an optional "[thread-id name]:" part, an optional
 * "prefix:", a timestamp from Clock.now(), the level name and the message, joined by colons.
 */
package arc;

import java.text.SimpleDateFormat;

public class LogFormatter
{
	private static boolean[] levelEnabled = new boolean[]{
		true, true, true, true, true, true, true, true, true
	};
	
	public static String format(
		int level, String prefix, String postFix, boolean includeThreadInfo)
	{
  	LogBuilder b = BuilderPool.acquire();
  	try
  	{
  		if (includeThreadInfo)
  		{
  			Thread t = Thread.currentThread();
  			b.append("[");
  			b.append(Long.valueOf(t.getId()));
  			b.append(" ");
  			b.append(t.getName());
  			b.append("]");
  			b.append(":");
  		}
  	  
  	  if (prefix != null)
  	  {
  	    b.append(prefix);
  	    b.append(":");
  	  }
  	  
  	  // A fresh SimpleDateFormat is made on each call, since instances are not thread-safe and
  	  // this static method can run on many threads at once.
  	  String timestamp = new SimpleDateFormat(
  	    "dd-MMM-yyyy HH:mm:ss.SSS").format(Clock.now());
  	  b.append(timestamp);
  		b.append(":");
  		
  	  b.append(levelName(level));
  	  
  		b.append(":");
  	  b.append(postFix);  	  
  	  return b.toString();
  	}
  	finally
  	{
  		BuilderPool.release(b);
  	}
	}
	
	private static String levelName(int level)
	{
		// Levels 0 to 8 map to fixed names; level 2 with prefix "net" gives
		// "net:<timestamp>:WARN:<message>", and any other number prints UNKNOWN.
		switch (level)
		{
		case 1:
			return "ERROR";
		case 2:
			return "WARN";
		case 3:
			return "INFO";
		case 4:
			return "IN";
		case 5:
			return "OUT";
		case 8:
			return "DEBUG";
		case 0:
			return "AUTH";
		case 7:
			return "NESTED";			     			  			
		case 6:
			return "EXEC-TIME";
		default:
			return "UNKNOWN";
		}
		
		
	}
}

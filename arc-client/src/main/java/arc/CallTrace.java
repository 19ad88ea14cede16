/*
 * Keeps a stack of TraceFrame records and renders it newest first, one frame per line, the first
 * indented and each later one prefixed with "called by:".
 */
package arc;

import java.util.Stack;

public class CallTrace
{
  private Stack<TraceFrame> frames = new Stack<TraceFrame>();
  
  /**
   * Snapshots the frames under the lock so formatting runs on a copy; null signals that there are
   * no frames, which leaves the output empty.
   */
  private synchronized Stack<TraceFrame> copyFrames()
  {
  	if (frames.isEmpty())
  		return null;
  	
  	Stack<TraceFrame> result = new Stack<TraceFrame>();
    for (TraceFrame frame : frames)  	
			result.push(frame);
  	return result;
  }
  
	public String toString()
	{
	  StringBuffer buffer = new StringBuffer(512);
	  appendTo(buffer);	  
	  return buffer.toString();
	}

  public void appendTo(StringBuffer buffer)
  {
    Stack<TraceFrame> stack = copyFrames();
    
    if (stack == null)
  		return;
    
    boolean first = true;
    
    for (int idx = stack.size() - 1; idx >= 0; --idx)
    {
  		TraceFrame frame = stack.get(idx);
  		
  		if (first)
  		{
        buffer.append("            ");
  			first = false;
  		}
  		else
  		{
        buffer.append("\n  called by: ");
  		}
  		
  		buffer.append(frame.toString());
    }
  }
}

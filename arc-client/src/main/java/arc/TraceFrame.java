/*
 * Records a label, a subject and the creation time, and describes them with how long ago the frame
 * was made.
 */
package arc;

import java.text.NumberFormat;

class TraceFrame
{
	private String label;
	private Object subject;
	private long timestamp;

	/**
	 * A frame for the label and subject, recorded now.
	 */
	TraceFrame(String label, Object subject)
	{
		this.label = label;
		this.subject = subject;
		this.timestamp = Clock.currentMillis();
	}
	
	public String getLabel()
	{
		return label;
	}

	public Object getSubject()
	{
		return subject;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

  public String toString()
  {
  	return describe(Clock.currentMillis());
  }

  public String describe(long now)
  {
    NumberFormat fmt = NumberFormat.getNumberInstance();
  	fmt.setMaximumFractionDigits(3);
    // Age in seconds with at most three decimals in the default locale's number format: made at
    // 1000 ms and described at 3500 ms, it gives "2.5 sec(s) ago: label: subject".
    double sec = (now - getTimestamp()) / 1000d;
    
    StringBuffer buffer = new StringBuffer(128);
    buffer.append(fmt.format(sec));
    buffer.append(" sec(s) ago: ").append(getLabel()).append(": ");
    buffer.append(getSubject());
    
    return buffer.toString();
  }
}

package arc;

/**
 * A text builder for log lines, as handed out by BuilderPool.
 */
public interface LogBuilder
{
	/**
	 * Values are appended as text; toString gives the built line.
	 */
	void append(Object value);

	void append(String str);
}

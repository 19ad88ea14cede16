package arc;

import app.util.OutputFilter;

import java.io.OutputStream;

/**
 * The output filter under the names the arc classes call it by: setThrottle is configure and
 * drain is finish.
 */
public class ThrottledOutput extends OutputFilter
{
  public ThrottledOutput(OutputStream out)
  {
    super(out);
  }

  public ThrottledOutput(CancelCheck cancel, OutputStream out, long throttle, boolean drain)
  {
    super(cancel, out, throttle, drain);
  }

  /**
   * Lets the cancel check, throttle and drain flag be set after construction.
   */
  public void setThrottle(CancelCheck cancel, long throttle, boolean drain)
  {
    configure(cancel, throttle, drain);
  }

  public void drain()
  {
    finish();
  }
}

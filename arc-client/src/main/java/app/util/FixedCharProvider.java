/*
 * Supplies the same shared one-character array to every caller of getChars.
 */
package app.util;

public class FixedCharProvider implements CharArraySource
{
  private static final char[] defaultSecret = new char[]{'z'};

  @Override
  public char[] getChars()
  {
    return defaultSecret;
  }
}

/*
 * Supplies the array passed to its constructor, the same array rather than a copy.
 */
package app.util;

public class CharArrayProvider implements CharArraySource
{

  private char[] secret;

  public CharArrayProvider( char[] secret )
  {
    this.secret = secret;
  }


  @Override
  public char[] getChars()
  {
    return secret;
  }
}

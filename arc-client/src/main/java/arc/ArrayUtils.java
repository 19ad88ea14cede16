/*
 * Gives an array's length, treating a null array as empty.
 */
package arc;

public class ArrayUtils
{
  public static int lengthOf(Object[] array)
  {
    if (array == null)
    {
      return 0;
    }
    else
    {
      return array.length;
    }
  }
}

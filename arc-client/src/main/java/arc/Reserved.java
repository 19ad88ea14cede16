package arc;

/**
 * Reserved object.
 *
 */
public class Reserved {

}

package arc;

/**
 * What an archive term does with the archives it writes; an action set on an item's info wins
 * over the term's.
 */
public interface Action {
}

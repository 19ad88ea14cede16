/*
 * Callback that receives a single selected item of type T.
 */
package arc.mf.client.util;

public interface MultiItemListener<T> {

    void selected(T item);

}

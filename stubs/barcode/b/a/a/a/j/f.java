/*
 * Stand-in for the outside barcode library: a tracker of one detected item. c is called when the
 * item is first seen; subclasses act on it.
 */
package b.a.a.a.j;

public class f<T> {

    public void c(int id, T item) {
    }
}

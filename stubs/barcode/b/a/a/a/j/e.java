/*
 * Stand-in for the outside barcode library: the processor of a detector's results. Each item that
 * was not in the previous frame gets a new tracker from the factory, told of it once, so a code
 * held before the camera counts once.
 */
package b.a.a.a.j;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class e<T> {

    private final b_2<T> factory;
    private Set<T> previous = new HashSet<T>();
    private int nextId;

    private e(b_2<T> factory) {
        this.factory = factory;
    }

    void receiveDetections(List<T> items) {
        Set<T> current = new HashSet<T>();
        for (T item : items) {
            if (current.add(item) && !previous.contains(item)) {
                factory.a(item).c(nextId++, item);
            }
        }
        previous = current;
    }

    public static class a_2<T> {
        private final b_2<T> factory;

        public a_2(b_2<T> factory) {
            this.factory = factory;
        }

        public e<T> a() {
            return new e<T>(factory);
        }
    }

    /**
     * Makes the tracker for a newly seen item.
     */
    public interface b_2<T> {
        f<T> a(T item);
    }
}

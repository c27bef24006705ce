/*
 * Copies a collection's elements into an array by walking its iterator, so a collection whose size
 * changes during the walk still yields exactly the elements seen. Both methods start from the
 * reported size, grow the array by about half when more elements arrive, and trim it when fewer
 * do.
 */
package app.util

internal object CollectionArrays {
    private val EMPTY = arrayOf<Any?>()
    @JvmStatic
    fun toArray(c: Collection<*>): Array<Any?> {
        val s = c.size
        if (s == 0) return EMPTY
        val i = c.iterator()
        if (!i.hasNext()) return EMPTY
        var elements = arrayOfNulls<Any>(s)
        var index = 0
        while (true) {
            elements[index++] = i.next()
            if (index >= elements.size) {
                if (!i.hasNext()) return elements
                // Grow by about half; on overflow fall back to the largest allowed size
                var newSize = index * 3 + 1 ushr 1
                // Example: index 4 gives 13 ushr 1 = 6.
                if (newSize <= index) {
                    if (index >= 2147483645) throw OutOfMemoryError()
                    newSize = 2147483645
                }
                elements = elements.copyOf(newSize)
            } else if (!i.hasNext()) {
                return elements.copyOf(index)
            }
        }
    }

    @JvmStatic
    fun toArray(c: Collection<*>, a: Array<Any?>): Array<Any?> {
        val s = c.size
        if (s == 0) {
            // For an empty collection, a is returned with slot 0 nulled to mark the end.
            if (a.isNotEmpty()) a[0] = null
            return a
        }
        val i = c.iterator()
        if (!i.hasNext()) {
            if (a.isNotEmpty()) a[0] = null
            return a
        }
        var elements = a
        // When a is too small, a new array of its component type and the reported size is made;
        // otherwise a is filled in place.
        if (s > elements.size) elements = java.lang.reflect.Array.newInstance(elements.javaClass.componentType, s) as Array<Any?>
        var index = 0
        while (true) {
            elements[index++] = i.next()
            if (index >= elements.size) {
                if (!i.hasNext()) return elements
                // Grow by about half; on overflow fall back to the largest allowed size
                var newSize = index * 3 + 1 ushr 1
                if (newSize <= index) {
                    if (index >= 2147483645) throw OutOfMemoryError()
                    newSize = 2147483645
                }
                elements = elements.copyOf(newSize)
            } else if (!i.hasNext()) {
                // When a was filled in place with room left, a null after the last element marks
                // the end and a is returned.
                if (elements === a) {
                    a[index] = null
                    return a
                }
                return elements.copyOf(index)
            }
        }
    }
}

/*
 * Checks that both toArray forms size the result by what the iterator yields, not by the reported
 * size. A supplied array is either filled in place or replaced by a new array of its component
 * type.
 */
package app.util

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class CollectionArraysTest {
    /** A collection whose size differs from what its iterator yields, as one that changes while it is copied. */
    private class Shifting(override val size: Int, private val items: List<Any?>) : AbstractCollection<Any?>() {
        override fun iterator() = items.iterator()
    }

    @Test
    fun toArrayFollowsTheIteratorRatherThanTheSize() {
        assertArrayEquals(arrayOf("a", "b"), CollectionArrays.toArray(listOf("a", "b")))
        // A size of 3 with one item gives a one-element array, and a size of 1 with four items
        // grows to four.
        assertArrayEquals(arrayOf("a"), CollectionArrays.toArray(Shifting(3, listOf("a"))))
        assertArrayEquals(arrayOf(1, 2, 3, 4), CollectionArrays.toArray(Shifting(1, listOf(1, 2, 3, 4))))
        assertEquals(0, CollectionArrays.toArray(Shifting(2, emptyList())).size)
    }

    @Test
    fun toArrayIntoAnArrayMarksTheEndOrMakesOneOfTheSameType() {
        // This array is longer than the collection, so the items fill the front, the next slot
        // becomes null and the rest keep "x".
        val long = arrayOf<Any?>("x", "x", "x", "x")
        assertSame(long, CollectionArrays.toArray(listOf("a", "b"), long))
        assertArrayEquals(arrayOf("a", "b", null, "x"), long)
        assertSame(long, CollectionArrays.toArray(emptyList<Any>(), long))
        assertNull(long[0])

        @Suppress("UNCHECKED_CAST")
        val made = CollectionArrays.toArray(listOf("a", "b"), arrayOfNulls<String>(1) as Array<Any?>)
        assertArrayEquals(arrayOf("a", "b"), made)
        assertEquals(String::class.java, made.javaClass.componentType)
        assertArrayEquals(arrayOf("a"), CollectionArrays.toArray(Shifting(3, listOf("a")), arrayOfNulls(1)))
        assertArrayEquals(arrayOf(1, 2, 3), CollectionArrays.toArray(Shifting(2, listOf(1, 2, 3)), arrayOfNulls(2)))
    }
}

/*
 * Tests that LineIterator splits on \n, \r and \r\n, and that SerializablePattern still matches
 * after a Java serialization round trip.
 */
package app.text

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

class TextTest {

    private fun lines(text: String) = LineIterator(text).asSequence().toList()

    @Test
    fun splitsLines() {
        // Empty text gives one empty line rather than none.
        assertEquals(listOf(""), lines(""))
        assertEquals(listOf("a", "b", "c", "d"), lines("a\nb\rc\r\nd"))
        // \r\n is one break, so "\r\n\n" has two breaks and three empty lines.
        assertEquals(listOf("", "", ""), lines("\r\n\n"))
        // A trailing \r still ends a line, which leaves an empty last line.
        assertEquals(listOf("a", ""), lines("a\r"))
    }

    @Test
    fun patternSurvivesSerialization() {
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).apply { writeObject(SerializablePattern("a\\d+")); flush() } }
        val copy = ObjectInputStream(ByteArrayInputStream(bytes.toByteArray())).readObject() as SerializablePattern
        assertTrue(copy.pattern.matcher("a42").matches())
    }
}

/*
 * Checks TextFormat's string helpers on a builder made by newBuilder. The label of a RecyclerView
 * with no adapter starts with the prefix, a space and the class name, and shows adapter:null.
 * appendSeparated joins its parts with the separator char. concat writes null as "null".
 */
package util.text

import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TextFormatTest {
    @Test
    fun helpersJoinAndAppendToTheBuilder() {
        val builder = TextFormat.newBuilder("list")
        val label = TextFormat.appendViewLabel(RecyclerView(RuntimeEnvironment.getApplication()), builder)
        assertTrue(label, label.startsWith("list androidx.recyclerview.widget.RecyclerView{") && label.contains("adapter:null"))
        assertEquals(label, builder.toString())
        TextFormat.appendSeparated(builder.clear(), "<", '/', "a")
        assertEquals("</a", builder.toString())
        assertEquals("a1", TextFormat.concatInt("a", 1))
        assertEquals("nullb", TextFormat.concat(null, "b"))
    }
}

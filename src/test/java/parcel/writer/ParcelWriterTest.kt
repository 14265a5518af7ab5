/*
 * Writes two entries through one ParcelWriter, then reads them back with a second writer on the
 * same parcel. It checks that hasKey finds present ids and leaves the parcel at their data, and
 * reports absent ones as missing. It also checks that fork() bounds the child by the current
 * position and the reader's pos.
 */
package parcel.writer

import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParcelWriterTest {
    @Test
    fun entriesAreFoundByIdAndAForkStartsWhereTheReaderIs() {
        val parcel = Parcel.obtain()
        val writer = ParcelWriter(parcel)
        writer.beginEntry(1)
        parcel.writeInt(11)
        // Entry 1 is never finished explicitly; beginning entry 3 closes it.
        writer.beginEntry(3)
        parcel.writeString("three")
        writer.finishEntry()
        // 12 is the 4 bytes of the int 11 plus an 8-byte header.
        parcel.setDataPosition(0)
        assertEquals(12, parcel.readInt()) // size of entry 1, its header included

        parcel.setDataPosition(0)
        val reader = ParcelWriter(parcel)
        assertTrue(reader.hasKey(1))
        assertEquals(11, parcel.readInt())
        assertFalse(reader.hasKey(2))
        assertTrue(reader.hasKey(3))
        assertEquals("three", parcel.readString())
        assertFalse(reader.hasKey(4))
        val child = reader.fork() as ParcelWriter
        assertEquals(parcel.dataPosition(), child.start)
        assertEquals(reader.pos, child.limit)
        parcel.recycle()
    }
}

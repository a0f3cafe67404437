/*
 * Checks under Robolectric that a ParcelImpl writing numbered fields into an Android Parcel lets a
 * second ParcelImpl over the same bytes seek to each field by number, in any order, and report
 * false for an absent one.
 */
package app.parcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelImplTest {

    @Test
    public void fieldsWrittenAreFoundByIdInAnyOrder() {
        Parcel parcel = Parcel.obtain();
        // A leading int before the start position shows the reader begins at writer.startPos, not
        // at offset zero.
        parcel.writeInt(99);
        ParcelImpl writer = new ParcelImpl(parcel, parcel.dataPosition(), 0, null);
        writer.writeField(1);
        parcel.writeString("name");
        writer.writeField(2);
        parcel.writeLong(42L);
        writer.writeField(3);
        parcel.writeDouble(2.5);
        writer.closeField();

        // The reader spans from the writer's start to the current end of data.
        ParcelImpl reader = new ParcelImpl(parcel, writer.startPos, parcel.dataPosition(), null);
        assertTrue(reader.seekToField(3));
        assertEquals(2.5, parcel.readDouble(), 0);
        assertTrue(reader.seekToField(1));
        assertEquals("name", parcel.readString());
        // Seeking a number never written fails, and a later seek to a written field still
        // succeeds.
        assertFalse(reader.seekToField(7));
        assertTrue(reader.seekToField(2));
        assertEquals(42L, parcel.readLong());
        parcel.recycle();
    }
}

/*
 * Stores and reads a parcel as a sequence of fields, each with a size and id header. writeField
 * opens a field and closeField later back-patches its size, using positions and currentField as
 * shared write state. seekToField walks those headers between startPos and endPos to find a field
 * id.
 */
package app.parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

public class ParcelImpl extends ParcelBase {
    public final Parcel parcel;
    public final int   startPos;
    public final int   endPos;
    public final String exception;

    // Tracks position of field headers to write the size on closing the field
    public final SparseIntArray positions = new SparseIntArray();

    /**
     * -1 means no field is open yet, so the closeField call inside the first writeField writes
     * nothing.
     */
    public int currentField = -1;

    public ParcelImpl(Parcel parcel, int startPos, int endPos, String exception) {
        this.parcel   = parcel;
        this.startPos = startPos;
        this.endPos   = endPos;
        // Field initializers run before the constructor body, so the readPos = 0 declared below
        // does not undo this assignment.
        this.readPos  = startPos;
        this.exception = exception;
    }

    public int readPos = 0;

    @Override
    public boolean seekToField(int field) {
        // Each field is stored as [size][field id][data]; skip until the wanted id is found
        int pos = -1;
        readPos = startPos;
        while (readPos < endPos) {
            parcel.setDataPosition(readPos);
            int size = parcel.readInt();
            int fieldId = parcel.readInt();
            // The size written by closeField counts from the header start, so it covers both
            // header ints plus data. A field with 4 data bytes has size 12, and this jump lands on
            // the next header.
            readPos += size;
            if(fieldId == field) { pos = parcel.dataPosition(); break; }
        }
        if (pos == -1) return false;
        parcel.setDataPosition(pos);
        return true;
    }

    @Override
    public void writeField(int field) {
        closeField();

        currentField = field;
        positions.put(field, parcel.dataPosition());
        // This placeholder size is overwritten in closeField once the field's data has been
        // written.
        parcel.writeInt(0);
        parcel.writeInt(field);
    }

    @Override
    public void closeField() {
        if (currentField >= 0) {
            int pos = positions.get(currentField);
            int cur = parcel.dataPosition();
            parcel.setDataPosition(pos);
            parcel.writeInt(cur - pos);
            parcel.setDataPosition(cur);
        }
    }
}

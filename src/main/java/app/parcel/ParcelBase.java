/*
 * Declares abstract seek, write and close operations on integer-numbered fields, with no
 * implementation here.
 */
package app.parcel;

public abstract class ParcelBase {
    public abstract boolean seekToField(int field);

    public abstract void writeField(int field);

    public abstract void closeField();
}

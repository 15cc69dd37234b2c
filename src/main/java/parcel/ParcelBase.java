/*
 * Holds the three caches that a parcel shares with the sub-parcels it creates, and declares the
 * hooks concrete parcels implement to read and write fields by id. The caches are passed in
 * through the constructor instead of being created here. Several parcels over the same data can
 * therefore share one set.
 */
package parcel;

import androidx.collection.ArrayMap;

/**
 * Base of a Parcel that stores fields tagged with an id: the three caches it hands on to its
 * sub-parcels and the field hooks a concrete parcel implements.
 */
public abstract class ParcelBase {
    protected final ArrayMap readCache;
    protected final ArrayMap writeCache;
    protected final ArrayMap parcelizerCache;

    public ParcelBase(ArrayMap readCache, ArrayMap writeCache, ArrayMap parcelizerCache) {
        this.readCache = readCache;
        this.writeCache = writeCache;
        this.parcelizerCache = parcelizerCache;
    }

    // A parcel over the part of the data that starts at the current position.
    public abstract ParcelBase createSubParcel();

    // Moves to the field with this id; false when the data holds no such field.
    public abstract boolean readField(int fieldId);

    // Starts a new field with this id in the output.
    public abstract void setOutputField(int fieldId);
}

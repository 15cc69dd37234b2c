package parcel;

import maps.CacheMap;

/**
 * Base of a Parcel that stores fields tagged with an id: the three caches it hands on to its
 * sub-parcels and the field hooks a concrete parcel implements.
 */
public abstract class ParcelBase {
    protected final CacheMap readCache;
    protected final CacheMap writeCache;
    protected final CacheMap parcelizerCache;

    public ParcelBase(CacheMap readCache, CacheMap writeCache, CacheMap parcelizerCache) {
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

package maps;

import androidx.collection.ArrayMap;

/** The name the parcel classes use for androidx.collection's ArrayMap (their method and class caches). */
public class CacheMap extends ArrayMap<Object, Object> {
}

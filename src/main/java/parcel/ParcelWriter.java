/*
 * Reads and writes a Parcel as tagged fields, each preceded by two ints: the field's size measured
 * from its header, then its field number. setOutputField closes the previous field by writing that
 * size back into its header and opens a new one; readField walks headers from position, skipping
 * whole fields until it meets the wanted number or endPosition. createSubParcel makes a nested
 * instance over the current region with an indent two spaces deeper.
 */
package parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

import androidx.collection.ArrayMap;

public final class ParcelWriter extends ParcelBase {
    public final Parcel parcel;
    public final String indent;
    public final int startPosition;
    public final int endPosition;

    public int position;
    public int lastKey;
    public int nextField;
    public final SparseIntArray positions = new SparseIntArray();


    public ParcelWriter(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ArrayMap(), new ArrayMap(), new ArrayMap());
    }


    public ParcelWriter(Parcel parcel, int startPosition, int endPosition, String indent, ArrayMap mapMaker, ArrayMap listMaker, ArrayMap arrayMaker) {
        super(mapMaker, listMaker, arrayMaker);
        // At -1 there is no field yet, so the first setOutputField back-patches nothing.
        this.lastKey = -1;
        this.nextField = -1;
        this.parcel = parcel;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.position = startPosition;
        this.indent = indent;
    }

    @Override
    public ParcelWriter createSubParcel() {
        Parcel parcel = this.parcel;
        int dataPosition = parcel.dataPosition();
        int i = this.position;
        int i2 = this.startPosition;
        int i3 = this.endPosition;
        // With no header read yet the nested instance runs to this one's end; otherwise position
        // already points at the next header, which becomes its end.
        if (i == i2) {
            i = i3;
        }
        String indent = this.indent + "  ";
        ArrayMap mapFactory = this.parcelizerCache;
        ArrayMap listFactory = readCache;
        ArrayMap nullFactory = writeCache;

        ParcelWriter reader;
        reader = new ParcelWriter(parcel, dataPosition, i, indent, listFactory, nullFactory, mapFactory);

        return reader;
    }

    @Override
    public boolean readField(int i) {
        while (true) {
            int i2 = this.position;
            int i3 = this.endPosition;
            if (i2 < i3) {
                int nextKey = this.nextField;
                if (nextKey == i) {
                    return true;
                }
                String nextKeyStr = String.valueOf(nextKey);
                String targetKeyStr = String.valueOf(i);
                // Field numbers compare as decimal strings, so header 10 does not stop a search
                // for 9.
                if (nextKeyStr.compareTo(targetKeyStr) > 0) {
                    return false;
                }
                int i4 = this.position;
                Parcel parcel = this.parcel;
                // Seek back to the header; adding the size reaches the next header, e.g. 100 plus
                // 24 gives 124.
                parcel.setDataPosition(i4);
                int readInt = parcel.readInt();
                this.nextField = parcel.readInt();
                this.position += readInt;
            } else {
                return this.nextField == i;
            }
        }
    }

    @Override
    public void setOutputField(int i) {
        int i2 = this.lastKey;
        SparseIntArray sparseIntArray = this.positions;
        Parcel parcel = this.parcel;
        if (i2 >= 0) {
            int i3 = sparseIntArray.get(i2);
            int dataPosition = parcel.dataPosition();
            parcel.setDataPosition(i3);
            // Stores the distance from the previous header to here as its size.
            parcel.writeInt(dataPosition - i3);
            parcel.setDataPosition(dataPosition);
        }
        this.lastKey = i;
        sparseIntArray.put(i, parcel.dataPosition());
        // Placeholder size, filled in when the next field opens.
        parcel.writeInt(0);
        parcel.writeInt(i);
    }
}

/*
 * ExportData writes each record's three ints in order from offset, and SetupObject reads them
 * back, creating records for null slots. Both return the offset past the last record, or -1 for
 * null input, another type, or data shorter than offset + 3 * count.
 */
package com.mediatek.magt;

/**
 * Array codec for SystemIndex records packed as three ints id, value, extra; only type 6 passes the checks.
 * Alloc and GetSupportTypes stay overridable for the 64-bit subclass.
 */
public class SystemIndexArrayCodec extends DataExchangeBase {
   public final int[] supportTypes;

   public SystemIndexArrayCodec() {
      this.supportTypes = new int[]{6};
   }

   @Override
   public Object Alloc(int type, int count) {
      return new SystemIndex[count];
   }

   @Override
   public final int ExportData(Object object, int type, int[] data, int offset, int count) {
      SystemIndex[] indexes = (SystemIndex[])object;
      int result;
      if(indexes == null) {
         result = -1;
      } else if(type != 6) {
         result = -1;
      } else if(data.length < count * 3 + offset) {
         // E.g. count 2 at offset 4 needs a data length of at least 10.
         result = -1;
      } else {
         // Ends at the first null element, leaving the later slots unwritten.
         for(int i = 0; i < Math.min(indexes.length, count); ++i) {
            SystemIndex index = indexes[i];
            if(index == null) {
               break;
            }

            data[offset] = index.id;
            data[offset + 1] = index.value;
            data[offset + 2] = index.extra;
            offset += 3;
         }

         result = offset;
      }

      return result;
   }

   @Override
   public int[] GetSupportTypes() {
      return this.supportTypes;
   }

   @Override
   public final int SetupObject(Object object, int type, int[] data, int offset, int count) {
      SystemIndex[] indexes = (SystemIndex[])object;
      int result;
      if(indexes == null) {
         result = -1;
      } else if(type != 6) {
         result = -1;
      } else if(data.length < count * 3 + offset) {
         result = -1;
      } else {
         // Only the shorter of the array length and count is filled; from offset 0, count 3 and a
         // two-element array return 6.
         int limit = Math.min(indexes.length, count);

         for(int i = 0; i < limit; ++i) {
            SystemIndex index;
            if((index = indexes[i]) == null) {
               index = new SystemIndex();
               indexes[i] = index;
            }

            int next = offset + 1;
            index.id = data[offset];
            index.value = data[next];
            offset = next + 1;
            index.extra = data[offset];
            ++offset;
         }

         result = offset;
      }

      return result;
   }
}

/*
 * Both directions step through the array and the long buffer together. They return the offset just
 * past the last record handled, or -1 for a null array, a type other than 11, or a buffer too
 * short for count records.
 */
package com.mediatek.magt;

/**
 * Array codec for SystemIndex64 records packed as three longs id, value, extra. id is an int, widened on
 * export and narrowed back on setup.
 */
public final class SystemIndex64ArrayCodec extends SystemIndexArrayCodec {
   public final int[] supportTypes64;

   public SystemIndex64ArrayCodec() {
      // The list holds both 11 and 6, yet the long-based methods here accept only type 11.
      this.supportTypes64 = new int[]{11, 6};
   }

   @Override
   public final Object Alloc(int type, int count) {
      // The slots start null; SetupObject64 fills them, while ExportData64 stops at the first
      // null.
      return new SystemIndex64[count];
   }

   @Override
   public final int ExportData64(Object object, int type, long[] data, int offset, int count) {
      SystemIndex64[] indexes = (SystemIndex64[])object;
      int result;
      if(indexes == null) {
         result = -1;
      } else if(type != 11) {
         result = -1;
      } else if(data.length < count * 3 + offset) {
         result = -1;
      } else {
         // Stops at the shorter of the array and count, or at the first null element, so the
         // result can fall short of offset + 3 * count; e.g. offset 0, count 4 and two elements
         // give 6.
         for(int i = 0; i < Math.min(indexes.length, count); ++i) {
            SystemIndex64 index = indexes[i];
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
   public final int[] GetSupportTypes() {
      return this.supportTypes64;
   }

   @Override
   public final int SetupObject64(Object object, int type, long[] data, int offset, int count) {
      SystemIndex64[] indexes = (SystemIndex64[])object;
      int result;
      if(indexes == null) {
         result = -1;
      } else if(type != 11) {
         result = -1;
      } else if(data.length < count * 3 + offset) {
         result = -1;
      } else {
         // The length check uses count, so data must hold count records even when the array is
         // shorter.
         int limit = Math.min(indexes.length, count);

         for(int i = 0; i < limit; ++i) {
            SystemIndex64 index;
            if((index = indexes[i]) == null) {
               index = new SystemIndex64();
               indexes[i] = index;
            }

            int next = offset + 1;
            index.id = (int)data[offset];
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

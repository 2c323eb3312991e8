package com.mediatek.magt;

/**
 * Codec for one SystemIndex64 stored as three longs id, value, extra. Only type 10 and a count of 0 or 1
 * pass; anything else returns -1.
 */
public final class SystemIndex64Codec extends SystemIndexCodec {
   public final int[] supportTypes64;

   public SystemIndex64Codec() {
      this.supportTypes64 = new int[]{10, 1};
   }

   @Override
   public final Object Alloc(int type, int count) {
      return new SystemIndex64();
   }

   @Override
   public final int ExportData64(Object object, int type, long[] data, int offset, int count) {
      SystemIndex64 index = (SystemIndex64)object;
      int result;
      if(index == null) {
         result = -1;
      } else if(type != 10) {
         result = -1;
      } else if(count > 1) {
         result = -1;
      } else if(data.length < offset + 3) {
         result = -1;
      } else {
         // Uses the same layout as one record of the array codec, so success always returns offset
         // + 3, e.g. 5 becomes 8.
         data[offset] = index.id;
         data[offset + 1] = index.value;
         data[offset + 2] = index.extra;
         result = offset + 3;
      }

      return result;
   }

   @Override
   public final int[] GetSupportTypes() {
      return this.supportTypes64;
   }

   @Override
   public final int SetupObject64(Object object, int type, long[] data, int offset, int count) {
      SystemIndex64 index = (SystemIndex64)object;
      int result;
      if(index == null) {
         result = -1;
      } else if(type != 10) {
         result = -1;
      } else if(count > 1) {
         result = -1;
      } else if(data.length < offset + 3) {
         result = -1;
      } else {
         // id is narrowed from long to int, dropping the high 32 bits.
         index.id = (int)data[offset];
         index.value = data[offset + 1];
         index.extra = data[offset + 2];
         result = offset + 3;
      }

      return result;
   }
}

/*
 * ExportData writes id, value and extra to three consecutive slots from offset, and SetupObject
 * reads them back into an existing SystemIndex. Both return offset + 3, e.g. offset 6 returns 9.
 */
package com.mediatek.magt;

/**
 * Codec for a single SystemIndex as three ints id, value, extra under type 1. Null, other types and a count
 * above 1 all return -1.
 */
public class SystemIndexCodec extends DataExchangeBase {
   public final int[] supportTypes;

   public SystemIndexCodec() {
      this.supportTypes = new int[]{1};
   }

   @Override
   public Object Alloc(int type, int count) {
      // Ignores type and count and returns one fresh SystemIndex; the 64-bit subclass overrides
      // this to return a SystemIndex64.
      return new SystemIndex();
   }

   @Override
   public final int ExportData(Object object, int type, int[] data, int offset, int count) {
      SystemIndex index = (SystemIndex)object;
      int result;
      if(index == null) {
         result = -1;
      } else if(type != 1) {
         result = -1;
      } else if(count > 1) {
         result = -1;
      } else if(data.length < offset + 3) {
         result = -1;
      } else {
         data[offset] = index.id;
         data[offset + 1] = index.value;
         data[offset + 2] = index.extra;
         result = offset + 3;
      }

      return result;
   }

   @Override
   public int[] GetSupportTypes() {
      return this.supportTypes;
   }

   @Override
   public final int SetupObject(Object object, int type, int[] data, int offset, int count) {
      SystemIndex index = (SystemIndex)object;
      int result;
      // Unlike the array codecs, a null object is not replaced, so the caller must pass an
      // allocated record.
      if(index == null) {
         result = -1;
      } else if(type != 1) {
         result = -1;
      } else if(count > 1) {
         result = -1;
      } else if(data.length < offset + 3) {
         result = -1;
      } else {
         index.id = data[offset];
         index.value = data[offset + 1];
         index.extra = data[offset + 2];
         result = offset + 3;
      }

      return result;
   }
}

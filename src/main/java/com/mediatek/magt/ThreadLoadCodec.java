package com.mediatek.magt;

/**
 * Codec for one ThreadLoad as four ints tid, group, priority, type under type 3. The count must be 0 or 1.
 */
public final class ThreadLoadCodec extends DataExchangeBase {
   public final int[] supportTypes = new int[]{3};

   @Override
   public final Object Alloc(int type, int count) {
      return new ThreadLoad();
   }

   @Override
   public final int ExportData(Object object, int type, int[] data, int offset, int count) {
      ThreadLoad load = (ThreadLoad)object;
      int result;
      if(load == null) {
         result = -1;
      } else if(type != 3) {
         result = -1;
      } else if(count > 1) {
         result = -1;
      } else if(data.length < offset + 4) {
         result = -1;
      } else {
         data[offset] = load.tid;
         data[offset + 1] = load.group;
         data[offset + 2] = load.priority;
         data[offset + 3] = load.type;
         result = offset + 4;
      }

      return result;
   }

   @Override
   public final int[] GetSupportTypes() {
      return this.supportTypes;
   }

   @Override
   public final int SetupObject(Object object, int type, int[] data, int offset, int count) {
      ThreadLoad load = (ThreadLoad)object;
      int result;
      if(load == null) {
         result = -1;
      } else if(type != 3) {
         result = -1;
      } else if(count > 1) {
         result = -1;
      } else if(data.length < offset + 4) {
         result = -1;
      } else {
         load.tid = data[offset];
         // Advancing by 2 early puts group at offset - 1 and type at offset + 1. From offset 0 this reads
         // slots 0 to 3 and returns 4.
         offset += 2;
         load.group = data[offset - 1];
         load.priority = data[offset];
         load.type = data[offset + 1];
         result = offset + 2;
      }

      return result;
   }
}

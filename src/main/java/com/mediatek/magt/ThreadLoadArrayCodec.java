/*
 * Moves ThreadLoad arrays to and from int buffers, four slots per record in the order tid, group,
 * priority, type. ExportData writes from offset and SetupObject reads from offset. Each returns
 * the offset just past the last record handled.
 */
package com.mediatek.magt;

/**
 * Array codec for ThreadLoad records packed as four ints tid, group, priority, type under type 8. Every failure
 * returns -1.
 */
public final class ThreadLoadArrayCodec extends DataExchangeBase {
   public final int[] supportTypes = new int[]{8};

   @Override
   public final Object Alloc(int type, int count) {
      return new ThreadLoad[count];
   }

   @Override
   public final int ExportData(Object object, int type, int[] data, int offset, int count) {
      ThreadLoad[] loads = (ThreadLoad[])object;
      int result;
      if(loads == null) {
         result = -1;
      } else if(type != 8) {
         result = -1;
      } else if(data.length < count * 4 + offset) {
         result = -1;
      } else {
         // Stops at the shorter of the array and count, and at the first null element, so fewer
         // than count records may be written.
         for(int i = 0; i < Math.min(loads.length, count); ++i) {
            ThreadLoad load = loads[i];
            if(load == null) {
               break;
            }

            data[offset] = load.tid;
            data[offset + 1] = load.group;
            data[offset + 2] = load.priority;
            data[offset + 3] = load.type;
            offset += 4;
         }

         result = offset;
      }

      return result;
   }

   @Override
   public final int[] GetSupportTypes() {
      return this.supportTypes;
   }

   @Override
   public final int SetupObject(Object object, int type, int[] data, int offset, int count) {
      ThreadLoad[] loads = (ThreadLoad[])object;
      int result;
      if(loads == null) {
         result = -1;
      } else if(type != 8) {
         result = -1;
      } else if(data.length < count * 4 + offset) {
         result = -1;
      } else {
         // Null slots get a new ThreadLoad, so a freshly allocated array can be passed straight
         // in. The length check above still uses count rather than this limit.
         int limit = Math.min(loads.length, count);

         for(int i = 0; i < limit; ++i) {
            ThreadLoad load;
            if((load = loads[i]) == null) {
               load = new ThreadLoad();
               loads[i] = load;
            }

            // The interleaved offset updates still read the four fields from four consecutive slots.
            // Offset 8 reads slots 8 to 11 and leaves offset at 12.
            int next = offset + 1;
            load.tid = data[offset];
            offset = next + 1;
            load.group = data[next];
            load.priority = data[offset];
            load.type = data[offset + 1];
            offset += 2;
         }

         result = offset;
      }

      return result;
   }
}

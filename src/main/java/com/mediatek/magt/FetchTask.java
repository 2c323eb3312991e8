/*
 * Each run pulls the latest performance report and the group-100 indices from the service into the
 * shared ReportFetcher. Every tenth run also refreshes group 1000 and re-files group 1100, whose
 * entries are fetched only on the first such run and reused after that.
 */
package com.mediatek.magt;

import android.util.Log;

import java.util.TimerTask;

public final class FetchTask extends TimerTask {
   public final ReportFetcher fetcher;
   public int step = 0;
   public boolean catalogRequested = false;

   public FetchTask(ReportFetcher fetcher) {
      this.fetcher = fetcher;
   }

   @Override
   public final void run() {
      try {
         // The pre-increment makes the first run step 1, so the first full refresh happens at step
         // 10.
         Log.d("MAGTDataFetch", String.format("Fetch PerfReport @ step %d", new Object[]{Integer.valueOf(++this.step)}));
         ReportFetcher current = this.fetcher;
         current.reportCount = current.source.reportPerformance(current.report, current.indices[0], current.indices[1], current.indices[2], current.indices[3], current.indices[4]);
         current.count100 = current.source.fetchIndexes64(100, 0, current.entries100, 20);
         if(this.step % 10 == 0) {
            Log.d("MAGTDataFetch", String.format("Fetch All SystemIndices @ step %d", new Object[]{Integer.valueOf(this.step)}));
            current.count1000 = current.source.fetchIndexes64(1000, 0, current.entries1000, 100);
            ReportFetcher.updateGroups(current, 1000, current.entries1000, current.count1000, 1);
            if(!this.catalogRequested) {
               current.count1100 = this.fetcher.source.fetchIndexes64(1100, 0, current.entries1100, 20);
               this.catalogRequested = true;
            }

            // This runs after the mode-1 call that cleared every group, so appending puts the 1100
            // entries back once instead of piling them up.
            ReportFetcher.updateGroups(current, 1100, current.entries1100, current.count1100, 2);
         }

         ReportFetcher.updateGroups(current, 100, current.entries100, current.count100, 3);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}

/*
 * Holds the latest data pulled by its FetchTask: the performance report with five indices, and
 * index entries grouped in a map keyed by int. updateGroups files each fetched entry under the
 * fetch key, under its own id and under the id's hundreds value. readGroup, readGroup64 and
 * readReport copy the stored data into objects the caller owns. The task writes these fields, and
 * the read methods return whatever the last run left.
 */
package com.mediatek.magt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

public final class ReportFetcher {
   public final Timer timer = new Timer("MAGTReportFetch", false);
   public final PerfReport report = new PerfReport();
   public int reportCount = 0;
   /**
    * Filled by reportPerformance in FetchTask and copied out by readReport.
    */
   public final SystemIndex[] indices = new SystemIndex[]{new SystemIndex(), new SystemIndex(), new SystemIndex(), new SystemIndex(), new SystemIndex()};
   /**
    * These buffers match the maximum counts FetchTask requests: 20 for key 1100, 100 for key 1000
    * and 20 for key 100.
    */
   public SystemIndex64[] entries1100 = null;
   public SystemIndex64[] entries1000 = null;
   public SystemIndex64[] entries100 = null;
   public int count1000 = 0;
   public int count100 = 0;
   public int count1100 = 0;
   public boolean active = false;
   /**
    * One map holds fetch-key lists, per-id lists and hundreds lists, so an entry id equal to a
    * fetch key or a hundreds value shares that list.
    */
   public final HashMap groups = new HashMap();
   public final FetchTask task;
   public final IMagtService source;

   public ReportFetcher(IMagtService source) {
      this.task = new FetchTask(this);
      this.source = source;
      this.entries1000 = new SystemIndex64[100];
      this.entries1100 = new SystemIndex64[20];
      this.entries100 = new SystemIndex64[20];

      int i;
      // Every slot is pre-filled because updateGroups reads entries[i].id for each counted entry
      // and would fail on null.
      for(i = 0; i < this.entries1000.length; ++i) {
         this.entries1000[i] = new SystemIndex64();
      }

      for(i = 0; i < this.entries1100.length; ++i) {
         this.entries1100[i] = new SystemIndex64();
      }

      for(i = 0; i < this.entries100.length; ++i) {
         this.entries100[i] = new SystemIndex64();
      }

   }

   // Stores the fetched entries under the requested key, under each entry's own id and under the id's hundreds group.
   // Mode 1 clears all groups first, mode 2 appends to lists that already exist, mode 3 rewrites them from the start.
   public static void updateGroups(ReportFetcher fetcher, int groupKey, SystemIndex64[] entries, int count, int mode) {
      if(mode == 1) {
         fetcher.groups.clear();
      }

      // The fetch-key list gets a fresh copy of every counted entry, ids of 0 included, so it does
      // not change when the reused entries buffer is refilled.
      if(groupKey > 0) {
         ArrayList groupList = (ArrayList)fetcher.groups.get(groupKey);
         if(groupList == null) {
            groupList = new ArrayList();
            fetcher.groups.put(groupKey, groupList);
         }

         if(mode == 3) {
            groupList.clear();
         }

         for(int i = 0; i < count; ++i) {
            SystemIndex64 entry = entries[i];
            SystemIndex64 copy = new SystemIndex64();
            copy.id = entry.id;
            copy.value = entry.value;
            copy.extra = entry.extra;
            groupList.add(copy);
         }
      }

      // State for the second pass: currentId and idPosition track the id list being written,
      // lookedUpHundred caches the last map lookup for hundredList, and currentHundred with
      // hundredPosition track the hundreds list.
      int currentId = 0;
      int lookedUpHundred = -1;
      int idPosition = 0;
      ArrayList hundredList = null;
      int currentHundred = -1;
      int hundredPosition = 0;

      for(int i = 0; i < count; ++i) {
         SystemIndex64 entry = entries[i];
         // Entries with an id of 0 or below are kept out of the id and hundreds lists.
         if(entry.id > 0) {
            ArrayList idList = (ArrayList)fetcher.groups.get(entry.id);
            if(idList == null) {
               idList = new ArrayList();
               fetcher.groups.put(entry.id, idList);
               currentId = entry.id;
               idPosition = 0;
            } else if(currentId != entry.id) {
               if(mode == 0) {
                  throw null;
               }

               switch(mode - 1) {
               case 0:
                  idList.clear();
                  idPosition = 0;
                  break;
               case 1:
                  idPosition = idList.size();
                  break;
               case 2:
                  idList.clear();
                  idPosition = 0;
                  break;
               }

               currentId = entry.id;
            }

            // Existing slots are overwritten in place and only missing ones are appended, so a
            // rewrite reuses the stored objects.
            if(idList.size() <= idPosition) {
               SystemIndex64 copy = new SystemIndex64();
               copy.id = entry.id;
               copy.value = entry.value;
               copy.extra = entry.extra;
               idList.add(copy);
            } else {
               SystemIndex64 existing = (SystemIndex64)idList.get(idPosition);
               existing.id = entry.id;
               existing.value = entry.value;
               existing.extra = entry.extra;
            }

            ++idPosition;
            int hundred = entry.id / 100 * 100;
            // Integer division rounds down to the hundreds group, e.g. id 1105 gives 1100 and id
            // 57 gives 0. Entries whose hundreds value equals groupKey are skipped, because the
            // first loop already filed them under that key.
            if(hundred != groupKey) {
               if(lookedUpHundred != hundred) {
                  // The map is looked up again only when the hundreds value changes, so a run of
                  // ids in one hundred reuses hundredList.
                  hundredList = (ArrayList)fetcher.groups.get(hundred);
                  lookedUpHundred = hundred;
               }

               if(hundredList == null) {
                  hundredList = new ArrayList();
                  fetcher.groups.put(hundred, hundredList);
                  currentHundred = hundred;
                  hundredPosition = 0;
               } else if(currentHundred != hundred) {
                  if(mode == 0) {
                     throw null;
                  }

                  switch(mode - 1) {
                  case 0:
                     // Mode 1 has already cleared all groups, so this list was made in this fetch.
                     // Mode 3 clears the list below, as for id lists.
                     hundredPosition = 0;
                     break;
                  case 1:
                     hundredPosition = hundredList.size();
                     break;
                  case 2:
                     hundredList.clear();
                     hundredPosition = 0;
                     break;
                  }

                  currentHundred = hundred;
               }

               if(hundredList.size() <= hundredPosition) {
                  SystemIndex64 copy = new SystemIndex64();
                  copy.id = entry.id;
                  copy.value = entry.value;
                  copy.extra = entry.extra;
                  hundredList.add(copy);
               } else {
                  SystemIndex64 existing = (SystemIndex64)hundredList.get(hundredPosition);
                  existing.id = entry.id;
                  existing.value = entry.value;
                  existing.extra = entry.extra;
               }

               ++hundredPosition;
            }
         }
      }

   }

   /**
    * Copies up to target.length entries from the list under key into target's existing objects, in
    * list order. It returns how many were copied, or -2 when the key has no list or an empty one.
    * E.g. a stored list of 5 with a target of 3 fills 3 and returns 3. Every target slot that is
    * reached must be non-null.
    */
   public final int readGroup(int key, SystemIndex[] target) {
      ArrayList list = (ArrayList)this.groups.get(key);
      int result;
      if(list == null || list.isEmpty()) {
         result = -2;
      } else {
         result = 0;

         for(Object item : list) {
            if(result >= target.length) {
               break;
            }

            SystemIndex64 entry = (SystemIndex64)item;
            SystemIndex copy = target[result];
            copy.id = entry.id;
            // value and extra are narrowed to int, dropping their high 32 bits.
            copy.value = (int)entry.value;
            copy.extra = (int)entry.extra;
            ++result;
         }
      }

      return result;
   }

   /**
    * Same as readGroup, but value and extra stay longs.
    */
   public final int readGroup64(int key, SystemIndex64[] target) {
      ArrayList list = (ArrayList)this.groups.get(key);
      int result;
      if(list == null || list.isEmpty()) {
         result = -2;
      } else {
         result = 0;

         for(Object item : list) {
            if(result >= target.length) {
               break;
            }

            SystemIndex64 entry = (SystemIndex64)item;
            SystemIndex64 copy = target[result];
            copy.id = entry.id;
            copy.value = entry.value;
            copy.extra = entry.extra;
            ++result;
         }
      }

      return result;
   }

   /**
    * Copies the report fields and the five indices from the last fetch into caller objects and
    * returns the count reportPerformance gave, which is 0 before any fetch.
    */
   public final int readReport(PerfReport target, SystemIndex index0, SystemIndex index1, SystemIndex index2, SystemIndex index3, SystemIndex index4) {
      target.frameId = this.report.frameId;
      target.cpuState = this.report.cpuState;
      target.cpuTarget = this.report.cpuTarget;
      target.gpuTarget = this.report.gpuTarget;
      target.targetFps = this.report.targetFps;
      target.cpuPower = this.report.cpuPower;
      target.cpuLevel = this.report.cpuLevel;
      target.gpuPower = this.report.gpuPower;
      target.gpuLevel = this.report.gpuLevel;
      target.powerState = this.report.powerState;
      target.thermalTemp = this.report.thermalTemp;
      target.thermalState = this.report.thermalState;
      target.thermalBudget = this.report.thermalBudget;
      target.gpuState = this.report.gpuState;
      index0.id = this.indices[0].id;
      index0.value = this.indices[0].value;
      index0.extra = this.indices[0].extra;
      index1.id = this.indices[1].id;
      index1.value = this.indices[1].value;
      index1.extra = this.indices[1].extra;
      index2.id = this.indices[2].id;
      index2.value = this.indices[2].value;
      index2.extra = this.indices[2].extra;
      index3.id = this.indices[3].id;
      index3.value = this.indices[3].value;
      index3.extra = this.indices[3].extra;
      index4.id = this.indices[4].id;
      index4.value = this.indices[4].value;
      index4.extra = this.indices[4].extra;
      return this.reportCount;
   }
}

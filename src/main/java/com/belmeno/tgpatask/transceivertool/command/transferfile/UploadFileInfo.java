package com.belmeno.tgpatask.transceivertool.command.transferfile;

import java.io.File;
import java.util.List;

/** A file picked for upload, with its size and modification time (ms); ordered oldest first. */
public class UploadFileInfo implements Comparable<UploadFileInfo> {
    public File fileHandle;
    public long fileSize;
    public long modifyTime;

    public UploadFileInfo(File file) {
        fileHandle = file;
        fileSize = file.length();
        modifyTime = file.lastModified();
    }

    @Override
    public int compareTo(UploadFileInfo other) {
        return Long.compare(modifyTime, other.modifyTime);
    }

    /** The files' names joined by ",". */
    public static String getAllFileName(List<UploadFileInfo> files) {
        StringBuilder names = new StringBuilder();
        for (UploadFileInfo file : files) {
            if (names.length() > 0) {
                names.append(',');
            }
            names.append(file.fileHandle.getName());
        }
        return names.toString();
    }
}

package com.belmeno.tgpatask.transceivertool.constant;

/** The state of a command task as reported to the server; a task not yet run has status 0. */
public enum TaskStatus {
    DONE(1),
    FAILED(2),
    /** The server did not answer (timeout): the task can be sent again. */
    REDO(3);

    private final int key;

    TaskStatus(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}

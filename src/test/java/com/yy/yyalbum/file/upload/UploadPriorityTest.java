package com.yy.yyalbum.file.upload;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The upload queue's order: a shared photo goes first, also when it is a manual backup too. */
public class UploadPriorityTest {
    @Test
    public void aSharedBackupSortsBeforeAPlainBackupBothWays() {
        UploadPriority backup = new UploadPriority(FileOpType.OP_TYPE_BACKUP_NO_AUTO);
        UploadPriority shared = new UploadPriority(FileOpType.OP_TYPE_BACKUP_NO_AUTO | FileOpType.OP_TYPE_SHARE);
        assertEquals(-1, shared.compareTo(backup));
        assertEquals(1, backup.compareTo(shared));
    }
}

/*
 * Runs OpenDoorRecordDao against Robolectric's SQLite in a single test method to pin down how it
 * saves, merges, filters, limits and deletes rows. Each record comes from the record helper, which
 * varies only devSn, eventTime and uploadResult.
 */
package com.synotor.sdk.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OpenDoorRecordDaoTest {

    // One test: DatabaseHelper is one helper for the process, and Robolectric gives every test a new one.
    @Test
    public void savesQueriesAndDeletesRecords() {
        OpenDoorRecordDao dao = new OpenDoorRecordDao(RuntimeEnvironment.getApplication());
        // An empty table gives null, not an empty list.
        assertNull(dao.queryRecords(false, 10));

        // Four saves are expected to leave three rows: the two A1 10:00 saves become one row,
        // which is read first and carries the second save's uploadResult of 0.
        dao.saveRecord(record("A1", "10:00", 1));
        dao.saveRecord(record("A1", "10:00", 0));
        dao.saveRecord(record("A1", "11:00", 0));
        dao.saveRecord(record("B2", "10:00", 0));
        List<OpenDoorRecord> all = dao.queryRecords(false, 10);
        assertEquals(3, all.size());
        assertEquals(0, all.get(0).getUploadResult());
        assertEquals("expand-A1", all.get(0).getExpand());

        // The second argument caps the row count: 2 gives two rows, and 0 gives an empty list
        // rather than null.
        assertEquals(2, dao.queryRecords(true, 2).size());
        assertEquals(0, dao.queryRecords(true, 0).size());

        // The return value is the number of rows removed: 1 the first time and 0 for the same key
        // again.
        assertEquals(1, dao.deleteRecord("A1", "11:00"));
        assertEquals(0, dao.deleteRecord("A1", "11:00"));
        dao.saveRecord(record("A1", "10:00", 1));
        dao.saveRecord(record("B2", "10:00", 1));
        // A1 11:00 is gone, and both remaining rows were saved again with uploadResult 1, so with
        // true nothing is left and null comes back.
        assertNull(dao.queryRecords(true, 10));
    }

    private static OpenDoorRecord record(String devSn, String eventTime, int uploadResult) {
        OpenDoorRecord record = new OpenDoorRecord();
        record.setDevSn(devSn);
        record.setEventTime(eventTime);
        // All records share event type 2, so no assertion depends on it.
        record.setEventType(2);
        record.setUploadResult(uploadResult);
        record.setExpand("expand-" + devSn);
        return record;
    }
}

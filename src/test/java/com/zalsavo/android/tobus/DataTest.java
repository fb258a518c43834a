/*
 * Checks how Data.loadData handles a stored file that is absent or holds something other than a
 * saved list. Each test uses the app's private file data.dat and reads Data's list, whose entries
 * are {title, url} string pairs.
 */
package com.zalsavo.android.tobus;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class DataTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void loadingMissingFileThrowsFileNotFound() {
        // No file has been written in this test, so the error from opening it reaches the caller
        // instead of being swallowed.
        assertThrows(FileNotFoundException.class, () -> new Data().loadData(app, "data.dat"));
    }

    @Test
    public void fileThatFailsToReadLeavesListAsItWas() throws Exception {
        try (FileOutputStream out = app.openFileOutput("data.dat", Context.MODE_PRIVATE)) {
            out.write("not a list".getBytes("UTF-8"));
        }
        Data data = new Data();
        data.addData("A", "https://example.com/A");
        // Bytes that do not form a saved list make loading fail silently, and the entry added
        // beforehand stays the only one.
        data.loadData(app, "data.dat");
        assertEquals(1, data.getList().size());
        assertArrayEquals(new String[] {"A", "https://example.com/A"}, data.getList().get(0));
    }
}

/*
 * Walks every nested type of R by reflection and asks the runtime for each field's id by name.
 * Where the resource exists, the two ids must match; names with no resource are skipped. At least
 * 100 matches are required, so the test cannot pass by skipping everything.
 */
package com.aldenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class RTest {

    /** Every resource that exists answers to the id the committed R.java gives it. */
    @Test
    public void presentResourcesKeepRJavaIds() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            String typeName = type.getSimpleName();
            for (Field f : type.getFields()) {
                // Style resources use dots where R field names use underscores, so a field A_B is
                // looked up as A.B.
                String name = typeName.equals("style") ? f.getName().replace('_', '.') : f.getName();
                int found = res.getIdentifier(name, typeName, "com.aldenia.app");
                // getIdentifier returns 0 when no resource has that name, and such fields are
                // skipped.
                if (found == 0) continue;
                assertEquals(typeName + "/" + name, f.getInt(null), found);
                checked++;
            }
        }
        assertTrue("checked " + checked, checked >= 100);
    }
}

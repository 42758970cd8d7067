/*
 * Checks that readXMLForVersion returns versions in document order and leaves a missing updatetype
 * null rather than empty. For malformed XML, where a version element is never closed, it must
 * return null and no partial list.
 */
package com.brarero.cwdm.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brarero.cwdm.Version;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PullXMLReaderTest {

    @Test
    public void readsTheVersionCatalogInOrderAndNullWhenBroken() {
        List<Version> versions = PullXMLReader.readXMLForVersion(new ByteArrayInputStream((
                "<versions><version><code>1.0.3</code><updatetype>0</updatetype></version>"
                        + "<version><code>1.1.0</code></version></versions>").getBytes()));
        assertEquals(2, versions.size());
        assertEquals("1.0.3", versions.get(0).getCode());
        assertEquals("0", versions.get(0).getUpdatetype());
        assertEquals("1.1.0", versions.get(1).getCode());
        assertNull(versions.get(1).getUpdatetype());

        assertNull(PullXMLReader.readXMLForVersion(new ByteArrayInputStream("<versions><version></versions>".getBytes())));
    }
}

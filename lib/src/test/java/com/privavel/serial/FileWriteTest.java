/*
 * Checks that the singleton writer keeps appending to the same file across Close: bytes written
 * after closing land after the earlier ones, so the file ends as the two writes joined.
 */
package com.privavel.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileWriteTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesClosesReopensAndAppends() throws Exception {
        File file = new File(folder.getRoot(), "scan.log");
        FileWrite writer = FileWrite.GetInstance();
        writer.Create(file.getPath());
        writer.Write("abc".getBytes(), 3);
        writer.Close();
        assertFalse(writer.IsOpen());
        // Write after Close has to reopen the path in append mode, because the expected contents
        // are abcdef rather than def.
        writer.Write("def".getBytes(), 3);
        writer.Close();
        assertEquals("abcdef", new String(Files.readAllBytes(file.toPath())));
    }
}

/*
 * Keeps one process-wide file writer, reached through GetInstance, that appends byte blocks to a
 * named file and counts the bytes written since the stream was opened. Create remembers the name
 * and truncates the file; Write reopens that name in append mode whenever no stream is open.
 * Opening failures are swallowed and leave outputStream null, so IsOpen is the only sign of
 * whether writes will land.
 */
package com.privavel.serial;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileWrite {

    private long bytesWritten = 0;

    /**
     * The nested holder class is initialised on the first GetInstance call, so the single instance
     * is built lazily and exactly once.
     */
    private static class FileWriteHolder {
        private static final FileWrite instance = new FileWrite();
    }
    private FileWrite() {
    }
    public static final FileWrite GetInstance() {
        return FileWriteHolder.instance;
    }

    FileOutputStream outputStream = null;
    private String fileName = "";

    public void Create(String strFileName){

        // Closes any stream already open so it is not abandoned when the name changes; this also
        // resets the byte count.
        Close();

        fileName = strFileName;
        File newFile = null;
        newFile = new File(strFileName);

        try {
            bytesWritten = 0;
            // No append flag, so an existing file is cut to zero length.
            outputStream = new FileOutputStream(newFile);

        } catch (FileNotFoundException ex) {
        }

    }

    public void Close(){

        if(outputStream != null){

            try {
                bytesWritten = 0;
                outputStream.close();
            } catch (IOException ex) {
            }

            outputStream = null;
        }
    }

    public boolean IsOpen(){

        if(outputStream != null)
            return true;

        return false;
    }

    /**
     * A call made while closed reopens the file and then writes. After the close at
     * 10485760 bytes (10 × 1024 × 1024), the reopen appends and resets the count, so the file
     * keeps growing in 10 MB steps.
     */
    public void Write(byte[] bytes, int nLength){

        if(!IsOpen()){

            // Before any Create call the name is empty and the bytes are dropped.
            if(fileName.isEmpty())
                return;

            File newFile = new File(fileName);

            if(newFile.exists()){

                try {
                    bytesWritten = 0;
                    outputStream = new FileOutputStream(newFile, true); // true = append
                } catch (FileNotFoundException ex) {
                }

            }else{

                // When the file no longer exists, Create makes a new one under the same name.
                Create(fileName);
            }

        }
        if(IsOpen()){

            try {
                // An nLength beyond bytes.length makes write throw IndexOutOfBoundsException,
                // which this catch does not handle.
                outputStream.write(bytes, 0, nLength);
                bytesWritten += nLength;

                // close once the file exceeds 10 MB
                if (bytesWritten > 10485760) {
                    // With 4096-byte blocks, 2560 writes reach exactly 10485760, which is not
                    // greater, so the 2561st block (total 10489856) is written in full and then
                    // the file closes.
                    Close();
                }

            } catch (IOException ex) {

                // After an IOException the next Write reopens the file in append mode.
                Close();
            }
        }

    }
}

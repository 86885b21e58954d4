/*
 * Returns the read end of a new pipe that a background thread fills with the bytes; the caller
 * owns that descriptor and closes it.
 */
package com.elbetec.praxis_app.utils;

import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Hands bytes kept in memory to a reader as a file descriptor (the read end of a pipe).
 */
public class ParcelFileDescriptorUtil {
    public static ParcelFileDescriptor fromByteArray(byte[] data) throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        // The write runs on its own thread because it blocks until the reader drains the pipe;
        // closing the stream then gives the reader end of file.
        new Thread(() -> {
            try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])) {
                out.write(data);
            } catch (IOException ignored) {
                // the reader closed its end early
            }
        }).start();
        return pipe[0];
    }
}

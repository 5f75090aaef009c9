package com.ij.f.d.download.io;

import java.io.Closeable;
import java.io.IOException;

public final class IoUtils {

    /**
     * Closes each one that is not null; failures are ignored.
     */
    public static void closeAll(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                // A failed close does not stop the rest. Only IOException is swallowed; other
                // exceptions still propagate.
                try {
                    closeable.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}

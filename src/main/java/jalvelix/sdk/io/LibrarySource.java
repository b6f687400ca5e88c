/*
 * Holds a jar either as a checked file or as bytes read fully from a stream, and hands it out as
 * one InputStream. Each constructor sets exactly one of the two fields and nulls the other, and
 * open consumes whichever is set.
 */
package jalvelix.sdk.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public final class LibrarySource {

    private File         _fileSource;

    private byte[]       _dataSource;

    public LibrarySource(File jar) throws IOException {
        // Validate.
        if (jar == null || !jar.getName().toLowerCase(Locale.ROOT).endsWith(".jar")) {
            throw new FileNotFoundException("Not a \".jar\" file: " + jar);
        }
        // A directory or missing path named "x.jar" passes the name check but fails here.
        if (!jar.isFile()) {
            throw new FileNotFoundException(jar.getAbsolutePath());
        }

        _fileSource = jar;
        _dataSource = null;
    }

    public LibrarySource(InputStream jar) throws IOException {
        // Validate.
        if (jar == null) {
            throw new FileNotFoundException("Cannot read from null stream.");
        }

        // Reads the caller's stream to its end in 8192-byte chunks but leaves it open.
        byte[] buffer = new byte[8192];
        ByteArrayOutputStream data = new ByteArrayOutputStream(buffer.length);
        int count;
        while ((count = jar.read(buffer)) != -1) {
            data.write(buffer, 0, count);
        }

        _dataSource = data.toByteArray();
        _fileSource = null;
    }

    // The source can be opened only once; later calls fail.
    public InputStream open() throws IOException {
        InputStream stream = null;

        if (_dataSource != null) {
            stream = new ByteArrayInputStream(_dataSource);
            _dataSource = null;
        } else if (_fileSource != null) {
            stream = new FileInputStream(_fileSource);
            _fileSource = null;
        }

        if (stream == null)
            throw new IOException("No more data.");

        return stream;
    }
}

/*
 * Reads resources stored at the jar's root, as raw bytes or as a decoded image, through one shared
 * instance that keeps no data between reads.
 */
package app.game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {

    private static ResourceLoader instance;

    private ResourceLoader() {
    }

    public static ResourceLoader getInstance() {
        // The instance is created on the first call, and every later call returns that same one.
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }

    // Nothing is kept between reads: a new start has nothing to forget.
    public final void reset() {
    }

    // The bytes of a resource at the jar's root, or null when there is none.
    public final byte[] readResource(String name) {
        InputStream in = getClass().getResourceAsStream("/" + name);
        if (in == null) {
            return null;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        try {
            int count;
            // Reads in 1024-byte chunks until read gives -1, and copies only the count actually
            // read each time.
            while ((count = in.read(chunk)) != -1) {
                out.write(chunk, 0, count);
            }
            in.close();
        } catch (IOException e) {
            try {
                in.close();
            } catch (IOException closed) {
            }
            // A read error closes the stream and returns null, so callers cannot tell it from a
            // missing resource.
            return null;
        }

        return out.toByteArray();
    }

    public final Image readImage(String name) {
        byte[] data = readResource(name);
        if (data == null) {
            return null;
        }

        // Bytes that do not decode as an image make createImage throw instead of returning null.
        return Image.createImage(data, 0, data.length);
    }
}

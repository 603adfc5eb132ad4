/*
 * Tests MjpegInputStreamNoJNI on multipart bytes built here in CloudStub's layout, handed over one
 * byte per bulk read so that marker scans and readFully must span many reads. A frame with
 * Content-Length and one without are read in turn. Cut streams show the two ways an early end
 * surfaces: null without a length, EOFException with one.
 */
package com.fpt.fcloudcamerav2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MjpegInputStreamNoJNITest {
    private static byte[] part(int width, int height, boolean withLength) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // When included, Content-Length is the exact JPEG size. The CRLF after the image ends up
        // among the next part's header bytes, which the start-marker scan skips.
        String header = "--frame\r\nContent-Type: image/jpeg\r\n" + (withLength ? "Content-Length: " + jpeg.size() + "\r\n" : "") + "\r\n";
        ByteArrayOutputStream part = new ByteArrayOutputStream();
        part.write(header.getBytes("ISO-8859-1"));
        jpeg.writeTo(part);
        part.write("\r\n".getBytes("ISO-8859-1"));
        return part.toByteArray();
    }

    /** Hands out one byte a read, so every frame arrives split across many reads. */
    private static InputStream trickle(byte[] data) {
        return new ByteArrayInputStream(data) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // Overriding only the bulk read is enough, because BufferedInputStream fills its
                // buffer through this method.
                return super.read(b, off, Math.min(len, 1));
            }
        };
    }

    @Test
    public void framesSplitAcrossReadsAreDecodedWithOrWithoutContentLength() throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(part(32, 24, true));
        stream.write(part(16, 40, false));
        MjpegInputStreamNoJNI in = new MjpegInputStreamNoJNI(trickle(stream.toByteArray()));
        Bitmap first = in.readMjpegFrame();
        assertEquals(32, first.getWidth());
        assertEquals(24, first.getHeight());
        Bitmap second = in.readMjpegFrame();
        assertEquals(16, second.getWidth());
        assertEquals(40, second.getHeight());
        // After the last frame, the scan reaches end of stream before any start marker and returns
        // null.
        assertNull(in.readMjpegFrame());
    }

    @Test
    public void streamThatEndsInsideFrame() throws Exception {
        byte[] noLength = part(16, 16, false);
        // Dropping the last 10 bytes removes the end marker along with the trailing CRLF, so
        // readUntil returns null.
        assertNull(new MjpegInputStreamNoJNI(trickle(Arrays.copyOf(noLength, noLength.length - 10))).readMjpegFrame());
        byte[] withLength = part(16, 16, true);
        try {
            new MjpegInputStreamNoJNI(trickle(Arrays.copyOf(withLength, withLength.length - 10))).readMjpegFrame();
            throw new AssertionError("a cut frame was read");
        } catch (EOFException expected) {
            // the view's thread ends on it
        }
    }
}

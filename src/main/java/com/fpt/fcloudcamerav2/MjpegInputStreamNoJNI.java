/*
 * Splits a multipart MJPEG byte stream into frames. readMjpegFrame scans past the part header to a
 * JPEG start marker. It sizes the frame from the header's Content-Length, or reads through the end
 * marker when there is none, and then decodes it. The 64 KiB buffer keeps readUntil's one-byte
 * read() calls from reaching the underlying stream one at a time.
 */
package com.fpt.fcloudcamerav2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a multipart MJPEG stream one JPEG frame at a time and decodes it in Java.
 */
public class MjpegInputStreamNoJNI extends DataInputStream {
    private static final byte[] SOI_MARKER = { (byte) 0xFF, (byte) 0xD8 };
    private static final byte[] EOI_MARKER = { (byte) 0xFF, (byte) 0xD9 };
    private static final Pattern CONTENT_LENGTH = Pattern.compile("Content-Length:\\s*(\\d+)", Pattern.CASE_INSENSITIVE);

    public MjpegInputStreamNoJNI(InputStream in) {
        super(new BufferedInputStream(in, 64 * 1024));
    }

    /**
     * Returns the next frame, or null when the stream ends before a frame starts. The part's
     * Content-Length gives the frame's size; without it the frame ends at the JPEG end marker.
     */
    public Bitmap readMjpegFrame() throws IOException {
        byte[] header = readUntil(SOI_MARKER);
        if (header == null) {
            return null;
        }
        // ISO-8859-1 maps each byte to exactly one char, so the regex can match the header
        // whatever bytes come before the marker.
        Matcher length = CONTENT_LENGTH.matcher(new String(header, "ISO-8859-1"));
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(SOI_MARKER);
        if (length.find()) {
            // Content-Length counts the whole JPEG, including the two marker bytes already read,
            // so those are subtracted: 1200 gives 1198 more bytes. readFully throws EOFException
            // if the stream ends first.
            byte[] rest = new byte[Integer.parseInt(length.group(1)) - SOI_MARKER.length];
            readFully(rest);
            frame.write(rest);
        } else {
            byte[] rest = readUntil(EOI_MARKER);
            if (rest == null) {
                return null;
            }
            frame.write(rest);
        }
        return BitmapFactory.decodeByteArray(frame.toByteArray(), 0, frame.size());
    }

    /** Reads up to and including the marker; null if the stream ends first. */
    private byte[] readUntil(byte[] marker) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int matched = 0;
        while (matched < marker.length) {
            int b = read();
            if (b < 0) {
                return null;
            }
            bytes.write(b);
            // A mismatching byte that equals the marker's first byte restarts the match at 1
            // instead of 0, so a repeated first byte just before the second still counts as a
            // match.
            matched = b == (marker[matched] & 0xFF) ? matched + 1 : (b == (marker[0] & 0xFF) ? 1 : 0);
        }
        return bytes.toByteArray();
    }
}

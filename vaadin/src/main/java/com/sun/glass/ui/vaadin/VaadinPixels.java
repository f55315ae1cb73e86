package com.sun.glass.ui.vaadin;

import com.sun.glass.ui.Pixels;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * Vaadin pixels implementation.
 * Holds the pixels in Java buffers; Prism's software pipeline hands each frame to
 * {@link VaadinView#_uploadPixels} as one of these.
 */
final class VaadinPixels extends Pixels {

    VaadinPixels(int width, int height, ByteBuffer data) {
        super(width, height, data);
    }

    VaadinPixels(int width, int height, ByteBuffer data, float scalex, float scaley) {
        super(width, height, data, scalex, scaley);
    }

    VaadinPixels(int width, int height, IntBuffer data) {
        super(width, height, data);
    }

    VaadinPixels(int width, int height, IntBuffer data, float scalex, float scaley) {
        super(width, height, data, scalex, scaley);
    }

    /**
     * Bytes are copied as they are; int pixels are written in the target's byte order, which
     * gives the BYTE_BGRA_PRE format of {@code staticPixels_getNativeFormat}.
     */
    @Override
    protected void _fillDirectByteBuffer(ByteBuffer bb) {
        int count = getWidth() * getHeight();
        if (bytes != null) {
            bb.put(bb.position(), bytes, 0, count * 4);
        } else {
            bb.duplicate().order(bb.order()).asIntBuffer().put(0, ints, 0, count);
        }
    }

    @Override
    protected void _attachInt(long ptr, int w, int h, IntBuffer ints, int[] array, int offset) {
        // Only called from native code, which this platform has none of
    }

    @Override
    protected void _attachByte(long ptr, int w, int h, ByteBuffer bytes, byte[] array, int offset) {
        // Only called from native code, which this platform has none of
    }
}

package com.torbera.filesystems;

import d.b.a.a;
import d.b.a.d_2;

import g.u.c.g_2;
import g.u.c.k;

import java.util.concurrent.Semaphore;

public final class Transactor implements Manager.Transactor {


    private final d_2 usbMassStorageDevice;
    private final a blockDevice;

    public Transactor(d_2 usbMassStorageDevice, a unsafeBlockDevice) {
        k.e(usbMassStorageDevice, "usbMassStorageDevice");
        k.e(unsafeBlockDevice, "blockDevice");
        this.usbMassStorageDevice = usbMassStorageDevice;
        this.blockDevice = unsafeBlockDevice;
    }

    public final a getBlockDevice() {
        return blockDevice;
    }

    public static final Companion Companion = new Companion(null);

    public static final class Companion {

        private Companion() {}

        public Companion(g_2 marker) {
            this();
        }

        public final long getCurrentOffset() {
            return Transactor.currentOffset;
        }

        public final void setCurrentOffset(long value) {
            currentOffset = value;
        }
    }

    @Override
    public long pwrite(byte[] bufferArray, long count, long position) {
        k.e(bufferArray, "buffer");
        try {
            // Writes at an absolute position, then leaves the shared cursor at that position
            // rather than after the written bytes.
            a.a_2.g(blockDevice, position, bufferArray, 0, (int) count, false, 16, null);
            currentOffset = position;
        } catch (Exception e) {
            count = -1;
        }
        return count;
    }
    /**
     * Static, so the read/write cursor is shared by every Transactor instance, not kept per
     * device.
     */
    private static long currentOffset = 0;
    @Override
    public long read(byte[] bufferArray, long count) {
        k.e(bufferArray, "buf");
        try {
            // Reads from the shared cursor and advances it by count only on success; any exception
            // makes the result -1 and leaves the cursor unchanged.
            blockDevice.b(currentOffset, bufferArray, 0, (int) count);
            currentOffset += count;
        } catch (Exception e) {
            count = -1;
        }
        return count;
    }
    @Override
    public long write(byte[] bufferArray, long count) {
        k.e(bufferArray, "buf");
        try {
            a.a_2.g(blockDevice, currentOffset, bufferArray, 0, (int) count, false, 16, null);
            currentOffset += count;
        } catch (Exception e) {
            count = -1;
        }
        return count;
    }

    @Override
    public long seek(long position, int whence) {
        long offset = position;

        // whence 1 is relative to the current cursor and 2 is relative to the end; any other value
        // sets the cursor to position unchanged.
        switch (whence) {
            case 1:
                offset = currentOffset + position;
                break;
            case 2:
                // Measured backwards from the device end, less one 512-byte sector
                offset = blockDevice.getBlocks() * blockDevice.c() - position - 512;
                break;
        }

        currentOffset = offset;

        return currentOffset;
    }

    @Override
    public String subString(String input, int start, int end) {
        k.e(input, "src");

        return input.substring(start, end);

    }


    public Semaphore getSemaphore() {
        // A new semaphore is created on each call, so callers never share one and it gives no
        // exclusion between them.
        return new Semaphore(1);
    }

    @Override
    public int open() {
        try {
            // An IllegalStateException is swallowed and 0 is still returned, so open always
            // reports success.
            this.usbMassStorageDevice.d();
        } catch (IllegalStateException ignore) {

        }
        return 0;
    }

    public final d_2 getUsbMassStorageDevice() {
        return usbMassStorageDevice;
    }

    @Override
    public int close() {
        return 0;
    }

    @Override
    public int sync() {
        return 0;
    }

    @Override
    public long pread(byte[] bufferArray, long count, long position) {
        k.e(bufferArray, "buffer");
        try {
            blockDevice.b(position, bufferArray, 0, (int) count);
            // Like pwrite, this sets the cursor to position, not position plus count.
            currentOffset = position;
        } catch (Exception ignore) {
            count = -1;
        }
        return count;

    }
}

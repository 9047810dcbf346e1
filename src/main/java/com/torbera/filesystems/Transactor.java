package com.torbera.filesystems;

import com.torbera.blockdevice.BlockDevice;
import com.torbera.blockdevice.UsbMassStorageDevice;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.Semaphore;

public final class Transactor implements Manager.Transactor {


    private final UsbMassStorageDevice usbMassStorageDevice;
    private final BlockDevice blockDevice;

    public Transactor(UsbMassStorageDevice usbMassStorageDevice, BlockDevice unsafeBlockDevice) {
        Intrinsics.checkNotNullParameter(usbMassStorageDevice, "usbMassStorageDevice");
        Intrinsics.checkNotNullParameter(unsafeBlockDevice, "blockDevice");
        this.usbMassStorageDevice = usbMassStorageDevice;
        this.blockDevice = unsafeBlockDevice;
    }

    public final BlockDevice getBlockDevice() {
        return blockDevice;
    }

    public static final Companion Companion = new Companion(null);

    public static final class Companion {

        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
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
        Intrinsics.checkNotNullParameter(bufferArray, "buffer");
        try {
            // Writes at an absolute position, then leaves the shared cursor at that position
            // rather than after the written bytes.
            blockDevice.writeDataForJava(position, bufferArray, 0, (int) count, false);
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
        Intrinsics.checkNotNullParameter(bufferArray, "buf");
        try {
            // Reads from the shared cursor and advances it by count only on success; any exception
            // makes the result -1 and leaves the cursor unchanged.
            blockDevice.readDataForJava(currentOffset, bufferArray, 0, (int) count);
            currentOffset += count;
        } catch (Exception e) {
            count = -1;
        }
        return count;
    }
    @Override
    public long write(byte[] bufferArray, long count) {
        Intrinsics.checkNotNullParameter(bufferArray, "buf");
        try {
            blockDevice.writeDataForJava(currentOffset, bufferArray, 0, (int) count, false);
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
                offset = blockDevice.getBlocks() * blockDevice.getBlockSize() - position - 512;
                break;
        }

        currentOffset = offset;

        return currentOffset;
    }

    @Override
    public String subString(String input, int start, int end) {
        Intrinsics.checkNotNullParameter(input, "src");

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
            this.usbMassStorageDevice.init();
        } catch (IllegalStateException ignore) {

        }
        return 0;
    }

    public final UsbMassStorageDevice getUsbMassStorageDevice() {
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
        Intrinsics.checkNotNullParameter(bufferArray, "buffer");
        try {
            blockDevice.readDataForJava(position, bufferArray, 0, (int) count);
            // Like pwrite, this sets the cursor to position, not position plus count.
            currentOffset = position;
        } catch (Exception ignore) {
            count = -1;
        }
        return count;

    }
}

package com.torbera.filesystems;

import com.torbera.blockdevice.BlockDevice;
import com.torbera.blockdevice.UsbMassStorageDevice;

import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.Semaphore;

public final class Transactor implements Manager.Transactor {


    private final UsbMassStorageDevice usbMassStorageDevice;
    private final BlockDevice blockDevice;

    public Transactor(UsbMassStorageDevice usbMassStorageDevice, BlockDevice blockDevice) {
        Intrinsics.checkNotNullParameter(usbMassStorageDevice, "usbMassStorageDevice");
        Intrinsics.checkNotNullParameter(blockDevice, "blockDevice");
        this.usbMassStorageDevice = usbMassStorageDevice;
        this.blockDevice = blockDevice;
    }

    public final BlockDevice getBlockDevice() {
        return blockDevice;
    }

    @Override
    public long pwrite(byte[] bufferArray, long count, long position) {
        Intrinsics.checkNotNullParameter(bufferArray, "buffer");
        try {
            // Writes at an absolute position and leaves the cursor where it is.
            blockDevice.writeDataForJava(position, bufferArray, 0, (int) count, false);
        } catch (Exception e) {
            count = -1;
        }
        return count;
    }
    /**
     * The read/write cursor, kept per Transactor so that two devices do not move each other's.
     */
    private long currentOffset = 0;
    @Override
    public long read(byte[] bufferArray, long count) {
        Intrinsics.checkNotNullParameter(bufferArray, "buf");
        try {
            // Reads from the cursor and advances it by count only on success; any exception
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
                // Measured from the device end
                offset = blockDevice.getBlocks() * blockDevice.getBlockSize() + position;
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


    // One semaphore for the Transactor, so the callers that fetch it exclude each other.
    private final Semaphore semaphore = new Semaphore(1);

    public Semaphore getSemaphore() {
        return semaphore;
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
            // Like pwrite, this leaves the cursor where it is.
            blockDevice.readDataForJava(position, bufferArray, 0, (int) count);
        } catch (Exception ignore) {
            count = -1;
        }
        return count;

    }
}

/*
 * Bridges a single attached block device to a native NTFS implementation through static,
 * class-locked methods that share the fields device, initialized, mounted, openFiles,
 * cachedDirPaths and dataOffset. attachDevice() must run first: it stores the device and
 * initializes the native side, and the volume is then mounted lazily by mountIfNeeded() at the
 * start of most file and directory operations. Each operation first normalizes its path to a
 * leading-slash form, then calls the matching native method and updates the open-file list and the
 * directory cache from the result. The @Keep methods give raw device access by sector, by absolute
 * offset (pread, pwrite) or through the shared cursor dataOffset (read, write, seek). unmount(),
 * format() and expand() tear down native state, and format() and expand() attach the same device
 * again, leaving the volume unmounted until the next operation.
 */
package com.torbera.filesystems.fs.ntfs3g;

import com.torbera.blockdevice.BlockDevice;

import android.os.Debug;

import androidx.annotation.Keep;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * All state is static, so only one volume is handled at a time, and every synchronized method
 * locks on Ntfs.class.
 */
public class Ntfs {

    /**
     * A null device means nothing is attached; most operations then call reset() and return their
     * failure value (false, 0, -1, null, an empty string or an empty list).
     */
    public static BlockDevice device;

    /**
     * Holds files that have a native file reference, added by createFile() and openFile() and
     * matched ignoring case on their normalized path. Both methods check findOpenFile() before
     * adding, so a path is normally listed once.
     */
    public static final ArrayList<NtfsFile> openFiles = new ArrayList<>();

    /**
     * Normalized directory paths known to exist, consulted by dirExists() before asking the native
     * side. The list is dropped on every attach, mount, unmount, rename and reset.
     */
    public static final ArrayList<String> cachedDirPaths = new ArrayList<>();

    /**
     * Set by attachDevice() from the native init result. Every file operation needs both this flag
     * and mounted to be true.
     */
    public static boolean initialized = false;
    public static boolean mounted = false;

    /**
     * Byte cursor shared by read(), write() and seek(). reset() does not touch it, so it keeps its
     * value when a new device is attached.
     */
    public static long dataOffset = 0;

    /**
     * The cache is wiped completely when it reaches 250 entries, before the new path is added, so
     * it never holds more than 250 paths.
     */
    public static void addCachedDirPath(String path) {
        if (cachedDirPaths.size() >= 250) {
            cachedDirPaths.clear();
        }
        // Adds a leading slash, then collapses each run of slashes or backslashes into one slash.
        // For example, "a\\b//c" becomes "/a/b/c". A trailing slash is kept, so "dir/" becomes
        // "/dir/".
        path = ("/" + path).replaceAll("\\\\+|/+", "/");
        if (!cachedDirPaths.contains(path)) {
            cachedDirPaths.add(path);
        }
    }

    /**
     * Follows the guard used by most operations. With no device it resets and fails. It tries a
     * mount only once the native side is initialized. If either flag is still false afterwards, it
     * returns the failure value.
     */
    public static synchronized long getAvailableSpace() {
        if (!isDeviceOpen()) {
            reset();
            return 0;
        }
        if (initialized && !mounted) {
            mountIfNeeded();
        }
        if (!mounted || !initialized) {
            return 0;
        }
        return ntfsNativeAvailableSpace();
    }

    public static boolean isDeviceOpen() {
        return device != null;
    }

    /**
     * Writes zeros starting at the byte offset and returns the device's write result, or -1 on an
     * exception. Sectors are taken as 512 bytes, so 16384 sectors is 8,388,608 bytes.
     */
    @Keep
    public static synchronized int clearSectors(long offset, int sectorCount) {
        try {
            byte[] bytes = new byte[sectorCount * 512];
            return device.writeDataForJava(offset, bytes, 0, bytes.length, false);
        } catch (Exception e) {
            // The exception is reported to Crashlytics only when the device is already detached at
            // this point. Otherwise the -1 return is the only sign of failure.
            if (!isDeviceOpen()) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return -1;
        }
    }

    /**
     * Returns true without calling the native side when the volume cannot be mounted. The entry
     * leaves openFiles only when the native close succeeds.
     */
    public static synchronized boolean closeFile(NtfsFile ntfsFile) {
        boolean closed;
        if (!isDeviceOpen()) {
            reset();
            return false;
        }
        if (initialized && !mounted) {
            mountIfNeeded();
        }
        if (!mounted || !initialized) {
            return true;
        }
        closed = ntfsNativeCloseFile(ntfsFile.getPath(), ntfsFile.getFileReference());
        if (closed) {
            removeOpenFile(ntfsFile.getPath());
        }
        return closed;
    }

    @Keep
    private static native boolean ntfsNativeCloseFile(String path, long fileReference);

    public static synchronized boolean createDir(String path) {
        if (!isDeviceOpen()) {
            reset();
            return false;
        }
        if (initialized && !mounted) {
            mountIfNeeded();
        }
        if (!mounted || !initialized) {
            return false;
        }
        boolean created = false;
        path = ("/" + path).replaceAll("\\\\+|/+", "/");
        // A newly created directory goes straight into the cache, so a later dirExists() on it
        // needs no native call.
        created = ntfsNativeCreateDir(path);
        if (created) {
            if (!cachedDirPaths.contains(path)) {
                addCachedDirPath(path);
            }
        }
        return created;
    }

    @Keep
    private static native boolean ntfsNativeCreateDir(String path);

    /**
     * Returns true without creating anything if the path is already in openFiles. A new file gets
     * an entry with the requested size, zero allocated size and the native reference.
     */
    public static synchronized boolean createFile(String path, long fileSize) {
        if (!isDeviceOpen()) {
            reset();
            return false;
        }
        if (initialized && !mounted) {
            mountIfNeeded();
        }
        if (!mounted || !initialized) {
            return false;
        }
        long fileRef = 0;
        path = ("/" + path).replaceAll("\\\\+|/+", "/");

        NtfsFile fileOpened = findOpenFile(path);
        if (fileOpened != null) {
            return true;
        }
        if (!mounted) {
            return false;
        }
        // A zero reference means the native create failed.
        fileRef = ntfsNativeCreateFile(path, fileSize);
        if (fileRef != 0) {
            final String name = path.substring(path.lastIndexOf("/") + 1);
            final NtfsFile ntfsFile = new NtfsFile(name, false, path, fileSize, 0, fileRef);
            openFiles.add(ntfsFile);
            String parsedPath = ntfsFile.getPath();
            int index = parsedPath.lastIndexOf("/");
            // The parent is cached only when the last slash sits past index 1. For "/f.txt" the
            // index is 0 and the root is not cached; for "/a/f.txt" the index is 2 and "/a" is
            // cached.
            if (index > 1) {
                parsedPath = parsedPath.substring(0, index);
                if (!cachedDirPaths.contains(parsedPath)) {
                    addCachedDirPath(parsedPath);
                }
            }
            return true;
        }
        return false;
    }

    @Keep
    private static native long ntfsNativeCreateFile(String path, long fileSize);

    /**
     * Directories are emptied depth first: each child from listDir() is deleted by a recursive
     * call with its own full path and kind. The children's results are ignored, and only the final
     * native delete decides the return value.
     */
    public static synchronized boolean deletePath(String path, boolean isDir) {
        if (!isDeviceOpen()) {
            reset();
            return false;
        }
        if (initialized && !mounted) {
            mountIfNeeded();
        }
        if (!mounted || !initialized) {
            return false;
        }
        path = ("/" + path).replaceAll("\\\\+|/+", "/");
        final boolean deleted;
        if (isDir) {
            ArrayList<NtfsFile> ntfsFiles = listDir(path);
            if (!ntfsFiles.isEmpty()) {
                for (NtfsFile ntfsFile : ntfsFiles) {
                    deletePath(ntfsFile.getPath(), ntfsFile.isDir());
                }
            }
            deleted = ntfsNativeDeleteDir(path);
            if (deleted) {
                // Only the exact path leaves the cache. Subdirectories removed by the recursive
                // calls drop their own entries.
                cachedDirPaths.remove(path);
            }
        } else {
            deleted = ntfsNativeDeleteFile(path);
            if (deleted) {
                // A deleted file also leaves openFiles, so a later openFile() on the same path
                // asks the native side again.
                removeOpenFile(path);
            }
        }
        return deleted;
    }

    @Keep
    private static native boolean ntfsNativeDeleteDir(String path);

    @Keep
    private static native boolean ntfsNativeDeleteFile(String path);

    @Keep
    private static native boolean ntfsNativeExpand();

    /**
     * Returns -1 without resetting when no device is attached. Together with getSectorCount(), it
     * supplies the geometry that attachDevice() passes to the native init.
     */
    @Keep
    public static int getBlockSize() {
        synchronized (Ntfs.class) {
            if (!isDeviceOpen()) {
                return -1;
            }
            return device.getBlockSize();
        }
    }

    @Keep
    public static long getSectorCount() {
        synchronized (Ntfs.class) {
            if (!isDeviceOpen()) {
                return -1;
            }
            return device.getBlocks();
        }
    }

    /**
     * Unmounts, then tries the native expand up to three times and stops at the first success. It
     * then attaches the same device again, which re-initializes the native side but leaves the
     * volume unmounted until the next operation.
     */
    public static synchronized boolean expand() {
        if (!isDeviceOpen()) {
            reset();
            return false;
        }
        boolean ret = false;
        // Open files are closed and the volume unmounted first, as for a new device.
        unmount();
        for (int x = 0; x < 3; x++) {
            ret = ntfsNativeExpand();
            if (ret) {
                break;
            }
        }

        // unmount() returns early when the volume was not mounted, so both flags are cleared here
        // explicitly before the device is attached again.
        mounted = false;
        initialized = false;
        if (device != null) {
            attachDevice(device);
        }
        return ret;
    }

    public static synchronized boolean format(String volumeName) {
        if (!isDeviceOpen()) {
            reset();
            return false;
        }
        // A blank name becomes "USB Device". A name longer than 32 characters after trimming keeps
        // its first 32 characters and is trimmed again, so a 40-character label is cut to at most
        // 32.
        if (volumeName.trim().isEmpty()) {
            volumeName = "USB Device";
        }
        if (volumeName.trim().length() > 32) {
            //NTFS volume name can't be more than 32 chars in length
            volumeName = volumeName.trim().substring(0, 32).trim();
        } else {
            volumeName = volumeName.trim();
        }
        // Open files are closed and the volume unmounted first, as for a new device.
        unmount();
        // wipe the start and the end of the device before formatting
        clearSectors(0, 16384);
        // Clears the last 16384 sectors. With 512-byte sectors, that write starts 8,388,608 bytes
        // before the device size.
        clearSectors(device.getSize() - 16384L * 512, 16384);
        // A quick format is tried first, and a full format only when the quick one reports
        // failure. After either attempt, the device is attached again as in expand().
        boolean ok = ntfsNativeFormat(volumeName, true);
        if (!ok) {
            ok = ntfsNativeFormat(volumeName, false);
        }
        mounted = false;
        initialized = false;
        if (device != null) {
            attachDevice(device);
        }
        return ok;
    }

    @Keep
    private static native boolean ntfsNativeFormat(String volumeName, boolean quick);

    /**
     * Scans openFiles linearly and ignores case. As a side effect, it caches the parent directory
     * of the file it finds, using the same index rule as createFile().
     */
    public static synchronized NtfsFile findOpenFile(String path) {
        NtfsFile ret = null;
        path = ("/" + path).replaceAll("\\\\+|/+", "/");
        for (int x = 0; x < openFiles.size(); x++) {
            if (openFiles.get(x).getPath().equalsIgnoreCase(path)) {
                ret = openFiles.get(x);
                break;
            }
        }
        if (ret != null) {
            String parsedPath = ret.getPath();
            int index = parsedPath.lastIndexOf("/");
            if (index > 1) {
                parsedPath = parsedPath.substring(0, index);
                if (!cachedDirPaths.contains(parsedPath)) {
                    addCachedDirPath(parsedPath);
                }
            }
        }
        return ret;
    }

    @Keep
    private static native long ntfsNativeAvailableSpace();

    @Keep
    private static native void ntfsNativeClearFileReference(long fileReference);

    /**
     * Returns two longs. openFile() reads index 0 as the file size and index 1 as the allocated
     * size. Any failure returns zeros, so a failed call looks like an empty file with nothing
     * allocated.
     */
    public static synchronized long[] getFileStat(String path) {
        if (!isDeviceOpen()) {
            reset();
            return new long[2];
        }
        if (initialized && !mounted) {
            mountIfNeeded();
        }
        if (!mounted || !initialized) {
            return new long[2];
        }
        // Uses the same normalization as the other methods, split into two steps.
        path = "/".concat(path);
        path = path.replaceAll("\\\\+|/+", "/");
        final long[] out = new long[2];
        final int result = ntfsNativeGetFileStat(out, path);
        if (result < 0) {
            return new long[2];
        }
        return out;
    }

    @Keep
    private static native int ntfsNativeGetFileStat(long[] stat, String path);

    /**
     * The volume label as the native side gives it (UTF-8 bytes and their count); empty when the
     * volume can't be mounted or the call fails.
     */
    public static synchronized String getVolumeName() {
        if (!isDeviceOpen()) {
            reset();
            return "";
        }
        if (initialized && !mounted) {
            mountIfNeeded();
        }
        if (!mounted || !initialized) {
            return "";
        }
        // The native side writes the label bytes into this 256-byte buffer and returns how many it
        // wrote.
        final byte[] buffer = new byte[256];
        final int length = ntfsNativeGetVolumeName(buffer);
        if (length < 0) {
            return "";
        }
        return new String(buffer, 0, length, StandardCharsets.UTF_8);
    }

    @Keep
    private static native int ntfsNativeGetVolumeName(byte[] buffer);

    /**
     * Releases the native reference of every open file, then forgets the device and all Java-side
     * state. It does not call the native unmount and leaves dataOffset unchanged.
     */
    public static synchronized void reset() {
        for (int x = 0; x < openFiles.size(); x++) {
            final NtfsFile ntfsFile = openFiles.get(x);
            if (ntfsFile.getFileReference() != 0) {
                ntfsNativeClearFileReference(ntfsFile.getFileReference());
            }
        }
        openFiles.clear();

        device = null;
        initialized = false;
        mounted = false;
        openFiles.clear();
        cachedDirPaths.clear();
    }

    /**
     * Unmounts any mounted volume first, then stores the new device. A null device resets
     * everything and returns false. Otherwise the native side is initialized with the device
     * geometry, but nothing is mounted yet.
     */
    public static synchronized boolean attachDevice(BlockDevice device) {
        if (mounted) {
            unmount();
        }
        Ntfs.device = device;

        if (!isDeviceOpen()) {
            reset();
            return false;
        }

        mounted = false;
        // getBlockSize() and getSectorCount() lock on Ntfs.class again, which is allowed because
        // Java monitors are reentrant.
        initialized = ntfsNativeInitJni(getBlockSize(), getSectorCount());

        openFiles.clear();
        cachedDirPaths.clear();

        return initialized;
    }

    @Keep
    private static native boolean ntfsNativeInitJni(int blockSize, long sectorCount);

    @Keep
    private static native boolean ntfsNativeIsDirExist(String path);

    @Keep
    private static native int ntfsNativeListDir(List<NtfsFile> files, String path);

    /**
     * Answers from the cache when it can. Only positive native answers are cached, so a missing
     * directory is checked natively on every call.
     */
    public static synchronized boolean dirExists(String path) {
        if (!isDeviceOpen()) {
            reset();
            return false;
        }
        if (initialized && !mounted) {
            mountIfNeeded();
        }
        if (!mounted || !initialized) {
            return false;
        }
        path = ("/" + path).replaceAll("\\\\+|/+", "/");
        if (cachedDirPaths.contains(path)) {
            return true;
        }
        final boolean exists = ntfsNativeIsDirExist(path);
        if (exists) {
            if (!cachedDirPaths.contains(path)) {
                addCachedDirPath(path);
            }
        }
        return exists;
    }

    /**
     * Returns an empty list when no device is attached, when the volume cannot be mounted, or when
     * the native listing fails. Each case looks like an empty directory.
     */
    public static synchronized ArrayList<NtfsFile> listDir(String path) {
        ArrayList<NtfsFile> out = new ArrayList<>();
        if (!isDeviceOpen()) {
            reset();
            return out;
        }
        path = ("/" + path).replaceAll("\\\\+|/+", "/");

        // Strips one trailing slash except from the root. For example, "/a/b/" becomes "/a/b", and
        // "/" stays "/".
        if (!path.equalsIgnoreCase("/") && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        if (initialized && !mounted) {
            mountIfNeeded();
        }
        if (!mounted || !initialized) {
            return new ArrayList<>();
        }

        final ArrayList<NtfsFile> list = new ArrayList<>();
        final int status = ntfsNativeListDir(list, path);
        if (status < 0) {
            return out;
        }
        // A successful listing proves the directory exists, so the directory is cached.
        if (!cachedDirPaths.contains(path)) {
            addCachedDirPath(path);
        }
        path += "/";
        for (final NtfsFile ntfsFile : list) {
            // Builds each entry's full path from the listed directory and the entry's name. For
            // the root, "/" + "/" + "x" collapses to "/x".
            ntfsFile.setPath((path + ntfsFile.getFileName()).replaceAll("\\\\+|/+", "/"));
            out.add(ntfsFile);
        }
        return out;
    }

    /**
     * Returns true at once if already mounted and false if attachDevice() has not succeeded. Any
     * mount attempt empties openFiles and the cache, whether or not the mount succeeds.
     */
    public static boolean mountIfNeeded() {
        synchronized (Ntfs.class) {
            if (!isDeviceOpen()) {
                reset();
                return false;
            }
            if (mounted) {
                return true;
            }
            if (!initialized) {
                return false;
            }
            mounted = ntfsNativeMount();
            openFiles.clear();
            cachedDirPaths.clear();
            return mounted;
        }
    }

    @Keep
    private static native boolean ntfsNativeMount();

    /**
     * Reads at an absolute byte offset without moving dataOffset. The range must end within the
     * device. For example, with a size of 1,048,576, offset 1,048,000 and length 1,024 end at
     * 1,049,024, so the call returns -1.
     */
    @Keep
    public static synchronized int pread(long offset, byte[] buf, int len) {
        if (!isDeviceOpen()) {
            return -1;
        }
        try {

            // The error message reports dataOffset, not the requested offset.
            if ((offset + len > device.getSize()) || device.getBlockSize() <= 0
                    || len < 0 || offset < 0) {
                throw new IOException("device size: " + device.getSize() + ", blockSize: " + device.getBlockSize() +
                        ", dataOffset: " + Ntfs.dataOffset + ", length: " + len);
            }
            // Returns the count the device reports, which may be less than len.
            int n = device.readDataForJava(offset, buf, 0, len);
            if (n < 0) {
                throw new IOException("pread failed: " + n + " , device size:" + device.getSize() +
                        " , dataOffset: " + offset + " , length: " + len);
            }
            return n;
        } catch (IOException e) {
            if (!isDeviceOpen()) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return -1;
        }
    }

    @Keep
    public static synchronized void printMemory(String tag) {
        if (!isDeviceOpen()) {
            return;
        }
        Debug.getNativeHeapSize();
        Debug.getNativeHeapFreeSize();
    }

    /**
     * Writes at an absolute byte offset without moving dataOffset, under the same range checks as
     * pread().
     */
    @Keep
    public static synchronized int pwrite(long offset, byte[] buf, int len) {
        if (!isDeviceOpen()) {
            return -1;
        }
        try {
            if ((offset + len > device.getSize()) || device.getBlockSize() <= 0 ||
                    len < 0 || offset < 0) {
                throw new IOException("device size: " + device.getSize() + ", blockSize: " + device.getBlockSize() +
                        ", dataOffset: " + Ntfs.dataOffset + ", length: " + len);
            }
            int n = device.writeDataForJava(offset, buf, 0, len, false);
            if (n < 0) {
                throw new IOException("pwrite failed: " + n + " , device size:" + device.getSize() +
                        " , dataOffset: " + offset + " , length: " + len);
            }
            return n;
        } catch (IOException e) {
            if (!isDeviceOpen()) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return -1;
        }
    }

    /**
     * Returns the existing entry when the path is already open. Otherwise it opens the file
     * natively, reads its sizes through getFileStat(), records the file and caches its parent. It
     * returns null when the native open gives a zero reference.
     */
    public static synchronized NtfsFile openFile(String path) {
        if (!isDeviceOpen()) {
            reset();
            return null;
        }
        if (initialized && !mounted) {
            mountIfNeeded();
        }
        if (!mounted || !initialized) {
            return null;
        }
        path = ("/" + path).replaceAll("\\\\+|/+", "/");
        // The name is the text after the last slash, so "/a/b.txt" gives "b.txt".
        final String name = path.substring(path.lastIndexOf("/") + 1);
        NtfsFile ret = findOpenFile(path);
        if (ret != null) {
            return ret;
        }
        final long fileRef = ntfsNativeOpenFile(path);
        if (fileRef != 0) {
            //get file stat
            final long[] fileStat = getFileStat(path);
            final long fileSize = fileStat[0];
            final long fileAllocatedSize = fileStat[1];
            ret = new NtfsFile(name, false, path, fileSize, fileAllocatedSize, fileRef);
            openFiles.add(ret);
            String parsedPath = ret.getPath();
            int index = parsedPath.lastIndexOf("/");
            if (index > 1) {
                parsedPath = parsedPath.substring(0, index);
                if (!cachedDirPaths.contains(parsedPath)) {
                    addCachedDirPath(parsedPath);
                }
            }
            return ret;
        }
        return null;
    }

    @Keep
    private static native long ntfsNativeOpenFile(String path);

    @Keep
    private static native int ntfsNativeReadFromFile(byte[] buffer, String path, long offset, int length, long fileReference);

    /**
     * A file not found in openFiles by path is reopened first. A file whose reference is still
     * zero fails with -1. The read asks for buffer.length bytes at the given offset and returns
     * the native count.
     */
    public static synchronized int readFromFile(NtfsFile ntfsFile, byte[] buffer, long offset) throws IOException {
        if (!isDeviceOpen()) {
            reset();
            return -1;
        }
        if (initialized && !mounted) {
            mountIfNeeded();
        }
        if (!mounted || !initialized) {
            return -1;
        }
        int result = -1;
        NtfsFile fileOpened = findOpenFile(ntfsFile.getPath());
        // The lookup is by path, so if another object with the same path is open, this one is not
        // reopened and its own reference is used as is.
        if (fileOpened == null) {
            ntfsFile.reopen();
        }
        if (ntfsFile.getFileReference() == 0) {
            return -1;
        }
        result = ntfsNativeReadFromFile(buffer, ntfsFile.getPath(),
                offset, buffer.length, ntfsFile.getFileReference());
        // If the native read fails because the device was detached meanwhile, the Java-side state
        // is reset as well.
        if (result < 0) {
            if (!isDeviceOpen()) {
                reset();
            }
        }
        return result;
    }

    /**
     * Reads sequentially from dataOffset and advances it by the bytes read. For example, reading
     * 512 bytes at 4096 leaves the cursor at 4608. On failure the cursor does not move.
     */
    @Keep
    public static synchronized int read(byte[] buf, int len) {
        if (!isDeviceOpen()) {
            return -1;
        }
        try {
            if ((dataOffset + len > device.getSize()) || device.getBlockSize() <= 0
                    || len < 0 || Ntfs.dataOffset < 0) {
                throw new IOException("device size: " + device.getSize() + ", blockSize: " + device.getBlockSize() +
                        ", dataOffset: " + Ntfs.dataOffset + ", length: " + len);
            }
            int n = device.readDataForJava(dataOffset, buf, 0, len);
            if (n < 0) {
                throw new IOException("read failed: " + n + " , device size:" + device.getSize() +
                        " , length: " + len);
            }

            dataOffset += n;
            return n;
        } catch (Exception e) {
            if (!isDeviceOpen()) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return -1;
        }
    }

    /**
     * Rebuilds openFiles without every entry whose path matches ignoring case. The native
     * reference is not released here.
     */
    public static synchronized void removeOpenFile(String path) {
        path = ("/" + path).replaceAll("\\\\+|/+", "/");
        ArrayList<NtfsFile> files = new ArrayList<>();
        for (int x = 0; x < openFiles.size(); x++) {
            if (openFiles.get(x).getPath().equalsIgnoreCase(path)) {
                continue;
            }
            files.add(openFiles.get(x));
        }
        openFiles.clear();
        openFiles.addAll(files);
    }

    /**
     * Any other value of whence leaves the offset unchanged. Whence 2 subtracts offset from the
     * device size, so a positive offset moves back from the end. The result is not bounds-checked
     * here; read() and write() reject it later.
     */
    @Keep
    public static synchronized long seek(long offset, int whence) {
        // whence: 0 = from start, 1 = from current position, 2 = from end
        if (whence == 0) {
            dataOffset = offset;
        } else if (whence == 1) {
            dataOffset += offset;
        } else if (whence == 2) {
            // For example, with a device size of 1,000,000 and an offset of 100, the cursor
            // becomes 999,900.
            dataOffset = device.getSize() - offset;
        }
        return dataOffset;
    }

    /**
     * Both paths are normalized before the native rename. On success, Java-side state follows the
     * new name.
     */
    public static synchronized boolean rename(String oldPath, String newPath) {
        if (!isDeviceOpen()) {
            reset();
            return false;
        }
        if (initialized && !mounted) {
            mountIfNeeded();
        }
        if (!mounted || !initialized) {
            return false;
        }
        oldPath = "/".concat(oldPath).replaceAll("\\\\+|/+", "/");
        newPath = "/".concat(newPath).replaceAll("\\\\+|/+", "/");
        final boolean renamed = ntfsNativeRename(oldPath, newPath);
        if (renamed) {
            // The cached folders may lie below the old path, so they are dropped; open files at or
            // below it take the new path.
            cachedDirPaths.clear();
            for (final NtfsFile ntfsFile : openFiles) {
                final String path = ntfsFile.getPath();
                // The match is the path itself or a path under it followed by a slash. With old
                // "/a" and new "/z", "/a/b.txt" becomes "/z/b.txt", while "/ab.txt" is left alone.
                if (path.equalsIgnoreCase(oldPath)
                        || path.regionMatches(true, 0, oldPath + "/", 0, oldPath.length() + 1)) {
                    ntfsFile.setPath(newPath + path.substring(oldPath.length()));
                }
            }
        }
        return renamed;
    }

    @Keep
    private static native boolean ntfsNativeRename(String oldPath, String newPath);

    public static synchronized boolean setFileLength(NtfsFile file, long fileSize) {
        // reopen() may throw IOException, which is rethrown unchecked
        try {
            if (!isDeviceOpen()) {
                reset();
                return false;
            }
            if (initialized && !mounted) {
                mountIfNeeded();
            }
            if (!mounted || !initialized) {
                return false;
            }
            // Uses the same reopen rule as readFromFile(), and fails when no reference can be
            // obtained. Otherwise it returns the native result.
            NtfsFile fileOpened = findOpenFile(file.getPath());
            if (fileOpened == null) {
                file.reopen();
            }
            if (file.getFileReference() == 0) {
                return false;
            }
            return ntfsNativeSetFileLength(file.getFileReference(), file.getPath(), fileSize);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Keep
    private static native boolean ntfsNativeSetFileLength(long fileReference, String path, long fileSize);

    @Keep
    private static native boolean ntfsNativeSetVolumeName(String volumeName);

    /**
     * It ignores the native result.
     */
    public static synchronized void setVolumeName(String name) {
        // Follows the usual guard: the name is sent only when the volume is mounted.
        if (!isDeviceOpen()) {
            reset();
            return;
        }
        if (initialized && !mounted) {
            mountIfNeeded();
        }
        if (!mounted || !initialized) {
            return;
        }
        ntfsNativeSetVolumeName(name);
    }

    /**
     * Does nothing when no device is attached or the volume is not mounted. It closes each open
     * file natively, ignoring the results, then unmounts. Because initialized ends up false,
     * mountIfNeeded() fails until attachDevice() runs again.
     */
    public static synchronized void unmount() {
        if (!isDeviceOpen()) {
            return;
        }
        if (!mounted) {
            return;
        }
        for (final NtfsFile ntfsFile : openFiles) {
            if (ntfsFile != null) {
                if (ntfsFile.getFileReference() != 0) {
                    ntfsNativeCloseFile(ntfsFile.getPath(), ntfsFile.getFileReference());
                }
            }
        }
        openFiles.clear();

        ntfsNativeUnmount();

        //lets clear memory
        System.gc();

        initialized = false;
        mounted = false;
        openFiles.clear();
        cachedDirPaths.clear();
    }

    @Keep
    private static native boolean ntfsNativeUnmount();

    /**
     * The sequential counterpart of read(). It writes at dataOffset under the same range checks
     * and advances the cursor by the bytes written.
     */
    @Keep
    public static synchronized int write(byte[] buf, int len) {
        if (!isDeviceOpen()) {
            return -1;
        }
        try {
            if ((dataOffset + len > device.getSize()) || device.getBlockSize() <= 0 ||
                    len < 0 || dataOffset < 0) {
                throw new IOException("device size: " + device.getSize() + ", blockSize: " + device.getBlockSize() +
                        ", dataOffset: " + dataOffset + ", length: " + len);
            }
            int n = device.writeDataForJava(dataOffset, buf, 0, len, false);
            if (n < 0) {
                throw new IOException("write failed: " + n + " , device size:" + device.getSize() +
                        " , length: " + len);
            }

            dataOffset += n;
            return n;
        } catch (Exception e) {
            if (!isDeviceOpen()) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return -1;
        }
    }

    /**
     * Follows the usual guard and returns 0 when no device is attached or the volume cannot be
     * mounted.
     */
    public static synchronized long getVolumeSize() {
        if (!isDeviceOpen()) {
            reset();
            return 0;
        }
        if (initialized && !mounted) {
            mountIfNeeded();
        }
        if (!mounted || !initialized) {
            return 0;
        }
        return ntfsNativeVolumeSize();
    }

    @Keep
    private static native long ntfsNativeVolumeSize();

    @Keep
    private static native int ntfsNativeWriteToFile(byte[] data, String path, long offset, int length, long fileReference);

    /**
     * Uses the same reopen and reference rules as readFromFile(). It writes the whole data array
     * at byte position start and returns the native count.
     */
    public static synchronized int writeToFile(NtfsFile ntfsFile, byte[] data, long start) throws IOException {
        if (!isDeviceOpen()) {
            reset();
            return -1;
        }
        if (initialized && !mounted) {
            mountIfNeeded();
        }
        if (!mounted || !initialized) {
            return -1;
        }
        int result = -1;
        NtfsFile fileOpened = findOpenFile(ntfsFile.getPath());
        if (fileOpened == null) {
            ntfsFile.reopen();
        }
        if (ntfsFile.getFileReference() == 0) {
            return -1;
        }
        result = ntfsNativeWriteToFile(data, ntfsFile.getPath(),
                start, data.length, ntfsFile.getFileReference());
        if (result < 0) {
            if (!isDeviceOpen()) {
                reset();
            }
        }
        return result;
    }

    /**
     * The cast to T is erased, so the original Throwable is rethrown unchanged without being
     * declared. Returning RuntimeException lets callers write "throw sneakyThrow(t)", so the
     * compiler treats that statement as ending the method.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

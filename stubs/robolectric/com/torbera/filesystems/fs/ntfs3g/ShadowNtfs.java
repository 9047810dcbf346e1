/**
 * Stand-in for the native NTFS driver behind Ntfs's natives (a Robolectric shadow; the driver
 * can't be had here). A format writes a boot sector with "NTFS    " at offset 3, the geometry, a
 * serial and (at byte 512) the label through Ntfs.pwrite; a mount reads them back through
 * Ntfs.pread. The folders and the file bytes live in memory per serial for the run; names match
 * case-insensitively; the volume size is the partition's, free space is what files don't take
 * in whole 4 KiB clusters.
 */
package com.torbera.filesystems.fs.ntfs3g;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Ntfs.class, isInAndroidSdk = false)
public class ShadowNtfs {

    private static final int CLUSTER = 4096;
    private static final byte[] SIGNATURE = "NTFS    ".getBytes(StandardCharsets.US_ASCII);

    private static final class Node {
        String name;
        final boolean dir;
        Node parent;
        final Map<String, Node> children = new LinkedHashMap<>();
        byte[] data = new byte[0];
        long size;
        long modified = System.currentTimeMillis();

        Node(String name, boolean dir) {
            this.name = name;
            this.dir = dir;
        }
    }

    private static final class Volume {
        String label;
        final long size;
        final Node root = new Node("", true);

        Volume(String label, long size) {
            this.label = label;
            this.size = size;
        }

        long used(Node node) {
            long used = clusters(node.size);
            for (Node child : node.children.values()) {
                used += used(child);
            }
            return used;
        }

        long free() {
            return Math.max(0, size - used(root));
        }
    }

    private static final Map<Long, Volume> volumes = new HashMap<>();
    private static final Map<Long, Node> references = new HashMap<>();
    private static long nextReference = 1;
    private static int blockSize;
    private static long sectorCount;
    private static Volume volume;

    private static long clusters(long size) {
        return (size + CLUSTER - 1) / CLUSTER * CLUSTER;
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    private static Node find(String path) {
        if (volume == null) {
            return null;
        }
        Node node = volume.root;
        for (String part : path.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            if (!node.dir || (node = node.children.get(key(part))) == null) {
                return null;
            }
        }
        return node;
    }

    private static String parentOf(String path) {
        return path.substring(0, Math.max(0, path.lastIndexOf('/')));
    }

    private static String nameOf(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Adds a new entry at path when its folder exists and the name is free. */
    private static Node add(String path, boolean dir) {
        Node parent = find(parentOf(path));
        String name = nameOf(path);
        if (parent == null || !parent.dir || name.isEmpty() || parent.children.containsKey(key(name))) {
            return null;
        }
        Node node = new Node(name, dir);
        node.parent = parent;
        parent.children.put(key(name), node);
        return node;
    }

    private static long open(Node node) {
        long reference = nextReference++;
        references.put(reference, node);
        return reference;
    }

    @Implementation
    protected static boolean ntfsNativeInitJni(int blockSize, long sectorCount) {
        ShadowNtfs.blockSize = blockSize;
        ShadowNtfs.sectorCount = sectorCount;
        volume = null;
        references.clear();
        return blockSize > 0 && sectorCount > 0;
    }

    @Implementation
    protected static boolean ntfsNativeFormat(String volumeName, boolean quick) {
        if (blockSize <= 0 || sectorCount <= 0) {
            return false;
        }
        long serial = new Random().nextLong();
        byte[] sectors = new byte[1024];
        ByteBuffer boot = ByteBuffer.wrap(sectors).order(ByteOrder.LITTLE_ENDIAN);
        boot.put(0, (byte) 0xEB).put(1, (byte) 0x52).put(2, (byte) 0x90);
        System.arraycopy(SIGNATURE, 0, sectors, 3, SIGNATURE.length);
        boot.putShort(0x0B, (short) blockSize);
        boot.put(0x0D, (byte) Math.max(1, CLUSTER / blockSize));
        boot.putLong(0x28, sectorCount);
        boot.putLong(0x48, serial);
        boot.put(0x1FE, (byte) 0x55).put(0x1FF, (byte) 0xAA);
        byte[] label = volumeName.getBytes(StandardCharsets.UTF_16LE);
        System.arraycopy(label, 0, sectors, 512, Math.min(label.length, 64));
        if (Ntfs.pwrite(0, sectors, sectors.length) != sectors.length) {
            return false;
        }
        volumes.put(serial, new Volume(volumeName, sectorCount * blockSize));
        return true;
    }

    @Implementation
    protected static boolean ntfsNativeMount() {
        byte[] sectors = new byte[1024];
        if (Ntfs.pread(0, sectors, sectors.length) != sectors.length) {
            return false;
        }
        ByteBuffer boot = ByteBuffer.wrap(sectors).order(ByteOrder.LITTLE_ENDIAN);
        for (int x = 0; x < SIGNATURE.length; x++) {
            if (sectors[3 + x] != SIGNATURE[x]) {
                return false;
            }
        }
        if (boot.getShort(0x1FE) != (short) 0xAA55) {
            return false;
        }
        long serial = boot.getLong(0x48);
        volume = volumes.get(serial);
        if (volume == null) {
            // formatted in another run: the label is read back, the tree starts empty
            String label = new String(sectors, 512, 64, StandardCharsets.UTF_16LE).replace("\u0000", "");
            volume = new Volume(label, boot.getLong(0x28) * (boot.getShort(0x0B) & 0xFFFF));
            volumes.put(serial, volume);
        }
        return true;
    }

    @Implementation
    protected static boolean ntfsNativeUnmount() {
        volume = null;
        references.clear();
        return true;
    }

    @Implementation
    protected static long ntfsNativeVolumeSize() {
        return volume == null ? 0 : volume.size;
    }

    @Implementation
    protected static long ntfsNativeAvailableSpace() {
        return volume == null ? 0 : volume.free();
    }

    @Implementation
    protected static int ntfsNativeGetVolumeName(byte[] buffer) {
        if (volume == null) {
            return -1;
        }
        byte[] label = volume.label.getBytes(StandardCharsets.UTF_8);
        int length = Math.min(label.length, buffer.length);
        System.arraycopy(label, 0, buffer, 0, length);
        return length;
    }

    @Implementation
    protected static boolean ntfsNativeCreateDir(String path) {
        return add(path, true) != null;
    }

    @Implementation
    protected static long ntfsNativeCreateFile(String path, long fileSize) {
        if (volume == null || clusters(fileSize) > volume.free()) {
            return 0;
        }
        Node node = add(path, false);
        if (node == null) {
            return 0;
        }
        node.size = fileSize;
        return open(node);
    }

    @Implementation
    protected static long ntfsNativeOpenFile(String path) {
        Node node = find(path);
        return node == null || node.dir ? 0 : open(node);
    }

    @Implementation
    protected static boolean ntfsNativeCloseFile(String path, long fileReference) {
        return references.remove(fileReference) != null;
    }

    @Implementation
    protected static void ntfsNativeClearFileReference(long fileReference) {
        references.remove(fileReference);
    }

    @Implementation
    protected static int ntfsNativeGetFileStat(long[] stat, String path) {
        Node node = find(path);
        if (node == null) {
            return -1;
        }
        stat[0] = node.size;
        stat[1] = clusters(node.size);
        return 0;
    }

    @Implementation
    protected static boolean ntfsNativeIsDirExist(String path) {
        Node node = find(path);
        return node != null && node.dir;
    }

    @Implementation
    protected static int ntfsNativeListDir(List<NtfsFile> files, String path) {
        Node node = find(path);
        if (node == null || !node.dir) {
            return -1;
        }
        for (Node child : node.children.values()) {
            files.add(new NtfsFile(child.name, child.dir, child.size, child.modified));
        }
        return node.children.size();
    }

    private static boolean remove(String path, boolean dir) {
        Node node = find(path);
        if (node == null || node.parent == null || node.dir != dir || !node.children.isEmpty()) {
            return false;
        }
        node.parent.children.remove(key(node.name));
        return true;
    }

    @Implementation
    protected static boolean ntfsNativeDeleteDir(String path) {
        return remove(path, true);
    }

    @Implementation
    protected static boolean ntfsNativeDeleteFile(String path) {
        return remove(path, false);
    }

    @Implementation
    protected static boolean ntfsNativeRename(String oldPath, String newPath) {
        Node node = find(oldPath);
        Node parent = find(parentOf(newPath));
        String name = nameOf(newPath);
        if (node == null || node.parent == null || parent == null || !parent.dir || name.isEmpty()) {
            return false;
        }
        Node existing = parent.children.get(key(name));
        if (existing != null && existing != node) {
            return false;
        }
        // a folder can't go into itself or below it
        for (Node up = parent; up != null; up = up.parent) {
            if (up == node) {
                return false;
            }
        }
        node.parent.children.remove(key(node.name));
        node.name = name;
        node.parent = parent;
        parent.children.put(key(name), node);
        return true;
    }

    @Implementation
    protected static int ntfsNativeReadFromFile(byte[] buffer, String path, long offset, int length, long fileReference) {
        Node node = references.get(fileReference);
        if (node == null || offset < 0 || length < 0) {
            return -1;
        }
        if (offset >= node.size) {
            return 0;
        }
        int count = (int) Math.min(length, node.size - offset);
        // bytes past the written data (a length set ahead) read as zeros
        int stored = (int) Math.max(0, Math.min(count, node.data.length - offset));
        System.arraycopy(node.data, (int) Math.min(offset, node.data.length), buffer, 0, stored);
        Arrays.fill(buffer, stored, count, (byte) 0);
        return count;
    }

    /** Sets the file's length when the volume has the clusters for it. */
    private static boolean resize(Node node, long size) {
        if (clusters(size) - clusters(node.size) > volume.free() || size > Integer.MAX_VALUE - 8) {
            return false;
        }
        if (size < node.data.length) {
            node.data = Arrays.copyOf(node.data, (int) size);
        }
        node.size = size;
        node.modified = System.currentTimeMillis();
        return true;
    }

    @Implementation
    protected static int ntfsNativeWriteToFile(byte[] data, String path, long offset, int length, long fileReference) {
        Node node = references.get(fileReference);
        if (node == null || offset < 0 || length < 0 || !resize(node, Math.max(node.size, offset + length))) {
            return -1;
        }
        if (offset + length > node.data.length) {
            node.data = Arrays.copyOf(node.data,
                    (int) Math.min(node.size, Math.max(offset + length, 2L * node.data.length)));
        }
        System.arraycopy(data, 0, node.data, (int) offset, length);
        return length;
    }

    @Implementation
    protected static boolean ntfsNativeSetFileLength(long fileReference, String path, long fileSize) {
        Node node = references.get(fileReference);
        return node != null && fileSize >= 0 && resize(node, fileSize);
    }
}

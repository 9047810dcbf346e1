/*
 * Declares native exFAT volume operations (mount, size, listing, file create/write/delete) and
 * installer operations, each taking a Transactor whose read, write, seek, open, close and sync
 * methods are handed to the native side with the call. The Java-side create helpers turn a path
 * into an absolute one and create each missing ancestor directory before the final native create.
 * The native library is loaded in the constructor, and the static instance runs it during class
 * initialisation.
 */
package com.torbera.filesystems;

import android.util.Log;

import java.io.File;
import java.util.concurrent.Semaphore;

public class Manager {


    private static  final Manager instance = new Manager();
    public static Manager getInstance(){
        return instance;
    }

    /**
     * The constructor is public, so more instances can be made; repeated System.loadLibrary calls
     * for the same library within one class loader do nothing further.
     */
    public Manager(){
        System.loadLibrary("FileSystem");
    }

    public interface Transactor {

        long pread(byte[] buffer, long count, long offset);

        long pwrite(byte[] buffer, long count, long offset);

        long read(byte[] buffer, long count);

        long write(byte[] buffer, long count);

        long seek(long position, int whence);

        String subString (String src, int beginIndex, int endIndex);

        Semaphore getSemaphore();

        int open();

        int close();

        int sync();
    }

    public native long exfatVolumeSize(Transactor transactor);
    public native long exfatAvailableSpace(Transactor transactor);
    public native Object exfatListFiles(Transactor transactor, String path);
    public native int exfatReleaseFile(Transactor transactor, String path);
    public native int exfatDelete(Transactor transactor, String path);
    public native int exfatFlushFile(Transactor transactor,String path);
    public native int exfatWriteFile(Transactor actor,String path, byte[] data, int size, long offset);
    private native int nativeExfatCreateFile(Transactor actor, String path);
    private native int nativeExfatCreateDir(Transactor actor, String path);
    public native int exfatUnmount(Transactor actor);
    public native int exfatMount(Transactor actor,  int partition);
    public native int updateVentoy(Transactor transactor, String path, int efi_length, long disk_length, boolean rwFlag);
    public native int installVentoy(Transactor transactor, String path, int part_style, String volumeName, boolean reserve, boolean secureboot, boolean remove_disk, long disk_length);
    public native boolean isSecureBoot(Transactor transactor);
    public native String getVentoyVersion(Transactor transactor);
    public native int cleanVentoy(Transactor transactor, int part_style);


    public int exfatCreateDir(Transactor actor, String path) {

        // A relative path such as "a/b" becomes "/a/b", so File.getParent and the split below see
        // an absolute path.
        if(!path.startsWith("/")) path="/"+path;

        File f = new File(path);
        // Only nested paths take this branch: "/a/b" has parent "/a", while "/a" has parent "/"
        // and "/" has parent null, and both of those go to the else branch.
        if(f.getParent() != null && !f.getParent().equalsIgnoreCase("/")) {
            // Create every level of the path, one directory at a time
            String [] parts = path.split("/");
            String dirPath="";

            int result = 0;
            // For "/a/b/c" the split gives "", "a", "b", "c"; the leading empty part is skipped,
            // and "/a", "/a/b", "/a/b/c" are created in that order. Only the last call's result is
            // returned, so earlier failures, such as an already existing directory, are not
            // reported.
            for (String part : parts) {
                if(!part.isEmpty()) {
                    dirPath += "/" + part;
                    result = nativeExfatCreateDir(actor, dirPath);
                }
            }

            return result;
        }else {
            Log.d("TAG", "exfatCreateFile: root dir");
            return nativeExfatCreateDir(actor, path);
        }
    }

    public int exfatCreateFile(Transactor actor, String path) {

        if(!path.startsWith("/")) path="/"+path;

        File f = new File(path);
        if(f.getParent() != null && !f.getParent().equalsIgnoreCase("/")) {
            // Create the parent directories first, skipping the file name itself
            String [] parts = path.split("/");
            String dirPath="";

            // Stopping before the last part treats it as the file name: "/a/b/f.txt" creates "/a"
            // and "/a/b", whose results are discarded, and then the file.
            for(int i=0;i<parts.length-1;i++) {
                if(!parts[i].isEmpty()) {
                    dirPath += "/" + parts[i];
                    nativeExfatCreateDir(actor, dirPath);
                }
            }

            return nativeExfatCreateFile(actor, path);
        }else {
            Log.d("TAG", "exfatCreateFile: root dir");
            return nativeExfatCreateFile(actor, path);
        }
    }

}

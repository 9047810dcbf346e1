/*
 * Holds one directory entry's name, parent path, size and raw attribute byte, and decodes four
 * attribute flags from that byte in the constructor.
 */
package com.torbera.filesystems.exfat;

public class ExfatNode {
    public boolean isReadOnly;
    public boolean isHidden;
    public boolean isSystem;
    public boolean isDirectory;
    byte att;
    public String name;
    public String parent;
    public long size;

    public ExfatNode(String name, String parent, long size, byte att) {

        if (name==null){
            this.name = null;
        } else {
            // \p{C} strips control, format and unassigned characters from the name.
            this.name = name.replaceAll("\\p{C}", "");
        }
        if (parent==null){
            this.parent = null;
        } else {
            this.parent = parent.replaceAll("\\p{C}", "");
        }
        this.size = size;
        this.att = att;



        // Masking with 0xFF keeps a negative byte to eight digits, and padding to eight makes
        // index 7 bit 0. For example, 0x11 gives "00010001", so the entry is read-only and a
        // directory (bit 4).
        String bits = String.format("%8s", Integer.toBinaryString(att & 0xFF)).replace(' ', '0');
        isReadOnly = bits.charAt(7)=='1';
        isHidden = bits.charAt(6)=='1';
        isSystem = bits.charAt(5)=='1';
        isDirectory = bits.charAt(3)=='1';
    }
}

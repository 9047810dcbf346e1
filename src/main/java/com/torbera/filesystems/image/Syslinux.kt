/*
 * Scans a byte buffer for a "SYSLINUX " or "ISOLINUX " signature. It parses the version number
 * that follows it, then a name made of letters and digits. The version comes back packed into one
 * Int with the major part in the upper byte. The name is returned as a path starting with "/". A
 * buffer under 256 bytes, or one with no signature in the scanned range, yields 0 and an empty
 * string.
 */
package com.torbera.filesystems.image

object Syslinux {

    private const val UNAUTHORIZED = "<>:|*?\\/"


    private val LINUX = "LINUX ".toByteArray(Charsets.US_ASCII)

    private val ISO = "ISO".toByteArray(Charsets.US_ASCII)

    private val SYS = "SYS".toByteArray(Charsets.US_ASCII)

    fun getSyslinuxVersion(buffer: ByteArray): Pair<Int, String> {
        if (buffer.size < 256) return 0 to ""

        //Search signature
        val end = buffer.size - 64

        // Takes only a "LINUX " that sits right after "ISO" or "SYS"; the index then points past
        // the signature.
        val index = (64 until end).firstOrNull {
            LINUX.withIndex().all { ind ->
                buffer[ind.index + it] == ind.value
            } && (ISO.withIndex().all { ind ->
                buffer[ind.index + it - 3] == ind.value
            } || SYS.withIndex().all { ind ->
                buffer[ind.index + it - 3] == ind.value
            })
        }?.plus(LINUX.size) ?: -1

        if (index == -1) {
            return 0 to ""
        }

        //Obtain version
        var i = index

        // A missing number becomes -1; the loops stop at the first non-digit byte.
        val versionMajor = buildString {
            while (String(byteArrayOf(buffer[i]), Charsets.US_ASCII)[0].isDigit()) {
                append(String(byteArrayOf(buffer[i]), Charsets.US_ASCII)[0])
                i++
            }
        }.toIntOrNull() ?: -1
        // Whatever byte follows the major digits is skipped unchecked.
        i++ //Skip middle dot

        val versionMinor = buildString {
            while (String(byteArrayOf(buffer[i]), Charsets.US_ASCII)[0].isDigit()) {
                append(String(byteArrayOf(buffer[i]), Charsets.US_ASCII)[0])
                i++
            }
        }.toIntOrNull() ?: -1
        i++

        // Skip spaces shared with the version start, then an optional dash
        var spaceCount = 0
        while (buffer[index + spaceCount] == buffer[i + spaceCount] &&
            buffer[i + spaceCount] == ' '.code.toByte()
        ) {
            spaceCount++
        }
        i += if (buffer[i + spaceCount] == '-'.code.toByte()) spaceCount + 1 else spaceCount

        // Name characters are collected until the first byte that is not a letter or digit.
        val fileName = buildString {
            append('/')
            while (String(byteArrayOf(buffer[i]), Charsets.US_ASCII)[0].isLetterOrDigit()) {
                val currChar = String(byteArrayOf(buffer[i]), Charsets.US_ASCII)[0]
                if (currChar !in UNAUTHORIZED) {
                    append(currChar)
                }
                i++
            }
        }


        // For example, "SYSLINUX 4.07" gives (4 shl 8) + 7 = 1031; a name with no characters
        // beyond "/" is returned as "".
        return ((versionMajor shl 8) + versionMinor) to if (fileName == "/") "" else fileName
    }
}

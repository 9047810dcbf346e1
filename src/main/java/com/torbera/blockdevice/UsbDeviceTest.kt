/*
 * Shares constants: the PendingIntent mutability flag for Android 12 and later, the timeouts, and
 * the USB permission broadcast action.
 */
package com.torbera.blockdevice

import android.app.PendingIntent
import android.os.Build

val PENDING_INTENT_FLAG_MUTABLE: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0

private const val TAG="UsbDeviceTest"

private const val USB_PERMISSION_TIMEOUT=30_000
private const val USB_DISCOVER_TIMEOUT=30_000
const val ACTION_USB_PERMISSION = "com.torbera.blockdevice.USB_PERMISSION"

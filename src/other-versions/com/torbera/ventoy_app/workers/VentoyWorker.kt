/*
 * Runs a Ventoy install, update or clean on the device held in MyApplication.ventoyArgs as a
 * foreground WorkManager job. As in FsOpWorker, it posts an ongoing notification under id 1, calls
 * setForegroundAsync, shows the progress dialog and routes the progress callback of Ventoy.install
 * or Ventoy.clean into that notification; "update" and "install" both go through Ventoy.install.
 * Afterwards it dismisses the dialog, posts a result notification under id 2, shows a UiDialogs
 * message and returns Data with a Boolean "res" and the "title". The dialog here gets no cancel
 * action.
 */
package com.torbera.ventoy_app.workers

import ui.MainActivity
import ui.ProgressDialogFragment
import ui.UiDialogs

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.torbera.ventoy.Ventoy
import com.torbera.ventoy_app.MyApplication
import com.torbera.ventoy_app.R

import kotlin.random.Random

import p1.q_2

/**
 * MissingPermission is suppressed because each notify call is guarded by notificationsEnabled.
 */
@SuppressLint("MissingPermission")
class VentoyWorker(
    appContext: Context,
    workerParams: WorkerParameters
) :
    Worker(appContext, workerParams) {
    private val progressDialog = ProgressDialogFragment.instance
    private val appName = applicationContext.getString(R.string.app_name)
    /**
     * Set in doWork before the foreground start; the progress lambdas passed to Ventoy reuse it.
     */
    private lateinit var notificationBuilder: NotificationCompat.Builder
    /**
     * Shared by the foreground and progress notification; the result uses id 2 so the cancel at
     * the end leaves it in place.
     */
    private val notificationId = 1

    private val notificationManager= appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * True below API 33; from 33 on it follows the POST_NOTIFICATIONS grant at worker
     * construction.
     */
    private val notificationsEnabled = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    override fun doWork(): Result {
        // A missing title fails before any notification is posted.
        val title = inputData.getString("title")
            ?: return Result.failure()
        var titleStr: String
        // Titles other than the three operations fail here, before the foreground start.
        titleStr = when (title) {
            "install" -> applicationContext.getString(R.string.installing)
            "update" -> applicationContext.getString(R.string.updating)
            "clean" -> applicationContext.getString(R.string.cleaning)
            else -> return Result.failure()
        }
        val notificationTitle=applicationContext.getString(R.string.app_name)
        val notificationTextStr=titleStr
        val nChannelId = applicationContext.getString(R.string.app_name)

        val importance: Int
        if (Build.VERSION.SDK_INT >=
            Build.VERSION_CODES.O) {
            // The channel id is the app name, the same one FsOpWorker creates with low importance.
            importance = NotificationManager.IMPORTANCE_HIGH;
            val channel = NotificationChannel(
                nChannelId, nChannelId, importance
            )
            notificationManager.createNotificationChannel(channel)
        }
        notificationBuilder =
            NotificationCompat.Builder(applicationContext, nChannelId)
        // The title is the literal "Ventoy" while the ticker uses the app name.
        notificationBuilder.setContentTitle("Ventoy")

        notificationBuilder.setTicker(notificationTitle)
        notificationBuilder.setContentIntent(null)

        notificationBuilder.setContentText(notificationTextStr)


        notificationBuilder.setOnlyAlertOnce(true)
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_ventoy)

        notificationBuilder.setOngoing(true)
        val notification = notificationBuilder.build()
        // The foreground notification takes notificationId, so the progress notify calls update
        // it.
        setForegroundAsync( if (Build.VERSION.SDK_INT >=
            Build.VERSION_CODES.Q) ForegroundInfo(notificationId,notification,
            if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE else 0) else ForegroundInfo(notificationId,notification))

        // Stays false when args or the device is missing, so the output reports failure without
        // any dialog or result notification.
        var operationSuccess = false
        val title_res = when(title) {
            "update" -> applicationContext.getString(R.string.updating)
            "clean" -> applicationContext.getString(R.string.cleaning)
            "install"->applicationContext.getString(R.string.installing)
            else -> null
        }
        if(title_res!=null) {
            val args = MyApplication.ventoyArgs
            // Without a device nothing runs, and the foreground notification is not cancelled by
            // this code.
            if (args?.device != null) {
                // This setup passes no cancel action, so the dialog offers no way to stop the
                // write.
                progressDialog.setup(
                    applicationContext.getString(R.string.operation),
                    title_res,
                    0f,
                    100f
                )
                // Fetched once and reused for the state check and for show.
                val supportFragmentManager = MainActivity.instance.supportFragmentManager
                // Not shown while the activity's state is saved (the app is in the background): a
                // commit then throws, and the notification still tells the progress.
                if (!supportFragmentManager.isStateSaved) progressDialog.show(supportFragmentManager, applicationContext.getString(
                    R.string.progress_dialog))


                when (title) {
                    "update", "install" -> {
                        // Update and install run the same call with secure boot, reserved space
                        // and partition style from args; with progress 57 the text reads "<label>
                        // 57/100%".
                        operationSuccess =
                            Ventoy.install(
                                MyApplication.instance,
                                args.device!!,
                                args.secureBoot,
                                args.reservedSpace,
                                args.useGpt
                            ) { progress: Int ->
                                notificationBuilder.setProgress(100, progress, false)
                                notificationBuilder.setContentText("$title_res $progress/100%")
                                if (notificationsEnabled)
                                    notificationManager.notify(notificationId, notificationBuilder.build())
                            }
                        notificationBuilder.setProgress(
                            100,
                            100,
                            false
                        )
                        notificationBuilder.setContentText(
                            "${title_res} 100/100%"
                        )


                    }
                    "clean" -> {
                        // Clean needs only the device and the partition style flag.
                        operationSuccess =
                            Ventoy.clean(
                                MyApplication.instance,
                                args.device!!,
                                args.useGpt
                            ) { progress: Int ->
                                notificationBuilder.setProgress(100, progress, false)
                                notificationBuilder.setContentText("$title_res $progress/100%")
                                if (notificationsEnabled)
                                    notificationManager.notify(notificationId, notificationBuilder.build())
                            }
                        notificationBuilder.setProgress(
                            100,
                            100,
                            false
                        )
                        notificationBuilder.setContentText(
                            "${title_res} 100/100%"
                        )
                    }
                }
                // The progress dialog is dismissed before the result notification and dialog
                // appear; without a commit, as the state may be saved by now.
                if (progressDialog.isAdded) progressDialog.dismissAllowingStateLoss()

                // Past-tense wording for the result messages.
                val titleStr= when(title) {
                    "update" -> applicationContext.getString(R.string.updated)
                    "clean" -> applicationContext.getString(R.string.cleaned)
                    "install"->applicationContext.getString(R.string.installed)
                    else -> ""
                }

                val builder =
                    NotificationCompat.Builder(applicationContext, appName)

                builder.setContentTitle("Ventoy")
                // A success text gets one of four strings at random, index 0 to 3; failure gets
                // the failed wording.
                if (operationSuccess) {
                    val emojis = arrayListOf("\uD83D\uDE00", "\uD83D\uDE09", "\uD83D\uDE0A", "\uD83D\uDE18")
                    val rnd = (0..emojis.size - 1).random(Random)
                    builder.setContentText(
                        "Ventoy ${titleStr} ${applicationContext.getString(R.string.succeeded)} ${emojis[rnd]}"
                    )
                } else {
                    builder.setContentText(
                        "Ventoy $titleStr ${applicationContext.getString(R.string.failed)}"
                    )
                }
                builder.setSmallIcon(R.drawable.ic_stat_ventoy)
                builder.setContentIntent(null)
                builder.setAutoCancel(true)
                // High priority lets the result stand out on versions before channels.
                builder.priority=Notification.PRIORITY_HIGH
                if (notificationsEnabled)
                    notificationManager.notify(
                        2, builder.build()
                    )

                // The dialog is shown whether or not notifications are allowed, so the user sees
                // the result either way.
                if (operationSuccess) {
                    val emojis = arrayListOf("\uD83D\uDE00", "\uD83D\uDE09", "\uD83D\uDE0A", "\uD83D\uDE18")
                    val rnd = (0..emojis.size - 1).random(Random)
                    UiDialogs.show(
                        applicationContext.getString(R.string.success),
                        "Ventoy $titleStr ${applicationContext.getString(R.string.succeeded)} ${emojis[rnd]}",
                        MainActivity.instance.getString(R.string.ok)
                    )
                } else {
                    UiDialogs.show(
                        applicationContext.getString(R.string.operation_failed),
                        applicationContext.getString(R.string.some_errors),
                        applicationContext.getString(R.string.ok)
                    )
                }
                // Removes the ongoing progress notification, leaving the result under id 2.
                notificationManager.cancel(notificationId)
            }
        }
        // Unlike FsOpWorker, "res" is a Boolean, not an enum ordinal.
        val output = HashMap<String,Any>()
        output["res"]=operationSuccess
        output["title"]=title

        // Always success; whether the operation worked is carried only in "res".
        return Result.success(Data.Builder().putAll(output).build())
    }

    /**
     * No stop request reaches Ventoy here; exceptions during teardown are swallowed.
     */
    override fun onStopped() {
        try {
            q_2.d(applicationContext).b("ventoy")
            super.onStopped()
        }catch (e:Exception){
        }
    }
}

/*
 * Runs one file copy as a foreground WorkManager job: the "title" input picks the operation, the
 * arguments come from MyApplication.fsOpArgs rather than from inputData, and the copying is done
 * by that object's fsOps. doWork first posts an ongoing notification and calls setForegroundAsync.
 * It then opens the progress dialog over MainActivity and runs the copy with a callback that
 * updates the notification and reports whether to go on. Only for the last operation of a session
 * does it dismiss the dialog and post a result notification. The outcome returns as Data holding
 * "res" (an OperationResult ordinal), "msg" and "title".
 */
package com.torbera.ventoy_app.workers

import filesystem.OperationResult

import ui.MainActivity
import ui.ProgressDialogFragment
import ui.AppState

import android.Manifest
import android.annotation.SuppressLint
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

import com.torbera.ventoy_app.MyApplication
import com.torbera.ventoy_app.R

import kotlin.random.Random

import operation.OperationOutcome

import p1.q_2

/**
 * MissingPermission is suppressed because every notify call below is guarded by
 * notificationsEnabled instead of a lint-visible permission check.
 */
@SuppressLint("MissingPermission")
class FsOpWorker(
    appContext: Context,
    workerParams: WorkerParameters
) :
    Worker(appContext, workerParams) {
    private val progressDialog = ProgressDialogFragment.instance
    private val appName = applicationContext.getString(R.string.app_name)
    /**
     * Assigned in doWork before setForegroundAsync; the progress lambdas reuse it, so they must
     * only run after that assignment.
     */
    lateinit var notificationBuilder: NotificationCompat.Builder
    /**
     * The foreground and progress notification share this id, while the result notification uses 2
     * so that cancel(notificationId) at the end leaves it visible.
     */
    private val notificationId = 1

    private val notificationManager= appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Below API 33 there is no runtime notification permission, so this is true; from 33 on it
     * follows the POST_NOTIFICATIONS grant, checked once when the worker is built.
     */
    private val notificationsEnabled = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    /**
     * Set by the dialog's cancel action or by the cancelRequested check after the copy; when true
     * the result notification is skipped.
     */
    private var operationCancelled = false
    override fun doWork(): Result {
        // A missing title fails at once, before any notification or foreground start.
        val title = inputData.getString("title")
            ?: return Result.failure()
        var titleStr: String
        // Unknown titles return failure here, so later code only sees the titles listed in this
        // when.
        titleStr = when (title) {
            "format" -> applicationContext.getString(R.string.op_format)
            "copyFile" -> applicationContext.getString(R.string.op_copy)
            "copyFileToDocumentDir" -> applicationContext.getString(R.string.op_copy)
            "copyDocumentFileToFile" -> applicationContext.getString(R.string.op_copy)
            "copyUsbFileToFile" -> applicationContext.getString(R.string.op_copy)
            else -> return Result.failure()
        }
        val notificationTitle=applicationContext.getString(R.string.app_name)
        val notificationTextStr=titleStr
        // The app name serves as channel id and channel name; the result builder below uses
        // appName, so both notifications share this one channel.
        val nChannelId = applicationContext.getString(R.string.app_name)

        val importance: Int
        // Channels exist only from Android O; on older versions the builder's priority decides how
        // the notification is shown.
        if (Build.VERSION.SDK_INT >=
            Build.VERSION_CODES.O) {
            importance = NotificationManager.IMPORTANCE_LOW;
            val channel = NotificationChannel(
                nChannelId, nChannelId, importance
            )
            notificationManager.createNotificationChannel(channel)
        }
        notificationBuilder =
            NotificationCompat.Builder(applicationContext, nChannelId)
        notificationBuilder.setContentTitle(notificationTitle)
        notificationBuilder.setContentIntent(null)

        notificationBuilder.setTicker(notificationTitle)

        notificationBuilder.setContentText(notificationTextStr)


        // Only the first post alerts, so the frequent progress notify calls with the same id
        // update silently.
        notificationBuilder.setOnlyAlertOnce(true)
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_ventoy)
        notificationBuilder.setOngoing(true)
        notificationBuilder.priority=NotificationCompat.PRIORITY_MIN
        val notification = notificationBuilder.build()
        // The foreground notification takes notificationId, so each progress notify replaces it.
        // On Q and later the connected-device service type is declared.
        setForegroundAsync(
            if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.Q
            ) ForegroundInfo(
                notificationId,
                notification,
                if (Build.VERSION.SDK_INT >=
                    Build.VERSION_CODES.Q
                ) ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE else 0
            ) else ForegroundInfo(
                notificationId,
                notification
            )
        )

        operationCancelled=false
        val outputData: OperationOutcome
        // A second mapping gives the label used in the dialog and progress text; a title accepted
        // above but absent here yields a plain ERROR outcome with no message.
        val title_res = when(title) {
            "format" -> applicationContext.getString(R.string.op_format)
            "copyFileToDocumentDir" -> applicationContext.getString(R.string.op_copy)
            "copyDocumentFileToFile" -> applicationContext.getString(R.string.op_copy)
            "copyUsbFileToFile" -> applicationContext.getString(R.string.op_copy)
            else -> null
        }
        if (title_res == null) {
            outputData = OperationOutcome(OperationResult.ERROR)
        } else {
            // From here on, every argument is read from this application-wide field, which must be
            // filled before the work is enqueued.
            val args = MyApplication.fsOpArgs
            outputData =
                when {
                    title == "format" -> {
                        OperationOutcome(OperationResult.ERROR,"null dev")
                    }
                    // Covers both a null args and a null fsOps, so in the else branch fsOps!!
                    // holds; a null sourcePath or destination still throws and is caught below.
                    args?.fsOps == null -> {
                        OperationOutcome(OperationResult.ERROR,"null fsOps")
                    }
                    else -> {
                        // Kept as the result if the branch throws before assigning res, since the
                        // catch leaves res unchanged.
                        var res = OperationOutcome(OperationResult.ERROR,"no functionality")
                        try {
                            when (title) {
                                "format" -> res =
                                    OperationOutcome(OperationResult.ERROR,"null args")
                                "copyFileToDocumentDir" -> {
                                    res = if(args!=null) {
                                        // The dialog gets a 0 to 100 range and a cancel action
                                        // that sets both the local flag and args.cancelRequested,
                                        // which the progress callback reads.
                                        progressDialog.setup(title_res, null, 0f, 100f,{
                                            operationCancelled = true
                                            args.cancelRequested = true
                                        })
                                        // Showing is skipped while the activity's state is saved,
                                        // as a fragment commit then throws; the notification still
                                        // carries the progress.
                                        if (!MainActivity.instance.supportFragmentManager.isStateSaved) progressDialog.show(MainActivity.instance.supportFragmentManager,applicationContext.getString(
                                            R.string.progress_dialog))
                                        // The callback returns !cancelRequested, so it answers
                                        // false once cancel is pressed; with progress 42 the text
                                        // reads "<label> 42/100%".
                                        args.fsOps!!.copyFileToDocumentDir(
                                            args.destinationDocument!!,
                                            { progress: Int ->
                                                notificationBuilder.setProgress(100, progress, false)
                                                notificationBuilder.setContentText("$title_res $progress/100%")
                                                if (notificationsEnabled)
                                                    notificationManager.notify(notificationId, notificationBuilder.build())
                                                !args.cancelRequested
                                            },
                                            applicationContext,
                                            args.sourcePath!!)
                                    }else{
                                        OperationOutcome(OperationResult.ERROR,"null args")
                                    }
                                }
                                "copyUsbFileToFile" -> {
                                    // Same flow as the document copy, but source and destination
                                    // are both paths and no Context is passed.
                                    res = if(args!=null) {
                                        progressDialog.setup(title_res, null, 0f, 100f,{
                                            operationCancelled = true
                                            args.cancelRequested = true
                                        })
                                        if (!MainActivity.instance.supportFragmentManager.isStateSaved) progressDialog.show(MainActivity.instance.supportFragmentManager,applicationContext.getString(
                                            R.string.progress_dialog))

                                        args.fsOps!!.copyUsbFileToFile(
                                            args.sourcePath!!,
                                            args.destinationPath!!,
                                            { progress: Int ->
                                                notificationBuilder.setProgress(100, progress, false)
                                                notificationBuilder.setContentText("$title_res $progress/100%")
                                                if (notificationsEnabled)
                                                    notificationManager.notify(notificationId, notificationBuilder.build())
                                                !args.cancelRequested
                                            })
                                    }else{
                                        OperationOutcome(OperationResult.ERROR,"null args")
                                    }

                                }
                                "copyDocumentFileToFile" -> {
                                    // Same flow again, with a source document and a destination
                                    // path.
                                    res= if(args!=null) {
                                        progressDialog.setup(title_res, null, 0f, 100f,{
                                            operationCancelled = true
                                            args.cancelRequested = true
                                        })
                                        if (!MainActivity.instance.supportFragmentManager.isStateSaved) progressDialog.show(MainActivity.instance.supportFragmentManager, applicationContext.getString(
                                            R.string.progress_dialog
                                        ))

                                        args.fsOps!!.copyDocumentFileToFile(
                                            args.sourceDocument!!,
                                            { progress: Int ->
                                                notificationBuilder.setProgress(100, progress, false)
                                                notificationBuilder.setContentText("$title_res $progress/100%")
                                                if (notificationsEnabled)
                                                    notificationManager.notify(notificationId, notificationBuilder.build())
                                                !args.cancelRequested
                                            },
                                            applicationContext,
                                            args.destinationPath!!)
                                    }else{
                                        OperationOutcome(OperationResult.ERROR,"null args")
                                    }
                                }
                            }
                            // When no operation is recorded in AppState and cancel was requested,
                            // whatever the copy returned is replaced by CANCELED, and
                            // operationCancelled is set so the result notification is skipped.
                            if (AppState.getInstance().currentOperation==null&&args != null)
                            {
                                if(args.cancelRequested) {
                                    operationCancelled=true
                                    res = OperationOutcome(OperationResult.CANCELED)
                                }
                            }
                        } catch (e: Exception) {
                            // Exceptions are passed on and printed, not rethrown; the worker still
                            // returns success with the res held at that point.
                            x4.c_2.a().b(e)
                            e.printStackTrace()
                        }
                        // Copied once here so the checks below use one value, whatever the cancel
                        // action does afterwards.
                        val cancelled = operationCancelled
                        // Shadows the outer titleStr with the noun form used in the result text.
                        val titleStr= when(title) {
                            "format" -> applicationContext.getString(R.string.format)
                            "copyFileToDocumentDir" -> applicationContext.getString(R.string.file_copy)
                            "copyDocumentFileToFile" -> applicationContext.getString(R.string.file_copy)
                            "copyUsbFileToFile" -> applicationContext.getString(R.string.file_copy)
                            else -> ""
                        }
                        // Copy jobs only wrap up once the session marks its last operation
                        if(!title.contains("copy")||MyApplication.fsOpArgs?.isLastOperation == true) {
                            // Dismissing happens only in the final step, so a chain of copies
                            // keeps one dialog open. With the app in the background its state is saved:
                            // the dialog was not shown then, and a shown one goes without a commit.
                            if (progressDialog.isAdded) progressDialog.dismissAllowingStateLoss()
                            // A result notification is posted only when not cancelled and either
                            // no args remain or the args ask for notifyOnFinish.
                            if (!cancelled && (MyApplication.fsOpArgs == null || MyApplication.fsOpArgs!!.notifyOnFinish)) {
                                val builder =
                                    NotificationCompat.Builder(
                                        applicationContext,
                                        appName
                                    )
                                builder.setContentTitle(
                                    applicationContext.getString(R.string.app_name)
                                )
                                // Any status other than OK, errors included, gets the failed
                                // wording.
                                if (res.status == OperationResult.OK) {
                                    val emojis = arrayListOf("\uD83D\uDE00", "\uD83D\uDE09", "\uD83D\uDE0A", "\uD83D\uDE18")
                                    // Picks an index from 0 to 3, one of the four strings, at
                                    // random.
                                    val rnd = (0..emojis.size - 1).random(Random)
                                    builder.setContentText(
                                        "${titleStr} ${applicationContext.getString(
                                            R.string.succeeded)} ${emojis[rnd]}")
                                } else {
                                    builder.setContentText(
                                        "$titleStr ${applicationContext.getString(
                                            R.string.failed)}"
                                    )
                                }
                                builder.setSmallIcon(R.drawable.ic_stat_ventoy)
                                builder.setContentIntent(null)
                                builder.setAutoCancel(true)
                                builder.priority=NotificationCompat.PRIORITY_MIN
                                // Id 2 keeps the result apart from the progress notification
                                // cancelled just below.
                                if (notificationsEnabled)
                                    notificationManager.notify(
                                        2, builder.build()
                                    )
                            }
                            // Removes the ongoing progress notification once the session's last
                            // operation is done.
                            notificationManager.cancel(notificationId)
                            q_2.d(MyApplication.instance).b("fsOP")
                        }
                        // The value of this when branch becomes outputData.
                        res
                    }
                }

        }
        // The status goes out as an ordinal, so any reader must decode it by OperationResult's
        // declaration order; reordering that enum changes what callers see.
        val output = HashMap<String,Any>()
        output["res"]=outputData.status.ordinal
        // A null message becomes an empty string, since Data holds no null from this map.
        output["msg"]=outputData.message as String?:""
        output["title"]=title

        // The work always ends as success; failure or cancellation is carried only in "res".
        return Result.success(Data.Builder().putAll(output).build())
    }
    /**
     * Sets stopRequested on the running fsOps when WorkManager stops the job; any exception in
     * this teardown is swallowed.
     */
    override fun onStopped() {
        try {
        MyApplication.fsOpArgs?.fsOps?.stopRequested=true
        q_2.d(applicationContext).b("fsop")

        super.onStopped()
        }catch (e:Exception){
        }
    }
}

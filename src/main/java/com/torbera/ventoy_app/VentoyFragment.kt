/*
 * Lets the user install, update or clear Ventoy on the attached USB device, and put files onto it
 * either by copying a picked document or by downloading from a link. A click on one of these
 * actions first asks CoinsManager for a coin charge. If the charge succeeds, a ProcessManager job
 * starts; it reports progress through progressFragment and ends in a callback that refunds coins
 * for some failure results. The isRunning LiveData is the shared state: each job sets it true when
 * it starts and false in its callback, and its observer swaps the main layout for the progress
 * fragment. Usb.usbAvailable decides whether the action buttons are enabled and whether the GPT
 * switch may be changed.
 */
package com.torbera.ventoy_app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.torbera.commons.AppFragment
import com.torbera.commons.CoinsManager
import com.torbera.commons.MixButton
import com.torbera.commons.MyActivity
import com.torbera.commons.MyApplication
import com.torbera.commons.ProgressDialog
import com.torbera.commons.ProgressFragment
import com.torbera.commons.QueuesManager
import com.torbera.commons.Usb
import com.torbera.commons.Utils
import com.torbera.commons.processes.ProcessManager
import com.torbera.filesystems.fs.FsOps
import com.torbera.filesystems.fs.OpResult
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class VentoyFragment : AppFragment(), View.OnClickListener {
    /**
     * View references are written in onViewCreated and read again from queued jobs and process
     * callbacks; Volatile makes those writes visible across threads.
     */
    @Volatile
    private lateinit var mainView: ConstraintLayout

    @Volatile
    private lateinit var progressView: FragmentContainerView

    @Volatile
    private lateinit var tvTitle: TextView

    @Volatile
    private lateinit var tvVentoy1: TextView

    @Volatile
    private lateinit var tvVentoy2: TextView

    @Volatile
    lateinit var tvVentoyInPackage: TextView

    @Volatile
    lateinit var tvVentoyInDevice: TextView

    @Volatile
    private lateinit var tvMbr: TextView

    @Volatile
    private lateinit var tvGpt: TextView

    @Volatile
    lateinit var swGpt: SwitchCompat

    @Volatile
    lateinit var btnInstall: MixButton

    @Volatile
    lateinit var btnUpdate: MixButton

    @Volatile
    lateinit var btnClear: MixButton

    @Volatile
    lateinit var btnCopy: MixButton

    @Volatile
    lateinit var btnDownload: MixButton

    @Volatile
    lateinit var chkSecure: CheckBox

    @Volatile
    private lateinit var chkPreventSpace: CheckBox

    @Volatile
    private lateinit var chkAlign4k: CheckBox

    @Volatile
    private lateinit var spinnerSpaceType: Spinner

    @Volatile
    private lateinit var etSpace: EditText

    /**
     * True while a job started here is in progress; the observer set up in onViewCreated shows or
     * hides the progress fragment from it, and onBackPressed reads it.
     */
    val isRunning: MutableLiveData<Boolean> = MutableLiveData(false)
    val progressDialog: ProgressDialog = ProgressDialog.newInstance()
    /**
     * Passed to every ProcessManager launch as the progress target, and hosted in progressView
     * under its class name as tag while isRunning is true.
     */
    private val progressFragment: ProgressFragment = ProgressFragment.newInstance()

    /**
     * Unit labels for the reserved-space spinner; in the install handler index 0 multiplies the
     * entered number by 1024*1024 and any other position by 1024*1024*1024.
     */
    private val spaceType = arrayOf("MB", "GB")

    /**
     * Enables or disables all five action buttons together; the change is submitted to
     * QueuesManager.jobUIQueue rather than applied inline, so it takes effect when that queue runs
     * it.
     */
    private fun loadUI(isAvailable: Boolean) {
        QueuesManager.jobUIQueue.submit {
            btnInstall.isEnabled = isAvailable
            btnUpdate.isEnabled = isAvailable
            btnClear.isEnabled = isAvailable
            btnCopy.isEnabled = isAvailable
            btnDownload.isEnabled = isAvailable
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated without attaching to the container; the fragment manager attaches the returned
        // view.
        return inflater.inflate(R.layout.fragment_ventoy, container, false)
    }

    /**
     * Binds the views, routes the five buttons to onClick and sets up the observers and the
     * reserved-space controls; the USB observer is registered last, after every view it touches is
     * bound.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mainView = view.findViewById(R.id.main_view)
        progressView = view.findViewById(R.id.progress_view)
        tvTitle = view.findViewById(R.id.tvTitle)
        tvVentoy1 = view.findViewById(R.id.tvVentoy1)
        tvVentoy2 = view.findViewById(R.id.tvVentoy2)
        tvVentoyInPackage = view.findViewById(R.id.tvVentoyInPackage)
        tvVentoyInDevice = view.findViewById(R.id.tvVentoyInDevice)
        tvMbr = view.findViewById(R.id.tvMbr)
        tvGpt = view.findViewById(R.id.tvGpt)
        swGpt = view.findViewById(R.id.swGpt)
        btnInstall = view.findViewById(R.id.btnInstall)
        btnUpdate = view.findViewById(R.id.btnUpdate)
        btnClear = view.findViewById(R.id.btnClear)
        btnCopy = view.findViewById(R.id.btnCopy)
        btnDownload = view.findViewById(R.id.btnDownload)
        chkSecure = view.findViewById(R.id.chkSecure)
        chkPreventSpace = view.findViewById(R.id.chkPreventSpace)
        chkAlign4k = view.findViewById(R.id.chkAlign4k)
        spinnerSpaceType = view.findViewById(R.id.spinnerSpaceType)
        etSpace = view.findViewById(R.id.etSpace)

        // All five buttons share this fragment as listener, and onClick tells them apart by view
        // id.
        btnInstall.setOnClickListener(this)
        btnCopy.setOnClickListener(this)
        btnDownload.setOnClickListener(this)
        btnUpdate.setOnClickListener(this)
        btnClear.setOnClickListener(this)

        // While a job runs, the main layout is swapped for the progress fragment
        isRunning.observe(this@VentoyFragment.viewLifecycleOwner) { running ->
            if (running) {
                mainView.visibility = View.GONE
                progressView.visibility = View.VISIBLE
                // The tag lookup stops a second copy of the fragment from being added when true is
                // set again while it is already shown; commitNow applies the add before the
                // observer returns.
                if (childFragmentManager.findFragmentByTag(progressFragment.javaClass.name) == null) {
                    val transaction = childFragmentManager.beginTransaction()
                    transaction.add(progressView.id, progressFragment, progressFragment.javaClass.name)
                    transaction.commitNow()
                }
            } else {
                mainView.visibility = View.VISIBLE
                progressView.visibility = View.GONE
                // Looks the fragment up by tag instead of using progressFragment directly, so
                // nothing is removed when it was never added.
                val shownFragment = childFragmentManager.findFragmentByTag(progressFragment.javaClass.name)
                if (shownFragment != null) {
                    val transaction = childFragmentManager.beginTransaction()
                    transaction.remove(shownFragment)
                    transaction.commitNow()
                }
            }
        }

        // Built once and attached to the spinner only while the reserved-space box is checked.
        val spaceTypeAdapter = object : ArrayAdapter<String>(
            MyApplication.getInstance(), android.R.layout.simple_spinner_dropdown_item, spaceType
        ) {}
        chkPreventSpace.setOnCheckedChangeListener { _, isChecked ->
            spinnerSpaceType.isEnabled = isChecked
            etSpace.isEnabled = isChecked
            // Normalizes the field to a whole number: blank or non-numeric text such as "12a"
            // becomes "0", and "007" becomes "7".
            if (etSpace.isEnabled) {
                val space = etSpace.text.toString().toLongOrNull() ?: 0L
                etSpace.setText(space.toString())
            }
            if (!isChecked) {
                etSpace.text.clear()
                // Detaching the adapter leaves the spinner with no selected item while the box is
                // unchecked.
                spinnerSpaceType.adapter = null
            } else {
                spinnerSpaceType.adapter = spaceTypeAdapter
                // Checking the box sets the unit to index 1, "GB".
                spinnerSpaceType.setSelection(1)
            }
        }
        // Applies the same normalization when the field loses focus, so the install handler reads
        // a plain number.
        etSpace.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                val space = etSpace.text.toString().toLongOrNull() ?: 0L
                etSpace.setText(space.toString())
            }
        }

        chkAlign4k.isChecked = true

        // If the box is already unchecked this assignment does not fire the change listener, so
        // the spinner is disabled explicitly on the next line.
        chkPreventSpace.isChecked = false
        spinnerSpaceType.isEnabled = false

        // Bound to the view lifecycle owner; the same observer instance is also removed by
        // reference in onDestroy.
        Usb.usbAvailable.observe(this@VentoyFragment.viewLifecycleOwner, usbAvailableObserver)
    }

    override fun onDestroy() {
        Usb.usbAvailable.removeObserver(usbAvailableObserver)
        super.onDestroy()
    }

    /**
     * Runs with each availability value and reads Usb.deviceSize at that moment, so the GPT switch
     * follows whichever device is current.
     */
    private val usbAvailableObserver = Observer<Boolean> { isAvailable ->
        loadUI(isAvailable)
        // Devices larger than 2 TiB cannot be partitioned with MBR, so GPT is forced; a smaller
        // drive gives the choice back
        if (Usb.deviceSize > 2199023255552L) {
            // The switch is set on before it is disabled, so install and update then receive true
            // for GPT.
            swGpt.isChecked = true
            swGpt.isEnabled = false
        } else {
            swGpt.isEnabled = true
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.btnInstall -> {
                // Each device action returns silently unless the USB LiveData holds exactly true;
                // a null value counts as unavailable.
                if (Usb.usbAvailable.value != true) return
                // Reserved space in bytes is the entered number times the unit multiplier: 4 with
                // GB selected gives 4 × 1073741824 = 4294967296. With the box unchecked the number
                // is 0, so the product is 0 whatever position the spinner reports.
                val space = run {
                    if (chkPreventSpace.isChecked)
                        etSpace.text.toString().toLongOrNull() ?: 0L
                    else
                        0L
                } * (if (spinnerSpaceType.selectedItemPosition == 0) 1024L * 1024 else 1024L * 1024 * 1024)

                // At least 100 MB must remain after the reserved space
                if ((Usb.deviceSize - space) < 100L * 1024 * 1024) {
                    // For example, an 8 GiB device (8589934592 bytes) with 8 GB reserved leaves 0,
                    // which is below 104857600, so the alert shows and no coins are charged.
                    Utils.showAlertDialog(
                        MyApplication.getInstance().getString(R.string.app_name),
                        MyApplication.getInstance().getString(R.string.failed_space_reamins),
                        MyApplication.getInstance().getString(R.string.str_ok)
                    )
                    return
                }

                // Charges 2 coins after showing a confirmation message; the callback receives
                // whether the charge went through, and false opens the coins dialog instead of
                // running anything.
                CoinsManager.handleRemovingCoins(
                    2,
                    MyApplication.getInstance().getString(R.string.confirm_install),
                    true
                ) {
                    if (it) {
                        // MainScope dispatches to the main thread, so the LiveData value is set
                        // there whatever thread this callback runs on; the assignment is
                        // dispatched rather than run inline.
                        MainScope().launch {
                            isRunning.value = true
                        }
                        try {
                            // Usb.blockDevice!! throws if no block device is set; the catch below
                            // then clears isRunning and gives the 2 coins back.
                            ProcessManager.launchVentoyInstall(
                                MyApplication.getInstance(),
                                Usb.blockDevice!!,
                                progressFragment,
                                swGpt.isChecked,
                                chkSecure.isChecked,
                                chkAlign4k.isChecked,
                                space
                            ) { callback ->
                                MainScope().launch {
                                    isRunning.value = false
                                }
                                // Button state is restored from the availability at the time the
                                // job ends, which may differ from when it started.
                                loadUI(Usb.usbAvailable.value == true)
                                // Only FAILED is refunded here; any other result keeps the charge.
                                if (callback.result == OpResult.FAILED) {
                                    CoinsManager.addCoins(2)
                                }
                            }
                        } catch (e: Exception) {
                            MainScope().launch {
                                isRunning.value = false
                            }
                            CoinsManager.addCoins(2)
                        }
                    } else {
                        ((MyActivity.getInstance() ?: requireActivity()) as MainActivity).openCoinsDialog()
                    }
                }
            }

            R.id.btnUpdate -> {
                if (Usb.usbAvailable.value != true) return
                // Same charge-and-run flow as install, without the reserved-space check; the
                // callback refunds only on FAILED.
                CoinsManager.handleRemovingCoins(
                    2,
                    MyApplication.getInstance().getString(R.string.confirm_update),
                    true
                ) {
                    if (it) {
                        MainScope().launch {
                            isRunning.value = true
                        }
                        ProcessManager.launchVentoyUpdate(
                            MyApplication.getInstance(),
                            Usb.blockDevice,
                            progressFragment,
                            swGpt.isChecked,
                            chkSecure.isChecked
                        ) { callback ->
                            MainScope().launch {
                                isRunning.value = false
                            }
                            loadUI(Usb.usbAvailable.value == true)
                            if (callback.result == OpResult.FAILED) {
                                CoinsManager.addCoins(2)
                            }
                        }
                    } else {
                        ((MyActivity.getInstance() ?: requireActivity()) as MainActivity).openCoinsDialog()
                    }
                }
            }

            R.id.btnClear -> {
                if (Usb.usbAvailable.value != true) return
                CoinsManager.handleRemovingCoins(
                    2,
                    MyApplication.getInstance().getString(R.string.confirm_install),
                    true
                ) {
                    if (it) {
                        MainScope().launch {
                            isRunning.value = true
                        }
                        // The callback here refunds the 2 coins for every result other than
                        // SUCCESS.
                        ProcessManager.launchVentoyClean(
                            MyApplication.getInstance(),
                            Usb.blockDevice,
                            progressFragment,
                            true
                        ) { callback ->
                            MainScope().launch {
                                isRunning.value = false
                            }
                            loadUI(Usb.usbAvailable.value == true)
                            if (callback.result != OpResult.SUCCESS) {
                                CoinsManager.addCoins(2)
                            }
                        }
                    } else {
                        ((MyActivity.getInstance() ?: requireActivity()) as MainActivity).openCoinsDialog()
                    }
                }
            }

            R.id.btnCopy -> {
                // The picked document is used only when the result reports success and the
                // document is readable; the copy then runs on jobIOQueue, where a missing
                // Usb.fsOps ends the job without a message.
                Utils.pickFile { result ->
                    val doc = result["doc"] as DocumentFile?
                    if (result["res"] == true && doc != null && doc.canRead()) {
                        if (Usb.usbAvailable.value == true) {
                            QueuesManager.jobIOQueue.submit {
                                val fs = Usb.fsOps ?: return@submit
                                startCopy(fs, doc)
                            }
                        }
                        // Returning here keeps the error branch below from running after a
                        // successful pick, including when the USB device has gone away in between.
                        return@pickFile
                    }
                    // The alert shows only when the result carries a non-empty message, but its
                    // text is the fixed pick_file_failed string rather than that message.
                    val msg = result["msg"] as String?
                    if (!msg.isNullOrEmpty()) {
                        Utils.showAlertDialog(
                            MyApplication.getInstance().getString(R.string.app_name),
                            MyApplication.getInstance().getString(R.string.pick_file_failed),
                            MyApplication.getInstance().getString(R.string.str_ok)
                        )
                    }
                }
            }

            R.id.btnDownload -> {
                Utils.pickFromInternet { result ->
                    if (result["res"] == true) {
                        if (Usb.usbAvailable.value == true) {
                            QueuesManager.jobIOQueue.submit {
                                val fs = Usb.fsOps ?: return@submit
                                // The target is the root path plus the reported name, and the
                                // reported size is what startDownload checks against free space.
                                startDownload(
                                    fs,
                                    result["url"] as String,
                                    "/" + result["name"] as String,
                                    result["size"] as Long
                                )
                            }
                        }
                    } else {
                        val msg = result["msg"] as String?
                        if (!msg.isNullOrEmpty()) {
                            Utils.showAlertDialog(
                                MyApplication.getInstance().getString(R.string.app_name),
                                MyApplication.getInstance().getString(R.string.download_link_failed),
                                MyApplication.getInstance().getString(R.string.str_ok)
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true only while isRunning holds false; a running job or a null value gives false.
     */
    override suspend fun onBackPressed(): Boolean {
        return isRunning.value == false
    }

    /**
     * When called from onClick this runs on jobIOQueue. A file whose length equals or exceeds the
     * free space is refused; a 4 GB file against exactly 4 GB free shows the alert. Otherwise it
     * charges one coin and copies the document to the root of fs under its own name.
     */
    fun startCopy(fs: FsOps, file: DocumentFile) {
        if (file.length() >= fs.getAvailableSpace()) {
            Utils.showAlertDialog(
                MyApplication.getInstance().getString(R.string.app_name),
                MyApplication.getInstance().getString(R.string.not_enough_space),
                MyApplication.getInstance().getString(R.string.str_ok)
            )
            return
        }

        CoinsManager.handleRemovingCoins(1) {
            if (it) {
                MainScope().launch {
                    isRunning.value = true
                }
                ProcessManager.launchCopyDocumentFileToFile(
                    MyApplication.getInstance(),
                    fs,
                    file,
                    "/" + file.name,
                    true,
                    progressFragment
                ) { callback ->
                    MainScope().launch {
                        isRunning.value = false
                    }
                    // SUCCESS needs no further action; every other result is handled below.
                    if (callback.result != OpResult.SUCCESS) {
                        when (callback.result) {
                            // The coin is refunded and a replace is offered; confirming deletes
                            // the existing file and calls startCopy again, which repeats the space
                            // check and charges a coin again.
                            OpResult.ERROR_EXIST -> {
                                CoinsManager.addCoins(1)
                                Utils.showAlertDialog(
                                    MyApplication.getInstance().getString(R.string.app_name),
                                    MyApplication.getInstance().getString(R.string.file_exists),
                                    MyApplication.getInstance().getString(R.string.str_ok),
                                    MyApplication.getInstance().getString(R.string.str_cancel),
                                    {
                                        // Replace the existing file and copy again
                                        QueuesManager.jobIOQueue.submit {
                                            fs.delete("/" + file.name)
                                            startCopy(fs, file)
                                        }
                                    }
                                )
                            }

                            // A canceled copy deletes the partly written target, and no coin is
                            // added back on this path; every other failure refunds the coin.
                            OpResult.CANCELED -> QueuesManager.jobIOQueue.submit {
                                fs.delete("/" + file.name)
                            }

                            else -> CoinsManager.addCoins(1)
                        }
                    }
                }
            } else {
                ((MyActivity.getInstance() ?: requireActivity()) as MainActivity).openCoinsDialog()
            }
        }
    }

    /**
     * Follows startCopy for a URL: the same free-space check on the caller-supplied length, a
     * one-coin charge, and the same replace-on-exist flow, writing to filePath.
     */
    fun startDownload(fs: FsOps, url: String, filePath: String, length: Long) {
        if (length >= fs.getAvailableSpace()) {
            Utils.showAlertDialog(
                MyApplication.getInstance().getString(R.string.app_name),
                MyApplication.getInstance().getString(R.string.not_enough_space),
                MyApplication.getInstance().getString(R.string.str_ok)
            )
            return
        }

        CoinsManager.handleRemovingCoins(1) {
            if (it) {
                MainScope().launch {
                    isRunning.value = true
                }
                ProcessManager.launchDownload(
                    MyApplication.getInstance(),
                    fs,
                    url,
                    filePath,
                    length,
                    progressFragment
                ) { callback ->
                    MainScope().launch {
                        isRunning.value = false
                    }
                    if (callback.result != OpResult.SUCCESS) {
                        when (callback.result) {
                            OpResult.ERROR_EXIST -> {
                                CoinsManager.addCoins(1)
                                Utils.showAlertDialog(
                                    MyApplication.getInstance().getString(R.string.app_name),
                                    MyApplication.getInstance().getString(R.string.file_exists),
                                    MyApplication.getInstance().getString(R.string.str_ok),
                                    MyApplication.getInstance().getString(R.string.str_cancel),
                                    {
                                        // Replace the existing file and download again
                                        QueuesManager.jobIOQueue.submit {
                                            fs.delete(filePath)
                                            startDownload(fs, url, filePath, length)
                                        }
                                    }
                                )
                            }

                            // A canceled download both refunds the coin and deletes the partial
                            // file.
                            OpResult.CANCELED -> {
                                CoinsManager.addCoins(1)
                                QueuesManager.jobIOQueue.submit {
                                    fs.delete(filePath)
                                }
                            }

                            else -> CoinsManager.addCoins(1)
                        }
                    }
                }
            } else {
                ((MyActivity.getInstance() ?: requireActivity()) as MainActivity).openCoinsDialog()
            }
        }
    }
}

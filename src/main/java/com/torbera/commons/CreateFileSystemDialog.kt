/*
 * Collects a file name, a size and a file-system type, and hands them to the onFinish callback as
 * a map. Both text fields filter keystrokes, and their listeners push cleaned values into
 * LiveData. Observers on that LiveData recompute the byte size and enable or disable OK. The unit
 * spinner starts on GB, and changing it rescales the same typed number. Cancel reports null and OK
 * reports the keys name, size and fileSystem; each then dismisses the dialog, and every observer
 * is tied to the view lifecycle.
 */
package com.torbera.commons

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import com.torbera.filesystems.fs.FsOps
import com.torbera.stackabledialogfragment.StackableDialogFragment

/**
 * onFinish is optional; when it is null, both buttons only dismiss the dialog.
 */
class CreateFileSystemDialog(
    private val onFinish: ((result: Map<String, Any>?) -> Unit)? = null

) : StackableDialogFragment() {

    /**
     * Position 0 multiplies by 1024² and position 1 by 1024³, so this order must match the size
     * arithmetic below.
     */
    private val spaceType = arrayOf("MB", "GB")
    /**
     * Holds the enum entries in declaration order; the OK handler indexes this same array by
     * spinner position, so the adapter and the lookup must share it.
     */
    private val fileSystems = FsOps.FormatFileSystemType.entries.toTypedArray()
    override fun getLayoutId() = R.layout.fragment_create_file_system_dialog

    /**
     * Bound in onViewCreated; because these are lateinit, reading them earlier throws.
     */
    @Volatile
    private lateinit var etFileName: EditText
    @Volatile
    private lateinit var etFileSize: EditText
    @Volatile
    private lateinit var spinnerSizeType: Spinner
    @Volatile
    private lateinit var spinnerFileSystemType: Spinner
    @Volatile
    private lateinit var btnOK: MixButton
    @Volatile
    private lateinit var btnCancel: MixButton

    /**
     * Cleaned name text; only its length decides whether OK can be enabled.
     */
    private val fileName = MutableLiveData("")
    /**
     * Last typed digits, or "0" when the field is empty; kept so a unit change can rescale without
     * reading the view again.
     */
    private val txtSize = MutableLiveData("")

    /**
     * Size in bytes, derived from txtSize and the unit spinner.
     */
    private val fileSize = MutableLiveData(0L)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs only if a dialog already exists at this point; requestFeature must come before the
        // window gets content, and the transparent background lets the layout draw its own.
        dialog?.apply {
            window?.requestFeature(Window.FEATURE_NO_TITLE)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        etFileName = view.findViewById(R.id.etFileName)
        etFileSize = view.findViewById(R.id.etFileSize)
        spinnerSizeType = view.findViewById(R.id.spinnerSizeType)
        spinnerFileSystemType = view.findViewById(R.id.spinnerFileSystemType)
        btnOK = view.findViewById(R.id.btnOK)
        btnCancel = view.findViewById(R.id.btnCancel)

        // Each inserted chunk loses disallowed characters and is trimmed, so a lone typed space is
        // dropped and spaces survive only inside a longer insertion; the total length is then
        // capped at 24.
        etFileName.filters = arrayOf(
            InputFilter { source, _, _, _, _, _ ->
                source.toString().replace("[^a-zA-Z0-9 \\-._+)(&%\$#@!{}\\[\\]=]+".toRegex(), "").trim()
            },
            InputFilter.LengthFilter(24)
        )

        etFileName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Stores the cleaned full text, and the fileName observer then re-evaluates OK.
                fileName.value = etFileName.text.toString()
                    .replace("[^a-zA-Z0-9 \\-._+)(&%\$#@!{}\\[\\]=]+".toRegex(), "")
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Digits only, at most three, so the typed number ranges from 0 to 999.
        etFileSize.filters = arrayOf(
            InputFilter { source, _, _, _, _, _ ->
                source.toString().replace("[^0-9]+".toRegex(), "").trim()
            },
            InputFilter.LengthFilter(3)
        )
        etFileSize.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val filteredText = etFileSize.text.toString()
                    .replace("[^0-9]+".toRegex(), "").trim()
                // Example: "8" with MB gives 8 × 1,048,576 = 8,388,608 bytes. The left side is
                // Long, so even 999 GB = 1,072,668,082,176 bytes stays in range.
                if (filteredText.isNotEmpty()) {
                    txtSize.value = filteredText
                    fileSize.value = try {
                        (txtSize.value ?: "0").toLong() * if (spinnerSizeType.selectedItemPosition == 0) 1024 * 1024 else 1024 * 1024 * 1024
                    } catch (ex: Exception) {
                        0L
                    }
                } else {
                    // An empty field resets both values, so OK turns off.
                    txtSize.value = "0"
                    fileSize.value = 0L
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        spinnerSizeType.apply {
            (object : ArrayAdapter<String>(
                MyApplication.instance,
                android.R.layout.simple_spinner_item,
                spaceType
            ) {
                // Dropdown rows reuse the closed-spinner item view from getView and then add a
                // dark background, bold text and padding.
                override fun getDropDownView(
                    position: Int,
                    convertView: View?,
                    parent: ViewGroup
                ): View {
                    val v = super.getView(position, convertView, parent)
                    (v.findViewById<TextView>(android.R.id.text1)).apply {
                        setTextColor(
                            ContextCompat.getColor(
                                MyApplication.instance,
                                R.color.my_text_color
                            )
                        )
                        setBackgroundColor(
                            ContextCompat.getColor(
                                MyApplication.instance,
                                R.color.colorPrimaryDark
                            )
                        )
                        setTypeface(
                            null,
                            Typeface.BOLD
                        )

                    }
                    v.setPadding(30, 30, 30, 30)
                    return v
                }

                // The closed spinner shows the selected unit in bold with the theme text color.
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    val v = super.getView(position, convertView, parent)

                    (v.findViewById<TextView>(android.R.id.text1)).apply {
                        setTextColor(
                            ContextCompat.getColor(
                                MyApplication.instance,
                                R.color.my_text_color
                            )
                        )
                        setTypeface(
                            null,
                            Typeface.BOLD
                        )
                    }
                    return v
                }
            }).also { adapter = it }
            // Starts on GB, so a typed number is read as gigabytes until the user picks MB.
            setSelection(1)
        }

        spinnerFileSystemType.apply {

            (object : ArrayAdapter<FsOps.FormatFileSystemType>(
                MyApplication.instance,
                android.R.layout.simple_spinner_item,
                fileSystems
            ) {
                override fun getDropDownView(
                    position: Int,
                    convertView: View?,
                    parent: ViewGroup
                ): View {
                    val v = super.getView(position, convertView, parent)
                    (v.findViewById<TextView>(android.R.id.text1)).apply {
                        setTextColor(
                            ContextCompat.getColor(
                                MyApplication.instance,
                                R.color.miniTitle
                            )
                        )
                        setBackgroundColor(
                            ContextCompat.getColor(
                                MyApplication.instance,
                                R.color.colorPrimaryDark
                            )
                        )
                        // File-system names are centered both in the list and in the closed
                        // spinner.
                        gravity = Gravity.CENTER
                        setTypeface(
                            null,
                            Typeface.BOLD
                        )

                    }
                    v.setPadding(30, 30, 30, 30)
                    return v
                }

                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    val v = super.getView(position, convertView, parent)

                    (v.findViewById<TextView>(android.R.id.text1)).apply {
                        setTextColor(
                            ContextCompat.getColor(
                                MyApplication.instance,
                                R.color.miniTitle
                            )
                        )
                        gravity = Gravity.CENTER
                        setTypeface(
                            null,
                            Typeface.BOLD
                        )
                    }
                    return v
                }
            }).also { adapter = it }

            // Preselects the second file-system entry, which requires the enum to have at least
            // two entries.
            setSelection(1)
        }

        spinnerSizeType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Rescales the stored digits with the newly chosen unit. For example, 500 goes
                // from 536,870,912,000 bytes under GB to 524,288,000 under MB.
                fileSize.value = try {
                    (txtSize.value ?: "0").toLong() * if (spinnerSizeType.selectedItemPosition == 0) 1024 * 1024 else 1024 * 1024 * 1024
                } catch (ex: Exception) {
                    0L
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        btnCancel.setOnClickListener {
            // null tells the caller that the dialog was cancelled.
            onFinish?.invoke(null)
            dismiss()
        }
        btnOK.setOnClickListener {
            // The name is trimmed again and fileSystem is the enum constant's name. The 4 MB size
            // applies only if the LiveData holds null.
            onFinish?.invoke(
                mutableMapOf(
                    "name" to etFileName.text.toString().trim(),
                    "size" to (fileSize.value ?: 4 * 1024 * 1024L),
                    "fileSystem" to fileSystems[spinnerFileSystemType.selectedItemPosition].name
                )
            )
            dismiss()
        }

        // Starts disabled because neither observer has fired with valid input yet.
        btnOK.isEnabled = false

        // OK needs a name and a size of at least 4 MB
        fileName.observe(viewLifecycleOwner) {
            // The infix and evaluates both sides. Example: a name with 3 MB (3,145,728 bytes)
            // stays disabled, and 4 MB (4,194,304) enables OK.
            btnOK.isEnabled = ((fileName.value?.length ?: 0) > 0) and ((fileSize.value ?: 0L) >= 4 * 1024 * 1024L)
        }

        // Repeats the same check so that a unit change alone can toggle OK.
        fileSize.observe(viewLifecycleOwner) {
            btnOK.isEnabled = ((fileName.value?.length ?: 0) > 0) and ((fileSize.value ?: 0L) >= 4 * 1024 * 1024L)
        }

        txtSize.observe(viewLifecycleOwner) {
            // After a keystroke, this recomputes the value afterTextChanged just set; the fileSize
            // observer then refreshes OK.
            fileSize.value = try {
                (txtSize.value ?: "0").toLong() * if (spinnerSizeType.selectedItemPosition == 0) 1024 * 1024 else 1024 * 1024 * 1024
            } catch (ex: Exception) {
                0L
            }
        }

        // The base-class view setup runs only after all listeners and observers are attached.
        super.onViewCreated(view, savedInstanceState)
    }


}

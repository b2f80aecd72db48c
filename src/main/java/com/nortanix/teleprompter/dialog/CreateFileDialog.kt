/*
 * A bottom dialog offers four actions for the folder given by the "parentId" argument: cancel,
 * open the file-creation screen, open the folder-creation screen, or import a document. Import
 * opens the system document picker. onActivityResult takes the chosen file's display name and text
 * and sends them through http().pagerAdd inside a flow that shows loading, reports errors and
 * dismisses the dialog at the end. The parentId passes from getInstance's arguments into each
 * launched screen and into the upload, with -1 meaning no parent.
 */
package com.nortanix.teleprompter.dialog

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.core.os.bundleOf
import com.nortanix.teleprompter.R
import com.nortanix.teleprompter.base.BaseDialogFragment
import com.nortanix.teleprompter.ui.CreateFileActivity
import com.nortanix.teleprompter.ui.CreateFolderActivity
import com.nortanix.teleprompter.utils.JavaUtils
import com.nortanix.teleprompter.utils.http
import com.nortanix.teleprompter.utils.toast
import com.nortanix.teleprompter.utils.http.common
import com.nortanix.teleprompter.utils.http.loading
import com.nortanix.teleprompter.utils.http.onError
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import org.apache.poi.hwpf.extractor.WordExtractor
import org.apache.poi.xwpf.extractor.XWPFWordExtractor
import org.apache.poi.xwpf.usermodel.XWPFDocument

class CreateFileDialog : BaseDialogFragment() {

    override fun getLayoutId() = R.layout.dialog_createfile

    override fun getGrivaty() = Gravity.BOTTOM

    companion object {
        /**
         * A null parentId is stored as a null value, and getInt with default -1 reads it back as
         * -1, so later code only needs to check for -1.
         */
        fun getInstance(parentId: Int?) = CreateFileDialog().apply {
            arguments = bundleOf("parentId" to parentId)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<LinearLayout>(R.id.ll_cancel).setOnClickListener {
            dismiss()
        }

        requireView().findViewById<LinearLayout>(R.id.ll_createfile).setOnClickListener {
            startActivity(Intent(context, CreateFileActivity::class.java).apply {
                // The target screen receives -1 when the dialog was created without a parent.
                putExtras(
                    bundleOf(
                        "parentId" to arguments?.getInt("parentId", -1)
                    )
                )
            })
            // The dialog closes once the screen starts, because this action has no result to wait
            // for.
            dismiss()
        }

        requireView().findViewById<LinearLayout>(R.id.ll_importfile).setOnClickListener {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            intent.putExtra(
                Intent.EXTRA_MIME_TYPES, arrayOf(
                    "application/msword",
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                    "text/plain"
                )
            )
            intent.type = "*/*"
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            // Request code 100 is the only one onActivityResult handles, and the dialog stays open
            // while the picker is shown.
            startActivityForResult(intent, 100)
        }

        requireView().findViewById<LinearLayout>(R.id.ll_createfolder).setOnClickListener {
            startActivity(Intent(context, CreateFolderActivity::class.java).apply {
                putExtras(
                    bundleOf(
                        "parentId" to arguments?.getInt("parentId", -1)
                    )
                )
            })
            dismiss()
        }
    }

    @SuppressLint("Range")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than OK, such as backing out of the picker, closes the dialog. An OK
        // result with another request code or no data leaves it open.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 100 && data != null) {
                data.data?.let {
                    // The title is the display name without its last extension, so "notes.v2.docx"
                    // gives "notes.v2" and "README" stays as it is. If the query returns null or
                    // an empty cursor, the current time in milliseconds is used instead.
                    val title = requireActivity().contentResolver.query(it, null, null, null, null, null)
                        ?.use { cursor ->
                            when {
                                cursor.moveToFirst() -> {
                                    val displayName =
                                        cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                                    val dotIndex = displayName.lastIndexOf(".")
                                    if (dotIndex >= 0) displayName.substring(0, dotIndex) else displayName
                                }
                                else -> null
                            }
                        } ?: System.currentTimeMillis().toString()
                    // The parser is chosen by the MIME type the resolver reports, not by the file
                    // name. Other types, and a stream that cannot be opened, give empty content
                    // that is still uploaded.
                    val content = requireActivity().contentResolver.openInputStream(it)
                        ?.use { inputStream ->
                            when (requireActivity().contentResolver.getType(it)) {
                                "application/msword" -> {
                                    // A legacy binary .doc file is read with POI's HWPF
                                    // WordExtractor.
                                    inputStream.use { stream ->
                                        WordExtractor(stream).text
                                    }
                                }
                                "application/vnd.openxmlformats-officedocument.wordprocessingml.document" -> {
                                    inputStream.use {
                                        // A .docx file is loaded as an XWPFDocument and its text
                                        // is extracted.
                                        XWPFWordExtractor(XWPFDocument(inputStream)).text
                                    }
                                }
                                "text/plain" -> {
                                    // Detect the charset from the first bytes, defaulting to gb2312
                                    val buffer = ByteArray(3)
                                    // A second stream reads the first three bytes so the main
                                    // stream is still at its start for the reader below. If that
                                    // stream cannot be opened, gb2312 is assumed.
                                    val charSet =
                                        requireActivity().contentResolver.openInputStream(it)
                                            ?.use { contentStream ->
                                                contentStream.read(buffer)
                                                JavaUtils.getCharSet(buffer)
                                            } ?: "gb2312"
                                    BufferedReader(InputStreamReader(inputStream, charSet)).use { reader ->
                                        // The decoder keeps the byte-order mark as U+FEFF: drop it
                                        reader.readText().removePrefix("\uFEFF")
                                    }
                                }
                                else -> ""
                            }
                        } ?: ""
                    // The upload runs in a coroutine. A parentId of -1 becomes null before it
                    // reaches pagerAdd.
                    launch {
                        flow {
                            emit(
                                http().pagerAdd(title, content, 1,
                                    arguments?.getInt("parentId", -1)?.takeIf { id -> id != -1 })
                            )
                        }.common().loading(this@CreateFileDialog).onEach {
                            // The toast appears for each value the flow emits, and this flow emits
                            // once.
                            toast("创建成功")
                        }.onError(this@CreateFileDialog).onCompletion {
                            // onCompletion runs after success and after failure alike, so the
                            // dialog always closes once the upload ends.
                            dismiss()
                        }.collect()
                    }
                }
            }
        } else {
            dismiss()
        }
    }
}

/*
 * A dialog that downloads a named colour pack from Firebase Storage and unpacks it into the
 * repository's colour directory. newInstance puts the name in the arguments, and setupViews reads
 * it, loads the pack's banner through Glide and wires the buttons. A download tap fetches lut.zip
 * into a cache file, and the storage task's listeners update the button label with a percentage.
 * On success the zip is extracted and enableConfirm sets isReady, after which the same button only
 * dismisses the dialog.
 */
package judi.com.kottlinbase.ui.depper.effect

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.storage.FirebaseStorage
import com.judi.deppereditor.R
import judi.com.kottlinbase.GlideApp
import judi.com.kottlinbase.ViewIds
import judi.com.kottlinbase.ui.base.BaseDialogFragment
import judi.com.kottlinbase.ui.depper.DepperView
import judi.com.kottlinbase.ui.depper.ResourceRepository
import net.lingala.zip4j.ZipFile
import java.io.File

class ColorPackDownloadFragment : BaseDialogFragment() {
    /**
     * Stays empty if no name was passed, and then both the banner load and the download tap are
     * skipped.
     */
    private var packName: String = ""
    /**
     * Taken from the activity in onAttach or onCreate when it implements DepperView. Otherwise it
     * stays null.
     */
    private var host: DepperView? = null
    /**
     * Becomes true only after a successful extraction. It switches the download button to acting
     * as a close button.
     */
    private var isReady: Boolean = false

    override fun getLayoutResId(): Int = (R.layout.dialog_download_color)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The null check keeps the first assignment, so running again in onCreate changes nothing.
        if (host == null && activity is DepperView) {
            host = activity as DepperView
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (host == null && activity is DepperView) {
            host = activity as DepperView
        }
    }

    override fun setupViews() {
        // Checks for null arguments first, because requireArguments throws when there are none.
        if (arguments != null && requireArguments().containsKey(ARG_NAME)) {
            packName = requireArguments().getString(ARG_NAME, "")
        }


        if (packName.isNotEmpty()) {
            val fileUrl = ColorFragment.baseUrl + "/" + packName + "/" + "banner.jpg"
            // ic_noimg shows while the banner loads and stays if loading fails.
            GlideApp.with(requireContext())
                    .load(FirebaseStorage.getInstance().getReferenceFromUrl(fileUrl))
                    .apply(RequestOptions().placeholder(R.drawable.ic_noimg).error(R.drawable.ic_noimg))
                    .into(view!!.findViewById<ImageView>(ViewIds.imgBanner))
        }


        view!!.findViewById<ImageButton>(ViewIds.btnClose).setOnClickListener { dismiss() }
        view!!.findViewById<Button>(ViewIds.btnDownload).setOnClickListener {
            if (isReady) {
                dismiss()
            } else if (packName.isNotEmpty()) {
                // Disabled so a second tap cannot start a parallel download. enableConfirm, or a
                // failed download, turns it back on.
                view!!.findViewById<Button>(ViewIds.btnDownload).isEnabled = false
                // Shows the wait label at 3% until the first progress event replaces it.
                showProgress(3)
                val fileUrl = ColorFragment.baseUrl + "/" + packName + "/" + "lut.zip"
                downloadPack(packName, fileUrl)
            }
        }
    }

    private fun downloadPack(packName: String, packUrl: String) {
        // A file named after the current time in milliseconds gives each attempt its own file in
        // the cache directory.
        val tempFile = File(requireContext().cacheDir, System.currentTimeMillis().toString() + ".zip")
        FirebaseStorage.getInstance()
                .getReferenceFromUrl(packUrl)
                .getFile(tempFile)
                .addOnFailureListener { e ->
                    tempFile.delete()
                    // Callbacks can arrive after the dialog is dismissed. The isAdded checks keep
                    // them away from a view that is gone.
                    if (isAdded) {
                        Toast.makeText(requireContext(), e.message, Toast.LENGTH_SHORT).show()
                        // The download can be tried again.
                        view!!.findViewById<Button>(ViewIds.btnDownload).isEnabled = true
                        view!!.findViewById<Button>(ViewIds.btnDownload).text = getString(R.string.download)
                    }
                }
                .addOnSuccessListener {
                    if (isAdded) {
                        val filesDir = ResourceRepository(requireContext()).colorDir
                        val dest = File(filesDir, packName)
                        // Creates colorDir/packName before extractAll writes the zip entries under
                        // it.
                        dest.mkdirs()


                        val zipFile = ZipFile(tempFile.path)
                        zipFile.extractAll(dest.path)


                        enableConfirm()
                    }
                    // Runs whether or not the dialog is still added, so the cache file is removed
                    // either way.
                    tempFile.delete()
                }
                .addOnProgressListener { taskSnapshot ->
                    if (isAdded) {
                        // Multiplies before dividing in Long to get a whole percent: 512 of 2048
                        // bytes gives 51200 / 2048 = 25. An unknown total of 0 shows 0.
                        val progress = (if (taskSnapshot.totalByteCount > 0) 100 * taskSnapshot.bytesTransferred / taskSnapshot.totalByteCount else 0L).toInt()

                        showProgress(progress)
                    }
                }
    }

    /**
     * Re-enables the button that the download tap disabled and labels it OK, so the next tap takes
     * the isReady branch.
     */
    private fun enableConfirm() {
        isReady = true
        view!!.findViewById<Button>(ViewIds.btnDownload).isEnabled = true
        view!!.findViewById<Button>(ViewIds.btnDownload).text = getString(android.R.string.ok)
    }

    private fun showProgress(progress: Int) {
        view!!.findViewById<Button>(ViewIds.btnDownload).text = getString(R.string.msg_please_wait) + "  " + progress + "%"
    }

    companion object {
        private const val ARG_NAME = "arg_name"

        /**
         * The name travels in the arguments Bundle, which the framework keeps when it recreates
         * the fragment, rather than in a field.
         */
        fun newInstance(name: String): ColorPackDownloadFragment {

            val args = Bundle()
            args.putString(ARG_NAME, name)
            val fragment = ColorPackDownloadFragment()
            fragment.arguments = args
            return fragment
        }
    }
}

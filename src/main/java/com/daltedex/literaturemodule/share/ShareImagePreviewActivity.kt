/*
 * Previews one local image passed in the launch intent and shows a share panel under it. initData
 * reads three extras (media, share config, saved path), and if any of them or the media path is
 * missing it logs and finishes before touching a view. A long image, as judged by
 * MediaUtils.isLongImg, goes to a subsampling view from a plain file URI. Any other image goes to
 * a PhotoView through Glide, after its path is resolved to a MediaStore content URI. The share
 * window is then set up with screenshot disabled, and its cancel callback finishes this activity.
 */
package com.daltedex.literaturemodule.share

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.graphics.PointF
import android.net.Uri
import android.provider.MediaStore
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.daltedex.library.presenter.base.BasePresenter
import com.daltedex.library.presenter.impl.SharePresenter
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.log.Logger
import com.daltedex.literaturemodule.share.view.ImageSources
import com.daltedex.literaturemodule.share.view.ShareWindowView
import com.daltedex.literaturemodule.share.view.SubsamplingScaleImageView
import com.picture.lib.entity.LocalMedia
import com.picture.lib.photoview.PhotoView
import com.picture.lib.tools.MediaUtils
import com.picture.lib.widget.longimage.ImageViewState

import java.io.File

class ShareImagePreviewActivity : BaseMvpFragmentActivity<BasePresenter>(), ShareWindowView.ActionListener {

    companion object {
        /**
         * Extra keys read back in initData; a caller must put its values under these same keys.
         */
        private const val PIC_KEY = "pic"
        private const val CONFIG_KEY = "config"
        private const val PATH_KEY = "path"
    }

    override fun getPresenterClass(): Class<out BasePresenter> {
        return SharePresenter::class.java
    }

    override fun getLayoutId(): Int {
        return R.layout.act_share_iamge_preview
    }

    /**
     * The three fields stay null until initData copies them from the intent.
     */
    private var imageMedia: LocalMedia? = null
    private var shareConfig: ShareConfig? = null
    private var filePath: String? = null

    override fun initData() {
        super.initData()
        imageMedia = intent.getParcelableExtra(PIC_KEY)
        shareConfig = intent.getParcelableExtra(CONFIG_KEY)
        filePath = intent.getStringExtra(PATH_KEY)
        // The path check is separate because a non-null LocalMedia can still carry a null path,
        // and both image branches need it.
        if (imageMedia == null || shareConfig == null || filePath == null || imageMedia?.path == null) {
            Logger.AppLogger.error("ShareImagePreviewActivity", "ParcelableExtra null")
            finish()
            return
        }
        // Long images skip the MediaStore lookup and load straight from the file path.
        if (MediaUtils.isLongImg(imageMedia)) {
            val imageUri = Uri.fromFile(File(imageMedia!!.path))
            val imgView = findViewById<SubsamplingScaleImageView>(R.id.preview_image_long)
            loadLongImage(imageUri, imgView)
        } else {
            val imgView = findViewById<PhotoView>(R.id.preview_image)
            imageMedia?.path?.let { loadImage(this, it, imgView) }
        }
        // Screenshot is disabled here, so ShareWindowView needs a saved path for any click other
        // than cancel; the check above has already made sure filePath is non-null.
        findViewById<ShareWindowView>(R.id.share_window)
                .setActionListener(this)
                .setShareConfig(shareConfig!!)
                .setScreenshotEnabled(false)
                .setSavedFilePath(filePath)
    }

    private fun loadLongImage(
            imageUri: Uri, imgView: SubsamplingScaleImageView) {
        imgView.setQuickScaleEnabled(true)
        imgView.setZoomEnabled(true)
        imgView.setPanEnabled(true)
        imgView.setDoubleTapZoomDuration(100)
        imgView.setMinimumScaleType(2)
        imgView.setDoubleTapZoomDpi(2)
        imgView.setDebug(false)
        // The image always opens from a fresh, fixed ImageViewState, not from any state kept from
        // an earlier view.
        imgView.setImage(ImageSources.uri(imageUri), ImageViewState(0f, PointF(0f, 0f), 0))
    }

    override fun onCancel() {
        finish()
    }

    /**
     * The URI from getImageUri can be null when the file is neither in MediaStore nor on disk;
     * Glide is still given that value.
     */
    private fun loadImage(context: Context, url: String, target: ImageView) {
        val cfade = DrawableCrossFadeFactory.Builder()
                .setCrossFadeEnabled(true)
                .build()
        Glide.with(context)
                .load(getImageUri(context, url))
                .transition(DrawableTransitionOptions.withCrossFade(cfade))
                .into(target)
    }

    /**
     * Resolves a file path to a MediaStore image URI in three steps: look up a row whose DATA
     * column equals the path, otherwise register the file if it exists, otherwise return null.
     */
    private fun getImageUri(context: Context, path: String): Uri? {
        val cursor: Cursor? = context.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Images.Media._ID), MediaStore.Images.Media.DATA + "=? ",
                arrayOf(path), null)
        val uri: Uri? = if (cursor != null && cursor.moveToFirst()) {
            // The only column asked for is _ID, so this reads the id of the first matching row.
            val id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID))
            val baseUri = Uri.parse("content://media/external/images/media")
            Uri.withAppendedPath(baseUri, "" + id)
        } else if (File(path).exists()) {
            // not yet in the media store: register the file
            val values = ContentValues()
            values.put(MediaStore.Images.Media.DATA, path)
            // The URI of the new row is returned; on failure the insert call itself decides what
            // comes back.
            context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        } else {
            null
        }
        // The cursor is closed only after the URI is worked out, whichever branch ran.
        cursor?.close()
        return uri

    }
}

/*
 * Lets the user pick a chat background, either for one conversation named by the intent extra or
 * as the app-wide default, and shows the choices as a three-column grid of local .jpg thumbnails
 * with the user's own picture first. On creation it may move .jpg files from the thumbs directory
 * into a new backgrounds directory, works out the current selection, fills the grid from local
 * files and, when online, asks the background service for a version check. The service callbacks
 * compare that version with the stored one and either rebuild the grid or start a download; when
 * the download completes, the version is stored and the grid refilled. Tapping a thumbnail, None
 * or a gallery image all end in changeBackground, which saves the path to the conversation or to
 * the default-path key. Gallery images are downscaled and saved as <userJid>.jpg in two
 * directories.
 */
package com.zalrebex.zangi.screens.sms

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.upcosystems.upco.R.id as ViewIds
import com.zalrebex.zangi.adapter.BackgroundGridAdapter
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.managers.SystemServiceManager
import com.zalrebex.zangi.core.api.BackgroundService
import com.zalrebex.zangi.core.api.BackgroundVersionListener
import com.zalrebex.zangi.core.services.impl.FilePaths
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.ZangiFileUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.items.BackgroundThumb
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.screens.utils.ActiveScreenHolder
import com.zalrebex.zangi.utils.GridSpacingDecoration
import com.zalrebex.zangi.utils.ScreenUtils
import com.upcosystems.upco.R

import java.io.File
import java.io.IOException
import java.util.ArrayList

class ScreenChooseBackground : AppModeNotifierActivity(), BackgroundVersionListener {

    /**
     * Loaded in onCreate only when a jid extra is present. changeBackground updates a conversation
     * only when this is non-null and userJid is non-empty.
     */
    private var conversation: Conversation? = null
    /**
     * Taken from the intent extra and, unless it contains "gid", converted to E.164 without the
     * plus. It becomes "customBackground" at the end of onCreate when there is no conversation. It
     * also names the custom image file, e.g. "customBackground.jpg".
     */
    private var userJid: String? = null
    /**
     * Backs the adapter's items; the click listener indexes into it by adapter position, so both
     * must hold the same list in the same order.
     */
    private val gridArray = ArrayList<BackgroundThumb>()
    /**
     * Currently selected background; the value "def" means no background and shows the None check
     * mark.
     */
    private var backgroundImagePath = ""
    private val mZangiBackgroundService: BackgroundService

    private val CLASS_NAME = ScreenChooseBackground::class.java.canonicalName ?: "ScreenChooseBackground"

    private val gridAdapter = BackgroundGridAdapter()
    /**
     * Last version reported by versionCheckFinished, with "-1" meaning none. downloadCompeted
     * persists it only when it is not "-1".
     */
    private var version = "-1"

    init {
        mZangiBackgroundService = Engine.getInstance().zangiBackgroundService
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.screen_choose_background)
        // Registered here and removed in onDestroy, so service callbacks reach only a live screen.
        mZangiBackgroundService.addListener(this)
        // create the backgrounds folder and move matching images into it
        val imagesDir = File(FilePaths.paths.getThumbsDir())
        val backgroundsFolder = File(FilePaths.paths.getBackgroundsDir())
        // The move runs only once: when the backgrounds folder does not exist yet and the thumbs
        // folder does. Each qualifying file is copied, then deleted from thumbs. Only names longer
        // than nine characters qualify, so "a007.jpg" (eight characters) stays in thumbs.
        if (!backgroundsFolder.exists() && imagesDir.exists()) {
            if (imagesDir.listFiles().isNotEmpty()) {
                backgroundsFolder.mkdirs()
                for (file in imagesDir.listFiles()) {
                    if (!file.isDirectory && file.absolutePath.lowercase().endsWith(".jpg")
                        && file.name.length > 9
                    ) {
                        val fileValue = File(backgroundsFolder.absolutePath + "/" + file.name)
                        fileValue.createNewFile()
                        ZangiFileUtils.copyFile(file, fileValue)
                        file.delete()
                    }
                }
            }
        }
        hideShadowAfterLollipop()
        setSupportActionBar(findViewById(ViewIds.toolbar))
        supportActionBar?.setDisplayShowHomeEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(true)
        supportActionBar?.setTitle(R.string.chat_bg)
        val progressLayout = findViewById<FrameLayout>(ViewIds.progressLayout)!!
        progressLayout.visibility = View.VISIBLE
        // Precedence is: the conversation's own path if non-empty, then the storage-service value,
        // then the preferences value, then "a007.jpg".
        val defaultImagePath = Engine.getInstance().preferences.getString("DEFAULT_BACKGROUND_PATH", "a007.jpg")
        backgroundImagePath = Engine.getInstance().storageService.getString("DEFAULT_BACKGROUND_PATH", defaultImagePath)
        val intent = intent
        userJid = intent?.extras?.getString(AppConstants.userIndividualBackgroundKey)

        if (!TextUtils.isEmpty(userJid)) {
            // Group ids are looked up as given; any other id is normalized to E.164 without the
            // plus before the conversation lookup.
            if (!userJid!!.contains("gid")) {
                userJid = PhoneUtils.toE164WithoutPlus(userJid!!, PhoneUtils.getDefaultZipCode(), false)
            }
            conversation = Engine.getInstance().messageStorage.getConversation(userJid)
            if (conversation != null && conversation?.backgroundPath != null && conversation!!.backgroundPath!!.isNotEmpty()) {
                backgroundImagePath = conversation?.backgroundPath ?: ""
            }
        }
        if (backgroundImagePath == "def") {
            findViewById<ImageView>(ViewIds.noneBackCheck)!!.visibility = View.VISIBLE
        }
        val mLayoutManager = GridLayoutManager(this, 3)
        val spacingPx = MainApplication.getInstance().resources?.getDimensionPixelOffset(R.dimen.photo_spacing) ?: 0
        val itemDecoration = GridSpacingDecoration(3, spacingPx, false)
        // The adapter marks the selection by bare file name, so "/any/dir/a007.jpg" and "a007.jpg"
        // both select the a007.jpg thumbnail.
        val selectedBackground = File(backgroundImagePath)
        gridAdapter.setSelectedName(selectedBackground.name)
        gridAdapter.setUserJid(userJid)

        // Choosing a thumbnail clears the None check. A bad position or a failure while applying
        // is only logged.
        gridAdapter.setOnItemClickListener { position ->
            findViewById<ImageView>(ViewIds.noneBackCheck)!!.visibility = View.GONE

            try {
                val path = gridArray[position].path
                changeBackground(path)
            } catch (e: Exception) {
                Logger.error(CLASS_NAME, e.message)
            }
        }

        findViewById<RecyclerView>(ViewIds.chooseBgGridView)!!.layoutManager = mLayoutManager
        findViewById<RecyclerView>(ViewIds.chooseBgGridView)!!.adapter = gridAdapter
        findViewById<RecyclerView>(ViewIds.chooseBgGridView)!!.setHasFixedSize(true)
        findViewById<RecyclerView>(ViewIds.chooseBgGridView)!!.addItemDecoration(itemDecoration)

        findViewById<TextView>(ViewIds.openGalleryButton)!!.setOnClickListener {
            galleryButtonHandler()
        }

        // None removes the user's saved custom image, stores "def", then calls
        // backgroundVersionOnReceivers with no version. That compares the stored version with
        // itself, so the grid is rebuilt without the custom thumb, or a download starts if no
        // thumbs exist.
        findViewById<FrameLayout>(ViewIds.noneButton)!!.setOnClickListener {
            findViewById<ImageView>(ViewIds.noneBackCheck)!!.visibility = View.VISIBLE
            deleteCustomBg()
            changeBackground("def")
            backgroundVersionOnReceivers()
        }
        // When online, the grid is also set again later from versionCheckFinished; when offline,
        // only local thumbs are shown.
        if (SystemServiceManager.isNetworkConnected) {
            mZangiBackgroundService.requestVersionCheck()
        } else {
            gridArray.clear()
            val arrayParam = defaultThumbs
            val customThumb = getCustomThumbForUser(userJid)
            if (customThumb != null) gridArray.add(customThumb)
            gridArray.addAll(arrayParam)
            gridAdapter.setItems(gridArray)
            findViewById<FrameLayout>(ViewIds.progressLayout)!!.visibility = View.GONE
        }
        // Testing-mode button that applies the built-in "a007.jpg" background.
        if (AppConstants.isTestingMode) {
            findViewById<TextView>(ViewIds.setAppDefaultButton)!!.visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.setAppDefaultButton)!!.setOnClickListener {
                findViewById<ImageView>(ViewIds.noneBackCheck)!!.visibility = View.GONE
                try {
                    changeBackground("a007.jpg")
                } catch (e: Exception) {
                    Logger.error(CLASS_NAME, e.message)
                }
            }
        }

        // From here on, a call without a conversation writes the app-wide default in
        // changeBackground and uses customBackground.jpg as the custom image name.
        if (conversation == null && TextUtils.isEmpty(userJid)) {
            userJid = "customBackground"
        }

        // Runs in both the online and the offline case, so local thumbs appear at once and the
        // progress overlay is hidden before any version reply.
        refreshBackgrounds()
    }

    /**
     * A null version falls back to the stored one, so the comparison below is true. On a match
     * with local thumbs the grid is rebuilt; on a match with none, or on a differing version, a
     * download to the backgrounds bucket starts and the progress overlay shows. downloadCompeted
     * later stores this.version.
     */
    private fun backgroundVersionOnReceivers(version: String? = null) {
        this.version = version ?: Engine.getInstance().preferences.getString(AppConstants.backgroundsVersionLocaleValueKey, "-1")
        if (this.version == Engine.getInstance().preferences.getString(AppConstants.backgroundsVersionLocaleValueKey, "-1")) {
            gridArray.clear()
            val arrayParam = defaultThumbs
            if (arrayParam.isEmpty()) {
                mZangiBackgroundService.setDestination(ZangiFileUtils.getBackgroundsBucketDestination())
                mZangiBackgroundService.startDownload()
                findViewById<FrameLayout>(ViewIds.progressLayout)?.visibility = View.VISIBLE
            } else {
                val customThumb = getCustomThumbForUser(userJid)
                if (customThumb != null) gridArray.add(customThumb)
                gridArray.addAll(arrayParam)
                gridAdapter.setItems(gridArray)
                findViewById<FrameLayout>(ViewIds.progressLayout)?.visibility = View.GONE
            }
        } else {
            mZangiBackgroundService.setDestination(ZangiFileUtils.getBackgroundsBucketDestination())
            mZangiBackgroundService.startDownload()
            findViewById<FrameLayout>(ViewIds.progressLayout)?.visibility = View.VISIBLE
        }
    }

    /**
     * Closes whatever screen ActiveScreenHolder reports as current before applying the new path.
     */
    private fun changeBackground(path: String) {
        if (ActiveScreenHolder.current() != null) {
            ActiveScreenHolder.current().close()
        }

        // Per-conversation mode saves the path on the conversation and on the open chat's
        // conversation object, then stores and reloads it. It passes the old path so
        // ChatScreenManager can react to the switch. Only "customBackground" mode writes the
        // global default key.
        if (!userJid.isNullOrEmpty() && conversation != null) {
            val oldPath = conversation!!.backgroundPath ?: ""
            conversation!!.backgroundPath = path
            ChatScreenManager.currentConversationOrNull?.backgroundPath = path
            Engine.getInstance().messageStorage.storeConversation(conversation)
            ChatScreenManager.loadConversationBackground(conversation!!, null)
            ChatScreenManager.changeBackground(oldPath, conversation!!.conversationJid)
        } else if (userJid == "customBackground") {
            Engine.getInstance().storageService.putString("DEFAULT_BACKGROUND_PATH", path)
            ChatScreenManager.refreshBackgroundCache()
        }
        // The selection is updated by file name, e.g. "def" stays "def" and matches no thumbnail.
        val selectedFile = File(path)
        val name = selectedFile.name
        gridAdapter.setSelectedName(name)
        gridAdapter.notifyDataSetChanged()
    }

    override fun onDestroy() {
        mZangiBackgroundService.removeListener(this)
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Home closes the screen, but the event still goes on to the superclass.
            android.R.id.home -> finish()
        }


        return super.onOptionsItemSelected(item)
    }

    /**
     * Recomputed on every access: lists the .jpg files of the thumbs directory, matching the
     * extension in any letter case, in listFiles order. It returns an empty list when the
     * directory is missing or cannot be listed.
     */
    private val defaultThumbs: ArrayList<BackgroundThumb>
        get() {
            val imagesDir = File(FilePaths.paths.getThumbsDir())
            val arrayParam = ArrayList<BackgroundThumb>()
            if (!imagesDir.exists() || imagesDir.listFiles() == null) return arrayParam
            if (imagesDir.listFiles().isNotEmpty()) {
                // collect the .jpg thumbnails
                for (file in imagesDir.listFiles()) {
                    if (!file.isDirectory && file.absolutePath.lowercase().endsWith(".jpg")) {
                        arrayParam.add(BackgroundThumb(file.absolutePath, file.name))
                    }
                }
            }

            if (arrayParam.isEmpty()) {
                return arrayParam
            }
            return arrayParam
        }

    /**
     * Looks for <backgroundsDir>/<jid>.jpg, e.g. jid "customBackground" gives
     * ".../customBackground.jpg". Returns null for an empty jid or when no such regular file
     * exists.
     */
    private fun getCustomThumbForUser(jid: String?): BackgroundThumb? {
        if (jid.isNullOrEmpty()) {
            return null
        }

        val path = File(FilePaths.paths.getBackgroundsDir()).absolutePath + "/" + jid + ".jpg"
        val file = File(path)

        if (file.exists() && !file.isDirectory) {
            return BackgroundThumb(file.absolutePath, file.name)
        }

        return null
    }

    /**
     * Decodes the file downsampled to at most min(MAX_IMAGE_SIZE, screen size) and saves it
     * through saveBitmap. It returns the saved path, or "" for empty input or on an IOException.
     */
    private fun saveImage(recentPath: String): String {
        var path = ""
        if (recentPath.isEmpty()) return ""
        var image: Bitmap? = null
        try {
            val imageSize = Math.min(MAX_IMAGE_SIZE, ScreenUtils.getScreenSize(this))
            image = ZangiFileUtils.decodeSampledBitmap(recentPath, imageSize)
            path = saveBitmap(image)
        } catch (e: IOException) {
            Logger.error(CLASS_NAME, e.message)
        }

        return path
    }

    @SuppressLint("NewApi")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The None check is hidden up front and restored only if the picker was cancelled while
        // "def" was selected.
        findViewById<ImageView>(ViewIds.noneBackCheck)!!.visibility = View.GONE

        if (resultCode != Activity.RESULT_OK) {
            if (backgroundImagePath == "def") {
                findViewById<ImageView>(ViewIds.noneBackCheck)!!.visibility = View.VISIBLE
            }

            return
        }

        val selectedImage = data?.data

        if (selectedImage != null) {
            var selectedImagePath: String? = ""
            if (requestCode == GALLERY_KITKAT_INTENT_CALLED) {
                // For document picks, a direct file path is used when one resolves. Otherwise the
                // read/write grants actually given in the result are kept as persistable, and the
                // image is decoded straight from the URI.
                selectedImagePath = ZangiFileUtils.getPathFromUri(selectedImage)

                if (selectedImagePath.isNullOrEmpty()) {
                    val i = data!!
                    val takeFlags = i.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

                    contentResolver.takePersistableUriPermission(selectedImage, takeFlags)
                    try {
                        selectedImagePath = saveBitmap(getBitmapFromUri(selectedImage))
                    } catch (e: Exception) {
                        Logger.error(CLASS_NAME, "!!!!! ERROR cannot save bitmap " + e.toString())
                    }
                } else {
                    selectedImagePath = saveImage(selectedImagePath)
                }
            }

            // The legacy picker result is resolved through the MediaStore DATA column. A missing
            // value leaves the path empty, and saveImage then returns "".
            if (requestCode == RESULT_LOAD_IMAGE) {
                val filePathColumn = arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATA)
                // Get the cursor
                val cursor = contentResolver.query(selectedImage, filePathColumn, null, null, null)

                try {
                    var imagePath = ""
                    cursor?.moveToFirst()
                    val columnIndex = cursor?.getColumnIndex(filePathColumn[0]) ?: 0
                    val columnValue = cursor?.getString(columnIndex)
                    if (columnValue != null) {
                        imagePath = columnValue
                    }

                    selectedImagePath = saveImage(imagePath)
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    cursor?.close()
                }
            }

            // A failed save leaves the path empty, so the background is left unchanged. The grid
            // is still rebuilt so a newly saved custom thumb appears first.
            if (!selectedImagePath.isNullOrEmpty()) {
                changeBackground(selectedImagePath)
            }

            backgroundVersionOnReceivers()
        }
    }

    /**
     * Writes the bitmap as <userJid>.jpg to the backgrounds directory and to the external
     * backgrounds bucket, deleting any old copies first. It returns the external path, or "" when
     * the bitmap is null or an IOException occurs.
     */
    private fun saveBitmap(bitmap: Bitmap?): String {
        var path = ""
        bitmap?.let {
            val fileName = "${userJid}.jpg"
            val imagePath = FilePaths.paths.getBackgroundsDir() + fileName
            val file = File(imagePath)
            val imagePath1 = FilePaths.paths.getExternalDir() + ZangiFileUtils.getBackgroundsBucketDestination() + "/" + fileName
            val file1 = File(imagePath1)

            try {
                if (file.exists()) {
                    deleteRecursive(file)
                }

                if (file1.exists()) {
                    deleteRecursive(file1)
                }

                ZangiFileUtils.saveBitmapFile(FilePaths.paths.getBackgroundsDir() + fileName, bitmap, false)
                ZangiFileUtils.saveBitmapFile(FilePaths.paths.getExternalDir() + ZangiFileUtils.getBackgroundsBucketDestination() + "/" + fileName, bitmap, true)
                path = FilePaths.paths.getExternalDir() + ZangiFileUtils.getBackgroundsBucketDestination() + "/" + fileName
            } catch (e: IOException) {
                Logger.error(CLASS_NAME, "e = " + e.toString())
            }
        }

        return path
    }

    /**
     * Two-pass decode: the first pass reads only the dimensions, then calculateSampleSize picks
     * inSampleSize for a square bound of min(MAX_IMAGE_SIZE, screen size). It returns null when no
     * descriptor can be obtained.
     */
    private fun getBitmapFromUri(uri: Uri): Bitmap? {
        val parcelFileDescriptor = contentResolver.openFileDescriptor(uri, "r")

        if (parcelFileDescriptor != null && parcelFileDescriptor.fileDescriptor != null) {

            val fileDescriptor = parcelFileDescriptor.fileDescriptor
            var image: Bitmap? = null
            val bounds = BitmapFactory.Options()
            bounds.inJustDecodeBounds = true
            // read the image dimensions only
            BitmapFactory.decodeFileDescriptor(fileDescriptor, null, bounds)
            val maxImageSize = Math.min(MAX_IMAGE_SIZE, ScreenUtils.getScreenSize(this))
            val ratio = ZangiFileUtils.calculateSampleSize(bounds.outWidth, bounds.outHeight, maxImageSize, maxImageSize)
            bounds.inJustDecodeBounds = false
            bounds.inSampleSize = ratio

            image = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, bounds)
            parcelFileDescriptor.close()

            return image
        }

        return null
    }

    /**
     * Before KitKat, GET_CONTENT is sent through a chooser with RESULT_LOAD_IMAGE. From KitKat on,
     * OPEN_DOCUMENT is started with GALLERY_KITKAT_INTENT_CALLED, and only if some activity can
     * handle it; otherwise the attempt is just logged.
     */
    private fun galleryButtonHandler() {
        val intent = Intent()
        intent.type = "image/*"
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent.action = Intent.ACTION_GET_CONTENT
            startActivityForResult(Intent.createChooser(intent, "select_picture"), RESULT_LOAD_IMAGE)
        } else {
            intent.action = Intent.ACTION_OPEN_DOCUMENT
            intent.addCategory(Intent.CATEGORY_OPENABLE)

            if (intent.resolveActivity(packageManager) != null) {
                startActivityForResult(intent, GALLERY_KITKAT_INTENT_CALLED)
            } else {
                Logger.info("START_ACTIVITY_ERROR", "No Intent available to handle action")
            }
        }
    }

    /**
     * Rebuilds the grid from local files, with the custom thumb for userJid at index 0 when it
     * exists, and hides the progress overlay.
     */
    private fun refreshBackgrounds() {
        gridArray.clear()
        val arrayParam = defaultThumbs
        val customThumb = getCustomThumbForUser(userJid)
        if (customThumb != null) gridArray.add(customThumb)
        gridArray.addAll(arrayParam)
        gridAdapter.setItems(gridArray)
        findViewById<FrameLayout>(ViewIds.progressLayout)?.visibility = View.GONE
    }

    /**
     * Removes both copies written by saveBitmap. It does nothing when userJid is empty.
     */
    private fun deleteCustomBg() {
        if (userJid.isNullOrEmpty()) {
            return
        }

        val fileName = "${userJid}.jpg"

        val imagePath = FilePaths.paths.getBackgroundsDir() + fileName
        val file = File(imagePath)
        if (file.exists()) {
            file.delete()
        }

        val imagePath1 = FilePaths.paths.getExternalDir() + ZangiFileUtils.getBackgroundsBucketDestination() + "/" + fileName
        val file1 = File(imagePath1)
        if (file1.exists()) {
            file1.delete()
        }
    }

    private fun hideShadowAfterLollipop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val view = findViewById<View>(ViewIds.toolbar_shadow)!!
            view.visibility = View.GONE
        }
    }

    /**
     * Posted to the UI thread because backgroundVersionOnReceivers touches views and the adapter.
     */
    override fun versionCheckFinished(version: String?) {
        runOnUiThread { backgroundVersionOnReceivers(version) }
    }

    /**
     * Stores the fetched version only when a version check supplied one, so the next check matches
     * and shows local thumbs instead of downloading again.
     */
    override fun downloadCompeted() {
        if (version != "-1") {
            Engine.getInstance().preferences.putString(AppConstants.backgroundsVersionLocaleValueKey, version)
            runOnUiThread { refreshBackgrounds() }

        }
    }

    /**
     * Deletes children depth-first before the entry itself, since a directory is deleted only once
     * it is empty.
     */
    private fun deleteRecursive(fileOrDirectory: File) {
        if (fileOrDirectory.isDirectory)
            for (child in fileOrDirectory.listFiles()) {
                deleteRecursive(child)
            }

        fileOrDirectory.delete()
    }

    companion object {
        /**
         * Request codes that choose the branch taken in onActivityResult.
         */
        private const val RESULT_LOAD_IMAGE = 1
        private const val GALLERY_KITKAT_INTENT_CALLED = 21233
        // upper bound in pixels for decoded background images
        private const val MAX_IMAGE_SIZE = 1636
    }
}

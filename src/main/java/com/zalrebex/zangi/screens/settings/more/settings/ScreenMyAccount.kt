/*
 * Edits the user's own profile. The names are read from the profile service when the view is
 * built. Save sends them trimmed, on the executor, with the image value of that same profile, then
 * goes back on the main thread. Picking an avatar opens a content chooser for images.
 * onActivityResult copies the chosen image to the avatar temp path and uploads it from there, off
 * the main thread.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.upcosystems.upco.R
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.utils.ScreenUtils
import java.io.File

/**
 * The user's own profile: first and last name, and an avatar picked from the photos, saved to the
 * server through the profile service.
 */
class ScreenMyAccount : BaseScreenFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val root = LinearLayout(ctx)
        root.orientation = LinearLayout.VERTICAL
        val pad = ScreenUtils.dpToPx(16)
        root.setPadding(pad, pad, pad, pad)
        // Null when the service returns no profile; the fields then start empty, and Save sends a
        // null image.
        val profile = getProfileService().getMyProfile()
        val first = EditText(ctx)
        first.setHint(R.string.your_name)
        first.setText(profile?.firstName ?: "")
        root.addView(first)
        val last = EditText(ctx)
        last.setText(profile?.lastName ?: "")
        root.addView(last)
        val save = Button(ctx)
        save.setText(R.string.ok)
        save.setOnClickListener {
            val f = first.text.toString().trim()
            val l = last.text.toString().trim()
            MainApplication.getMainExecutor().execute {
                getProfileService().editOrAddProfile(f, l, profile?.img, false)
                // Runs only after the save call has returned, whatever it returned.
                MainApplication.getMainHandler().post { goBack() }
            }
        }
        root.addView(save)
        val avatar = Button(ctx)
        avatar.setText(R.string.photo_galery)
        // PICK_AVATAR identifies this request in onActivityResult; any other request code is
        // ignored there.
        avatar.setOnClickListener { startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_AVATAR) }
        root.addView(avatar)
        return root
    }

    /** The picked photo goes to the avatar's temporary file and is uploaded from there (state 8 until it is). */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // A cancelled pick, another request or a missing uri ends here with nothing changed.
        if (requestCode != PICK_AVATAR || resultCode != Activity.RESULT_OK || uri == null) return
        // Taken on the main thread, before the hand-off: requireContext throws when the fragment
        // is not attached.
        val resolver = requireContext().contentResolver
        MainApplication.getMainExecutor().execute {
            val service = getProfileService()
            val number = getIdentityUsername()
            val temp = File(service.getProfileAvatarTempDir())
            temp.parentFile?.mkdirs()
            // If the stream cannot be opened, nothing is written to the profile and nothing is
            // uploaded.
            resolver.openInputStream(uri)?.use { input -> temp.outputStream().use { input.copyTo(it) } } ?: return@execute
            // With no stored profile, a new one is made for the user's number.
            val profile = service.getMyProfile() ?: Profile(number)
            profile.setState(8)
            // The image value the server hands other users: it changes with the picture, so they fetch it again.
            profile.setImg(temp.readBytes().contentHashCode().toString())
            service.uploadProfileImage(profile, temp.path, number, ZangiProfileServiceImpl.SMALL_SIZE)
        }
    }

    companion object {
        private const val PICK_AVATAR = 1021
    }
}

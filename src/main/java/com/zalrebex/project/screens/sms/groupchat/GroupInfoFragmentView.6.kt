package com.zalrebex.project.screens.sms.groupchat

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.widget.Button
import android.widget.LinearLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.zalrebex.project.Engine
import com.zalrebex.project.R
import com.zalrebex.project.core.managers.ConferenceManager
import com.zalrebex.project.core.managers.RoomManager
import com.zalrebex.project.core.managers.RoomModel
import com.zalrebex.project.core.model.mute.Mute
import com.zalrebex.project.core.model.sms.AdminState
import com.zalrebex.project.core.model.sms.ChatMember
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.MemberConfigeState
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.core.model.sms.ZangiGroup
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.core.utils.ZangiStringUtils
import com.zalrebex.project.hidden
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.groupcall.GroupMembersFragment
import com.zalrebex.project.utils.AlertDialogUtils
import com.google.android.material.appbar.AppBarLayout
import java.io.File
import java.text.DateFormat
import java.util.Calendar
import java.util.Locale
import java.util.regex.Pattern

class GroupInfoFragmentView : BaseScreen(), RoomModel {
    private val EDIT_CONTACT_ITEM: Int = 0
    private val CONFIRM_ITEM: Int = 2
    private val LEAVE_GROUP_ITEM: Int = 3
    private var editItem: MenuItem? = null
    private var confirmItem: MenuItem? = null
    private var leaveItem: MenuItem? = null
    private var onlyMember = false
    val TAG = GroupInfoFragmentView::class.java.canonicalName
  lateinit var appBarLayout: AppBarLayout
    private var addMemberLinearlayout: LinearLayout? = null
    private var addMemeberLayout: Button? = null
    private var zangiGroup: ZangiGroup? = null
    private var isCloseAnimationStarted: Boolean = false
    private var actualMembers: List<ChatMember>? = null
    private var patternsForNumbers: Pattern? = null
    private val ANIM_DURETION = 230L
    private val ANIM_DURETION_END = 250L

  /**
   * A true return from hasPermission means the permission is already granted and the call starts
   * at once; otherwise it starts only from the callback, and only if every permission was granted.
   */
  private fun startConferenceCall() {
      if (ZangiPermissionUtils.hasPermission(
              context,
              1001,
              true,
              object : ZangiPermissionUtils.OnPermissionResult {
                  override fun onResult(
                      permissionResults: ArrayList<android.util.Pair<String, Boolean>>,
                      isOk: Boolean
                  ) {
                      if (isOk) {
                          ConferenceManager.startCall(zangiGroup!!, true)
                          Engine.getInstance().screenService.getArguments()
                              .putInt(Constants.CALL_SCREEN_STATE, 4)
                      }
                  }
              }
          )
      ) {
            ConferenceManager.startCall(zangiGroup!!, true)
            Engine.getInstance().screenService.getArguments()
                .putInt(Constants.CALL_SCREEN_STATE, 4)
        }

    }

    /**
     * muteTillMillis must not be null: the !! below throws before any formatting happens.
     */
    private fun textFormatMuteTill(
        muteType: Mute.MuteType,
        muteTillMillis: Long?,
        isOn: Boolean
    ): String {
        val calendar = Calendar.getInstance().apply {
            timeInMillis = muteTillMillis!!
        }
        val date = calendar.time
        var retStr = ""
        // The "tomorrow" prefix is added only when the end's day-of-week number is greater than
        // today's. For example, today Monday (2) and ending Tuesday (3) gives "tomorrow" plus the
        // short time; the same weekday gives the time alone.
        val times =
            if (calendar.get(Calendar.DAY_OF_WEEK) > Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) resources.getString(
                R.string.mute_till_tomorrow_text
            ) + " " + DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault())
                .format(date) else DateFormat.getTimeInstance(
                DateFormat.SHORT,
                Locale.getDefault()
            ).format(date)
        when (muteType) {
            Mute.MuteType.BY_1_HOOR -> {
                val template = resources.getString(R.string.mute_till_text)
                retStr = String.format(template, times)
            }

            Mute.MuteType.BY_24_HOORS -> {
                val template = resources.getString(R.string.mute_till_text)
                retStr = String.format(template, times)
            }

            Mute.MuteType.BY_7_DAYS -> {
                val template = resources.getString(R.string.mute_till_text)
                retStr = String.format(template, times)
            }

            Mute.MuteType.UNTIL_I_TORN_ON_AGAIN -> {
                val template = resources.getString(R.string.mute_till_text)
                retStr = String.format(template, times)
            }

            // For OFF the result depends on isOn: true gives the "off" text, false gives "on".
            Mute.MuteType.OFF -> retStr = if (isOn) resources.getString(R.string.off) else {
                resources.getString(R.string.on)
            }

            Mute.MuteType.ALL -> retStr = resources.getString(R.string.on)
        }
        return retStr
    }

    private fun userKickDialog(member: ChatMember) {
        // No dialog is shown when the add-member row exists and is GONE; checkAddMemberVisability
        // sets that state.
        if (addMemberLinearlayout != null && addMemberLinearlayout!!.visibility == View.GONE) return
        val alertDialog = AlertDialogUtils.getAlertDialog(activity).create()

        alertDialog.setTitle(R.string.kick_dialog_title)


        alertDialog.setMessage(resources.getString(R.string.kick_dialog_message))
        alertDialog.setButton(
            DialogInterface.BUTTON_NEGATIVE,
            getString(R.string.cancel).uppercase(Locale.getDefault()),
            DialogInterface.OnClickListener { _, _ -> alertDialog.cancel() }
        )
        alertDialog.setButton(
            DialogInterface.BUTTON_POSITIVE,
            getString(R.string.kick_button).uppercase(Locale.getDefault()),
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    if (isKicked()) {
                        alertDialog.cancel()
                        return
                    }
                    isDeleteContact("Groupinfo remove contact in group")
                    messagingService.sendKickOrAddGroupUser(RoomManager.conversation, member)
                    // The count is lowered locally at once, one below the current actualMembers
                    // size. If the list is null this shows 0.
                    val s = (((zangiGroup?.actualMembers?.size ?: 1) - 1).toString() + " " + resources.getString(
                        R.string.members_lowercase_text
                    ))
                    membersSizeTextView.text = s
                }
            })
        alertDialog.show()
        alertDialog.window!!.setLayout(AlertDialogUtils.getAlertSize(), WindowManager.LayoutParams.WRAP_CONTENT)
        AlertDialogUtils.setCurrentDialog(alertDialog)
    }

    override fun back() {
        // While more than one room model is open and the activity has back-stack entries, back
        // pops the nested child screen instead of leaving.
        if (RoomManager.models.size > 1 && (activity?.supportFragmentManager?.backStackEntryCount != 0)) {
            childFragmentManager.popBackStack()
            return
        }
        // Nothing to do here while the group members screen is on the activity back stack
        if (activity?.supportFragmentManager?.backStackEntryCount != null && activity?.supportFragmentManager?.backStackEntryCount!! > 0 && activity?.supportFragmentManager?.findFragmentByTag(
                GroupMembersFragment.TAG
            ) != null
        ) {
            return
        }
        super.back()
    }

      /**
       * The add-member row is disabled for a kicked user, and also when the group has no
       * configuration. When not every member is an admin, it is disabled only for a plain MEMBER
       * while additions are limited to ONLY_ADMINS.
       */
      fun checkAddMemberVisability() {

              val conversation = RoomManager.conversation
              if (conversation != null && conversation.isKicked) {
                  addMemberLinearlayout?.hidden(true)
                  addMemeberLayout?.isEnabled = false
              } else if (zangiGroup?.configuration != null) {
                  if (zangiGroup?.configuration?.adminState != AdminState.ALL_ADMIN) {
                      var isVisible =
                          RoomManager.conversation?.me?.memberType == MemberRole.MEMBER && RoomManager.conversation?.addMemberState == MemberConfigeState.ONLY_ADMINS

                      addMemberLinearlayout?.hidden(isVisible)
                      addMemeberLayout?.isEnabled = !isVisible
                  } else {
                      addMemberLinearlayout?.hidden(false)
                      addMemeberLayout?.isEnabled = true
                  }
              } else {
                  addMemberLinearlayout?.hidden(true)
                  addMemeberLayout?.isEnabled = false
              }
    }

    fun isKicked(): Boolean {
        return zangiGroup?.isKicked == true
    }

     fun closeFragmentWithAnimator() {
        // The flag is never cleared, so only the first call animates. Later calls do nothing, even
        // if that animation was cancelled.
        if (isCloseAnimationStarted) return
        isCloseAnimationStarted = true
                val valueAnimator = ValueAnimator.ofFloat(1f, 0f)

                // The animation starts from the app bar's current offset and moves it up by up to
                // its full bottom. For example, with offset 0 and bottom 300, the offset is -150
                // at value 0.5 and -300 at the end.
                val startOffset: Int =
                    (appBarLayout.layoutParams as CoordinatorLayout.LayoutParams).behavior?.let {
                        (it as AppBarLayout.Behavior).topAndBottomOffset
                    } ?:0
                valueAnimator.setDuration(ANIM_DURETION_END)
                val startInset: Int = appBarLayout.bottom
                valueAnimator.addUpdateListener { animation ->
                    val value = animation.animatedValue as Float
                    // Moves the app bar up as the value runs down to 0
                    ((appBarLayout.layoutParams as CoordinatorLayout.LayoutParams).behavior as? AppBarLayout.Behavior)
                        ?.setTopAndBottomOffset(startOffset - ((1 - value) * startInset).toInt())
                }
                valueAnimator.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {
                    }

                    override fun onAnimationStart(animation: Animator) {
                    }

                    // The activity is finished only when the animation runs to its end; a cancel
                    // leaves it open.
                    override fun onAnimationEnd(animation: Animator) {
                        activity?.finish()

                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }
                })
                valueAnimator.start()
    }

  override fun destroy() {
        // Only RoomModel's destroy runs here; BaseScreen's destroy is not called.
        super<RoomModel>.destroy()
    }


    /**
     * Returns (true, bitmap) for a decodable saved image, or (false, initials bitmap) when the
     * group has a name. Otherwise it returns null, and the async profile load is started only when
     * no image file exists. Any exception also yields null.
     */
    fun getImage(filedUid: String): Pair<Boolean, Bitmap>? {
        try {
            val item = Engine.getInstance().storageService.getConversationItemByChat(filedUid)
            val group = item?.getZangiGroup()
            val filePath: String = PathManager.GROUP_CHAT_DIR + filedUid
            val file = File(filePath, "image.png")
            if (file.exists()) {
                val bitmapFactory = BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options())
                if (bitmapFactory != null) {
                    return Pair(true, bitmapFactory)
                } else if (group != null && !ZangiStringUtils.isNullOrEmpty(group.filedName)) {
                    return Pair(false, loadContactInitialsBitmap(group.filedName!!, item.conversationFildId))
                }

            } else if (group != null && !ZangiStringUtils.isNullOrEmpty(group.filedName)) {
                return Pair(false, loadContactInitialsBitmap(group.filedName!!, item.conversationFildId))
            } else {
                profileBitmapDoAsync(filedUid)
            }
        } catch (e: Exception) {
            Log.e(TAG, e.message)
        }
        return null
    }

    fun getPatternsForNumbers(): Pattern? {
        return patternsForNumbers
    }

    override fun infoChanged(conversation: Conversation) {
        super<RoomModel>.infoChanged(conversation)
    }




    override fun onCreateAnimator(transit: Int, enter: Boolean, nextAnim: Int): Animator {
        val sValueAnimator = ValueAnimator.ofFloat(0f, 1f)
        val OFFESET_DIFF by lazy {
            COLLAPSING_TOOLAR_OFFSET_START - COLLAPSING_TOOLAR_OFFSET_END
        }
        // Below Lollipop an accelerating interpolator is set; newer versions keep the animator's
        // default.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            sValueAnimator.interpolator = AccelerateInterpolator()
        }

        sValueAnimator.setDuration(ANIM_DURETION)

        // For example, if the offset difference were 200, the app bar would start at -200, reach
        // -100 at value 0.5 and end at 0.
        sValueAnimator.addUpdateListener { animation ->
            val value = animation.animatedValue as Float
            // Brings the app bar offset from -OFFESET_DIFF back to 0 while the screen enters
            ((appBarLayout.layoutParams as CoordinatorLayout.LayoutParams).behavior as? AppBarLayout.Behavior)
                ?.setTopAndBottomOffset(-(OFFESET_DIFF * (1 - value)).toInt())
        }


        return sValueAnimator
    }



    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // No menu is built while a nested room screen is shown over this one.
        if (RoomManager.models.size > 1 && (activity?.supportFragmentManager?.backStackEntryCount != 0)) return
        super.onCreateOptionsMenu(menu, inflater)
        if (menu != null) {
            menu.clear()
            editItem = menu.add(0, EDIT_CONTACT_ITEM, 100, R.string.next_btn);
            confirmItem = menu.add(1, CONFIRM_ITEM, 100, R.string.edit);
            leaveItem = menu.add(1, LEAVE_GROUP_ITEM, 100, R.string.leave_group_text);

            editItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            confirmItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            leaveItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            editItem?.setIcon(R.drawable.ic_editor);
            confirmItem?.setIcon(R.drawable.list_item_or_button_click_riple_hover)
            leaveItem?.setIcon(R.drawable.list_item_or_button_click_riple_hover)

            // Plain members see neither the edit nor the confirm item; kicked users below see no
            // items at all.
            if (onlyMember) {
                confirmItem?.isVisible = (false);
                editItem?.isVisible = (false);
            }

            val conversation = RoomManager.conversation;
            if (conversation != null && conversation.isKicked) {
                editItem?.isVisible = (false);
                confirmItem?.isVisible = (false);
                leaveItem?.isVisible = (false);
            }
        }
    }

}

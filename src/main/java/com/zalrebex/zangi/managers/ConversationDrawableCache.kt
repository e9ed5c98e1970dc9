/*
 * Keeps one process-wide copy of the icons, bubble shapes, backgrounds and emoji-panel tabs that
 * chat and contact views draw, loading each resource the first time its property is read. Most
 * entries are nullable vars: the getter loads through loadBitmap, loadBitmapScaled, loadDrawable
 * or ContextCompat.getDrawable whenever the backing field is null, and a private setter lets
 * clearAllCaches put null back so the next read reloads. Entries declared with by lazy are built
 * once and cannot be reset here. When the object is first touched, its init posts a registration
 * to the main handler so that a BECOME_BACKGROUND event runs clearAllCaches. Every reader of a
 * property gets the same Drawable or Bitmap instance until that field is reset.
 */
package com.zalrebex.zangi.managers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.utils.EventBus
import com.upcosystems.upco.R

/**
 * As a Kotlin object, its fields and init block are set up once, on first access to any member,
 * and that first access is what starts the background-reset registration.
 */
object ConversationDrawableCache {

    // CONTEXT MENU DRAWABLES
    var editedMessageBitmap: Bitmap? = null
        /**
         * The same pattern holds for each var with a custom getter below: only this object can
         * write it, clearAllCaches writes it only with null, and the getter reloads whenever it
         * reads null.
         */
        private set(value) {
            field = value
        }
        get() {
            // If the loader returns null (missing resource, no usable size, or a failed draw), the
            // field stays null and the next read tries again, so a failing resource is retried on
            // every access rather than remembered as absent.
            if (field == null) {
                // Goes through loadBitmapScaled, so the icon size depends on the font-scale
                // preference at load time; a changed preference only shows after the field has
                // been reset and read again.
                field = loadBitmapScaled(
                    R.drawable.ic_edited_message,
                    true
                )
            }
            return field
        }
    var statusEmptyBitmap: Bitmap? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                // Unlike the sent, delivered and seen ticks, this one is drawn at full intrinsic
                // size with no font-scale shrink.
                field = loadBitmap(R.drawable.status_empty)
            }
            return field
        }
    var statusSentBitmap: Bitmap? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                // Rendered with loadBitmapScaled like the other status ticks, so all of them
                // shrink by the same factor when the font scale is below 1.
                field = loadBitmapScaled(R.drawable.status_sent, true)
            }
            return field
        }
    var whiteStatusSentBitmap: Bitmap? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = loadBitmapScaled(R.drawable.white_status_sent, true)
            }
            return field
        }
    var statusDeliveredBitmap: Bitmap? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = loadBitmapScaled(R.drawable.status_delivered, true)
            }
            return field
        }
    var statusSeenBitmap: Bitmap? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = loadBitmapScaled(R.drawable.status_seen, true)
            }
            return field
        }
    var premiumTextIconBitmap: Bitmap? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                // clearAllCaches does not null this field, so once loaded the bitmap stays
                // referenced for the life of the object.
                field = loadBitmap(R.drawable.premium_text_icon)
            }
            return field
        }
    var messageErrorBitmap: Bitmap? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = loadBitmap(R.drawable.ic_message_error)
            }
            return field
        }
    var shareFromChatBitmap: Bitmap? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = loadBitmap(R.drawable.ic_share_from_chat)
            }
            return field
        }
    var checkboxUncheckedBitmap: Bitmap? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = loadBitmap(R.drawable.ic_checkbox_unchecked)
            }
            return field
        }

    // CHAT DRAWABLES
    var incomingBubbleSmallDrawable: Drawable? = null
        /**
         * Holds the Drawable from ContextCompat.getDrawable without rasterizing, so the resource
         * draws at whatever bounds the caller sets; because one instance is shared, bounds or
         * alpha set by one view apply to every view using it until the field is reset.
         */
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                // The application context is used for every load here, so resources resolve
                // against the application's theme rather than an activity's.
                field = ContextCompat.getDrawable(
                    MainApplication.getContext(),
                    R.drawable.conversation_small_bubble_incoming
                )
            }
            return field
        }
    var timeLayoutBackground: Drawable? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = ContextCompat.getDrawable(
                    MainApplication.getContext(),
                    R.drawable.conversation_item_time_layout_background
                )
            }
            return field
        }
    var incomingBubbleShape: Drawable? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.conversation_bubble_incoming_shape)
            }
            return field
        }
    var outgoingBubbleShape: Drawable? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.conversation_bubble_outgoing_shape)
            }
            return field
        }
    var outgoingSmallBubble: Drawable? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.conversation_small_bubble_outgoing)
            }
            return field
        }
    var voiceSmallBubble: Drawable? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.conversation_small_bubble_for_voice)
            }
            return field
        }
    var voiceOutgoingBubbleShape: Drawable? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.conversation_bubble_voice_outgoing_shape)
            }
            return field
        }
    var playButtonBitmapDrawable: Drawable? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                // Rasterizes the resource to a bitmap of its intrinsic size first, so this
                // drawable scales a fixed-resolution image to its bounds instead of drawing the
                // resource's own Drawable type.
                field = BitmapDrawable(MainApplication.getContext().resources, loadBitmap(R.drawable.play_button))
            }
            return field
        }
    var cancelIconDrawable: Drawable? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = BitmapDrawable(MainApplication.getContext().resources, loadBitmap(R.drawable.ic_cancel_icon))
            }
            return field
        }
    var uploadMediaButtonDrawable: Drawable? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = BitmapDrawable(MainApplication.getContext().resources, loadBitmap(R.drawable.uploadl_media_button))
            }
            return field
        }
    var cancelMediaButtonDrawable: Drawable? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = BitmapDrawable(MainApplication.getContext().resources, loadBitmap(R.drawable.cancel_media_button))
            }
            return field
        }

    var downloadMediaButtonDrawable: Drawable? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = BitmapDrawable(MainApplication.getContext().resources, loadBitmap(R.drawable.download_media_button))
            }
            return field
        }
    var mediaMbBackground: Drawable? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                // loadDrawable keeps the resource's own Drawable type, unlike the BitmapDrawable
                // wrappers above; below Lollipop it is a DrawableCompat-wrapped, mutated instance.
                field = loadDrawable(R.drawable.media_mb_background)
            }
            return field
        }
    /**
     * A by lazy value is computed once under Kotlin's default synchronized lazy and cannot be
     * written again, so clearAllCaches never resets it, and a null from the loader stays as the
     * value instead of being retried.
     */
    val blurThumbDrawable: Drawable? by lazy { loadDrawable(R.drawable.blure_thumb) }
    /**
     * Renders the same resource as micIconGreyBitmap, but into its own bitmap that is kept for the
     * life of the object.
     */
    val bottomSheetMicIconGray: Bitmap? by lazy { loadBitmap(R.drawable.ic_mic_icon_grey) }
    val bottomSheetMicIconWhite: Bitmap? by lazy { loadBitmap(R.drawable.ic_mic_icon_white) }
    val bottomSheetSendButtonBlue: Bitmap? by lazy { loadBitmap(R.drawable.ic_send_blue) }
    /**
     * Returns playVoiceBitmap itself, so it shares that field's lazy load and its reset on
     * background.
     */
    val playVoiceFileDrawable: Bitmap? get() = playVoiceBitmap
    val pauseVoiceFileDrawable: Bitmap? get() = pauseVoiceBitmap
    var gifBackground: Drawable? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.gif_background)
            }
            return field
        }
    var gifIconDrawable: Drawable? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = loadDrawable(R.drawable.ic_gif_icon)
            }
            return field
        }

    // CONVERSATION DRAWABLES
    var appColorButton: Drawable? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.app_color_button)
            }
            return field
        }
    var plusActionDrawable: Drawable? = null
        private set(value) {
            field = value
        }
        get() {
            if(field == null) {
                field = BitmapDrawable(MainApplication.getContext().resources, loadBitmap(R.drawable.ic_plus_action))
            }
            return field
        }
    var clearSearchDrawable: Drawable? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = BitmapDrawable(MainApplication.getContext().resources, loadBitmap(R.drawable.ic_clear_search))
            }
            return field
        }
    var closeActionDrawable: Drawable? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = BitmapDrawable(MainApplication.getContext().resources, loadBitmap(R.drawable.ic_close_action))
            }
            return field
        }
    var chatKeyboardDrawable: Drawable? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = BitmapDrawable(MainApplication.getContext().resources, loadBitmap(R.drawable.ic_chat_keyboard))
            }
            return field
        }
    var playVoiceBitmap: Bitmap? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = loadBitmap(R.drawable.ic_play_voice)
            }
            return field
        }
    var pauseVoiceBitmap: Bitmap? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = loadBitmap(R.drawable.ic_pause_voice)
            }
            return field
        }
    var deleteVoiceBitmap: Bitmap? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = loadBitmap(R.drawable.ic_delete_voice)
            }
            return field
        }

    var editTextInputBackground: Drawable? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                // Tries ContextCompat first and, if that throws, falls back to loadDrawable, which
                // resolves through AppCompatResources and returns null on its own failure; a null
                // from either path leaves the field null for the next read to retry.
                try {
                    field = ContextCompat.getDrawable(
                        MainApplication.getContext(),
                        R.drawable.conversation_edit_text_input_background
                    )
                } catch (e: Exception) {
                    field = loadDrawable(R.drawable.conversation_edit_text_input_background)
                }
            }
            return field
        }

    var sendButtonBackground: Drawable? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.send_button_background)
            }
            return field
        }

    var takePhotoBackground: Drawable? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.take_photo_background)
            }
            return field
        }

    var locationBackground: Drawable? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.location_background)
            }
            return field
        }

    var fileBackground: Drawable? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.file_background)
            }
            return field
        }

    var playButtonDrawable: Drawable? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                // Same resource as playButtonBitmapDrawable, but kept as the resource's own
                // Drawable rather than a rasterized copy; the two fields are separate instances
                // and are reset independently.
                field = ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.play_button)
            }
            return field
        }

    var cancelBackground: Drawable? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.cancel_background)
            }
            return field
        }

    var contactBackground: Drawable? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.contact_background)
            }
            return field
        }

    var selectedStateBackground: Drawable? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.selected_state_background)
            }
            return field
        }

    var selectedStateBackgroundCopy: Drawable? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                // Loads the same resource as selectedStateBackground into a separate Drawable
                // instance, so bounds set on one do not move the other; since Android drawables
                // from one resource share constant state unless mutated, state changes such as
                // alpha can still reach both.
                field = ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.selected_state_background)
            }
            return field
        }

    var itemForegroundBlackTransparency: Drawable? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.item_forground_black_transparency)
            }
            return field
        }

    var messageDateBackground: Drawable? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.message_date_background)
            }
            return field
        }

    var sendGalleryBitmap: Bitmap? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = loadBitmap(R.drawable.ic_send_gallery)
            }
            return field
        }

    var notSelectedImage: Bitmap? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = loadBitmap(R.drawable.not_selected_image)
            }
            return field
        }

    var sendPreviewBitmap: Bitmap? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = loadBitmap(R.drawable.ic_send_preview)
            }
            return field
        }

    var sendCameraBitmap: Bitmap? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = loadBitmap(R.drawable.ic_send_camera)
            }
            return field
        }

    var sendBigBitmap: Bitmap? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = loadBitmap(R.drawable.ic_send_big)
            }
            return field
        }

    /**
     * Built once and never reset, like the other by lazy entries; it wraps whatever loadBitmap
     * produced at that first read.
     */
    val emotionsButtonDrawable: BitmapDrawable? by lazy { BitmapDrawable(MainApplication.getContext().resources, loadBitmap(R.drawable.ic_stickerpanel_emoji)) }

    var sendLocationBitmap: Bitmap? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = loadBitmap(R.drawable.ic_send_location)
            }
            return field
        }

    var secondaryBitmap: Bitmap? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                // Same resource as thumbnailBitmap, rendered into its own bitmap; clearAllCaches
                // nulls neither of the two.
                field = loadBitmap(R.drawable.thumbnail)
            }
            return field
        }

    var thumbnailBitmap: Bitmap? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = loadBitmap(R.drawable.thumbnail)
            }
            return field
        }

    private var spareBitmap: Bitmap? = null

    var sendFileBitmap: Bitmap? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = loadBitmap(R.drawable.ic_send_file)
            }
            return field
        }

    var sendContactBitmap: Bitmap? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = loadBitmap(R.drawable.ic_send_contact)
            }
            return field
        }

    var inviteHeartTabDrawable: Drawable? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = loadDrawable(R.drawable.ic_invite_frand_heart_cont_tab)
            }
            return field
        }

    var favoriteUserTabDrawable: Drawable? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = loadDrawable(R.drawable.ic_favorite_user_cont_tab)
            }
            return field
        }

    /**
     * Unlike the lazy BitmapDrawable entries below, this keeps the resource's own Drawable type
     * from ContextCompat.
     */
    val selectedBackground: Drawable? by lazy { ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.bottom_bar_selected_background) }
    val deleteDrawable: Drawable? by lazy {
        // Each emoji-panel tab drawable is rasterized once at intrinsic size and wrapped, so all
        // of them share the lifetime of the object rather than the background reset.
        BitmapDrawable(
            MainApplication.getContext().resources,
            loadBitmap(R.drawable.ic_emoji_delete)
        )
    }
    val unselectedSearchDrawable: Drawable? by lazy {
        BitmapDrawable(MainApplication.getContext().resources, loadBitmap(R.drawable.ic_emoji_search))
    }
    val selectedSearchDrawable: Drawable? by lazy {
        BitmapDrawable(
            MainApplication.getContext().resources,
            loadBitmap(R.drawable.ic_emoji_search_selected)
        )
    }
    val emijiTabRecentDrawable: Drawable? by lazy {
        BitmapDrawable(
            MainApplication.getContext().resources,
            loadBitmap(R.drawable.ic_emoji_tab_recent)
        )
    }
    val unselectedSmilesDrawable: Drawable? by lazy {
        BitmapDrawable(
            MainApplication.getContext().resources,
            loadBitmap(R.drawable.ic_emoji_tab)
        )
    }
    val selectedSmilesDrawable: Drawable? by lazy {
        BitmapDrawable(
            MainApplication.getContext().resources,
            loadBitmap(R.drawable.ic_emoji_tab_selected)
        )
    }
    val unselectedGifsDrawable: Drawable? by lazy {
        BitmapDrawable(
            MainApplication.getContext().resources,
            loadBitmap(R.drawable.ic_gif_tab)
        )
    }
    val selectedGifsDrawable: Drawable? by lazy {
        BitmapDrawable(
            MainApplication.getContext().resources,
            loadBitmap(R.drawable.ic_gif_tab_selected)
        )
    }
    val unselectedStickerDrawable: Drawable? by lazy {
        BitmapDrawable(
            MainApplication.getContext().resources,
            loadBitmap(R.drawable.ic_stickers_tab)
        )
    }
    val selectedStickerDrawable: Drawable? by lazy {
        BitmapDrawable(
            MainApplication.getContext().resources,
            loadBitmap(R.drawable.ic_stickers_tab_selected)
        )
    }
    val emijiTab1Drawable: Drawable? by lazy {
        BitmapDrawable(
            MainApplication.getContext().resources,
            loadBitmap(R.drawable.ic_emoji_tab_1)
        )
    }
    val emijiTab2Drawable: Drawable? by lazy {
        BitmapDrawable(
            MainApplication.getContext().resources,
            loadBitmap(R.drawable.ic_emoji_tab_2)
        )
    }
    val emijiTab3Drawable: Drawable? by lazy {
        BitmapDrawable(
            MainApplication.getContext().resources,
            loadBitmap(R.drawable.ic_emoji_tab_3)
        )
    }
    val emijiTab4Drawable: Drawable? by lazy {
        BitmapDrawable(
            MainApplication.getContext().resources,
            loadBitmap(R.drawable.ic_emoji_tab_4)
        )
    }
    val emijiTab5Drawable: Drawable? by lazy {
        BitmapDrawable(
            MainApplication.getContext().resources,
            loadBitmap(R.drawable.ic_emoji_tab_5)
        )
    }
    val emijiTab6Drawable: Drawable? by lazy {
        BitmapDrawable(
            MainApplication.getContext().resources,
            loadBitmap(R.drawable.ic_emoji_tab_6)
        )
    }
    val emijiTab7Drawable: Drawable? by lazy {
        BitmapDrawable(
            MainApplication.getContext().resources,
            loadBitmap(R.drawable.ic_emoji_tab_7)
        )
    }
    val emijiTab8Drawable: Drawable? by lazy {
        BitmapDrawable(
            MainApplication.getContext().resources,
            loadBitmap(R.drawable.ic_emoji_tab_8)
        )
    }

    val contactInfoCallButtonDrawable: Drawable? by lazy {
        // mutate() gives this BitmapDrawable its own state, so tint or alpha applied through it is
        // not shared with other drawables built from the same state. Rasterizing freezes the
        // resource as drawn at load time; anything the resource would change with view state is
        // not in the bitmap.
        BitmapDrawable(
            MainApplication.getContext().resources,
            loadBitmap(R.drawable.contact_info_call_button_selector)
        ).apply { mutate() }
    }

    val contactInfoVideoCallButtonDrawable: Drawable? by lazy {
        BitmapDrawable(
            MainApplication.getContext().resources,
            loadBitmap(R.drawable.contact_info_video_button_selector)
        ).apply { mutate() }
    }

    val contactInfoChatButtonDrawable: Drawable? by lazy {
        BitmapDrawable(
            MainApplication.getContext().resources,
            loadBitmap(R.drawable.contact_info_chat_button_selector)
        ).apply { mutate() }
    }

    val contactInfoOutButtonDrawable: Drawable? by lazy {
        BitmapDrawable(
            MainApplication.getContext().resources,
            loadBitmap(R.drawable.contact_info_zangiout_button_selector)
        ).apply { mutate() }
    }


    init {
        // clearCache empties nothing itself; it only schedules the BECOME_BACKGROUND registration,
        // and this init runs it exactly once per object initialization.
        ConversationDrawableCache.clearCache()
    }

    // Registers a listener that drops the cached drawables when the app goes to background
    fun clearCache() {
        // Posting defers the registration until the main looper handles the message, so it runs on
        // the main thread and outside this init; reads that happen before then are cached but not
        // yet covered by the background reset.
        MainApplication.getMainHandler().post {
            // The cache object itself is passed as the observer; each call to clearCache posts
            // another registration request.
            EventBus.EventDispatcher.addObserver(this, EventBus.EventType.BECOME_BACKGROUND) {
                ConversationDrawableCache.clearAllCaches(it)
            }
        }
    }

    /**
     * Nulls each listed field through its private setter so the next getter read reloads it.
     * Bitmaps are not recycled here, so memory is freed only once no view still holds the old
     * instance. by lazy entries and fields missing from this list keep their values.
     */
    private fun clearAllCaches(eventData: Any?) {
        //contact base
        deleteFileDrawable = null
        zangiIconDrawable = null

        //conversation base
        statusEmptyBitmap = null
        statusSentBitmap = null
        whiteStatusSentBitmap = null
        statusDeliveredBitmap = null
        statusSeenBitmap = null
        editedMessageBitmap = null
        incomingBubbleSmallDrawable = null
        timeLayoutBackground = null
        incomingBubbleShape = null
        voiceOutgoingBubbleShape = null
        voiceSmallBubble = null
        outgoingSmallBubble = null
        outgoingBubbleShape = null
        bottomSheetBackground = null
        linkShape = null
        selectedCheckBoxBitmap = null
        shareFromChatBitmap = null
        checkboxUncheckedBitmap = null
        selectedEnableCheckBoxBitmap = null
        plusActionDrawable = null
        clearSearchDrawable = null
        closeActionDrawable = null
        pausePlayMusicDrawable = null
        chatKeyboardDrawable = null
        playVoiceBitmap = null
        pauseVoiceBitmap = null
        deleteVoiceBitmap = null
        editTextInputBackground = null
        sendButtonBackground = null
        takePhotoBackground = null
        locationBackground = null
        fileBackground = null
        playButtonDrawable = null
        cancelBackground = null
        contactBackground = null
        selectedStateBackground = null
        selectedStateBackgroundCopy = null
        itemForegroundBlackTransparency = null
        messageDateBackground = null
        appColorButton = null
        sendGalleryBitmap = null
        notSelectedImage = null
        sendPreviewBitmap = null
        sendCameraBitmap = null
        sendBigBitmap = null
        sendLocationBitmap = null
        spareBitmap = null
        sendFileBitmap = null
        sendContactBitmap = null
        inviteHeartTabDrawable = null
        favoriteUserTabDrawable = null
        defaultContactAvatarDrawable = null
        groupAvatarDrawable = null
        cancelMediaButtonDrawable = null
        uploadMediaButtonDrawable = null
        downloadMediaButtonDrawable = null
        cancelIconDrawable = null
        playButtonBitmapDrawable = null
        gifIconDrawable = null
        gifBackground = null
        mediaMbBackground = null

        contactInfoCallBackgroundDrawable = null

        // The mic and blue send bitmaps are reset here, while the bottomSheet lazy copies of the
        // same resources are not.
        micIconGreyBitmap = null
        micIconWhiteBitmap = null
        extraBitmap = null
        sendBlueBitmap = null
    }

    var bottomSheetBackground: Drawable? = null
        private set(value) {
            field = value
        }
        get() {
            // After a background reset this reloads on the next read, yielding a new Drawable
            // instance distinct from the one views may still hold.
            if (field == null) {
                field =
                    ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.bottom_sheet_background)
            }
            return field
        }

    var linkShape: Drawable? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.link_shape)
            }
            return field
        }

    var selectedCheckBoxBitmap: Bitmap? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = loadBitmap(R.drawable.ic_selected_check_box)
            }
            return field
        }

    var selectedEnableCheckBoxBitmap: Bitmap? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = loadBitmap(R.drawable.ic_selected_enable_check_box)
            }
            return field
        }

    private var pausePlayMusicDrawable: Drawable? = null

    var defaultContactAvatarDrawable: Drawable? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = loadDrawable(R.drawable.ic_default_contact_avatar)
            }
            return field
        }

    private var groupAvatarDrawable: Drawable? = null

    var deleteFileDrawable: Drawable? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = loadDrawable(R.drawable.deletet_file)
            }
            return field
        }

    var zangiIconDrawable: Drawable? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = loadDrawable(R.drawable.ic_zangi)
            }
            return field
        }

    var sendBlueBitmap: Bitmap? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                // Separate bitmap from the lazy bottomSheetSendButtonBlue even though both render
                // the same resource; only this one is reset on background.
                field = loadBitmap(R.drawable.ic_send_blue)
            }
            return field
        }

    private var extraBitmap: Bitmap? = null

    var micIconGreyBitmap: Bitmap? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = loadBitmap(R.drawable.ic_mic_icon_grey)
            }
            return field
        }

    var micIconWhiteBitmap: Bitmap? = null
        private set(value) {
            field = value
        }
        get() {
            if (field == null) {
                field = loadBitmap(R.drawable.ic_mic_icon_white)
            }
            return field
        }

    private var contactInfoCallBackgroundDrawable: Drawable? = null

    /**
     * Public, uncached counterpart of loadBitmap: renders the resource with the given context, or
     * the application context when context is null, so theme-dependent resources resolve against
     * that context. Each call allocates a new bitmap and nothing here keeps a reference to it.
     */
    fun loadBitmapFromContext(context: Context?, res: Int): Bitmap? {
        try {
            var drawable =
                AppCompatResources.getDrawable(context ?: MainApplication.getContext(), res)
            // Below Lollipop the drawable is wrapped through DrawableCompat and mutated so it gets
            // its own state; a null there is turned into an exception that the catch converts to a
            // null result.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (drawable != null) {
                    drawable = DrawableCompat.wrap(drawable).mutate()
                } else throw NullPointerException()
            }

            // On Lollipop and later a null drawable reaches here unchecked and the else branch
            // throws, so every failure path ends in the catch.
            if (drawable != null) {
                // The bitmap takes the drawable's intrinsic size; a drawable with no intrinsic
                // size reports -1, and createBitmap throws for any width or height of zero or
                // below, giving a null result. ARGB_8888 takes 4 bytes per pixel, so a 48x48 icon
                // holds 9,216 bytes.
                val bitmap = Bitmap.createBitmap(
                    drawable.intrinsicWidth,
                    drawable.intrinsicHeight,
                    Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(bitmap)
                // Bounds must be set before draw; matching them to the canvas makes the drawable
                // fill the whole bitmap.
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
                return bitmap
            } else {
                throw NullPointerException()
            }
        } catch (e: Exception) {
        }
        // Reached only after the catch swallowed an exception, so callers cannot tell a missing
        // resource from an unusable size or a drawing failure.
        return null
    }

    /**
     * Same steps as loadBitmapFromContext but always with the application context; this backs most
     * Bitmap fields and the BitmapDrawable wrappers, and each field load produces a fresh bitmap.
     */
    private fun loadBitmap(res: Int): Bitmap? {
        try {
            var drawable =
                AppCompatResources.getDrawable(MainApplication.getContext(), res)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (drawable != null) {
                    drawable = DrawableCompat.wrap(drawable).mutate()
                } else throw NullPointerException()
            }

            if (drawable != null) {
                val bitmap = Bitmap.createBitmap(
                    drawable.intrinsicWidth,
                    drawable.intrinsicHeight,
                    Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(bitmap)
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
                return bitmap
            } else {
                throw NullPointerException()
            }
        } catch (e: Exception) {
        }
        return null
    }

    /**
     * Returns the resolved Drawable without rasterizing, so no size check applies; on Lollipop and
     * later a missing resource comes back as null directly, below it as null through the caught
     * exception.
     */
    private fun loadDrawable(res: Int): Drawable? {
        try {
            var drawable =
                AppCompatResources.getDrawable(MainApplication.getContext(), res)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (drawable != null) {
                    drawable = DrawableCompat.wrap(drawable).mutate()
                } else throw NullPointerException()
            }

            return drawable
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Like loadBitmap, but draws the resource smaller when the font-scale preference is below 1,
     * while the bitmap itself keeps the full intrinsic size.
     */
    private fun loadBitmapScaled(res: Int, scale: Boolean): Bitmap? {
        try {
            var drawable =
                AppCompatResources.getDrawable(MainApplication.getContext(), res)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (drawable != null) {
                    drawable = DrawableCompat.wrap(drawable).mutate()
                } else throw NullPointerException()
            }

            if (drawable != null) {
                val bitmap = Bitmap.createBitmap(
                    drawable.intrinsicWidth,
                    drawable.intrinsicHeight,
                    Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(bitmap)
                // Reads FONT_SCALE_SIZE from the engine's configuration with a default of 1; this
                // runs only when a field loads, so the value is baked into the cached bitmap until
                // the next reset, and any exception from the engine lookup ends in the null
                // return.
                val fontScale =
                    Engine.getInstance().configurationService.getFloatPref(
                        "FONT_SCALE_SIZE",
                        1f
                    )
                // Shrinks the drawn icon when the font scale is below normal
                if (fontScale < 1) {
                    // Bounds start at the top-left, so the smaller icon sits in the top-left of a
                    // full-size transparent bitmap. Example: a 48x36 bitmap with scale 0.85 gets
                    // bounds 0,0,40,30, since 40.8 and 30.6 truncate to 40 and 30.
                    drawable.setBounds(0, 0, (canvas.width * fontScale).toInt(), (canvas.height * fontScale).toInt())
                } else {
                    // A scale of 1 or more draws at intrinsic size, so the icon is never enlarged
                    // beyond its bitmap.
                    drawable.setBounds(0, 0, canvas.width, canvas.height)
                }
                drawable.draw(canvas)
                return bitmap
            } else {
                throw NullPointerException()
            }
        } catch (e: Exception) {
            return null
        }
    }

}

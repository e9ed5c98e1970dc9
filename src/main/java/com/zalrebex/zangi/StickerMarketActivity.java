package com.zalrebex.zangi;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.screens.stikers.StickerFreeGetFragment;
import com.zalrebex.zangi.screens.stikers.StickerInviteFragment;
import com.zalrebex.zangi.screens.stikers.StickerListFragment;
import com.zalrebex.zangi.screens.stikers.StickerPackFragment;
import com.zalrebex.zangi.screens.stikers.StickerSettingsFragment;
import com.upcosystems.upco.R;

/**
 * Hosts the sticker market screens in one container. The fragment shown is picked from an integer
 * screen state read through the configuration service under STICKERS_SCREEN_STATE. replaceFragment
 * reads that state on create and on each new intent, so the screen is switched by storing a new
 * state and then starting this activity. The same state decides what the up button does.
 */
public class StickerMarketActivity extends AppModeNotifierActivity {
    private static String TAG = StickerMarketActivity.class.getCanonicalName();
    /**
     * These values are stored as ints under STICKERS_SCREEN_STATE; 0 is also the value read when
     * nothing is stored.
     */
    public static final int DEFAULT_STATE = 0;
    public static final int STATE_STICKERS_LIST = 1;
    public static final int STATE_STICKERS_SETTINGS = 2;
    public static final int STATE_STICKERS_BUCKET_PREVIEW = 3;
    public static final int STATE_STICKERS_FREE_GET_PREVIEW = 4;
    public static final int STATE_STICKERS_INVITE_FRAGMENT = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log(TAG, "!!!!!onCreate");
        setContentView(R.layout.sticker_market_activity);

        // On API 21 and above the separate shadow view is hidden; the null check covers a layout
        // without it.
        if (Build.VERSION.SDK_INT >= 21) {
            View view = findViewById(R.id.toolbar_shadow);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        replaceFragment();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is not read; the stored state alone picks the fragment.
        replaceFragment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up handling depends on the state stored at the moment of the press.
                int state = Engine.getInstance().getConfigurationService().getInt("com.upcosystems.upco.STICKERS_SCREEN_STATE", DEFAULT_STATE);
                switch (state) {
                    // From settings, up closes the activity outright instead of going back.
                    case STATE_STICKERS_SETTINGS:
                        this.finish();
                        break;
                    case STATE_STICKERS_BUCKET_PREVIEW:
                        onBackPressed();
                        break;
                    case STATE_STICKERS_FREE_GET_PREVIEW:
                        onBackPressed();
                        break;
                    case STATE_STICKERS_INVITE_FRAGMENT:
                        onBackPressed();
                        break;
                    // State 1 and unknown values take no action here.
                    case DEFAULT_STATE:
                        onBackPressed();
                        break;
                }
                break;

            default:
                break;
        }

        // The super call runs for every item, including after the up handling above.
        return super.onOptionsItemSelected(item);
    }

    public void replaceFragment() {
        int state = Engine.getInstance().getConfigurationService().getInt("com.upcosystems.upco.STICKERS_SCREEN_STATE", DEFAULT_STATE);
        // The bar is shown first because state 1 hides it; without this it would stay hidden after
        // leaving the list.
        getSupportActionBar().show();
        // An unknown state only shows the bar and leaves the current fragment in place.
        switch (state) {
            // States 0 and 3 both show a StickerPackFragment with the same title.
            case DEFAULT_STATE:
                getSupportActionBar().setTitle(R.string.sticker_pac);
                StickerPackFragment stickerPackFragment = new StickerPackFragment();
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                // Every fragment uses the same tag, and replace removes whatever the container
                // held before.
                fragmentTransaction.replace(R.id.sticker_market_activity_layout, stickerPackFragment, TAG);
                fragmentTransaction.commit();
                break;
            case STATE_STICKERS_LIST:
                // The list state hides the action bar and sets no title.
                getSupportActionBar().hide();
                StickerListFragment stickerListFragment = new StickerListFragment();
                FragmentTransaction fragmentTransaction1 = getSupportFragmentManager().beginTransaction();
                fragmentTransaction1.replace(R.id.sticker_market_activity_layout, stickerListFragment, TAG);
                fragmentTransaction1.commit();
                break;
            case STATE_STICKERS_SETTINGS:
                getSupportActionBar().setTitle(R.string.title_stickers_settings);
                StickerSettingsFragment stickerSettingsFragment = new StickerSettingsFragment();
                FragmentTransaction fragmentTransaction2 = getSupportFragmentManager().beginTransaction();
                fragmentTransaction2.replace(R.id.sticker_market_activity_layout, stickerSettingsFragment, TAG);
                fragmentTransaction2.commit();
                break;
            case STATE_STICKERS_BUCKET_PREVIEW:
                getSupportActionBar().setTitle(R.string.sticker_pac);
                StickerPackFragment stickerPackFragment1 = new StickerPackFragment();
                FragmentTransaction fragmentTransaction3 = getSupportFragmentManager().beginTransaction();
                fragmentTransaction3.replace(R.id.sticker_market_activity_layout, stickerPackFragment1, TAG);
                fragmentTransaction3.commit();
                break;
            case STATE_STICKERS_FREE_GET_PREVIEW:
                getSupportActionBar().setTitle(R.string.get_free_title);
                StickerFreeGetFragment stickerFreeGetFragment = new StickerFreeGetFragment();
                FragmentTransaction fragmentTransaction4 = getSupportFragmentManager().beginTransaction();
                fragmentTransaction4.replace(R.id.sticker_market_activity_layout, stickerFreeGetFragment, TAG);
                fragmentTransaction4.commit();
                break;
            case STATE_STICKERS_INVITE_FRAGMENT:
                getSupportActionBar().setTitle(R.string.select_contact);
                StickerInviteFragment stickerInviteFragment = new StickerInviteFragment();
                FragmentTransaction fragmentTransaction5 = getSupportFragmentManager().beginTransaction();
                fragmentTransaction5.replace(R.id.sticker_market_activity_layout, stickerInviteFragment, TAG);
                fragmentTransaction5.commit();
                break;
        }
    }
}

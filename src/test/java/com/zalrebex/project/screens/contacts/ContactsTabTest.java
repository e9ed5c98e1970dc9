/*
 * Robolectric tests for the home screen's contacts tab. Before each case, setup grants contacts
 * permissions, empties the stored contacts and the cache, signs up an account and stores its
 * credentials. Each case then adds address-book entries, opens home through the launcher on the
 * third tab, and polls the shown rows until they match. rows() flattens the adapter into strings
 * so whole lists compare at once, and row() binds a fresh view holder to inspect one item as
 * drawn. Both read the tab fragment's view, so they only work after openContactsTab.
 */
package com.zalrebex.project.screens.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.zalrebex.project.R;
import com.zalrebex.project.adapter.ContactTabAdapter;
import com.zalrebex.project.core.enums.SearchFilterType;
import com.zalrebex.project.items.ContactTabAdapterItem;
import com.zalrebex.project.screens.HomeActivity;
import com.zalrebex.zangi.LauncherActivity;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.managers.AddressBook;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.ContactWrapper;
import com.zalrebex.zangi.core.model.http.SignInResponse;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;
import com.zalrebex.zangi.core.services.impl.ContactServiceTest;
import com.zalrebex.zangi.core.storage.ContactCache;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.register.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The contacts tab of the home screen: the phone's address book is imported when the tab opens,
 * listed in letter sections and looked up on the server to mark the contacts who use the app.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {

    /** A number of this case, not used by another case (the server and the stored numbers last). */
    private String prefix;
    /**
     * Kept so a case can pause, stop, restart and resume the same home activity, as if another app
     * had been in front.
     */
    private ActivityController<HomeActivity> controller;

    @Before
    public void signedInWithAccessToTheAddressBook() throws Exception {
        TestServer.start();
        // "1" plus a value from 1000000000 to 1999999999, so the prefix always has eleven digits.
        // For example, a remainder of 42 gives "11000000042". The account takes prefix+"0" and the
        // contacts take prefix+"1" to "4", so numbers differ only in the last digit.
        prefix = "1" + (System.nanoTime() % 1000000000L + 1000000000L);
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted before the address book is installed and imported, because the
        // tab reads it only with READ_CONTACTS.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        AddressBook.install();
        // Every stored contact is removed and the cache is cleared and reloaded, so contacts from
        // earlier cases cannot appear in this case's rows.
        for (Contact contact : ZangiEngine.getInstance().getMessageStorage().getAllContacts()) {
            ZangiEngine.getInstance().getMessageStorage().removeContact(contact);
        }
        ContactCache.INSTANCE.clear();
        ContactCache.INSTANCE.load();
        SignInResponse me = ContactServiceTest.signUp(prefix + "0");
        ConfigurationService settings = ConfigurationService.getInstance();
        settings.putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", me.getUsername(), true);
        settings.putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", me.getPassword(), true);
        // The ALL filter makes the tab start by listing every contact.
        // aContactWhoseNumberIsAUserIsMarkedAsOne later narrows it with the zangi_all item.
        settings.putInt("lastSelectedMenuOption", SearchFilterType.ALL.getOrdinal());
        // The sign-in pages go on from here after the PIN was accepted.
        Robolectric.buildActivity(LoginActivity.class).setup().get().showScreen(LoginActivity.ScreenEnum.REGISTER_OK);
    }

    /** Home as the launcher opens it, on the contacts tab. */
    private HomeActivity openContactsTab() {
        // The launcher's next started intent is replayed into HomeActivity, because Robolectric
        // records started activities without launching them.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        ((TabLayout) controller.get().findViewById(R.id.tab_layout)).getTabAt(2).select();
        // One second of main-looper time lets the tab switch and the fragment's first load run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return controller.get();
    }

    private static ScreenTabContacts tab(HomeActivity home) {
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
        // pages, so position 2 is the contacts page selected in openContactsTab.
        return (ScreenTabContacts) home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2");
    }

    private static RecyclerView list(HomeActivity home) {
        return tab(home).getView().findViewById(R.id.rv_contacts);
    }

    /** The rows shown: "[A]" a letter, "[*]" the favorites header, "*Name" a favorite, "+*" add to favorites. */
    private static List<String> rows(HomeActivity home) {
        ContactTabAdapter adapter = (ContactTabAdapter) list(home).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Letter rows print getRealName as the letter, and other contacts fall to the default
            // branch with their display name, e.g. "Bob Stone".
            ContactWrapper w = (ContactWrapper) adapter.getItem(i);
            switch (w.getItemViewType()) {
                case ContactWrapper.LETTER: rows.add("[" + w.getRealName() + "]"); break;
                case ContactWrapper.FAVORITES_HEADER: rows.add("[*]"); break;
                case ContactWrapper.FAVORITE: rows.add("*" + w.getName()); break;
                case ContactWrapper.ADD_TO_FAVORITES: rows.add("+*"); break;
                default: rows.add(w.getName());
            }
        }
        return rows;
    }

    /** Waits up to 15 s (the import and the server run in the background) for these rows. */
    private static void awaitRows(HomeActivity home, String... expected) throws InterruptedException {
        List<String> want = Arrays.asList(expected);
        // 150 rounds of 100 ms gives 15 s. The whole list is compared, so an extra or misplaced
        // row also keeps it waiting, and the final assertEquals shows the difference.
        for (int i = 0; i < 150 && !want.equals(rows(home)); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(want, rows(home));
    }

    /** The row drawn as the list draws it. */
    private static ContactTabAdapterItem row(HomeActivity home, String name) {
        ContactTabAdapter adapter = (ContactTabAdapter) list(home).getAdapter();
        // The name must already be a shown row; its position comes from rows(), so it matches
        // adapter order.
        int position = rows(home).indexOf(name);
        // A fresh holder is created and bound rather than reading a RecyclerView child, so the row
        // reflects current data even when it is not laid out.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list(home), adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return (ContactTabAdapterItem) holder.itemView;
    }

    private static boolean showsInvite(ContactTabAdapterItem row) {
        // The label may be absent on a row, hence the null check; a visible label means the row
        // offers an invite.
        return row.getMLabelTextView() != null && row.getMLabelTextView().getVisibility() == View.VISIBLE;
    }

    @Test
    public void addressBookContactsShowInLetterSections() throws Exception {
        AddressBook.add("Bob", "Stone", "+" + prefix + "1");
        AddressBook.add("anna", "", "+" + prefix + "2");
        AddressBook.add("Ben", "", "+" + prefix + "3");
        AddressBook.add("7eleven", "", "+" + prefix + "4");
        HomeActivity home = openContactsTab();
        // Expected order: the "Add to favorites" row, then "#" for the name starting with a digit,
        // then letters. Sections ignore case ("anna" sits under A), first and last name are joined
        // by a space, and Ben sorts before Bob Stone.
        awaitRows(home, "+*", "[#]", "7eleven", "[A]", "anna", "[B]", "Ben", "Bob Stone");
    }

    @Test
    public void searchNarrowsTheList() throws Exception {
        AddressBook.add("Anna", "", "+" + prefix + "1");
        AddressBook.add("Hanna", "", "+" + prefix + "2");
        AddressBook.add("Bob", "", "+" + prefix + "3");
        HomeActivity home = openContactsTab();
        awaitRows(home, "+*", "[A]", "Anna", "[B]", "Bob", "[H]", "Hanna");

        Toolbar toolbar = home.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
        // "ann" matches inside names too, so Hanna stays. Filtered rows carry no letter headers
        // and no favorites row.
        search.setQuery("ann", false);
        awaitRows(home, "Anna", "Hanna");
        // A search by number finds the contact whose number is prefix+"3".
        search.setQuery(prefix + "3", false);
        awaitRows(home, "Bob");
        search.setQuery("", false);
        awaitRows(home, "+*", "[A]", "Anna", "[B]", "Bob", "[H]", "Hanna");
    }

    @Test
    public void aContactWhoseNumberIsAUserIsMarkedAsOne() throws Exception {
        // The friend's contact number is its account's username with a leading plus, so the server
        // lookup can match it.
        SignInResponse friend = ContactServiceTest.signUp(prefix + "1");
        AddressBook.add("Friend", "", "+" + friend.getUsername());
        AddressBook.add("Stranger", "", "+" + prefix + "2");
        HomeActivity home = openContactsTab();
        awaitRows(home, "+*", "[F]", "Friend", "[S]", "Stranger");
        // The lookup runs in the background, so the Friend row is rebound each round until its
        // invite label disappears, up to 15 s.
        for (int i = 0; i < 150 && showsInvite(row(home, "Friend")); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // Only those who do not use the app get the invite label.
        assertFalse(showsInvite(row(home, "Friend")));
        assertTrue(showsInvite(row(home, "Stranger")));

        Toolbar toolbar = home.findViewById(R.id.toolbar);
        // The zangi_all item narrows the list to contacts who use the app, leaving only Friend.
        tab(home).onOptionsItemSelected(toolbar.getMenu().findItem(R.id.zangi_all));
        awaitRows(home, "+*", "[F]", "Friend");
    }

    @Test
    public void aContactChosenForFavoritesShowsUnderFavorites() throws Exception {
        AddressBook.add("Anna", "", "+" + prefix + "1");
        AddressBook.add("Bob", "", "+" + prefix + "2");
        HomeActivity home = openContactsTab();
        awaitRows(home, "+*", "[A]", "Anna", "[B]", "Bob");

        // Clicking the "+*" row starts the favorites picker through the application context, so
        // its intent is read from the application's shadow.
        row(home, "+*").performClick();
        Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        BaseFragmentActivity picker = Robolectric.buildActivity(BaseFragmentActivity.class, pick).setup().get();
        ListView choices = picker.findViewById(android.R.id.list);
        // Position 1 is checked; the final rows expect it to be Bob.
        choices.setItemChecked(1, true);
        View send = ((ViewGroup) choices.getParent()).getChildAt(1);
        ((Button) send).performClick();
        assertTrue(picker.isFinishing());
        // A favorite shows both under the favorites header and again in its letter section.
        awaitRows(home, "+*", "[*]", "*Bob", "[A]", "Anna", "[B]", "Bob");
    }

    @Test
    public void inviteOpensTheSmsComposerWithTheInviteText() throws Exception {
        AddressBook.add("Stranger", "", "+" + prefix + "1");
        HomeActivity home = openContactsTab();
        awaitRows(home, "+*", "[S]", "Stranger");

        // The invite label opens a dialog of options. It is polled for because it may only appear
        // after posted work runs, and only an AlertDialog is accepted.
        row(home, "Stranger").getMLabelTextView().performClick();
        AlertDialog dialog = null;
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            dialog = ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
        }
        assertNotNull(dialog);
        ListView options = dialog.getListView();
        // performItemClick needs a row view, so one is built from the adapter for position 0, the
        // first option.
        options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
        ShadowLooper.idleMainLooper();

        Intent sms = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The SMS target is the contact's number without the leading plus.
        assertEquals("smsto:" + prefix + "1", sms.getData().toString());
        assertEquals(home.getString(R.string.invitation_email_text), sms.getStringExtra("sms_body"));
    }

    /**
     * A fixed screen size and native graphics give real layout positions for the screenshots and
     * the on-screen position check.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void addContactStartsTheInsertFlowAndTheSavedContactShows() throws Exception {
        HomeActivity home = openContactsTab();
        awaitRows(home, "+*");
        // With no contacts, "No contacts" shows below the "Add to favorites" row.
        com.zalrebex.project.screens.sms.ChatTestHelper.screenshot(home.getWindow().getDecorView(), "contacts-tab-empty");
        View empty = tab(home).getView().findViewById(R.id.tv_no_contact);
        View favorites = list(home).getChildAt(0);
        int[] emptyAt = new int[2];
        int[] favoritesAt = new int[2];
        empty.getLocationOnScreen(emptyAt);
        favorites.getLocationOnScreen(favoritesAt);
        // The "No contacts" view must be shown and its top must be at or below the bottom of the
        // first list row.
        assertTrue("\"No contacts\" shows below the row", empty.isShown() && emptyAt[1] >= favoritesAt[1] + favorites.getHeight());

        home.findViewById(R.id.fabButton).performClick();
        Intent insert = shadowOf(home).getNextStartedActivity();
        // The floating button starts the system insert flow for a new raw contact.
        assertEquals(ContactsContract.Intents.Insert.ACTION, insert.getAction());
        assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, insert.getType());

        // The device's contact editor saves the new contact, and the home screen comes back.
        controller.pause().stop();
        // Adding the contact while home is stopped stands for the editor saving it; restart and
        // resume then make the tab import it again.
        AddressBook.add("Anna", "", "+" + prefix + "1");
        controller.restart().resume();
        awaitRows(home, "+*", "[A]", "Anna");
        com.zalrebex.project.screens.sms.ChatTestHelper.screenshot(home.getWindow().getDecorView(), "contacts-tab");
    }
}

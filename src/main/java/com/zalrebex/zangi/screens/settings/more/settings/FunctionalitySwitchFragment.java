/*
 * Lists a fixed set of feature switches on a ListFragment. When the view is created, onViewCreated
 * builds twenty-four FeatureSwitchItem objects. Each carries a name string and an initial enabled
 * state, either copied from an AppConstants flag or fixed at false. The list goes to a
 * FunctionalitySwitchAdapter, which is then attached to the list view. The list is rebuilt on
 * every view creation, so it always starts from the flag values current at that moment.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.zalrebex.zangi.adapter.FunctionalitySwitchAdapter;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.items.FeatureSwitchItem;
import com.upcosystems.upco.R;

import java.util.ArrayList;
import java.util.List;

/**
 * getListView in onViewCreated needs the inflated layout to hold a ListView with the id
 * android.R.id.list, which is the id ListFragment looks up.
 */
public class FunctionalitySwitchFragment extends ListFragment {

    /**
     * Filled in onViewCreated and null until then; it is replaced with a new list each time the
     * view is recreated.
     */
    List<FeatureSwitchItem> featureItems;
    /**
     * Created fresh in onViewCreated with this fragment and its context; it holds the items shown
     * in the list.
     */
    FunctionalitySwitchAdapter adapter;

    /**
     * Only inflates the layout and wires the save button; the list content is filled later in
     * onViewCreated, once the view hierarchy exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.app_functionality_switcher, parent, false);
        view.findViewById(R.id.save_configurations).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (featureItems != null&& !featureItems.isEmpty()){

                }
                // Shown on every click, whether or not the list holds items.
                Toast.makeText(getActivity(),"Please Restart Application", Toast.LENGTH_SHORT).show();
            }
        });
        return view;
    }

    /**
     * Runs after onCreateView, so getListView can find the list in the inflated layout. The
     * adapter is built here because getContext is available once the fragment is attached.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new FunctionalitySwitchAdapter(this, getContext());
        featureItems = new ArrayList<>();
        // Every item is built the same way: a new FeatureSwitchItem takes its enabled state from
        // the line below and its name from the line after, then is appended. The list order
        // therefore matches the order of these blocks.
        FeatureSwitchItem featureSwitchItem = new FeatureSwitchItem();
        featureSwitchItem.setEnabled(AppConstants.soundEnabled);
        featureSwitchItem.setName("IS_STICKER_MARKET_ENABLED");
        featureItems.add(featureSwitchItem);

        FeatureSwitchItem featureSwitchItem2 = new FeatureSwitchItem();
        featureSwitchItem2.setEnabled(AppConstants.ledEnabled);
        featureSwitchItem2.setName("IS_CALL_FORWARDING_ENABLED");
        featureItems.add(featureSwitchItem2);

        FeatureSwitchItem featureSwitchItem3 = new FeatureSwitchItem();
        featureSwitchItem3.setEnabled(AppConstants.debugLogging);
        featureSwitchItem3.setName("IS_MY_FREE_MINUTES_ENABLED");
        featureItems.add(featureSwitchItem3);

        FeatureSwitchItem featureSwitchItem4 = new FeatureSwitchItem();
        featureSwitchItem4.setEnabled(AppConstants.pushEnabled);
        featureSwitchItem4.setName("IS_GET_FREE_STICKERS");
        featureItems.add(featureSwitchItem4);

        FeatureSwitchItem featureSwitchItem5 = new FeatureSwitchItem();
        featureSwitchItem5.setEnabled(AppConstants.adsEnabled);
        featureSwitchItem5.setName("IS_CALL_HISTORY_ON");
        featureItems.add(featureSwitchItem5);

        FeatureSwitchItem featureSwitchItem6 = new FeatureSwitchItem();
        featureSwitchItem6.setEnabled(AppConstants.contactSyncEnabled);
        featureSwitchItem6.setName("IS_VIDEO_ENABLED");
        featureItems.add(featureSwitchItem6);

        FeatureSwitchItem featureSwitchItem7 = new FeatureSwitchItem();
        featureSwitchItem7.setEnabled(AppConstants.autoDownloadEnabled);
        featureSwitchItem7.setName("IS_CALL_BACK_ENABLED");
        featureItems.add(featureSwitchItem7);

        FeatureSwitchItem featureSwitchItem8 = new FeatureSwitchItem();
        featureSwitchItem8.setEnabled(AppConstants.readReceiptsEnabled);
        featureSwitchItem8.setName("IS_CALL_OUT_ENABLED");
        featureItems.add(featureSwitchItem8);

        FeatureSwitchItem featureSwitchItem9 = new FeatureSwitchItem();
        featureSwitchItem9.setEnabled(AppConstants.typingIndicatorEnabled);
        featureSwitchItem9.setName("IS_LOW_BANDWIDTH_ENABLED");
        featureItems.add(featureSwitchItem9);

        FeatureSwitchItem featureSwitchItem10 = new FeatureSwitchItem();
        // This item and IS_VIRTUAL_NETWORK further down start disabled regardless of any flag;
        // they are the only two items not tied to AppConstants.
        featureSwitchItem10.setEnabled(false);
        featureSwitchItem10.setName("IS_VOIP_BLOCKING_ENABLED");
        featureItems.add(featureSwitchItem10);

        FeatureSwitchItem featureSwitchItem11 = new FeatureSwitchItem();
        featureSwitchItem11.setEnabled(AppConstants.crashReportingEnabled);
        featureSwitchItem11.setName("IS_GETTING_STARTED_ENABLED");
        featureItems.add(featureSwitchItem11);

        FeatureSwitchItem featureSwitchItem12 = new FeatureSwitchItem();
        featureSwitchItem12.setEnabled(AppConstants.betaFeaturesEnabled);
        featureSwitchItem12.setName("IS_WHY_APP_ENABLED");
        featureItems.add(featureSwitchItem12);

        FeatureSwitchItem featureSwitchItem13 = new FeatureSwitchItem();
        featureSwitchItem13.setEnabled(AppConstants.quickChatEnabled);
        featureSwitchItem13.setName("SEND_REQUEST_BY_ZANGI_PATH");
        featureItems.add(featureSwitchItem13);

        FeatureSwitchItem featureSwitchItem14 = new FeatureSwitchItem();
        featureSwitchItem14.setEnabled(AppConstants.callRecordingEnabled);
        featureSwitchItem14.setName("IS_RATES_INFO");
        featureItems.add(featureSwitchItem14);

        FeatureSwitchItem featureSwitchItem15 = new FeatureSwitchItem();
        featureSwitchItem15.setEnabled(AppConstants.chatHistoryEnabled);
        featureSwitchItem15.setName("IS_RATES_INFO_ACTIVITY");
        featureItems.add(featureSwitchItem15);

        FeatureSwitchItem featureSwitchItem16 = new FeatureSwitchItem();
        featureSwitchItem16.setEnabled(AppConstants.stickerSuggestionsEnabled);
        featureSwitchItem16.setName("IS_LANGUAGE");
        featureItems.add(featureSwitchItem16);

        FeatureSwitchItem featureSwitchItem17 = new FeatureSwitchItem();
        featureSwitchItem17.setEnabled(AppConstants.emojiSuggestionsEnabled);
        featureSwitchItem17.setName("IS_ASK_FOR_INVITE");
        featureItems.add(featureSwitchItem17);

        FeatureSwitchItem featureSwitchItem18 = new FeatureSwitchItem();
        featureSwitchItem18.setEnabled(AppConstants.darkThemeEnabled);
        featureSwitchItem18.setName("IS_AUDIO_PIN");
        featureItems.add(featureSwitchItem18);

        FeatureSwitchItem featureSwitchItem19 = new FeatureSwitchItem();
        featureSwitchItem19.setEnabled(AppConstants.compactModeEnabled);
        featureSwitchItem19.setName("IS_FB");
        featureItems.add(featureSwitchItem19);

        FeatureSwitchItem featureSwitchItem20 = new FeatureSwitchItem();
        featureSwitchItem20.setEnabled(AppConstants.landscapeLockEnabled);
        featureSwitchItem20.setName("CAN_DELETE_REFERRAL");
        featureItems.add(featureSwitchItem20);

        FeatureSwitchItem featureSwitchItem21 = new FeatureSwitchItem();
        featureSwitchItem21.setEnabled(false);
        featureSwitchItem21.setName("IS_VIRTUAL_NETWORK");
        featureItems.add(featureSwitchItem21);

        FeatureSwitchItem featureSwitchItem22 = new FeatureSwitchItem();
        featureSwitchItem22.setEnabled(AppConstants.stickerAutoDownload);
        featureSwitchItem22.setName("IS_PASSWORD_ENABLE_IN_REGISTRATION");
        featureItems.add(featureSwitchItem22);
        // This block has no blank line before it but follows the same pattern; after the next
        // block the list holds twenty-four items.
        FeatureSwitchItem featureSwitchItem23 = new FeatureSwitchItem();
        featureSwitchItem23.setEnabled(AppConstants.ringtoneEnabled);
        featureSwitchItem23.setName("IS_PROMO_CODE");
        featureItems.add(featureSwitchItem23);

        FeatureSwitchItem featureSwitchItem24 = new FeatureSwitchItem();
        featureSwitchItem24.setEnabled(AppConstants.messagePreviewEnabled);
        featureSwitchItem24.setName("IS_NOTIFY_WHO_JOINS");
        featureItems.add(featureSwitchItem24);

        // The complete list goes to the adapter before the adapter is attached, so the list view
        // has all twenty-four items from the start.
        adapter.setItems(featureItems);
        // This step is the one that needs the created view, because getListView looks the list up
        // inside it, which is why it runs here and not in onCreateView.
        getListView().setAdapter(adapter);
    }
}

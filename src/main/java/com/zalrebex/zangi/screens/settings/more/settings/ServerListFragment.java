/*
 * Lets the user pick a host from a fixed list. onCreateView fills a ServersListAdapter with one
 * ServerItem per built-in host string. Tapping a row stores that host in the configuration
 * service, asks the signalling service to refresh its connection, and leaves the screen.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.adapter.ServersListAdapter;
import com.zalrebex.zangi.items.ServerItem;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.upcosystems.upco.R;

import java.util.ArrayList;

public class ServerListFragment extends BaseScreenFragment {
    private static final String tag = ScreenTabMore.class.getCanonicalName();

    private ListView serverListView;
    private ArrayList<ServerItem> servers;
    private ServersListAdapter serversAdapter;
    private ServerItem selectedServer;

    public ServerListFragment() {
        setScreenName(tag);
        setCurrentScreen(BaseScreenFragment.ScreenType.ABOUT_T);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(R.layout.server_list_fragment, parent, false);
        serverListView = (ListView) view.findViewById(R.id.server_list);
        serversAdapter = new ServersListAdapter(getActivity());
        serverListView.setAdapter(serversAdapter);
        servers = new ArrayList<>();
        // The order of this array is the row order, and the tap handler relies on it: position n
        // in the list maps to servers.get(n).
        String[] serverNames = {"127.0.0.1", "192.168.0.135", "zms-us1.mediaserver.example", "vzgo.mediaserver.example", "smstest.mediaserver.example", "relayhost.example", "zvc7.mediaserver.example", "zvx1.voiceapp.example",
                "zvx2.voiceapp.example", "203.0.113.10", "203.0.113.1", "203.0.113.2", "203.0.113.22", "203.0.113.23", "203.0.113.154", "203.0.113.132", "aws0.mediaserver.example", "aws.mediaserver.example",
                "aws1.mediaserver.example", "aws2.mediaserver.example", "aws3.mediaserver.example", "aws4.mediaserver.example", "aws5.mediaserver.example", "aws6.mediaserver.example", "aws7.mediaserver.example",
                "aws8.mediaserver.example", "aws9.mediaserver.example", "aws10.mediaserver.example"};
        // A new ServerItem is made for each host string, with only the host set.
        for (String serverName : serverNames) {
            selectedServer = new ServerItem();
            selectedServer.setHost(serverName);
            servers.add(selectedServer);
        }
        // The list reaches the adapter after the adapter is already on the list view, so
        // notifyDataSetChanged is what makes the rows appear.
        serversAdapter.update(servers);
        serversAdapter.notifyDataSetChanged();
        serverListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The host is written before the signalling connection is refreshed, so the
                // refresh happens with the new value already stored.
                getConfigurationService().putString("RTMP_HOST_v330.com.beint.zangi.core.c.b", servers.get(position).getHost(), true);
                // Stop comes before start, so the services are started again after the new host
                // has been stored.
                // The signalling connection is made again, to the chosen host.
                Engine.getInstance().getSignalingService().refreshConnection();
                // Leaves the screen right after the tap, so each visit allows one selection.
                goBack();
            }
        });
        return view;
    }

}

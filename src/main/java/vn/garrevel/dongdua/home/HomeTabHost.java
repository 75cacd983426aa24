/*
 * Hosts two tabs in a tab host made of nested child fragments: an updates tab that shows
 * HomeScreen and a chat tab that shows ChatBoxScreen. Each tab has a custom indicator view that
 * carries its title. setup must run before any addTab, and tabs appear in the order they are
 * added.
 */
package vn.garrevel.dongdua.home;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import vn.garrevel.dongdua.CommonScreen;
import vn.garrevel.dongdua.R;

public class HomeTabHost extends CommonScreen {
    private FragmentTabHost mTabHost;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.home_tab_host, container, false);
        mTabHost = rootView.findViewById(android.R.id.tabhost);
        // The child fragment manager nests the tab fragments inside this screen rather than the
        // activity, and tabcontent is the container they are placed in.
        mTabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);

        String title = "Cập nhật";
        View tabUpdates = createTabView(mTabHost.getContext(), title);
        mTabHost.addTab(mTabHost.newTabSpec("update").setIndicator(tabUpdates),
                HomeScreen.class, null);

        title = "Vỉa hè";
        View tabChatBox = createTabView(mTabHost.getContext(), title);
        mTabHost.addTab(mTabHost.newTabSpec("chatbox").setIndicator(tabChatBox),
                        ChatBoxScreen.class, null);

        return rootView;
    }

    @Override
    public String myTitle() {
        return "Trang chủ";
    }

    /**
     * Inflates the tab background layout without a parent, so no container layout params are
     * applied, and writes the title into its text view.
     */
    private View createTabView(final Context context, final String text) {
        View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
        TextView tv = view.findViewById(R.id.tabsText);
        tv.setText(text);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}

/*
 * Lets the user choose search filters on spinners filled from resource arrays and stores the
 * choices in the shared prefs from CommonScreen. The city spinner puts the saved or default
 * province first, and the gender spinner restores its saved index. Pressing send saves province,
 * gender index and age bounds under the keys that SearchScreen's request later reads, then
 * replaces this screen with a new SearchScreen. The need and marital spinners are filled but
 * neither restored nor saved.
 */
package vn.garrevel.dongdua.search;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import vn.garrevel.dongdua.CommonScreen;
import vn.garrevel.dongdua.DongDuaApp;
import vn.garrevel.dongdua.MainActivity;
import vn.garrevel.dongdua.R;

public class SearchParamScreen extends CommonScreen {

    public SearchParamScreen() {
        super();
        // SearchScreen sets this flag to true; this screen clears it.
        showSearchSettingButton = false;
    }
    View sendButton;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.search_param_screen, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        {
            // The list starts with one extra entry, the saved province or the default, followed by
            // the whole cities array, so index 0 is preselected and may repeat a city that is also
            // in the array.
            Spinner spinner = rootView.findViewById(R.id.spinner_city);
            String[] arr = getResources().getStringArray(R.array.cities);
            List<String> list = new ArrayList<>();
            // Used only when no user is logged in and nothing is saved.
            String city = "đâu đó";
            if (DongDuaApp.getLoggedInUser() != null) {
                city = DongDuaApp.getLoggedInUser().getProvince();
            }

            // With nothing saved under search_province, the logged-in user's province or the
            // placeholder becomes the first entry.
            list.add(prefs.getString("search_province", city));
            for (String c : arr) {
                list.add(c);
            }

            final ArrayAdapter<String> citiesAdapter =
                    new ArrayAdapter<>(
                            getActivity(),
                            android.R.layout.simple_spinner_item,
                            list);

            citiesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(citiesAdapter);
        }
        {
            Spinner spinner = rootView.findViewById(R.id.search_spinner_gender);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    getActivity(),
                    R.array.gender, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);

            DongDuaApp app = (DongDuaApp) getActivity().getApplication();

            // -1 means no gender was saved yet.
            final int index = prefs.getInt("search_gender", -1);

            // With nothing saved, the default is 1 minus the user's gender. Gender 0 selects index
            // 1 and gender 1 selects index 0. With no user either, the first entry stays.
            if (index >= 0 || DongDuaApp.getLoggedInUser() != null)
                spinner.setSelection(index < 0 ? (1 - DongDuaApp.getLoggedInUser().getGender()) : index);
        }
        {
            // Not preselected and not saved on send, so its choice does not reach the search.
            Spinner spinner = rootView.findViewById(R.id.search_spinner_need);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    getActivity(),
                    R.array.search_purpose , android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
        }
        {
            Spinner spinner = rootView.findViewById(R.id.search_spinner_marital_status);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    getActivity(),
                    R.array.marital , android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
        }
        {
            // No selection is set, so the lower bound starts at the first age entry.
            Spinner fromAge
                    = rootView.findViewById(R.id.search_spinner_from_age);
            final ArrayAdapter<CharSequence> fromAgeAdapter = ArrayAdapter.createFromResource(
                    getActivity(),
                    R.array.age, android.R.layout.simple_spinner_item);
            fromAgeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            fromAge.setAdapter(fromAgeAdapter);
        }
        {
            final Spinner toAge = rootView.findViewById(R.id.search_spinner_to_age);
            final ArrayAdapter<CharSequence> toAgeAdapter = ArrayAdapter.createFromResource(
                    getActivity(),
                    R.array.age, android.R.layout.simple_spinner_item);
            toAgeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            toAge.setAdapter(toAgeAdapter);
            // The upper bound starts at index 10, the eleventh entry of the age array, which must
            // therefore hold at least eleven entries.
            toAge.setSelection(10);
        }

        sendButton = rootView.findViewById(R.id.search_param_screen_send_bt);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinners are looked up again from rootView because the locals above are
                // scoped to their blocks.
                SharedPreferences.Editor editor = prefs.edit();
                Spinner searchCity
                        = rootView.findViewById(R.id.spinner_city);
                Spinner searchGender
                        = rootView.findViewById(R.id.search_spinner_gender);
                Spinner searchFrom
                        = rootView.findViewById(R.id.search_spinner_from_age);
                Spinner searchTo
                        = rootView.findViewById(R.id.search_spinner_to_age);
                // The displayed city text is saved; it becomes both the next first entry and the
                // city parameter of the search.
                editor.putString("search_province",
                        searchCity.getAdapter().getItem(searchCity.getSelectedItemPosition()).toString());
                // Saved as a position, matching how it is restored as an index above.
                editor.putInt("search_gender",
                        searchGender.getSelectedItemPosition());
                // Age entries go through Integer.parseInt, so every entry of the age array must be
                // plain integer text or the click throws NumberFormatException.
                editor.putInt("search_from",
                        Integer.parseInt(searchFrom.getAdapter().getItem(searchFrom.getSelectedItemPosition()).toString()));
                editor.putInt("search_to",
                        Integer.parseInt(searchTo.getAdapter().getItem(searchTo.getSelectedItemPosition()).toString()));

                // commit writes before returning, so the values are stored before SearchScreen is
                // created.
                editor.commit();
                // A new SearchScreen has an empty grid adapter, so it sends a fresh search with
                // the saved filters.
                SearchScreen screen = new SearchScreen();
                ((MainActivity)getActivity()).replaceScreen(screen);
            }
        });
    }


    @Override
    public String myTitle() {
        return "Tìm kiếm";
    }
}

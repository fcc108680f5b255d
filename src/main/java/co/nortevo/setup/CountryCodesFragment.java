/*
 * Lists every dial plan as a single-choice row reading "Country (+code)", and checks and scrolls
 * to the row whose country equals the "Country" argument. A tap hands the chosen plan to
 * SetupActivity and moves the wizard to the number entry screen. The countries array is filled
 * when the view is built, and it maps a tapped position back to its plan.
 */
package co.nortevo.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import co.nortevo.DialPlan;
import co.nortevo.GappUtils;
import co.nortevo.R;

public class CountryCodesFragment extends Fragment implements AdapterView.OnItemClickListener {
	private DialPlan[] countries;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.setup_country_codes, container,
				false);

		String current = getArguments() != null ? getArguments().getString("Country") : null;
		countries = GappUtils.initDialPlan();
		String[] names = new String[countries.length];
		// Stays -1 when the argument is null or matches no country, and then no row is checked;
		// only the first match is used.
		int checked = -1;
		for (int i = 0; i < countries.length; i++) {
			names[i] = countries[i].getCountry() + " (+" + countries[i].getCCC() + ")";
			if (checked < 0 && countries[i].getCountry().equals(current))
				checked = i;
		}

		ListView list = (ListView) view.findViewById(R.id.setup_countries);
		list.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_single_choice, names));
		list.setOnItemClickListener(this);
		if (checked >= 0) {
			list.setItemChecked(checked, true);
			list.setSelection(checked);
		}
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SetupActivity.instance().setSelectedCountry(countries[position]);
		SetupActivity.instance().displayEnterNumber();
	}
}

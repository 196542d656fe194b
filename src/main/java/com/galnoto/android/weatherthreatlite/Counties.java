/*
 * Reads the county resource line by line and splits each line at tabs into a field array kept in
 * its own list, showing each as "name, state" in a simple list. A tap returns that row's four
 * fields to the caller as extras under ViewClosings' keys. The result is COUNTY_BACK before any
 * tap, so leaving without a pick reports that nothing was chosen.
 */
package com.galnoto.android.weatherthreatlite;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/** The county picker: a list of counties read from res/raw/counties (name, state, latitude, longitude). */
public class Counties extends ListActivity {

	/**
	 * Filled in step with the adapter's names, so a clicked list position indexes straight into
	 * the matching field array.
	 */
	ArrayList<String[]> counties = new ArrayList<String[]>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// back leaves the location as it was
		setResult(ViewClosings.COUNTY_BACK);

		ArrayList<String> names = new ArrayList<String>();
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(
					getResources().openRawResource(R.raw.counties)));
			String line;
			while ((line = r.readLine()) != null) {
				// Each line needs four tab-separated fields. With fewer than two, the format below
				// throws while the list is built; with two or three, only clicking that row fails.
				String[] county = line.split("\t");
				counties.add(county);
				names.add(String.format("%s, %s", county[0], county[1]));
			}
			r.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		setListAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String[] county = counties.get(position);

		Intent intent = new Intent();
		intent.putExtra(ViewClosings.COUNTY_STR, county[0]);
		intent.putExtra(ViewClosings.STATE_STR, county[1]);
		intent.putExtra(ViewClosings.LATITUDE_STR, county[2]);
		intent.putExtra(ViewClosings.LONGITUDE_STR, county[3]);
		// Latitude and longitude go back as the raw strings from the file, so the caller parses
		// them.
		setResult(ViewClosings.COUNTY_CLICKED, intent);
		finish();
	}
}

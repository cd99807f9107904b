/*
 * Shows a live trip dashboard made of text fields and, once the host activity exists, fills every
 * field with a starting value: the waiting header as date, "00:00:00" for both durations and zero
 * for each number. The private setter looks each view up through the activity, so it can only run
 * after the fragment's layout is attached. That is why the call sits in onActivityCreated and not
 * in onCreate or onCreateView.
 */
package com.cyrivo.saec.ui.tabs.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrivo.saec.R;

public class LiveFragment extends Fragment {
    public LiveFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_live, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Arguments bind to the setter by position, so each 0.0 lands in the parameter at the same
        // place; in that order the CO2 pair comes average first, then instant.
        setTexts(
                getString(R.string.header_time_wait),
                "00:00:00",
                "00:00:00",
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                0.0);
    }

    /**
     * Numbers go through either fixed patterns or string resources used as one-argument format
     * patterns. The fixed ones round: a distance of 12.345 shows as "12.3" with %.1f, and a CO2 of
     * 127.6 shows as "128" with %.0f. No locale is passed, so the default locale decides the
     * decimal mark.
     */
    private void setTexts(String date,
                          String timeDriven,
                          String timeStopped,
                          double instantConsumption,
                          double avgConsumption,
                          double totalConsumption,
                          double speedAvg,
                          double avgCO2,
                          double instantCO2,
                          double distance,
                          double ecoWidget) {

        // Every id must exist in the activity's current view tree; otherwise findViewById returns
        // null and the matching setText below throws.
        TextView txtStartDate = (TextView) getActivity().findViewById(R.id.StartDateTextView);
        TextView textTimeTravel = (TextView) getActivity().findViewById(R.id.TimeTextViex);
        TextView textTimeStopped = (TextView) getActivity().findViewById(R.id.TimeStoppedTextView);
        TextView txtSpeedTextView = (TextView) getActivity().findViewById(R.id.speedTextView);
        TextView txtDistanceTextView = (TextView) getActivity().findViewById(R.id.distanceTextView);
        TextView txtInstantConsumption = (TextView) getActivity().findViewById(R.id.InstantConsumptionTextView);
        TextView txtAvgConsumption = (TextView) getActivity().findViewById(R.id.AvgConsumptionTextView);
        TextView txtConsumeConsumption = (TextView) getActivity().findViewById(R.id.TotalConsumptionTextView);
        TextView txInstantCO2 = (TextView) getActivity().findViewById(R.id.InstantCO2EmissionTextView);
        TextView txtAvgCO2 = (TextView) getActivity().findViewById(R.id.AvgCO2EmissionTextView);
        TextView txtEcoWidget = (TextView) getActivity().findViewById(R.id.ecowidget);

        txtStartDate.setText(date);
        textTimeTravel.setText(String.format(getString(R.string.travel_time_driven), timeDriven));
        textTimeStopped.setText(String.format(getString(R.string.travel_time_stopped), timeStopped));
        txtSpeedTextView.setText(String.format(getString(R.string.travel_speed_avg), speedAvg));
        txtDistanceTextView.setText(String.format("%.1f", distance));
        txtInstantConsumption.setText(String.format("%.1f", instantConsumption));
        txtAvgConsumption.setText(String.format("%.1f", avgConsumption));
        txtConsumeConsumption.setText(String.format(getString(R.string.consumption_total), totalConsumption));
        txInstantCO2.setText(String.format("%.0f", instantCO2));
        txtAvgCO2.setText(String.format("%.0f", avgCO2));
        txtEcoWidget.setText(String.format(getString(R.string.eco_widget),ecoWidget));

    }
}

/*
 * Binds a list of Trip objects to rows built from the customlistview layout. Each row shows the
 * trip's formatted start date, in black once the trip is uploaded and red otherwise, plus six star
 * images lit according to the trip's eco average. getView reuses a recycled row when one is passed
 * in, inflates a new one otherwise, then looks up the child views and fills them, handing the
 * stars to inflatStars.
 */
package com.cyrivo.saec.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrivo.saec.R;
import com.cyrivo.saec.core.trip.Trip;

import java.util.List;

/**
 * Adapter that displays the trips in a list
 */

public class TripAdapter extends ArrayAdapter<Trip> {

    /**
     * The activity supplies the LayoutInflater for new rows; list is the same list handed to the
     * superclass and is read by position in getView.
     */
    private final Activity context;
    private final List<Trip> list;
    /**
     * Replaced by a fresh holder on every getView call and never stored on the row, so each call
     * repeats the findViewById lookups.
     */
    ViewHolder viewHolder = null;

    static class ViewHolder {
        protected TextView name;
        protected ImageView star_one;
        protected ImageView star_two;
        protected ImageView star_three;
        protected ImageView star_four;
        protected ImageView star_five;
        protected ImageView star_six;
    }


    public TripAdapter(Activity context, List<Trip> p_array) {
        super(context, R.layout.customlistview, p_array);

        this.context = context;
        this.list = p_array;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        if (view == null) {
            LayoutInflater inflator = context.getLayoutInflater();
            // With a null parent, the inflater does not apply the root element's layout parameters
            // against the ListView.
            view = inflator.inflate(R.layout.customlistview, null);
        }
        viewHolder = new ViewHolder();

        Trip trip = list.get(position);

        viewHolder.name = (TextView) view.findViewById(R.id.name);
        viewHolder.name.setTextColor(trip.isUploaded() ? Color.BLACK : Color.RED);

        inflatStars(view, viewHolder, trip);

        viewHolder.name.setTextSize(18);
        viewHolder.name.setText(list.get(position).getFormattedStartDate());

        return view;
    }

    private void inflatStars(View view, ViewHolder viewHolder, Trip trip) {
        viewHolder.star_one = (ImageView) view.findViewById(R.id.star_one);
        viewHolder.star_two = (ImageView) view.findViewById(R.id.star_two);
        viewHolder.star_three = (ImageView) view.findViewById(R.id.star_three);
        viewHolder.star_four = (ImageView) view.findViewById(R.id.star_four);
        viewHolder.star_five = (ImageView) view.findViewById(R.id.star_five);
        viewHolder.star_six = (ImageView) view.findViewById(R.id.star_six);
        int res1 = R.drawable.saec_rate_star_big_on_holo_light;
        int res2 = R.drawable.saec_rate_star_big_off_holo_light;
        // Each star lights once the eco average reaches its threshold, -2, -1, 0, 1, 2 and 3 for
        // stars one to six. For example 0.5 lights stars one to three and leaves four to six off;
        // below -2 all six are off, and 3 or more lights all six.
        double ew = trip.getEcoAvg();
        if (ew >= -2)
            viewHolder.star_one.setImageResource(res1);
        else
            viewHolder.star_one.setImageResource(res2);
        if (ew >= -1)
            viewHolder.star_two.setImageResource(res1);
        else
            viewHolder.star_two.setImageResource(res2);
        if (ew >= 0)
            viewHolder.star_three.setImageResource(res1);
        else
            viewHolder.star_three.setImageResource(res2);
        if (ew >= 1)
            viewHolder.star_four.setImageResource(res1);
        else
            viewHolder.star_four.setImageResource(res2);
        if (ew >= 2)
            viewHolder.star_five.setImageResource(res1);
        else
            viewHolder.star_five.setImageResource(res2);
        if (ew >= 3)
            viewHolder.star_six.setImageResource(res1);
        else
            viewHolder.star_six.setImageResource(res2);
    }
}

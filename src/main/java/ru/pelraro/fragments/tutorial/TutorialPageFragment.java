/*
 * Builds one tutorial page from two int resource ids in the fragment arguments: a string for the
 * text and a drawable for the image.
 */
package ru.pelraro.fragments.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

public class TutorialPageFragment extends Fragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent, so layout attributes on the page's root are not resolved
        // against the container.
        View v = inflater.inflate(R.layout.tutorial_page, null);
        TextView text = (TextView) v.findViewById(R.id.text);
        text.setText(getArguments().getInt("param_string"));

        ImageView imageView = (ImageView) v.findViewById(R.id.image);
        imageView.setImageResource(getArguments().getInt("param_drawable"));
        return v;
    }
}

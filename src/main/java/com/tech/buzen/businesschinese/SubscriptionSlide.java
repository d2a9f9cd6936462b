/*
 * Shows one page of the subscription feature carousel: a fragment built through newInstance with a
 * slide id string, which keeps that id in its arguments and, when its view is made, looks the id
 * up to fill a single headline TextView.
 */
package com.tech.buzen.businesschinese;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class SubscriptionSlide extends Fragment {
    /**
     * Bundle key that newInstance writes the slide id under and onCreate reads it back from; both
     * places must use the same key.
     */
    private static final String ARG_SLIDE = "param1";

    private String slide;

    public SubscriptionSlide() {
    }

    /**
     * Passing the id through setArguments rather than a constructor lets it survive when the
     * system recreates the fragment through the empty constructor.
     */
    public static SubscriptionSlide newInstance(String slide) {
        SubscriptionSlide fragment = new SubscriptionSlide();
        Bundle args = new Bundle();
        args.putString(ARG_SLIDE, slide);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments slide stays null and onCreateView would throw on contentEquals, so
        // instances must come from newInstance.
        if (getArguments() != null) {
            slide = getArguments().getString(ARG_SLIDE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View v = inflater.inflate(R.layout.subscription_slide_text, container, false);
        TextView h2 = v.findViewById(R.id.h2);

        // Ids "1" through "11" each pick one headline; any other string, e.g. "12" or "", falls
        // through to the same text as "1".
        h2.setText(slide.contentEquals("1") ? "90+ Lessons" :
                slide.contentEquals("2") ? "1600+ business vocabulary" :
                        slide.contentEquals("3") ? "1500+ business phrases" :
                                slide.contentEquals("4") ? "Business idioms" :
                                        slide.contentEquals("5") ? "Vocabulary and phrase quiz" :
                                                slide.contentEquals("6") ? "Scoring system" :
                                                        slide.contentEquals("7") ? "Practice as many sessions as you want" :
                                                                slide.contentEquals("8") ? "High quality recordings by native speakers" :
                                                                        slide.contentEquals("9") ? "Save content for offline access" :
                                                                                slide.contentEquals("10") ? "Business Chinese dictionary" :
                                                                                        slide.contentEquals("11") ? "No ads" : "90+ Lessons");


        return v;
    }

    /**
     * Read by the pager adapter to build a fresh slide with the same id after destroying this one.
     */
    public String getSlide() {
        return slide;
    }
}

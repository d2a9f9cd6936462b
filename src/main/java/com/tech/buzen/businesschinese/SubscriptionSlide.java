package com.tech.buzen.businesschinese;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class SubscriptionSlide extends Fragment {
    private static final String ARG_PARAM1 = "param1";

    private String mParam1;

    public SubscriptionSlide() {
    }

    public static SubscriptionSlide newInstance(String param1) {
        SubscriptionSlide fragment = new SubscriptionSlide();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View v = inflater.inflate(R.layout.subscription_slide_text, container, false);
        TextView h2 = v.findViewById(R.id.h2);

        h2.setText(mParam1.contentEquals("1") ? "90+ Lessons" :
                mParam1.contentEquals("2") ? "1600+ business vocabulary" :
                        mParam1.contentEquals("3") ? "1500+ business phrases" :
                                mParam1.contentEquals("4") ? "Business idioms" :
                                        mParam1.contentEquals("5") ? "Vocabulary and phrase quiz" :
                                                mParam1.contentEquals("6") ? "Scoring system" :
                                                        mParam1.contentEquals("7") ? "Practice as many sessions as you want" :
                                                                mParam1.contentEquals("8") ? "High quality recordings by native speakers" :
                                                                        mParam1.contentEquals("9") ? "Save content for offline access" :
                                                                                mParam1.contentEquals("10") ? "Business Chinese dictionary" :
                                                                                        mParam1.contentEquals("11") ? "No ads" : "90+ Lessons");


        return v;
    }

    public String getmParam1() {
        return mParam1;
    }
}

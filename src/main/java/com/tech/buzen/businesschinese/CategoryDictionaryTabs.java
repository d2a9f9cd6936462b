/*
 * A fragment that shows one category's name above a two-tab pager, vocabulary first and phrases
 * second. newInstance packs the name and id into the arguments, and onCreate reads them back into
 * fields. The inner adapter reads those fields each time it builds a tab, so onCreate has to run
 * before the pager asks for a page. Each child fragment gets the id, the name and a dictionary
 * type, stored under the argument keys held by the static bv.
 */
package com.tech.buzen.businesschinese;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * One category's lesson: its name over two tabs, the vocabulary and the phrases of the category.
 */
public class CategoryDictionaryTabs extends Fragment {

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them;
     * newInstance is the way to supply arguments.
     */
    public CategoryDictionaryTabs() {
    }

    /**
     * These two keys are used only between newInstance and onCreate; the child tabs get theirs
     * from bv instead.
     */
    private static final String ARG_CNAME = "cname";
    private static final String ARG_CID = "cid";
    /**
     * Left as empty strings when the fragment is built without arguments, so the title then shows
     * nothing.
     */
    private String cname = "";
    private String cid = "";
    /**
     * Static, so it is shared by every instance; each onCreate replaces it with a new object, and
     * the adapter reads it.
     */
    public static BusinessVariables bv;

    public static CategoryDictionaryTabs newInstance(String cname, String cid) {
        CategoryDictionaryTabs fragment = new CategoryDictionaryTabs();
        Bundle args = new Bundle();
        args.putString(ARG_CNAME, cname);
        args.putString(ARG_CID, cid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bv = new BusinessVariables();
        if (getArguments() != null) {
            cname = getArguments().getString(ARG_CNAME);
            cid = getArguments().getString(ARG_CID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root layout is clickable, so taps on blank areas do not reach the list underneath.
        View view = inflater.inflate(R.layout.category_tabs, container, false);

        TextView title = view.findViewById(R.id.title);
        title.setText(cname);

        ViewPager pager = view.findViewById(R.id.pager);
        // The child fragment manager makes the tab fragments belong to this fragment, so they go
        // when it goes.
        pager.setAdapter(new TabsAdapter(getChildFragmentManager()));
        TabLayout tabs = view.findViewById(R.id.tabs);
        tabs.setupWithViewPager(pager);

        return view;
    }

    /**
     * Tab 0 is the vocabulary list and tab 1 the phrase list, both of this category.
     */
    class TabsAdapter extends FragmentPagerAdapter {

        TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Called only for a position with no fragment yet in the manager; any position other
            // than 0 gets the phrase list.
            Fragment fragment;
            Bundle args = new Bundle();
            args.putString(bv.ARG_CID, cid);
            args.putString(bv.ARG_CNAME, cname);
            if (position == 0) {
                fragment = new CategoryDictionaryVocabulary();
                args.putString(bv.ARG_DCTYPE, bv.vocabulary);
            } else {
                fragment = new CategoryDictionaryPhrases();
                args.putString(bv.ARG_DCTYPE, bv.phrase);
            }
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // Must agree with getItem and getPageTitle, which handle only positions 0 and 1.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? "Vocabulary" : "Phrases";
        }
    }
}

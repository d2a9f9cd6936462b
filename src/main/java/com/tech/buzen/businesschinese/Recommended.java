package com.tech.buzen.businesschinese;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the lesson categories not yet attempted. The rows are Categories' own tiles, so a tap does
 * what the same tile does there: downloads and opens the lesson, or opens Subscriptions.
 */
public class Recommended extends Categories {

    ListView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        root = view.findViewById(R.id.root);
        root.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View view) { }});

        // A list of its own, not the lv field it has from Categories.
        list = view.findViewById(R.id.lv);
        loader = view.findViewById(R.id.loader);
        loader.setVisibility(View.VISIBLE);
        error = view.findViewById(R.id.error);
        error.setVisibility(View.GONE);
        error.setText("");

        mSwipeRefreshLayout = view.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getList();
            }
        });

        getList();
        return view;
    }

    @Override
    void getList() {
        ArrayList<HashMap<String, Object>> aList = new ArrayList<HashMap<String, Object>>();
        ArrayList<HashMap<String, Object>> lessons = bd.getBarenCategories("0");
        if (lessons != null) {
            for (HashMap<String, Object> lesson : lessons) {
                if (!bd.isCategoryAttempted((String) lesson.get(bv.c_id))) {
                    aList.add(lesson);
                }
            }
        }

        loader.setVisibility(View.GONE);
        mSwipeRefreshLayout.setRefreshing(false);
        if (aList.size() > 0) {
            list.setAdapter(new CategoriesAdapter(getActivity(), aList));
            error.setVisibility(View.GONE);
        } else {
            list.setAdapter(null);
            error.setVisibility(View.VISIBLE);
            error.setText("No Categories");
        }
    }
}

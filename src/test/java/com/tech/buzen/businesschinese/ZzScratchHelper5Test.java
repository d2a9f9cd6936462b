package com.tech.buzen.businesschinese;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ZzScratchHelper5Test {
    @Test
    public void run() throws Exception {
        Host.server();
        Host.media();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.idleUntil(() -> Categories.lv != null && Categories.lv.getAdapter() != null
                && Categories.lv.getAdapter().getCount() > Categories.lv.getHeaderViewsCount(), 30000));
        System.out.println("SCRATCH categories rows=" + Categories.categoriesAdapter.getCount() + " bucket=" + Categories.categoriesAdapter.bucketSize
            + " elements=" + Categories.categoriesAdapter.elements.size());
        main.onNavigationItemSelected(new RoboMenuItem(R.id.recommended));
        Host.idleUntil(() -> false, 500);
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.content);
        System.out.println("SCRATCH top fragment " + f);
        ListView list = ((Recommended) f).list;
        System.out.println("SCRATCH recommended count=" + list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("SCRATCH rec row " + ((TextView) row.findViewById(R.id.categoryTitle)).getText());
        }
        // click first (Greetings, free)
        View row = list.getAdapter().getView(0, null, list);
        ((ViewGroup) row).getChildAt(0).performClick();
        Host.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof CategoryDictionaryTabs, 20000);
        Host.idleUntil(() -> false, 2000);
        f = main.getSupportFragmentManager().findFragmentById(R.id.content);
        System.out.println("SCRATCH top fragment " + f + " backstack=" + main.getSupportFragmentManager().getBackStackEntryAt(main.getSupportFragmentManager().getBackStackEntryCount()-1).getName());
        View v = f.getView();
        System.out.println("SCRATCH title=" + ((TextView) v.findViewById(R.id.title)).getText());
        com.google.android.material.tabs.TabLayout tabs = v.findViewById(R.id.tabs);
        System.out.println("SCRATCH tabs=" + tabs.getTabCount() + " " + tabs.getTabAt(0).getText() + "/" + tabs.getTabAt(1).getText());
        for (Fragment c : f.getChildFragmentManager().getFragments()) System.out.println("SCRATCH child " + c + " args=" + c.getArguments());
        System.out.println("SCRATCH voc rows=" + (CategoryDictionaryVocabulary.dictionaryAdapter == null ? -1 : CategoryDictionaryVocabulary.dictionaryAdapter.getCount()));
        System.out.println("SCRATCH phr rows=" + (CategoryDictionaryPhrases.dictionaryAdapter == null ? -1 : CategoryDictionaryPhrases.dictionaryAdapter.getCount()));
        main.onBackPressed();
        Host.idleUntil(() -> false, 500);
        System.out.println("SCRATCH after back top=" + main.getSupportFragmentManager().findFragmentById(R.id.content));
    }
}

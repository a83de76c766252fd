package com.lorronor.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        TestApps.setUp();
        TestApps.install("com.example.alpha", "Alpha", 3);
        TestApps.install("com.example.beta", "Beta", 7);
        activity = TestApps.launch().get();
    }

    private TextView row(int listId, int position, int viewId) {
        ListView list = (ListView) activity.findViewById(listId);
        return (TextView) list.getChildAt(position).findViewById(viewId);
    }

    @Test
    public void mainScreenShowsBothTabsAndTheInstalledApps() {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals("Installed", pager.getAdapter().getPageTitle(0));
        assertEquals("Archived", pager.getAdapter().getPageTitle(1));
        ListView list = (ListView) activity.findViewById(R.id.installed_list);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            names.append(((AppInfo) list.getItemAtPosition(i)).getAppName()).append(',');
        }
        assertTrue(names.toString(), names.toString().contains("Alpha,Beta,"));
        assertEquals("Alpha", row(R.id.installed_list, 1, R.id.app_name).getText());
        assertEquals("V3.0", row(R.id.installed_list, 1, R.id.app_per_count).getText());
        assertTrue(row(R.id.installed_list, 1, R.id.txt_size_date).getText().toString().endsWith("KB | 1970-01-01"));
    }
}

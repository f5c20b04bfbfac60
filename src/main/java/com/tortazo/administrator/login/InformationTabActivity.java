/*
 * Shows the profile of the user stored as "information" on the Account application object, as tabs
 * in a ViewPager. Another user's profile gets four tabs: info, follow list, friend list and
 * recordings. One's own profile gets two: info and recordings. getItem, getCount and getPageTitle
 * each make the same own-or-other comparison, so they must change together. The activity records
 * the information value when it is created and writes it back in onResume, because fragments on
 * its tabs overwrite it when they open other profiles.
 */
package com.tortazo.administrator.login;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

public class InformationTabActivity extends AppCompatActivity {
    private ViewPager mViewPager;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * The profile this activity was opened for; onResume writes it back to Account.
     */
    private String information;
    final String TAG = "InformationTabActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is read before the adapter is built, while Account still holds the value set by
        // whoever started this activity.
        information = ((Account) getApplicationContext()).getInformation();
        setContentView(R.layout.activity_information_tab);
        // FragmentPagerAdapter calls getItem only for pages it has not created yet and keeps the
        // fragments it has made.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.Information_Container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A profile opened from this one's lists changes the viewed profile; set it back.
        ((Account) getApplicationContext()).setInformation(information);
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            Account act = (Account) getApplicationContext();
            // The same test as getCount; a position past the page count matches no case, so null
            // is returned.
            if (!act.getInformation().equals(act.getUsername())) {
                switch (position) {
                    case 0:
                        fragment = new Fragment_Information();
                        break;
                    case 1:
                        fragment = new Fragment_Focus();
                        break;
                    case 2:
                        fragment = new Fragment_Other_Friend();
                        break;
                    case 3:
                        fragment = new Fragment_Record();
                        break;
                }
            } else {
                // On one's own profile, position 1 is the recordings page instead of the follow
                // list.
                switch (position) {
                    case 0:
                        fragment = new Fragment_Information();
                        break;
                    case 1:
                        fragment = new Fragment_Record();
                        break;
                }
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Four pages for another user's profile, two for one's own
            Account act = (Account) getApplicationContext();
            // The count is re-evaluated on each call; onResume keeps the information value this
            // activity was opened for.
            return !act.getInformation().equals(act.getUsername()) ? 4 : 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Account act = (Account) getApplicationContext();
            // Titles follow the same order as getItem, so each tab label matches its page.
            if (!act.getInformation().equals(act.getUsername())) {
                switch (position) {
                    case 0:
                        return "個人資訊";
                    case 1:
                        return "關注名單";
                    case 2:
                        return "好友名單";
                    case 3:
                        return "影片紀錄";
                }

            } else {
                switch (position) {
                    case 0:
                        return "個人資訊";
                    case 1:
                        return "影片紀錄";
                }
            }
            // Reached only for a position outside the current page count.
            return null;
        }
    }
}

package com.tortazo.administrator.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Main screen: the followed and newest channels, friends and invites, and a menu to one's own
 * profile, the focus list and the settings.
 */
public class MainActivity extends AppCompatActivity {
    private ViewPager mViewPager;
    private SectionsPagerAdapter mSectionsPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The lists here, one's own profile and the focus list all read the viewed profile.
        Account act = (Account) getApplicationContext();
        act.setInformation(act.getUsername());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = new Intent();
        switch (item.getItemId()) {
            case R.id.action_information:
                intent.setClass(MainActivity.this, InformationTabActivity.class);
                break;
            case R.id.action_focus:
                intent.setClass(MainActivity.this, FocusActivity.class);
                break;
            case R.id.action_setting_user:
                intent.setClass(MainActivity.this, SettingUserActivity.class);
                break;
            case R.id.action_setting_app:
                intent.setClass(MainActivity.this, SettingAppActivity.class);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new Fragment2();
                case 1:
                    return new Fragment3();
                case 2:
                    return new Fragment_Friend();
                default:
                    return new Fragment_Invite();
            }
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "關注";
                case 1:
                    return "最新";
                case 2:
                    return "好友";
                default:
                    return "邀請";
            }
        }
    }
}

package com.aldenia.app;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.aldenia.app.ui.file.FileFragment;
import com.aldenia.app.ui.profile.ProfileFragment;
import com.aldenia.app.ui.shop.ShopFragment;
import com.aldenia.app.ui.vip.VipFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Hosts the four tabs in the viewPager frame; each bottom-navigation pick shows its tab and
 * builds its view anew.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        BottomNavigationView bottomNav = findViewById(R.id.bottomNav);
        bottomNav.setOnItemSelectedListener(item -> {
            FragmentManager fm = getSupportFragmentManager();
            String tag = "tab" + item.getItemId();
            Fragment fragment = fm.findFragmentByTag(tag);
            FragmentTransaction tx = fm.beginTransaction();
            if (fragment == null) {
                fragment = newTab(item.getItemId());
                if (fragment == null) return false;
                tx.add(R.id.viewPager, fragment, tag);
            } else {
                tx.attach(fragment);
            }
            // The other tabs are detached, not removed, as a ViewPager keeps its pages: an answer
            // that arrives after the user moved on still finds its fragment attached.
            for (Fragment other : fm.getFragments()) {
                if (other != fragment) tx.detach(other);
            }
            tx.commit();
            return true;
        });

        // A recreated activity keeps the fragment restored by the FragmentManager.
        if (savedInstanceState == null) {
            bottomNav.setSelectedItemId(R.id.nav_files);
        }
    }

    private static Fragment newTab(int id) {
        if (id == R.id.nav_files) return new FileFragment();
        if (id == R.id.nav_vip) return new VipFragment();
        if (id == R.id.nav_shop) return new ShopFragment();
        if (id == R.id.nav_profile) return new ProfileFragment();
        return null;
    }
}

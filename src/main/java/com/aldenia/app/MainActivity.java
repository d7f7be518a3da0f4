package com.aldenia.app;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.aldenia.app.ui.file.FileFragment;
import com.aldenia.app.ui.profile.ProfileFragment;
import com.aldenia.app.ui.shop.ShopFragment;
import com.aldenia.app.ui.vip.VipFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Hosts the four tabs; each bottom-navigation pick replaces the fragment in the viewPager frame.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        BottomNavigationView bottomNav = findViewById(R.id.bottomNav);
        bottomNav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            Fragment fragment;
            if (id == R.id.nav_files) {
                fragment = new FileFragment();
            } else if (id == R.id.nav_vip) {
                fragment = new VipFragment();
            } else if (id == R.id.nav_shop) {
                fragment = new ShopFragment();
            } else if (id == R.id.nav_profile) {
                fragment = new ProfileFragment();
            } else {
                return false;
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.viewPager, fragment)
                    .commit();
            return true;
        });

        // A recreated activity keeps the fragment restored by the FragmentManager.
        if (savedInstanceState == null) {
            bottomNav.setSelectedItemId(R.id.nav_files);
        }
    }
}

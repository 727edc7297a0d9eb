package com.obtarel.raqeb.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.obtarel.raqeb.R;
import com.obtarel.raqeb.fragments.AboutWaterIntroFragment;
import com.obtarel.raqeb.fragments.AppIntroSlidesFragment;
import com.obtarel.raqeb.model.AppIntroSlidesModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Intro pages shown on a first start. RegisterDeviceActivity starts it on top of itself, so Skip
 * and Done just finish it and leave the device id + PUK screen showing.
 */
public class AppIntroActivity extends BaseActivity implements View.OnClickListener {

    private ViewPager viewPager;
    private Button skipBtn, nextBtn;
    private List<Fragment> pages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        logScreenView(this, "intro_screen");

        pages.add(AppIntroSlidesFragment.newInstance(new AppIntroSlidesModel(
                getString(R.string.intro_monitor_title), getString(R.string.intro_monitor_text),
                R.drawable.tank_v_cy, R.color.white, R.color.icons, false)));
        pages.add(AppIntroSlidesFragment.newInstance(new AppIntroSlidesModel(
                getString(R.string.intro_alerts_title), getString(R.string.intro_alerts_text),
                R.drawable.alert, R.color.white, R.color.icons, false)));
        pages.add(AboutWaterIntroFragment.newInstance());
        pages.add(AppIntroSlidesFragment.newInstance(new AppIntroSlidesModel(
                getString(R.string.intro_feedback_title), getString(R.string.intro_feedback_text),
                0, R.color.white, R.color.icons, true)));

        viewPager = (ViewPager) findViewById(R.id.activityIntroViewPager);
        skipBtn = (Button) findViewById(R.id.activityIntroSkipBtn);
        nextBtn = (Button) findViewById(R.id.activityIntroNextBtn);
        viewPager.setAdapter(new IntroPagerAdapter(getSupportFragmentManager()));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateButtons(position);
            }
        });
        skipBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);
        updateButtons(viewPager.getCurrentItem());
    }

    private boolean isLastPage(int position) {
        return position == pages.size() - 1;
    }

    private void updateButtons(int position) {
        nextBtn.setText(isLastPage(position) ? R.string.label_done : R.string.label_next);
        skipBtn.setVisibility(isLastPage(position) ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        if (view == nextBtn && !isLastPage(viewPager.getCurrentItem())) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        } else {
            finish();
        }
    }

    private class IntroPagerAdapter extends FragmentPagerAdapter {

        IntroPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return pages.get(position);
        }

        @Override
        public int getCount() {
            return pages.size();
        }
    }
}

/*
 * Seeds a child with a watch and two step records: 1234 steps today and 4000 steps nine days
 * earlier. It opens the steps screen from the Health tile and checks the bar chart in the day and
 * week views. Both views must show only today's record: the chart's maximum stays 1234, so the
 * older 4000 never enters.
 */
package com.renretia.smartbuddy.ui.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.AppDriver;
import com.renretia.smartbuddy.enums.FragmentTag;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The steps chart and totals show the steps the backend stored, by day and by week. */
@RunWith(RobolectricTestRunner.class)
public class StepsJobTest {

    private final AppDriver app = new AppDriver();

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void theStepsChartShowsTheStoredRecords() {
        int childId = app.seedChildWithWatch("SM2", "C0:FF:EE:00:00:42", "SM2-0042", "1.0.2.3.4");
        long now = System.currentTimeMillis() / 1000L;
        // The record's local time picks the bar: its hour in the day view and its weekday in the
        // week view.
        LocalDateTime counted = LocalDateTime.ofInstant(Instant.ofEpochSecond(now), ZoneId.systemDefault());
        app.backend.addSteps(childId, 1234, 56.7, now);
        app.backend.addSteps(childId, 4000, 150, now - 9 * 86400L);
        Activity main = app.openHub();

        AppDriver.tapHomeTile(main, 5);
        AppDriver.tap(AppDriver.homeScreen(main, FragmentTag.HealthFragment.getName()), R.id.rl_steps_container);
        View screen = AppDriver.homeScreen(main, ActivityFragment.class.getSimpleName());
        BarChart chart = screen.findViewById(R.id.bc_health_chart);
        AppDriver.waitFor("today's steps in their hour", () -> chart.getData() != null && chart.getData().getDataSetByIndex(0).getEntryCount() == 24
                && chart.getData().getDataSetByIndex(0).getEntryForIndex(counted.getHour()).getY() == 1234);
        assertEquals(1234f, chart.getData().getYMax(), 0f);
        // The total is shown with a grouping separator, as 1,234.
        AppDriver.waitFor("today's total", () -> "1,234".equals(((TextView) screen.findViewById(R.id.txt_steps)).getText().toString()));

        AppDriver.click(screen, R.id.rb_week);
        AppDriver.waitFor("today's steps in their day of the week", () -> chart.getData().getDataSetByIndex(0).getEntryCount() == 7
                && chart.getData().getDataSetByIndex(0).getEntryForIndex(counted.getDayOfWeek().getValue() - 1).getY() == 1234);
        assertEquals(1234f, chart.getData().getYMax(), 0f);
    }
}

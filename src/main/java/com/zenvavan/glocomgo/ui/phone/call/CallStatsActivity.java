/*
 * Draws live call-quality charts for one call from CallInfo events on the default EventBus.
 * onCreate configures four line charts and keeps them hidden behind a progress bar until the first
 * event arrives. Each event for the matching call looks up a ShapeLayer in PwService's remote
 * contacts using the event's getCallId(). It shows that ShapeLayer's name as the codec, shows the
 * bitrate chart only for opus, and feeds its Placement values through addSamples into addEntry.
 * The first event replays every placement; later events add only the last one. Do-not-disturb is
 * set active while the screen exists and cleared in onDestroy.
 */
package com.zenvavan.glocomgo.ui.phone.call;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.zenvavan.glocomgo.App;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.snetconnect.mobile6.R;

import app.util.Logger;

import calls.ShapeLayer;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.call.CallInfo;

public class CallStatsActivity extends AppCompatActivity {

    private LineChart jitterChart;
    private LineChart packetLossChart;
    private LineChart bitrateChart;
    private LineChart bpsChart;
    /**
     * Read from the intent in onCreate, defaulting to 0. Events whose getId() differs are ignored
     * after the loading views are swapped.
     */
    private int callId;
    /**
     * Stays 0 until the first matching event has replayed the full placement history. It is then
     * set to that history's size and only decides that later events take the single-sample path.
     */
    private int sampleCount;
    private TextView codecText;
    private View progressBar;
    private View graphsWrapper;

    /**
     * Appends one sample to a chart and creates its data on first use. The bitrate chart holds one
     * magenta TX series; every other chart holds a blue TX series and a red RX series at dataset
     * indexes 0 and 1. Each new point gets an x value equal to the series' current size, so x
     * counts samples from 0. The legend label is rewritten to show the latest value.
     */
    private void addEntry(String what, LineChart chart, float yTx, float yRx, String graphtitle) {

        Logger.info(TAG, "addEntry "+what+" yTx="+yTx + " yRx="+yRx);
        // Only the exact string "bitrate" takes the single-series path; any other value takes the
        // TX/RX path.
        if (what.equals("bitrate")) {

            if (chart.getData() != null && chart.getData().getDataSetCount() > 0) {
                LineDataSet setTx = (LineDataSet) chart.getData().getDataSetByIndex(0);

                // Example: a series with 40 points sets the visible-value limit and the x-axis
                // maximum to 60 before the new point lands at x=40. This leaves 20 empty slots
                // ahead of the newest sample.
                chart.setMaxVisibleValueCount(setTx.getValues().size() + 20);

                chart.getXAxis().setAxisMaximum(setTx.getValues().size() + 20);
                chart.getXAxis().setTextColor(ContextCompat.getColor(CallStatsActivity.this, R.color.primaryColor));

                // Points are added straight to the values list, so the notify calls below are what
                // make the chart recompute its data and redraw.
                setTx.getValues().add(new com.github.mikephil.charting.data.Entry(setTx.getValues().size(), yTx));

                setTx.setLabel(graphtitle + " (curr. " + yTx + ")");

                chart.getData().notifyDataChanged();
                chart.notifyDataSetChanged();
                chart.invalidate();
            } else {

                // On the first sample, the chart gets a fresh LineData holding one series. The
                // axis maximum set in onCreate stays in place until the next sample.
                ArrayList<Entry> valuesTx = new ArrayList<>();
                valuesTx.add(new com.github.mikephil.charting.data.Entry(0, yTx));

                LineDataSet setTx = new LineDataSet(valuesTx, graphtitle);
                setTx.setDrawValues(false);
                setTx.setDrawCircles(false);
                setTx.setColor(Color.MAGENTA);
                setTx.setLineWidth(1f);
                setTx.setHighlightEnabled(false);

                ArrayList<ILineDataSet> datasets = new ArrayList<>();

                datasets.add(setTx);

                chart.setData(new LineData(datasets));
            }




        } else {
            // Both series must exist. A chart with data but only one dataset falls into the else
            // branch and has its data replaced by a new two-series set.
            if (chart.getData() != null && chart.getData().getDataSetCount() > 1) {
                LineDataSet setTx = (LineDataSet) chart.getData().getDataSetByIndex(0);
                LineDataSet setRx = (LineDataSet) chart.getData().getDataSetByIndex(1);

                chart.setMaxVisibleValueCount(setTx.getValues().size() + 20);

                chart.getXAxis().setAxisMaximum(setTx.getValues().size() + 20);

                // Each series uses its own size for x. Because every call adds one point to each,
                // the TX and RX points stay aligned.
                setTx.getValues().add(new com.github.mikephil.charting.data.Entry(setTx.getValues().size(), yTx));
                setRx.getValues().add(new com.github.mikephil.charting.data.Entry(setRx.getValues().size(), yRx));

                setTx.setLabel(graphtitle + " TX (curr. " + yTx + ")");
                setRx.setLabel(graphtitle + " RX (curr. " + yRx + ")");

                chart.getData().notifyDataChanged();
                chart.notifyDataSetChanged();
                chart.invalidate();
            } else {

                // TX and RX both start at x=0 and are stored at indexes 0 and 1, the order the
                // update branch reads them back in.
                ArrayList<Entry> valuesTx = new ArrayList<>();
                valuesTx.add(new com.github.mikephil.charting.data.Entry(0, yTx));

                LineDataSet setTx = new LineDataSet(valuesTx, graphtitle + " TX");
                setTx.setDrawValues(false);
                setTx.setDrawCircles(false);
                setTx.setColor(Color.BLUE);
                setTx.setLineWidth(1f);
                setTx.setHighlightEnabled(false);

                ArrayList<Entry> valuesRx = new ArrayList<>();
                valuesRx.add(new com.github.mikephil.charting.data.Entry(0, yRx));
                LineDataSet setRx = new LineDataSet(valuesRx, graphtitle + " RX");
                setRx.setDrawValues(false);
                setRx.setDrawCircles(false);
                setRx.setColor(Color.RED);
                setRx.setLineWidth(1f);
                setRx.setHighlightEnabled(false);

                ArrayList<ILineDataSet> datasets = new ArrayList<>();

                datasets.add(setTx);
                datasets.add(setRx);

                chart.setData(new LineData(datasets));
            }
        }



    }

    /**
     * Sends one sample to all four charts in a fixed order; the bitrate chart gets 0 for its
     * unused RX value. Example: addSamples(3, 5, 40, 38, 0, 1, 24) adds 24 to the bitrate series,
     * 3/5 to jitter, 40/38 to kbps and 0/1 to packet loss.
     */
    private void addSamples(float jitterTx, float jitterRx, float kbpsTx, float kbpsRx, float packetLossTx, float packetLossRx, float bitrate) {

        addEntry("bitrate", bitrateChart, bitrate, 0f, "Opus bitrate callback");
        addEntry("jitter", jitterChart, jitterTx, jitterRx, "Max. jitter");
        addEntry("kbps", bpsChart, kbpsTx, kbpsRx, "Avg. kbps");
        addEntry("loss", packetLossChart, packetLossTx, packetLossRx, "Packet loss %");


    }

    public static void launch(Activity context, int callId) {
        Intent intent = new Intent(context, CallStatsActivity.class);
        intent.putExtra("EXTRA_CALL_ID", callId);
        context.startActivity(intent);

    }

    public static final String TAG = CallStatsActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.info(TAG, "onCreate");

        callId = getIntent().getIntExtra("EXTRA_CALL_ID", 0);

        setContentView(R.layout.activity_call_stats);

        Toolbar toolbar = findViewById(R.id.activity_module_toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        progressBar = findViewById(R.id.activity_call_stats_progress_bar);
        graphsWrapper = findViewById(R.id.activity_call_stats_graphs_wrapper);
        codecText = findViewById(R.id.activity_call_stats_codec);

        bitrateChart = findViewById(R.id.activity_call_stats_bitrate_tx);
        bpsChart = findViewById(R.id.activity_call_stats_bps_tx);
        packetLossChart = findViewById(R.id.activity_call_stats_packet_loss_tx);
        jitterChart = findViewById(R.id.activity_call_stats_jitter);

        // Kept hidden until an event shows a codec name containing "opus".
        bitrateChart.setVisibility(View.GONE);

        // INVISIBLE keeps the layout space reserved while the progress bar shows. The first
        // CallInfo event swaps the two.
        graphsWrapper.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        {   // // Bitrate chart
            // This block and the three below use the same settings. Each has no description,
            // touch, drag and pinch zoom enabled, hidden x labels over 60 sample slots, a left y
            // axis fixed to 0–100, no right axis, and text in the primary colour.
            bitrateChart.setDrawGridBackground(false);

            // no description text
            bitrateChart.getDescription().setEnabled(false);

            // enable touch gestures
            bitrateChart.setTouchEnabled(true);

            // enable scaling and dragging
            bitrateChart.setDragEnabled(true);
            bitrateChart.setScaleEnabled(true);

            // if disabled, scaling can be done on x- and y-axis separately
            bitrateChart.setPinchZoom(true);

            bitrateChart.setMaxVisibleValueCount(30);

            XAxis xl = bitrateChart.getXAxis();
            xl.setPosition(XAxis.XAxisPosition.BOTTOM);
            xl.enableGridDashedLine(10f, 10f, 0f);
            xl.setGranularity(1f);
            // This is only the starting width of the x axis. addEntry overwrites it with the
            // sample count plus 20 on every later update.
            xl.setAxisMaximum(60f);

            xl.setTextColor(ContextCompat.getColor(this, R.color.primaryColor));


            YAxis leftAxis = bitrateChart.getAxisLeft();
            leftAxis.removeAllLimitLines();
            leftAxis.setAxisMaximum(100f);
            leftAxis.setAxisMinimum(0f);
            leftAxis.enableGridDashedLine(10f, 10f, 0f);

            leftAxis.setDrawZeroLine(false);

            leftAxis.setDrawLimitLinesBehindData(true);

            leftAxis.setTextColor(ContextCompat.getColor(this, R.color.primaryColor));

            bitrateChart.getAxisRight().setEnabled(false);

            bitrateChart.getXAxis().setDrawLabels(false);

            Legend l = bitrateChart.getLegend();
            l.setTextColor(ContextCompat.getColor(this, R.color.primaryColor));
        }

        {   // // Jitter chart
            jitterChart.setDrawGridBackground(false);

            // no description text
            jitterChart.getDescription().setEnabled(false);

            // enable touch gestures
            jitterChart.setTouchEnabled(true);

            // enable scaling and dragging
            jitterChart.setDragEnabled(true);
            jitterChart.setScaleEnabled(true);

            // if disabled, scaling can be done on x- and y-axis separately
            jitterChart.setPinchZoom(true);

            jitterChart.setMaxVisibleValueCount(30);

            XAxis xl = jitterChart.getXAxis();
            xl.setPosition(XAxis.XAxisPosition.BOTTOM);
            xl.enableGridDashedLine(10f, 10f, 0f);
            xl.setGranularity(1f);
            xl.setAxisMaximum(60f);

            xl.setTextColor(ContextCompat.getColor(this, R.color.primaryColor));


            YAxis leftAxis = jitterChart.getAxisLeft();
            leftAxis.removeAllLimitLines();
            leftAxis.setAxisMaximum(100f);
            leftAxis.setAxisMinimum(0f);
            leftAxis.enableGridDashedLine(10f, 10f, 0f);

            leftAxis.setDrawZeroLine(false);

            leftAxis.setDrawLimitLinesBehindData(true);

            leftAxis.setTextColor(ContextCompat.getColor(this, R.color.primaryColor));

            jitterChart.getAxisRight().setEnabled(false);

            jitterChart.getXAxis().setDrawLabels(false);

            Legend l = jitterChart.getLegend();
            l.setTextColor(ContextCompat.getColor(this, R.color.primaryColor));
        }

        {   // // Bps chart
            bpsChart.setDrawGridBackground(false);

            // no description text
            bpsChart.getDescription().setEnabled(false);

            // enable touch gestures
            bpsChart.setTouchEnabled(true);

            // enable scaling and dragging
            bpsChart.setDragEnabled(true);
            bpsChart.setScaleEnabled(true);

            // if disabled, scaling can be done on x- and y-axis separately
            bpsChart.setPinchZoom(true);

            bpsChart.setMaxVisibleValueCount(30);

            XAxis xl = bpsChart.getXAxis();
            xl.setPosition(XAxis.XAxisPosition.BOTTOM);
            xl.enableGridDashedLine(10f, 10f, 0f);
            xl.setGranularity(1f);
            xl.setAxisMaximum(60f);

            xl.setTextColor(ContextCompat.getColor(this, R.color.primaryColor));


            YAxis leftAxis = bpsChart.getAxisLeft();
            leftAxis.removeAllLimitLines();
            leftAxis.setAxisMaximum(100f);
            leftAxis.setAxisMinimum(0f);
            leftAxis.enableGridDashedLine(10f, 10f, 0f);

            leftAxis.setDrawZeroLine(false);

            leftAxis.setDrawLimitLinesBehindData(true);


            leftAxis.setTextColor(ContextCompat.getColor(this, R.color.primaryColor));


            bpsChart.getAxisRight().setEnabled(false);


            bpsChart.getXAxis().setDrawLabels(false);

            Legend l = bpsChart.getLegend();

            l.setTextColor(ContextCompat.getColor(this, R.color.primaryColor));
        }

        {   // // Packet loss chart
            packetLossChart.setDrawGridBackground(false);

            // no description text
            packetLossChart.getDescription().setEnabled(false);

            // enable touch gestures
            packetLossChart.setTouchEnabled(true);

            // enable scaling and dragging
            packetLossChart.setDragEnabled(true);
            packetLossChart.setScaleEnabled(true);

            // if disabled, scaling can be done on x- and y-axis separately
            packetLossChart.setPinchZoom(true);

            packetLossChart.setMaxVisibleValueCount(30);

            XAxis xl = packetLossChart.getXAxis();
            xl.setPosition(XAxis.XAxisPosition.BOTTOM);
            xl.enableGridDashedLine(10f, 10f, 0f);
            xl.setGranularity(1f);
            xl.setAxisMaximum(60f);

            xl.setTextColor(ContextCompat.getColor(this, R.color.primaryColor));


            YAxis leftAxis = packetLossChart.getAxisLeft();
            leftAxis.removeAllLimitLines();
            leftAxis.setAxisMaximum(100f);
            leftAxis.setAxisMinimum(0f);
            leftAxis.enableGridDashedLine(10f, 10f, 0f);

            leftAxis.setDrawZeroLine(false);

            leftAxis.setDrawLimitLinesBehindData(true);

            leftAxis.setTextColor(ContextCompat.getColor(this, R.color.primaryColor));


            packetLossChart.getAxisRight().setEnabled(false);

            packetLossChart.getXAxis().setDrawLabels(false);

            Legend l = packetLossChart.getLegend();
            l.setTextColor(ContextCompat.getColor(this, R.color.primaryColor));
        }

        // Registering comes after every chart and view field is assigned, so onEvent never sees
        // unset fields.
        EventBus.getDefault().register(this);

        // Do-not-disturb stays on for as long as this screen exists, and onDestroy switches it off
        // again. Both calls are skipped when the service is null.
        if(App.getInstance().pwService != null)
            App.getInstance().pwService.setDndActive(true);

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if(App.getInstance().pwService != null)
            App.getInstance().pwService.setDndActive(false);
    }

    /**
     * ThreadMode.MAIN delivers the event on the UI thread, which the view and chart updates here
     * require.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CallInfo callInfo) {

        Logger.info(TAG, "onEvent CallStats");

        // Any CallInfo event, even one for another call, ends the loading state, because this
        // happens before the id check.
        graphsWrapper.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);

        if(callInfo.getId() != callId)
            return;

        // Precondition: getRemoteContacts holds a ShapeLayer for this event's getCallId(). Its
        // name is shown as the codec text.
        ShapeLayer shapeLayer = (ShapeLayer) App.getInstance().pwService.getRemoteContacts().get(callInfo.getCallId());

        codecText.setText(shapeLayer.getName());

        // A case-sensitive substring match on the name decides whether the bitrate chart is shown.
        if(!shapeLayer.getName().contains("opus"))
            bitrateChart.setVisibility(View.GONE);
        else
            bitrateChart.setVisibility(View.VISIBLE);

        // first event draws the whole history, later ones only the newest sample
        if(sampleCount == 0) {

            // Each placement is charted following addSamples' parameter order. x and y become
            // jitter TX/RX, width and height become kbps TX/RX, rotation and scale become packet
            // loss TX/RX, and alpha becomes bitrate.
            for (ShapeLayer.Placement placement : shapeLayer.getChildren()) {
                addSamples(placement.getX(), placement.getY(), placement.getWidth(), placement.getHeight(), placement.getRotation(), placement.getScale(), placement.getAlpha());
            }

            // Example: with 12 placements, the first event plots x=0..11 on every chart and sets
            // sampleCount to 12. The value is never changed again after that.
            sampleCount =shapeLayer.getChildren().size();
        }
        else {
            // The last child is taken as the newest sample. Every later event appends one point,
            // even if the list has not grown since the previous event.
            ShapeLayer.Placement placement = shapeLayer.getChildren().get(shapeLayer.getChildren().size()-1);
            addSamples(placement.getX(), placement.getY(), placement.getWidth(), placement.getHeight(), placement.getRotation(), placement.getScale(), placement.getAlpha());

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home arrow closes the screen; every other item goes to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}

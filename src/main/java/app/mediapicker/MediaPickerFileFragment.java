/*
 * Lists the media items of one bucket in a three-column grid, records which items are picked in a
 * ViewModel scoped to the host activity, and hands the picked items back to whoever started that
 * activity. newInstance stores the bucket id and name, the free-space count and the multi-select
 * flag in the arguments, and onCreate restores the bucket fields from there. onCreateView looks up
 * the views, starts a background query whose result is posted back to the UI thread, and builds
 * the animators for the send button. The adapter then calls back through the listener methods to
 * select or deselect items, update the counter and show or hide the button. Tapping the button
 * builds a result Intent and finishes the activity, and onDestroy empties the shared selection.
 */
package app.mediapicker;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.ui.chat.mediapicker.MediaPickerActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.snetconnect.mobile6.R;

import app.util.ImageLoader;
import app.util.Logger;

import java.util.ArrayList;
import java.util.List;

import interpolator.PulseInterpolator;

public class MediaPickerFileFragment extends Fragment implements MediaPickerFileAdapter.MediaFileListener {

    /**
     * Argument keys. The free-space count and the multi-select flag are read back from the
     * arguments on every call instead of being copied into fields.
     */
    private static final String BUNDLE_FREE_SPACE_COUNT = "BUNDLE_FREE_SPACE_COUNT";
    private static final String BUNDLE_IS_MULTISELECT = "BUNDLE_IS_MULTISELECT";
    private static final String BUNDLE_BUCKET_ID = "BUNDLE_BUCKET_ID";
    private static final String BUNDLE_BUCKET_NAME = "BUNDLE_BUCKET_NAME";

    private MediaPickerFileAdapter adapter;

    /**
     * Set through the setters by newInstance, or from the arguments in onCreate when the fragment
     * is created without them.
     */
    private String bucketId;
    private String bucketName;

    // Find views
    private FloatingActionButton fab;
    private TextView counterText;
    private RecyclerView recyclerView;

    // Animators
    private AnimatorSet showAnimator = null;
    /**
     * Both sets are null until onCreateView builds them, so animateFabVisibility only works after
     * the view exists. Each set's start listener cancels the other set.
     */
    private AnimatorSet hideAnimator = null;
    /**
     * Built only when counterText was found; updateCount starts it under the same null check.
     */
    private AnimatorSet counterAnimator = null;

    /**
     * Obtained with requireActivity() as the owner, so every fragment of the same activity that
     * asks for this class gets the same instance and the same selection.
     */
    private MediaPickerViewModel viewModel = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(
                requireActivity()).get(MediaPickerViewModel.class);
        Bundle args = getArguments();
        if (args != null) {
            // Fields are filled only when still null, so values set by the setters take
            // precedence; after recreation they are null and the arguments supply them.
            if (bucketId == null) {
                bucketId = args.getString(BUNDLE_BUCKET_ID);
            }
            if (bucketName == null) {
                bucketName = args.getString(BUNDLE_BUCKET_NAME);
            }
        }
    }

    /**
     * The early returns test either axis. For example, when show is asked at scale 1 nothing
     * happens, but a button caught mid-hide at scale 0.4 passes the test and the show set starts,
     * cancelling the hide. The counter is only visible in multi-select mode.
     */
    private void animateFabVisibility(boolean visible) {
        if (visible) {
            //FAB is already shown
            if (fab.getScaleX() == 1 || fab.getScaleY() == 1) {
                return;
            }
            showAnimator.start();
            if (isMultiSelect()) {
                counterText.setVisibility(View.VISIBLE);
            } else {
                counterText.setVisibility(View.GONE);
            }
        } else {
            //FAB is already hidden
            if (fab.getScaleX() == 0 || fab.getScaleY() == 0) {
                return;
            }
            hideAnimator.start();
            counterText.setVisibility(View.GONE);
        }
    }


    /**
     * counterText is checked for null later, both before its animation is built and before the
     * count is written.
     */
    private void findViews(View v) {
        Logger.log("MediaPickerFileFragment", "findViews: ");
        recyclerView = (RecyclerView) v
                .findViewById(R.id.recyclerview_fragment_media_picker_file);
        TextView noImagesView = (TextView) v
                .findViewById(R.id.textview_fragment_media_picker_file_no_images);
        fab = (FloatingActionButton) v.findViewById(R.id.mediaPickerFileFragmentSendFAB);
        counterText = (TextView) v.findViewById(R.id.mediaPickerFileFragmentFABCounter);
    }


    /**
     * Bucket id and name, the free-space count and the multi-select flag go into the arguments
     * Bundle, so they survive recreation of the fragment.
     */
    public static MediaPickerFileFragment newInstance(String bucketId, String bucketName,
                                                      int freeSpaceCount,
                                                      boolean isMultiSelect) {
        Logger.log("MediaPickerFileFragment", "getInstance: ");
        MediaPickerFileFragment fragment = new MediaPickerFileFragment();
        fragment.setBucketId(bucketId);
        fragment.setBucketName(bucketName);
        Bundle args = new Bundle();
        args.putInt(BUNDLE_FREE_SPACE_COUNT, freeSpaceCount);
        args.putBoolean(BUNDLE_IS_MULTISELECT, isMultiSelect);
        args.putString(BUNDLE_BUCKET_ID, bucketId);
        args.putString(BUNDLE_BUCKET_NAME, bucketName);
        // Register the fragments arguments
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Single mode returns just the first selected item, as the data URI and as a parcelable extra.
     * With nothing selected the Intent is empty, yet sendSelection still reports RESULT_OK.
     */
    private Intent buildSingleResultIntent() {
        Intent resultIntent = new Intent();

        if (!viewModel.getSelectedFiles().isEmpty()) {
            MediaItem m = viewModel.getSelectedFiles().get(0);
            resultIntent.setData(m.getUri());
            resultIntent.putExtra("EXTRA_MEDIA_FILES", m);
        }

        return resultIntent;
    }

    /**
     * The selection is copied into a new ArrayList because putParcelableArrayListExtra takes an
     * ArrayList. An empty selection yields an empty list.
     */
    private Intent buildMultiResultIntent() {
        Logger.log("Chat", "selectMediaFiles(View view)");
        Intent resultIntent = new Intent();
        resultIntent.putParcelableArrayListExtra("EXTRA_MEDIA_FILES",
                new ArrayList(viewModel.getSelectedFiles()));

        return resultIntent;
    }

    private void loadMediaFiles(String bucketId) {
        queryMedia(bucketId);
    }

    private void showMediaFiles(List<MediaItem> medias) {
        updateAdapter(medias);
    }

    /**
     * The result is only delivered while the fragment is attached; otherwise the tap does nothing.
     */
    private void sendSelection(View view) {
        Intent resultIntent = isMultiSelect() ? buildMultiResultIntent() : buildSingleResultIntent();

        if (getActivity() != null) {
            getActivity().setResult(Activity.RESULT_OK, resultIntent);
            getActivity().finish();
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.log("MediaPickerFileFragment", "onCreateView: ");
        View v = inflater.inflate(R.layout.fragment_media_picker_file, container, false);
        findViews(v);
        setupViews();

        if (counterText != null) {
            setupCounterAnimation();
        }
        setupShowAnimation();
        setupHideAnimation();

        setHasOptionsMenu(true);

        return v;
    }

    /**
     * The button grows from 0 to full size while turning 360 degrees over 300 ms. The start
     * listener makes it VISIBLE because a finished hide leaves it GONE.
     */
    private void setupShowAnimation() {
        ObjectAnimator a1 = ObjectAnimator.ofFloat(fab, "scaleX", 0, 1);
        a1.setInterpolator(new LinearInterpolator());
        a1.setDuration(300);
        ObjectAnimator a2 = ObjectAnimator.ofFloat(fab, "scaleY", 0, 1);
        a2.setInterpolator(new LinearInterpolator());
        a2.setDuration(300);
        ObjectAnimator a3 = ObjectAnimator.ofFloat(fab, "rotation", 0, 360);
        a3.setDuration(300);

        showAnimator = new AnimatorSet();
        showAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                hideAnimator.cancel();
                fab.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Empty but needs to be overriden
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Empty but needs to be overriden
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // Empty but needs to be overriden
            }
        });
        showAnimator.play(a1).with(a2).with(a3);
    }

    /**
     * This mirrors the show set. The button becomes GONE only in onAnimationEnd, so a hide
     * cancelled by a show leaves it visible.
     */
    private void setupHideAnimation() {
        ObjectAnimator a1 = ObjectAnimator.ofFloat(fab, "scaleX", 1, 0);
        a1.setInterpolator(new LinearInterpolator());
        a1.setDuration(300);
        ObjectAnimator a2 = ObjectAnimator.ofFloat(fab, "scaleY", 1, 0);
        a2.setInterpolator(new LinearInterpolator());
        a2.setDuration(300);
        ObjectAnimator a3 = ObjectAnimator.ofFloat(fab, "rotation", 360, 0);
        a3.setDuration(300);

        hideAnimator = new AnimatorSet();
        hideAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                showAnimator.cancel();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                fab.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Empty but needs to be overriden
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // Empty but needs to be overriden
            }
        });
        hideAnimator.play(a1).with(a2).with(a3);
    }

    /**
     * The repository query runs on the background executor, and queryMedia posts the result back
     * to the UI thread.
     */
    private void loadMediaAsync(String bucketId) {
        App.getInstance().getExecutors().background().execute(() -> loadMediaFiles(bucketId));
    }

    /**
     * If the fragment is detached when the query starts, no query is made and nothing is shown.
     * The result is posted through the host activity, which is cast to MediaPickerActivity.
     */
    private void queryMedia(final String bucketId) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        List<MediaItem> mediaItems = MediaRepository.getInstance()
                .getMedia(bucketId, context);

        ((MediaPickerActivity) context).runOnUiThread(() -> showMediaFiles(mediaItems));
    }

    /**
     * The title changes only when the host is a MediaPickerActivity and bucketName is not empty;
     * otherwise the current title stays.
     */
    private void updateToolbarTitle() {
        Logger.log("MediaPickerFileFragment", "setToolbarTitle: ");
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (!(activity instanceof MediaPickerActivity)) {
            return;
        }

        if (!TextUtils.isEmpty(bucketName)) {
            ((MediaPickerActivity) activity).setToolbarTitle(bucketName);
        }
    }

    /**
     * The adapter is created before the load starts, so it already exists when the result arrives
     * on the UI thread. Without a bucketId no load happens and the grid stays empty.
     */
    private void setupViews() {
        Logger.log("MediaPickerFileFragment", "setViews: ");
        final MediaPickerFileFragment self = this;
        adapter = new MediaPickerFileAdapter(ImageLoader.with(this), this);
        if (bucketId != null) {
            loadMediaAsync(bucketId);
        }
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        updateToolbarTitle();
        fab.setOnClickListener(self::sendSelection);
    }

    /**
     * Each item is wrapped with false, so the new list starts with no item marked as selected.
     * setItems replaces whatever the adapter held before.
     */
    private void updateAdapter(List<MediaItem> mediaItems) {
        if (adapter != null) {
            List<MediaPickerFileModel> models = new ArrayList<>();
            for (MediaItem i : mediaItems) {
                models.add(new MediaPickerFileModel(i,
                        false));
            }
            adapter.setItems(models);
        }
    }

    /**
     * Only end values are given, so the animation runs from the current scale to 1.4 in 200 ms.
     * With one REVERSE repeat it then returns, giving a single pulse of about 400 ms.
     */
    public void setupCounterAnimation() {
        ObjectAnimator scaleDown = ObjectAnimator.ofPropertyValuesHolder(counterText,
                PropertyValuesHolder.ofFloat("scaleX", 1.4f),
                PropertyValuesHolder.ofFloat("scaleY", 1.4f));
        scaleDown.setDuration(200);
        scaleDown.setRepeatCount(1);
        scaleDown.setRepeatMode(ValueAnimator.REVERSE);
        scaleDown.setInterpolator(new PulseInterpolator());

        counterAnimator = new AnimatorSet();
        counterAnimator.play(scaleDown);
    }

    public void setBucketId(String bucketId) {
        Logger.log("MediaPickerFileFragment", "setBucketId: ");
        this.bucketId = bucketId;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }


    @Override
    public void onDestroy() {
        Logger.log("MediaPickerFileFragment", "onDestroy()");
        // The activity-scoped selection is cleared here, so a picker opened later starts empty.
        viewModel.clearFiles();
        super.onDestroy();
    }

    @Override
    public int getFreeSpaceCount() {
        Bundle args = getArguments();
        // Returns 0 when there are no arguments or the key is missing.
        return args != null ? args.getInt(BUNDLE_FREE_SPACE_COUNT, 0) : 0;
    }

    @Override
    public void showMaxLimitError() {
        String error = getString(R.string.max_limit_reached, 10);
        Toast.makeText(requireContext(), error, Toast.LENGTH_LONG)
                .show();
    }

    @Override
    public void updateCount(int count) {
        // Example: 150 shows "+99" with no pulse, -3 shows "0" with no pulse, 0 shows "0" with no
        // pulse, and 42 shows "42" and pulses.
        if (counterText != null) {
            String counterTextString;
            if (count > 99) {
                counterTextString = "+99";
            } else if (count < 0) {
                counterTextString = "0";
            } else {
                counterTextString = String.valueOf(count);
            }
            counterText.setText(counterTextString);
            if (count < 100 && count > 0) {
                counterAnimator.start();
            }
        }
    }

    @Override
    public void hideFab() {
        animateFabVisibility(false);
    }

    @Override
    public int getMaxDuration() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // A MediaPickerActivity host supplies its own maximum video duration; any other host falls
        // back to the profile value.
        return (activity instanceof MediaPickerActivity)
                ? ((MediaPickerActivity) activity).getMaxVideoDuration()
                : App.getInstance().profile.getFssMaxFilesize();
    }

    @Override
    public boolean isMultiSelect() {
        Bundle args = getArguments();
        // Multi-select is assumed when the arguments or the flag are missing.
        return args == null || args.getBoolean(BUNDLE_IS_MULTISELECT, true);
    }

    @Override
    public void selectItem(MediaItem item) {
        // Selection is kept only in the ViewModel, which the result builders read when the button
        // is tapped.
        viewModel.addFile(item);
    }

    @Override
    public void showVideoTooLongError() {
        // The int is cast to long before multiplying, so the product cannot overflow int.
        String error = getString(R.string.video_duration_select_other_video,
                ((long) 5 * getMaxDuration()));
        new AlertDialog.Builder(requireContext(), R.style.AlertDialog)
                .setTitle(R.string.video_is_too_long)
                .setMessage(error)
                .setPositiveButton(R.string.ok, MediaPickerFileFragment::dismissDialog)
                .create()
                .show();
    }

    @Override
    public void showFab() {
        animateFabVisibility(true);
    }

    @Override
    public void deselectItem(MediaItem item) {
        // Removes the item from the shared selection, so it is no longer part of the result.
        viewModel.removeFile(item);
    }
}

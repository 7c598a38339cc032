/*
 * Lists the device's media folders in a two-column grid. The folders are queried on a background
 * executor and handed back on the UI thread, where an empty result shows a placeholder text
 * instead. Tapping a folder asks the host MediaPickerActivity to open it, and the toolbar shows a
 * title built from the recipient's name.
 */
package app.mediapicker;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.ui.chat.mediapicker.MediaPickerActivity;
import com.snetconnect.mobile6.R;

import app.util.ImageLoader;
import app.util.Logger;

import java.util.List;

public class MediaPickerFolderFragment extends Fragment {

    private MediaPickerFolderAdapter adapter;

    // Find views
    private RecyclerView recyclerView;
    /**
     * Shown or hidden only after a load finishes, depending on whether any folders were found.
     */
    private TextView emptyView;


    private  void findViews(View v) {
        Logger.log("MediaPickerFolderFragme", "findViews: ");
        recyclerView = (RecyclerView) v
                .findViewById(R.id.recyclerview_fragment_media_picker_file);
        emptyView = (TextView) v
                .findViewById(R.id.textview_fragment_media_picker_file_no_images);
    }

    /**
     * Called with an empty arguments Bundle; the fragment reads no arguments.
     */
    public static MediaPickerFolderFragment newInstance() {
        Logger.log("MediaPickerFolderFragme", "getInstance: ");
        MediaPickerFolderFragment fragment = new MediaPickerFolderFragment();
        Bundle args = new Bundle();
        // Register the fragments arguments
        fragment.setArguments(args);
        return fragment;
    }

    private MediaPickerFolderAdapter.FolderClickListener createFolderClickListener() {
        Logger.log("MediaPickerFolderFragme", "getMediaFolderClickListener: ");
        // The host is checked when the tap happens, so taps while detached or under another
        // activity do nothing.
        return (bucketId, name) -> {
            if (getActivity() != null && getActivity() instanceof MediaPickerActivity) {
                ((MediaPickerActivity) getActivity()).openFolder(bucketId,
                        name);
            }
        };
    }

    private void onFoldersLoaded(List<MediaFolder> folders) {
        updateFolderList(folders);
    }

    private void loadFoldersAsync() {
        Logger.log("MediaPickerFolderFragme", "retrieveMediaListFromDB: ");
        // The query runs off the main thread; queryFolders posts its result back to the UI thread.
        App.getInstance().getExecutors().background().execute(() -> {
            queryFolders();
        });
    }

    private void queryFolders() {
        Context context = getContext();

        // If the fragment is detached before the query starts, no query is made. Results are only
        // delivered when the context is a MediaPickerActivity, and are otherwise dropped.
        if (context == null) {
            return;
        }

        // Retrieve the media folders
        List<MediaFolder> folders  = MediaRepository.getInstance()
                .getFolders2(context);

        if (context instanceof MediaPickerActivity) {
            ((MediaPickerActivity) context).runOnUiThread(() -> onFoldersLoaded(folders));
        }
    }

    private void updateToolbarTitle() {
        Logger.log("MediaPickerFolderFragme", "setToolbarTitle: ");
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (!(activity instanceof MediaPickerActivity)) {
            return;
        }

        setActivityTitle((MediaPickerActivity) activity);
    }

    private void setActivityTitle(MediaPickerActivity activity) {
        String title =  activity.getRecipientName();
        // The title is formatted with the send_to_person string around the recipient name, and
        // left unchanged when that name is empty.
        if (!TextUtils.isEmpty(title)) {
            activity.setToolbarTitle(getResources().getString(R.string.send_to_person, title));
        }
    }

    private void setupViews() {
        Logger.log("MediaPickerFolderFragme", "setViews: ");
        // The adapter is created before the load starts, so updateFolderList finds it when the
        // result arrives on the UI thread.
        adapter = new MediaPickerFolderAdapter(createFolderClickListener(),
                ImageLoader.with(this));
        loadFoldersAsync();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        updateToolbarTitle();
    }

    private void updateFolderList(List<MediaFolder> folders) {
        // A null result changes nothing on screen. An empty list shows emptyView and still clears
        // the adapter.
        if (folders != null) {
            if (folders.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
            if (adapter != null) {
                adapter.setFolders(folders);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.log("MediaPickerFolderFragme", "onCreateView: ");
        View v = inflater.inflate(R.layout.fragment_media_picker_folder, container, false);
        // findViews must run before setupViews, which uses recyclerView.
        findViews(v);
        setupViews();
        return v;
    }

}

/*
 * Shows one voicemail folder, new (0) or archived (1), as a paged list observed from a ViewModel
 * shared across the hosting activity, with swipe-to-refresh and multi-select archive and delete.
 * User actions post requests on the default EventBus. Results come back as bus events that update
 * the ViewModel or clear the progress bar and refresh spinner. Setup follows the fragment
 * lifecycle: onCreate gets the ViewModel and folder, onViewCreated finds views, and
 * onActivityCreated builds the adapter and starts observing. onResume registers for events and
 * sets the refresh listener, and onPause unregisters, so events posted while paused never reach
 * this fragment.
 */
package app.voicemail;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.chat.Voicemail;
import androidx.paging.PagedList;
import app.notification.NotificationEvent;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.snetconnect.mobile6.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VoicemailFragment extends Fragment {
    /**
     * Folder index read from the arguments: 0 selects the inbox and 1 the archive. It stays 0 when
     * no arguments are set.
     */
    private int folder = 0;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private VoicemailAdapter adapter;
    private EventBus eventBus = EventBus.getDefault();
    private SwipeRefreshLayout swipeRefresh;
    private VoicemailViewModel voicemailViewModel;
    private ProgressBar progressBar;

    /**
     * Applies a confirmed archive to the ViewModel; the visible list changes only through the
     * observed LiveData.
     */
    private void removeArchived(PwEvents.VoicemailArchive event) {
        if (voicemailViewModel != null) {
            voicemailViewModel.archiveVoicemails(event.voicemailIds);
        }
    }

    /**
     * Builds the adapter's selection callbacks. Each action checks connectivity on the calling
     * thread, shows the progress bar, then resolves ids to voicemails and posts the request on a
     * background executor. The bar is hidden later by the matching result event or by a
     * NotificationEvent with code -1.
     */
    private VoicemailAdapter.SelectionListener createActionListener() {
        return new VoicemailAdapter.SelectionListener() {
            // Null entries are skipped, so fewer names than ids may be sent. If the lookup returns
            // [a, null, c], only the names of a and c travel alongside all the ids.
            private List<String> toFileNames(List<Voicemail> voicemails) {
                List<String> fileNames = new ArrayList<>();
                for (Voicemail v : voicemails) {
                    if (v != null) {
                        fileNames.add(v.getFileName());
                    }
                }
                return fileNames;
            }

            private void archiveAsync(List ids) {
                archive(ids);
            }

            private void deleteAsync(List ids) {
                delete(ids);
            }

            private void archive(List<Long> voicemailIds) {
                if (voicemailViewModel != null) {
                    List<Voicemail> voicemails = voicemailViewModel.getVoicemailsByIds(voicemailIds);
                    List<String> fileNames = toFileNames(voicemails);
                    // Folder 0 is sent as source "new"; every other folder, including the archive,
                    // is sent as "old".
                    String src = folder == 0 ? "new" : "old";
                    eventBus.post(new PwEvents.ArchiveVoicemail(fileNames, src, voicemailIds));
                }
            }

            private void delete(List<Long> voicemailIds) {
                if (voicemailViewModel != null) {
                    List<Voicemail> voicemails = voicemailViewModel.getVoicemailsByIds(voicemailIds);
                    List<String> fileNames = toFileNames(voicemails);
                    String src = folder == 0 ? "new" : "old";
                    eventBus.post(new PwEvents.DeleteVoicemail(fileNames, src, voicemailIds));
                }
            }

            @Override
            public void onArchive(List<Long> list) {
                boolean connected = App.getInstance().settingsManager.isConnected();
                if (connected) {
                    showProgress();
                    App.getInstance().getExecutors().background().execute(() -> archiveAsync(list));
                } else {
                    showNetworkError();
                }
            }

            @Override
            public void onDelete(List<Long> list) {
                boolean connected = App.getInstance().settingsManager.isConnected();
                if (connected) {
                    showProgress();
                    App.getInstance().getExecutors().background().execute(() -> deleteAsync(list));
                } else {
                    showNetworkError();
                }
            }
        };
    }

    private void removeDeleted(PwEvents.VoicemailDelete event) {
        if (voicemailViewModel != null) {
            voicemailViewModel.deleteVoicemails(event.voicemailIds);
        }
    }

    private void hideProgress() {
        if (progressBar != null) {
            progressBar.setProgress(100);
            progressBar.setVisibility(View.GONE);
        }
    }

    private String emptyMessage() {
        if (folder == 1) {
            return getString(R.string.no_archived_voice_messages);
        }
        else if (folder == 0) {
            return getString(R.string.no_new_voicemail);
        }

        // Any folder other than 0 or 1 gets an empty message.
        return "";
    }

    /**
     * Arguments go into a Bundle so they survive recreation of the fragment; onCreate reads them
     * back with the same keys.
     */
    public static VoicemailFragment newInstance(int folder, boolean launchFromNotification) {
        VoicemailFragment fragment = new VoicemailFragment();
        Bundle args = new Bundle();
        args.putInt("EXTRA_FOLDER", folder);
        args.putBoolean("EXTRA_LAUNCH_FROM_NOTIFICATION", launchFromNotification);
        fragment.setArguments(args);
        return fragment;
    }

    private void setupRefresh() {
        swipeRefresh.setOnRefreshListener(() -> refreshList());
    }

    /**
     * With a network, the spinner stays on until VoicemailListFetched or a NotificationEvent with
     * code -1 arrives. Without one, the spinner the swipe gesture started is turned off at once.
     */
    private void refreshList() {
        if (App.getInstance().isNetworkAvailable()) {
            startRefreshing();
            eventBus.post(new PwEvents.GetVoicemailList());
        } else {
            stopRefreshIfActive();
        }
    }

    private void stopRefreshing() {
        swipeRefresh.setRefreshing(false);
    }

    private void registerBus() {
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }

    private void showNetworkError() {
        Context context = getContext();
        if (context != null) {
            Toast.makeText(context, R.string.check_network_connection, Toast.LENGTH_SHORT).show();
        }
    }

    private void showToast(String message) {
        if (getContext() != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    private void showProgress() {
        if (progressBar != null) {
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void startRefreshing() {
        if (!swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(true);
        }
    }

    /**
     * The stop is posted to the view's queue because the VoicemailListFetched subscriber runs on
     * the posting thread, which need not be the main thread.
     */
    private void stopRefreshIfActive() {
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.post(() -> stopRefreshing());
        }
    }

    /**
     * Selection mode is read before submitList and reapplied after it, so a new page list that
     * arrives during multi-select keeps the current selection mode.
     */
    private void showVoicemails(PagedList<Voicemail> voicemails) {
        updateEmptyView(voicemails.size());
        if (adapter != null) {
            boolean selecting = adapter.isSelectionMode();
            adapter.submitList(voicemails);
            adapter.setSelectionMode(selecting);
        }
    }

    private void updateEmptyView(int size) {
        if (size > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
        emptyView.setText(emptyMessage());
    }

    private void unregisterBus() {
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
    }

    /**
     * The layout manager is set only while the fragment is attached to a context.
     */
    void setupAdapter() {
        adapter = new VoicemailAdapter(folder);
        adapter.setSelectionListener(createActionListener());
        recyclerView.setAdapter(adapter);
        if (getContext() != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is created before observation starts, so showVoicemails has an adapter to
        // submit to when the first list arrives.
        setupAdapter();
        loadVoicemails();
    }

    /**
     * Folders other than 0 and 1 observe nothing, which leaves the list empty.
     */
    void loadVoicemails() {
        if (folder == 0) {
            observeNew();
        } else if (folder == 1) {
            observeArchived();
        }
    }


    void observeNew() {
        // Observing with the view lifecycle owner drops the observer when the view is destroyed,
        // so a recreated view does not gain a second observer.
        voicemailViewModel.getInbox().observe(getViewLifecycleOwner(), new Observer<PagedList<Voicemail>>() {
            @Override
            public void onChanged(PagedList<Voicemail> voicemails) {
                showVoicemails(voicemails);
            }
        });
    }

    void observeArchived() {
        voicemailViewModel.getArchive().observe(getViewLifecycleOwner(), new Observer<PagedList<Voicemail>>() {
            @Override
            public void onChanged(PagedList<Voicemail> voicemails) {
                showVoicemails(voicemails);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActivity() != null) {
            // The fixed key "all" makes every VoicemailFragment in the same activity share one
            // ViewModel instance, whichever folder it shows.
            voicemailViewModel = new ViewModelProvider(getActivity()).get("all", VoicemailViewModel.class);
        }

        if (null != getArguments()) {
            folder = getArguments().getInt("EXTRA_FOLDER");
            boolean launchFromNotification = getArguments().getBoolean("EXTRA_LAUNCH_FROM_NOTIFICATION");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_voice_mail, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adapter != null) {
            // Ends any selection action mode so it does not outlive the list it acts on.
            adapter.stopActionMode();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Leaving the page while it is hidden in a pager also ends selection mode.
        if (!isVisibleToUser && adapter != null) {
            adapter.stopActionMode();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregisters to balance the registration made in onResume.
        unregisterBus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.VoicemailDelete event){
        hideProgress();
        // A non-null empty id list means the delete failed, and a toast is shown. A null or
        // non-empty list is passed on to the ViewModel delete.
        if (event.voicemailIds != null && event.voicemailIds.isEmpty()) {
            showToast(getString(R.string.failed_to_delete_vm));
        } else {
            removeDeleted(event);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        registerBus();
        // Runs on every resume and replaces the previous listener rather than adding another.
        setupRefresh();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.fragment_voice_mail_list);
        emptyView = view.findViewById(R.id.fragment_voice_mail_empty_view);
        swipeRefresh = view.findViewById(R.id.fragment_voicemail_swipeContainer);
        progressBar = view.findViewById(R.id.fragment_voice_mail_progressbar);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.VoicemailArchive event){
        hideProgress();
        if (event.voicemailIds != null && event.voicemailIds.isEmpty()) {
            showToast(getString(R.string.failed_to_archive_vm));
        } else {
            removeArchived(event);
        }
    }

    /**
     * Priority 1 delivers this ahead of default-priority subscribers in the same thread mode. With
     * no thread mode set, it runs on the posting thread.
     */
    @Subscribe(priority=1)
    public void onEvent(PwEvents.VoicemailListFetched event){
        stopRefreshIfActive();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NotificationEvent event){
        // Code -1 clears both the action progress bar and the refresh spinner; this handler
        // ignores other codes.
        if (event.code == -1) {
            hideProgress();
            stopRefreshIfActive();
        }
    }

}

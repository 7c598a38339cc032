/*
 * Supplies voicemail data from the DAO returned by getRegistrationDao. Two paged LiveData lists,
 * folder 0 through getInbox and folder 1 through getArchive, are built once in the constructor and
 * shared by every observer. Single and batch lookups go straight to the DAO, while archive and
 * delete calls run on the app's background executor.
 */
package app.voicemail;

import android.app.Application;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import app.chat.Voicemail;
import app.chat.VoicemailDao;

import androidx.paging.DataSource;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.zenvavan.glocomgo.App;

import java.util.ArrayList;
import java.util.List;

public class VoicemailViewModel extends AndroidViewModel {
    private VoicemailDao repository;
    private LiveData<PagedList<Voicemail>> inboxData;
    private LiveData<PagedList<Voicemail>> archiveData;

    public VoicemailViewModel(@NonNull Application application) {
        super(application);
        repository = App.getInstance().roomDb.getRegistrationDao();
        inboxData = loadVoicemails(0, 8);
        archiveData = loadVoicemails(1, 8);
    }

    public LiveData<PagedList<Voicemail>> getInbox() {
        return inboxData;
    }

    public LiveData<PagedList<Voicemail>> getArchive() {
        return archiveData;
    }

    public LiveData<Voicemail> getVoicemail(long id) {
        return repository.getById(id);
    }

    public List<Voicemail> getVoicemailsByIds(List<Long> ids) {
        // On the main thread this returns an empty list without querying, so callers must call it
        // from a background thread to get rows.
        if (Looper.myLooper() == Looper.getMainLooper())
            return new ArrayList<>();

        return this.repository.getByIds(ids);
    }

    public void archiveVoicemails(List<Long> ids) {
        App.getInstance().getExecutors().background().execute(new Runnable() {

            @Override
            public void run() {
                // Runs later on the background executor, so the caller should not change the ids
                // list after passing it.
                App.getInstance().roomDb.getRegistrationDao().archiveByIds(ids);
            }
        });
    }

    public void deleteVoicemails(List<Long> ids) {
        App.getInstance().getExecutors().background().execute(new Runnable() {

            @Override
            public void run() {
                App.getInstance().roomDb.getRegistrationDao().deleteByIds(ids);
            }
        });
    }

    private void deleteVoicemail(long id) {
        // Synchronous; deleteVoicemailAsync reaches it and moves it off the calling thread.
        this.repository.deleteById(id);
    }

    private LiveData<PagedList<Voicemail>> loadVoicemails(int folder, int prefetch) {
        DataSource.Factory<Integer, Voicemail> page = App.getInstance().roomDb.getRegistrationDao().getPagedByFolder(folder);
        // The int constructor of LivePagedListBuilder takes this value as the page size, so both
        // folders load 8 rows per page.
        LivePagedListBuilder<Integer, Voicemail> config = new LivePagedListBuilder<>(page, prefetch);
        return config.build();
    }

    public void deleteVoicemailAsync(long id) {
        App.getInstance().getExecutors().background().execute(()-> deleteVoicemail(id));
    }
}

/*
 * Supplies the recents screen with a paged, optionally filtered list of conversation items and the
 * conference list, plus helpers for missed calls, email and call records. Setting searchQuery
 * makes a switchMap build a new paged source: all recents for a blank query, a DAO filter
 * otherwise. Each page has its emails parsed before delivery. The recents LiveData emits nothing
 * until searchQuery has received a value. Call-record updates run on the app's disk executor.
 */
package app.contacts3;

import android.content.Context;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import androidx.paging.DataSource;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import app.notification.NotificationHelper;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.Conference;
import com.zenvavan.glocomgo.pw.model.PwEvents;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import app.mail.EmailIntentSender;
import app.sendemail.SendEmailBottomSheet;

import app.chat.ConversationItem;
import app.chat.Recent;
import app.chat.RecentDao;

public class RecentViewModel extends ViewModel {

    /**
     * DAO from the app's database, used for paged reads and for writing remote call info.
     */
    private RecentDao repository;
    public MutableLiveData<String> searchQuery = new MutableLiveData<>();
    private LiveData<PagedList<ConversationItem>> recents;
    private LiveData<ArrayList<Conference>> conferences;

    public RecentViewModel() {
        repository = App.getInstance().roomDb.getSmsDao();
        recents = createRecentsSource();
        conferences = App.getInstance().contactsStore.getConferences();
    }

    private LiveData<PagedList<ConversationItem>> getAllRecents(PagedList.Config descriptor){
        DataSource.Factory<Integer, ConversationItem> factory = repository.getPagedRecents()
                .mapByPage(new androidx.arch.core.util.Function<List<ConversationItem>, List<ConversationItem>>() {
                    @Override
                    public List<ConversationItem> apply(List<ConversationItem> input) {
                        for(ConversationItem entry: input) entry.parseEmails(App.getInstance().gson);
                        return input;
                    }
                });
        return (new LivePagedListBuilder<>(factory, descriptor)).build();
    }

    private LiveData<PagedList<ConversationItem>> searchRecents(PagedList.Config descriptor){
        // Filters by the current value of searchQuery. loadRecents calls this only when that value
        // is not blank.
        DataSource.Factory<Integer, ConversationItem> factory = repository.getPagedRecentsByFilter(searchQuery.getValue())
                        .mapByPage(new androidx.arch.core.util.Function<List<ConversationItem>, List<ConversationItem>>() {
                            @Override
                            public List<ConversationItem> apply(List<ConversationItem> input) {
                                for(ConversationItem entry: input) entry.parseEmails(App.getInstance().gson);
                                return input;
                            }
                        });
        return (new LivePagedListBuilder<>(factory, descriptor)).build();
    }

    private void reportCall(String callId, String startTime, String durration) {
        repository.updateRemoteInfo(callId, startTime, durration);
    }

    private LiveData<PagedList<ConversationItem>> createRecentsSource(){
        return Transformations.switchMap(searchQuery, query -> loadRecents(query));
    }

    private LiveData<PagedList<ConversationItem>> loadRecents(String query) {
        // Pages of 8 with placeholders disabled, so loaded lists hold only real items and grow as
        // pages arrive.
        PagedList.Config descriptor = new PagedList.Config.Builder().setPageSize(8).setEnablePlaceholders(false).build();
        // Null, empty and "%%" all mean no filter; for example, "%ann%" goes to the filtered
        // source.
        if(query == null || query.equals("") || query.equals("%%")){
            return getAllRecents(descriptor);
        } else {
            return searchRecents(descriptor);
        }
    }

    public LiveData<ArrayList<Conference>> getConferences() {
        return conferences;
    }

    public LiveData<PagedList<ConversationItem>> getRecents() {
        return recents;
    }

    public LiveData<List<Recent>> getCallsByQuery(String query) {
        return repository.observeRecentsByFilter(query);
    }

    /**
     * With call history enabled, clearing is handed off by posting a MarkMissedCallSeen event.
     * Otherwise the missed-call notifications are cancelled here, and the stored count is reset to
     * 0 and saved.
     */
    public void clearMissedCalls(Context context){
        App app = App.getInstance();
        if(app.profile.isCallHistoryEnabled()){
            EventBus.getDefault().post(new PwEvents.MarkMissedCallSeen());
        } else {
            NotificationHelper.getInstance(context).cancelMissedCallNotifications();
            app.profile.setMissedCallCount(0).save();
        }
    }

    public void callNumbers(ArrayList<String> numbers, Context context, FragmentManager supportFragmentManager){
        // More than one entry opens a bottom sheet listing all of them, and exactly one sends
        // email directly. An empty list makes get(0) throw IndexOutOfBoundsException.
        if(numbers.size() > 1){
            SendEmailBottomSheet.Companion.newInstance(numbers).show(supportFragmentManager, null);
        } else {
            new EmailIntentSender().sendEmail(numbers.get(0), context);
        }
    }

    /**
     * Writes the start time and duration for callId on the app's disk IO executor, off the calling
     * thread. The caller gets no result or completion signal.
     */
    public void saveInBackground(String callId, String startTime, String durration) {
        App.getInstance().getExecutors().diskIO()
                .execute(() -> reportCall(callId, startTime, durration));
    }
}

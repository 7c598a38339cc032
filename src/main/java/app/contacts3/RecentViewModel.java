package app.contacts3;

import android.content.Context;

import androidx.fragment.app.m_2;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.c0_2;
import androidx.lifecycle.k0_2;
import androidx.lifecycle.l0_2;

import b5.d_2;
import b5.e_2;
import b5.h_2;

import app.notification.NotificationHelper;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.Conference;
import com.zenvavan.glocomgo.pw.model.PwEvents;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import app.sendemail.SendEmailBottomSheet;

import app.chat.ConversationItem;
import app.chat.Recent;
import app.chat.RecentDao;

/**
 * The recents list is rebuilt whenever searchQuery changes. Conferences come from the shared
 * contacts store.
 */
public class RecentViewModel extends l0_2 {

    private RecentDao repository;
    public c0_2<String> searchQuery = new c0_2<>();
    private LiveData<h_2<ConversationItem>> recents;
    private LiveData<ArrayList<Conference>> conferences;

    public RecentViewModel() {
        repository = App.getInstance().roomDb.recentDao();
        recents = createRecentsSource();
        conferences = App.getInstance().contactsStore.getConferences();
    }

    private LiveData<h_2<ConversationItem>> getAllRecents(h_2.f_2 descriptor){
        d_2.a_2 factory = repository.getAll()
                .b(new o.a_2<List<ConversationItem>, List<ConversationItem>>() {
                    @Override
                    public List<ConversationItem> apply(List<ConversationItem> input) {
                        // Every loaded entry is parsed with the app's Gson before it reaches the
                        // adapter.
                        for(ConversationItem entry: input) entry.parseData(App.getInstance().gson);
                        return input;
                    }
                });
        return (new e_2<>(factory, descriptor)).a();
    }

    private LiveData<h_2<ConversationItem>> searchRecents(h_2.f_2 descriptor){
        // Reads the query when the source is built. A new query value produces a new source
        // through createRecentsSource.
        d_2.a_2 factory = repository.search(searchQuery.f())
                        .b(new o.a_2<List<ConversationItem>, List<ConversationItem>>() {
                            @Override
                            public List<ConversationItem> apply(List<ConversationItem> input) {
                                for(ConversationItem entry: input) entry.parseData(App.getInstance().gson);
                                return input;
                            }
                        });
        return (new e_2<>(factory, descriptor)).a();
    }

    private void reportCall(String callId, String startTime, String durration) {
        repository.saveCall(callId, startTime, durration);
    }

    private LiveData<h_2<ConversationItem>> createRecentsSource(){
        // Each new searchQuery value replaces the list source.
        return k0_2.b(searchQuery, query -> loadRecents(query));
    }

    private LiveData<h_2<ConversationItem>> loadRecents(String query) {
        h_2.f_2 descriptor = new h_2.f_2.a_2().c(8).b(false).a();
        // Null, an empty string or "%%" all load the full list instead of searching.
        if(query == null || query.equals("") || query.equals("%%")){
            return getAllRecents(descriptor);
        } else {
            return searchRecents(descriptor);
        }
    }

    public LiveData<ArrayList<Conference>> getConferences() {
        return conferences;
    }

    public LiveData<h_2<ConversationItem>> getRecents() {
        return recents;
    }

    public LiveData<List<Recent>> getCallsByQuery(String query) {
        return repository.findCalls(query);
    }

    public void clearMissedCalls(Context context){
        App app = App.getInstance();
        if(app.profile.isPwEnabled()){
            // With PW enabled, missed calls are marked seen through the event bus. Otherwise the
            // notification is cancelled and the stored counter is reset to 0.
            EventBus.d().n(new PwEvents.MarkMissedCallSeen());
        } else {
            NotificationHelper.getInstance(context).cancelMissedCalls();
            app.profile.setMissedCalls(0).save();
        }
    }

    public void callNumbers(ArrayList<String> numbers, Context context, m_2 supportFragmentManager){
        // More than one number opens the bottom sheet, and exactly one is called directly. An
        // empty list throws at get(0).
        if(numbers.size() > 1){
            SendEmailBottomSheet.Companion.newInstance(numbers).P3(supportFragmentManager, null);
        } else {
            App.getInstance().pjsipManager.getCallHandler().call(numbers.get(0), context);
        }
    }

    public void saveInBackground(String callId, String startTime, String durration) {
        // Runs on the disk executor so the DAO write stays off the calling thread.
        App.getInstance().getExecutors().diskIO()
                .execute(() -> reportCall(callId, startTime, durration));
    }
}

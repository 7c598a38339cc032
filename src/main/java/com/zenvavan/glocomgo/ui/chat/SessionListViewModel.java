/*
 * Supplies the paged chat list for the sessions screen and answers which session actions the
 * profile's feature flags allow. searchResults switches to a new paged source whenever searchQuery
 * changes, and the PIN_SESSION flag decides which repository query is used. Each loaded page is
 * passed through prepareItems, which loads every item's attachments, before the UI sees it.
 */
package com.zenvavan.glocomgo.ui.chat;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import androidx.paging.DataSource;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import app.call.UserProfileState;
import app.chat.ChatRepository;
import app.chat.ChatWithRelations;

import chat.message.MessageType;
import chat.message.MessageTypeKt;

import com.zenvavan.glocomgo.pw.model.Profile;

import java.util.Iterator;
import java.util.List;

import androidx.arch.core.util.Function;

public class SessionListViewModel extends ViewModel
{
    /**
     * Created without a value, so searchResults emits nothing until a query, even null or empty,
     * is set.
     */
    public MutableLiveData<String> searchQuery = new MutableLiveData();

    private ChatRepository repository;
    private Profile profile;
    private UserProfileState accountSettings;
    public LiveData<PagedList<ChatWithRelations>> searchResults;

    public SessionListViewModel(ChatRepository repository, Profile profile)
    {
        this.repository = repository;
        this.profile = profile;
        this.accountSettings = profile.callSettings;
        this.accountSettings.getCallDurationLive();

        PagedList.Config config = new PagedList.Config.Builder()
                .setPageSize(20)
                .setEnablePlaceholders(false)
                .build();
        // Each query builds a new LivePagedListBuilder, so the previous paged list is dropped when
        // the text changes.
        searchResults = Transformations.switchMap(searchQuery,
                (Function<String, LiveData<PagedList<ChatWithRelations>>>) new Function<String,
                        LiveData<PagedList<ChatWithRelations>>>()
        {
            private List<ChatWithRelations> prepareDefault(List<ChatWithRelations> value)
            { return prepareItems(value); }

            private List<ChatWithRelations> prepareSearch(List<ChatWithRelations> value)
            { return prepareItems(value); }

            @Override
            public LiveData<PagedList<ChatWithRelations>> apply(String name)
            {
                DataSource.Factory datasource;
                // Null, empty and "%%" mean "no search"; the query itself is read again from
                // searchQuery, not from name.
                if (name != null && !name.equals("") && !name.equals("%%")) {
                    // With PIN_SESSION allowed, searches use getPagedByRemote and the default list
                    // uses getAllPaged; otherwise getPagedByType and getPagedActive.
                    if (canPinSession()) {
                        datasource = repository.getPagedByRemote(searchQuery.getValue());
                    } else {
                        datasource = repository.getPagedByType(searchQuery.getValue());
                    }
                    return new LivePagedListBuilder(datasource.mapByPage(
                            (Function<List<ChatWithRelations>, List<ChatWithRelations>>) this::prepareSearch), config)
                            .build();
                } else {
                    if (canPinSession()) {
                        datasource = repository.getAllPaged();
                    } else {
                        datasource = repository.getPagedActive();
                    }
                    return new LivePagedListBuilder(datasource.mapByPage(
                            (Function<List<ChatWithRelations>, List<ChatWithRelations>>) this::prepareDefault), config)
                            .build();
                }
            }
        });
    }

    /**
     * Loads attachments for each item of a page in place and returns the same list.
     */
    private List<ChatWithRelations> prepareItems(List<ChatWithRelations> items)
    {
        Iterator itr = items.iterator();
        while (itr.hasNext()) {
            ChatWithRelations item = (ChatWithRelations) itr.next();
            item.loadAttachments();
        }
        return items;
    }

    /**
     * Each capability check tests one MessageType bit in the profile's feature flags, read fresh
     * on every call.
     */
    boolean canCreateGroup()
    {
        return MessageTypeKt.isInMask(MessageType.CREATE_GROUP, profile.getFeatureFlags());
    }

    boolean canDeleteSessions()
    {
        return MessageTypeKt.isInMask(MessageType.DELETE_SESSIONS, profile.getFeatureFlags());
    }

    boolean canMarkUnread()
    {
        return MessageTypeKt.isInMask(MessageType.MARK_SESSION_UNREAD, profile.getFeatureFlags());
    }

    boolean canMuteGroup()
    {
        return MessageTypeKt.isInMask(MessageType.MUTE_GROUP, profile.getFeatureFlags());
    }

    boolean canPinSession()
    {
        return MessageTypeKt.isInMask(MessageType.PIN_SESSION, profile.getFeatureFlags());
    }

    boolean canReorderPinned()
    {
        return MessageTypeKt.isInMask(MessageType.REORDER_PINNED_SESSIONS, profile.getFeatureFlags());
    }
}

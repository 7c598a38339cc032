/*
 * Declares voicemail storage operations: single and column-wise inserts, queries by folder
 * returned as LiveData or as a paging DataSource factory, lookups, archiving and deletion by id or
 * id list, marking an entry deleted, and an observable count of unseen entries.
 */
package app.chat;

import androidx.lifecycle.LiveData;
import androidx.paging.DataSource;

import java.util.List;

public interface VoicemailDao {
    long insert(Voicemail voicemail);

    LiveData<List<Voicemail>> getByFolderLive(int folder);

    DataSource.Factory<Integer, Voicemail> getPagedByFolder(int folder);

    void deleteAll();

    LiveData<Voicemail> getById(long id);

    void markDeleted(long id);

    List<Voicemail> getByIds(List<Long> ids);

    void archiveByIds(List<Long> ids);

    void deleteById(long id);

    void deleteByIds(List<Long> ids);

    LiveData<Integer> getUnseenCount();

    void insertVoicemail(String fromExtension, long id, int folder, String fromName, long timestamp, String fileName);

    void insertRaw(String fromExtension, long id, int folder, long timestamp, String fileName);
}

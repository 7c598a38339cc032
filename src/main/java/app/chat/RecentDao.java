/*
 * Stores call-history records and gives each a groupCriteria key before insert. A record reuses
 * the newest stored record's key when isSameAs says they match, so consecutive calls with the same
 * number, direction and day form one group. The paged queries then return only the row with the
 * highest dbId in each group, newest first.
 */
package app.chat;

import androidx.paging.DataSource;
import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import kotlinx.coroutines.flow.Flow;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@Dao
public abstract class RecentDao {

    @Insert
    protected abstract void insertList(List<Recent> recentList);

    @Insert
    public abstract long insert(Recent recent);

    /**
     * Compares only against the single newest row. With an empty table getLastRecent is null,
     * isSameAs returns false and a new random key is used.
     */
    public long insertRecent(Recent recent) {
        Recent lastRecent = getLastRecent();

        if(recent.isSameAs(lastRecent)) {
            recent.setGroupCriteria(lastRecent.getGroupCriteria());
        } else {
            recent.setGroupCriteria(UUID.randomUUID().toString());
        }

        return insert(recent);
    }

    /**
     * Compares each item with the one before it, and the first with the newest stored row, so a
     * run of matching items shares one key. Two same-day calls from one number followed by a
     * different number give keys K, K, L. All items are inserted together at the end.
     */
    public void insertAllRecents(List<Recent> recentList) {
        List<Recent> finalList = new ArrayList<>();
        Recent lastRecent = getLastRecent();

        for(int i = 0; i < recentList.size(); i++) {
            Recent thisItem = recentList.get(i);

            if(lastRecent == null) {
                thisItem.setGroupCriteria(UUID.randomUUID().toString());
            } else if(thisItem.isSameAs(lastRecent)) {
                thisItem.setGroupCriteria(lastRecent.getGroupCriteria());
            } else {
                thisItem.setGroupCriteria(UUID.randomUUID().toString());
            }
            finalList.add(thisItem);

            lastRecent = thisItem;
        }

        insertList(finalList);
    }

    @Update
    public abstract void update(@NonNull Recent recent);

    /**
     * GROUP BY 2 groups by the second selected column, groupCriteria; joining back on max(dbId)
     * yields one full row per group.
     */
    @Query("Select c.* from (Select uuid, groupCriteria, max(dbId) as maxItem from recent Group by 2 Order by timestamp Desc) as g inner join recent c on c.dbId = g.maxItem Order By c.timestamp Desc")
    public abstract DataSource.Factory<Integer, ConversationItem> getPagedRecents();

    /**
     * Same grouping as getPagedRecents, but the name and number LIKE filter applies before
     * grouping, so each group's row is its newest matching record.
     */
    @Query("Select c.* from (Select uuid, groupCriteria, max(dbId) as maxItem from recent Where ((name like :filter) or (number like :filter)) Group by groupCriteria Order by timestamp Desc) as g inner join recent c on c.dbId = g.maxItem Order By c.timestamp Desc")
    public abstract DataSource.Factory<Integer, ConversationItem> getPagedRecentsByFilter(String filter);

    @Query("Select * from recent where ((name like :filter) or (number like :filter)) order by timestamp DESC")
    public abstract LiveData<List<Recent>> observeRecentsByFilter(String filter);

    @Query("Select * from recent order by timestamp DESC")
    public abstract List<Recent> getAllRecents();

    @Query("Select * from recent Where type = 0 order by timestamp DESC")
    public abstract List<Recent> getIncomingRecents();

    @Query("Select * from recent Where type = 2 order by timestamp DESC")
    public abstract List<Recent> getMissedRecents();

    @Query("Select * from recent Where type = 1 order by timestamp DESC")
    public abstract List<Recent> getOutgoingRecents();

    @Query("Delete from recent")
    public abstract void deleteAll();

    @Query("Delete from recent Where timestamp < :dateInMilli")
    public abstract void deleteOlderThan(long dateInMilli);

    @Query("UPDATE recent SET name = :remoteName, number = :remoteNumber WHERE uuid = :uuid")
    public abstract void updateRemoteInfo(String uuid, String remoteName, String remoteNumber);
    /**
     * Room reads only the first row of this result, the newest by timestamp, and returns null when
     * the table is empty.
     */
    @Query("Select * from recent order by timestamp Desc")
    public abstract Recent getLastRecent();

    @Query("DELETE FROM recent WHERE uuid = :callId")
    public abstract void deleteByUuid(String callId);

    /**
     * A null typeFilter matches every row; otherwise only rows of that type come back.
     */
    @Query("SELECT * FROM  recent where (:typeFilter IS NULL OR type = :typeFilter) ORDER BY timestamp DESC")
    public abstract Flow<List<ConversationItem>> observeRecentsByType(Integer typeFilter);
}

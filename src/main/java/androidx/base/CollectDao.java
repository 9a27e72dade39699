package androidx.base;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

/** The favourites (AppDatabase.collectDao()). */
@Dao
public interface CollectDao {
    /** Every favourite, the latest kept first. */
    @Query("SELECT * FROM collect ORDER BY updateTime DESC, id DESC")
    List<Collect> getAll();

    @Query("SELECT * FROM collect WHERE vodId = :vodId LIMIT 1")
    Collect getByVodId(String vodId);

    @Insert
    void insert(Collect collect);

    @Delete
    void delete(Collect collect);
}

package androidx.base;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

/** The favourites (g4.e()). */
@Dao
public interface CollectDao {
    /** Every favourite, the latest kept first. */
    @Query("SELECT * FROM collect ORDER BY updateTime DESC, id DESC")
    List<de1> getAll();

    @Query("SELECT * FROM collect WHERE vodId = :vodId LIMIT 1")
    de1 getByVodId(String vodId);

    @Insert
    void insert(de1 collect);

    @Delete
    void delete(de1 collect);
}

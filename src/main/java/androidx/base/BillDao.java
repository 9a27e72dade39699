/*
 * Room generates this DAO's implementation; the month queries depend on billDate beginning with
 * the month text and a dash.
 */
package androidx.base;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

/** The ledger's bills (AppDatabase.billDao()); a month is "yyyy-MM". */
@Dao
public interface BillDao {
    /** The month's bills, newest day first, the latest entry first within a day. */
    @Query("SELECT * FROM bill WHERE billDate LIKE :month || '-%' ORDER BY billDate DESC, createTime DESC")
    List<Bill> getByMonth(String month);

    /** The month's sum of one type, 0 when it has none. */
    @Query("SELECT IFNULL(SUM(amount), 0) FROM bill WHERE type = :type AND billDate LIKE :month || '-%'")
    double sumByType(int type, String month);

    @Insert
    void insert(Bill bill);

    /**
     * Delete matches by primary key, so the bill passed must carry its stored id.
     */
    @Delete
    void delete(Bill bill);
}

/*
 * Room entity for one row of the bill table; the id is assigned on insert.
 */
package androidx.base;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** One ledger bill: type 1 expense, 2 income; billDate "yyyy-MM-dd", createTime in ms. */
@Entity(tableName = "bill")
public class Bill {
    /**
     * Leave id at 0 on a new bill so that Room generates it.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;
    public int type;
    public double amount;
    public int catId;
    public String catName;
    public String billDate;
    public String payMethod;
    public String title;
    public String tags;
    public String remark;
    public long createTime;
}

package androidx.base;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** One kept favourite (收藏): the source's video (vodId), its name, picture, note and play URL; updateTime in ms. */
@Entity(tableName = "collect")
public class Collect {
    @PrimaryKey(autoGenerate = true)
    public int id;
    public String vodId;
    public String name;
    public String pic;
    public String note;
    public String url;
    public long updateTime;
}

package com.ralrilin.cleaner.history;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import com.ralrilin.cleaner.history.convert.DateConverter;

import java.util.Date;
import java.util.Objects;

/**
 * Room row of the "clipboard_item" table; the Date column is stored as epoch millis via DateConverter.
 */
@Entity(tableName = "clipboard_item", indices = @Index("clipboard_msg"))
@TypeConverters(DateConverter.class)
public class HistoryEntry {

    /**
     * A boxed Integer, so it can be null before insert; Room treats that null as unset and assigns
     * a generated key.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo
    private Integer id;
    @ColumnInfo(name = "clipboard_msg")
    private String msg;
    @ColumnInfo(name = "creation_time")
    private Date time;

    public HistoryEntry() {
    }

    public HistoryEntry(String msg, Date time) {
        this.msg = msg;
        this.time = time;
    }

    public String getMessage() {
        return msg;
    }

    public void setMessage(String msg) {
        this.msg = msg;
    }

    public Date getCreationTime() {
        return time;
    }

    public void setCreationTime(Date time) {
        this.time = time;
    }

    public Integer getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof HistoryEntry)) return false;

        final HistoryEntry other = (HistoryEntry) o;
        return Objects.equals(this.getId(), other.getId())
                && Objects.equals(this.getMessage(), other.getMessage())
                && Objects.equals(this.getCreationTime(), other.getCreationTime());
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Combines the same three fields as equals with the factor 31, counting null as 0; with all
     * fields null the result is ((1*31)*31)*31 = 29791.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = result * prime + (this.getId() == null ? 0 : this.getId());
        result = result * prime + (this.getMessage() == null ? 0 : this.getMessage().hashCode());
        result = result * prime + (this.getCreationTime() == null ? 0 : this.getCreationTime().hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "id = " + id + "; msg = " + msg + "; time = " + time;
    }
}

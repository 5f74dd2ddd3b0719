/*
 * Merges chat-service messages from an ORMLite iterator and SMS rows from an Android cursor into
 * one iterator over MessageInfo. The constructor takes the thread id from whichever source has
 * data. generateIndex must run before iterating: it walks both sources, compares sent timestamps,
 * and records in indexList which source and which ordinal each merged entry comes from. The
 * navigation methods then read indexList at the current index, under the indexList lock, and pass
 * the move on to either the cursor or the wrapped iterator. SMS rows are turned into MessageInfo
 * objects on each read by getSmsMessageInfo.
 */
package com.evdavex.smugchat.ui.adapter;

import android.database.Cursor;
import android.util.Log;

import com.evdavex.smugchat.info.obj.MessageInfo;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.support.DatabaseResults;

import java.sql.SQLException;
import java.util.ArrayList;

public class ChatWrapperIterator implements CloseableIterator<MessageInfo> {
    final CloseableIterator<MessageInfo> smugIterator;
    final Cursor smsCursor;

    /**
     * Holds the merged order of entries, and is also the lock object that every navigation method
     * synchronizes on.
     */
    final ArrayList<IndexedPosition> indexList = new ArrayList<IndexedPosition>();
    /**
     * Position in indexList of the entry the next call to next() will return, so hasNext is just
     * index < size.
     */
    private int index = 0;
    /**
     * Per-source counters used only while generateIndex numbers the entries it records.
     */
    private int smugPos = 0;
    private int smsPos = 0;
    private boolean completed = false;
    /**
     * Shared by every SMS MessageInfo built here; it stays null when neither source yields a first
     * row.
     */
    private String thread_id;


    public ChatWrapperIterator(CloseableIterator<MessageInfo> smugMessages, Cursor smsCursor) {
        this.smugIterator = smugMessages;
        this.smsCursor = smsCursor;
        // set thread_id
        try {
            // The smug source wins when it has data, and first() also repositions the wrapped
            // iterator at its first element. The SMS cursor is read only when the smug iterator is
            // empty; if its moveToFirst returns false, thread_id stays null.
            if (this.smugIterator.hasNext()) {
                thread_id = smugMessages.first().getThreadId();
            } else if (smsCursor != null) {
                if (this.smsCursor.moveToFirst()) {
                    thread_id = smsCursor.getString(smsCursor.getColumnIndex("thread_id"));
                }
            } else {
                Log.w("Non proper chatwrapperiterator Error", "Screw up because this conversation type is neither Smug chat or Sms chat!");
                thread_id = null;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void close() throws SQLException {
        // The cursor may be null for smug-only chats, while the smug iterator is assumed non-null
        // here and in closeQuietly.
        if (smsCursor != null) {
            smsCursor.close();
        }
        smugIterator.close();
    }

    @Override
    public void closeQuietly() {
        smugIterator.closeQuietly();
        if (smsCursor != null) {
            smsCursor.close();
        }
    }

    @Override
    public DatabaseResults getRawResults() {
        // Only the smug source has raw results; SMS rows have nothing equivalent.
        return smugIterator != null ? smugIterator.getRawResults() : null;
    }

    @Override
    public void moveToNext() {
        synchronized (indexList) {
            // The entry at index is checked before advancing, so the source moved is the one the
            // next entry belongs to; with an empty index the smug iterator is moved.
            if (indexList.size()>0 && indexList.get(index).getType() == IndexedPosition.TYPE.Sms) {
                smsCursor.moveToNext();
            } else {
                smugIterator.moveToNext();
            }
            index++;
        }
    }

    @Override
    public MessageInfo first() throws SQLException {
        synchronized (indexList) {
            MessageInfo m;
            // Resets the merged position, so a later next() starts again from the first entry.
            index = 0;
            if (indexList.size()>0 && indexList.get(index).getType() == IndexedPosition.TYPE.Sms) {
                smsCursor.moveToFirst();
                return getSmsMessageInfo();

            } else {
                m = smugIterator.first();
                return m;
            }
        }
    }

    @Override
    public MessageInfo previous() throws SQLException {
        synchronized (indexList) {
            // The type is read at the current index, and index then steps back by one.
            if (indexList.size()>0 && indexList.get(index--).getType() == IndexedPosition.TYPE.Sms) {
                smsCursor.moveToPrevious();
                return getSmsMessageInfo();

            } else {
                return smugIterator.previous();
            }
        }
    }

    @Override
    public MessageInfo current() throws SQLException {
        synchronized (indexList) {
            // index points past the entry last returned, so index - 1 is the current entry; before
            // any move, entry 0 is used. The source is read without being moved.
            if (indexList.size()>0 && indexList.get(index > 0 ? index - 1 : 0).getType() == IndexedPosition.TYPE.Sms) {

                return getSmsMessageInfo();
            } else {
                return smugIterator.current();
            }
        }
    }

    @Override
    public MessageInfo nextThrow() throws SQLException {
        synchronized (indexList) {
            if (indexList.size()>0 && indexList.get(index++).getType() == IndexedPosition.TYPE.Sms) {
                smsCursor.moveToNext();
                return getSmsMessageInfo();
            } else {
                return smugIterator.next();
            }
        }
    }

    @Override
    public MessageInfo moveRelative(int i) throws SQLException {
        synchronized (indexList) {
            // Here i is a position in indexList, and the stored per-source ordinal is passed on as
            // the relative move for the cursor or the iterator.
            if (indexList.size()>0 && indexList.get(i).getType() == IndexedPosition.TYPE.Sms) {
                smsCursor.move(indexList.get(i).getPos());
                return getSmsMessageInfo();
            } else {
                return smugIterator.moveRelative(indexList.get(i).getPos());
            }
        }
    }

    @Override
    public boolean hasNext() {
        synchronized (indexList) {
            return index < indexList.size();
        }
    }

    @Override
    public MessageInfo next() {
        synchronized (indexList) {
            // The post-increment reads the entry at index and moves past it; an SMS entry advances
            // the cursor one row and builds its MessageInfo from there.
            if (indexList.size()>0 && indexList.get(index++).getType() == IndexedPosition.TYPE.Sms) {
                //SMS type
                smsCursor.moveToNext();
                return getSmsMessageInfo();
            } else {
                // index was already advanced by the check above unless the list is empty
                if (indexList.isEmpty()) {
                    index++;
                }
                return smugIterator.next();
            }
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Reads whichever SMS row the cursor is on, so callers must position the cursor first. The id
     * is thread_id + "m:" + the cursor position; for example, thread "42" at position 3 gives "42m:3".
     */
    public MessageInfo getSmsMessageInfo() {
        int indexThreadId = smsCursor.getColumnIndex("thread_id");
        int indexBody = smsCursor.getColumnIndex("body");
        int indexAddr = smsCursor.getColumnIndex("address");
        int indexDate = smsCursor.getColumnIndex("date");
        int indexType = smsCursor.getColumnIndex("type");
        smsCursor.getString(indexThreadId);
        String message = smsCursor.getString(indexBody);
        String sender = smsCursor.getString(indexAddr);
        Long deliverDate = smsCursor.getLong(indexDate);
        smsCursor.getString(indexType);
        MessageInfo newSmsMessage = new MessageInfo();
        newSmsMessage.setId(thread_id + "m:" + String.valueOf(smsCursor.getPosition()));
        newSmsMessage.setThreadId(thread_id);
        newSmsMessage.setBody(message);
        newSmsMessage.setSentTs(deliverDate);
        newSmsMessage.setSenderId(sender);
        return newSmsMessage;
    }

    public void generateIndex() {
        smsPos = 0;
        smugPos = 0;
        indexList.clear();
        completed = false;
        // A null source means a single-source chat, so each element gets an entry in its own order
        // with no timestamp comparison.
        if (smsCursor == null || smugIterator == null) {
            if (smsCursor == null) {
                //smug only
                do {
                    indexList.add(new IndexedPosition(IndexedPosition.TYPE.Smug, smugPos++));
                    smugIterator.moveToNext();
                } while (smugIterator.hasNext());
            } else {
                //sms only
                while (!smsCursor.isAfterLast()) {
                    indexList.add(new IndexedPosition(IndexedPosition.TYPE.Sms, smsPos++));
                    smsCursor.moveToNext();
                }
            }
        } else {
            // Both sources are primed before merging: the cursor at row 0 and the smug iterator on
            // its first element, which is read again through current() on each pass.
            smsCursor.moveToFirst();
            MessageInfo smug = smugIterator.next();
            MessageInfo tmpSms;
            // merge both sources, newest sent timestamp first
            do {
                try {
                    smug = smugIterator.current();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                tmpSms = getSmsMessageInfo();
                // A strictly newer SMS goes first, and ties go to the smug entry. Example: an SMS
                // at 500 against a smug message at 400 adds an Sms entry and advances the cursor;
                // the same smug message is then compared with the next SMS row.
                if (tmpSms.getSentTs() > smug.getSentTs()) {
                    indexList.add(new IndexedPosition(IndexedPosition.TYPE.Sms, smsPos++));
                    smsCursor.moveToNext();
                } else {

                    indexList.add(new IndexedPosition(IndexedPosition.TYPE.Smug, smugPos++));
                    smugIterator.moveToNext();
                }

            } while (smugIterator.hasNext() && !smsCursor.isAfterLast());
            // One source is exhausted, so the rest of the other is appended in its own order.
            if (!smugIterator.hasNext()) {
                while (!smsCursor.isAfterLast()) {
                    indexList.add(new IndexedPosition(IndexedPosition.TYPE.Sms, smsPos++));
                    smsCursor.moveToNext();
                }
            } else {
                do {
                    indexList.add(new IndexedPosition(IndexedPosition.TYPE.Smug, smugPos++));
                    smugIterator.moveToNext();
                } while (smugIterator.hasNext());
            }
        }
        // Set only after the whole merge, so completeFilled stays false while generateIndex runs
        // or if it throws.
        completed = true;
        Log.d("IndexList size inside generateindex is  ", String.valueOf(indexList.size()));
    }

    public boolean completeFilled() {
        return completed;
    }

    public int getSize() {
        return indexList.size();
    }

    /**
     * Counts by scanning indexList, so the result reflects only the last generateIndex and costs
     * O(n) per call.
     */
    public int getSmugSize() {
        int count = 0;
        for (IndexedPosition i : indexList) {
            if (i.getType() == IndexedPosition.TYPE.Smug) {
                count++;
            }
        }
        return count;
    }

    public int getSmsSize() {
        int count = 0;
        for (IndexedPosition i : indexList) {
            if (i.getType() == IndexedPosition.TYPE.Sms) {
                count++;
            }
        }
        return count;
    }

    public CloseableIterator<MessageInfo> getSmugIterator() {
        return smugIterator;
    }

    public Cursor getSmsCursor() {
        return smsCursor;
    }

    public int getIndex() {
        return index;
    }

    /**
     * No bounds check is made; the navigation methods use whatever index is set.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    public ArrayList<IndexedPosition> getIndexList() {
        return indexList;
    }


    /**
     * One merged entry: the source it came from and its 0-based ordinal within that source.
     */
    static class IndexedPosition {
        final TYPE type;
        final int position;

        public IndexedPosition(TYPE type, int position) {
            this.type = type;
            this.position = position;
        }

        public TYPE getType() {
            return type;
        }

        public int getPos() {
            return position;
        }

        enum TYPE {Smug, Sms}
    }


    public static interface OnIndexUpdatedListener {
        public void onIndexUpdated();
    }

}

/*
 * Presents several sorted database iterators as one merged, ordered iterator. buildIndex, which
 * reindexIterator runs on an Executor, repeatedly takes the source whose current item sorts first
 * under the comparator, advances that source and records a (source, position) entry in orderList.
 * The public cursor methods then walk orderList through index. Entries hold items only weakly, so
 * getItem re-reads a collected item by moving its source to the recorded position and back. Where
 * both locks are held, iteratorList is taken before orderList, and listeners are notified after
 * each indexing pass and each remove, on the thread that did the work.
 */
package com.evdavex.smugchat.info;

import android.util.Log;

import com.evdavex.smugchat.info.obj.InfoObject;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.support.DatabaseResults;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.concurrent.Executor;

public class SortedMergeIterator<E extends InfoObject<?>> implements CloseableIterator<E> {
    public interface OnIteratorSortUpdatedListener<E extends InfoObject<?>>{
       public void onIteratorSortUpdated(SortedMergeIterator<E> updatedIterator);
    }
    private static void LOGV(String logMe, Object... objects )
    {
        Log.v("SortedMergeIterator",String.format(logMe,objects));
    }
    /**
     * Source iterators, addressed by the listNumber stored in each entry.
     */
    final ArrayList<IndexedIterator<E>> iteratorList;
    /**
     * The merged order built so far; entry k is the k-th item in comparator order.
     */
    final ArrayList<IndexedItem<E>> orderList;
    /**
     * For each source, how many of its items have been taken into the order so far; this count
     * becomes the next entry's itemNumber.
     */
    final ArrayList<Integer> indexList;
    /**
     * Cursor into orderList; -1 means before the first entry.
     */
    int index;
    /**
     * Maps a merged position to an item's source and its position in that source; the item itself
     * is held weakly, so the garbage collector may drop it and getItem then reloads it.
     */
    private static class IndexedItem<E extends InfoObject<?>> {

        WeakReference<E> indexedItem;
        final int listNumber;
        final int itemNumber;
        public IndexedItem(E item, int listNo, int itemNo)
        {
            listNumber = listNo;
            itemNumber = itemNo;
            setItem(item);
        }
        public E getItem()
        {
            return indexedItem.get();
        }
        public void setItem(E item)
        {
            indexedItem = new WeakReference<E>(item);
        }

    }
    /**
     * Wraps a source together with the position the merge believes it is at, so that moves can be
     * made as relative steps.
     */
    private static class IndexedIterator<E> {
        int index = 0;
        /**
         * Stays -1 when the size cannot be read, which makes hasAnother false.
         */
        int count = -1;
        final CloseableIterator<E> iterator;
        public IndexedIterator(CloseableIterator<E> it){
            iterator = it;
            if (iterator instanceof CursorInfoProvider)
            {

                count = ((CursorInfoProvider)iterator).getCursor().getCount();
            }
            else if (iterator instanceof SortedMergeIterator)
            {
                count = ((SortedMergeIterator) iterator).getSize();
            }
            else
            {
                try {
                    // This works only when the raw results are Android cursor results; an
                    // UnsupportedOperationException leaves count at -1.
                    AndroidDatabaseResults raw  = (AndroidDatabaseResults)iterator.getRawResults();
                    count = raw.getCount();
                } catch (UnsupportedOperationException e) {

                }
            }
        }
        public E moveTo(int position) throws SQLException{
            try {
                // Turns the target into a relative step, e.g. going from index 3 to position 7
                // calls moveRelative(4); index is updated only when the move succeeds.
                E item = iterator.moveRelative(position - index);
                index = position;
                return item;
            } catch (SQLException e) {
               e.printStackTrace();
               throw e;
            }
        }
        public boolean hasAnother(){
            return count>index;
        }
    }
    /**
     * Listeners are held by soft references, so a listener with no other strong reference may stop
     * being called; cleared references are skipped but stay in the list.
     */
    private final ArrayList<SoftReference<OnIteratorSortUpdatedListener<E>>> updateListener = new ArrayList<SoftReference<OnIteratorSortUpdatedListener<E>>>();
    /**
     * Adding a source cancels any running index pass and discards the merged order, so
     * reindexIterator has to run again before the cursor sees any entries.
     */
    public void addIterator(CloseableIterator<E> iterator){
        signalStopIndexing();
        synchronized (iteratorList){
            iteratorList.add(new IndexedIterator<E>(iterator));
        }
        synchronized (indexList){
            indexList.add(0);
        }
        synchronized (orderList) {
            orderList.clear();
            index = -1;
        }

    }
    public void addSortUpdateListener(OnIteratorSortUpdatedListener<E> listener){
        synchronized (updateListener){
            updateListener.add(new SoftReference<OnIteratorSortUpdatedListener<E>>(listener));
        }
    }
    void notifyListeners()
    {
        synchronized (updateListener){
            for (SoftReference<OnIteratorSortUpdatedListener<E>> ref : updateListener){
                OnIteratorSortUpdatedListener<E> letter = ref.get();
                if (letter != null)
                {
                    letter.onIteratorSortUpdated(SortedMergeIterator.this);
                }
            }
        }

    }
    public int getSize()
    {
        synchronized (orderList)
        {
            return orderList.size();
        }
    }
    public int getIndex(){return index;}
    /**
     * The most entries a single reindexIterator call adds.
     */
    final int ONE_PAGE = 25;
    final Comparator<E> mComparator;

    public SortedMergeIterator(Comparator<E> theComparator)
    {
        super();
        iteratorList = new ArrayList<IndexedIterator<E>>();
        orderList = new ArrayList<IndexedItem<E>>();
        indexList = new ArrayList<Integer>();
        index = -1;
        mComparator = theComparator;
    }

    @Override
    public void close() throws SQLException {
        signalStopIndexing();
        synchronized (iteratorList){
            for (IndexedIterator<E> iterator : iteratorList){
                iterator.iterator.close();
            }
        }
    }

    @Override
    public void closeQuietly() {
        synchronized (iteratorList){

            for (IndexedIterator<E> iterator : iteratorList){
                try {
                    iterator.iterator.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public DatabaseResults getRawResults() {
        throw new UnsupportedOperationException("Cannot get a raw db resultset from this");
    }

    @Override
    public void moveToNext() {
       try{
           moveRelative(1);
       }catch (SQLException e){
           e.printStackTrace();
       }
    }

    @Override
    public E first() throws SQLException {
        int x = index;
        E toRet = null;
        try {
            index = 0;
            toRet = current();
        } catch (SQLException e) {
            index = x;
            throw e;
        }catch (Exception e){
            index = x;
        }
        return  toRet;
    }

    @Override
    public E previous() throws SQLException {
        return moveRelative(-1);
    }

    @Override
    public E current() throws SQLException {
        return moveRelative(0);
    }

    @Override
    public E nextThrow() throws SQLException {
       return moveRelative(1);
    }

    @Override
    public E moveRelative(int offset) throws SQLException {
        int x = index;
        E toRet = null;
        synchronized (iteratorList) {
            synchronized (orderList) {
                try {
                    index += offset;
                    IndexedItem<E> item = getTuple(index);
                    toRet = getItem(item);
                } catch (Exception e) {
                    index = x;
                }
            }
        }
        return toRet;
    }

    @Override
    public boolean hasNext() {
        synchronized (orderList){
            return index+1 < orderList.size();
        }

    }

    @Override
    public E next() {
       E toRet = null;
       try {
            toRet = nextThrow();
       }
       catch (SQLException e)
       {
           e.printStackTrace();
       }
       return toRet;
    }

    @Override
    public void remove() {
        IndexedItem<E> item = getTuple(index);

        synchronized (iteratorList){
            IndexedIterator<E> iter = iteratorList.get(item.listNumber);
            int prev = iter.index;
            try {
                iter.moveTo(item.itemNumber);
                iter.iterator.remove();
                iter.moveTo(prev);
            } catch (SQLException e) {
                // The SQLException is rethrown unchecked because remove cannot declare it.
                throw new IllegalStateException(e);
            }
        }

        synchronized (orderList){
            orderList.remove(item);
        }
        notifyListeners();
    }

    private IndexedItem<E> getTuple(int index)
    {
       return orderList.get(index);
    }
    /**
     * Returns the weakly held item if it is still present; otherwise it re-reads the item from its
     * source at itemNumber and restores the source's position, and any error yields null.
     */
    private E getItem(IndexedItem<E> item){
        E toRet = item.getItem();
        if (toRet==null){
            synchronized (iteratorList){
                try {
                    IndexedIterator<E> iter = iteratorList.get(item.listNumber);
                    if (iter!=null){
                        int prev = iter.index;
                        toRet = iter.moveTo(item.itemNumber);
                        iter.moveTo(prev);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    toRet = null;
                }
            }
        }


        return toRet;
    }

    void buildIndex() throws SQLException{
        buildIndex(ONE_PAGE);
    }
    boolean mCancelIndex = false;
    // Each pass takes the item that sorts first among the iterators' current items and appends it to the order list
    void buildIndex(int maxNum) throws SQLException{
        int i = 0;
        // Each pass adds at most one entry, so a call adds up to maxNum entries unless it is
        // cancelled or the sources run out.
        while(!mCancelIndex && i < maxNum) {
            synchronized (iteratorList) {
              ArrayList<IndexedItem<E>> partialList = new ArrayList<IndexedItem<E>>();

                if (!mCancelIndex && i < maxNum) {
                    E lowest = null;
                    int listNo = -1;
                    int itemNo = -1;
                    for (int j = 0; j < iteratorList.size(); j++) {
                        IndexedIterator<E> iter = iteratorList.get(j);
                        if (iter != null) {
                            E current = iter.iterator.current();
                            // The strict less-than keeps the earlier source on ties, e.g. if the
                            // current items of sources 0 and 1 compare equal, source 0 wins.
                            if (current != null && (lowest == null || mComparator.compare(current, lowest) < 0)) {
                                lowest = current;
                                listNo = j;
                            }
                        }
                    }
                    // listNo stays -1 only when every source's current item is null, and that ends
                    // indexing.
                    if (listNo >= 0) {
                        IndexedIterator<E> iter = iteratorList.get(listNo);
                        if (iter != null) {
                            // Only the chosen source advances, so the other sources keep their
                            // current item for the next comparison.
                            iter.moveTo(iter.index + 1);
                            itemNo = indexList.get(listNo);
                            indexList.set(listNo, itemNo + 1);

                        }
                        if (itemNo >= 0 && lowest!=null) {
                            IndexedItem<E> toAdd = new IndexedItem<E>(lowest, listNo, itemNo);
                            partialList.add(toAdd);
                            i++;

                        } else {
                            signalStopIndexing();
                        }
                    } else {
                        signalStopIndexing();
                    }
                    Log.w("Partial list size: ",Integer.toString(partialList.size()));
                }
                // The entry is appended and listeners are notified after every pass, so listeners
                // see the order grow one entry at a time.
                synchronized (orderList) {
                    orderList.addAll(partialList);
                }

                notifyListeners();
                Log.w("Order list size: ",Integer.toString(orderList.size()));
            }
        }

    }
    void signalStopIndexing(){mCancelIndex = true;}
    /**
     * Clears the cancel flag and builds up to ONE_PAGE entries on doer; exceptions are only
     * logged.
     */
    public void reindexIterator(Executor doer)
    {
        mCancelIndex = false;
        doer.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    buildIndex();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

}

/*
 * Queues attachment saves and deletes, then writes them in one batch. Each save, delete and swap
 * call here sorts records by whether they carry a nonzero id. Records without one go to the local
 * create list, and the rest go to the inherited save or delete backlogs. executeDbTask later
 * snapshots and clears all three lists under their locks, then writes, deletes and runs afterWrite
 * inside one ORMLite transaction. Before each inherited write, writeObject copies the id of an
 * existing row with the same photo_id and message_id onto the record.
 */
package com.evdavex.smugchat.info.db;

import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.evdavex.smugchat.info.obj.AttachmentInfo;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

public class AttachmentProxy extends WriteProxy<AttachmentInfo, Integer> {
    /**
     * Holds attachments whose id is null or 0, kept apart from the inherited save backlog. Each
     * public mutator in this class and executeDbTask lock this list first, so it also serializes
     * them.
     */
    final LinkedList<AttachmentInfo> createBacklog = new LinkedList<AttachmentInfo>();

    public AttachmentProxy(LocalBroadcastManager broadMan, DbSpool spool) {
        super(broadMan, spool, AttachmentInfo.class);
    }

    @Override
    void writeObject(DbHelper db, final AttachmentInfo obj) throws SQLException {
        // Without both the remote resource id and the message id there is no key to match a
        // duplicate on, so the record is written unchanged.
        if (TextUtils.isEmpty(obj.getRemoteResourceId()) || TextUtils.isEmpty(obj.getMessageId())) {
            super.writeObject(db, obj);
        } else {
            // Excludes the record's own _id, so a row cannot count as a duplicate of itself.
            List<AttachmentInfo> dupes = db.getPhotoDao().query(db.getPhotoDao().queryBuilder()
                    .where().eq("photo_id", obj.getRemoteResourceId())
                    .and().eq("message_id", obj.getMessageId())
                    .and().ne("_id", obj.getId()).prepare());
            if (dupes != null && !dupes.isEmpty()) {
                // Only the first match's id is taken; any further duplicates are left as they are.
                AttachmentInfo duped = dupes.get(0);
                obj.setId(duped.getId());
                super.writeObject(db, obj);
            } else {
                super.writeObject(db, obj);
            }
        }
    }

    @Override
    public void executeDbTask(final DbHelper db) {
        try {
            final Dao<AttachmentInfo, Integer> dao = getDao(db);
            final ArrayList<AttachmentInfo> toSave;
            final ArrayList<AttachmentInfo> toDelete;
            // Locks nest as createBacklog, then saveBacklog, then deleteBacklog. Snapshotting and
            // clearing under them means calls made during the write land in the next batch.
            synchronized (createBacklog) {
                synchronized (saveBacklog) {
                    toSave = new ArrayList<AttachmentInfo>(saveBacklog.values());
                    saveBacklog.clear();
                    synchronized (deleteBacklog) {
                        toDelete = new ArrayList<AttachmentInfo>(deleteBacklog.values());
                        deleteBacklog.clear();
                    }
                }
                // Creates are appended after the updates, so within the transaction updates are
                // written first.
                toSave.addAll(createBacklog);
                createBacklog.clear();
                running = false;
            }
            // Writes, deletes and afterWrite commit or roll back together. A thrown exception is
            // only printed, and the already-cleared lists are not refilled here.
            TransactionManager.callInTransaction(dao.getConnectionSource(), new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    for (AttachmentInfo obj : toSave) {
                        writeObject(db, obj);
                    }
                    deleteObjects(db, toDelete);
                    afterWrite(db, toSave, toDelete);
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean alreadyHasId(AttachmentInfo info) {
        // A null id and an id of 0 both count as no id.
        return info.getId() != null && info.getId() != 0;
    }

    @Override
    public WriteProxy<AttachmentInfo, Integer> save(Iterable<AttachmentInfo> toSave) {
        synchronized (createBacklog) {
            ArrayList<AttachmentInfo> updates = new ArrayList<AttachmentInfo>();
            for (AttachmentInfo info : toSave) {
                // For example, an info with id 5 goes to the inherited save path, while one with
                // id 0 or null joins createBacklog.
                if (alreadyHasId(info)) {
                    updates.add(info);
                } else {
                    createBacklog.add(info);
                }
            }
            super.save(updates);
            return this;
        }
    }

    @Override
    public WriteProxy<AttachmentInfo, Integer> save(AttachmentInfo... toSave) {
        synchronized (createBacklog) {
            ArrayList<AttachmentInfo> updates = new ArrayList<AttachmentInfo>();
            for (AttachmentInfo info : toSave) {
                if (alreadyHasId(info)) {
                    updates.add(info);
                } else {
                    createBacklog.add(info);
                }
            }
            super.save(updates);
            return this;
        }
    }

    @Override
    public WriteProxy<AttachmentInfo, Integer> delete(Iterable<AttachmentInfo> toDelete) {
        synchronized (createBacklog) {
            ArrayList<AttachmentInfo> deletes = new ArrayList<AttachmentInfo>();
            // This Iterable form passes every item on, while the varargs form below drops items
            // without an id.
            for (AttachmentInfo info : toDelete) {
                deletes.add(info);
            }
            super.delete(deletes);
            return this;
        }
    }

    @Override
    public WriteProxy<AttachmentInfo, Integer> delete(AttachmentInfo... toDelete) {
        synchronized (createBacklog) {
            ArrayList<AttachmentInfo> deletes = new ArrayList<AttachmentInfo>();
            for (AttachmentInfo info : toDelete) {
                if (alreadyHasId(info)) {
                    deletes.add(info);
                }
            }
            super.delete(deletes);
            return this;
        }
    }

    @Override
    public WriteProxy<AttachmentInfo, Integer> swap(AttachmentInfo delete, AttachmentInfo save) {
        synchronized (createBacklog) {
            // If delete has no id, the delete is skipped and save is routed by its own id. If only
            // delete has an id, only save is queued, into createBacklog. Only when both have ids
            // does the inherited swap run.
            if (!alreadyHasId(delete)) {
                if (!alreadyHasId(save)) {
                    createBacklog.add(save);
                } else {
                    super.save(save);
                }
            } else {
                if (!alreadyHasId(save)) {
                    createBacklog.add(save);
                } else {
                    super.swap(delete, save);
                }
            }
            return this;
        }
    }
}

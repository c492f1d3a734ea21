package com.tallezo.maplembse.special.twc.adapter;

import org.openmbee.mpspi.exceptions.MPAccessException;

public interface TwcCacheManager {

    public void createCache() throws MPAccessException;

    public void updateLocalCache() throws MPAccessException;

    /**
     * Remove by deleting local twc data directory
     */
    public void removeCache();

    public void saveLocally(String snapshotName) throws MPAccessException;

    public void removeAutoSave(String snapshotName);

    public void loadLocally(String snapshotName);

    public boolean hasAutosavedSnapshot(String snapshotName);

    /**
     * Check if the specified snapshot exists. If the specified snapshot does not exist, the latest snapshot will be checked.
     *
     * @param snapshotName the snapshot name
     * @return A value of {@code true} if the specified snapshot is found or the latest snapshot is found.
     */
    public boolean hasSnapshot(String snapshotName);

    public boolean applySnapshot(String snapshotName);

    public void takeAutoSave(String snapshotName)throws MPAccessException;


}

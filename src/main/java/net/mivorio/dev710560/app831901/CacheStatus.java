package net.mivorio.dev710560.app831901;

/**
 * A source of cache states (AudioCacheService). Item state changes are told through ItemCallback.
 */
public interface CacheStatus {

    interface ItemCallback {
        /**
         * Called with the item's key and its new cache state, after the change.
         */
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}

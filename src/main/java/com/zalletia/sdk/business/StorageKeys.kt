/*
 * Names of local-storage keys, with builders that join a prefix, an id and sometimes a suffix.
 */
package com.zalletia.sdk.business

object StorageKeys {
    const val nameSuffix = "#n"
    const val pointSuffix = "#p"
    const val countSuffix = "#c"
    const val tranNonePrefix = "tran_none_"
    const val existedPrefix = "existed_"
    const val lbPrefix = "lb_"
    /**
     * Begins with lbPrefix, so any match on "lb_" alone also finds friends keys such as
     * "lb_friends_u7".
     */
    const val lbFriendsPrefix = "lb_friends_"
    const val dataUrlPrefix = "data_url_"
    const val productLocalePrefix = "product_locale_"
    const val productTypesKey = "product_types"
    const val fopenTimeKey = "fopen_time"
    const val deviceIdKey = "device_id"
    const val afConversionKey = "af_conversion"
    const val deviceUidKey = "device_uid"
    const val socialBoundKey = "social_bound"
    const val socialInviteRewardedKey = "social_invite_rewarded"
    const val heartbeatKey = "m_heartbeat1"
    const val rewardedKey = "m_rewarded"
    /**
     * Keys for one uid differ only by suffix, e.g. uid "u7" gives "lb_u7#n", "lb_u7#p" and
     * "lb_u7#c".
     */
    fun lbNameKey(uid: String): String {
        return "${lbPrefix}${uid}$nameSuffix"
    }
    fun lbPointKey(uid: String): String {
        return "${lbPrefix}${uid}$pointSuffix"
    }
    fun lbCountKey(uid: String): String {
        return "${lbPrefix}${uid}$countSuffix"
    }
    fun lbFriendsKey(uid: String): String {
        return "$lbFriendsPrefix${uid}"
    }
    fun dataUrlKey(uid: String): String {
        return "$dataUrlPrefix${uid}"
    }
    fun productLocaleKey(id: String): String {
        return "$productLocalePrefix${id}"
    }
    fun existedKey(uid: String): String {
        return "$existedPrefix${uid}"
    }
    /**
     * Built from a filter key rather than a uid, e.g. "f1" gives "tran_none_f1".
     */
    fun tranNoneKey(filterKey: String): String {
        return "$tranNonePrefix${filterKey}"
    }
}

/*
 * Keeps two per-product lookups backed by LocalStorage. The first maps a product id to a type
 * number: it is loaded lazily from JSON under "product_types" and written back in the background
 * when updateProductTypes changes it. The second holds a price and currency pair per id, stored as
 * "num^currency" and cached in memory after the first read.
 */
package com.zalletia.sdk.business.charge

import com.zalletia.sdk.business.StorageKeys
import com.zalletia.sdk.common.executor.TaskExecutor
import com.zalletia.sdk.common.storage.LocalStorage
import com.zalletia.sdk.common.util.JsonParser
import com.zalletia.sdk.common.util.JsonUtil
import kotlinx.serialization.json.JsonPrimitive

class ProductCatalog {

    /**
     * A missing or empty stored string gives an empty map. Entries whose value is not a numeric
     * primitive are skipped.
     */
    val productTypes: MutableMap<String, Int> by lazy {
        val strMap = LocalStorage.getInstance()!!.get("product_types")
        val map = mutableMapOf<String, Int>()
        if(!strMap.isNullOrEmpty()){
            val obj = JsonParser.parse(strMap)
            if(null != obj){
                for (e in obj) {
                    val value = e.value
                    if (value is JsonPrimitive) {
                        val v = JsonUtil.toLong(value)?.toInt()
                        if (null != v)
                            map[e.key] = v
                    }
                }
            }
        }
        map
    }

    fun getTypeId(id : String) = productTypes[id]

    fun listIdsByType(type: Int): List<String> {
        val ids = mutableListOf<String>()
        for (entry in productTypes) {
            // Type 0 matches every id.
            if (type == 0 || entry.value == type) {
                ids.add(entry.key)
            }
        }
        return ids
    }

    /**
     * Changes memory only; nothing is persisted here.
     */
    fun setType(id: String, type: Int) {
        productTypes[id] = type
    }


    private val localeCache = mutableMapOf<String, Pair<String, String>>()

    fun getLocale(id: String): Pair<String, String>? {
        localeCache[id]?.let { return it }
        val raw = LocalStorage.getInstance()!!
            .get(StorageKeys.productLocaleKey(id)) ?: return null
        // Example: "4.99^USD" gives ("4.99","USD"), while "4.99^" or "USD" gives null. A null
        // result is not cached, so storage is read again on the next call.
        val parts = raw.split('^', limit = 2)
        if (parts.size != 2 || parts[0].isEmpty() || parts[1].isEmpty()) return null
        val result = parts[0] to parts[1]
        localeCache[id] = result
        return result
    }

    fun saveLocale(locale: PlatformProduct) {
        // Stores num, not money, as the first element of the pair.
        localeCache[locale.id] = locale.num to locale.currency
        LocalStorage.getInstance()!!
            .put(StorageKeys.productLocaleKey(locale.id), "${locale.num}^${locale.currency}")
    }

    fun updateProductTypes(map: Map<String, Int>) {
        var changed = false

        for (t in map) {
            val old = productTypes[t.key]
            // Only new ids or changed values count, so an identical map skips the storage write.
            if (old == null || old != t.value) {
                productTypes[t.key] = t.value;
                changed = true
            }
        }

        if (changed) {
            // A copy is taken so the background write serializes the contents as they were at this
            // moment.
            val immutableMap = productTypes.toMap()
            TaskExecutor.execute {
                val value = JsonUtil.toJson(immutableMap).toString()
                LocalStorage.getInstance()!!.put("product_types",value)
            }
        }
    }

    companion object {
        const val STATE_PURCHASED = 1
        const val STATE_ACKNOWLEDGED = 2
        const val STATE_CONSUMED = 3
    }
}

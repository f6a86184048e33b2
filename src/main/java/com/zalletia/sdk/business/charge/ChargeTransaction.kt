/*
 * Base class for a charge transaction. Subclasses supply the product and order identity, build the
 * request parameters and finish the transaction on their platform, while this class holds an
 * atomic state and a storage key. setState stores the state and then runs onStateChanged, which on
 * acknowledgement moves key away from plain orderId.
 */
package com.zalletia.sdk.business.charge

import com.zalletia.sdk.business.StorageKeys
import kotlinx.atomicfu.atomic

/**
 * 充值事务抽象基类。
 *
 * 具体平台通过实现 [buildParams] 和 [execute] 完成定制。
 */
abstract class ChargeTransaction {

    abstract val productId: String
    abstract val orderId: String
    abstract val orderSn: String?
    abstract val productType: String

    /**
     * Holds one of the ProductCatalog STATE_ values; it starts at 0, which matches none of them.
     */
    val state = atomic(0)


    val keyRef = atomic<String?>(null)

    /**
     * Returns orderId until onStateChanged fills keyRef.
     */
    val key: String
        get() = keyRef.value ?: orderId

    /** 事务是否已确认 */
    val isAcknowledged: Boolean get() = state.value == ProductCatalog.STATE_ACKNOWLEDGED

    /** 事务是否已消耗 */
    val isConsumed: Boolean get() = state.value == ProductCatalog.STATE_CONSUMED

    /**
     * 构建充值请求参数
     */
    abstract fun buildParams(products: ProductCatalog, ): Map<String, Any>

    /**
     * 完成平台侧的事务处理
     */
    abstract fun execute()


    open fun onStateChanged(state : Int){
        if(state == ProductCatalog.STATE_ACKNOWLEDGED){
            // For productId "p1" and orderId "o9" this gives the prefix followed by "^p1^o9".
            keyRef.value = StorageKeys.productLocalePrefix + "^"+productId+"^"+orderId
        }
    }

    open fun setState(state: Int) {
        this.state.value = state
        onStateChanged(state)
    }

}

package com.zalletia.sdk.business.login

import com.zalletia.sdk.Zalletia_DataLogin
import com.zalletia.sdk.business.AppContext
import com.zalletia.sdk.common.http.Base64Codec
import com.zalletia.sdk.common.util.DeviceUtils
import io.github.aakira.napier.Napier
import kotlinx.atomicfu.atomic
import kotlinx.atomicfu.update

/**
 * 登录态管理。
 *
 * 管理 uid、token、region 等登录会话相关的状态变量。
 */
class LoginSession {

    // ─── 会话状态 ───────────────────────────────────────

    /** 当前用户 ID */
    @JvmField
    val uid = atomic<String?>(null)

    /** 会话 Token */
    @JvmField
    val token = atomic<String?>(null)

    /** 区域码 */
    @JvmField
    val region = atomic<String?>(null)

    /** 国家码 */
    @JvmField
    val country = atomic<String?>(null)

    /** 原始显示名称 */
    @JvmField
    val displayName = atomic<String?>(null)

    /** 用户头像 */
    @JvmField
    val photo = atomic<String?>(null)

    /** 注册类型 */
    @JvmField
    val regType = atomic<String?>(null)

    /** 注册时间戳 */
    @JvmField
    val regTime = atomic<Pair<Long, Boolean>>(0L to true)

    /** 是否有数据标志 */
    @JvmField
    val hasData = atomic(false)

    /** 写入 uid、由 uid 生成的 Token 以及注册时间 */
    fun login(uid: String, regTime: Pair<Long, Boolean>) {
        this.uid.update { uid }
        this.token.update { LoginHelper.encodeToken(uid) }
        this.regTime.update { regTime }
    }

    fun setPhoto(value: String?) {
        photo.update { value }
    }

    fun getUid(): String? {
        return uid.value
    }

    fun setToken(value: String?) {
        token.update { value }
    }

    fun getPhoto(): String? {
        return photo.value
    }

    fun getRegTime(): Pair<Long, Boolean> {
        return regTime.value
    }

    fun getRegType(): String? {
        return regType.value
    }

    fun getRegion(): String? {
        return region.value
    }

    fun getToken(): String? {
        return token.value
    }

    /** 是否已登录（有 uid 即视为已登录） */
    fun isLoggedIn(): Boolean = uid.value != null

    /** 构建当前的 DisplayName */
    fun toDisplayName(): DisplayName {
        return DisplayName(displayName.value ?: "", regType.value, country.value, region.value, hasData.value)
    }

    /** 清除所有会话状态 */
    fun clear() {
        uid.update { null }
        token.update { null }
        region.update { null }
        country.update { null }
        displayName.update { null }
        photo.update { null }
        regType.update { null }
        regTime.update { 0L to true }
        hasData.update { false }
    }

    fun getHasData(): Boolean {
        return hasData.value
    }

    fun setRegion(value: String?) {
        region.update { value }
    }

    fun getDisplayName(): String? {
        return displayName.value
    }

    /**
     * 只在 region/country 尚未设置时才写入。
     *
     * 返回值：true 表示成功写入（原值为空），false 表示原值非空，未写入。
     */
    fun trySetRegionCountry(region: String, country: String): Boolean {
        val needWrite = this.region.value.isNullOrEmpty()
        if (needWrite) {
            Napier.d { "trySetRegionCountry - $region,$country" }
            this.region.update { region }
            this.country.update { country }
        }
        return needWrite
    }

    fun getCountry(): String? {
        return country.value
    }

    /**
     * 根据平台用户记录更新会话状态。
     *
     * @return displayName 不含注册类型时为 true；否则 region/country 取自 displayName 时为 false，
     * 取不到时为当前 region 是否非空。
     */
    fun updateFromUser(uid: String, updateToken: Boolean, user: PlatformUser, regType: String): Boolean {
        this.uid.update { uid }
        if (updateToken) {
            this.token.update { LoginHelper.encodeToken(uid) }
        }
        val displayName = LoginHelper.parseDisplayName(user.displayName)
        this.displayName.update { displayName.originalName }
        this.photo.update { user.photo }
        this.regTime.update { user.regTime }
        this.hasData.update { displayName.hasData }

        val result = if (!displayName.region.isNullOrEmpty()) {
            // displayName 中的 region/country 优先于其他来源
            Napier.d { "updateByPlatform, use displayName region/country - ${user.displayName}" }
            this.region.update { displayName.region }
            this.country.update { displayName.country }
            false
        } else {
            !getRegion().isNullOrEmpty()
        }

        // 注册类型：优先用 displayName 中的值，回退用 regType 参数
        return if (!displayName.regType.isNullOrEmpty()) {
            this.regType.update { displayName.regType }
            result
        } else {
            this.regType.update { regType }
            true
        }
    }

    fun setDisplayName(value: String?) {
        displayName.update { value }
    }

    fun setHasData(value: Boolean) {
        hasData.update { value }
    }

    /** The session as login answers it; the country and region only when init asked for regions. */
    fun toDataLogin(): Zalletia_DataLogin = Zalletia_DataLogin(
        uid.value ?: "",
        token.value ?: "",
        displayName.value ?: "",
        fromLocalPhoto(photo.value),
        hasData.value
    ).also {
        if (AppContext.useRegion.value) {
            it.setCountry(country.value)
            it.setRegion(region.value)
        }
    }

    // ═══════════════════════════════════════════════════════
    // 内部数据结构
    // ═══════════════════════════════════════════════════════

    /**
     * 显示名称解析结果。
     *
     * displayName 格式: `"FLOW!APP@#" + regType|country|region|hasData + "," + 原始名称`
     *
     * | 字段 | 类型 | 说明 |
     * |------|------|------|
     * | originalName | String | 用户原始显示名称（可含逗号） |
     * | regType | String? | 注册类型 |
     * | country | String? | 国家码 |
     * | region | String? | 区域标识 |
     * | hasData | Boolean | 标记位为 "1" 时为 true |
     */
    data class DisplayName(
        val originalName: String,
        val regType: String?,
        val country: String?,
        val region: String?,
        val hasData: Boolean
    ) {
        /** 编码为 displayName 字符串 */
        fun encodeFlow(): String {
            val parts = listOf(
                regType ?: "",
                country ?: "",
                region ?: "",
                if (hasData) "1" else ""
            )
            return "FLOW!APP@#" + parts.joinToString("|") + "," + originalName
        }
    }

    /**
     * 登录态相关的辅助工具。
     *
     * 包含 displayName 解析/编码、Token 编码、UID 处理等工具函数。
     */
    companion object LoginHelper
    {

        /**
         * 解析 displayName 字符串，提取区域信息。
         *
         * displayName 格式示例:
         * - `"FLOW!APP@#regType|country|region|1,originalName"`
         * - `"plainName"` （无前缀标记）
         *
         * @param name 原始 displayName
         * @return 解析结果
         */
        fun parseDisplayName(name: String): DisplayName {
            if (!name.startsWith("FLOW!APP@#")) {
                return DisplayName(name, null, null, null, false)
            }

            val base = name.substring("FLOW!APP@#".length)
            val args = base.split(',', limit = 2)
            val extend = args[0].split('|')

            val regType: String? = if (!extend[0].isEmpty()) extend[0] else null
            val country: String? = if (extend.size > 1) extend[1] else null
            val region: String? = if (extend.size > 2) extend[2] else null
            val value = extend.size > 3 && extend[3] == "1"
            val originalName = if (args.size > 1) args[1] else ""

            return DisplayName(originalName, regType, country, region, value)
        }

        /**
         * 将 "local-photo://xxx" 编码形式还原为原始路径。
         *
         * 逻辑:
         * 1. photo 为 null 时返回空字符串
         * 2. 如果 photo 以 "local-photo://" 开头，去掉前缀后对剩余部分 Base64 解码，解码结果为 null 时返回空字符串
         * 3. 如果不以 "local-photo://" 开头，直接返回原始值
         */
        fun fromLocalPhoto(photo: String?): String {
            if (photo == null) return ""
            if (photo.startsWith("local-photo://")) {
                val encoded = photo.substring("local-photo://".length)
                return Base64Codec.decode(encoded) ?: ""
            }
            return photo
        }

        /**
         * 构建 photo URI（统一编码逻辑）。
         *
         * - 已含 "://" → 直接使用
         * - 否则 Base64 编码 + "local-photo://" scheme
         */
        fun toPhotoUri(data: String): String {
            if (data.contains("://")) return data
            return "local-photo://" + Base64Codec.encode(data)
        }

        /**
         * 去掉 UID 的 "f:" 前缀。
         *
         * @param uid UID，如 "f:xxx"
         * @return 去掉前缀后的 UID，如 "xxx"；如果不含前缀则原样返回
         */
        fun stripUidPrefix(uid: String): String
        {
            if (uid.length < 2) return uid
            return if (uid[0] == 'f' && uid[1] == ':') uid.substring(2) else uid
        }

        /**
         * 编码 Token：`"x:" + DeviceUtils.digest(userId + "&" + appKey)`。
         *
         * appKey 来自 AppContext。
         *
         * @param userId 用户 ID
         * @return 编码后的 Token 字符串
         */
        fun encodeToken(userId: String): String {
            val appKey = AppContext.adUnitConfig.appKey
            return "x:" + DeviceUtils.digest("$userId&$appKey")
        }

        /**
         * 为 UID 添加 f: 前缀。
         *
         * 逻辑:
         * 1. 如果 uid 以 d: 或 u: 开头，返回原值
         * 2. 否则添加 "f:" 前缀
         *
         * @param platformUid 平台内部 UID
         * @return 处理后的 UID
         */
        fun withFPrefix(platformUid: String): String {
            if (platformUid.length >= 2 && (platformUid[0] == 'd' || platformUid[0] == 'u') && platformUid[1] == ':') {
                return platformUid
            }
            return "f:$platformUid"
        }
    }
}
